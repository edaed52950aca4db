package com.talreria.core;

import android.app.Activity;

public class ImageThumbnailsActivity extends Activity {
    // SKELETON
}
