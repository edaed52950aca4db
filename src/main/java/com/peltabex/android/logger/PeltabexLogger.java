package com.peltabex.android.logger;

import android.util.Log;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's logger. Each tag logs the levels set for it; a tag with no setting of its own logs
 * the levels set for the root tag "Peltabex", else warnings and errors only.
 */
public class PeltabexLogger {

    public static final String ROOT_TAG = "Peltabex";

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static final EnumSet<Level> DEFAULT_LEVELS = EnumSet.of(Level.WARN, Level.ERROR);

    private final Map<String, EnumSet<Level>> mLevels = new HashMap<String, EnumSet<Level>>();

    /**
     * Sets the levels a tag logs.
     *
     * @param tag    The tag, or "Peltabex" for every tag with no setting of its own.
     * @param levels The levels to log.
     */
    public synchronized void setLogLevel(String tag, EnumSet<Level> levels) {
        mLevels.put(tag, EnumSet.copyOf(levels));
    }

    public void d(String tag, String message) {
        if (isLoggable(tag, Level.DEBUG)) {
            Log.d(tag, message);
        }
    }

    private synchronized boolean isLoggable(String tag, Level level) {
        EnumSet<Level> levels = mLevels.get(tag);
        if (levels == null) {
            levels = mLevels.get(ROOT_TAG);
        }
        if (levels == null) {
            levels = DEFAULT_LEVELS;
        }
        return levels.contains(level);
    }
}
