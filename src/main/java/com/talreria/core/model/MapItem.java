/*
 * Builds one map item from a parsed map by handing its Header sub-map to ContentHeader and its
 * Location sub-map to ContentLocation.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One map item (Map/<id>): its header and its location.
 */
public class MapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ContentHeader contentHeader;
    private final ContentLocation contentLocation;

    public MapItem(Map<String, ?> data) {
        Map<String, ?> headerData = SafeCast.to(data.get("Header"));
        Map<String, ?> locationData = SafeCast.to(data.get("Location"));
        contentHeader = new ContentHeader(headerData != null ? headerData : new HashMap<String, Object>());
        contentLocation = new ContentLocation(locationData != null ? locationData : new HashMap<String, Object>());
    }

    public ContentHeader getContentHeader() {
        return contentHeader;
    }

    public ContentLocation getContentLocation() {
        return contentLocation;
    }
}
