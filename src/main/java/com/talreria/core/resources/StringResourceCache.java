package com.talreria.core.resources;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * String resources read once and then kept, for code that asks for the same string on every
 * request (the service URL).
 */
public class StringResourceCache {

    private static final Map<Integer, String> cache = new HashMap<Integer, String>();

    public static synchronized String get(Context context, int resourceId) {
        String value = cache.get(resourceId);
        if (value == null) {
            value = context.getString(resourceId);
            cache.put(resourceId, value);
        }
        return value;
    }
}
