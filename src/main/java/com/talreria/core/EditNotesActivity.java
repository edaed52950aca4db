package com.talreria.core;

import android.app.Activity;

public class EditNotesActivity extends Activity {
    // SKELETON
}
