/*
 * Holds one bookmark as a mutable bean whose fields are only stored and returned by their setters
 * and getters; being Serializable, it can be written with Java serialization.
 */
package com.talreria.core.model;

import java.io.Serializable;

/**
 * A saved bookmark: the content id with its title and summary.
 */
public class Bookmark implements Serializable {
    /**
     * Fixed version id; changing it makes bookmarks serialized earlier fail to load with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String summary;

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
}
