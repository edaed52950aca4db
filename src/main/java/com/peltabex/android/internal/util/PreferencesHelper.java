package com.peltabex.android.internal.util;

import android.content.Context;

public final class PreferencesHelper {

    public static void putString(Context context, String key, String value) {
        // SKELETON
    }

    public static String getString(Context context, String key, String defaultValue) {
        return null; // SKELETON
    }

    public static void clear(Context context, String key) {
        // SKELETON
    }
}
