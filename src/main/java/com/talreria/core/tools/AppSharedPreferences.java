package com.talreria.core.tools;

import android.content.Context;

import com.talreria.core.App;

public class AppSharedPreferences {

    private static final String MACROVIEW = "macroview";

    /**
     * Content id -> time of the last push for it, in the "macroview" preferences.
     */
    public static class Macroview {

        /**
         * In milliseconds since the epoch; 0 when no push for the id was recorded.
         */
        public static long getContentIdTime(String contentId) {
            return App.getAppContext().getSharedPreferences(MACROVIEW, Context.MODE_PRIVATE).getLong(contentId, 0);
        }

        /**
         * Records now as the time of the last push for the id.
         */
        public static void updateContentIdTime(String contentId) {
            App.getAppContext().getSharedPreferences(MACROVIEW, Context.MODE_PRIVATE).edit()
                    .putLong(contentId, System.currentTimeMillis()).commit();
        }
    }
}
