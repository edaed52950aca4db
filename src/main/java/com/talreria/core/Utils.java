package com.talreria.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DataLoadCallback;
import com.talreria.core.resources.StringResourceCache;
import com.talreria.core.tools.FileManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final String EMAIL_CONTENT_TYPE_PLAIN = "text/plain";

    private static final String PREFERENCES = "app";
    private static final String FIRST_RUN = "firstRun";
    private static final String LAST_VERSION = "lastVersion";

    /**
     * The form of the dates in action URLs (the calendar action), e.g. 2026-12-24T18:30:00.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static int screenWidth;

    /**
     * Receives a loaded drawable: action may be called off the UI thread, fastAction on it.
     */
    public interface Action {
        void action(Drawable drawable);

        void fastAction(Drawable drawable);
    }

    /**
     * Remembers the screen width for getScreenWidth.
     */
    public static void init(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True only for the first call ever made on this installation.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean firstRun = preferences.getBoolean(FIRST_RUN, true);
        if (firstRun) {
            preferences.edit().putBoolean(FIRST_RUN, false).commit();
        }
        return firstRun;
    }

    /**
     * Returns the version recorded by the previous call (0 when none) and records the current
     * version in its place, so the next start finds the version this one ran with.
     */
    public static int getLastVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int lastVersion = preferences.getInt(LAST_VERSION, 0);
        preferences.edit().putInt(LAST_VERSION, getCurrentVersion(context)).commit();
        return lastVersion;
    }

    /**
     * The installed package's version code.
     */
    public static int getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getCurrentVersion", e);
            return 0;
        }
    }

    /**
     * Reads "#RRGGBB" or "#AARRGGBB" (the "#" may be left out). An empty or unreadable value gives
     * black.
     */
    public static int getColorValue(String color) {
        if (isEmpty(color)) {
            return Color.BLACK;
        }
        color = color.trim();
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Not a colour: " + color);
            return Color.BLACK;
        }
    }

    /**
     * Moves each channel a third of the way to white; alpha is kept.
     */
    public static int lighter(int color) {
        return Color.argb(Color.alpha(color),
                Color.red(color) + (255 - Color.red(color)) / 3,
                Color.green(color) + (255 - Color.green(color)) / 3,
                Color.blue(color) + (255 - Color.blue(color)) / 3);
    }

    /**
     * Takes a third off each channel; alpha is kept.
     */
    public static int darker(int color) {
        return Color.argb(Color.alpha(color),
                Color.red(color) * 2 / 3,
                Color.green(color) * 2 / 3,
                Color.blue(color) * 2 / 3);
    }

    public static int dpToScaledPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * In pixels; the width seen by init, else the application's display width.
     */
    public static int getScreenWidth() {
        if (screenWidth == 0) {
            return App.getAppContext().getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Lets the calling thread do disk and network work without StrictMode complaints.
     */
    public static void disableThreadPolicy() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    /**
     * A copy cached earlier (or by the prebundle) is handed to fastAction at once, on the calling
     * thread. Otherwise the image is fetched on a background thread, cached, and handed to action
     * there; nothing is handed over when the fetch fails. A width and height above 0 scale the
     * image.
     */
    public static void setDrawable(final String url, final int width, final int height, final Action action) {
        final FileManager fileManager = FileManager.getInstance();
        final Drawable[] cached = new Drawable[1];
        FileManager.LoadResourceResult result = fileManager.loadResource(url, new DataLoadCallback() {
            @Override
            public void onLoad(InputStream inputStream, File file, Date lastModified, boolean fresh) {
                cached[0] = decodeDrawable(inputStream, width, height);
            }
        });
        safeClose(result.cachedResourceInputStream);
        if (result.resourceAccessible && cached[0] != null) {
            action.fastAction(cached[0]);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", App.getUserAgent());
                    inputStream = fileManager.cacheAndLoadData(getCacheFilePath(url), connection.getInputStream());
                    Drawable drawable = decodeDrawable(inputStream, width, height);
                    if (drawable != null) {
                        action.action(drawable);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Unable to load image " + url, e);
                } finally {
                    safeClose(inputStream);
                }
            }
        }.start();
    }

    /**
     * Like setDrawable; the image is put into imageView on the activity's UI thread.
     */
    public static void setDrawableWithActivity(final Activity activity, final ImageView imageView, String url, int width, int height) {
        setDrawable(url, width, height, new Action() {
            @Override
            public void action(final Drawable drawable) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(drawable);
                    }
                });
            }

            @Override
            public void fastAction(Drawable drawable) {
                imageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * A segment of the category button row: fillColor normally, darker when checked or pressed;
     * the first segment has round left corners, the last round right ones.
     */
    public static Drawable getCategoryButtonDrawable(Resources resources, int fillColor, boolean first, boolean last) {
        float radius = 5 * resources.getDisplayMetrics().density;
        float left = first ? radius : 0;
        float right = last ? radius : 0;
        float[] radii = new float[]{left, left, right, right, right, right, left, left};

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(fillColor);
        normal.setCornerRadii(radii);
        normal.setStroke(1, darker(fillColor));
        GradientDrawable active = new GradientDrawable();
        active.setColor(darker(fillColor));
        active.setCornerRadii(radii);
        active.setStroke(1, darker(fillColor));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, active);
        drawable.addState(new int[]{android.R.attr.state_pressed}, active);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * The font family of that name; null when no name is given.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (isEmpty(fontName)) {
            return null;
        }
        return Typeface.create(fontName, Typeface.NORMAL);
    }

    /**
     * Opens the dialer with the number; the user places the call.
     */
    public static void callPhoneNumber(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }

    public static void sendEmail(Activity activity, String to, String subject, String body, String contentType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    public static void sendSMS(Activity activity, String to, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (to == null ? "" : to)));
        intent.putExtra("sms_body", body);
        activity.startActivity(intent);
    }

    /**
     * Saves the entry's header as a bookmark, or removes it when it is saved already, and says
     * which in a toast. Without a header (no entry shown) there is nothing to save.
     */
    public static void toggleBookmark(Context context, ContentHeader header) {
        if (header == null) {
            return;
        }
        BookmarkManager bookmarks = BookmarkManager.getInstance();
        if (bookmarks.isBookmarked(header.getCid())) {
            bookmarks.removeBookmark(header.getCid());
            Toast.makeText(context, R.string.bookmarkRemoved, Toast.LENGTH_SHORT).show();
        } else {
            Bookmark bookmark = new Bookmark();
            bookmark.setId(header.getCid());
            bookmark.setTitle(header.getTitle());
            bookmark.setSummary(header.getSummary());
            bookmarks.saveBookmark(bookmark);
            Toast.makeText(context, R.string.bookmarkAdded, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads a date of an action URL, e.g. 2026-12-24T18:30:00, in the device's time zone.
     */
    public static Date parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setLenient(false);
        return format.parse(date.trim());
    }

    public static int getYear(String date) {
        return getField(date, Calendar.YEAR);
    }

    /**
     * Zero-based, as Calendar.set takes it.
     */
    public static int getMonth(String date) {
        return getField(date, Calendar.MONTH);
    }

    public static int getDay(String date) {
        return getField(date, Calendar.DAY_OF_MONTH);
    }

    public static int getHour(String date) {
        return getField(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(String date) {
        return getField(date, Calendar.MINUTE);
    }

    public static int getSecond(String date) {
        return getField(date, Calendar.SECOND);
    }

    /**
     * An unreadable date gives the field of the current time.
     */
    private static int getField(String date, int field) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(parseDate(date));
        } catch (ParseException | NullPointerException e) {
            Log.d(TAG, "Not a date: " + date);
        }
        return calendar.get(field);
    }

    /**
     * One flat file name for a URL or path: every character other than letters, digits, '.', '-'
     * and '_' becomes '_'.
     */
    public static String urlToFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The cache path of a URL: the scheme is dropped, as is the session id (sid) query parameter,
     * which changes with every session, and '?' and '&' become '_'. For example
     * "http://host:8765/Content/7?sid=s1&pk=a,b" gives "host:8765/Content/7_pk=a,b".
     */
    public static String convertUrlToFilePath(String url) {
        return toFilePath(removeQueryParameter(url, "sid"));
    }

    /**
     * As convertUrlToFilePath, with the passkeys (pk) parameter dropped as well:
     * "http://host:8765/Content/7?sid=s1&pk=a,b" gives "host:8765/Content/7".
     */
    public static String convertUrlToFilePathWithoutPk(String url) {
        return toFilePath(removeQueryParameter(removeQueryParameter(url, "sid"), "pk"));
    }

    private static String toFilePath(String url) {
        return removeScheme(url).replaceAll("[\\?\\&]", "_");
    }

    private static String removeScheme(String url) {
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }

    private static String removeQueryParameter(String url, String name) {
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (String parameter : url.substring(queryStart + 1).split("&")) {
            if (parameter.equals(name) || parameter.startsWith(name + "=")) {
                continue;
            }
            query.append(query.length() == 0 ? "" : "&").append(parameter);
        }
        return url.substring(0, queryStart) + (query.length() == 0 ? "" : "?" + query);
    }

    /**
     * The cache path FileManager.loadResource looks up for url.
     */
    private static String getCacheFilePath(String url) {
        String serviceUrl = StringResourceCache.get(App.getAppContext(), R.string.service_url);
        return url.startsWith(serviceUrl) ? convertUrlToFilePath(url) : url.replaceAll("[\\?\\&]", "_");
    }

    /**
     * The file for a cache path (a URL's scheme is dropped) under the app's files directory; its
     * folders are created. Null for an empty path or when the folders cannot be made.
     */
    public static File cacheFileToLocalStorage(Context context, String filePath) {
        if (isEmpty(filePath)) {
            return null;
        }
        File file = new File(context.getFilesDir(), removeScheme(filePath));
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "Unable to create " + folder);
            return null;
        }
        return file;
    }

    /**
     * Copies until the end of in; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[10240];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.d(TAG, "safeClose", e);
            }
        }
    }

    /**
     * The class of that name, or null when it is not in the app.
     */
    public static Class<?> stringToClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Drawable decodeDrawable(InputStream inputStream, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return new BitmapDrawable(App.getAppContext().getResources(), bitmap);
    }
}
