/*
 * Chat entry with author uid, text and a long timestamp. The no-argument constructor allows
 * reflective mapping such as Firestore's toObject, and UID supplies the document id.
 */
package com.nordedor.app.models;

public class Chat extends UID {

    private String uid;
    private String description;
    private long time;

    public Chat() {
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public Chat(String uid, String description, long time) {
        this.uid = uid;
        this.description = description;
        this.time = time;
    }
}
