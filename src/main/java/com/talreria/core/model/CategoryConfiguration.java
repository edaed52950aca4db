/*
 * Reads one category entry from a parsed map in the constructor and keeps the values in final
 * fields. The three display flags go through toFlag, so an absent key stays null rather than
 * becoming false. notificationGroup, by contrast, is a plain boolean taken straight from
 * SafeCast.toBool.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.Map;

/**
 * One category of a tab. Type names the screen that shows it (List, Map, ListGrid, ListMetro,
 * ListMultiView...). The three display flags are null when the category leaves them to the tab.
 */
public class CategoryConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Boolean displayGroupNav;
    private final Boolean displayHeaderBar;
    private final Boolean displaySectionNav;
    private final String key;
    private final String title;
    private final String type;
    private final boolean notificationGroup;

    public CategoryConfiguration(Map<String, ?> data) {
        displayGroupNav = toFlag(data.get("DisplayGroupNav"));
        displayHeaderBar = toFlag(data.get("DisplayHeaderBar"));
        displaySectionNav = toFlag(data.get("DisplaySectionNav"));
        key = SafeCast.toString(data.get("Key"));
        title = SafeCast.toString(data.get("Title"));
        type = SafeCast.toString(data.get("Type"));
        notificationGroup = SafeCast.toBool(data.get("NotificationGroup"));
    }

    /**
     * Keeps three states apart. No value gives null. Any present value is converted by
     * SafeCast.toBool and boxed, so an explicit false still differs from a missing flag.
     */
    private static Boolean toFlag(Object value) {
        return value == null ? null : SafeCast.toBool(value);
    }

    public Boolean getDisplayGroupNav() {
        return displayGroupNav;
    }

    public Boolean getDisplayHeaderBar() {
        return displayHeaderBar;
    }

    public Boolean getDisplaySectionNav() {
        return displaySectionNav;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isNotificationGroup() {
        return notificationGroup;
    }
}
