/*
 * Reads one tab from a parsed configuration map in its constructor. The Categories list is turned
 * into CategoryConfiguration objects first. Then the icon, key, title and colour strings and the
 * DisplayGroupNavigation flag are read. Every field is final and is set only there, but
 * getCategories returns the live list rather than a copy.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One tab of the configuration, with its categories in configuration order.
 */
public class TabConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<CategoryConfiguration> categories = new ArrayList<CategoryConfiguration>();
    private final String icon;
    private final String iconHighlight;
    private final String key;
    private final String title;
    private final String titleColor;
    private final String titleHighlightColor;
    /**
     * A plain boolean, unlike the nullable display flags of CategoryConfiguration, so a missing
     * key yields whatever SafeCast.toBool returns for null rather than a separate unset state.
     */
    private final boolean displayGroupNavigation;

    public TabConfiguration(Map<String, ?> data) {
        // A null result leaves categories empty. Otherwise each map becomes one
        // CategoryConfiguration in list order, so a Categories list of maps A then B gives A at
        // getCategories().get(0) and B at get(1).
        List<Map<String, ?>> categoriesData = SafeCast.to(data.get("Categories"));
        if (categoriesData != null) {
            for (Map<String, ?> categoryData : categoriesData) {
                categories.add(new CategoryConfiguration(categoryData));
            }
        }
        icon = SafeCast.toString(data.get("Icon"));
        iconHighlight = SafeCast.toString(data.get("IconHighlight"));
        key = SafeCast.toString(data.get("Key"));
        title = SafeCast.toString(data.get("Title"));
        titleColor = SafeCast.toString(data.get("TitleColor"));
        titleHighlightColor = SafeCast.toString(data.get("TitleHighlightColor"));
        displayGroupNavigation = SafeCast.toBool(data.get("DisplayGroupNavigation"));
    }

    public ArrayList<CategoryConfiguration> getCategories() {
        return categories;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconHighlight() {
        return iconHighlight;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getTitleHighlightColor() {
        return titleHighlightColor;
    }

    public boolean isDisplayGroupNavigation() {
        return displayGroupNavigation;
    }
}
