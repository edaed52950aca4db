package com.talreria.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<ContentHeader> getHeaders() {
        return null; // SKELETON
    }
}
