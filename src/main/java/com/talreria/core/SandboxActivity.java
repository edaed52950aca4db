package com.talreria.core;

import android.app.Activity;

public class SandboxActivity extends Activity {
    // SKELETON
}
