/*
 * Immutable holder of one channel index; nothing checks its range.
 */
package com.nordedor.app.models;

public class LastSelectedChannel {

    public final int index;

    public LastSelectedChannel(int index) {
        this.index = index;
    }
}
