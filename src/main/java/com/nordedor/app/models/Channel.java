/*
 * Immutable channel record holding a URL, title, description, cover photo and an int flag, all
 * read through getters. Two listener registrations sit beside it as transient public fields. Java
 * serialization therefore skips them, and a deserialized copy holds null listeners.
 */
package com.nordedor.app.models;

import com.google.firebase.firestore.ListenerRegistration;

import java.io.Serializable;

public class Channel implements Serializable {

    private final String url;
    private final String title, description;
    private final String coverPhoto;
    private final int isFull;
    public transient ListenerRegistration commentListener;
    public transient ListenerRegistration viewsListener;

    public Channel(String url, String title, String description, String coverPhoto, int isFull) {
        this.url = url;
        this.title = title;
        this.isFull = isFull;
        this.coverPhoto = coverPhoto;
        this.description = description;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public String getDescription() {
        return description;
    }

    public int getIsFull() {
        return isFull;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
