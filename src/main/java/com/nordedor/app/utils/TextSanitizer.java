/*
 * Both helpers are static and accept null. format runs sanitize first, so tags and control
 * characters are gone before the first letter is made upper case.
 */
package com.nordedor.app.utils;

/**
 * Text helpers for user-facing labels and stored names.
 */
public class TextSanitizer {

    /** A resource word as a label: trimmed, first letter upper case ("offline" gives "Offline"). */
    public static String format(String word) {
        String text = sanitize(word);
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Drops markup and control characters and collapses whitespace; never null. */
    public static String sanitize(String text) {
        if (text == null) return "";
        // Tags go first, so a<b>c becomes ac; control characters turn into spaces, which the next
        // step collapses.
        return text.replaceAll("<[^>]*>", "")
                .replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
