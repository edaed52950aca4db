package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.Map;

/**
 * One of a header's geofencing locations (GeofencingMultipleLocations).
 */
public class GeoFence implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    /**
     * The radius text is not parsed here, so its unit and format are whatever the source map
     * holds.
     */
    private final String radius;

    public GeoFence(Map<String, ?> locationData) {
        latitude = SafeCast.toDouble(locationData.get("Latitude"));
        longitude = SafeCast.toDouble(locationData.get("Longitude"));
        radius = SafeCast.toString(locationData.get("Radius"));
    }
}
