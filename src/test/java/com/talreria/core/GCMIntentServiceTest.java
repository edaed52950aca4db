/*
 * Robolectric tests for how GCMIntentService handles push registration and message intents.
 * deliver broadcasts an intent with the GCM action and the app's category and lets the main looper
 * run the receiver. It then builds the service from the start request that followed, runs it with
 * every looper idled, and collects the status texts broadcast with the display-message action.
 * Tests check those texts, the posted system notification and the intent it opens, and the records
 * kept by the app's notification manager, a class separate from Android's.
 */
package com.talreria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Scans all stored records and keeps the last one whose id matches, or null if none does.
     */
    private com.talreria.core.model.Notification record(String id) {
        com.talreria.core.model.Notification found = null;
        for (com.talreria.core.model.Notification n : com.talreria.core.resources.NotificationManager.getInstance().getAllNotifications()) {
            found = id.equals(n.getId()) ? n : found;
        }
        return found;
    }

    /**
     * Backdates the time stored under this id in the macroview preferences; the repeat test uses
     * it to move the last push into the past.
     */
    private void lastPushAgo(String id, Duration ago) {
        app.getSharedPreferences("macroview", 0).edit().putLong(id, System.currentTimeMillis() - ago.toMillis()).commit();
    }

    /** The intent the notification of the last push opens. */
    private Intent tap() {
        // deliver cancels all notifications before each broadcast, so index 0 belongs to the last
        // push.
        return shadowOf(posted().get(0).contentIntent).getSavedIntent();
    }

    /** Broadcasts a GCM intent as the system would and runs the service it starts; returns the status texts. */
    private List<String> deliver(String action, String... extras) {
        // Extras come as key, value pairs; an odd count would throw on the last key.
        Intent gcm = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        // Earlier broadcasts and notifications are cleared so the results reflect only this
        // delivery.
        shadowOf(app).clearBroadcastIntents();
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a service start without running it, so the service is built from
        // that intent and given flags 0 and start id 1.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Idling every looper, not just the main one, runs work queued on other loopers before the
        // service is destroyed.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        service.destroy();
        List<String> texts = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction())) {
                texts.add(i.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            }
        }
        return texts;
    }

    @Test
    public void statusTextsAreBroadcast() {
        assertEquals("[Registered with the push service]", deliver("REGISTRATION", "registration_id", "reg-1").toString());
        // The registration id stays readable through a static field.
        assertEquals("reg-1", GCMIntentService.regId);
        assertEquals("[Unregistered from the push service]", deliver("REGISTRATION", "unregistered", "reg-1").toString());
        assertEquals("[Push service error: INVALID_SENDER]", deliver("REGISTRATION", "error", "INVALID_SENDER").toString());
        assertEquals("[Recoverable push service error: SERVICE_NOT_AVAILABLE]",
                deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE").toString());
        // total_deleted is passed as a string, and the count appears as given in the text.
        assertEquals("[The push service deleted 5 pending messages]",
                deliver("RECEIVE", "message_type", "deleted_messages", "total_deleted", "5").toString());
    }

    @Test
    public void pushIsSavedAndShown() {
        // The record id, 42, is the part of the dfmp value after ContentList/.
        assertEquals("[Push message received]", deliver("RECEIVE", "alert", "Sale", "dfmp", "ContentList/42").toString());
        com.talreria.core.model.Notification n = record("42");
        assertEquals("Sale", n.getSummary());
        assertTrue(n.isContentList());
        assertFalse(n.isRead());
        assertEquals(R.drawable.icon, posted().get(0).getSmallIcon().getResId());
        // The custom content view is inflated to read its message and subject texts.
        View view = posted().get(0).contentView.apply(app, null);
        assertEquals("Sale", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.app_name), ((TextView) view.findViewById(R.id.subject)).getText().toString());
        // The tap opens the splash screen with the from-push flag; a ContentList push sets
        // isContent false, and the Content push below sets it true.
        Intent tap = tap();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(GCMIntentService.FROM_PUSH, false));
        assertEquals("42", tap.getStringExtra("entryId"));
        assertFalse(tap.getBooleanExtra("isContent", true));

        deliver("RECEIVE", "alert", "New", "dfmp", "Content/7");
        assertEquals("7", tap().getStringExtra("entryId"));
        assertTrue(tap().getBooleanExtra("isContent", false));
    }

    @Test
    public void repeatsWithinADayAndEmptyAlertsAreDropped() {
        deliver("RECEIVE", "alert", "Sale", "dfmp", "ContentList/43");
        assertEquals(1, posted().size());
        // 23 hours after a push with the same id, a new one is not posted; just over a day later
        // it is.
        lastPushAgo("43", Duration.ofHours(23));
        deliver("RECEIVE", "alert", "Sale again", "dfmp", "ContentList/43");
        assertEquals(0, posted().size());
        lastPushAgo("43", Duration.ofDays(1).plusMillis(5));
        deliver("RECEIVE", "alert", "Sale again", "dfmp", "ContentList/43");
        assertEquals(1, posted().size());
        // Without an alert nothing is posted and no record is stored.
        deliver("RECEIVE", "dfmp", "ContentList/44");
        assertEquals(0, posted().size());
        assertNull(record("44"));

        // A dfmp value with no id is stored under the empty id and opens the list screen rather
        // than the splash screen.
        deliver("RECEIVE", "alert", "Hello", "dfmp", "Welcome");
        assertEquals("Hello", record("").getSummary());
        assertEquals(ListViewActivity.class.getName(), tap().getComponent().getClassName());
        // a push without an id is no repeat of another one
        deliver("RECEIVE", "alert", "Hello again", "dfmp", "Welcome");
        // It is posted even though the earlier push with the same empty id was just shown.
        assertEquals(1, posted().size());
    }
}
