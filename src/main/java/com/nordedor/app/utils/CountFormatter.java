/*
 * Shortens counts by repeated division by 1000 and stops at the B suffix.
 */
package com.nordedor.app.utils;

import java.text.DecimalFormat;

/**
 * Short count text: 999 stays "999", 1500 gives "1.5K", 2000000 gives "2M".
 */
public class CountFormatter {

    private static final String[] SUFFIXES = {"", "K", "M", "B"};
    private final DecimalFormat decimal = new DecimalFormat("0.#");

    public String format(int count) {
        double value = count;
        int suffix = 0;
        while (Math.abs(value) >= 1000 && suffix < SUFFIXES.length - 1) {
            value /= 1000;
            suffix++;
        }
        // floor truncates: 999999 becomes 999.999 and then 999.9K, never 1000K; for negatives it
        // moves down, so -1550 gives -1.6K.
        return decimal.format(Math.floor(value * 10) / 10) + SUFFIXES[suffix];
    }
}
