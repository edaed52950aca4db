/*
 * Builds a settings object from a parsed key-value map, reading everything once in the
 * constructor. Each string setting is looked up under its key and passed through
 * SafeCast.toString. Each map in the Tabs list then becomes a TabConfiguration, which in turn
 * builds its own CategoryConfiguration entries. The getters only hand back what the constructor
 * stored. The object and its tab tree are all Serializable, so a parsed configuration can be
 * written with Java serialization and read back without the source map.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration document (ApplicationConfiguration): colours, header, tab bar style,
 * function buttons, the default map list and the tabs with their categories. Keys follow the
 * getters ("NavBarTint" for getNavBarTint); a missing string is "".
 */
public class ApplicationConfiguration implements Serializable {
    /**
     * Fixed serialization version id; changing it makes configurations serialized earlier fail to
     * load with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private final String backgroundColor;
    private final String categoryButtonColor;
    private final String clientName;
    private final String defaultMapButtonText;
    private final String defaultMapListID;
    private final String headerImage;
    private final String navBarTint;
    private final String passkeyLabelText;
    private final String primaryFunctionImageSrc;
    private final String primaryFunctionLabel;
    private final String primaryFunctionUrl;
    private final String secondaryFunctionImageSrc;
    private final String secondaryFunctionLabel;
    private final String secondaryFunctionUrl;
    private final String sectionTabBarColor;
    private final String sectionTabBarFontName;
    private final String sectionTabBarImageSrc;
    private final String sectionTabBarStyle;
    private final String tableCellColor;
    /**
     * Created empty here and filled only by the constructor, so getTabs never returns null even
     * when the map has no tabs.
     */
    private final ArrayList<TabConfiguration> tabs = new ArrayList<TabConfiguration>();

    /**
     * data must not be null, because every setting is read with data.get; each key is looked up
     * exactly once and the values are not checked beyond what SafeCast does.
     */
    public ApplicationConfiguration(Map<String, ?> data) {
        backgroundColor = SafeCast.toString(data.get("BackgroundColor"));
        categoryButtonColor = SafeCast.toString(data.get("CategoryButtonColor"));
        clientName = SafeCast.toString(data.get("ClientName"));
        defaultMapButtonText = SafeCast.toString(data.get("DefaultMapButtonText"));
        defaultMapListID = SafeCast.toString(data.get("DefaultMapListID"));
        headerImage = SafeCast.toString(data.get("HeaderImage"));
        navBarTint = SafeCast.toString(data.get("NavBarTint"));
        passkeyLabelText = SafeCast.toString(data.get("PasskeyLabelText"));
        primaryFunctionImageSrc = SafeCast.toString(data.get("PrimaryFunctionImageSrc"));
        primaryFunctionLabel = SafeCast.toString(data.get("PrimaryFunctionLabel"));
        primaryFunctionUrl = SafeCast.toString(data.get("PrimaryFunctionUrl"));
        secondaryFunctionImageSrc = SafeCast.toString(data.get("SecondaryFunctionImageSrc"));
        secondaryFunctionLabel = SafeCast.toString(data.get("SecondaryFunctionLabel"));
        secondaryFunctionUrl = SafeCast.toString(data.get("SecondaryFunctionUrl"));
        sectionTabBarColor = SafeCast.toString(data.get("SectionTabBarColor"));
        sectionTabBarFontName = SafeCast.toString(data.get("SectionTabBarFontName"));
        sectionTabBarImageSrc = SafeCast.toString(data.get("SectionTabBarImageSrc"));
        sectionTabBarStyle = SafeCast.toString(data.get("SectionTabBarStyle"));
        tableCellColor = SafeCast.toString(data.get("TableCellColor"));
        // SafeCast.to hands back the Tabs entry typed as a list of maps. When the result is null,
        // the loop is skipped and the tab list stays empty. Otherwise each element becomes one
        // TabConfiguration in list order, so a Tabs list of three maps yields tabs at indexes 0, 1
        // and 2.
        List<Map<String, ?>> tabsData = SafeCast.to(data.get("Tabs"));
        if (tabsData != null) {
            for (Map<String, ?> tabData : tabsData) {
                tabs.add(new TabConfiguration(tabData));
            }
        }
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getCategoryButtonColor() {
        return categoryButtonColor;
    }

    public String getClientName() {
        return clientName;
    }

    public String getDefaultMapButtonText() {
        return defaultMapButtonText;
    }

    public String getDefaultMapListID() {
        return defaultMapListID;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public String getNavBarTint() {
        return navBarTint;
    }

    public String getPasskeyLabelText() {
        return passkeyLabelText;
    }

    public String getPrimaryFunctionImageSrc() {
        return primaryFunctionImageSrc;
    }

    public String getPrimaryFunctionLabel() {
        return primaryFunctionLabel;
    }

    public String getPrimaryFunctionUrl() {
        return primaryFunctionUrl;
    }

    public String getSecondaryFunctionImageSrc() {
        return secondaryFunctionImageSrc;
    }

    public String getSecondaryFunctionLabel() {
        return secondaryFunctionLabel;
    }

    public String getSecondaryFunctionUrl() {
        return secondaryFunctionUrl;
    }

    public String getSectionTabBarColor() {
        return sectionTabBarColor;
    }

    public String getSectionTabBarFontName() {
        return sectionTabBarFontName;
    }

    public String getSectionTabBarImageSrc() {
        return sectionTabBarImageSrc;
    }

    public String getSectionTabBarStyle() {
        return sectionTabBarStyle;
    }

    public String getTableCellColor() {
        return tableCellColor;
    }

    /**
     * Returns the object's own list, not a copy, so adding or removing tabs through it changes
     * this configuration for every holder.
     */
    public ArrayList<TabConfiguration> getTabs() {
        return tabs;
    }
}
