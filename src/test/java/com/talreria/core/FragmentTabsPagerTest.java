/*
 * Robolectric tests for the main tab pager, backed by a local TestService. Its configuration has
 * three tabs: home with five categories of different types, web with one multi-view category, and
 * inbox with one notification-group category. The static helpers build the plist XML for
 * categories, tabs, content headers and header lists. start waits until the header list has the
 * expected rows and all three tabs are drawn. The tests then check what is shown and which intents
 * taps, back presses and extras lead to. Static state in TestService and
 * FragmentTabsPager.itemPosition is reset before each test so no tab position or data carries
 * over.
 */
package com.talreria.core;

import static com.talreria.core.TestService.await;
import static com.talreria.core.TestService.plist;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talreria.core.model.ContentHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabsPagerTest {
    /**
     * Local server for the configuration and content lists, closed and reset after each test.
     */
    private TestService service;

    /**
     * Title is the key in upper case, and NotificationGroup becomes an empty true or false
     * element; only the inbox category sets it.
     */
    private static String cat(String key, String type, boolean notificationGroup) {
        return "<dict><key>Key</key><string>" + key + "</string><key>Title</key><string>" + key.toUpperCase()
                + "</string><key>Type</key><string>" + type + "</string><key>NotificationGroup</key><" + notificationGroup + "/></dict>";
    }

    /**
     * DisplayGroupNavigation is always true here, and the categories keep their given order, so
     * the first one passed is the tab's first category.
     */
    private static String tab(String key, String... categories) {
        return "<dict><key>Key</key><string>" + key + "</string><key>Title</key><string>" + key.toUpperCase()
                + "</string><key>DisplayGroupNavigation</key><true/><key>Categories</key><array>" + String.join("", categories) + "</array></dict>";
    }

    /**
     * A null expires leaves out ExpirationDate; otherwise the day becomes a midnight date in UTC.
     */
    private static String header(String cid, String title, String summary, String expires) {
        return "<dict><key>CID</key><string>" + cid + "</string><key>Title</key><string>" + title + "</string><key>Summary</key><string>"
                + summary + "</string>" + (expires == null ? "" : "<key>ExpirationDate</key><date>" + expires + "T00:00:00Z</date>") + "</dict>";
    }

    /**
     * Wraps the headers in a single CategoryContent group, the shape served under each ContentList
     * key.
     */
    private static String list(String... headers) {
        return plist("<dict><key>CategoryContent</key><array><dict><key>Headers</key><array>" + String.join("", headers) + "</array></dict></array></dict>");
    }

    @Before
    public void setUp() throws Exception {
        TestService.reset();
        // itemPosition is static, so it is zeroed to keep one test's tab from carrying into the
        // next.
        FragmentTabsPager.itemPosition = 0;
        service = new TestService();
        service.documents.put("ApplicationConfiguration", plist("<dict><key>ClientName</key><string>Club</string>"
                + "<key>SectionTabBarStyle</key><string>Default</string><key>Tabs</key><array>"
                + tab("home", cat("news", "List", false), cat("map", "Map", false), cat("grid", "ListGrid", false),
                        cat("metro", "ListMetro", false), cat("misc", "Other", false))
                + tab("web", cat("web", "ListMultiView", false)) + tab("inbox", cat("alerts", "List", true)) + "</array></dict>"));
        service.documents.put("ContentList/news", list(header("1", "Poker night", "Friday", null), header("2", "Buffet", "Seafood", null)));
        // alerts has one header with no expiry, one that expires far ahead and one whose expiry
        // has passed; the badge test expects 2 of the 3 to count.
        service.documents.put("ContentList/alerts", list(header("a1", "Jackpot", "", null), header("a2", "Show", "", "2999-01-01"),
                header("a3", "Old", "", "2001-01-01")));
        service.documents.put("ContentList/lost", list(header("9", "Lost and found", "", null)));
    }

    @After
    public void tearDown() throws Exception {
        service.close();
        TestService.reset();
    }

    /**
     * Controller of the latest start call; a test that later needs an earlier pager keeps its own
     * copy before starting another.
     */
    private ActivityController<FragmentTabsPager> controller;

    /** The pager for intent, once its list shows (expected rows). */
    private FragmentTabsPager start(Intent intent, int rows) throws Exception {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(FragmentTabsPager.class, intent).setup();
        FragmentTabsPager pager = controller.get();
        ListView list = pager.findViewById(R.id.headersList);
        // Waiting for three tab views as well as the row count makes sure the configuration has
        // been applied, not only the list. A rows value of 0 suits the map screen, whose list is
        // hidden.
        assertTrue(await(() -> list.getAdapter().getCount() == rows && ((ViewGroup) pager.findViewById(R.id.tabsContent)).getChildCount() == 3));
        return pager;
    }

    private static ContentHeader row(FragmentTabsPager pager, int i) {
        return (ContentHeader) ((ListView) pager.findViewById(R.id.headersList)).getAdapter().getItem(i);
    }

    private static Intent next(FragmentTabsPager pager) {
        return shadowOf(pager).getNextStartedActivity();
    }

    /**
     * Takes the next started intent and checks its class and one extra with equals, so boolean
     * extras are passed as true.
     */
    private static void assertNext(FragmentTabsPager pager, Class<?> screen, String extra, Object value) {
        Intent intent = next(pager);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getExtras().get(extra));
    }

    @Test
    public void mainScreenShowsTheConfigurationAndOpensWhatIsTapped() throws Exception {
        // The start extra marks this pager as the start screen; its 2 rows are the news headers,
        // news being home's first category.
        FragmentTabsPager pager = start(new Intent().putExtra("start", true), 2);
        assertEquals("Club", ((TextView) pager.findViewById(R.id.logoText)).getText().toString());
        ViewGroup tabs = pager.findViewById(R.id.tabsContent);
        assertEquals("WEB", ((TextView) tabs.getChildAt(1).findViewById(R.id.tabContent)).getText().toString());
        ViewGroup buttons = pager.findViewById(R.id.categoriesContainer);
        // One toggle per home category, the first checked because news is the open one.
        assertEquals(5, buttons.getChildCount());
        assertTrue(((ToggleButton) buttons.getChildAt(0)).isChecked());
        assertEquals("Poker night", row(pager, 0).getTitle());
        assertEquals("news", App.currentCategoryKey);

        ListView list = pager.findViewById(R.id.headersList);
        // Position 1 is Buffet, whose header id is 2.
        list.performItemClick(null, 1, 1);
        assertNext(pager, EntryViewFragmentActivity.class, "entryId", "2");
        // Each button opens a pager set up by its category's type: Map with isMap, ListGrid with
        // grid, ListMetro with horizontal, and the Other type with category.
        buttons.getChildAt(1).performClick();
        assertNext(pager, FragmentTabsPager.class, "isMap", true);
        buttons.getChildAt(2).performClick();
        assertNext(pager, FragmentTabsPager.class, "grid", "grid");
        buttons.getChildAt(3).performClick();
        assertNext(pager, FragmentTabsPager.class, "horizontal", "metro");
        buttons.getChildAt(4).performClick();
        assertNext(pager, FragmentTabsPager.class, "category", "misc");
        // A tab opens its first category by type; here the start screen opens it itself.
        tabs.getChildAt(1).findViewById(R.id.tabContent).performClick();
        assertNext(pager, HTMLViewActivity.class, "category", "web");
    }

    @Test
    public void tabTapOffTheStartScreenUnwindsToTheStartScreen() throws Exception {
        FragmentTabsPager root = start(new Intent().putExtra("start", true), 2);
        // Kept because the next start call replaces controller, and this start screen must be
        // resumed later.
        ActivityController<FragmentTabsPager> rootController = controller;
        rootController.pause();
        FragmentTabsPager other = start(new Intent().putExtra("category", "news"), 2);
        ((ViewGroup) other.findViewById(R.id.tabsContent)).getChildAt(1).findViewById(R.id.tabContent).performClick();
        assertTrue(other.isFinishing());
        // The tab tap starts nothing from this pager; it only finishes it.
        assertNull(next(other));
        // Only once resumed does the start screen act on the tap: it opens the web tab's HTML
        // screen, marked as start, and finishes itself.
        rootController.resume();
        Intent intent = next(root);
        assertEquals(HTMLViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("start", false));
        assertTrue(root.isFinishing());
    }

    @Test
    public void orphanSearchMapAndBriefcase() throws Exception {
        // The orphan list comes from ContentList/lost and leaves the first category button
        // unchecked.
        FragmentTabsPager orphan = start(new Intent().putExtra("orphanKey", "lost").putExtra("isOrphan", true), 1);
        assertEquals("Lost and found", row(orphan, 0).getTitle());
        assertFalse(((ToggleButton) ((ViewGroup) orphan.findViewById(R.id.categoriesContainer)).getChildAt(0)).isChecked());

        // The search below reads the saved news list, so a plain visit comes first and the await
        // waits until that list is stored.
        start(new Intent(), 2); // a visit saves the news list
        assertTrue(await(() -> BaseAppHelper.getResourceManager().loadOldCategoryContentList("news") != null));
        // The query SEAFOOD finds Buffet through its summary Seafood, so the match ignores case.
        FragmentTabsPager search = start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "SEAFOOD"), 1);
        assertEquals("Buffet", row(search, 0).getTitle());

        // The map pager shows no rows: the map fragment gets the category extra and the header
        // list is hidden.
        FragmentTabsPager map = start(new Intent().putExtra("isMap", true).putExtra("tag", "map").putExtra("category", "7"), 0);
        assertEquals("7", map.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT").getArguments().getString("category"));
        assertEquals(View.GONE, map.findViewById(R.id.headersList).getVisibility());

        FragmentTabsPager briefcase = start(new Intent().putExtra("openBriefcase", true), 2);
        // openBriefcase makes the pager start the tools screen.
        assertEquals(ToolsFragmentActivity.class.getName(), next(briefcase).getComponent().getClassName());
    }

    @Test
    public void backOnTheRootAsksBeforeClosingElsewhereReturnsToIt() throws Exception {
        FragmentTabsPager root = start(new Intent().putExtra("start", true), 2);
        // On the start screen back asks before closing; the positive button then finishes it.
        root.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(root.getString(R.string.alertCloseWindow), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(root::isFinishing));

        // With a category as well as start, back opens a start pager instead and finishes.
        FragmentTabsPager category = start(new Intent().putExtra("start", true).putExtra("category", "news"), 2);
        category.onBackPressed();
        assertNext(category, FragmentTabsPager.class, "start", true);
        assertTrue(category.isFinishing());
    }

    @Test
    public void tabBadgeCountsUnviewedUnexpiredNotificationHeaders() throws Exception {
        // ITEM_POSITION 2 opens the inbox tab, whose alerts list has 3 rows.
        Intent inboxTab = new Intent().putExtra(FragmentTabsPager.ITEM_POSITION, 2);
        FragmentTabsPager inboxList = start(inboxTab, 3); // a visit saves the inbox list
        // The home tab shows the inbox badge as 2, counting Jackpot and Show but not Old, whose
        // expiry has passed; home's own tab has no badge.
        ViewGroup tabs = start(new Intent().putExtra(FragmentTabsPager.ITEM_POSITION, 0), 2).findViewById(R.id.tabsContent);
        TextView inbox = tabs.getChildAt(2).findViewById(R.id.badge);
        assertEquals(View.VISIBLE, inbox.getVisibility());
        assertEquals("2", inbox.getText().toString());
        assertEquals(View.GONE, tabs.getChildAt(0).findViewById(R.id.badge).getVisibility());
        // Opening a header marks it viewed; a refetch of the unchanged list keeps it so.
        ((ListView) inboxList.findViewById(R.id.headersList)).performItemClick(null, 0, 0);
        // With Jackpot opened, only Show is left unviewed.
        assertEquals("1", inboxBadge());
        start(inboxTab, 3);
        assertEquals("1", inboxBadge());
    }

    /**
     * Starts a new home-tab pager, which replaces controller, and returns the inbox tab's badge
     * text.
     */
    private String inboxBadge() throws Exception {
        ViewGroup tabs = start(new Intent().putExtra(FragmentTabsPager.ITEM_POSITION, 0), 2).findViewById(R.id.tabsContent);
        return ((TextView) tabs.getChildAt(2).findViewById(R.id.badge)).getText().toString();
    }
}
