package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A note and the time it was last edited, which also identifies it.
 */
public class Note implements Serializable {
    private static final long serialVersionUID = 1L;

    private String note;
    private Date lastModified;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
