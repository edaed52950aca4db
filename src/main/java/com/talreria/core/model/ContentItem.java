/*
 * Parses one content item from a map: the Header sub-map becomes a ContentHeader, and
 * ContentDetail is read as a string.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One content item (Content/<cid>): its header and its HTML.
 */
public class ContentItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ContentHeader contentHeader;
    private final String contentDetail;

    public ContentItem(Map<String, ?> data) {
        Map<String, ?> headerData = SafeCast.to(data.get("Header"));
        // When the Header entry yields null, an empty map is passed instead, so a ContentHeader is
        // still built and getContentHeader never returns null.
        contentHeader = new ContentHeader(headerData != null ? headerData : new HashMap<String, Object>());
        contentDetail = SafeCast.toString(data.get("ContentDetail"));
    }

    public ContentHeader getContentHeader() {
        return contentHeader;
    }

    public String getContentDetail() {
        return contentDetail;
    }
}
