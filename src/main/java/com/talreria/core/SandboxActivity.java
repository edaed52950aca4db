package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened once by the splash in a sandbox build (App.isSandboxLoaded is set by then); it goes
 * straight on to the splash, which now loads the app.
 */
public class SandboxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashScreenActivity.class));
        finish();
    }
}
