package com.talreria.core.model;

import java.io.Serializable;

public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getId() {
        return null; // SKELETON
    }

    public void setId(String id) {
        // SKELETON
    }

    public String getTitle() {
        return null; // SKELETON
    }

    public void setTitle(String title) {
        // SKELETON
    }

    public String getSummary() {
        return null; // SKELETON
    }

    public void setSummary(String summary) {
        // SKELETON
    }

    public String getTimestamp() {
        return null; // SKELETON
    }

    public void setTimestamp(String timestamp) {
        // SKELETON
    }

    public boolean isContentList() {
        return false; // SKELETON
    }

    public void setContentList(boolean contentList) {
        // SKELETON
    }

    public boolean isRead() {
        return false; // SKELETON
    }

    public void setRead(boolean read) {
        // SKELETON
    }
}
