/*
 * Collects timestamped log lines in an in-memory buffer and appends them to a per-day file in the
 * app's files directory. Each flush deletes the other files that start with dfc and end in .log.
 * Flushes happen on a 30-minute timer, on a new thread once the buffer passes 51200 characters,
 * and on export and finish. flushLogsToDisk is synchronized, so these flushes never write at once.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoggerManager {
    private static final String TAG = "LoggerManager";

    private static final boolean DUPLICATE_IN_LOGS = true;

    /**
     * Threshold in characters of buffered text, not bytes on disk.
     */
    private static final int LOG_MAX_SIZE_TO_FLUSH = 50 * 1024;
    /**
     * 1,800,000 ms, or 30 minutes, which is also the delay before the first timer flush.
     */
    private static final int FLUSH_PERIOD = 1000 * 60 * 30;

    private StringBuffer mLogBuffer = new StringBuffer();
    private Context mContext;
    private Timer mFlushTimer;

    private static LoggerManager sInstance;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyy");
    private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");

    private LoggerManager(Context context) {
        mContext = context;
        TimerTask flushTimerTask = new TimerTask() {
            @Override
            public void run() {
                flushLogsToDisk();
            }
        };
        mFlushTimer = new Timer();
        // The Timer owns a background thread that runs until finishLoggerManager cancels it.
        mFlushTimer.schedule(flushTimerTask, FLUSH_PERIOD, FLUSH_PERIOD);
    }

    /**
     * Deletes every matching log file except today's, so earlier days' logs are removed at the
     * next flush.
     */
    private void clearOldFiles() {
        File[] files = mContext.getFilesDir().listFiles();
        for (File file : files) {
            if (file.getName().startsWith("dfc") && file.getName().endsWith(".log")) {
                if (!file.getName().equals(getCurrentFileName())) {
                    file.delete();
                }
            }
        }
    }

    private String getCurrentFileName() {
        // SimpleDateFormat is not thread-safe, and the timer, flush threads and callers share it.
        synchronized (sdf) {
            return "dfc_" + sdf.format(new Date()) + ".log";
        }
    }

    /**
     * Keeps the application context rather than the caller's, and reuses the instance stored in
     * the static field.
     */
    public static LoggerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LoggerManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The final flush runs before the buffer is dropped. Afterwards log() does nothing, a flush
     * still pending does nothing, and getInstance builds a new manager.
     */
    public synchronized void finishLoggerManager() {
        flushLogsToDisk();
        sInstance = null;
        mLogBuffer = null;
        mContext = null;
        mFlushTimer.cancel();
        mFlushTimer = null;
    }

    /**
     * Appends one line: the time, then each text followed by a space. Example: log("a", "b") at
     * 09:05:03 adds "09:05:03 a b \n". Each call made while the buffer exceeds the threshold
     * starts another flush thread; these queue on the instance lock, and later ones find little or
     * nothing left to write.
     */
    public void log(String... texts) {
        if (mLogBuffer != null) {
            synchronized (sdf_time) {
                mLogBuffer.append(sdf_time.format(new Date()))
                        .append(" ");
            }
            for (String text : texts) {
                mLogBuffer.append(text).append(" ");
            }
            mLogBuffer.append("\n");
            if (mLogBuffer.length() > LOG_MAX_SIZE_TO_FLUSH) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        flushLogsToDisk();
                    }
                };
                thread.start();
            }
        }
    }

    private synchronized void flushLogsToDisk() {
        if (mLogBuffer != null && mLogBuffer.length() > 0) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = mContext.openFileOutput(getCurrentFileName(), Context.MODE_APPEND);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                String text = mLogBuffer.toString();
                writer.write(text);
                // Only what was written is dropped; lines logged meanwhile wait for the next flush.
                mLogBuffer.delete(0, text.length());
                writer.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "unable to create/open file for logging", e);
            } catch (IOException e) {
                Log.e(TAG, "unable to write buffer content to log file", e);
            } finally {
                Utils.safeClose(fileOutputStream);
            }
        }
        // Old files are pruned on every flush, even when nothing was written, until finish.
        if (mContext != null) {
            clearOldFiles();
        }
    }

    /**
     * Flushes first so that the returned file holds everything logged so far. The file may not
     * exist if nothing was ever written, and the context must not yet have been cleared by
     * finishLoggerManager.
     */
    public File exportFile() {
        flushLogsToDisk();
        return new File(mContext.getFilesDir(), getCurrentFileName());
    }


}
