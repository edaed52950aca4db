package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.Map;

/**
 * Where a map item is and how its map is drawn (MapViewType: Map, Hybrid, Satellite, Custom).
 */
public class ContentLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    /**
     * Stored as the string given, not mapped to a fixed set, so a value outside the listed names
     * passes through unchanged.
     */
    private final String mapViewType;

    public ContentLocation(Map<String, ?> data) {
        latitude = SafeCast.toDouble(data.get("Latitude"));
        longitude = SafeCast.toDouble(data.get("Longitude"));
        mapViewType = SafeCast.toString(data.get("MapViewType"));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMapViewType() {
        return mapViewType;
    }
}
