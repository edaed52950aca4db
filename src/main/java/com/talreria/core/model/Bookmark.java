package com.talreria.core.model;

import java.io.Serializable;

public class Bookmark implements Serializable {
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
}
