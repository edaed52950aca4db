package com.talreria.core.model;

import java.io.Serializable;

public class Passkey implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getKey() {
        return null; // SKELETON
    }

    public void setKey(String key) {
        // SKELETON
    }

    public boolean isHidden() {
        return false; // SKELETON
    }

    public void setHidden(boolean hidden) {
        // SKELETON
    }

    public boolean isSwappable() {
        return false; // SKELETON
    }

    public void setSwappable(boolean swappable) {
        // SKELETON
    }
}
