package com.talreria.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TabConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<CategoryConfiguration> getCategories() {
        return null; // SKELETON
    }

    public String getIcon() {
        return null; // SKELETON
    }

    public String getIconHighlight() {
        return null; // SKELETON
    }

    public String getKey() {
        return null; // SKELETON
    }

    public String getTitle() {
        return null; // SKELETON
    }

    public String getTitleColor() {
        return null; // SKELETON
    }

    public String getTitleHighlightColor() {
        return null; // SKELETON
    }

    public boolean isDisplayGroupNavigation() {
        return false; // SKELETON
    }
}
