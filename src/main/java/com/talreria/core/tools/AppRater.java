/*
 * viewContent keeps a view count and an asked flag in the private apprater preferences. On the
 * prompt view it sets the flag and shows a dialog whose positive button calls openStorePage, which
 * starts a VIEW intent for the store URI built from the package name.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;

/**
 * Counts the content the user views. At the VIEWS_UNTIL_PROMPT-th view it asks, once ever, to
 * rate the app; "Rate" opens the app's page in the store (the Amazon Appstore on Amazon devices).
 */
public class AppRater {
    private static final String TAG = "AppRater";
    private static final String PREFS_NAME = "apprater";
    private static final String VIEW_COUNT = "view_count";
    private static final String ASKED = "asked";
    static final int VIEWS_UNTIL_PROMPT = 5;

    public static void viewContent(Activity activity, ApplicationConfiguration applicationConfiguration) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Once the flag is set, viewContent returns at once and the count never grows again.
        if (prefs.getBoolean(ASKED, false)) {
            return;
        }
        // The first view stores 1, so the fifth view reaches VIEWS_UNTIL_PROMPT (5) and prompts.
        int viewCount = prefs.getInt(VIEW_COUNT, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit().putInt(VIEW_COUNT, viewCount);
        // When the activity is finishing, no dialog is shown and the flag stays false; because the
        // test is >=, the next view (count 6) prompts.
        if (viewCount >= VIEWS_UNTIL_PROMPT && !activity.isFinishing()) {
            // The flag is set before the user answers, so dismissing or No thanks also ends the
            // prompting.
            editor.putBoolean(ASKED, true);
            showRateDialog(activity, applicationConfiguration.getClientName());
        }
        // The count and the flag go in one synchronous write.
        editor.commit();
    }

    private static void showRateDialog(final Activity activity, String appName) {
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.rateTitle, appName))
            .setMessage(activity.getString(R.string.rateMessage, appName))
            .setPositiveButton(R.string.rateNow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openStorePage(activity);
                }
            })
            .setNegativeButton(R.string.rateNoThanks, null)
            .show();
    }

    /**
     * Opens the app's page in the store: the Amazon Appstore on Amazon devices, else Google Play.
     */
    public static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        // Matches only when App.AMAZON equals the manufacturer name in lower case.
        Uri storePage = App.AMAZON.equals(App.getManufacturer().toLowerCase())
                ? Uri.parse("amzn://apps/android?p=" + packageName)
                : Uri.parse("market://details?id=" + packageName);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, storePage));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no store for " + storePage, e);
        }
    }
}
