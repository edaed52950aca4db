/*
 * Drives BillboardManagementService under Robolectric against the marketing content store and
 * event bus of a Peltabex context. content stores a billboard content whose attach action and
 * detach callback bump counters. start requests the service for that content and builds it from
 * the intent the request queued. consumed reads the saved consumed content id. The tests post
 * DetachEvent and DestroyEvent on the bus and check when the service stops itself.
 */
package com.peltabex.android.marketing.internal.billboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.internal.util.PreferencesHelper;
import com.peltabex.android.marketing.internal.content.HasContentId;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions.DestroyEvent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions.DetachEvent;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BillboardManagementServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PeltabexContext peltabex = Peltabex.createContext(app);
    private final MarketingContentStore store = ((PeltabexMarketingExtension) peltabex
            .getPeltabexExtension("com.peltabex.extension.marketing")).getComponent().contentStore();
    /**
     * Raised by the content callbacks and the bus subscriber. JUnit makes a new instance for each
     * test, so they start at zero.
     */
    private int attached, detached, detachEvents;

    /**
     * Receives BillboardDetachEvent only once the test has registered this object on the bus.
     */
    @Subscribe
    public void on(BillboardManagerImpl.BillboardDetachEvent e) {
        detachEvents++;
    }

    private MarketingContent<HasContentId> content(String id) {
        // The content id is derived by prefixing cid-, so content a gives cid-a, the value
        // consumed is compared with.
        MarketingContent<HasContentId> content = new MarketingContent<HasContentId>(id, () -> "cid-" + id,
                new Billboard("scope-" + id, () -> detached++));
        content.addAction("content_attached", () -> attached++);
        store.put(content);
        return content;
    }

    private ServiceController<BillboardManagementService> start(String id) {
        BillboardManagementService.start(content(id), app);
        // Builds the service from the intent the static start queued, so the extras it puts on the
        // intent are exercised.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BillboardManagementService.class, intent).create();
    }

    private String consumed() {
        return PreferencesHelper.getString(peltabex, BillboardManagementService.CONSUMED_CONTENT_ID, null);
    }

    @Test
    public void attachesOnceAndDetaches() {
        ServiceController<BillboardManagementService> c = start("a").startCommand(0, 1);
        // A redelivered start for the same content must not run the attach action a second time.
        c.startCommand(Service.START_FLAG_REDELIVERY, 2);
        assertEquals(1, attached);
        assertEquals("cid-a", consumed());
        // A detach for a different id leaves the service running; only the matching id stops it.
        peltabex.getCoreComponent().bus().post(new DetachEvent("other"));
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        peltabex.getCoreComponent().bus().post(new DetachEvent("a"));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Registered after the stop but before destroy, so only a detach event posted during
        // destroy is counted.
        peltabex.getCoreComponent().bus().register(this);
        c.destroy();
        assertEquals(1, detached);
        assertEquals(1, detachEvents);
    }

    @Test
    public void destroyEventRemovesContent() {
        ServiceController<BillboardManagementService> c = start("a").startCommand(0, 1);
        content("b");
        // The stored consumed id belongs to neither content, so destroying b must leave it and the
        // running service alone.
        PreferencesHelper.putString(peltabex, BillboardManagementService.CONSUMED_CONTENT_ID, "cid-x");
        peltabex.getCoreComponent().bus().post(new DestroyEvent("b"));
        assertNull(store.get("b"));
        assertEquals("cid-x", consumed());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        // With the consumed id now belonging to the service's own content a, destroying a clears
        // the id and stops the service.
        PreferencesHelper.putString(peltabex, BillboardManagementService.CONSUMED_CONTENT_ID, "cid-a");
        peltabex.getCoreComponent().bus().post(new DestroyEvent("a"));
        assertNull(store.get("a"));
        assertNull(consumed());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void stopsWithoutIdContentOrExtension() {
        Intent noId = new Intent(app, BillboardManagementService.class);
        // With no marketingContentId extra, the service stops itself on the first start command.
        assertTrue(shadowOf(Robolectric.buildService(BillboardManagementService.class, noId).create().startCommand(0, 1).get()).isStoppedBySelf());
        Intent unknown = new Intent(noId).putExtra("marketingContentId", "gone");
        assertTrue(shadowOf(Robolectric.buildService(BillboardManagementService.class, unknown).create().startCommand(0, 1).get()).isStoppedBySelf());
        // Without the marketing extension in the app meta-data, the service is stopped right after
        // create, and a later start command and destroy never run the attach action.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.peltabex.extension.marketing");
        ServiceController<BillboardManagementService> c = start("a");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.startCommand(0, 1).destroy();
        assertEquals(0, attached);
    }
}
