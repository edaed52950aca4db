/*
 * Turns the CategoryContent entry of a parsed list document into CategoryContent groups, one per
 * map and in list order, with each group parsing its own headers.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A category's content list (ContentList/<categoryKey>): its content groups, in document order.
 */
public class CategoryContentList implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<CategoryContent> categoryContent = new ArrayList<CategoryContent>();

    public CategoryContentList(Map<String, ?> data) {
        // A null result, as from a document without this entry, leaves the group list empty rather
        // than null.
        List<Map<String, ?>> groups = SafeCast.to(data.get("CategoryContent"));
        if (groups != null) {
            for (Map<String, ?> group : groups) {
                categoryContent.add(new CategoryContent(group));
            }
        }
    }

    public ArrayList<CategoryContent> getCategoryContent() {
        return categoryContent;
    }
}
