package com.talreria.core.model;

import java.io.Serializable;

public class CategoryConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public Boolean getDisplayGroupNav() {
        return null; // SKELETON
    }

    public Boolean getDisplayHeaderBar() {
        return null; // SKELETON
    }

    public Boolean getDisplaySectionNav() {
        return null; // SKELETON
    }

    public String getKey() {
        return null; // SKELETON
    }

    public String getTitle() {
        return null; // SKELETON
    }

    public String getType() {
        return null; // SKELETON
    }

    public boolean isNotificationGroup() {
        return false; // SKELETON
    }
}
