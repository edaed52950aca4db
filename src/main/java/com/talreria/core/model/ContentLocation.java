package com.talreria.core.model;

import java.io.Serializable;

public class ContentLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public double getLatitude() {
        return 0; // SKELETON
    }

    public double getLongitude() {
        return 0; // SKELETON
    }

    public String getMapViewType() {
        return null; // SKELETON
    }
}
