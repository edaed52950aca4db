package com.talreria.core;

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

/**
 * The old-UI list screen: header, tabs (or the tab drawer), the tab's category buttons, the
 * function buttons and the headers of one category. The category comes from the "category",
 * "grid" or "horizontal" extra, else it is the first of the tab; the tab comes from the "tab"
 * extra, else it is the one holding the category, else the first.
 */
public class ListViewActivity extends BaseAppActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "ListViewActivity";
	public static final String TAB_PARAM = "tab";
	public static final String CATEGORY_PARAM = "category";
	public static final String GRID_PARAM = "grid";
	public static final String HORIZONTAL_PARAM = "horizontal";

	private ArrayAdapter<ContentHeader> headersAdapter;
	/**
	 * The category list whose headers are shown, and its key.
	 */
	private CategoryContentList shownList;
	private String shownCategoryKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view);
		headersAdapter = new ArrayAdapter<ContentHeader>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ContentHeader header = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(header.getTitle());
				((TextView) view.findViewById(android.R.id.text2)).setText(header.getSummary());
				return view;
			}
		};
		ListView headersList = (ListView) findViewById(R.id.headersList);
		headersList.setAdapter(headersAdapter);
		headersList.setOnItemClickListener(this);

		// A cached configuration is applied at once; the fresh one follows through initUI.
		ApplicationConfiguration cachedApplicationConfiguration = getApplicationConfiguration();
		if (cachedApplicationConfiguration != null) {
			initUI(cachedApplicationConfiguration);
		}
		getBaseAppActivityHelper().onStart();
	}

	@Override
	public void initUI(ApplicationConfiguration appConfig) {
		try {
			initBaseUI(appConfig);
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(appConfig));
			getBaseAppActivityHelper().initTabsUI(appConfig);
			getBaseAppActivityHelper().updateFunctionButtons(appConfig);
			LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
			categoriesContainer.setBackgroundColor(Utils.getColorValue(appConfig.getBackgroundColor()));
			init(appConfig);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	private void init(ApplicationConfiguration appConfig) throws Exception {
		String category = getIntent().getStringExtra(CATEGORY_PARAM);
		if (category == null) {
			category = getIntent().getStringExtra(GRID_PARAM);
		}
		if (category == null) {
			category = getIntent().getStringExtra(HORIZONTAL_PARAM);
		}
		String selectedTabKey = getIntent().getStringExtra(TAB_PARAM);

		TabConfiguration selectedTab = null;
		for (TabConfiguration tab : appConfig.getTabs()) {
			if (selectedTabKey != null ? tab.getKey().equals(selectedTabKey) : holdsCategory(tab, category)) {
				selectedTab = tab;
				break;
			}
		}
		// A category no tab holds (a pushed list, say) is shown under the first tab.
		if (selectedTab == null) {
			selectedTab = appConfig.getTabs().get(0);
		}
		if (category == null) {
			category = selectedTab.getCategories().get(0).getKey();
		}

		App.currentCategoryKey = category;
		getBaseAppActivityHelper().setCurrentCategoryKey(category);
		getBaseAppActivityHelper().initCategoryButtons(appConfig, selectedTab, category);
		getBaseAppActivityHelper().setCurrentTab(appConfig, selectedTab);

		// allow the resource loading to run without the strict thread policy
		Utils.disableThreadPolicy();
		final String categoryKey = category;
		BaseAppHelper.getResourceManager().getCategoryContentList(appConfig, getBaseAppActivityHelper().getSessionId(false), category, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
			@Override
			public void xmlResourceLoaded(final CategoryContentList categoryContentList) {
				if (categoryContentList != null && !isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
							for (CategoryContent categoryContent : categoryContentList.getCategoryContent()) {
								headers.addAll(categoryContent.getHeaders());
							}
							headersAdapter.clear();
							headersAdapter.addAll(headers);
							shownList = categoryContentList;
							shownCategoryKey = categoryKey;
						}
					});
				}
			}
		});
	}

	private static boolean holdsCategory(TabConfiguration tab, String categoryKey) {
		for (CategoryConfiguration cc : tab.getCategories()) {
			if (cc.getKey().equals(categoryKey)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentHeader header = headersAdapter.getItem(position);
		// A header opened from the category list counts as viewed there (the badges).
		header.setViewed(true);
		BaseAppHelper.getResourceManager().saveCategoryContentList(shownCategoryKey, shownList);
		getBaseAppActivityHelper().showEntry(header.getCid());
	}

	/**
	 * Only a screen launched with "start" hands Back to the helper; any other just closes and
	 * shows the screen underneath.
	 */
	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra("start", false)) {
			getBaseAppActivityHelper().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
