package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.model.ApplicationConfiguration;

/**
 * Base of the old-UI screens. Each screen owns one BaseAppActivityHelper, which builds the
 * header, tabs and buttons, handles taps and opens the other screens.
 */
public abstract class BaseAppActivity extends Activity {

    private BaseAppActivityHelper baseAppActivityHelper;

    public abstract void initUI(ApplicationConfiguration applicationConfiguration);

    /**
     * Created on first use, so every caller shares the one helper.
     */
    public BaseAppActivityHelper getBaseAppActivityHelper() {
        if (baseAppActivityHelper == null) {
            baseAppActivityHelper = new BaseAppActivityHelper(this);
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
                if (!isFinishing()) {
                    initUI(applicationConfiguration);
                }
            }
        });
    }

    public void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
    }

    /**
     * The bottom bar has the same tinted gradient as the header.
     */
    public Drawable getBottomNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        return getBaseAppActivityHelper().getNavigationBarDrawable(applicationConfiguration);
    }

    /**
     * The helper opens a target parked by another screen (or keeps unwinding) and refreshes the
     * badges while the screen is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    @Override
    protected void onPause() {
        getBaseAppActivityHelper().onPause();
        super.onPause();
    }

    /**
     * The options panel ("dfmp://Briefcase" opens it) holds the briefcase: the tools screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.briefcase, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_briefcase) {
            startActivity(new Intent(this, ToolsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
