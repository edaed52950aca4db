package com.talreria.core.model;

import java.io.Serializable;

public class Pin implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getTitle() {
        return null; // SKELETON
    }

    public void setTitle(String title) {
        // SKELETON
    }

    public int getLatitude() {
        return 0; // SKELETON
    }

    public void setLatitude(int latitude) {
        // SKELETON
    }

    public int getLongitude() {
        return 0; // SKELETON
    }

    public void setLongitude(int longitude) {
        // SKELETON
    }
}
