/*
 * Holds one scanned code as a mutable Serializable bean: the code's type and content as text, and
 * the scan time as a Date.
 */
package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A scanned code: its type, its content and when it was scanned.
 */
public class QRItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String content;
    /**
     * Keeps the very Date object passed to setCreated, so changing that Date afterwards also
     * changes this item's time.
     */
    private Date created;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
