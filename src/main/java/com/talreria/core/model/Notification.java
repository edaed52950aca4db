/*
 * Holds one received notification as a mutable Serializable bean. No parsing happens here; each
 * field is only stored and returned by its setter and getter, so callers fill it field by field.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * A received push: the content id it points at, its texts, whether it opens a content list, and whether it was read.
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String summary;
    /**
     * Kept as text exactly as set; no date parsing, validation or ordering is done on it here.
     */
    private String timestamp;
    private boolean contentList;
    /**
     * Starts false on a new object, as Java defaults boolean fields, until setRead(true) is
     * called.
     */
    private boolean read;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isContentList() {
        return contentList;
    }

    public void setContentList(boolean contentList) {
        this.contentList = contentList;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
