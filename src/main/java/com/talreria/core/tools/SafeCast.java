package com.talreria.core.tools;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns values read from a property list into plain Java values. A missing or unreadable value
 * never throws: it gives "" for strings, new Date(0) for dates, 0 for numbers and false (or the
 * given default) for flags. Numbers and flags accept their plist types as well as strings.
 */
public final class SafeCast {

    private static final String TAG = SafeCast.class.getSimpleName();

    /**
     * The plist date form, always in UTC.
     */
    private static final String PLIST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private SafeCast() {
    }

    public static String toString(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            SimpleDateFormat format = new SimpleDateFormat(PLIST_DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(((String) value).trim());
            } catch (ParseException e) {
                Log.d(TAG, "Not a date: " + value);
            }
        }
        return new Date(0);
    }

    public static int toInt(Object value) {
        return (int) toDouble(value);
    }

    public static float toFloat(Object value) {
        return (float) toDouble(value);
    }

    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                Log.d(TAG, "Not a number: " + value);
            }
        }
        return 0;
    }

    public static boolean toBool(Object value) {
        return toBool(value, false);
    }

    /**
     * Strings count as true when they read "true", "yes" (in any case) or a non-zero number;
     * other strings give the default.
     */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) {
                return false;
            }
            try {
                return Double.parseDouble(text) != 0;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * An unchecked cast: a value of another type fails where the caller uses it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T to(Object value) {
        return (T) value;
    }
}
