package com.talreria.core.resources;

import android.content.Context;

public class StringResourceCache {

    public static String get(Context context, int resourceId) {
        return null; // SKELETON
    }
}
