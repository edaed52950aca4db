/*
 * Tests of BaseAppHelper's configuration loading and of ResourceManager's fetches against a
 * TestService serving a configuration, a category list, two content items and a map. Results
 * arrive through callbacks into loaded, a synchronized list, and the tests check them together
 * with the request paths the service records, including the sid and pk query parameters. After the
 * service is closed, documents fetched earlier are answered from cache, while uncached ones throw
 * IOException. The last test starts 20 loads of one large document at once and checks that every
 * load is parsed.
 */
package com.talreria.core.resources;

import static com.talreria.core.TestService.plist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.TestService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    private TestService service;
    /**
     * Collects callback results, which can be added from threads other than the test's, hence the
     * synchronized list.
     */
    private final List<Object> loaded = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        TestService.reset();
        service = new TestService();
        // The category is marked as a notification group and has no display-group navigation key,
        // which the first test reads back.
        service.documents.put("ApplicationConfiguration", plist("<dict><key>ClientName</key><string>Club</string><key>Tabs</key><array><dict>"
                + "<key>Key</key><string>home</string><key>Categories</key><array><dict><key>Key</key><string>news</string>"
                + "<key>Type</key><string>List</string><key>NotificationGroup</key><true/></dict></array></dict></array></dict>"));
        service.documents.put("ContentList/news", plist("<dict><key>CategoryContent</key><array><dict><key>Headers</key><array>"
                + "<dict><key>CID</key><string>7</string><key>Title</key><string>Poker</string></dict></array></dict></array></dict>"));
        // The escaped &lt;p&gt; in the plist comes back from parsing as "<p>".
        String item = plist("<dict><key>Header</key><dict><key>CID</key><string>7</string></dict><key>ContentDetail</key><string>&lt;p&gt;Hi</string></dict>");
        // The same document is served under two content ids, so Content/8 can be fetched before
        // any passkey exists and Content/7 after one does.
        service.documents.put("Content/7", item);
        service.documents.put("Content/8", item);
        // Longitude is a plist integer, and the map item reads it as the double -1.
        service.documents.put("Map/Map-Default", plist("<dict><key>Header</key><dict><key>Title</key><string>Club</string></dict>"
                + "<key>Location</key><dict><key>Latitude</key><real>51.5</real><key>Longitude</key><integer>-1</integer>"
                + "<key>MapViewType</key><string>Hybrid</string></dict></dict>"));
    }

    @After
    public void tearDown() throws Exception {
        service.close();
        TestService.reset();
    }

    @Test
    public void configurationComesFromTheServiceAndIsReturnedAtOnceLater() throws Exception {
        BaseAppHelper helper = BaseAppHelper.getInstance(RuntimeEnvironment.getApplication());
        BaseAppHelper.ApplicationConfigurationCallbackHandler handler = loaded::add;
        // The first call starts a load and returns null; the configuration reaches the handler
        // later.
        assertNull(helper.getApplicationConfiguration(false, handler, true));
        assertTrue(TestService.await(() -> loaded.size() == 1));
        ApplicationConfiguration configuration = (ApplicationConfiguration) loaded.get(0);
        assertEquals("Club", configuration.getClientName());
        assertEquals("news", configuration.getTabs().get(0).getCategories().get(0).getKey());
        assertTrue(configuration.getTabs().get(0).getCategories().get(0).isNotificationGroup());
        assertNull(configuration.getTabs().get(0).getCategories().get(0).getDisplayGroupNav());
        // Once loaded, the same object is returned at once.
        assertSame(configuration, helper.getApplicationConfiguration(false, handler, true));
        // With the last argument false the call returns null, and the handler is called three
        // times in all.
        assertNull(helper.getApplicationConfiguration(false, handler, false));
        assertTrue(TestService.await(() -> loaded.size() == 3));
        String sid = helper.getSessionId(false);
        // The configuration request carried the helper's current session id.
        assertTrue(service.requests.contains("/ApplicationConfiguration?sid=" + sid));
        assertEquals(sid, helper.getSessionId(false));
        // getSessionId(false) keeps the same id, while getSessionId(true) gives a different one.
        assertFalse(sid.equals(helper.getSessionId(true)));
    }

    @Test
    public void documentsAreFetchedWithSessionAndPasskeysAndCachedForOfflineUse() throws Exception {
        ResourceManager manager = BaseAppHelper.getResourceManager();
        // The fetch has already reached the service when the call returns; with no passkeys saved,
        // the query has only sid.
        manager.getContentItem("s1", "8", loaded::add);
        assertEquals("/Content/8?sid=s1", service.requests.get(0));
        // The passkey's space is sent form-encoded as "+".
        PasskeysManager.getInstance().savePasskey(passkey("vip 1"));
        manager.getCategoryContentList(null, "s1", "news", false, null, loaded::add);
        manager.getContentItem("s1", "7", loaded::add);
        manager.getMapItem("s1", "Map-Default", loaded::add);
        assertTrue(service.requests.contains("/ContentList/news?sid=s1&pk=vip+1"));
        // The three fetches fill loaded in order, at indexes 1 to 3.
        assertEquals("Poker", ((CategoryContentList) loaded.get(1)).getCategoryContent().get(0).getHeaders().get(0).getTitle());
        assertEquals("<p>Hi", ((ContentItem) loaded.get(2)).getContentDetail());
        MapItem map = (MapItem) loaded.get(3);
        assertEquals(-1, map.getContentLocation().getLongitude(), 0);
        assertEquals("Hybrid", map.getContentLocation().getMapViewType());
        assertEquals("Club", map.getContentHeader().getTitle());
        assertFalse(manager.isOffline() || manager.isNetworkUnreachable());

        manager.notifyDfmp("s1", "7", "news", "dfmp://Content/7");
        manager.sendPushTags("vip=1", "i1");
        // These two calls send in the background, so the test waits for their requests; the dfmp
        // URL and the tags are percent-encoded.
        assertTrue(TestService.await(() -> service.requests.contains("/notifyDfmp?sid=s1&pk=vip+1&contentKey=7&categoryKey=news&url=dfmp%3A%2F%2FContent%2F7")
                && service.requests.contains("/sendPushTags?pk=vip+1&tags=vip%3D1&instanceId=i1")));
        // A 404 for an unknown id throws IOException, but the network still counts as reachable
        // because the service answered.
        assertFails(manager, "9");
        assertFalse(manager.isNetworkUnreachable());

        // The service goes down: the cached copies answer, with pk and, for Content/8, without it.
        service.close();
        // Cleared so that the indexes below refer only to the offline answers.
        loaded.clear();
        manager.getContentItem("s2", "7", loaded::add);
        manager.getContentItem("s2", "8", loaded::add);
        assertEquals("<p>Hi", ((ContentItem) loaded.get(1)).getContentDetail());
        // Answering from cache marks the manager as offline and the network as unreachable.
        assertTrue(manager.isOffline() && manager.isNetworkUnreachable());
        manager.getCategoryContentList(null, "s2", "news", true, null, loaded::add);
        assertEquals("7", ((CategoryContentList) loaded.get(2)).getCategoryContent().get(0).getHeaders().get(0).getCid());
        // An id that was never cached still fails; afterwards the manager is no longer offline but
        // the network stays unreachable.
        assertFails(manager, "9");
        assertFalse(manager.isOffline());
        assertTrue(manager.isNetworkUnreachable());

        // The saved copy of a category list may be written after the callback, so the test waits
        // until it can be read.
        assertTrue(TestService.await(() -> manager.loadOldCategoryContentList("news") != null));
        assertEquals("Poker", manager.loadOldCategoryContentList("news").getCategoryContent().get(0).getHeaders().get(0).getTitle());
        // A category never fetched has no saved copy.
        assertNull(manager.loadOldCategoryContentList("offers"));
    }

    @Test
    public void loadsOfTheSameDocumentAtOnceAreAllParsed() throws Exception {
        // About 3000 array entries make each parse slow enough for the 20 loads below to overlap.
        service.documents.put("ApplicationConfiguration", plist("<dict><key>Pad</key><array>" + "<string>x</string>".repeat(3000) + "</array></dict>"));
        BaseAppHelper helper = BaseAppHelper.getInstance(RuntimeEnvironment.getApplication());
        PasskeysManager.getInstance().getAllPasskeys(); // the splash makes the managers first
        for (int i = 0; i < 20; i++) {
            // Each load passes loaded as both callbacks, so 20 entries that are all configurations
            // mean every load delivered one configuration.
            helper.getApplicationConfiguration(false, loaded::add, loaded::add, false);
        }
        assertTrue(TestService.await(() -> loaded.size() == 20));
        assertTrue(loaded.stream().allMatch(ApplicationConfiguration.class::isInstance));
    }

    private void assertFails(ResourceManager manager, String cid) throws Exception {
        // Passes only if the fetch throws IOException; any result without an exception fails the
        // test.
        try {
            manager.getContentItem("s1", cid, loaded::add);
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Package-private so StoresTest can build passkeys the same way.
     */
    static Passkey passkey(String key) {
        Passkey passkey = new Passkey();
        passkey.setKey(key);
        return passkey;
    }
}
