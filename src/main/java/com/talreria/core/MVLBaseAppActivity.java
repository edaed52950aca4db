package com.talreria.core;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.evnerel.sgp4f.UnityPlayerUniter;
import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.model.ApplicationConfiguration;

/**
 * Base of the new-UI screens. Each screen owns one BaseAppActivityFragmentHelper, which builds
 * the header, handles clicks and opens the other screens.
 */
public abstract class MVLBaseAppActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "MVLBaseAppActivity";

    private BaseAppActivityFragmentHelper baseAppActivityHelper;

    public abstract void initUI(ApplicationConfiguration applicationConfiguration) throws Exception;

    /**
     * Created on first use, so every caller shares the one helper.
     */
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        if (baseAppActivityHelper == null) {
            baseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        }
        return baseAppActivityHelper;
    }

    /**
     * Returns the cached configuration at once (null when there is none). The fresh one is handed
     * to initUI later on the UI thread.
     */
    public ApplicationConfiguration getApplicationConfiguration() {
        return getBaseAppActivityHelper().getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration applicationConfiguration) {
                if (isFinishing()) {
                    return;
                }
                try {
                    initUI(applicationConfiguration);
                } catch (Exception e) {
                    Log.e(TAG, "initUI", e);
                }
            }
        }, true);
    }

    public String getSessionId(boolean cache) {
        return getBaseAppActivityHelper().getSessionId(cache);
    }

    /**
     * Opens the play-for-fun (Unity) screen.
     */
    public void openPlay4Fun() {
        Intent intent = new Intent(this, UnityPlayerUniter.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        getBaseAppActivityHelper().onClick(v);
    }
}
