package com.talreria.core.tools;

import java.util.Date;

public final class SafeCast {

    public static String toString(Object value) {
        return null; // SKELETON
    }

    public static Date toDate(Object value) {
        return null; // SKELETON
    }

    public static int toInt(Object value) {
        return 0; // SKELETON
    }

    public static float toFloat(Object value) {
        return 0; // SKELETON
    }

    public static double toDouble(Object value) {
        return 0; // SKELETON
    }

    public static boolean toBool(Object value) {
        return false; // SKELETON
    }

    public static boolean toBool(Object value, boolean defaultValue) {
        return false; // SKELETON
    }

    public static <T> T to(Object value) {
        return null; // SKELETON
    }
}
