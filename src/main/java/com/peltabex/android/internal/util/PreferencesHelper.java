/*
 * Stores, reads and removes single string values in the SDK's private SharedPreferences file.
 * Every call opens the preferences through the given context, and writes use apply, so they return
 * before the change reaches disk.
 */
package com.peltabex.android.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved strings, in its own preferences file.
 */
public final class PreferencesHelper {

    private static final String PREFERENCES_NAME = "com.peltabex.android";

    private PreferencesHelper() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue when the key has no value.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void clear(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
