package com.talreria.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getBackgroundColor() {
        return null; // SKELETON
    }

    public String getCategoryButtonColor() {
        return null; // SKELETON
    }

    public String getClientName() {
        return null; // SKELETON
    }

    public String getDefaultMapButtonText() {
        return null; // SKELETON
    }

    public String getDefaultMapListID() {
        return null; // SKELETON
    }

    public String getHeaderImage() {
        return null; // SKELETON
    }

    public String getNavBarTint() {
        return null; // SKELETON
    }

    public String getPasskeyLabelText() {
        return null; // SKELETON
    }

    public String getPrimaryFunctionImageSrc() {
        return null; // SKELETON
    }

    public String getPrimaryFunctionLabel() {
        return null; // SKELETON
    }

    public String getPrimaryFunctionUrl() {
        return null; // SKELETON
    }

    public String getSecondaryFunctionImageSrc() {
        return null; // SKELETON
    }

    public String getSecondaryFunctionLabel() {
        return null; // SKELETON
    }

    public String getSecondaryFunctionUrl() {
        return null; // SKELETON
    }

    public String getSectionTabBarColor() {
        return null; // SKELETON
    }

    public String getSectionTabBarFontName() {
        return null; // SKELETON
    }

    public String getSectionTabBarImageSrc() {
        return null; // SKELETON
    }

    public String getSectionTabBarStyle() {
        return null; // SKELETON
    }

    public String getTableCellColor() {
        return null; // SKELETON
    }

    public ArrayList<TabConfiguration> getTabs() {
        return null; // SKELETON
    }
}
