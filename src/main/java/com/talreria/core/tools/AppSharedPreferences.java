package com.talreria.core.tools;

public class AppSharedPreferences {

    /**
     * Content id -> time of the last push for it, in the "macroview" preferences.
     */
    public static class Macroview {

        public static long getContentIdTime(String contentId) {
            return 0; // SKELETON
        }

        public static void updateContentIdTime(String contentId) {
            // SKELETON
        }
    }
}
