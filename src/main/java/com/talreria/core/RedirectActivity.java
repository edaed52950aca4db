/*
 * Re-targets the incoming intent, extras included, to EntryViewFragmentActivity when the device
 * features report the new UI, otherwise to EntryViewActivity, and starts it.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RedirectActivity extends Activity {

    private static final String TAG = RedirectActivity.class.getSimpleName();

    public static String ENTRY_VIEW_FRAGMENT_ACTIVITY = "EntryViewFragmentActivity";
    public static String ENTRY_VIEW_ACTIVITY = "EntryViewActivity";

    public static String CLASS_NAME = "class_name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if(App.getDeviceFeatures().isNewUI()) {
            intent.setClass(this, EntryViewFragmentActivity.class);
        }
        else {
            intent.setClass(this, EntryViewActivity.class);
        }
        startActivity(intent);
        // Finishing right after the start keeps this activity off the back stack, so going back
        // from the target does not return here.
        finish();
    }

}
