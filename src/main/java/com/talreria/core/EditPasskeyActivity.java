package com.talreria.core;

import android.app.Activity;

public class EditPasskeyActivity extends Activity {
    // SKELETON
}
