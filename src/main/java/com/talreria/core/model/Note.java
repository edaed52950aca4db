package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

public class Note implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getNote() {
        return null; // SKELETON
    }

    public void setNote(String note) {
        // SKELETON
    }

    public Date getLastModified() {
        return null; // SKELETON
    }

    public void setLastModified(Date lastModified) {
        // SKELETON
    }
}
