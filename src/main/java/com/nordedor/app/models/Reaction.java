/*
 * Reaction that stores only a timestamp; its identity comes from UID's document id.
 */
package com.nordedor.app.models;

public class Reaction extends UID {

    private long time;

    public Reaction() {
    }

    public long getTime() {
        return time;
    }

    public Reaction(long time) {
        this.time = time;
    }
}
