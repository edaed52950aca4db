package com.talreria.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

public class Utils {
    public static final String EMAIL_CONTENT_TYPE_PLAIN = "text/plain";

    /**
     * Receives a loaded drawable: action may be called off the UI thread, fastAction on it.
     */
    public interface Action {
        void action(Drawable drawable);

        void fastAction(Drawable drawable);
    }

    public static void init(Context context) {
        // SKELETON
    }

    public static boolean isFirstRun(Context context) {
        return false; // SKELETON
    }

    public static int getLastVersion(Context context) {
        return 0; // SKELETON
    }

    public static int getCurrentVersion(Context context) {
        return 0; // SKELETON
    }

    public static int getColorValue(String color) {
        return 0; // SKELETON
    }

    public static int lighter(int color) {
        return 0; // SKELETON
    }

    public static int darker(int color) {
        return 0; // SKELETON
    }

    public static int dpToScaledPixels(Context context, int dp) {
        return 0; // SKELETON
    }

    public static int getScreenWidth() {
        return 0; // SKELETON
    }

    public static boolean isEmpty(String value) {
        return false; // SKELETON
    }

    public static void disableThreadPolicy() {
        // SKELETON
    }

    public static void setDrawable(String url, int width, int height, Action action) {
        // SKELETON
    }

    public static void setDrawableWithActivity(Activity activity, ImageView imageView, String url, int width, int height) {
        // SKELETON
    }

    public static Drawable getCategoryButtonDrawable(Resources resources, int fillColor, boolean first, boolean last) {
        return null; // SKELETON
    }

    public static Typeface getTypeface(Context context, String fontName) {
        return null; // SKELETON
    }

    public static void callPhoneNumber(Activity activity, Uri uri) {
        // SKELETON
    }

    public static void sendEmail(Activity activity, String to, String subject, String body, String contentType) {
        // SKELETON
    }

    public static void sendSMS(Activity activity, String to, String body) {
        // SKELETON
    }

    public static Date parseDate(String date) throws ParseException {
        return null; // SKELETON
    }

    public static int getYear(String date) {
        return 0; // SKELETON
    }

    public static int getMonth(String date) {
        return 0; // SKELETON
    }

    public static int getDay(String date) {
        return 0; // SKELETON
    }

    public static int getHour(String date) {
        return 0; // SKELETON
    }

    public static int getMinute(String date) {
        return 0; // SKELETON
    }

    public static int getSecond(String date) {
        return 0; // SKELETON
    }

    public static String urlToFileName(String url) {
        return null; // SKELETON
    }

    public static String convertUrlToFilePath(String url) {
        return null; // SKELETON
    }

    public static String convertUrlToFilePathWithoutPk(String url) {
        return null; // SKELETON
    }

    public static File cacheFileToLocalStorage(Context context, String filePath) {
        return null; // SKELETON
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // SKELETON
    }

    public static void safeClose(Closeable closeable) {
        // SKELETON
    }

    public static Class<?> stringToClass(String className) {
        return null; // SKELETON
    }
}
