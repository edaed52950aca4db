/*
 * Builds the shared screen chrome for an Android Activity that owns an instance: the header logo,
 * either a scrolling tab bar or a sliding drawer grid of tabs, the category toggle row, the
 * function buttons and the unread-count badges. It also turns user choices into navigation. Tab,
 * category and button clicks arrive at onClick, which either starts a list, grid, horizontal-list
 * or map screen, or hands a tagged action URL to doAction for dialling, mail, downloads, passkeys
 * and more. The configuration comes from BaseAppHelper and is passed into each init method by the
 * caller. Static restart fields carry a pending tab choice from an activity that finishes to the
 * next helper whose onResume runs. onResume starts a one-minute badge refresh and binds
 * NotificationService, and onPause must undo both.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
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
import com.talreria.core.tools.AppRater;
import com.talreria.core.ui.SliderShape;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the click listener on category toggles, tabs, function buttons and the offline
 * button, so onClick tells them apart first by view id and then by the type of the view's tag.
 */
public class BaseAppActivityHelper implements OnClickListener {
    private static final String TAG = "BaseAppActivityHelper";
    /**
     * Static, so every helper instance shares them: a tab chosen in an activity started without
     * the "start" extra is stored here before that activity finishes, and onResume of a helper
     * whose activity has "start" launches it and clears all three.
     */
    private static String restartKey;
    private static String restartTab;
    private static String restartType;
    private Activity mActivity;
    private TextView currentTabButton;
    private ToggleButton currentCategoryButton;
    private BaseAppHelper baseAppHelper;
    private String passkeyLabel;
    /**
     * Non-null only while the badge refresh is scheduled; onResume creates it only when null and
     * onPause cancels and clears it, so each resume schedules exactly one timer.
     */
    private Timer updateTabsUITimer;
    /**
     * Set when onResume binds NotificationService and cleared by onPause after unbinding; a null
     * value tells onPause there is nothing to unbind.
     */
    private ServiceConnection notificationServiceConnection;
    /**
     * Public and static, set true while the sliding drawer is open and false once it closes,
     * through the drawer listeners below.
     */
    public static boolean haltTwitter = false;
    /**
     * Holds the loading dialog between startLoading and finishLoading; while it is set,
     * startLoading creates no second dialog.
     */
    private Dialog progressDialog;
    /**
     * Only assigned in initDrawerUI, where it stores whether the drawer has been shown on a first
     * launch.
     */
    private SharedPreferences prefs;
    /**
     * Stored by initTabsUI(ac) so the drawer grid's click listener can map a clicked position back
     * to a tab.
     */
    ApplicationConfiguration ac;
    
    public BaseAppActivityHelper(Activity activity) {
        mActivity = activity;
        baseAppHelper = BaseAppHelper.getInstance(mActivity.getApplicationContext());
    }
    
    /**
     * Set through setCurrentCategoryKey and passed as the category key whenever a view tagged with
     * an action URL string is clicked.
     */
    private String currentCategoryKey;
    
    /**
     * Same as the two-argument form with a cached configuration allowed.
     */
    public ApplicationConfiguration getApplicationConfiguration(ApplicationConfigurationCallbackHandler handler) {
        return getApplicationConfiguration(handler, true);
    }

    /**
     * Returns the cached label when one exists. Otherwise it reads whatever configuration is
     * returned right away, with a callback that does nothing further, and caches its label text.
     * The callback path in getApplicationConfiguration also fills the field, so a later call may
     * find it set even when this one fell back to "Passkey" because no configuration was returned.
     */
    public String getPasskeyLabel() {
    	Log.wtf(TAG, "getPassKeyLabel");
        String passkeyLabel = this.passkeyLabel;
        if (passkeyLabel == null) {
            ApplicationConfiguration ac = getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
                
                @Override
                public void onResult(ApplicationConfiguration ac) {

                }
            });

