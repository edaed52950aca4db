package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

public class QRItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getType() {
        return null; // SKELETON
    }

    public void setType(String type) {
        // SKELETON
    }

    public String getContent() {
        return null; // SKELETON
    }

    public void setContent(String content) {
        // SKELETON
    }

    public Date getCreated() {
        return null; // SKELETON
    }

    public void setCreated(Date created) {
        // SKELETON
    }
}
