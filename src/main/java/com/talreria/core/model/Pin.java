/*
 * Holds one map pin as a mutable Serializable bean made of a title and two coordinates.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * A map pin, identified by its title.
 */
public class Pin implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * Coordinates are ints, so any fractional part of a position cannot be kept here; both start
     * at 0 on a new Pin.
     */
    private int latitude;
    private int longitude;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }
}
