package com.talreria.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryContentList implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<CategoryContent> getCategoryContent() {
        return null; // SKELETON
    }
}
