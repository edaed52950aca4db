/*
 * Persists Java-serialized objects in the app's private files, copies downloaded streams into a
 * local cache, and reopens cached copies of remote resources. A single instance is held through a
 * SoftReference with the application context, so it is rebuilt after the garbage collector
 * reclaims it. Synchronous loads and caching hold the instance lock. The asynchronous variants run
 * on AsyncTask workers and report failures through the AsyncTasks error fields, which are logged
 * on the UI thread.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.resources.ClosableBufferedInputStream;
import com.talreria.core.resources.DataLoadCallback;
import com.talreria.core.resources.StringResourceCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;

public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();
    private static SoftReference<FileManager> instanceRef;
    private final Context appContext;

    /**
     * Creates the manager on first use, or when the soft reference has been cleared under memory
     * pressure. The method is synchronized so that concurrent callers do not build two instances.
     */
    public static synchronized FileManager getInstance() {
        if (instanceRef == null
                || instanceRef.get() == null) {
            instanceRef = new SoftReference<>(new FileManager(App.getAppContext()));
        }
        return instanceRef.get();
    }

    private FileManager(Context context) {
        this.appContext = context;
    }

    /**
     * Returns the single object read from the named private file, or null when the file is absent
     * or reading fails. A stored null also comes back as null, so callers cannot tell these cases
     * apart.
     */
    public synchronized Object loadObjectFromFile(String fileName) {
        File file = this.appContext.getFileStreamPath(fileName);
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                objectInputStream = new ObjectInputStream(
                        new BufferedInputStream(fileInputStream,
                                10240));
                return objectInputStream.readUnshared();
            } catch (Exception e) {
                Log.w(TAG, "Failed to load " + fileName, e);
                return null;
            } finally {
                // The file stream is closed as well when the object stream was never built.
                Utils.safeClose(objectInputStream);
                Utils.safeClose(fileInputStream);
            }
        }
        return null;
    }

    /**
     * Background version of loadObjectFromFile. The callback receives the object on the UI thread,
     * or null if the file is missing or reading failed; a failure is logged under FileManager's
     * tag first.
     */
    public void loadObjectFromFileAsync(final String name,
                                        AsyncTasks.PostExecutor<Object> postExecutor) {
        new AsyncTasks.PostExecutorTask<Object>(postExecutor) {

            @Override
            protected Object doInBackground(Void... params) {
                Object o = null;
                File file = FileManager.this.appContext.getFileStreamPath(name);
                if (file.exists()) {
                    FileInputStream fileInputStream = null;
                    ObjectInputStream objectInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file);
                        objectInputStream = new ObjectInputStream(
                                new BufferedInputStream(fileInputStream,
                                        10240));
                        o = objectInputStream.readUnshared();
                    } catch (Exception exception) {
                        // The tag is overridden so that the log line from PostExecutorTask carries
                        // this class's name instead of the base task's.
                        this.TAG = FileManager.TAG;
                        this.error = exception;
                        this.errorMsg = "Failed to load object " + name + " to file.";
                    } finally {
                        Utils.safeClose(objectInputStream);
                        Utils.safeClose(fileInputStream);
                    }
                }
                return o;
            }
        }.execute(new Void[0]);
    }

    /**
     * Copies the whole stream into the cache file for url, then returns a fresh buffered stream
     * over that file, so the caller reads from disk and must close what is returned. When no cache
     * file can be made, the original stream comes back unwrapped and unread. A failed copy
     * rethrows the IOException after both streams are closed.
     */
    public synchronized InputStream cacheAndLoadData(
            String url,
            InputStream inputStream)
            throws IOException {

        InputStream bufferedInputStream
                = new BufferedInputStream(inputStream);

        File cacheFile = Utils.cacheFileToLocalStorage(this.appContext, url);
        if (cacheFile != null) {

            // createNewFile does nothing for an existing file, but the FileOutputStream below
            // truncates it anyway, so older cached content is replaced.
            cacheFile.createNewFile();

            FileOutputStream fileOutputStream
                    = new FileOutputStream(cacheFile);
            try {
                Utils.copy(bufferedInputStream, fileOutputStream);
            } finally {
                // Closing the buffer also closes the caller's stream, whether or not the copy
                // ended. The output is closed before the file is reopened for reading.
                bufferedInputStream.close();
                fileOutputStream.close();
            }

            bufferedInputStream
                    = new BufferedInputStream(
                    new FileInputStream(cacheFile),
                    10240);
        } else {
            // The buffered wrapper built above is dropped unread.
            bufferedInputStream = inputStream;
        }

        return bufferedInputStream;
    }

    /**
     * Returns the object stored in url's .parsed file only when that file's modification time is
     * not before expires; otherwise, or on any read error, it returns null. Example: a file
     * modified at 10:00 with expires at 09:00 is read, while expires at 11:00 gives null. The cast
     * to T is unchecked, so a type mismatch surfaces at the caller.
     */
    public <T> T getParsedObject(String url, InputStream stream, Date expires) throws Exception {

        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object object = null;

        String parsedFileName = Utils.urlToFileName(url) + ".parsed";
        File cachedZoneOrPackageFile
                = this.appContext.getFileStreamPath(parsedFileName);

        if (cachedZoneOrPackageFile.exists()) {

            final Date packageLastModifiedDate
                    = new Date(cachedZoneOrPackageFile.lastModified());

            final boolean isParsedFileMoreRecentThanResource = !packageLastModifiedDate.before(expires);
            if (isParsedFileMoreRecentThanResource) {
                try {
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(cachedZoneOrPackageFile), 10240);
                    objectInputStream = new ObjectInputStream(bufferedInputStream);
                    object = objectInputStream.readObject();
                } catch (Throwable error) {
                    Log.d(TAG, "Failed to create input stream for:" + parsedFileName, error);
                } finally {
                    Utils.safeClose(objectInputStream);
                    Utils.safeClose(bufferedInputStream);
                }
            }
        }
        return (T) object;
    }

    /**
     * Writes object to the named private file on a background task, and MODE_PRIVATE replaces any
     * existing contents. The object graph must be Serializable; otherwise writeObject throws and
     * the error is logged when the task ends.
     */
    public void saveObjectInFile(final Object object, final String name) {
        new AsyncTasks.VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                FileOutputStream fileOutputStream = null;
                ObjectOutputStream objectOutputStream = null;

                Log.i(TAG, "ResultData Object Written1 " + object.toString());
                try {
                    fileOutputStream = FileManager.this.appContext.openFileOutput(name,
                            Context.MODE_PRIVATE);

                    Log.i(TAG, "ResultData Object Written2 " + object.toString());
                    objectOutputStream = new ObjectOutputStream(
                            new BufferedOutputStream(fileOutputStream,
                                    10240));
                    Log.i(TAG, "ResultData Object Written3 " + object.toString());
                    objectOutputStream.writeObject(object);
                    // Flush pushes the buffered bytes into the file descriptor before sync asks
                    // the system to commit them to storage, so the file is complete before close.
                    objectOutputStream.flush();
                    fileOutputStream.getFD().sync();
                } catch (Exception exception) {
                    this.TAG = FileManager.TAG;
                    this.error = exception;
                    this.errorMsg = "Failed to save object " + name + " to file.";
                } finally {
                    Utils.safeClose(objectOutputStream);
                    Utils.safeClose(fileOutputStream);
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * When resourceAccessible is true, the stream is open and owned by the caller, who must close
     * it.
     */
    public class LoadResourceResult {
        public ClosableBufferedInputStream cachedResourceInputStream;
        public boolean resourceAccessible;
    }

    /**
     * Looks up a locally cached copy of resourceId and, if one exists, opens it and hands it to
     * loadCallback with its last-modified date and false. Service URLs are mapped by
     * Utils.convertUrlToFilePath. Other ids keep their text with every ? and & replaced by _, so
     * "img.png?w=2&h=3" becomes "img.png_w=2_h=3".
     */
    public LoadResourceResult loadResource(String resourceId, DataLoadCallback loadCallback) {

        LoadResourceResult result = new LoadResourceResult();
        result.resourceAccessible = false;
        String serviceUrl = StringResourceCache.get
                (this.appContext,
                        R.string.service_url);
        boolean isResourceBelongToService =
                resourceId.startsWith(serviceUrl);

        String filePath = isResourceBelongToService ?
                Utils.convertUrlToFilePath(resourceId) :
                resourceId.replaceAll("[\\?\\&]", "_");

        File cachedResourceFile = Utils.cacheFileToLocalStorage(this.appContext,
                filePath);
        try {
            if (cachedResourceFile != null &&
                    cachedResourceFile.exists()) {
                result.cachedResourceInputStream = new ClosableBufferedInputStream(new FileInputStream(cachedResourceFile));
                loadCallback.onLoad(
                        result.cachedResourceInputStream,
                        cachedResourceFile,
                        new Date(cachedResourceFile.lastModified()),
                        false);
                result.resourceAccessible = true;
            } else {
                // For service URLs, a second cache path without the pk part is tried, but only
                // when it differs from the first.
                if (isResourceBelongToService) {
                    String filePathWithoutPk = Utils.convertUrlToFilePathWithoutPk(resourceId);
                    boolean hasPkOption = !filePathWithoutPk.equals(filePath);
                    if (hasPkOption) {
                        cachedResourceFile = Utils.cacheFileToLocalStorage(this.appContext, filePathWithoutPk);

                        if (cachedResourceFile != null &&
                                cachedResourceFile.exists()) {
                            result.cachedResourceInputStream = new ClosableBufferedInputStream(new FileInputStream(cachedResourceFile));
                            loadCallback.onLoad(
                                    result.cachedResourceInputStream,
                                    cachedResourceFile,
                                    new Date(cachedResourceFile.lastModified()),
                                    false);
                            result.resourceAccessible = true;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // If the callback throws, the failure is logged and resourceAccessible stays false,
            // though the stream field may already be set.
            Log.e(TAG, "unable to use precached file " + resourceId, exception);
        }

        return result;
    }

    /**
     * Removes the cached file for resourceName on a background task. The name is always mapped
     * with convertUrlToFilePath, as loadResource does for service URLs. A false result from delete
     * is not reported.
     */
    public void deleteResourceFile(final String resourceName) {

        new AsyncTasks.VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String filePath = Utils.convertUrlToFilePath(resourceName);
                    File cachedResourceFile = Utils.cacheFileToLocalStorage(FileManager.this.appContext, filePath);

                    if (cachedResourceFile != null) {
                        cachedResourceFile.delete();
                    }
                } catch (Exception fail) {
                    this.error = fail;
                    this.errorMsg = "Failed to delete resource file: " + resourceName;
                    this.TAG = FileManager.TAG;
                }
                return null;
            }
        }.execute(new Void[0]);
    }
}
