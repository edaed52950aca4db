/*
 * Shows a map page in a WebView, centred on a map item that is loaded asynchronously, beside tab
 * and category navigation built from the application configuration. onCreate sets the layout,
 * applies any cached configuration through onResult, hides the drawer and requests the item named
 * DEFAULT_MAP. The load callback builds an HTML page around the item's coordinates and loads it on
 * the UI thread. onResult sets up the shared UI through the helper, then init picks the tab and
 * category to highlight. The back key is handled by the helper when the intent carries a true
 * "start" extra.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapActivityForKindle extends BaseAppActivity implements BaseAppHelper.ApplicationConfigurationCallbackHandler, View.OnClickListener{
	/**
	 * Resource key passed to the resource manager to fetch the map item shown here.
	 */
	public final static String DEFAULT_MAP = "Map-Default";
	/**
	 * Intent extra names; init reads TAB_PARAM and also writes it when it chooses a tab itself.
	 */
	public static final String TAB_PARAM = "tab";
	public static final String LIST_ID_PARAM = "listId";
	public static final String ITEM_ID_PARAM = "itemId";

	@Override
	public void initUI(ApplicationConfiguration appConfig) {
		// Failures are logged rather than thrown, so a partly broken configuration leaves the UI
		// partly initialised instead of crashing.
		try {
			initBaseUI(appConfig);
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(appConfig));
			AppRater.viewContent(this, appConfig);
		} catch (Exception e) {
			Log.e("BaseAppActivity", "init activity", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_view_for_kindle);
		getApplicationConfiguration();
		// When a cached configuration exists it is applied at once; when it is null, onCreate
		// builds no tab UI itself.
		ApplicationConfiguration cachedConfiguration = getBaseAppActivityHelper().getApplicationConfiguration(this);
		if(cachedConfiguration != null){
			onResult(cachedConfiguration);
		}
		getBaseAppActivityHelper().onStart();

		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);

		drawer.setVisibility(View.GONE);

		try {
			BaseAppHelper.getResourceManager().getMapItem(getBaseAppActivityHelper().getSessionId(false), DEFAULT_MAP, new XmlResourceLoadedCallback<MapItem>() {
				@Override
				public void xmlResourceLoaded(final MapItem mapItem) {
					// The callback can arrive after the activity starts closing, so the page is
					// loaded only while it is still alive and the item is non-null.
					if (mapItem != null && !MapActivityForKindle.this.isFinishing()) {
						// WebView may only be touched on the UI thread, and this callback gives no
						// guarantee of running there.
						runOnUiThread(new Runnable() {
							public void run() {
								// Full-height page whose map is centred on the item's header
								// latitude and longitude, at zoom 18 in hybrid view; the
								// coordinates are inserted as their Java string forms.
								String data =
										"<!DOCTYPE html> " +
												"<html>" +
												"<head>" +
												"<meta name='viewport' content='initial-scale=1.0, user-scalable=no' /> " +
												" <style type='text/css'>" +
												"    html { height: 100% }" +
												"   body { height: 100%; margin: 0; padding: 0 }" +
												"   #map_canvas { height: 100% }" +
												" </style>" +
												" <script type='text/javascript'" +
												"   src='https://maps.googleapis.com/maps/api/js?sensor=true'>" +
												" </script>" +
												" <script type='text/javascript'>" +
												"   function initialize() {" +
												"    var mapOptions = {" +
												"      center: new google.maps.LatLng("+mapItem.getContentHeader().getLatitude()+","+mapItem.getContentHeader().getLongitude()+")," +
												"      zoom: 18," +
												"      mapTypeId: google.maps.MapTypeId.HYBRID" +
												"    };" +
												"    var map = new google.maps.Map(document.getElementById('map_canvas')," +
												"        mapOptions);" +
												"  }" +
												"</script>" +
												"</head>" +
												"<body onload='initialize()'>" +
												" <div id='map_canvas' style='width:100%; height:100%'>" +
												"</div>" +
												"</body>" +
												"</html>";

								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Accept-Language", Locale.getDefault().getLanguage());
								headers.put("x-bally-useragent", App.getUserAgent());
								WebView webView = (WebView) findViewById(R.id.contentWebView);
								// Appends the app user agent to the WebView's own, separated by
								// ";", so both identities reach the map server.
								String userAgent = webView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
								webView.getSettings().setUserAgentString(userAgent);
								webView.getSettings().setJavaScriptEnabled(true);
								webView.setWebChromeClient(new WebChromeClient());
								webView.getSettings().setAllowFileAccess(true);
								webView.getSettings().setLoadsImagesAutomatically(true);
								webView.getSettings().setDomStorageEnabled(true);
								// Passing true also clears disk-cached resources, not just memory.
								webView.clearCache(true);
								webView.loadDataWithBaseURL(null,data,"text/html","utf-8",null);
							}
						});
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(ApplicationConfiguration appConfig) {
		try {
			getBaseAppActivityHelper().initBaseUI(appConfig);
			getBaseAppActivityHelper().initTabsUI(appConfig);
			getBaseAppActivityHelper().updateFunctionButtons(appConfig);
			LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
			categoriesContainer.setBackgroundColor(Utils.getColorValue(appConfig.getBackgroundColor()));
			init(appConfig);
		} catch (Exception e) {
			Log.e("BaseAppActivity", "init activity", e);
		}
	}

	private void init(ApplicationConfiguration appConfig) {
		try {
			TabConfiguration selectedTab = null;
			String selectedTabKey = getIntent().getStringExtra(TAB_PARAM);
			// Labelled block: break out leaves both the tab loop and the whole if/else once a tab
			// is chosen.
			out: if (selectedTabKey == null) {
				// No tab requested: pick the first tab that has a map category
				for (TabConfiguration tab : appConfig.getTabs()) {
					CategoryConfiguration categoryConfiguration = null;
					// The first category of type "Map" marks the tab; the first such tab wins and
					// its key is stored in the intent, so later calls to init take the else
					// branch.
					for (int ind = 0; ind < tab.getCategories().size(); ind++) {
						CategoryConfiguration cat = tab.getCategories().get(ind);
						if ("Map".equals(cat.getType())) {
							categoryConfiguration = cat;
							break;
						}
					}
					if (categoryConfiguration != null) {
						selectedTab = tab;
						getIntent().putExtra(TAB_PARAM, tab.getKey());
						break out;
					}
				}
			} else {
				for(TabConfiguration tab : appConfig.getTabs()){
					if(tab.getKey().equals(selectedTabKey)){
						selectedTab = tab;
						break out;
					}
				}
			}
			// Defaults to the first category, then prefers the first "Map" one: for categories
			// [News (list), Venue (Map)] the result is Venue. An empty category list throws here
			// and is logged.
			String category = selectedTab.getCategories().get(0).getKey();
			for (CategoryConfiguration cc : selectedTab.getCategories()) {
				if (cc.getType().equals("Map")) {
					category = cc.getKey();
					break;
				}
			}
			getBaseAppActivityHelper().initCategoryButtons(appConfig, selectedTab, category);
			getBaseAppActivityHelper().setCurrentTab(appConfig, selectedTab);
			getIntent().getStringExtra(ITEM_ID_PARAM);
			getIntent().getStringExtra(LIST_ID_PARAM);
		} catch (Exception e) {
			Log.e("BaseAppActivity", "init data", e);
		}
	}

	@Override
	public void onClick(View v) {
		getBaseAppActivityHelper().onClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed (returns true); with "start" true the helper decides what back
		// does, otherwise default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getIntent().getBooleanExtra("start", false)) {
				getBaseAppActivityHelper().onBackPressed();
			} else {
				super.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
