/*
 * Immutable bundle of display values: name, image, thumbnail, preformatted time and a flag. UID
 * subclasses carry it through setHelperClass. The flag is a boxed Boolean, so getRegular may
 * return null, and unboxing that null throws.
 */
package com.nordedor.app.models;

public class HelperClass {

    private final String name;
    private final String image;
    private final String thumbnail;
    private final String formattedTime;
    private final Boolean isRegular;

    public HelperClass(String name, String image, String thumbnail, String formattedTime, Boolean isRegular) {
        this.name = name;
        this.image = image;
        this.thumbnail = thumbnail;
        this.formattedTime = formattedTime;
        this.isRegular = isRegular;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public Boolean getRegular() {
        return isRegular;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
