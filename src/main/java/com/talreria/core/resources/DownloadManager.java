/*
 * Downloads remote files into app storage on one background thread and records each result in an
 * SQLite table of remote path, local path, content type and ETag. Callers use the shared instance
 * from getInstance, whose constructor starts the thread. downloadAndSave queues a URL under the
 * thread's monitor and wakes it. The thread streams the body to a file, inserts the row and
 * reports start, progress and finish to registered listeners. save records an already local file
 * the same way without the network, and isUpdatedVersionExists compares a stored ETag with the
 * server's. The progress fields and the content maps are shared between callers and the download
 * thread.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager extends SQLiteOpenHelper {
    /**
     * Created once and reused; later getInstance calls only replace the stored context.
     */
    private static DownloadManager instance;
    private static Context mContext;

    /**
     * Callbacks run on the download thread, not on the caller's thread. onDownloadStarted receives
     * the URL string, and the other two receive the file being written.
     */
    public interface DownloadListener {
        void onDownloadStarted(String filePath);

        void onDownloadProgress(DownloadedFile file, long fileSize, long alreadyDownloaded);

        void onDownloadFinished(DownloadedFile file);

    }

    private static final String TAG = DownloadManager.class.getSimpleName();

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Files.db";
    private static final String TABLE_NAME = "Files";
    private static final String PATH_COLUMN = "path";
    private static final String LOCAL_PATH_COLUMN = "localPath";
    private static final String CONTENT_TYPE_COLUMN = "contentType";
    private static final String ETAG_COLUMN = "etag";
    private static final String DB_CREATE_SQL = new StringBuilder().append("create table ")
            .append(TABLE_NAME).append("(")
            .append(PATH_COLUMN).append(" text").append(", ")
            .append(LOCAL_PATH_COLUMN).append(" text").append(", ")
            .append(CONTENT_TYPE_COLUMN).append(" text").append(", ")
            .append(ETAG_COLUMN).append(" text")
            .append(")")
            .toString();

    /**
     * Holds the URLs waiting for the thread. A URL leaves the queue when its download starts, so
     * the one in progress is not in it.
     */
    private ConcurrentLinkedQueue<String> downloadQueue;
    /**
     * Holds the URL being fetched and is cleared once its row is stored. After a failure it keeps
     * the failed URL until the next one is taken.
     */
    private String currentlyDownloadingFile;
    /**
     * Taken from the Content-Length header. It is -1 when the server sends none, and listeners
     * then receive -1 as the total.
     */
    private long currentlyDownloadingFileSize;
    private long alreadyDownloaded;

    /**
     * Filled by downloadAndSave when a content id is given. Entries are only added in the code
     * here, never removed.
     */
    private HashMap<String, String> contentIdToPathMap = new HashMap<String, String>();
    /**
     * Read by the download thread when the row is stored, so a type must be recorded before its
     * URL is queued, which downloadAndSave does.
     */
    private HashMap<String, String> pathToContentTypeMap = new HashMap<String, String>();

    /**
     * Copy-on-write, so listeners can be added or removed while the thread iterates over them.
     */
    private List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<DownloadListener>();

    private Thread downloadThread = new Thread() {
        // One 40 KiB buffer is reused for every download, because only this thread reads into it.
        private final byte[] buffer = new byte[40 * 1024];

        @Override
        public void run() {
            while (true) {
                if (!downloadQueue.isEmpty()) {
                    currentlyDownloadingFile = downloadQueue.poll();
                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    File cacheFile = null;
                    try {
                        // Snapshot taken once per download. A listener added mid-download gets no
                        // callbacks until the next URL, and one removed mid-download keeps
                        // receiving them for the current one.
                        List<DownloadListener> listeners = new ArrayList<DownloadListener>(downloadListeners);

                        for (DownloadListener downloadListener : listeners) {
                            downloadListener.onDownloadStarted(currentlyDownloadingFile);
                        }

                        DownloadedFile downloadedFile = new DownloadedFile();
                        downloadedFile.setPath(currentlyDownloadingFile);

                        // A malformed URL throws here and reaches the catch below, which logs it
                        // and moves on to the next queued item.
                        URL url = new URL(currentlyDownloadingFile);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", App.getUserAgent());
                        connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
                        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                        String eTag = connection.getHeaderField("eTag");

                        currentlyDownloadingFileSize = connection.getContentLength();
                        alreadyDownloaded = 0;

                        inputStream = connection.getInputStream();

                        // Files go to the app's internal files directory. The download cache
                        // directory is used only when that directory does not exist.
                        File cacheDir = mContext.getFilesDir();
                        Log.i("TAG","Inside Download Manager = "+cacheDir.getAbsolutePath());

                        if (!cacheDir.exists()) {
                            cacheDir = Environment.getDownloadCacheDirectory();
                        }
                        cacheFile = new File(cacheDir, downloadedFile.getFileName());
                        downloadedFile.setLocalPath(cacheFile.getAbsolutePath());
                        File nomedia = new File(cacheDir, ".nomedia");
                        // An empty .nomedia file tells the Android media scanner to skip the
                        // directory. createNewFile only returns false when the file already
                        // exists.
                        nomedia.createNewFile();

                        outputStream = new FileOutputStream(cacheFile);

                        // Progress is reported after every chunk. For example, a 102400-byte body
                        // read as 40960, 40960 and 20480 bytes reports 40960, 81920 and 102400. A
                        // read may return fewer bytes than the buffer holds, so the number of
                        // calls depends on the stream.
                        for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                            outputStream.write(buffer, 0, read);
                            alreadyDownloaded += read;

                            for (DownloadListener downloadListener : listeners) {
                                downloadListener.onDownloadProgress(downloadedFile, currentlyDownloadingFileSize, alreadyDownloaded);
                            }
                        }
                        // Closed before the row is inserted so every byte is written first. The
                        // second close in finally has no further effect on a file stream.
                        outputStream.close();

                        ContentValues values = new ContentValues();
                        values.put(PATH_COLUMN, downloadedFile.getPath());
                        values.put(LOCAL_PATH_COLUMN, cacheFile.getAbsolutePath());
                        // Null when downloadAndSave was given no content type for this path.
                        values.put(CONTENT_TYPE_COLUMN, pathToContentTypeMap.get(downloadedFile.getPath()));
                        if (eTag != null) {
                            values.put(ETAG_COLUMN, eTag);
                        }
                        // Only inserts here, because the earlier row for this path was removed
                        // when the URL was queued.
                        getWritableDatabase().insert(TABLE_NAME, null, values);
                        currentlyDownloadingFile = null;
                        for (DownloadListener downloadListener : listeners) {
                            downloadListener.onDownloadFinished(downloadedFile);
                        }

                    } catch (Exception e) {
                        // Any exception, including one thrown by a listener callback, is caught
                        // here. The loop keeps running and the next queued URL is tried.
                        Log.e("DownloadManager", "downloadThread", e);
                        // A failed download leaves no partial file behind. A stored one has
                        // cleared the URL, so its file stays.
                        if (cacheFile != null && currentlyDownloadingFile != null) {
                            cacheFile.delete();
                        }
                    } finally {
                        Utils.safeClose(inputStream);
                        Utils.safeClose(outputStream);
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // The queue is checked again here, so items added during a download are taken
                // without waiting; the check holds the monitor, so no notifyAll is missed.
                try {
                    synchronized (downloadThread) {
                        if (downloadQueue.isEmpty()) {
                            // wait() is called on this thread object, which is the same monitor as
                            // downloadThread, so notifyAll in downloadAndSave wakes it.
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes on to check the queue again.
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    };

    public void addDownloadListener(DownloadListener downloadListener) {
        downloadListeners.add(downloadListener);
    }

    public void removeDownloadListener(DownloadListener downloadListener) {
        downloadListeners.remove(downloadListener);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller are seen here.
     */
    public HashMap<String, String> getContentIdToPathMap() {
        return contentIdToPathMap;
    }

    public String getContentPath(String contentId) {
        return contentIdToPathMap.get(contentId);
    }

    /**
     * These progress fields are written by the download thread and read without locking, so a
     * caller may see values from a download that has just ended.
     */
    public String getCurrentlyDownloadingFile() {
        return currentlyDownloadingFile;
    }

    public long getCurrentlyDownloadingFileSize() {
        return currentlyDownloadingFileSize;
    }

    public long getAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public static DownloadManager getInstance(Context context) {
        // The context is stored before the instance check, so every call changes the context that
        // the thread and save use, even when the instance already exists.
        mContext = context;
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    private DownloadManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The queue must exist before start, because the thread reads it as soon as it runs.
        downloadQueue = new ConcurrentLinkedQueue<String>();
        downloadThread.start();
    }

    /**
     * Returns a snapshot copy, so later queue changes do not affect the returned list.
     */
    public List<String> getQueuedFiles() {
        return new ArrayList<String>(downloadQueue);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    public List<DownloadedFile> getDownloadedFiles() {
        List<DownloadedFile> lstDownloadedFiles = new ArrayList<DownloadedFile>();
        Cursor cursor = null;
        try {
            // This column order sets the indexes read below: 0 is path, 1 is local path, 2 is
            // content type and 3 is ETag.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN}, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadedFile downloadedFile = new DownloadedFile();
                downloadedFile.setPath(cursor.getString(0));
                downloadedFile.setLocalPath(cursor.getString(1));
                downloadedFile.setContentType(cursor.getString(2));
                downloadedFile.seteTag(cursor.getString(3));
                lstDownloadedFiles.add(downloadedFile);
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lstDownloadedFiles;
    }

    public DownloadedFile getDownloadedFile(String path) {
        Cursor cursor = null;
        try {
            // Matches on the remote URL, and only the first matching row is used.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN}, PATH_COLUMN + "=?", new String[]{String.valueOf(path)}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                DownloadedFile downloadedFile = new DownloadedFile();
                downloadedFile.setPath(cursor.getString(0));
                downloadedFile.setLocalPath(cursor.getString(1));
                downloadedFile.setContentType(cursor.getString(2));
                downloadedFile.seteTag(cursor.getString(3));
                return downloadedFile;
            }
        } catch (SQLiteException e) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", e);
        } catch (Exception e) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row matches or the query fails, so null covers both cases.
        return null;
    }

    public void downloadAndSave(String path) {
        downloadAndSave(path, null, null);
    }

    public void downloadAndSave(String path, String contentId, String contentType) {

        // Holding the thread's monitor means the enqueue and notify cannot fall between the
        // thread's empty check and its wait.
        synchronized (downloadThread) {

            DownloadedFile downloadedFile = new DownloadedFile();
            downloadedFile.setPath(path);

            if (contentId != null) {
                contentIdToPathMap.put(contentId, path);
            }

            if (contentType != null) {
                pathToContentTypeMap.put(path, contentType);
            }

            // Deletes the stored row for this path, but not the file on disk, so the new download
            // replaces the record instead of adding a second one. Until that download finishes,
            // getDownloadedFile returns null for this path.
            removeFile(downloadedFile);
            downloadQueue.add(path);
            downloadThread.notifyAll();
        }
    }

    /**
     * Copies a local file into the files directory under the name DownloadedFile.getFileName gives
     * for the path, then records it the same way a download is recorded.
     */
    public void save(String path, String contentType, String etag, File source){

        DownloadedFile downloadedFile = new DownloadedFile();
        downloadedFile.setPath(path);

        File cacheDir = mContext.getFilesDir();
        // Uses getFilesDir without the fallback that the download thread applies.
        File cacheFile = new File(cacheDir, downloadedFile.getFileName());

        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            // Opening the output creates or truncates the target before the source is checked.
            out = new BufferedOutputStream(new FileOutputStream(cacheFile));
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FILE NOT FOUND", e);
        }

        try {
            in = new BufferedInputStream(new FileInputStream((source)));
        } catch (FileNotFoundException | NullPointerException e) {
            Log.e(TAG, String.format("File Not Found Online! - %s / %s", path, e.getMessage()));
        }

        try {
            // Nothing is recorded when either file cannot be opened or the copy fails.
            if(in != null && out != null) {
                try {
                    Utils.copy(in, out);
                } catch (IOException e) {
                    Log.e(TAG, "Input Output Exception: ", e);
                    return;
                }
            } else {
                return;
            }
        } finally {
            // Both streams are closed on every path, including the early returns above.
            Utils.safeClose(in);
            Utils.safeClose(out);
        }

        ContentValues values = new ContentValues();
        values.put(PATH_COLUMN, downloadedFile.getPath());
        values.put(LOCAL_PATH_COLUMN, cacheFile.getAbsolutePath());
        values.put(CONTENT_TYPE_COLUMN, contentType);
        values.put(ETAG_COLUMN, etag);

        // Drops any earlier row for this path, so it keeps one row.
        removeFile(downloadedFile);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public void removeFile(DownloadedFile file) {
        getWritableDatabase().delete(TABLE_NAME, PATH_COLUMN + "=?", new String[]{String.valueOf(file.getPath())});
    }

    /**
     * Returns true when the server's ETag differs from the stored one or the server sends none.
     * For example, stored "abc" and served "abc" gives false, while served "abd" gives true. A
     * failed request returns false.
     */
    public boolean isUpdatedVersionExists(DownloadedFile downloadedFile) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadedFile.getPath()).openConnection();
            connection.setRequestProperty("User-Agent", App.getUserAgent());
            connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
            connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            // the request is made here, so a failed one throws (getHeaderField hides it)
            connection.getResponseCode();
            String eTag = connection.getHeaderField("eTag");
            if (eTag != null) {
                // A stored null ETag never equals a served one, so a file saved without an ETag
                // always counts as updated.
                return !eTag.equals(downloadedFile.geteTag());
            }
            return true;

        } catch (IOException e) {
            Log.e("DownloadManager", "isUpdatedVersionExists", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
