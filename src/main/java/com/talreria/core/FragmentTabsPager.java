/*
 * onCreate wires the header list and its click handler, then builds the screen from the cached
 * configuration through initUI; a fresh configuration can call initUI again later. initUI builds
 * the tab strip, picks a tab and a category from the intent, and then shows search results, the
 * map fragment, or headers fetched on a background thread. loadHeadersNow records the shown list
 * and its key on the UI thread, and the click handler reads them to save the viewed flag. The
 * static itemPosition carries the chosen tab from one instance of this screen to the next.
 */
package com.talreria.core;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Phone main screen: header, one button per tab, the selected tab's category buttons and the
 * selected category's headers (or the map for a "Map" category). Search results are shown in the
 * same list.
 */
public class FragmentTabsPager extends MVLBaseAppActivity {
    private static final String TAG = "FragmentTabsPager";
    /**
     * Intent extra holding a tab index; initUI reads it before the "tab" key and the range check.
     */
    public static final String ITEM_POSITION = "ITEM_POSITION";
    public static final String GROUP_POSITION = "GROUP_POSITION";
    /**
     * Fragment-manager tag that showMap looks up before adding a map.
     */
    static final String MAP_FRAGMENT = "MAP_FRAGMENT";
    /**
     * The last selected tab position.
     */
    public static int itemPosition;

