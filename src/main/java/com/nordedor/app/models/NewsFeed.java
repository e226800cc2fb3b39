/*
 * Immutable holder for one news article: the five fields are set once in the constructor and only
 * read through getters. Serializable lets an instance be put into a Bundle or Intent as an extra.
 */
package com.nordedor.app.models;

import java.io.Serializable;

/**
 * One news article: title, date, HTML content, header image URL and article link.
 */
public class NewsFeed implements Serializable {

    private final String title, date, description, image, link;

    public NewsFeed(String title, String date, String description, String image, String link) {
        this.title = title;
        this.date = date;
        this.description = description;
        this.image = image;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
