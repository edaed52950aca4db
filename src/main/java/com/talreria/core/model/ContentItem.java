package com.talreria.core.model;

import java.io.Serializable;

public class ContentItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getContentDetail() {
        return null; // SKELETON
    }
}
