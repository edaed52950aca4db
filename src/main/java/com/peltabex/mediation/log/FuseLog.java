/*
 * Thin static wrappers: each method hands its tag and message unchanged to the android.util.Log
 * call of the same level, with no filtering.
 */
package com.peltabex.mediation.log;

import android.util.Log;

/**
 * The mediation library's logging, written to the Android log.
 */
public class FuseLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * The throwable is passed on, so its stack trace is logged too.
     */
    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
