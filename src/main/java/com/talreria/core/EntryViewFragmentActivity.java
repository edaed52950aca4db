package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

/**
 * Shows one entry: the content item named by the "entryId" extra (Content/<id> on the service)
 * as HTML, under the header. "dfmp" links in it become app actions.
 */
public class EntryViewFragmentActivity extends MVLBaseAppActivity {

    private static final String TAG = "EntryViewFragmentActvty";

    private WebView entryWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_view);

        final String entryId = getIntent().getStringExtra("entryId");

        entryWebView = (WebView) findViewById(R.id.entryWebView);
        entryWebView.getSettings().setJavaScriptEnabled(true);
        entryWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith("dfmp")) {
                    getBaseAppActivityHelper().doAction(App.currentCategoryKey, entryId, url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The cached configuration builds the header at once; a fresh one comes to initUI later.
        ApplicationConfiguration ac = getApplicationConfiguration();
        if (ac != null) {
            try {
                initUI(ac);
            } catch (Exception e) {
                Log.e(TAG, "initUI", e);
            }
        }

        // allow the resource loading to run without the strict thread policy
        Utils.disableThreadPolicy();
        try {
            BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), entryId, new XmlResourceLoadedCallback<ContentItem>() {
                @Override
                public void xmlResourceLoaded(final ContentItem contentItem) {
                    if (contentItem != null && !isFinishing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                entryWebView.loadDataWithBaseURL(null, contentItem.getContentDetail(), "text/html", "UTF-8", null);
                                // the Bookmark action saves the entry shown
                                findViewById(R.id.setBookmarkButton).setTag(contentItem.getContentHeader());
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "load entry " + entryId, e);
        }
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Opened as the first screen (from a push), Back is the helper's
        if (keyCode == KeyEvent.KEYCODE_BACK && getIntent().getBooleanExtra("start", false)) {
            getBaseAppActivityHelper().onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
