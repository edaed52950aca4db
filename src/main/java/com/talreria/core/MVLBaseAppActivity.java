package com.talreria.core;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.talreria.core.model.ApplicationConfiguration;

public abstract class MVLBaseAppActivity extends FragmentActivity implements View.OnClickListener {

    public abstract void initUI(ApplicationConfiguration applicationConfiguration) throws Exception;

    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        return null; // SKELETON
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return null; // SKELETON
    }

    public String getSessionId(boolean cache) {
        return null; // SKELETON
    }

    public void openPlay4Fun() {
        // SKELETON
    }

    @Override
    public void onClick(View v) {
        // SKELETON
    }
}
