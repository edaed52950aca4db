package com.talreria.core.model;

import java.io.Serializable;

public class MapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public ContentHeader getContentHeader() {
        return null; // SKELETON
    }

    public ContentLocation getContentLocation() {
        return null; // SKELETON
    }
}
