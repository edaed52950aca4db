package com.talreria.core;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.talreria.core.model.ApplicationConfiguration;

public abstract class BaseAppActivity extends Activity {

    public abstract void initUI(ApplicationConfiguration applicationConfiguration);

    public BaseAppActivityHelper getBaseAppActivityHelper() {
        return null; // SKELETON
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return null; // SKELETON
    }

    public void initBaseUI(ApplicationConfiguration applicationConfiguration) {
        // SKELETON
    }

    public Drawable getBottomNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        return null; // SKELETON
    }
}
