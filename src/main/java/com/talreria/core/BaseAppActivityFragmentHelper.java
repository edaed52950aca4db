/*
 * A helper owned by an Activity that holds the screen chrome and navigation logic. It gets the
 * application configuration through BaseAppHelper and hands each result to the UI thread. It
 * styles the header, builds the category button row, highlights the current tab, and refreshes
 * notification badges once a minute while resumed. It also maps dfmp action URLs to intents.
 * Static restart fields carry a tab choice from a finishing activity to the start activity's
 * onResume. onResume starts the badge timer and binds the notification service, and onPause undoes
 * both, so the two calls must stay paired.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTransaction;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.BaseAppHelper.ApplicationConfigurationErrorHandler;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.AppRater;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the click listener for the category buttons built in initCategoryButtons. onClick
 * first dispatches on a few fixed view ids and then on the type of the view's tag.
 */
public class BaseAppActivityFragmentHelper implements View.OnClickListener {
	
	static String UTF_8_ENCODING = "UTF-8";
	/**
	 * The host activity, used for every view lookup, dialog, intent and UI-thread post. Several
	 * paths cast it to MVLBaseAppActivity or TabletFragmentTabsPager, so the host must be of that
	 * type when those paths run.
	 */
	public Activity mActivity;

    /**
     * restartKey, restartTab and restartType are always set together in onClick's tab branch and
     * cleared together in onResume. They are static, so every helper instance shares them and they
     * outlive the activity that set them.
     */
    private static String restartKey;
    private static String restartTab;
    private static String restartType;
    static boolean haltTwitter;
	/**
	 * The tab button marked as current by setCurrentTab. The delayed scroll task reads this field
	 * when it runs, not when it is scheduled.
	 */
	private TextView currentTabButton;
	/**
	 * The checked, non-clickable category button. Its tag is the CategoryConfiguration returned by
	 * getCurrentCategoryConfiguration.
	 */
	private ToggleButton currentCategoryButton;
	/**
	 * Holds a dialog from the time startLoading creates it until finishLoading dismisses it. While
	 * it is set, startLoading creates no second dialog.
	 */
	private Dialog progressDialog;
    /**
     * Set only between onResume and onPause. The null check in onResume keeps a second periodic
     * timer from starting.
     */
    private Timer updateTabsUITimer;
    /**
     * The binding made in onResume. onPause unbinds it and clears it.
     */
    private ServiceConnection notificationServiceConnection;
    private static final String TAG = "BaseAppActvtyFrgmntHlpr";
	private BaseAppHelper baseAppHelper;
	/**
	 * Cached label text. It is filled lazily by getPasskeyLabel and also as a side effect of every
	 * configuration callback that passes through this class.
	 */
	private String passkeyLabel;
	/**
	 * Intent extra key that the Briefcase action sets to true on the pager intent.
	 */
	static String OPEN_BRIEFCASE = "openBriefcase";

	public BaseAppActivityFragmentHelper(Activity mvlBaseAppActivity) {
		this.mActivity = mvlBaseAppActivity;
		// Uses the application context, so the shared BaseAppHelper is not tied to this one
		// activity.
		baseAppHelper = BaseAppHelper.getInstance(mvlBaseAppActivity.getApplicationContext());
	}

	/**
	 * Same as the three-argument overload with cache set to false.
	 */
	public ApplicationConfiguration getApplicationConfiguration(ApplicationConfigurationCallbackHandler handler) {
		return getApplicationConfiguration(handler, false);
	}

	/**
	 * Returns the cached label. If it is empty, the method asks for the configuration and reads
	 * the label from the value returned at once. The callback passed in does nothing itself, but
	 * the wrapper in getApplicationConfiguration still sets passkeyLabel when the result arrives.
	 */
	private String getPasskeyLabel(){
		if(passkeyLabel == null){
			ApplicationConfiguration appConfig = getApplicationConfiguration(new ApplicationConfigurationCallbackHandler(){
				@Override
				public void onResult(ApplicationConfiguration applicationConfiguration) {

				}
			});
			if(appConfig != null) {
				passkeyLabel = appConfig.getPasskeyLabelText();
			}
			else {
				// The fallback is returned but not cached, so the next call tries the
				// configuration again.
				return "Passkey";
			}
		}
		return passkeyLabel;
	}

