package com.talreria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts a GCM intent as the system would and runs the service it starts; returns the status texts. */
    private List<String> deliver(String action, String... extras) {
        Intent gcm = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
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
        assertEquals("reg-1", GCMIntentService.regId);
        assertEquals("[Unregistered from the push service]", deliver("REGISTRATION", "unregistered", "reg-1").toString());
        assertEquals("[Push service error: INVALID_SENDER]", deliver("REGISTRATION", "error", "INVALID_SENDER").toString());
        assertEquals("[Recoverable push service error: SERVICE_NOT_AVAILABLE]",
                deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE").toString());
        assertEquals("[The push service deleted 5 pending messages]",
                deliver("RECEIVE", "message_type", "deleted_messages", "total_deleted", "5").toString());
    }
}
