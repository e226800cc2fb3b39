/*
 * Post with author uid, long timestamp, image and thumbnail URLs and a description, mappable
 * through its no-argument constructor. It also holds three public listener registrations, settable
 * directly or through setters, and unlike Channel these are not transient. The document id and
 * helper values come from UID.
 */
package com.nordedor.app.models;

import com.google.firebase.firestore.ListenerRegistration;

public class Post extends UID {

    private String uid;
    private long time;
    private String image, thumbnail, description;
    public ListenerRegistration commentListener;
    public ListenerRegistration likeListener;
    public ListenerRegistration getLikeListener;

    public Post() {
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTime() {
        return time;
    }

    public String getUid() {
        return uid;
    }

    public void setCommentListener(ListenerRegistration commentListener) {
        this.commentListener = commentListener;
    }

    public void setGetLikeListener(ListenerRegistration getLikeListener) {
        this.getLikeListener = getLikeListener;
    }

    public void setLikeListener(ListenerRegistration likeListener) {
        this.likeListener = likeListener;
    }

    /**
     * The arguments come in a different order from the fields: time first, then uid, description,
     * image and thumbnail.
     */
    public Post(long time, String uid, String description, String image, String thumbnail) {
        this.uid = uid;
        this.time = time;
        this.image = image;
        this.thumbnail = thumbnail;
        this.description = description;
    }
}