	/**
	 * Wraps the caller's handler. When BaseAppHelper delivers a configuration, the wrapper stores
	 * its passkey label, then posts the caller's handler to the UI thread. The first argument to
	 * BaseAppHelper is always false, and cache is passed through. The return value is whatever
	 * BaseAppHelper returns right away; callers in this class check it for null before use.
	 */
	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, boolean cache){
		return baseAppHelper.getApplicationConfiguration(false, new ApplicationConfigurationCallbackHandler(){
			@Override
			public void onResult(final ApplicationConfiguration applicationConfiguration) {
				// The label is stored on the callback's own thread, before the UI post, so
				// getPasskeyLabel can see it even if the posted handler fails.
				passkeyLabel = applicationConfiguration.getPasskeyLabelText();
				Utils.disableThreadPolicy();
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							try{
								// An exception thrown by the caller's handler is logged and goes
								// no further.
								handler.onResult(applicationConfiguration);
							}catch(Exception ex){
								Log.e(TAG, "getApplicationConfiguration" + ex);
							}
						}
					});
			}
		}, cache);
	}

	/**
	 * Same as the overload above, but it also wraps an error handler. Errors are posted to the UI
	 * thread in the same way, and exceptions from the caller's handler are logged.
	 */
	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, final ApplicationConfigurationErrorHandler errorHandler, boolean cache){
		return baseAppHelper.getApplicationConfiguration(false, new ApplicationConfigurationCallbackHandler(){
			@Override
			public void onResult(final ApplicationConfiguration applicationConfiguration) {
				passkeyLabel = applicationConfiguration.getPasskeyLabelText();
				Utils.disableThreadPolicy();
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try{
							handler.onResult(applicationConfiguration);
						}catch(Exception ex){
							Log.e(TAG, "getApplicationConfiguration" + ex);
						}
					}
				});
			}
		}, new ApplicationConfigurationErrorHandler() {
			@Override
			public void onError(final Exception exception) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try{
							errorHandler.onError(exception);
						}catch(Exception ex){
							Log.e(TAG, "getApplicationConfiguration" + ex);
						}
					}
				});
			}
		}, cache);
	}

	/**
	 * Shows a full-screen translucent progress dialog, but only when none is held and the activity
	 * is not finishing. Any exception while creating or showing it is ignored.
	 */
	public void startLoading() {
		try {
			if(progressDialog == null && !mActivity.isFinishing()){
				progressDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
				progressDialog.setContentView(R.layout.progress_dialog);
				progressDialog.show();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Dismisses and forgets the dialog only while it is showing and the activity is still alive.
	 * Otherwise the field keeps its dialog, and later startLoading calls create nothing.
	 */
	public void finishLoading() {
		if(progressDialog != null && progressDialog.isShowing() && !mActivity.isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * A top-to-bottom gradient with three stops: lighter tint, base navigation tint, then darker
	 * tint. It has a one-pixel black border and is used as the header background.
	 */
	protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
		int startColor = Utils.getColorValue(applicationConfiguration.getNavBarTint());
		int lighterColor = Utils.lighter(startColor);
		int endColor = Utils.darker(startColor);
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { lighterColor, startColor, endColor });
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(1, mActivity.getResources().getColor(R.color.black));
		return gradientDrawable;
	}

	int getSliderContentBgColor(ApplicationConfiguration applicationConfiguration) {
		return Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());
	}

	
	/**
	 * A pressed/unpressed background for navigation buttons. Unpressed uses the tint gradient and
	 * pressed uses gray to black. Both have a 5 px corner radius and a gray one-pixel border.
	 */
	Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		int startColor = Utils.getColorValue(applicationConfiguration.getNavBarTint());
		int endColor = Utils.darker(startColor);
		int lighterColor = Utils.lighter(startColor);
		int blackColor = mActivity.getResources().getColor(R.color.black);
		int grayColor = mActivity.getResources().getColor(R.color.gray);
		GradientDrawable normalState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { lighterColor, startColor, endColor });
		GradientDrawable activeState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { grayColor, blackColor, blackColor });
		normalState.setShape(GradientDrawable.RECTANGLE);
		activeState.setShape(GradientDrawable.RECTANGLE);
		normalState.setCornerRadius(5);
		activeState.setCornerRadius(5);
		normalState.setStroke(1, mActivity.getResources().getColor(R.color.gray));
		activeState.setStroke(1, mActivity.getResources().getColor(R.color.gray));
		StateListDrawable bg = new StateListDrawable();
		// The -state_pressed entry matches only when the button is not pressed, so exactly one of
		// the two entries applies at any time.
		bg.addState(new int[] { -android.R.attr.state_pressed }, normalState);
		bg.addState(new int[] { android.R.attr.state_pressed }, activeState);
		return bg;
	}
	
	/**
	 * A flat white fill at alpha 0x66 (102 of 255, about 40 percent), laid over the bar to mark
	 * the active tab.
	 */
	private Drawable getActiveTabButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x66FFFFFF, 0x66FFFFFF });
		gradient.setShape(GradientDrawable.RECTANGLE);
		return gradient;
	}

	/**
	 * Shows the header image when the configured URL is non-empty. Otherwise it shows the client
	 * name as text. Errors in the image branch and in the background step are ignored. The text
	 * branch is not guarded, so a missing logoText view throws to the caller.
	 */
	protected void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		String headerImageUrl = applicationConfiguration.getHeaderImage();
		if(headerImageUrl != null && headerImageUrl.length() > 0) {
			try{
				ImageView logoImage = (ImageView) mActivity.findViewById(R.id.logoImage);
				logoImage.setVisibility(View.VISIBLE);
				// Passes the view's current width and height. These are zero if layout has not yet
				// happened.
				Utils.setDrawableWithActivity(mActivity, logoImage, headerImageUrl, logoImage.getWidth(),logoImage.getHeight());
			}catch(Exception ex){
			}
		} else {
			TextView logoText = (TextView) mActivity.findViewById(R.id.logoText);
			logoText.setVisibility(View.VISIBLE);
			String clientName = applicationConfiguration.getClientName();
			logoText.setText(clientName);
			logoText.setTextColor(Utils.getColorValue(applicationConfiguration.getTableCellColor()));
			// Starts at 24 dip. The loop below lowers the size one unit at a time. For example, if
			// the name measures 900 px against a boundary of 810, the size steps to 23, 22 and so
			// on until the measured width is 810 or less.
			float textSize = 24;
			logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			float width = logoText.getPaint().measureText(clientName);
			int logoBoundary = Utils.getScreenWidth() * 3 / 4;
			// Shrink the client name until it fits into three quarters of the screen
			while(width > logoBoundary){
				textSize--;
				logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				width = logoText.getPaint().measureText(clientName);
			}
		}
		try{
			RelativeLayout layout = (RelativeLayout)mActivity.findViewById(R.id.headerContainer);
			layout.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		}catch(Exception e){
		}
	}

	/**
	 * Rebuilds the category row for one tab and marks the button whose key matches categoryKey. If
	 * no key matches, currentCategoryButton keeps its previous value. Everything after the first
	 * '-' in the key is dropped first, so "news-2" matches "news". The check is index > 0, so a
	 * key that starts with '-' is kept whole.
	 */
	void initCategoryButtons(ApplicationConfiguration applicationConfiguration, TabConfiguration tabConfiguration, String categoryKey) {
		CategoryConfiguration foundCategoryConfiguration = null;
		int index = categoryKey.indexOf("-");
		if(index > 0) {
			categoryKey = categoryKey.substring(0, index);
		}
		LinearLayout categoriesContainer = (LinearLayout)mActivity.findViewById(R.id.categoriesContainer);
		categoriesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int fillColor = Utils.getColorValue(applicationConfiguration.getCategoryButtonColor());
		ToggleButton categoryButton;
		int count = 0;
		for(CategoryConfiguration categoryConfiguration : tabConfiguration.getCategories()) {
			// Each button carries its CategoryConfiguration as its tag. onClick reads that tag to
			// open the category.
			categoryButton = (ToggleButton) inflater.inflate(R.layout.category_button, null);
			categoryButton.setText(categoryConfiguration.getTitle());
			categoryButton.setTextOff(categoryConfiguration.getTitle());
			categoryButton.setTextOn(categoryConfiguration.getTitle());
			categoryButton.setTag(categoryConfiguration);
			categoryButton.setOnClickListener(this);
			if(categoryConfiguration.getKey().equals(categoryKey)) {
				categoryButton.setChecked(true);
				currentCategoryButton = categoryButton;
				// The current category cannot be clicked again, which stops a tap from reopening
				// the screen already shown.
				currentCategoryButton.setClickable(false);
				foundCategoryConfiguration = categoryConfiguration;
			}
			// The two flags mark the first and last positions so the drawable can shape the ends.
			// A tab with a single category gets both flags true.
			categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(mActivity.getResources(), fillColor, count == 0, count == tabConfiguration.getCategories().size() - 1));
			categoriesContainer.addView(categoryButton);
			count++;
		}

		// A non-null displayGroupNav on the matched category takes precedence. When it is null, or
		// no category matched, the tab's isDisplayGroupNavigation setting decides.
		if(foundCategoryConfiguration != null && foundCategoryConfiguration.getDisplayGroupNav() != null) {
			if(foundCategoryConfiguration.getDisplayGroupNav()) {
				categoriesContainer.setVisibility(View.VISIBLE);
			} else {
				categoriesContainer.setVisibility(View.GONE);
			}
		} else if(tabConfiguration.isDisplayGroupNavigation()){
			categoriesContainer.setVisibility(View.VISIBLE);
		} else {
			categoriesContainer.setVisibility(View.GONE);
		}

		// Only shows the section navigation, never hides it. The bar style "DFM-Drawer-A" selects
		// the drawer holder instead of the tab bar.
		if(foundCategoryConfiguration != null && foundCategoryConfiguration.getDisplaySectionNav() != null) {
			RelativeLayout mainTabsContainer = (RelativeLayout)mActivity.findViewById(R.id.tabsContainer);
			LinearLayout tabsDrawerContainer = (LinearLayout) mActivity.findViewById(R.id.layout_DrawerHolder);
			if(foundCategoryConfiguration.getDisplaySectionNav()) {
				if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
					tabsDrawerContainer.setVisibility(View.VISIBLE);
				} else {
					mainTabsContainer.setVisibility(View.VISIBLE);
				}
			}
		}

		// Changes the header bar only when the matched category sets the flag. Otherwise its
		// visibility is left as it was.
		if(foundCategoryConfiguration != null && foundCategoryConfiguration.getDisplayHeaderBar() != null) {
			RelativeLayout headerBar = (RelativeLayout) mActivity.findViewById(R.id.headerContainer);
			if(foundCategoryConfiguration.getDisplayHeaderBar()) {
				headerBar.setVisibility(View.VISIBLE);
			} else {
				headerBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The left arrow is hidden at scroll position 0. The right arrow shows when the content
	 * reaches more than 20 px past the visible right edge. For example, scrollX 0, width 600, no
	 * padding and child right 700 give 700 - 0 - 600 - 20 = 80, so the right arrow shows. Any
	 * failure, such as a layout without tabsScroll, is ignored.
	 */
	private void processTabArrows() {
		try{
			HorizontalScrollView horizontalScrollView = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
			int left = horizontalScrollView.getScrollX();
			int right = horizontalScrollView.getWidth() - horizontalScrollView.getPaddingRight();
			int overflow = horizontalScrollView.getChildAt(0).getRight() - left - right - 20;
			  mActivity.findViewById(R.id.left).setVisibility(left == 0 ? View.INVISIBLE : View.VISIBLE);
			  mActivity.findViewById(R.id.right).setVisibility(overflow > 0 ? View.VISIBLE : View.INVISIBLE);
		}catch(Exception e){
		}
	}

    /**
     * In drawer mode the tab buttons sit in gridSection under fragmentContent; otherwise they sit
     * in tabsContent under tabsContainer. Each child needs a tabContent TextView tagged with its
     * TabConfiguration and a badge TextView. The first exception, such as a missing view or a
     * wrong tag, ends the update silently.
     */
    void updateNotificationCountsInTab(ApplicationConfiguration applicationConfiguration, boolean isDrawer) {
    	try{
    		RelativeLayout tabsParent;
    		ViewGroup tabsContainer;
			TabConfiguration tabConfiguration;
    		if(isDrawer){
    			tabsParent = (RelativeLayout)mActivity.findViewById(R.id.fragmentContent);
    		} else{
    			tabsParent = (RelativeLayout)mActivity.findViewById(R.id.tabsContainer);
    		}
    		
    		if(tabsParent != null){
    			
    			if(isDrawer){
    				tabsContainer = (ViewGroup) tabsParent.findViewById(R.id.gridSection);
    			} else{
    				tabsContainer = (LinearLayout) tabsParent.findViewById(R.id.tabsContent);
    			}
       
          for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			  View tabButton = tabsContainer.getChildAt(i);
			  tabConfiguration = (TabConfiguration) (((TextView)tabButton.findViewById(R.id.tabContent)).getTag());
			  int badgeCount  = getNotificationCount(tabConfiguration);
			  TextView badgeText = (TextView) tabButton.findViewById(R.id.badge);
			  // A count of zero hides the badge instead of showing "0".
			  if(badgeCount != 0){
				  badgeText.setVisibility(View.VISIBLE);
				  badgeText.setText(String.valueOf(badgeCount));
			  }else{
				  badgeText.setVisibility(View.GONE);
			  }
    		}
    		}
        } catch (Exception e) {
        }
    }

	/**
	 * Sums, over the tab's notification-group categories, the headers that are unviewed and have
	 * not expired. Lists are read from the stored copy, and a category with no stored list adds
	 * nothing. Example: a list holding one viewed header, one unviewed header that expired
	 * yesterday and one unviewed header that expires tomorrow adds 1.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int count = 0;

		for (CategoryConfiguration categoryConfiguration : tabConfiguration.getCategories()) {
			if (categoryConfiguration.isNotificationGroup()) {
				CategoryContentList categoryContentList = BaseAppHelper.getResourceManager().loadOldCategoryContentList(categoryConfiguration.getKey());
				if(categoryContentList != null) {
					for (CategoryContent categoryContent : categoryContentList.getCategoryContent()) {
						for (ContentHeader contentHeader : categoryContent.getHeaders()) {
							// Count unread entries that have not expired yet
							if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
								count++;
							}
						}
					}
				}
			}
		}
		return count;
	}
	
	private int getTabIconSize() {
		// 32 dp converted for this display. It is used for both sides of the tab highlight icon.
		return Utils.dpToScaledPixels(mActivity, 32);
	}
	
	public CategoryConfiguration getCurrentCategoryConfiguration() {
		return currentCategoryButton == null ? null : (CategoryConfiguration)currentCategoryButton.getTag();
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.offlineButton) {
			showOfflineAlert();
		} else if(view.getId() == R.id.rateButton) {
			AppRater.openStorePage(mActivity);
		} else if(view.getId() == R.id.setBookmarkButton) {
			Utils.toggleBookmark(mActivity, (ContentHeader) view.getTag());
		} else {
			Object tag = view.getTag();
			if(tag instanceof CategoryConfiguration) {
				CategoryConfiguration categoryConfiguration = (CategoryConfiguration)view.getTag();
				String type = categoryConfiguration.getType();
				String tabKey = mActivity.getIntent().getStringExtra("tab");
				String categoryKey = categoryConfiguration.getKey();
				// Unknown types fall back to the list screen. The Map type ignores the category
				// key. ListMultiView is handled only in the tab branch below.
				if(type.equals("List")) {
					showList(tabKey, categoryKey);
				} else if(type.equals("Map")) {
					showOnTheMap(tabKey, null);
				} else if(type.equals("ListGrid") || type.equals("List:Grid")) {
					showGrid(tabKey, categoryKey);
				} else if(type.equals("ListMetro") || type.equals("List:Metro")) {
					showHorizontalList(tabKey, categoryKey);
				} else {
					showList(tabKey, categoryKey);
				}
				if(view instanceof ToggleButton) {
					// A one-shot timer unchecks the toggle after two seconds, on the UI thread, so
					// the tapped button does not stay checked.
					new Timer().schedule(new TimerTask() {
			            @Override
			            public void run() {
			            	Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {
						           public void run() {
						        	   ((ToggleButton)view).setChecked(false);
					        }
					    });
		            }
		        }, 2000);
				}
			} else if(tag instanceof TabConfiguration) {
				TabConfiguration tabConfiguration = (TabConfiguration)tag;
				// The tab's first category decides the screen. A tab with no categories throws
				// here.
				CategoryConfiguration categoryConfiguration = tabConfiguration.getCategories().get(0);
				String categoryType = categoryConfiguration.getType();
				String tabKey = tabConfiguration.getKey();
				String categoryKey = categoryConfiguration.getKey();
				// Outside the start activity, the choice is stored in the static restart fields
				// and this activity finishes. Each activity resumed after that also finishes in
				// onResume until the start activity opens the stored screen.
				if(!mActivity.getIntent().getBooleanExtra("start", false)) {
					// Remember the chosen tab; the start activity opens it in onResume
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = categoryType;
					mActivity.finish();
				} else {
					Intent intent;
					if(categoryType.equals("List")) {
						intent = getShowListIntent(tabKey, categoryKey);
					} else if(categoryType.equals("Map")) {
						intent = getShowOnTheMapIntent(null);
					} else if(categoryType.equals("ListGrid") || categoryType.equals("List:Grid")) {
						intent = getShowGridIntent(tabKey, categoryKey);
					} else if(categoryType.equals("ListMetro") || categoryType.equals("List:Metro")) {
						intent = getShowHorizontalListIntent(tabKey, categoryKey);
					} else if(categoryType.equals("ListMultiView")) {
						intent = getShowMultiViewIntent(tabKey, categoryKey);
					} else{
						intent = getShowListIntent(tabKey, categoryKey);
					}
					mActivity.startActivity(intent);
				}
			} else if (tag instanceof String) {
				String url = (String) tag;
				// The tag string is handled exactly like an action URL, using the app-wide current
				// category key.
				doAction(App.currentCategoryKey, null, url);
			}
		}
	}

	/**
	 * A non-cancelable notice whose OK button only closes it.
	 */
	private void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * When a restart is pending, the start activity opens the stored screen with "start" set and
	 * clears the three fields. Any other activity resumed while a restart is pending finishes.
	 * restartType is dereferenced here, so it must be set whenever restartKey or restartTab is, as
	 * onClick does.
	 */
	protected void onResume() {
		if((restartKey != null || restartTab != null)) {
			if(mActivity.getIntent().getBooleanExtra("start", false)) {
				Intent intent = null;
				if(restartType.equals("List")) {
					intent = getShowListIntent(restartTab, restartKey);
				} else if(restartType.equals("Map")) {
					intent = getShowOnTheMapIntent(null);
				} else if(restartType.equals("ListGrid") || restartType.equals("List:Grid")) {
					intent = getShowGridIntent(restartTab, restartKey);
				} else if(restartType.equals("ListMetro") || restartType.equals("List:Metro")) {
					intent = getShowHorizontalListIntent(restartTab, restartKey);
				} else if(restartType.equals("ListMultiView")) {
					intent = getShowMultiViewIntent(restartTab, restartKey);
				} else{
                    intent = getShowListIntent(restartTab, restartKey);
                }
                // Marks the new activity as the start activity, so its own onResume and onClick
                // treat it that way.
                intent.putExtra("start", true);
                mActivity.startActivity(intent);
				restartKey = null;
				restartTab = null;
				restartType = null;
			}
			mActivity.finish();
		}

       
        if (updateTabsUITimer == null) {
        	updateTabsUITimer = new Timer();
        	// The task first runs 60 seconds after onResume, then every 60 seconds, on the timer's
        	// thread. It posts the handler for the configuration returned at once. The same
        	// handler can also be reached through the asynchronous callback that
        	// getApplicationConfiguration wraps.
        	updateTabsUITimer.schedule(new TimerTask() {
                @Override
                public void run() {
					final ApplicationConfigurationCallbackHandler callbackHandler = new ApplicationConfigurationCallbackHandler(){

					@Override
					public void onResult(final ApplicationConfiguration applicationConfiguration) {
						// Skips badge updates once the activity is finishing. The bar style picks
						// drawer or tab-bar lookup, matching the style test in
						// initCategoryButtons.
						if(!mActivity.isFinishing())
							if(applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")){
								updateNotificationCountsInTab(applicationConfiguration,true);
							} else {
								updateNotificationCountsInTab(applicationConfiguration,false);
							}

						}
					};

					final ApplicationConfiguration ac = getApplicationConfiguration(callbackHandler);
					if(ac != null) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								callbackHandler.onResult(ac);
							}
						});
					}
                }
            }, 60000, 60000);
        }
        
		// With BIND_AUTO_CREATE, the system creates the notification service if needed and keeps
		// it while this binding exists. The callbacks do nothing with the binder. Splash screens
		// do not bind.
		if(!(mActivity instanceof SplashScreenActivity)){
			try{
				Intent notificationServiceIntent = new Intent(mActivity, NotificationService.class);
				notificationServiceConnection = new ServiceConnection() {
					public void onServiceConnected(ComponentName className, IBinder service) {}
					public void onServiceDisconnected(ComponentName className) {}
				};
				mActivity.bindService(notificationServiceIntent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e){
			}
		}
	}

	/**
	 * Undoes onResume: it stops the badge timer and unbinds the service. Clearing both fields lets
	 * the next onResume start fresh.
	 */
	protected void onPause() {

		if(updateTabsUITimer != null) {
			updateTabsUITimer.cancel();
			updateTabsUITimer = null;
		}
		
        if (notificationServiceConnection != null) {
			try {
				mActivity.unbindService(notificationServiceConnection);
	        	notificationServiceConnection = null;
			} catch (Exception e) {
			}
        }
	}

	void showList(String tabKey, String categoryKey) {
		mActivity.startActivity(getShowListIntent(tabKey, categoryKey));
	}

	/**
	 * Builds a pager intent, choosing the tablet pager on tablets. It searches the tabs in order
	 * for the first one that contains categoryKey. Example: with tabs A{a1} and B{b1,b2}, key b2
	 * gives position 1 and tag "B", and the tabKey argument is ignored. If no tab contains the
	 * key, the category is sent as an orphan under the given tabKey, at the pager's current static
	 * position.
	 */
	private Intent getShowListIntent(String tabKey, String categoryKey) {
		Intent intent;
		intent = new Intent(mActivity, FragmentTabsPager.class);
		if(App.getDeviceFeatures().isTablet()){
			intent = new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Requires the host to be an MVLBaseAppActivity whose configuration is already loaded.
		List<TabConfiguration> tabConfigurations = ((MVLBaseAppActivity)mActivity).getApplicationConfiguration().getTabs();
		int i;
		boolean notFound = true;
		String tabKeyForInfo = "tabkey_none";
		String categoryKeyForInfo = "catgkey_none";
		for(i = 0; i < tabConfigurations.size(); i++) {
			for(CategoryConfiguration categoryConf: tabConfigurations.get(i).getCategories()){
				if(categoryConf.getKey().equals(categoryKey)){
					notFound = false;
					tabKeyForInfo = tabConfigurations.get(i).getKey();
					categoryKeyForInfo = categoryKey;
					break;
				}
			}

			// The inner break leaves only the category loop. This second break stops the tab loop
			// too, so i still holds the matching tab's index.
			if(!notFound)break;
		}

		// A category that belongs to no tab is opened as an orphan
		if(notFound){
			intent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
			intent.putExtra("tag", tabKey);
			intent.putExtra("orphanKey", categoryKey);
			intent.putExtra("isOrphan", true);
		}else{
			intent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
			intent.putExtra("tag", tabKeyForInfo);
			intent.putExtra("category", categoryKeyForInfo);
		}

		return intent;
	}

	/**
	 * Opens the HTML view with only the category key as an extra.
	 */
	private Intent getShowMultiViewIntent(String tabKey, String categoryKey) {
		Intent intent;
		intent = new Intent(mActivity, HTMLViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("category", categoryKey);
		return intent;
	}
	
	/**
	 * Forwards only categoryKey. The int literal selects the private overload, whose position
	 * argument is not read.
	 */
	void showOnTheMap(String tabKey, String categoryKey) {
		showOnTheMap(categoryKey, 0);
	}
	
	/**
	 * Loads the map activity by class name and returns null if the class is absent. CLEAR_TOP
	 * reuses an existing map activity in the task. itemId carries the category key, which can be
	 * null.
	 */
	private Intent getShowOnTheMapIntent(String categoryKey) {
		try {
			Intent intent = new Intent(mActivity, Class.forName("com.talreria.core.MapViewFragmentActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("itemId", categoryKey);
			return intent;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
		return null;
	}

	/**
	 * On phones, it opens the pager at the first tab holding a Map category. There, tag is that
	 * category's key rather than the tab key, and GROUP_POSITION is always 1. If no Map category
	 * exists, the intent carries only GROUP_POSITION. On tablets, the map is shown as a fragment
	 * instead.
	 */
	private void showOnTheMap(String categoryKey, int position) {
		if(!App.getDeviceFeatures().isTablet()){
			Intent intent = new Intent(mActivity, FragmentTabsPager.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			List<TabConfiguration> tabConfigurations = ((MVLBaseAppActivity)mActivity).getApplicationConfiguration().getTabs();
			int i;
			// The label lets the first match leave both loops at once.
			tabtest:
			for(i = 0; i < tabConfigurations.size(); i++) {
				for(CategoryConfiguration categoryConf: tabConfigurations.get(i).getCategories()){
					if(categoryConf.getType().equals("Map")){
						intent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
						intent.putExtra("tag", categoryConf.getKey());
						intent.putExtra("category", categoryKey);
						intent.putExtra("isMap", true);
						break tabtest;
					}
				}
			}
			intent.putExtra(FragmentTabsPager.GROUP_POSITION, 1);
			mActivity.startActivity(intent);
		}else{
			showMapFragment(categoryKey,null);			
		}

	}

	/**
	 * Requires a TabletFragmentTabsPager host. For the manufacturer matched by App.AMAZON, it
	 * shows the entry-view fragment and loads the key there. Otherwise it hides the entry view and
	 * any search fragment, then shows the fragment tagged MAP_FRAGMENT, creating it if absent.
	 */
	private void showMapFragment(String categoryKey, String listId){
		TabletEntryViewFragment viewFragment = (TabletEntryViewFragment)((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
		if(App.getManufacturer().toLowerCase().equals(App.AMAZON)){
			FragmentTransaction transaction = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
			transaction.show(viewFragment);
			transaction.commit();
			viewFragment.updateEntryView(categoryKey, (TabletFragmentTabsPager)mActivity , false, true,false);
		}else{
			// Read before the entry view is hidden. A newly created map fragment takes this width.
			int viewWidth = viewFragment.getView().getMeasuredWidth();

			FragmentTransaction transaction = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
			transaction.hide(viewFragment);
			transaction.commit();

			SearchFragment searchFragment = (SearchFragment)((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
			if(searchFragment != null){
				transaction = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
				transaction.hide(searchFragment);
				transaction.commit();
			}

			TabletMapViewFragment mapFragment = (TabletMapViewFragment)((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
			if(mapFragment != null){
				transaction = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
				transaction.show(mapFragment);
				transaction.commit();
				// An existing map fragment is reinitialised with the category key and the list id,
				// which is null when called from showOnTheMap.
				Bundle bundle = new Bundle();
				bundle.putString("category", categoryKey);
				bundle.putString("map_list_category", listId);
				mapFragment.initializeMap(bundle);
			}
			else{
				// A newly added fragment gets only the width, not the category bundle.
				mapFragment = new TabletMapViewFragment();
				mapFragment.fragmentWidth = viewWidth;
				((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT").commit();				
			
			}
		}
	}

	/**
	 * Opens the map activity for a whole list. Only listId is passed.
	 */
	void showListOnTheMap(String categoryKey, String listId) {
		try {
			Intent intent = new Intent(mActivity, Class.forName("com.talreria.core.MapViewFragmentActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("listId", listId);
			mActivity.startActivity(intent);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
	}
	
	/**
	 * Finds the tab button tagged with this TabConfiguration. It marks the button pressed and
	 * unclickable, applies the highlight colour and translucent background, and loads the
	 * highlight icon if one is set. After 100 ms it centres the button in the scroll view. If no
	 * button is found, only the arrows are updated.
	 */
	void setCurrentTab(ApplicationConfiguration applicationConfiguration, TabConfiguration tab) {
		currentTabButton = (TextView) mActivity.findViewById(R.id.tabsContent).findViewWithTag(tab);
		if(currentTabButton != null) {
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);
			int textColor = Utils.getColorValue(tab.getTitleHighlightColor());
			currentTabButton.setTextColor(textColor);
			Drawable background = getActiveTabButtonsDrawable(applicationConfiguration);
			currentTabButton.setBackgroundDrawable(background);
			if(!Utils.isEmpty(tab.getIconHighlight())) {
				final int iconSize = getTabIconSize();
				// The button is kept here: a later tab change reassigns the field before the icon loads
				final TextView tabButton = currentTabButton;
				// action reposts to fastAction on the UI thread. A null drawable leaves the
				// current icon in place. Bounds must be set because setCompoundDrawables draws
				// each drawable at its own bounds.
				Utils.setDrawable(tab.getIconHighlight(), iconSize, iconSize, new Utils.Action(){
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								fastAction(d);
							}
						});
					}

					@Override
					public void fastAction(Drawable d) {
						if(d != null) {
							d.setBounds(0, 0, iconSize, iconSize);
							tabButton.setCompoundDrawables(null, d, null, null);
						}
					}
				});
			}
			if(mActivity.findViewById(R.id.tabsScroll) != null) {
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {

							public void run() {
								HorizontalScrollView horizontalScrollView = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
								// Centres the button. For example, a button at left 500 and width
								// 100, in a 400-wide view, gives scrollTo(500 - (200 - 50)) = 350,
								// which places the button at 150..250 of the 400 px viewport.
								horizontalScrollView.scrollTo(currentTabButton.getLeft() - (horizontalScrollView.getWidth() / 2 - currentTabButton.getWidth() / 2), 0);
								processTabArrows();
								return;
							}
						});
					}
				};
				// The 100 ms delay gives layout time to give the button a position and width
				// before they are read.
				new Timer().schedule(task, 100);
			}
		} else {
			processTabArrows();
		}
	}

	void showGrid(String tabKey, String categoryKey) {
		mActivity.startActivity(getShowGridIntent(tabKey, categoryKey));
	}
	
	void showHorizontalList(String tabKey, String categoryKey) {
		mActivity.startActivity(getShowHorizontalListIntent(tabKey, categoryKey));
	}
	
	/**
	 * The pager reads the "grid" extra for the category to show as a grid. CLEAR_TOP reuses a
	 * pager already in the task. Tablets get the tablet pager.
	 */
	private Intent getShowGridIntent(String tabKey, String categoryKey) {
		Intent intent = new Intent(mActivity, FragmentTabsPager.class);
		if(App.getDeviceFeatures().isTablet()){
			intent = new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("grid", categoryKey);
		intent.putExtra("tab", tabKey);
		return intent;
	}
	
	/**
	 * Same as the grid intent, but with a "horizontal" extra instead of "grid".
	 */
	private Intent getShowHorizontalListIntent(String tabKey, String categoryKey) {
		Intent intent = new Intent(mActivity, FragmentTabsPager.class);
		if(App.getDeviceFeatures().isTablet()){
			intent = new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("horizontal", categoryKey);
		intent.putExtra("tab", tabKey);
		return intent;
	}


	/**
	 * From a search result or a screen opened with a "category" or "grid" extra, Back returns to
	 * the start pager and finishes this activity. From anywhere else, Back asks for confirmation:
	 * Yes finishes the activity and No does nothing.
	 */
	public void onBackPressed() {
		String categoryKey = mActivity.getIntent().getStringExtra("category");
        String gridKey = mActivity.getIntent().getStringExtra("grid");
        if("android.intent.action.SEARCH".equals(mActivity.getIntent().getAction()) || categoryKey != null || gridKey != null) {
        	Intent intent;
			intent = new Intent(mActivity, FragmentTabsPager.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start", true);
			mActivity.startActivity(intent);
        	if(App.enableAnimations) {
				mActivity.overridePendingTransition(R.anim.page_exit, R.anim.page_enter);
			}
			mActivity.finish();
        } else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(mActivity.getResources().getString(R.string.alertCloseWindow)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					mActivity.finish();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
        }
	}
	
	/**
	 * Every URL is reported to the resource manager first, whether or not it is handled. Returns
	 * false for Redirect, InBrowserUrlRedirect and unknown URLs, so the caller can handle them,
	 * and true otherwise. Branches are tested in order with startsWith, so longer keywords must
	 * precede their prefixes: Passkey/Add/ is tested before Passkey.
	 */
	public boolean doAction(String categoryKey, String contentHeaderKey, String url) {
		BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(false), contentHeaderKey, categoryKey, url);
		Log.wtf("Action URL", url);

		String scheme = "dfmp://";
		if(url.startsWith("dfmp")) {
			scheme = url.substring(0, url.indexOf("://") + 3);
		}
		int schemeLength = scheme.length();

		if(url.startsWith("tel:")) {
			// Only tel: URLs longer than 13 characters place a call, so "tel:" needs at least ten
			// characters after it. Shorter ones are still reported as handled.
			if(url.length() > 13) {
				Utils.callPhoneNumber(mActivity, Uri.parse(url));
			}
		} else if(url.startsWith(scheme + "Dial/")) {
			// The offset 5 skips "Dial/". The rest becomes a tel: URI.
			String number = url.substring(schemeLength + 5);
			Utils.callPhoneNumber(mActivity, Uri.parse("tel:" + number));
		} else if(url.startsWith(scheme + "Email/")) {
			String to = null;
			String body = null;
			String subject = null;
			// Each '&'-separated pair is key=value; a pair without '=' (or no parameters at all)
			// is skipped. Values are URL-decoded, unknown keys are ignored, and a repeated key
			// keeps its last value.
			String params = url.substring(schemeLength + 6);
			String[] paramPairs = params.split("&");
			for(String paramPair : paramPairs) {
				int index = paramPair.indexOf("=");
				if(index < 0) continue;
				String key = paramPair.substring(0, index);
				String value = paramPair.substring(index + 1);
				if("to".equals(key)) {
					// The one-argument decode uses the platform's default charset and turns '+'
					// into a space. For example, "to=x&subject=Hi%20there" gives to "x", subject
					// "Hi there" and body null.
					to = URLDecoder.decode(value);
				} else if("body".equals(key)) {
					body = URLDecoder.decode(value);
				} else if("subject".equals(key)) {
					subject = URLDecoder.decode(value);
				}
			}
			Utils.sendEmail(mActivity, to, subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
		} else if(url.startsWith(scheme + "SMS/")) {
			String to = null;
			String body = null;
			// Parsed like the Email parameters after the 4-character "SMS/". Only "to" and "body"
			// are read.
			String params = url.substring(schemeLength + 4);
			String[] paramPairs = params.split("&");
			for(String paramPair : paramPairs) {
				int index = paramPair.indexOf("=");
				if(index < 0) continue;
				String key = paramPair.substring(0, index);
				String value = paramPair.substring(index + 1);
				if("to".equals(key)) {
					to = URLDecoder.decode(value);
				} else if("body".equals(key)) {
					body = URLDecoder.decode(value);
				}
			}
			Utils.sendSMS(mActivity, to, body);
		}
		else if(url.startsWith("sms:")) {
			// Everything after "sms:" is the recipient, sent without a body.
			String to = url.substring(4);
			Utils.sendSMS(mActivity, to, null);
		}   
		else if(url.startsWith(scheme + "Download/")) {
			// The text after "Download/" is the file key passed to download.
			String fileKey = url.substring(schemeLength + 9);
			download(fileKey);
		} else if(url.startsWith(scheme + "Browser/")) {
			// The text after "Browser/" is opened with the system's ACTION_VIEW handler.
			Uri uri = Uri.parse(url.substring(schemeLength + 8));
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		else if(url.startsWith(scheme + "Redirect/")) {
			return false;
		}
		else if(url.startsWith(scheme + "InBrowserUrlRedirect/")) {
			return false;
		}
		else if(url.startsWith(scheme + "ContentList/")) {
			// The text after "ContentList/" is the group key. The categoryKey argument fills
			// showList's tab key slot, which is used only when the group belongs to no tab.
			String groupKey = url.substring(schemeLength + 12);
			showList(categoryKey, groupKey);
		}
		else if(url.startsWith(scheme + "ContentGroup/")) {
			// Same as ContentList, after the 13-character "ContentGroup/".
			String groupKey = url.substring(schemeLength + 13);
			showList(categoryKey, groupKey);
		} else if(url.startsWith(scheme + "PushTag/")) {
			String changeString = url.substring(schemeLength + 8);
			// Keeps the text after the first "Change?". For example, "PushTag/Change?add=news"
			// sends "add=news". If "Change?" is absent, indexOf gives -1, so the first six
			// characters are dropped. Send failures are printed and the URL still counts as
			// handled.
			changeString = changeString.substring(changeString.indexOf("Change?")+7);
			try {
				BaseAppHelper.getResourceManager().sendPushTags(changeString, getInstanceId());
			} catch (Exception ex){
				ex.printStackTrace();
			}
		} else if(url.startsWith(scheme + "Content/")) {
			// The text after "Content/" is the entry key opened by showEntry.
			String entryKey = url.substring(schemeLength + 8);
			showEntry(entryKey);
		} else if(url.startsWith(scheme + "Item/")) {
			((MVLBaseAppActivity)mActivity).openPlay4Fun();
		} 
		else if(url.startsWith(scheme + "Map/")) {
			String key = url.substring(schemeLength + 4);
			// The key goes into showOnTheMap's category slot, which reaches the map as the item
			// key.
			showOnTheMap(null, key);
		}
		else if(url.startsWith(scheme + "MapList/")) {
			String key = url.substring(schemeLength + 8);
			showListOnTheMap(null, key);
		}
		else if(url.startsWith(scheme + "Search")) {
			if (url.equals(scheme + "Search") || url.equals(scheme + "Search/")) {
				mActivity.onSearchRequested();
			} else {
				String term = url.substring(schemeLength + 7);
				Intent intent;
				intent = new Intent(mActivity, FragmentTabsPager.class);
				if(App.getDeviceFeatures().isTablet()){
					intent = new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				if(App.getDeviceFeatures().isTablet()){
					intent = new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				intent.setAction(Intent.ACTION_SEARCH);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
				intent.putExtra("query", term);
				
				mActivity.startActivity(intent);
			}
		}
		else if(url.startsWith(scheme + "Rate")) {
			// Reuses onClick's id dispatch, so the current layout must contain the rate button.
			onClick(mActivity.findViewById(R.id.rateButton));
		}
		else if(url.startsWith(scheme + "PhotoShare/")) {
			Intent imageBoxIntent = new Intent(mActivity.getApplicationContext(), ImageThumbnailsActivity.class);
			mActivity.startActivity(new Intent(imageBoxIntent));
		}
		else if(url.startsWith(scheme + "Bookmark")) {
			// onClick toggles the bookmark for the ContentHeader stored as this button's tag.
			onClick(mActivity.findViewById(R.id.setBookmarkButton));
		}
		else if(url.startsWith(scheme + "Note")) {
			// Opens the note editor with a new, empty Note.
			Note note = new Note();
			Intent intent = new Intent(mActivity, EditNotesActivity.class);
			intent.putExtra("note", note);
			mActivity.startActivity(intent);
		}
		else if(url.startsWith(scheme + "Calendar/Add/")) {
			// The whole URL is decoded first. The title, start and end values must each be
			// followed by '&'. location runs to the end of the URL, so it must come last. For
			// example, "?title=Meet&start=S&end=E&location=Hall" gives title "Meet" and location
			// "Hall".
			url = URLDecoder.decode(url);
			int startDateBegin = url.indexOf("start=") + 6;
			int startDateEnd = url.indexOf("&", startDateBegin);
			int endDateBegin = url.indexOf("end=") + 4;
			int endDateEnd = url.indexOf("&", endDateBegin);
			int locationBegin = url.indexOf("location=") + 9;
			int locationEnd = url.indexOf("&", locationBegin);
			String title = url.substring(url.indexOf("title=") + 6);
			int titleEnd = title.indexOf("&");
			title = title.substring(0, titleEnd);
			String endDateS = url.substring(endDateBegin, endDateEnd);
			String startDateS = url.substring(startDateBegin, startDateEnd);
			String location = url.substring(locationBegin, url.length());


			Intent calEventIntent = new Intent(Intent.ACTION_EDIT);
			calEventIntent.setType("vnd.android.cursor.item/event");
			Calendar startTime = Calendar.getInstance();
			// Calendar.set with six fields leaves the milliseconds from getInstance, so the times
			// carry the current millisecond.
			startTime.set(Utils.getYear(startDateS), Utils.getMonth(startDateS), Utils.getDay(startDateS), Utils.getHour(startDateS), Utils.getMinute(startDateS), Utils.getSecond(startDateS));
			calEventIntent.putExtra("beginTime", startTime.getTimeInMillis());
			Calendar endTime = Calendar.getInstance();
			endTime.set(Utils.getYear(endDateS), Utils.getMonth(endDateS), Utils.getDay(endDateS), Utils.getHour(endDateS), Utils.getMinute(endDateS), Utils.getSecond(endDateS));


			calEventIntent.putExtra("endTime", endTime.getTimeInMillis());

			calEventIntent.putExtra("title", title);
			calEventIntent.putExtra("eventLocation", location);
			// Shows a chooser titled with the addToCalendar string, so the user picks the calendar
			// app.
			mActivity.startActivity(Intent.createChooser(calEventIntent,  mActivity.getString(R.string.addToCalendar)));
		}
		else if(url.startsWith(scheme + "Passkey/Add/")) {
			// The text after "Passkey/Add/" is the key. Whether it was already stored is checked
			// before saving, so the toast can say already-added, swapped or added. Hidden passkeys
			// get no toast. They trigger a cached configuration fetch, and the pager restarts only
			// once that fetch returns a result. Visible passkeys restart the pager at once.
			String passkeyKey = url.substring(schemeLength + 12);
			Passkey passkey = new Passkey();
			passkey.setKey(passkeyKey);
			boolean alreadyAdded = PasskeysManager.getInstance().havePasskey(passkeyKey);
			PasskeysManager.getInstance().savePasskey(passkey);
			if(!passkey.isHidden()){
				if(alreadyAdded){
					// This message uses the label in lower case; the other messages use it as
					// stored.
					Toast.makeText(mActivity, mActivity.getString(R.string.passkeyAlreadyAdded, getPasskeyLabel().toLowerCase()), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(mActivity, passkey.isSwappable() ? mActivity.getString(R.string.passkeySwapped, getPasskeyLabel()) : mActivity.getString(R.string.passkeyAdded, getPasskeyLabel()), Toast.LENGTH_LONG).show();
				}
			}

			if(passkey.isHidden()){
				getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(ApplicationConfiguration applicationConfiguration) {
						Intent intent = new Intent(mActivity, FragmentTabsPager.class);
						if(App.getDeviceFeatures().isTablet()){
							intent = new Intent(mActivity, TabletFragmentTabsPager.class);
						}
						mActivity.startActivity(intent);
						mActivity.finish();
					}
				}, true);
			}else {
				Intent intent = new Intent(mActivity, FragmentTabsPager.class);
				if(App.getDeviceFeatures().isTablet()){
					intent = new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		} else if(url.startsWith(scheme + "Passkey")) {
			// Reached only when the URL is not Passkey/Add/. It opens the passkey editor with an
			// empty Passkey.
			Intent intent = new Intent(mActivity, EditPasskeyActivity.class);
			intent.putExtra("passkey", new Passkey());
			mActivity.startActivity(intent);
		}
		else if (url.startsWith(scheme + "EmbeddedVideo/")) {
			// The text after the 14-character "EmbeddedVideo/" is opened with ACTION_VIEW.
			final String newUrl = url.substring(schemeLength + 14);
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
		}
		else if (url.startsWith(scheme + "Briefcase")) {
			Intent intent;
			if (App.getDeviceFeatures().isTablet()) {
				intent = new Intent(mActivity, TabletFragmentTabsPager.class);
			} else {
				intent = new Intent(mActivity, FragmentTabsPager.class);
			}
			// The pager reads OPEN_BRIEFCASE to open the briefcase view. The tablet pager is
			// chosen on tablets.
			intent.putExtra(OPEN_BRIEFCASE, true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
		}else if(url.startsWith(scheme + "GameTotalBlast") || url.startsWith(scheme + "GameEmeraldFalls") || url.startsWith(scheme + "GameWildHuskies")){
			// Nothing starts when Utils.stringToClass returns null, and the URL still counts as
			// handled.
			Class<?> activityClass = Utils.stringToClass("com.talreria.core.UnityGameActivity");
			if(activityClass != null){
				Intent unityIntent = new Intent(mActivity, activityClass);
				unityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(unityIntent);
			}
		} 
		else if(url.startsWith(scheme + "GameRoulette")){
			try{
			// This and the following game branches load their activity by class name. A failure is
			// printed and the URL still counts as handled.
			Intent intent = new Intent(mActivity, Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else if(url.startsWith(scheme + "GameIAPRoulette")){
			try{
			Intent intent = new Intent(mActivity, Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else if(url.startsWith(scheme + "Zappar")){
			// No action, but the URL still counts as handled
		}
		else if(url.startsWith(scheme + "GameVideoPoker")){
			try{
			Intent intent = new Intent(mActivity, Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else if(url.startsWith(scheme + "GameBlackJack")){
			try{
			Intent intent = new Intent(mActivity, Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else if(url.startsWith(scheme + "GameIAPVideoPoker")){
			try{
			Intent intent = new Intent(mActivity, Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else if(url.startsWith(scheme + "GameIAPBlackJack")){
			try{
			Intent intent = new Intent(mActivity, Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * The parameter is the file key from a Download/ action. If a stored copy has a newer version
	 * on offer, the copy is removed and downloaded again. The dialog says "queued" for a new
	 * download and "already downloaded" otherwise. View opens the Documents tool.
	 */
	private void download(String url) {
		DownloadManager downloadManager = DownloadManager.getInstance(mActivity);
		DownloadedFile downloadedFile = downloadManager.getDownloadedFile(url);
		if(downloadedFile != null && downloadManager.isUpdatedVersionExists(downloadedFile)) {
			downloadManager.removeFile(downloadedFile);
			downloadedFile = null;
		}
		if (downloadedFile == null) {
			downloadManager.downloadAndSave(url);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(downloadedFile == null ? R.string.item_queued : R.string.item_already_downloaded).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		}).setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				Intent toolsIntent = new Intent(mActivity, ToolsFragmentActivity.class);
				toolsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toolsIntent.putExtra("toolsActionParam", "Documents");
				mActivity.startActivity(toolsIntent);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Uses the newer entry screen only when the API level is at least HONEYCOMB_MR2 and the
	 * createWithNewUI string parses as true; parseBoolean accepts only "true", ignoring case. Any
	 * exception falls back to the older screen. NEW_TASK is set on both.
	 */
	public void showEntry(final String contentHeaderKey) {
		boolean createWithNewUI = Boolean.parseBoolean(mActivity.getString(R.string.createWithNewUI));
		Intent intent = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
				intent = new Intent(mActivity, EntryViewFragmentActivity.class);
			} else {
				intent = new Intent(mActivity, EntryViewActivity.class);
			}
		} catch (Exception e) {
			intent = new Intent(mActivity, EntryViewActivity.class);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("entryId", contentHeaderKey);
		mActivity.startActivity(intent);
	}

	String getServiceUrl() {
		return baseAppHelper.getServiceUrl();
	}

	/**
	 * Delegates to BaseAppHelper. doAction calls this with false before reporting each URL.
	 */
	public String getSessionId(boolean cache) {
		return baseAppHelper.getSessionId(cache);
	}
	
	/**
	 * Delegates to BaseAppHelper. PushTag actions send this id together with the tag change.
	 */
	public String getInstanceId() throws Exception {
		return baseAppHelper.getInstanceId();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
	}

	protected void onStart() {
	}
}