    /**
     * Backs the header list for both category headers and search results; showHeaders replaces its
     * contents.
     */
    private ArrayAdapter<ContentHeader> headersAdapter;
    /**
     * The category list whose headers are shown (none for search results) and its key.
     */
    private CategoryContentList shownList;
    private String shownCategoryKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabs_pager);

        ListView headersList = (ListView) findViewById(R.id.headersList);
        // android.R.id.text1 is the field the base ArrayAdapter fills with the item's toString;
        // getView overwrites it with the title and fills text2 with the summary.
        headersAdapter = new ArrayAdapter<ContentHeader>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or recycles the two-line row, so only the texts need
                // setting here.
                View view = super.getView(position, convertView, parent);
                ContentHeader header = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(header.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(header.getSummary());
                return view;
            }
        };
        headersList.setAdapter(headersAdapter);
        headersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentHeader header = headersAdapter.getItem(position);
                // A header opened from a category list counts as viewed there (the badges).
                if (shownList != null) {
                    // The header is the same object held inside shownList, because loadHeadersNow
                    // adds the list's own headers. Setting the flag therefore changes shownList,
                    // and saving the whole list under its key keeps the flag.
                    header.setViewed(true);
                    BaseAppHelper.getResourceManager().saveCategoryContentList(shownCategoryKey, shownList);
                }
                // The entry is opened by the header's cid, whether it came from a category or from
                // a search.
                getBaseAppActivityHelper().showEntry(header.getCid());
            }
        });

        // A cached configuration is shown at once; the fresh one comes back through initUI.
        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        // Null when nothing is cached yet; the screen then stays empty until the fresh
        // configuration arrives.
        if (applicationConfiguration != null) {
            try {
                initUI(applicationConfiguration);
            } catch (Exception e) {
                Log.e(TAG, "initUI", e);
            }
        }

        // The tools screen is opened on top once this screen has been set up.
        if (getIntent().getBooleanExtra(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE, false)) {
            startActivity(new Intent(this, ToolsFragmentActivity.class));
        }
    }

    /**
     * Must not call getApplicationConfiguration(): that hands the fresh configuration back here.
     */
    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        BaseAppActivityFragmentHelper helper = getBaseAppActivityHelper();
        // Runs before the tab check, so the header appears even when the configuration has no
        // tabs.
        helper.initBaseUI(applicationConfiguration);
        List<TabConfiguration> tabs = applicationConfiguration.getTabs();
        if (tabs == null || tabs.isEmpty()) {
            // With no tabs, the strip and lists are left as they were.
            return;
        }
        initTabs(applicationConfiguration, tabs);

        Intent intent = getIntent();
        // The intent's index wins; without it the last position from any instance of this screen
        // is reused.
        int position = intent.getIntExtra(ITEM_POSITION, itemPosition);
        String tabKey = intent.getStringExtra("tab");
        // The loop never breaks, so with duplicate keys the last match wins: keys [a, b, a] and
        // "a" give position 2.
        for (int i = 0; tabKey != null && i < tabs.size(); i++) {
            if (tabKey.equals(tabs.get(i).getKey())) {
                position = i;
            }
        }
        // Catches a stale index, for example an itemPosition of 4 after the configuration shrinks
        // to three tabs, which gives 0.
        if (position < 0 || position >= tabs.size()) {
            position = 0;
        }
        // Written back so the next instance opens on the same tab.
        itemPosition = position;
        TabConfiguration tab = tabs.get(position);

        boolean isSearch = Intent.ACTION_SEARCH.equals(intent.getAction());
        boolean isMap = intent.getBooleanExtra("isMap", false);
        String categoryKey;
        if (isSearch) {
            // A search belongs to no category, so an empty key goes to the helper.
            categoryKey = "";
        } else if (isMap) {
            // For the map, "tag" is the category key, while "category" is the map item id read
            // further down.
            categoryKey = intent.getStringExtra("tag");
        } else {
            // Precedence is category, orphanKey, entryId, grid, horizontal, then the tab's first
            // category. That last argument is evaluated before firstNonNull runs, so the chosen
            // tab must have at least one category even when an extra is present.
            categoryKey = firstNonNull(intent.getStringExtra("category"), intent.getStringExtra("orphanKey"),
                    intent.getStringExtra("entryId"), intent.getStringExtra("grid"), intent.getStringExtra("horizontal"),
                    tab.getCategories().get(0).getKey());
        }
        helper.initCategoryButtons(applicationConfiguration, tab, categoryKey);
        helper.setCurrentTab(applicationConfiguration, tab);

        // Returns before App.currentCategoryKey is set, so a search keeps the previous value.
        if (isSearch) {
            showHeaders(search(tabs, intent.getStringExtra(SearchManager.QUERY)));
            return;
        }
        // The entry screen passes this key to doAction when a "dfmp" link is tapped.
        App.currentCategoryKey = categoryKey;
        // Null when the key names no configured category, for example an entryId taken as the key.
        CategoryConfiguration category = findCategory(tabs, categoryKey);
        // The type match is case-sensitive, so only "Map" switches to the map.
        if (isMap || (category != null && "Map".equals(category.getType()))) {
            // Only an explicit isMap intent supplies an item id; a "Map"-typed category opens the
            // map with none.
            showMap(isMap ? intent.getStringExtra("category") : null);
        } else {
            loadHeaders(applicationConfiguration, categoryKey);
        }
    }

    /**
     * One R.layout.tab per tab in tabsContent; its tabContent view carries the TabConfiguration
     * (the helper's click, badge and current-tab code read it) and sends clicks to onClick.
     */
    private void initTabs(ApplicationConfiguration applicationConfiguration, List<TabConfiguration> tabs) {
        BaseAppActivityFragmentHelper helper = getBaseAppActivityHelper();
        findViewById(R.id.tabsContainer).setBackgroundColor(helper.getSliderContentBgColor(applicationConfiguration));
        LinearLayout tabsContent = (LinearLayout) findViewById(R.id.tabsContent);
        // Cleared so that a second initUI with the fresh configuration rebuilds the strip instead
        // of adding to it.
        tabsContent.removeAllViews();
        final int iconSize = Utils.dpToScaledPixels(this, 32);
        // Tabs share the screen width minus 22dp, but none is narrower than 56dp. If 22dp is 66 px
        // and 56dp is 168 px, four tabs on 1080 px get 253 px each, while eight get 168 px and the
        // strip outgrows the screen. tabs.size() is never zero here because initUI returns first.
        int width = Math.max(Utils.dpToScaledPixels(this, 56),
                (getResources().getDisplayMetrics().widthPixels - Utils.dpToScaledPixels(this, 22)) / tabs.size());
        for (TabConfiguration tab : tabs) {
            View view = getLayoutInflater().inflate(R.layout.tab, tabsContent, false);
            final TextView tabButton = (TextView) view.findViewById(R.id.tabContent);
            tabButton.setText(tab.getTitle());
            tabButton.setTextColor(Utils.getColorValue(tab.getTitleColor()));
            tabButton.setBackgroundDrawable(helper.getNavigationButtonsDrawable(applicationConfiguration));
            tabButton.setTag(tab);
            tabButton.setOnClickListener(this);
            // Tabs without an icon skip the fetch and show only their title.
            if (!Utils.isEmpty(tab.getIcon())) {
                // action moves to the UI thread and then runs fastAction, so both paths set the
                // icon the same way; a null drawable leaves the tab as it is.
                Utils.setDrawable(tab.getIcon(), iconSize, iconSize, new Utils.Action() {
                    @Override
                    public void action(final Drawable d) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fastAction(d);
                            }
                        });
                    }

                    @Override
                    public void fastAction(Drawable d) {
                        if (d != null) {
                            // setCompoundDrawables draws with the drawable's own bounds, so they
                            // are set to the 32dp square first; the icon sits above the title.
                            d.setBounds(0, 0, iconSize, iconSize);
                            tabButton.setCompoundDrawables(null, d, null, null);
                        }
                    }
                });
            }
            // Fixed width from the calculation above, and full height of the strip.
            view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            tabsContent.addView(view);
        }
        // Badges are updated only after every tab view exists.
        helper.updateNotificationCountsInTab(applicationConfiguration, false);
    }

    /**
     * The list is fetched off the UI thread and shown on it.
     */
    private void loadHeaders(final ApplicationConfiguration applicationConfiguration, final String categoryKey) {
        // Each call starts its own thread; two quick calls both deliver, and whichever callback
        // runs last is shown.
        new Thread() {
            @Override
            public void run() {
                loadHeadersNow(applicationConfiguration, categoryKey);
            }
        }.start();
    }

    private void loadHeadersNow(final ApplicationConfiguration applicationConfiguration, final String categoryKey) {
        try {
            BaseAppHelper.getResourceManager().getCategoryContentList(applicationConfiguration, getSessionId(false), categoryKey,
                    false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                        @Override
                        public void xmlResourceLoaded(final CategoryContentList list) {
                            // The callback can arrive off the UI thread, so all view and field
                            // updates are posted to it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
                                    // A null list still shows an empty list, which clears the
                                    // previous headers.
                                    if (list != null) {
                                        for (CategoryContent content : list.getCategoryContent()) {
                                            headers.addAll(content.getHeaders());
                                        }
                                    }
                                    showHeaders(headers);
                                    // Set together with the shown headers on the UI thread, so the
                                    // click handler marks and saves the list that is on screen.
                                    shownList = list;
                                    shownCategoryKey = categoryKey;
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            // On failure the previous headers stay on screen.
            Log.e(TAG, "loadHeaders", e);
        }
    }

    private void showHeaders(List<ContentHeader> headers) {
        // Replaces rather than adds, so switching categories or searching shows only the new
        // headers.
        headersAdapter.clear();
        headersAdapter.addAll(headers);
        // The list and the map container are shown one at a time.
        findViewById(R.id.headersList).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
    }

    /**
     * The map fragment is added once; a later initUI keeps it.
     */
    private void showMap(String itemId) {
        findViewById(R.id.headersList).setVisibility(View.GONE);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT) == null) {
            MapViewFragmentActivity.MVLMapFragment mapFragment = new MapViewFragmentActivity.MVLMapFragment();
            Bundle arguments = new Bundle();
            arguments.putString("category", itemId);
            arguments.putString("map_list_category", null);
            mapFragment.setArguments(arguments);
            // Allows the add after the state has been saved, for example when a late configuration
            // calls initUI, instead of throwing; such an add can be lost when the screen is
            // restored.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment, MAP_FRAGMENT).commitAllowingStateLoss();
        }
    }

    /**
     * The saved headers of every configured category whose title or summary holds the query,
     * ignoring case.
     */
    private List<ContentHeader> search(List<TabConfiguration> tabs, String query) {
        List<ContentHeader> found = new ArrayList<ContentHeader>();
        if (Utils.isEmpty(query)) {
            // An empty or missing query gives an empty result, so the list is cleared.
            return found;
        }
        // Both the query and each field are lower-cased with the default locale, so the match
        // ignores case the same way on both sides.
        String term = query.toLowerCase(Locale.getDefault());
        for (TabConfiguration tab : tabs) {
            for (CategoryConfiguration category : tab.getCategories()) {
                CategoryContentList list = BaseAppHelper.getResourceManager().loadOldCategoryContentList(category.getKey());
                // Categories with no saved list are skipped.
                if (list == null) {
                    continue;
                }
                for (CategoryContent content : list.getCategoryContent()) {
                    for (ContentHeader header : content.getHeaders()) {
                        if ((header.getTitle() != null && header.getTitle().toLowerCase(Locale.getDefault()).contains(term))
                                || (header.getSummary() != null && header.getSummary().toLowerCase(Locale.getDefault()).contains(term))) {
                            // There is no de-duplication: a header saved under two categories is
                            // listed twice.
                            found.add(header);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the first match in tab order, or null. Every configured category key must be
     * non-null, since equals is called on it.
     */
    private static CategoryConfiguration findCategory(List<TabConfiguration> tabs, String categoryKey) {
        for (TabConfiguration tab : tabs) {
            for (CategoryConfiguration category : tab.getCategories()) {
                if (category.getKey().equals(categoryKey)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Only null is skipped, so an empty string extra still wins. With all values null the result
     * is null.
     */
    private static String firstNonNull(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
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

    /**
     * On a "start" screen Back goes to the helper (back to the start list, or asks before
     * closing).
     */
    @Override
    public void onBackPressed() {
        // The "start" extra marks a screen opened as the first one.
        if (getIntent().getBooleanExtra("start", false)) {
            getBaseAppActivityHelper().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
