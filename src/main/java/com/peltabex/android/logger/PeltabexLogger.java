package com.peltabex.android.logger;

import java.util.EnumSet;

public class PeltabexLogger {

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    public void setLogLevel(String tag, EnumSet<Level> levels) {
        // SKELETON
    }

    public void d(String tag, String message) {
        // SKELETON
    }
}
