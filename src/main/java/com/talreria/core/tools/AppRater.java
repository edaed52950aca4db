package com.talreria.core.tools;

import android.app.Activity;
import com.talreria.core.model.ApplicationConfiguration;

public class AppRater {

    public static void viewContent(Activity activity, ApplicationConfiguration applicationConfiguration) {
        // SKELETON
    }
}
