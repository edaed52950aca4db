package com.talreria.core.model;

import java.io.Serializable;
import java.util.Map;

public class GeoFence implements Serializable {
    private static final long serialVersionUID = 1L;

    public GeoFence(Map<String, ?> locationData) {
        // SKELETON
    }
}