            if (ac != null) {
                this.passkeyLabel = ac.getPasskeyLabelText();
                passkeyLabel = this.passkeyLabel;
            } else {
                passkeyLabel = "Passkey";
            }
        }

        return passkeyLabel;
    }

    /**
     * Returns whatever BaseAppHelper returns at once, which callers check for null, and also
     * registers a callback. When that callback fires, the passkey label is refreshed and the
     * caller's handler is run on the UI thread. Callers such as the badge timer in onResume act on
     * both the returned value and the callback.
     */
    public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, boolean allowCachedValue) {
    	Log.wtf(TAG, "getApplicationConfiguration ");
        ApplicationConfiguration applicationConfiguration = baseAppHelper.getApplicationConfiguration(false,new ApplicationConfigurationCallbackHandler() {
            
            @Override
            public void onResult(final ApplicationConfiguration applicationConfiguration) {
            	
                // Updated before the handler runs, so a handler that calls getPasskeyLabel sees
                // the new text without another fetch.
                passkeyLabel = applicationConfiguration.getPasskeyLabelText();
                
                Utils.disableThreadPolicy();
                mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// An exception thrown by the caller's handler is logged here instead of
						// escaping the UI-thread runnable.
						try {
							handler.onResult(applicationConfiguration);
						} catch (Exception e) {
							Log.e(TAG, "getApplicationConfiguration", e);
						}
					}
				});
                
            }
        }, allowCachedValue);

        return applicationConfiguration;
    }


    /**
     * Shows a translucent, title-less dialog with the progress layout. It is created only when
     * none is held and the activity is not finishing, and an exception from show() is ignored.
     */
    public void startLoading() {
    	Log.wtf(TAG, "startLoading ");
        if (progressDialog == null && !mActivity.isFinishing()) {
            progressDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
            progressDialog.setContentView(R.layout.progress_dialog);
            try {
            	progressDialog.show();
            } catch (Exception e) {
            	
            }
        }
    }
    

    /**
     * Dismisses and clears the dialog only when it is showing and the activity is not finishing;
     * in any other case the field keeps its value.
     */
    public void finishLoading() {
    	Log.wtf(TAG, "finishLoading ");
        if (progressDialog != null && progressDialog.isShowing() && !mActivity.isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /**
     * Paints the header as a top-to-bottom gradient of three stops derived from the nav bar tint
     * (lighter, the tint itself, darker), with a one-pixel black border.
     */
    protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration ac) {
    	Log.wtf(TAG,"getNavigationBarDrawable ");
        int color = Utils.getColorValue(ac.getNavBarTint());
        int lighter = Utils.lighter(color);
        int darker = Utils.darker(color);

        GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {lighter, color, darker });
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(1, mActivity.getResources().getColor(R.color.black));

        return gd;
    }

    /**
     * The section tab bar colour supplies the slider shape with lighter, darker and lighter
     * shades, in that argument order.
     */
    protected Drawable getSliderDrawable(ApplicationConfiguration ac) {
        int color = Utils.getColorValue(ac.getSectionTabBarColor());
        int lighter, darker;

        lighter = Utils.lighter(color);
        darker = Utils.darker(color);
        
        return new SliderShape(lighter, darker, lighter, mActivity);
    }
    
    /**
     * The value returned is the parsed section tab bar colour, because the last assignment to
     * bgcolor replaces the darker shade.
     */
    protected int getSliderContentBgColor(ApplicationConfiguration ac) {
    	Log.wtf(TAG,"getSliderContentBgColor ");
    	int bgcolor;
    	int color = Utils.getColorValue(ac.getSectionTabBarColor());
    	bgcolor = Utils.darker(color);
    	bgcolor = color;
		return bgcolor;
    	
    }
    
    
    /**
     * Uses the stops lighter, darker, darker, so the top half blends from light to dark and the
     * lower half stays at the dark shade. It has no border, unlike the navigation bar.
     */
    public GradientDrawable getTabBarDrawable(ApplicationConfiguration ac) {
        int color = Utils.getColorValue(ac.getSectionTabBarColor());
        int lighter = Utils.lighter(color);
        int darker = Utils.darker(color);

        GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {lighter, darker, darker });
        gd.setShape(GradientDrawable.RECTANGLE);

        return gd;
    }

    /**
     * Gives each navigation button two looks: the nav-tint gradient at rest, and a gray-to-black
     * gradient while pressed. Both have 5-pixel rounded corners and a one-pixel gray border.
     * StateListDrawable picks the first entry whose states match, so the pressed entry is listed
     * first.
     */
    protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration ac) {
        int color = Utils.getColorValue(ac.getNavBarTint());
        int darker = Utils.darker(color);
        int lighter = Utils.lighter(color);

        // Default Color
        int gradientStartColor = mActivity.getResources().getColor(R.color.black);
        int gradientEndColor = mActivity.getResources().getColor(R.color.gray);

        GradientDrawable gd1 = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {lighter, color,darker });
        GradientDrawable gd2 = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { gradientEndColor, gradientStartColor, gradientStartColor });

        gd1.setShape(GradientDrawable.RECTANGLE);
        gd2.setShape(GradientDrawable.RECTANGLE);

        gd1.setCornerRadius(5);
        gd2.setCornerRadius(5);

        gd1.setStroke(1, mActivity.getResources().getColor(R.color.gray));
        gd2.setStroke(1, mActivity.getResources().getColor(R.color.gray));

        StateListDrawable sld = new StateListDrawable();

        sld.addState(new int[] { android.R.attr.state_pressed }, gd2);
        sld.addState(new int[] { -android.R.attr.state_pressed }, gd1);
        return sld;
    }

    /**
     * Has only a pressed entry: a flat white fill with alpha 0x66, about 40 percent. An unpressed
     * tab matches no entry and draws no background, so the tab bar gradient shows through.
     */
    public Drawable getTabButtonsDrawable(ApplicationConfiguration ac) {
        int gradientStartColor = 0x66FFFFFF;

        GradientDrawable sgd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { gradientStartColor, gradientStartColor });
        sgd.setShape(GradientDrawable.RECTANGLE);

        StateListDrawable sld = new StateListDrawable();
        
        sld.addState(new int[] { android.R.attr.state_pressed }, sgd);
        return sld;
    }

    /**
     * The same 40 percent white fill as a pressed tab, but applied in every state, so the selected
     * tab keeps the highlight.
     */
    public Drawable getActiveTabButtonsDrawable(ApplicationConfiguration ac) {
        int gradientStartColor = 0x66FFFFFF;

        GradientDrawable sgd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { gradientStartColor, gradientStartColor });
        sgd.setShape(GradientDrawable.RECTANGLE);
        return sgd;
    }

    /**
     * With no header image configured, shows the client name as text in the table cell colour. It
     * starts at 24 dip and shrinks by 1 dip until the measured width fits three quarters of the
     * screen width; for example, with a 480-pixel screen the limit is 360 pixels. Otherwise it
     * shows the image view and loads the image into it. Either way the header gets the navigation
     * bar gradient.
     */
    protected void initBaseUI(ApplicationConfiguration ac) throws Exception {
        String logoImageResourceLocation = ac.getHeaderImage();

        if (logoImageResourceLocation == null || logoImageResourceLocation.length() == 0) {
            TextView t = (TextView) mActivity.findViewById(R.id.logoText);
            t.setVisibility(View.VISIBLE);
            String text = ac.getClientName();
            t.setText(text);
            t.setTextColor(Utils.getColorValue(ac.getTableCellColor()));
            float textSize = 24;
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            float currentTextWidth = t.getPaint().measureText(text);
            float maxWidth = Utils.getScreenWidth() * 3 / 4;

            while (currentTextWidth > maxWidth) {
                textSize--;
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                currentTextWidth = t.getPaint().measureText(text);
            }
        } else {
            // Any exception while finding or loading the logo image is swallowed, so the header
            // background below is still applied.
            try {
                ImageView icon = (ImageView) mActivity.findViewById(R.id.logoImage);
                icon.setVisibility(View.VISIBLE);
                Utils.setDrawableWithActivity(mActivity, icon, logoImageResourceLocation, icon.getWidth(),
                        icon.getHeight());
            } catch (Exception e) {
            }
        }

        RelativeLayout headerContainer = (RelativeLayout) mActivity.findViewById(R.id.headerContainer);
        
        headerContainer.setBackgroundDrawable(getNavigationBarDrawable(ac));
    }

    /**
     * Rebuilds the category toggle row for one tab and marks the toggle whose key matches the
     * selected key. That category's display flags, when set, then decide which bars are visible.
     */
    protected void initCategoryButtons(ApplicationConfiguration ac, TabConfiguration tabConfiguration,
            String selectedCategoryKey) {
        String categoryKey = selectedCategoryKey;
        // Only the part before the first "-" is compared with category keys, so "news-3" selects
        // "news". A key starting with "-" (index 0) is compared whole.
        int index = selectedCategoryKey.indexOf("-");
        if (index > 0) {
            categoryKey = selectedCategoryKey.substring(0, index);
        }

        LinearLayout categoriesContainer = (LinearLayout) mActivity.findViewById(R.id.categoriesContainer);
        // Clearing first makes a repeat call replace the row instead of appending a second set of
        // buttons.
        categoriesContainer.removeAllViews();
        
        LayoutInflater li = (LayoutInflater) mActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        int bgColor = Utils.getColorValue(ac.getCategoryButtonColor()); 
        
        CategoryConfiguration currentCategory = null;
        
        int categoryButtonIndex = 0;
        // Each toggle is tagged with its CategoryConfiguration so onClick can route it. The
        // matching toggle is checked, made unclickable and remembered as the current button; if
        // several keys match, the last one wins.
        for (CategoryConfiguration category : tabConfiguration.getCategories()) {
            ToggleButton categoryButton = (ToggleButton) li.inflate(R.layout.category_button,null);
            categoryButton.setText(category.getTitle());
            categoryButton.setTextOff(category.getTitle());
            categoryButton.setTextOn(category.getTitle());
            
        	categoryButton.setTag(category);
            categoryButton.setOnClickListener(this);

            if (category.getKey().equals(categoryKey)) {
                categoryButton.setChecked(true);
                currentCategoryButton = categoryButton;
                currentCategoryButton.setClickable(false);
                currentCategory = category;
            }

            // The first and last flags shape the ends of the row; with three categories index 0
            // gets first and index 2 gets last, and a single category gets both.
            categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(mActivity.getResources(),bgColor, categoryButtonIndex == 0, categoryButtonIndex == tabConfiguration.getCategories().size()-1));
            
            categoriesContainer.addView(categoryButton);
            categoryButtonIndex++;
        }

        // A category's own group-navigation flag overrides the tab's when it is non-null;
        // otherwise the tab's setting decides whether the row shows.
        if (currentCategory != null && currentCategory.getDisplayGroupNav() != null) {
            if (currentCategory.getDisplayGroupNav()) {

                categoriesContainer.setVisibility(View.VISIBLE);
            } else {
                categoriesContainer.setVisibility(View.GONE);
            }
        } else {
            if (tabConfiguration.isDisplayGroupNavigation()) {
                categoriesContainer.setVisibility(View.VISIBLE);
            } else {
            	categoriesContainer.setVisibility(View.GONE);
            }
        }
        
        // Section navigation changes only when the current category sets it. True shows the drawer
        // holder for the "DFM-Drawer-A" style and the tab bar for any other style, and false hides
        // both.
        if (currentCategory != null && currentCategory.getDisplaySectionNav() != null){
        	RelativeLayout tabsContainer = (RelativeLayout)mActivity.findViewById(R.id.tabsContainer);
        	LinearLayout drawerHolder= (LinearLayout)mActivity.findViewById(R.id.drawerHolder);
        	if(currentCategory.getDisplaySectionNav())
        	{
        		if(ac.getSectionTabBarStyle().equals("DFM-Drawer-A"))
        		{
        			drawerHolder.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			tabsContainer.setVisibility(View.VISIBLE);
        		}
        	}else
        	{
        		tabsContainer.setVisibility(View.GONE);
        		drawerHolder.setVisibility(View.GONE);	
        	}
        }
        
        // The header bar is shown or hidden only when the current category sets the flag; a null
        // flag leaves it as it is.
        if (currentCategory != null && currentCategory.getDisplayHeaderBar() != null) {
            RelativeLayout headerContainer = (RelativeLayout) mActivity.findViewById(R.id.headerContainer);
            if (currentCategory.getDisplayHeaderBar()) {
                headerContainer.setVisibility(View.VISIBLE);
            } else {
                headerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the left arrow unless the tab strip is scrolled to 0, and the right arrow while more
     * than 20 pixels remain to scroll. Example: child right edge 1000, scrollX 300, width 400 with
     * no padding gives 1000−300−400−20 = 280, so the right arrow shows; at scrollX 580 the result
     * is 0 and it hides.
     */
    public void processTabArrows() {
        HorizontalScrollView hs = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
        int x = hs.getScrollX();
        int clientWidth = hs.getWidth()
                - hs.getPaddingRight();
        int scrollMax = hs.getChildAt(0).getRight() - x - clientWidth - 20;

        mActivity.findViewById(R.id.left).setVisibility((x == 0 ? View.INVISIBLE : View.VISIBLE));
        mActivity.findViewById(R.id.right).setVisibility((scrollMax <= 0 ? View.INVISIBLE : View.VISIBLE));
    }
    
    /**
     * Remembers the configuration for the drawer grid listener, then builds the drawer for the
     * "DFM-Drawer-A" style and the scrolling tab bar for any other style, with this helper as the
     * tab click listener.
     */
    public void initTabsUI(ApplicationConfiguration ac ) throws Exception {
    	this.ac = ac;
    	if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
    		initDrawerUI(ac);
    	} else {
    		initTabsUI(ac, this);
    	}
    }

    /**
     * Builds one tab view per configured tab inside the horizontal scroller, hides the drawer and
     * fills the badges once at the end.
     */
    public void initTabsUI(ApplicationConfiguration ac, OnClickListener onClickListener) throws Exception {
        ((HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on every touch so the arrows track the scroll position; returning false
                // leaves the event to the scroll view so scrolling still works.
                processTabArrows();
                return false;
            }
        });        
        
        RelativeLayout tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
        // In ListViewActivity the bar gets a fixed 55 dp height, while initDrawerUI sets it to 0
        // there.
        if (mActivity instanceof ListViewActivity) {
        	tabsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToScaledPixels(mActivity.getBaseContext(), 55)));
		}
        tabsContainer.setVisibility(View.VISIBLE);        

        LinearLayout drawerHolder= (LinearLayout)mActivity.findViewById(R.id.drawerHolder);
        
        // The drawer holder is optional in the layout, so it is hidden only when present.
        if (drawerHolder != null) {
            drawerHolder.setVisibility(View.GONE);

        }
        
        LinearLayout tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);

        //set tab bar image
        String imageName = ac.getSectionTabBarImageSrc();
        if (imageName != null && imageName.length() > 0) {
            ImageView tabBarImage = (ImageView) tabsContainer.findViewById(R.id.tabBarImage);
            tabBarImage.setVisibility(View.VISIBLE);
            Utils.setDrawableWithActivity(mActivity, tabBarImage, imageName, tabBarImage.getWidth(), tabBarImage.getHeight());
        }
          
        tabsContainer.setBackgroundDrawable(getTabBarDrawable(ac));
        tabsContent.removeAllViews();

        ArrayList<TabConfiguration> tabs = ac.getTabs();
        final int tabIconSize = getTabIconSize();
        // Shares the screen width less 22 dp evenly, with integer division, and never goes below
        // 56 dp. Example at density 2 with a 720-pixel screen: (720−44)/5 tabs = 135 pixels, above
        // the 112-pixel minimum; with 8 tabs, 84 is raised to 112 and the strip scrolls. The tab
        // count is the divisor, so the list must not be empty.
        float idealWidth = (mActivity.getResources().getDisplayMetrics().widthPixels - Utils.dpToScaledPixels(mActivity, 22)) / tabs.size();
        float width = Math.max(Utils.dpToScaledPixels(mActivity, 56), idealWidth);
        
        Typeface typeface = Utils.getTypeface(mActivity, ac.getSectionTabBarFontName());
        for (TabConfiguration tab : tabs) {
            View view = mActivity.getLayoutInflater().inflate(R.layout.tab, null);
            final TextView tabButton = (TextView) view.findViewById(R.id.tabContent);
            tabButton.setText(tab.getTitle());
			
            if (typeface != null) {
                tabButton.setTypeface(typeface);
            }
            
            // Text size in sp by screen width: below 480 gives 7, 480 to 639 gives 9, 640 to 799
            // gives 10, and 800 or more gives 11.
            if(Utils.getScreenWidth()>=480 && Utils.getScreenWidth()<640){
            	tabButton.setTextSize(9f);
            }else if(Utils.getScreenWidth()<480){
            	tabButton.setTextSize(7f);
            }else if(Utils.getScreenWidth()>=800){
            	tabButton.setTextSize(11f);
            }else{
            	tabButton.setTextSize(10f);
            }
            
            
            
            tabButton.setLayoutParams(new RelativeLayout.LayoutParams((int)width, LayoutParams.MATCH_PARENT));
            
            int textColor = Utils.getColorValue(tab.getTitleColor());
            tabButton.setTextColor(textColor);

            tabButton.setBackgroundDrawable(getTabButtonsDrawable(ac));

            // The TabConfiguration tag drives onClick routing, setCurrentTab's findViewWithTag
            // lookup and the badge refresh.
            tabButton.setTag(tab);

           
            	// Icons arrive through either callback. action hops to the UI thread and then
            	// calls fastAction, which applies the icon directly. setCompoundDrawables uses the
            	// drawable's existing bounds, so they are set to the icon size first, and the icon
            	// sits above the title.
            	Utils.setDrawable(tab.getIcon(), tabIconSize, tabIconSize, new Utils.Action() {
            		@Override
            		public void action(final Drawable icon) {
            			Utils.disableThreadPolicy();
        				mActivity.runOnUiThread(new Runnable() {
        					
        					@Override
        					public void run() {
        						fastAction(icon);
        					}
        				});
            		}
            		
            		@Override
            		public void fastAction(Drawable icon) {
            			if (icon != null) {
                		    icon.setBounds(0, 0,  tabIconSize, tabIconSize);	                    
            				tabButton.setCompoundDrawables(null, icon, null, null);
                        }
            		}
            	});
        
            tabButton.setOnClickListener(onClickListener);
            tabsContent.addView(view);
        }

        // Badges are filled once here and again every minute by the timer that onResume starts.
        updateNotificationCountsInTab(ac, false);
    }

    /**
     * Replaces the tab bar with a sliding drawer holding a grid of tabs. The drawer opens on the
     * first launch and is closed after that, and a grid click navigates like a tab click in
     * onClick.
     */
    private void initDrawerUI(ApplicationConfiguration ac) {
        prefs = mActivity.getSharedPreferences("macroview", Context.MODE_PRIVATE);
    	LinearLayout drawerHolder= (LinearLayout)mActivity.findViewById(R.id.drawerHolder);
        drawerHolder.setVisibility(View.VISIBLE);
        
        //hide tabs bar
        RelativeLayout tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
        if (mActivity instanceof ListViewActivity) {
        	tabsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
        tabsContainer.setVisibility(View.GONE);
        
        RelativeLayout fragmentContent = (RelativeLayout) mActivity.findViewById(R.id.fragmentContent);

        //populate slider tab icon
        String imageName = ac.getSectionTabBarImageSrc();
        if (imageName != null && imageName.length() > 0) {
            ImageView tabBarImage = (ImageView) fragmentContent.findViewById(R.id.tabBarFragmentImage);
            tabBarImage.setVisibility(View.VISIBLE);
        }
        //load slider handle image
        ImageView fragmentHandle = (ImageView) mActivity.findViewById(R.id.fragmentHandle);
        if (imageName != null && imageName.length() > 0) {
        	Utils.setDrawableWithActivity(mActivity, fragmentHandle, imageName, fragmentHandle.getWidth(), fragmentHandle.getHeight());
        } else {
        	fragmentHandle.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.handle_bg));
        }
		// Any exception from finding or colouring the fragment content area is ignored, and setup
		// goes on.
		try {
			RelativeLayout fc = (RelativeLayout) mActivity.findViewById(R.id.fragmentContent);
			fc.setBackgroundColor(getSliderContentBgColor(ac));
		} catch (Exception e) {
			
		}

		SlidingDrawer drawer = (SlidingDrawer) mActivity.findViewById(R.id.fragmentDrawer);
		// The flag is read and then stored as false right away, so only the very first call ever
		// opens the drawer, and later launches start with it closed.
		boolean isFirstTime = prefs.getBoolean("first_time_app_open", true);
		prefs.edit().putBoolean("first_time_app_open", false).commit();		
		// Attached before open() or close() is called, so the first launch's state change also
		// runs them and updates dataContainer and haltTwitter.
		drawer.setOnDrawerOpenListener(onDrawerOpenListener);
		drawer.setOnDrawerCloseListener(onDrawerCloseListener);
		if (isFirstTime) {
			drawer.open();
		} else {
			drawer.close();
		}
		
        drawerHolder = (LinearLayout)mActivity.findViewById(R.id.drawerHolder);
        drawerHolder.setVisibility(View.VISIBLE);
        
        GridView gridView = (GridView) mActivity.findViewById(R.id.gridSection);
        gridView.setAdapter(new SlidingDrawerGridAdapter(mActivity, ac, mActivity));
        
        // Later checks override earlier ones. On a 540-pixel screen with 5 tabs, the width goes
        // 100 dp, then 80 dp (8 or fewer), then 100 dp (6 or fewer), with 250 dp top padding. 7
        // tabs end at 80 dp with 250 dp; 9 tabs keep only the screen rule and no padding change;
        // 12 tabs get 70 dp padding.
        if(Utils.getScreenWidth() <= 540) {

        	gridView.setColumnWidth(Utils.dpToScaledPixels(mActivity, 100));        	
        }
        
        if (ac.getTabs().size() <= 8) {
        	gridView.setColumnWidth(Utils.dpToScaledPixels(mActivity, 80));
        	drawerHolder.setPadding(0, Utils.dpToScaledPixels(mActivity, 250), 0 , 0);
        }
        
        
		if (ac.getTabs().size() <= 6) {
			gridView.setColumnWidth(Utils.dpToScaledPixels(mActivity, 100));
			drawerHolder.setPadding(0, Utils.dpToScaledPixels(mActivity, 250),
					0, 0);
		}
		if (ac.getTabs().size() > 9) {
			drawerHolder.setPadding(0, Utils.dpToScaledPixels(mActivity, 70),
					0, 0);
		}

        gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes ac.getTabs() directly, so the adapter must list tabs in the
				// same order, and each tab's first category decides where to go.
				TabConfiguration tab = BaseAppActivityHelper.this.ac.getTabs().get(position);
				CategoryConfiguration category = tab.getCategories().get(0);
				String type = category.getType();
				String tabKey = tab.getKey();
				String categoryKey = category.getKey();
				
				boolean appStarted = mActivity.getIntent().getBooleanExtra("start", false);

				// Without the "start" extra, the choice is parked in the static restart fields and
				// this activity finishes, so the next helper whose activity has "start" launches
				// it from onResume.
				if (!appStarted) {
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = type;
					mActivity.finish();				
				} else {
					Intent i;
					// Maps the category type to a screen: "List" opens a list, "Map" the map with
					// no item, "ListGrid" or "List:Grid" a grid, and "ListMetro" or "List:Metro" a
					// horizontal list. Any other value falls back to the list. onClick and
					// onResume use the same table.
					if (type.equals("List")) {
						i = getShowListIntent(tabKey, categoryKey);
					} else if (type.equals("Map")) {
						i = getShowOnTheMapIntent(null);
					} else if (type.equals("ListGrid") || type.equals("List:Grid")) {
						i = getShowGridIntent(tabKey, categoryKey);
					} else if (type.equals("ListMetro") || type.equals("List:Metro")) {
						i = getShowHorizontalListIntent(tabKey, categoryKey);
					} else {
						i = getShowListIntent(tabKey, categoryKey);
					}
					
					// The new activity gets "start" so its own tab choices navigate directly
					// instead of going through the restart fields.
					i.putExtra("start", true);
			        mActivity.startActivity(i);
			        mActivity.finish();
				}
			}
		});
    }
    /**
     * While the drawer is open the data container is made unclickable and disabled; the close
     * listener below turns both back on and clears haltTwitter.
     */
    OnDrawerOpenListener onDrawerOpenListener = new OnDrawerOpenListener() {
		@Override
		public void onDrawerOpened() {
			haltTwitter = true;
			LinearLayout dataContainer = (LinearLayout) mActivity.findViewById(R.id.dataContainer);
			dataContainer.setClickable(false);
			dataContainer.setEnabled(false);
		}
	};
    
    OnDrawerCloseListener onDrawerCloseListener = new OnDrawerCloseListener() {
		@Override
		public void onDrawerClosed() {
			LinearLayout dataContainer = (LinearLayout) mActivity.findViewById(R.id.dataContainer);
			dataContainer.setClickable(true);
			dataContainer.setEnabled(true);
			haltTwitter = false;
		}
	};
	
    /**
     * Walks each tab view, reads the TabConfiguration tagged on its title view, and shows the
     * unread count in its badge, or hides the badge at 0. isForFragment selects the
     * content/tabsContent2 pair instead of tabsContainer/tabsContent. Any exception ends the walk
     * silently, leaving later tabs untouched.
     */
    public void updateNotificationCountsInTab(ApplicationConfiguration ac, boolean isForFragment) {
        try {
        	RelativeLayout tabsContainer = null ;
       if(isForFragment){
            tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.content);
       }else{
       	 tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
       }
        if (tabsContainer != null) {
            LinearLayout tabsContent;
            		if (isForFragment) {
            	        	 tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent2);
            	        }
            			else
            			{
            				tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
            			}
            if (tabsContent != null) {

                for (int i = 0; i < tabsContent.getChildCount(); i++) {
                    View tabView = tabsContent.getChildAt(i);
                    TextView tabContent = (TextView)tabView.findViewById(R.id.tabContent);
                    TabConfiguration tab = (TabConfiguration)tabContent.getTag();

                    int count = getNotificationCount(tab);
                    
                    TextView badge = (TextView)tabView.findViewById(R.id.badge);                    
                    
                    if (count != 0) {
	                    badge.setVisibility(View.VISIBLE);
	                    badge.setText(String.valueOf(count));
                    } else {
                    	badge.setVisibility(View.GONE);
                    }
                }

            }
        }}catch(Exception e){
        	
        }
    }
    

    /**
     * Counts headers across the tab's notification-group categories that are unviewed and not yet
     * expired. An expiration equal to now still counts, since compareTo returns 0. Categories with
     * no stored list are skipped. Example: two groups with three unviewed, unexpired headers and
     * one viewed header give 3.
     */
    private static int getNotificationCount(TabConfiguration t) {
        int count = 0;
        for (CategoryConfiguration category : t.getCategories()) {
            if (category.isNotificationGroup()) {
                CategoryContentList categoryContentList = BaseAppHelper.getResourceManager().loadOldCategoryContentList(category.getKey());
                if (categoryContentList == null) {
                    continue;
                }
                for (CategoryContent categoryContent : categoryContentList.getCategoryContent()) {
                    for (ContentHeader contentHeader : categoryContent.getHeaders()) {
                        if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    public static interface NotificationCountResultHandler {
        void onResult(int count);
    }

    /**
     * Sums the counts of every tab. ncrHandler is called directly when a configuration comes back
     * at once, and again whenever BaseAppHelper fires the callback, so callers may receive more
     * than one result.
     */
    public static void getTotalNotificationCount(Context context, final NotificationCountResultHandler ncrHandler) {
        ApplicationConfigurationCallbackHandler appConfigCallbackHandler = new ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration ac) {
                int count = 0;
                for (TabConfiguration tab : ac.getTabs()) {
                    count += getNotificationCount(tab);
                }
                ncrHandler.onResult(count);
            }
        };

        ApplicationConfiguration ac = BaseAppHelper.getInstance(context).getApplicationConfiguration(false, appConfigCallbackHandler, true);

        if (ac != null) {
            appConfigCallbackHandler.onResult(ac);
        }

    }

    /**
     * 32 dp in pixels; both icon loaders and changeCurrentTab use it so icon bounds match.
     */
    private int getTabIconSize() {
        return Utils.dpToScaledPixels(mActivity, 32);
    }

    /**
     * Null until initCategoryButtons has matched a category to the selected key.
     */
    public CategoryConfiguration getCurrentCategoryConfiguration() {
    	return currentCategoryButton == null ? null : (CategoryConfiguration) currentCategoryButton.getTag();
    }
    
    public void onClick(final View v) {
        
        if (v.getId() == R.id.offlineButton) {
            showOfflineAlert();
        } else if (v.getId() == R.id.rateButton) {
            AppRater.openStorePage(mActivity);
        } else if (v.getId() == R.id.setBookmarkButton) {
            Utils.toggleBookmark(mActivity, (ContentHeader) v.getTag());
        } else {
        	Object tag = v.getTag();
            if (tag instanceof CategoryConfiguration) {
                CategoryConfiguration cc = (CategoryConfiguration)tag;
                String type = cc.getType();
                // The tab key comes from this activity's own "tab" extra, so a category choice
                // stays within the current tab.
                String tabKey = mActivity.getIntent().getStringExtra("tab");

                String categoryKey = cc.getKey();
                // Starts the category's screen on top of this one without finishing it, using the
                // same type table as the drawer grid.
                if (type.equals("List")) {
                    showList(tabKey, categoryKey);
                } else if (type.equals("Map")) {
                    showOnTheMap(tabKey, null);
                } else if (type.equals("ListGrid") || type.equals("List:Grid")){
                    showGrid(tabKey,categoryKey);
                } else if (type.equals("ListMetro") || type.equals("List:Metro")){
                    showHorizontalList(tabKey, categoryKey);
                } else {
                    showList(tabKey, categoryKey);
                }

                // The toggle is unchecked again 2000 ms later. The Timer runs off the UI thread,
                // so the change is posted back with runOnUiThread.
                if (v instanceof ToggleButton) {
                	Timer timer = new Timer();
                	timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							Utils.disableThreadPolicy();
	        				mActivity.runOnUiThread(new Runnable() {
	        					
	        					@Override
	        					public void run() {
	        						((ToggleButton) v).setChecked(false);
	        					}
	        				});							
							
						}
					}, 2000);
                }
            } else if (tag instanceof TabConfiguration) {
                // Same flow as the drawer grid click: park the choice and finish without "start",
                // otherwise launch with "start" and finish.
                boolean appStarted = mActivity.getIntent().getBooleanExtra("start", false);

                TabConfiguration tab = (TabConfiguration)tag;
                CategoryConfiguration category = tab.getCategories().get(0);
                String type = category.getType();
                String tabKey = tab.getKey();
                String categoryKey = category.getKey();
                
                if (!appStarted) {
    				restartKey = categoryKey;
    				restartTab = tabKey;
    				restartType = type;
                    mActivity.finish();                    	
                } else {
                    Intent i;
                    if (type.equals("List")) {
                        i = getShowListIntent(tabKey, categoryKey);
                    } else if (type.equals("Map")) {
                    	i = getShowOnTheMapIntent(null);
                    } else if (type.equals("ListGrid") || type.equals("List:Grid")){
                    	i = getShowGridIntent(tabKey, categoryKey);
                    } else if (type.equals("ListMetro") || type.equals("List:Metro")) {
                    	i = getShowHorizontalListIntent(tabKey, categoryKey);
                    } else {
                    	i = getShowListIntent(tabKey, categoryKey);
                    }
                    
                    i.putExtra("start", true);
        	        mActivity.startActivity(i);
        	        mActivity.finish();
                }
            } else if (tag instanceof String) {
                String actionUrl = (String)tag;
                doAction(currentCategoryKey, null, actionUrl);

            }
        }
    }
    
    /**
     * The alert cannot be cancelled with back or an outside touch; only the OK button closes it.
     */
    public void showOfflineAlert() {
        Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.offlineAlert);
        builder.setMessage(R.string.offlineMessage)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * A pending restart choice is launched only when this activity has "start", and the fields are
     * then cleared. This activity finishes in both cases, so activities without "start" keep
     * closing until one that has it is resumed.
     */
    protected void onResume() {
        if (restartKey != null || restartTab != null) {
            boolean appStarted = mActivity.getIntent().getBooleanExtra("start", false);

            if (appStarted) {
	            Intent i;
				if (restartType.equals("List")) {
				    i = getShowListIntent(restartTab, restartKey);
				} else if (restartType.equals("Map")) {
					i = getShowOnTheMapIntent(null);
				} else if (restartType.equals("ListGrid") || restartType.equals("List:Grid")){
				    i = getShowGridIntent(restartTab, restartKey);
				} else if (restartType.equals("ListMetro") || restartType.equals("List:Metro")) {
					i = getShowHorizontalListIntent(restartTab, restartKey);
				} else {
					i = getShowListIntent(restartTab, restartKey);
				}
				
				i.putExtra("start", true);
		        mActivity.startActivity(i);	        

	        	restartKey = null;
	        	restartTab = null;
	        	restartType = null;
            }
        	
        	mActivity.finish();	        	
        }

        // The first run is 60 s after resume and then every 60 s on the Timer thread. The callback
        // path and the directly returned configuration both reach the handler on the UI thread,
        // and the drawer style updates the fragment's badges instead of the tab bar's.
        if (updateTabsUITimer == null) {
        	updateTabsUITimer = new Timer();
        	updateTabsUITimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					BaseAppHelper.ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {
		                
		                @Override
		                public void onResult(ApplicationConfiguration ac) {
		                	// Skips the update once the activity is finishing, because the badge
		                	// views are going away.
		                	if (!mActivity.isFinishing()) {
		                		if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
		                			updateNotificationCountsInTab(ac, true);
		                		} else {
		                			updateNotificationCountsInTab(ac, false);
		                		}
		                	}
		                }
		            };
		            
		            final ApplicationConfiguration configuration = getApplicationConfiguration(handler);
		            if (configuration != null) {
		        		Utils.disableThreadPolicy();
        				mActivity.runOnUiThread(new Runnable() {
        					
        					@Override
        					public void run() {
        						handler.onResult(configuration);
        					}
        				});		                
		            }
				}
			}, 60000, 60000);
        }
        

        // The connection ignores the binder; under BIND_AUTO_CREATE the binding itself keeps
        // NotificationService created until onPause unbinds it. The splash screen does not bind,
        // and binding failures are swallowed.
        if (!(mActivity instanceof SplashScreenActivity)) {
        	Intent intent = new Intent(mActivity, NotificationService.class);
        	notificationServiceConnection = new ServiceConnection() {

            	@Override
            	public void onServiceConnected(ComponentName name, IBinder service) {
            	}

            	@Override
            	public void onServiceDisconnected(ComponentName name) {
            	}    		
        	};
        	
        	try {
        		mActivity.bindService(intent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
        	} catch (Exception e) {
        		
        	}        	
        }

    }

    
    protected void onStart() {
    }

    /**
     * Clearing the timer lets the next onResume schedule a fresh one. unbindService throws if the
     * connection is not registered, and the catch absorbs that.
     */
    protected void onPause() {
        if (updateTabsUITimer != null) {
        	updateTabsUITimer.cancel();
        	updateTabsUITimer = null;
        }
        
        try {
            if (notificationServiceConnection != null) {
                mActivity.unbindService(notificationServiceConnection);
                notificationServiceConnection = null;
            }
        } catch (Exception e) {
        }        
    }

     
    /**
     * Starts the list screen on top of the current activity, which stays open.
     */
    protected void showList(String tabKey, String key) {
		
		    mActivity.startActivity(getShowListIntent(tabKey, key));
		
    }
    
    
    
    /**
     * The "category" extra marks a plain list; getShowGridIntent uses "grid" and
     * getShowHorizontalListIntent uses "horizontal". onBackPressed reads category, grid and tab to
     * tell a root screen from a nested one.
     */
    private Intent getShowListIntent(String tabKey, String key) {
        Intent i = new Intent(mActivity, ListViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("category", key);
        i.putExtra("tab", tabKey);

        return i;	
    }
    
    
    
    protected void showOnTheMap(String tabKey,String key) {
        mActivity.startActivity(getShowOnTheMapIntent(key));
    }

    /**
     * Picks the map activity by name at run time: one class when the lower-cased manufacturer
     * equals App.AMAZON, another otherwise. The result carries the item key as "itemId", or is
     * null when the chosen class cannot be loaded.
     */
    private Intent getShowOnTheMapIntent(String key) {
        try {
        	Intent i;
        	if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
        		i = new Intent(mActivity, Class.forName("com.talreria.core.MapActivityForKindle"));
        	} else {
            	i  = new Intent(mActivity, Class.forName("com.talreria.core.MapViewFragmentActivity"));
        	}
            i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.putExtra("itemId", key);
            return i;
        } catch (ClassNotFoundException e) {
        	Log.e(TAG, "Unable to find MapViewActivity class", e);
        }
        
        return null;
    }

    /**
     * Uses the same manufacturer-based class choice as getShowOnTheMapIntent, but passes a
     * "listId" and starts the activity itself, logging if the class cannot be loaded.
     */
    protected void showListOnTheMap(String tabKey,String listId) {
        try {
        	Intent i;
        	if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
        		i = new Intent(mActivity, Class.forName("com.talreria.core.MapActivityForKindle"));
        	} else {
        		i = new Intent(mActivity, Class.forName("com.talreria.core.MapViewFragmentActivity"));            	
        	}
            i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.putExtra("listId", listId);
            mActivity.startActivity(i);
        } catch (ClassNotFoundException e) {
        	Log.e(TAG, "Unable to find MapViewActivity class", e);
        }        
    }

    /**
     * Restores the previous tab's resting look (not pressed, clickable, normal title colour,
     * normal background and its normal icon, loaded asynchronously), then highlights the new tab
     * through setCurrentTab.
     */
    public void changeCurrentTab(ApplicationConfiguration ac, TabConfiguration selectedTab) {
    	if (currentTabButton != null) {
    		TabConfiguration tabConfiguration = (TabConfiguration) currentTabButton.getTag();
    		
	        currentTabButton.setPressed(false);
	        currentTabButton.setClickable(true);
	
	        int textColor = Utils.getColorValue(tabConfiguration.getTitleColor());
	        currentTabButton.setTextColor(textColor);
	        currentTabButton.setBackgroundDrawable(getTabButtonsDrawable(ac));
	    
	        final int tabIconSize = getTabIconSize();
	        // The button is kept here: setCurrentTab reassigns the field before the icon loads
	        final TextView previousTabButton = currentTabButton;
	        Utils.setDrawable(tabConfiguration.getIcon(), tabIconSize, tabIconSize, new Utils.Action() {
				@Override
				public void action(final Drawable icon) {
					Utils.disableThreadPolicy();
    				mActivity.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						fastAction(icon);
    					}
    				});
				}
				
				@Override
				public void fastAction(Drawable icon) {
        			if (icon != null) {
                        icon.setBounds(0, 0,  tabIconSize, tabIconSize);
                        previousTabButton.setCompoundDrawables(null, icon, null, null);
                    }					
				}
			});
    	}
    	
        setCurrentTab(ac, selectedTab);
    }

    
    /**
     * Finds the tab view whose tag equals selectedTab and gives it the highlight colour, the
     * active background and, when configured, the highlight icon, then centres it in the scroller.
     * When no view matches, only the arrows are updated.
     */
    public void setCurrentTab(final ApplicationConfiguration ac, final TabConfiguration selectedTab) {
        currentTabButton = (TextView) mActivity.findViewById(R.id.tabsContent).findViewWithTag(selectedTab);
        if (currentTabButton != null) {
	        currentTabButton.setPressed(true);
	        currentTabButton.setClickable(false);
	        int textColor = Utils.getColorValue(selectedTab.getTitleHighlightColor());
	        currentTabButton.setTextColor(textColor);
	        currentTabButton.setBackgroundDrawable(getActiveTabButtonsDrawable(ac));
	
	        if (!Utils.isEmpty(selectedTab.getIconHighlight())) {
	            final int tabIconSize = getTabIconSize();
	            // The button is kept here: a later tab change reassigns the field before the icon loads
	            final TextView selectedTabButton = currentTabButton;
	            Utils.setDrawable(selectedTab.getIconHighlight(), tabIconSize, tabIconSize, new Utils.Action() {
					@Override
					public void action(final Drawable icon) {
						Utils.disableThreadPolicy();
	    			
	    				mActivity.runOnUiThread(new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						fastAction(icon);
	    					}
	    				});
					}
					
					@Override
					public void fastAction(Drawable icon) {
						if (icon != null) {
							icon.setBounds(0, 0,  tabIconSize, tabIconSize);
							selectedTabButton.setCompoundDrawables(null, icon, null, null);
	                    }					
					}
				});
	            
	        }
	        
	        // The scroll runs 100 ms later on the UI thread and reads currentTabButton at that
	        // time. The offset is left − (scroller width/2 − button width/2): left 600, scroller
	        // 480 and button 120 give 600 − (240 − 60) = 420. HorizontalScrollView clamps scrollTo
	        // to its range.
	        if (mActivity.findViewById(R.id.tabsScroll)!= null) {
	        	TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						Utils.disableThreadPolicy();
        				mActivity.runOnUiThread(new Runnable() {
        					
        					@Override
        					public void run() {
        			       		HorizontalScrollView hs = (HorizontalScrollView)mActivity.findViewById(R.id.tabsScroll);
        		                hs.scrollTo(currentTabButton.getLeft() - (hs.getWidth() / 2 - currentTabButton.getWidth() / 2), 0);
        		                processTabArrows();							
        					}
        				});
					}
				};
	        	
	        	Timer timer = new Timer();
	        	timer.schedule(task, 100);	        	
	        }

        } else {
            processTabArrows();
        }
    }
    
    
    /**
     * Starts the grid screen on top of the current activity, which stays open.
     */
    protected void showGrid(String tabKey,String key) {
    	mActivity.startActivity(getShowGridIntent(tabKey, key));
    }
    
    /**
     * Starts the horizontal list screen on top of the current activity, which stays open.
     */
    protected void showHorizontalList(String tabKey, String key) {
    	mActivity.startActivity(getShowHorizontalListIntent(tabKey, key));
    }
    
    private Intent getShowGridIntent(String tabKey, String key) {
	        Intent i = new Intent(mActivity, ListViewActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);        
	        i.putExtra("grid", key);
	        i.putExtra("tab", tabKey);
	        return i;    	
    }	
    
    private Intent getShowHorizontalListIntent(String tabKey, String key) {
		Intent i = new Intent(mActivity, ListViewActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);        
		i.putExtra("horizontal", key);
		i.putExtra("tab", tabKey);
		return i;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    /**
     * On a root screen (no category, grid or tab extra, and not a search), asks before closing;
     * "Yes" finishes and "No" only dismisses. From any other screen it starts ListViewActivity
     * with "start" and no key extras, then finishes. That screen matches the root case, so
     * pressing back there asks.
     */
    public void onBackPressed() {
        String category = mActivity.getIntent().getStringExtra("category");
        String grid = mActivity.getIntent().getStringExtra("grid");
        String tab = mActivity.getIntent().getStringExtra("tab");
        if (!Intent.ACTION_SEARCH.equals(mActivity.getIntent().getAction()) && category == null && grid == null && tab == null) {
            Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mActivity.getResources().getString(R.string.alertCloseWindow)).setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mActivity.finish();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
            builder.show();
        } else {
            Intent i = new Intent(mActivity, ListViewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.putExtra("start", true);
            mActivity.startActivity(i);
            mActivity.finish();
        }
    }

    /**
     * Reports the action through notifyDfmp before parsing, so unrecognised URLs are reported too.
     * It returns false for Redirect, InBrowserUrlRedirect and unknown actions, and true otherwise.
     * Branches test prefixes in order, so "Passkey/Add/" must stay ahead of the bare "Passkey",
     * and "ContentList/" ahead of "Content/".
     */
    public boolean doAction(String categoryKey, String tabKey, String actionUrl) {
		String sessionId = getSessionId(false);
		BaseAppHelper.getResourceManager().notifyDfmp(sessionId, tabKey, categoryKey, actionUrl);
    	
        Log.i("Action URL",actionUrl);
    	String dfmp = "dfmp://";
    	int i = dfmp.length();

        if (actionUrl.startsWith("dfmp")) {
            dfmp = actionUrl.substring(0, actionUrl.indexOf("://") + 3);
            i = dfmp.length();
        }

    	if (actionUrl.startsWith("tel:")) {
    		// Only numbers longer than 13 characters in total are dialled: "tel:5551234567" (14)
    		// dials, while "tel:911" is ignored.
    		if (actionUrl.length() > 13) {
    		    Utils.callPhoneNumber(mActivity, Uri.parse(actionUrl));
    		}
    	} else if (actionUrl.startsWith(dfmp + "Dial/")) {
    		String phoneNumber = actionUrl.substring(i += 5);
            Utils.callPhoneNumber(mActivity, Uri.parse("tel:" + phoneNumber));
    	} else if (actionUrl.startsWith(dfmp + "Email/")) {
    		String params = actionUrl.substring(i += 6);
    		String to = null;
        	String subject = null;
        	String body = null;
        	for (String param : params.split("&")) {
        		// Each &-separated pair is key=value; a pair without "=" (or no parameters at
        		// all) is skipped. Keys other than to, body and subject are ignored.
        		int index = param.indexOf("=");
        		if (index < 0) continue;
            	String key = param.substring(0, index);
            	String value = param.substring(index + 1);

            	if ("to".equals(key)) {
            		to = URLDecoder.decode(value);
            	} else if ("body".equals(key)) {
            		body = URLDecoder.decode(value);
            	} else if ("subject".equals(key)) {
            		subject = URLDecoder.decode(value);
            	}
        	}
        	
    		Utils.sendEmail(mActivity, to, subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
    	} else if (actionUrl.startsWith(dfmp + "SMS/")) {
    		String params = actionUrl.substring(i += 4);
    		String to = null;
        	String body = null;
        	for (String param : params.split("&")) {
        		// Same pair rule as the Email branch, and only to and body are read.
        		int index = param.indexOf("=");
        		if (index < 0) continue;
            	String key = param.substring(0, index);
            	String value = param.substring(index + 1);

            	if ("to".equals(key)) {
            		to = URLDecoder.decode(value);
            	} else if ("body".equals(key)) {
            		body = URLDecoder.decode(value);
            	}
        	}
        	
    		Utils.sendSMS(mActivity, to, body);    		
    	} else if (actionUrl.startsWith("sms:")) {
            // The plain "sms:" scheme sends everything after the four-character prefix as the
            // number, with no body.
            String phoneNumber = actionUrl.substring(4);
            Utils.sendSMS(mActivity, phoneNumber, null);
    	} else if (actionUrl.startsWith(dfmp + "Download/")) {
            String url = actionUrl.substring(i += 9);
            download(url);
    	} else if (actionUrl.startsWith(dfmp + "Browser/")) {
            String url = actionUrl.substring(i+= 8);
    		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		mActivity.startActivity(myIntent);
    	} else if (actionUrl.startsWith(dfmp + "Redirect/")) {	   	    	
    	    // Both redirect actions return false without acting, leaving the redirect to the
    	    // caller.
    	    return false;
    	} else if (actionUrl.startsWith(dfmp + "InBrowserUrlRedirect/")) {
            return false;
    	} else if (actionUrl.startsWith(dfmp + "ContentList/")) {
			String key = actionUrl.substring(i+=12);
    		showList(null, key);
    	} else if (actionUrl.startsWith(dfmp + "PushTag/")) {
    		String useractionurl = actionUrl.substring(i+=8);
    		useractionurl = useractionurl.substring(useractionurl.indexOf("Change?")+7);
    		
    		try {
            	BaseAppHelper.getResourceManager().sendPushTags(useractionurl, getInstanceId());
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	} else if (actionUrl.startsWith(dfmp + "Content/")) {
			// Content/ and Item/ both open the entry screen with the rest of the URL as its id.
			String id = actionUrl.substring(i+=8);
			showEntry(id);
    	} else if (actionUrl.startsWith(dfmp + "Item/")) {
			String id = actionUrl.substring(i+=5);
			showEntry(id);
    	} else if (actionUrl.startsWith(dfmp + "Map/")) {
    		this.showOnTheMap(null,actionUrl.substring(i+=4));
    	} else if (actionUrl.startsWith(dfmp + "MapList/")) {
			String id = actionUrl.substring(i+=8);
    		this.showListOnTheMap(null,id);
    	} else if (actionUrl.startsWith(dfmp + "Search")) {
    		// A bare "Search" or "Search/" opens the system search UI. Anything longer passes the
    		// text after "Search/" as "query" to a search-action intent, whose target class
    		// changes on tablets.
    		if (actionUrl.equals(dfmp + "Search") || actionUrl.equals(dfmp + "Search/")) {
    			mActivity.onSearchRequested();
    		} else {
	    		String query = actionUrl.substring(i+=7);
		        Intent searchIntent = new Intent(mActivity, FragmentTabsPager.class);

		        if(App.getDeviceFeatures().isTablet()){
		        	searchIntent = new Intent(mActivity, TabletFragmentTabsPager.class);
		        }	
		        if(App.getDeviceFeatures().isTablet()){
		        	searchIntent = new Intent(mActivity, TabletFragmentTabsPager.class);			    	        		
		        }	
		        
		        searchIntent.setAction(Intent.ACTION_SEARCH);
		        searchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        searchIntent.putExtra("query", query);
		        mActivity.startActivity(searchIntent);
    		}
    	} else if (actionUrl.startsWith(dfmp + "Rate")) {
    		// Rate and Bookmark simulate a click on the matching button, so onClick's id checks
    		// handle them; Bookmark uses the ContentHeader tagged on that button.
    		this.onClick(mActivity.findViewById(R.id.rateButton));
    	} else if (actionUrl.startsWith(dfmp + "PhotoShare/")) {
			Intent intent = new Intent(mActivity.getApplicationContext(),ImageThumbnailsActivity.class);
			mActivity.startActivity(new Intent(intent));
		} else if (actionUrl.startsWith(dfmp + "Bookmark")) {
    		this.onClick(mActivity.findViewById(R.id.setBookmarkButton));
    	} else if (actionUrl.startsWith(dfmp + "Note")) {
    		Intent intent = new Intent(mActivity, EditNotesActivity.class);
            intent.putExtra("note", new Note());
            mActivity.startActivity(intent);
    	} else if (actionUrl.startsWith(dfmp + "Calendar/Add/")) {
    		Date beginDate;
    		Date endDate;

    		// Decodes the whole URL, then reads each field from after "key=" up to the next "&".
    		// So start, end and location must each be followed by "&", and title, read to the end
    		// of the string, must come last: "start=S&end=E&location=L&title=T". A ParseException
    		// leaves the remaining times unset but still shows the chooser.
    		String decodedUrl = URLDecoder.decode(actionUrl);

    		int startIndex = decodedUrl.indexOf("start=") + 6;
    		int endIndex = decodedUrl.indexOf("&", startIndex);

    		int end2Index = decodedUrl.indexOf("end=") + 4;
    		int end2IndexAfter = decodedUrl.indexOf("&", end2Index);

    		int locationIndex = decodedUrl.indexOf("location=") + 9;
    		int locationIndexAfter = decodedUrl.indexOf("&", locationIndex);

    		int titleIndex = decodedUrl.indexOf("title=") + 6;

    		Intent intent = new Intent(Intent.ACTION_EDIT);
    		intent.setType("vnd.android.cursor.item/event");
    		try {
    			String start = decodedUrl.substring(startIndex, endIndex);
    			beginDate = Utils.parseDate(start);
        		intent.putExtra("beginTime", beginDate.getTime());

    			String end = decodedUrl.substring(end2Index, end2IndexAfter);
    			endDate = Utils.parseDate(end);
    			intent.putExtra("endTime", endDate.getTime());
    		} catch (ParseException e) {
    		}

    		intent.putExtra("title", decodedUrl.substring(titleIndex));
    		intent.putExtra("eventLocation", decodedUrl.substring(locationIndex, locationIndexAfter));
    		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.addToCalendar)));
		} else if (actionUrl.startsWith(dfmp + "Passkey/Add/")) {
    		// Whether the key existed is checked before saving, so the toast can say "already
    		// added"; isHidden and isSwappable are read after savePasskey has run.
    		String key = actionUrl.substring(i+=12);
			Passkey p = new Passkey();
			p.setKey(key);
			boolean alreadyAdded = PasskeysManager.getInstance().havePasskey(key);
	        PasskeysManager.getInstance().savePasskey(p);
	        
            if (!p.isHidden()) {
            	if(alreadyAdded) {
            		Toast.makeText(mActivity,mActivity.getString(R.string.passkeyAlreadyAdded,getPasskeyLabel().toLowerCase()), Toast.LENGTH_LONG).show();
            	} else {
	            	Toast.makeText(mActivity, p.isSwappable() ? mActivity.getString(R.string.passkeySwapped,getPasskeyLabel()) : mActivity.getString(R.string.passkeyAdded,getPasskeyLabel()), Toast.LENGTH_LONG).show();
            	}
            }
            
            // A hidden passkey restarts the list screen only from the configuration callback, and
            // the returned value is not used. A visible one restarts it at once.
            if (p.isHidden()) {
	        	getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
	
					@Override
					public void onResult(ApplicationConfiguration ac) {
	    	            Intent i = new Intent(mActivity, ListViewActivity.class);
	    			    mActivity.startActivity(i);
	    			    mActivity.finish();
					}
	        	}, true);
            } else {
	            Intent intent = new Intent(mActivity, ListViewActivity.class);
			    mActivity.startActivity(intent);
			    mActivity.finish();            	
            }
	        
    	} else if (actionUrl.startsWith(dfmp + "Passkey")) {
	        Intent intent = new Intent(mActivity,EditPasskeyActivity.class);
	        intent.putExtra("passkey", new Passkey());
	        mActivity.startActivity(intent);
	    }  else if (actionUrl.startsWith(dfmp + "EmbeddedVideo/")) {
	        // "EmbeddedVideo/" is 14 characters; the rest of the URL is opened with ACTION_VIEW.
	        String url = actionUrl.substring(i+=14);
	        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}  else if (actionUrl.startsWith(dfmp + "Briefcase")) {
			// Opens the options menu panel with a soft-left key-down event.
			mActivity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN,  
		            KeyEvent.KEYCODE_SOFT_LEFT)); 
        } else if (actionUrl.startsWith(dfmp + "GameTotalBlast")
                || actionUrl.startsWith(dfmp + "GameEmeraldFalls")
                || actionUrl.startsWith(dfmp + "GameWildHuskies")) {
        	// These three game actions start one activity looked up by name in a new task, and do
        	// nothing when the class cannot be found.
        	Class clazz = Utils.stringToClass("com.talreria.core.UnityGameActivity");
            if(clazz!=null){
                Intent intent = new Intent(mActivity, clazz);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }
		}  else if (actionUrl.startsWith(dfmp + "GameRoulette")) {
			// Each remaining game action loads an activity class by name from another package; any
			// failure is printed and nothing starts.
			try {
				Class clazz = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent intent = new Intent(mActivity, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(intent);
			} catch (Exception e){
			 e.printStackTrace();
			}
           
        } else if (actionUrl.startsWith(dfmp + "GameIAPRoulette")) {
            try {
            	Class clazz = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
            	Intent intent = new Intent(mActivity, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(intent);
            } catch (Exception e) {
				e.printStackTrace();
			}
        } else if (actionUrl.startsWith(dfmp + "GameVideoPoker")) {
            try{
            	Class clazz = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
            	Intent intent = new Intent(mActivity, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(intent);
            } catch (Exception e) {
				e.printStackTrace();
			}
        } else if (actionUrl.startsWith(dfmp + "GameBlackJack")) {
        	try {
            	Class clazz = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
            	Intent intent = new Intent(mActivity, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(intent);
            } catch (Exception e) {
				e.printStackTrace();
			}
        } else if (actionUrl.startsWith(dfmp + "GameIAPVideoPoker")) {
        	try {
            	Class clazz = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
            	Intent intent = new Intent(mActivity, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(intent);
            } catch (Exception e) {
				e.printStackTrace();
			}
        } else if (actionUrl.startsWith(dfmp + "GameIAPBlackJack")) {
        	try {
            	Class clazz = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
            	Intent intent = new Intent(mActivity, clazz);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(intent);
            } catch (Exception e) {
				e.printStackTrace();
			}
        } else {
        // unknown action
    		return false;
    	}
    	return true;
    }
    
    /**
     * A stored copy with a newer version is deleted and treated as absent, and an absent file is
     * queued for download. The dialog then says "queued" if a download was started and "already
     * downloaded" if a current copy exists. "View" opens the documents section of the tools
     * screen.
     */
    private void download(final String url) {
        DownloadManager dm = DownloadManager.getInstance(mActivity);
        DownloadedFile df = dm.getDownloadedFile(url);
        
        if (df != null && dm.isUpdatedVersionExists(df)) {
            dm.removeFile(df);
            df = null;
        }

        if (df == null){
            dm.downloadAndSave(url);
        }
        
        Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(df == null ? R.string.item_queued : R.string.item_already_downloaded)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mActivity, ToolsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.putExtra("toolsActionParam", "Documents");
                    mActivity.startActivity(intent);
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Opens the entry screen with the id as "entryId", on top of the current activity.
     */
    public void showEntry(String id) {
        Intent entryViewIntent = new Intent(mActivity, EntryViewActivity.class);
        entryViewIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        entryViewIntent.putExtra("entryId", id);
        mActivity.startActivity(entryViewIntent);
    }

    public void updateFunctionButtons(final ApplicationConfiguration ac) {
        final TextView primary = (TextView) mActivity.findViewById(R.id.primaryFunctionButton);
        final TextView secondary = (TextView) mActivity.findViewById(R.id.secondaryFunctionButton);
        final Button offlineButton = (Button) mActivity.findViewById(R.id.offlineButton);

		if (BaseAppHelper.getResourceManager().isNetworkUnreachable()) {
			primary.setVisibility(View.GONE);
			secondary.setVisibility(View.GONE);
			offlineButton.setVisibility(View.VISIBLE);
	        
			offlineButton.setOnClickListener(this);
			offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		} else {
			primary.setVisibility(View.VISIBLE);
			secondary.setVisibility(View.VISIBLE);
			offlineButton.setVisibility(View.GONE);
        	
	        final int buttonIconSize = Utils.dpToScaledPixels(mActivity, 28);

	        float textSize;
	        float maxTextWidth;
	        float currentTextWidth;
	        
	        if (!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())) {
	            Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), buttonIconSize, buttonIconSize, new Utils.Action() {
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
	    				mActivity.runOnUiThread(new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						fastAction(d);
	    					}
	    				});						
					}
					
					@Override
					public void fastAction(Drawable d) {
						if (d != null) {
							d.setBounds(0, 0,  buttonIconSize, buttonIconSize);
			                primary.setCompoundDrawables(null, d, null, null);
	                    }
					}
				});
	        } else if (!Utils.isEmpty(ac.getPrimaryFunctionLabel())) {
                primary.setText(ac.getPrimaryFunctionLabel());

                // Labels start at 16 dip and shrink by 0.5 until they measure at most 32 dp in
                // pixels. At density 1, a label measuring 48 px at 16 dip needs about 48×s/16 ≤
                // 32, so the loop stops at 10.5.
                maxTextWidth = Utils.dpToScaledPixels(mActivity, 32);

                textSize = 16;

                primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                currentTextWidth = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());

                while (currentTextWidth > maxTextWidth) {
                    textSize -= 0.5f;
                    primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    currentTextWidth = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
                }	        	
	        } else {
	            Drawable drawable = mActivity.getResources().getDrawable(R.drawable.search);
	            drawable.setBounds(0, 0, buttonIconSize, buttonIconSize);
	            primary.setCompoundDrawables(null, drawable, null, null);
	            primary.setText("");	            
	        }

	        if (!Utils.isEmpty(ac.getPrimaryFunctionUrl())) {
	            primary.setTag(ac.getPrimaryFunctionUrl());
	        } else {
	            final String dfmpCode = "dfmp://";
	            String url = dfmpCode + "Search";
	            primary.setTag(url);
	        }

	        primary.setOnClickListener(this);
	        primary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));

	        
	        if (BaseAppHelper.getResourceManager().isOffline()) {
	            primary.setVisibility(View.GONE);
	            secondary.setVisibility(View.GONE);
	            offlineButton.setVisibility(View.VISIBLE);
	            offlineButton.setOnClickListener(this);
	            offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
	        }
	        
	        
	        if (!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())) {
	            Utils.setDrawable(ac.getSecondaryFunctionImageSrc(), buttonIconSize, buttonIconSize, new Utils.Action() {

					@Override
					public void action(final Drawable d) {
				        Utils.disableThreadPolicy();
	    				mActivity.runOnUiThread(new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						fastAction(d);
	    					}
	    				});
					}
					
					@Override
					public void fastAction(Drawable d) {
						if (d != null) {
							d.setBounds(0, 0,  buttonIconSize, buttonIconSize);
							secondary.setCompoundDrawables(null, d, null, null);
	                    }
					}
				});
	        } else if (!Utils.isEmpty(ac.getSecondaryFunctionLabel())) {
	            secondary.setText(ac.getSecondaryFunctionLabel());

	            maxTextWidth = Utils.dpToScaledPixels(mActivity, 32);

	            textSize = 16;

	            secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	            currentTextWidth = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());

	            while (currentTextWidth > maxTextWidth) {
	                textSize -= 0.5f;
	                secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	                currentTextWidth = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
	            }
	        } else {
	            // With neither image nor label, the secondary button is hidden but still gets a
	            // tag and listener below.
	            secondary.setVisibility(View.GONE);
	        }

	        if (!Utils.isEmpty(ac.getSecondaryFunctionUrl())) {
	            secondary.setTag(ac.getSecondaryFunctionUrl());
	        } else {
	            final String dfmpCode = "dfmp://";
	            String url = dfmpCode + "Search";
	            secondary.setTag(url);
	        }

	        secondary.setOnClickListener(this);
	        secondary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		}
    }

    public String getServiceUrl() {
        return baseAppHelper.getServiceUrl();
    }
    
    public String getSessionId(boolean refresh) {
        return baseAppHelper.getSessionId(refresh);
    }

    /**
     * Passes on any exception from BaseAppHelper; doAction's PushTag branch catches it.
     */
    public String getInstanceId() throws Exception {
        return baseAppHelper.getInstanceId();
    }

	/**
	 * The key stored here is used only when a view tagged with an action URL is clicked, as the
	 * category passed to doAction.
	 */
	public void setCurrentCategoryKey(final String currentCategoryKey) {
		this.currentCategoryKey = currentCategoryKey;
	}
 
}
