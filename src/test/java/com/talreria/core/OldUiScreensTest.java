/*
 * Exercises the older list, drawer and map screens against a TestService that serves a plist
 * configuration with two tabs. Tab "home" holds news, a notification group, and offers; tab "map"
 * holds places, a notification group, and locations, a Map category. setUp serves that
 * configuration, the content lists and a default map item. start records each controller so
 * tearDown can pause it, and tearDown then waits for threads the test spawned so background loads
 * finish before the service closes. The tests cover tab and header rendering, drawer style,
 * offline state, tab and Back navigation, doAction link routing, notification counts, the Kindle
 * map screen and the app rater.
 */
package com.talreria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.tools.AppRater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OldUiScreensTest {
    /**
     * A new service is made in each setUp and closed in tearDown.
     */
    private TestService service;
    /**
     * Every controller made by start, so tearDown can pause each screen this test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test method, so this snapshot holds the threads alive
     * before that test; tearDown waits only for threads outside it.
     */
    private final Set<Thread> threads = Thread.getAllStackTraces().keySet();

    /**
     * The value goes into the XML unescaped, so callers pass only plain text.
     */
    private static String s(String key, String value) {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    /**
     * The title is the upper-cased key, so "news" shows as "NEWS"; the NotificationGroup key is
     * written only when the flag is true.
     */
    private static String category(String key, String type, boolean notificationGroup) {
        return "<dict>" + s("Key", key) + s("Title", key.toUpperCase()) + s("Type", type)
                + (notificationGroup ? "<key>NotificationGroup</key><true/>" : "") + "</dict>";
    }

    /**
     * Each tab turns on DisplayGroupNavigation and wraps the given category dicts in its
     * Categories array.
     */
    private static String tab(String key, String categories) {
        return "<dict>" + s("Key", key) + s("Title", key.toUpperCase())
                + "<key>DisplayGroupNavigation</key><true/><key>Categories</key><array>" + categories + "</array></dict>";
    }

    /** Tabs "home" (news: notification group, offers) and "map" (places, locations: Map). */
    private static String configuration(String tabBarStyle) {
        return TestService.plist("<dict>" + s("ClientName", "Casino") + s("SectionTabBarStyle", tabBarStyle)
                + s("PasskeyLabelText", "Passkey") + s("SecondaryFunctionLabel", "Info") + s("SecondaryFunctionUrl", "dfmp://Content/7")
                + "<key>Tabs</key><array>" + tab("home", category("news", "List", true) + category("offers", "List", false))
                + tab("map", category("places", "List", true) + category("locations", "Map", false)) + "</array></dict>");
    }

    /**
     * Wraps each header's key/value pairs in a dict inside the CategoryContent/Headers nesting the
     * screens read; with no headers the Headers array is empty.
     */
    private static String list(String... headers) {
        StringBuilder body = new StringBuilder();
        for (String header : headers) {
            body.append("<dict>").append(header).append("</dict>");
        }
        return TestService.plist("<dict><key>CategoryContent</key><array><dict><key>Headers</key><array>" + body + "</array></dict></array></dict>");
    }

    /**
     * header("101") gives CID 101, Title "Title 101" and Summary "Summary 101", which the title
     * assertions check.
     */
    private static String header(String cid) {
        return s("CID", cid) + s("Title", "Title " + cid) + s("Summary", "Summary " + cid);
    }

    @Before
    public void setUp() throws Exception {
        TestService.reset();
        service = new TestService();
        service.documents.put("ApplicationConfiguration", configuration("Default"));
        service.documents.put("ContentList/news", list(header("101"), header("102")));
        service.documents.put("ContentList/offers", list(header("201")));
        // Header 302 expires in 2001, already past, so places counts one unread header instead of
        // two in the notification total.
        service.documents.put("ContentList/places", list(header("301"), header("302") + "<key>ExpirationDate</key><date>2001-01-01T00:00:00Z</date>"));
        // The default map item sits at 51.5, -0.12, the coordinates the Kindle map page must
        // contain.
        service.documents.put("Map/Map-Default", TestService.plist("<dict><key>Header</key><dict>" + s("CID", "Map-Default")
                + "<key>Latitude</key><real>51.5</real><key>Longitude</key><real>-0.12</real></dict></dict>"));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Screens are paused before the joins below.
        for (ActivityController<?> controller : started) {
            controller.pause();
        }
        // the screens' configuration loads end here, not in the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name are awaited, each for at most ten
            // seconds, so a stuck load cannot hang the suite.
            if (!threads.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        // Closed after the joins, so loads still running when the test ended can still reach the
        // service.
        service.close();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    private ListViewActivity startList(Intent intent) throws Exception {
        ListViewActivity activity = start(ListViewActivity.class, intent).get();
        ListView headers = activity.findViewById(R.id.headersList);
        // Headers load in the background; await polls until the list has rows and assertTrue fails
        // the test if it never does.
        assertTrue(TestService.await(() -> headers.getCount() > 0));
        return activity;
    }

    private static Intent extras(String... pairs) {
        Intent intent = new Intent();
        // Reads key/value pairs, so it needs an even count; a key without a value would index past
        // the array.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /**
     * Removes and returns the next started intent, or null when none started, which tests use to
     * show that nothing opened.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String title(Activity activity, int position) {
        return ((ContentHeader) ((ListView) activity.findViewById(R.id.headersList)).getItemAtPosition(position)).getTitle();
    }

    private static TextView tabButton(Activity activity, int index) {
        // Each child of tabsContent is one tab cell, and its label is the tabContent view inside
        // it.
        return ((ViewGroup) activity.findViewById(R.id.tabsContent)).getChildAt(index).findViewById(R.id.tabContent);
    }

    @Test
    public void listScreenShowsHeaderTabsButtonsAndTheCategorysHeaders() throws Exception {
        // The start flag marks the root screen; with no category given, it shows the first tab's
        // first category, news.
        ListViewActivity activity = startList(new Intent().putExtra("start", true));

        assertEquals("Casino", ((TextView) activity.findViewById(R.id.logoText)).getText().toString());
        assertEquals("HOME", tabButton(activity, 0).getText().toString());
        assertEquals("MAP", tabButton(activity, 1).getText().toString());
        assertTrue(tabButton(activity, 0).isPressed());
        ViewGroup categories = activity.findViewById(R.id.categoriesContainer);
        assertEquals(2, categories.getChildCount());
        assertTrue(((ToggleButton) categories.getChildAt(0)).isChecked());
        assertEquals("news", App.currentCategoryKey);
        // no primary URL: search; the secondary button from the configuration
        assertEquals("dfmp://Search", activity.findViewById(R.id.primaryFunctionButton).getTag());
        TextView secondary = activity.findViewById(R.id.secondaryFunctionButton);
        assertEquals("Info", secondary.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineButton).getVisibility());

        ListView headers = activity.findViewById(R.id.headersList);
        assertEquals(2, headers.getCount());
        // Position 1 is the second header, CID 102.
        headers.performItemClick(null, 1, 1);
        Intent entry = next(activity);
        assertEquals(EntryViewActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("102", entry.getStringExtra("entryId"));

        secondary.performClick();
        assertEquals("7", next(activity).getStringExtra("entryId"));

        // Picking another category starts a new list screen for it instead of reloading this one.
        categories.getChildAt(1).performClick();
        Intent offers = next(activity);
        assertEquals(ListViewActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("offers", offers.getStringExtra("category"));

        // a category given without its tab is shown under the tab holding it; the news list saved
        // before gives the Home tab's badge its unread headers: two, less the one opened above
        assertTrue(TestService.await(() -> BaseAppHelper.getResourceManager().loadOldCategoryContentList("news") != null));
        ListViewActivity places = startList(extras("category", "places"));
        assertTrue(tabButton(places, 1).isPressed());
        // The badge sits in the tab cell's parent, not in the label view.
        assertEquals("1", ((TextView) ((View) tabButton(places, 0).getParent()).findViewById(R.id.badge)).getText().toString());
        assertEquals("Title 301", title(places, 0));
    }

    private static SlidingDrawer drawer(Activity activity) {
        return activity.findViewById(R.id.fragmentDrawer);
    }

    @Test
    public void drawerStyleShowsAGridCellPerTabOpenOnlyOnTheFirstRun() throws Exception {
        // Served before any screen starts, so the first screen reads the drawer style.
        service.documents.put("ApplicationConfiguration", configuration("DFM-Drawer-A"));
        ListViewActivity first = startList(new Intent().putExtra("start", true));

        assertEquals(View.VISIBLE, first.findViewById(R.id.drawerHolder).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tabsContainer).getVisibility());
        assertTrue(drawer(first).isOpened());
        GridView grid = first.findViewById(R.id.gridSection);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        TextView tabContent = cell.findViewById(R.id.tabContent);
        assertEquals("MAP", tabContent.getText().toString());
        // Each cell's label carries its adapter item as the tag, the same object the adapter
        // returns.
        assertSame(grid.getAdapter().getItem(1), tabContent.getTag());

        // A second screen finds the drawer closed, so the drawer opens only on the first run.
        assertFalse(drawer(startList(extras("category", "offers"))).isOpened());

        // on the start screen a cell opens its tab's first category as a new start screen
        grid.performItemClick(cell, 1, 1);
        Intent places = next(first);
        assertEquals("places", places.getStringExtra("category"));
        assertEquals("map", places.getStringExtra("tab"));
        assertTrue(places.getBooleanExtra("start", false));
        // The old start screen finishes once the new one replaces it.
        assertTrue(first.isFinishing());
    }

    @Test
    public void unreachableServiceShowsTheOfflineButtonAndItsAlert() throws Exception {
        startList(new Intent().putExtra("start", true));
        // With the service closed, the next screen's loads fail.
        service.close();

        // startList is not used here because the headers may never arrive while offline.
        ListViewActivity activity = start(ListViewActivity.class, new Intent().putExtra("start", true)).get();
        View offline = activity.findViewById(R.id.offlineButton);
        assertTrue(TestService.await(() -> offline.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.primaryFunctionButton).getVisibility());
        offline.performClick();
        assertEquals("Offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void tabTapsUnwindToTheStartScreenAndBackFollowsTheStartFlag() throws Exception {
        ActivityController<ListViewActivity> rootController = start(ListViewActivity.class, new Intent().putExtra("start", true));
        ListViewActivity root = rootController.get();
        assertTrue(TestService.await(() -> ((ListView) root.findViewById(R.id.headersList)).getCount() > 0));
        ListViewActivity sub = startList(extras("category", "offers", "tab", "home"));

        // A tab tap on a screen that is not the root only finishes it and starts nothing; the root
        // opens the tapped tab.
        tabButton(sub, 1).performClick();
        assertTrue(sub.isFinishing());
        assertNull(next(sub));
        // The root acts on the tapped tab when it resumes: it starts that tab's first category as
        // a new start screen and finishes itself.
        rootController.pause().resume();
        Intent places = next(root);
        assertEquals("places", places.getStringExtra("category"));
        assertTrue(places.getBooleanExtra("start", false));
        assertTrue(root.isFinishing());

        // Back: the root asks before closing; another start screen goes to a new root; any other
        // screen just closes
        ListViewActivity newRoot = startList(new Intent().putExtra("start", true));
        newRoot.onBackPressed();
        assertEquals(newRoot.getString(R.string.alertCloseWindow), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(newRoot.isFinishing());
        ListViewActivity deep = startList(extras("category", "offers").putExtra("start", true));
        deep.onBackPressed();
        Intent back = next(deep);
        assertNull(back.getStringExtra("category"));
        assertTrue(back.getBooleanExtra("start", false));
        assertTrue(deep.isFinishing());
        ListViewActivity plain = startList(extras("category", "offers"));
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
        assertNull(next(plain));
    }

    @Test
    public void doActionOpensItsScreens() throws Exception {
        ListViewActivity activity = startList(new Intent().putExtra("start", true));
        BaseAppActivityHelper helper = activity.getBaseAppActivityHelper();
        // Each row holds the link, the expected screen class, the extra to read and its expected
        // value; a passkey add opens a list screen that carries no "tab" extra.
        String[][] cases = {
                {"dfmp://Content/7", EntryViewActivity.class.getName(), "entryId", "7"},
                {"dfmp://Item/8", EntryViewActivity.class.getName(), "entryId", "8"},
                {"dfmp://Map/3", MapViewFragmentActivity.class.getName(), "itemId", "3"},
                {"dfmp://MapList/5", MapViewFragmentActivity.class.getName(), "listId", "5"},
                {"dfmp://Passkey/Add/abc", ListViewActivity.class.getName(), "tab", null},
        };
        for (String[] c : cases) {
            assertTrue(c[0], helper.doAction("news", "home", c[0]));
            Intent intent = next(activity);
            assertEquals(c[0], c[1], intent.getComponent().getClassName());
            assertEquals(c[0], c[3], intent.getStringExtra(c[2]));
        }
        // The toast comes from the passkey add in the loop above; adding the same key again gives
        // the duplicate message.
        assertEquals("Passkey added.", ShadowToast.getTextOfLatestToast());
        helper.doAction("news", "home", "dfmp://Passkey/Add/abc");
        // Consumes the intent that add started, so later next() calls line up with later actions.
        next(activity);
        assertEquals("This passkey is already added.", ShadowToast.getTextOfLatestToast());
        // a hidden key: no toast; the list screen opens once the configuration is back
        ShadowToast.reset();
        helper.doAction("news", "home", "dfmp://Passkey/Add/hidden||k");
        // This screen starts only after the configuration reload, so the test polls without
        // consuming the intent.
        assertTrue(TestService.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(ListViewActivity.class.getName(), next(activity).getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());

        // Rate opens the store page; a list shows no entry, so Bookmark saves nothing
        assertTrue(helper.doAction("news", "home", "dfmp://Rate"));
        assertEquals("market://details?id=com.talreria.core", next(activity).getDataString());
        assertTrue(helper.doAction("news", "home", "dfmp://Bookmark"));
        assertTrue(BookmarkManager.getInstance().getAllBookmarks().isEmpty());

        // On an Amazon device, map links open the Kindle map screen instead.
        ShadowBuild.setManufacturer("Amazon");
        helper.doAction("news", "home", "dfmp://Map/3");
        assertEquals(MapActivityForKindle.class.getName(), next(activity).getComponent().getClassName());

        // Briefcase opens the options panel, which leads to the tools screen
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        assertTrue(helper.doAction("news", "home", "dfmp://Briefcase"));
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_briefcase));
        assertEquals(ToolsActivity.class.getName(), next(activity).getComponent().getClassName());

        // An unknown dfmp link is not handled and returns false.
        assertFalse(helper.doAction("news", "home", "dfmp://Nothing"));
    }

    @Test
    public void totalNotificationCountSumsTheTabsBadges() throws Exception {
        for (String key : new String[] {"news", "offers", "places"}) {
            // Loads each list so its saved copy exists for the count; the callback's result is not
            // needed.
            BaseAppHelper.getResourceManager().getCategoryContentList(null, "s", key, false, null, list -> { });
            assertTrue(TestService.await(() -> BaseAppHelper.getResourceManager().loadOldCategoryContentList(key) != null));
        }
        // A thread-safe list because the count may be delivered on another thread.
        List<Integer> counts = new java.util.concurrent.CopyOnWriteArrayList<>();
        BaseAppActivityHelper.getTotalNotificationCount(App.getAppContext(), counts::add);
        assertTrue(TestService.await(() -> !counts.isEmpty()));
        // news: 2 unread; places: 1 unread, 1 expired; offers is no notification group
        assertEquals(3, (int) counts.get(0));
    }

    @Test
    public void kindleMapShowsTheMapTabAndCentresOnTheDefaultItem() throws Exception {
        // the configuration loaded once before (as by the splash), so the screen applies it at once
        List<ApplicationConfiguration> loaded = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Loading here means the Kindle screen finds the configuration ready when it starts.
        BaseAppHelper.getInstance(App.getAppContext()).getApplicationConfiguration(false, loaded::add, true);
        assertTrue(TestService.await(() -> !loaded.isEmpty()));

        MapActivityForKindle map = start(MapActivityForKindle.class, new Intent()).get();
        WebView web = map.findViewById(R.id.contentWebView);
        // The map page is built in the background, so the test waits until data has been loaded.
        assertTrue(TestService.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("new google.maps.LatLng(51.5,-0.12)"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src='https://maps.googleapis.com/"));
        assertEquals("map", map.getIntent().getStringExtra("tab"));
        assertTrue(tabButton(map, 1).isPressed());
        ViewGroup categories = map.findViewById(R.id.categoriesContainer);
        assertEquals("LOCATIONS", ((ToggleButton) categories.getChildAt(1)).getText().toString());
        assertTrue(((ToggleButton) categories.getChildAt(1)).isChecked());
        assertEquals(View.GONE, map.findViewById(R.id.drawer).getVisibility());
        // The screen records one view in the "apprater" preferences, so view_count reaches 1.
        assertTrue(TestService.await(() -> map.getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("view_count", 0) == 1));

        // a requested tab without a map category: its first category
        MapActivityForKindle home = start(MapActivityForKindle.class, new Intent().putExtra("tab", "home")).get();
        assertTrue(tabButton(home, 0).isPressed());
        assertTrue(((ToggleButton) ((ViewGroup) home.findViewById(R.id.categoriesContainer)).getChildAt(0)).isChecked());
    }

    @Test
    public void appRaterAsksOnceAfterFiveViewsAndOpensTheStorePage() {
        // A bare Activity is enough to host the rater's dialog and the store intent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationConfiguration ac = new ApplicationConfiguration(Collections.singletonMap("ClientName", "Casino"));
        // Four views show no dialog; the fifth one asks.
        for (int i = 0; i < 4; i++) {
            AppRater.viewContent(activity, ac);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppRater.viewContent(activity, ac);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Casino", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's click handler, which starts the store page.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.talreria.core", next(activity).getDataString());
        ShadowBuild.setManufacturer("Amazon");
        // The same dialog button, now on an Amazon device, opens the Amazon store link instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("amzn://apps/android?p=com.talreria.core", next(activity).getDataString());

        // After clearing the recorded dialogs, a sixth view shows none, so the rater asks once.
        ShadowAlertDialog.reset();
        AppRater.viewContent(activity, ac);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
