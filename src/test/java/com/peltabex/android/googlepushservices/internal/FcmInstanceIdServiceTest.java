/*
 * Checks that an FCM instance-id refresh stores the current token only while the push extension is
 * declared. refresh finds the service declared for the INSTANCE_ID_EVENT action, starts it with
 * that intent, and reads back googlepushservices.fcm_token, which is null when nothing was stored.
 */
package com.peltabex.android.googlepushservices.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.peltabex.android.Peltabex;
import com.peltabex.android.internal.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmInstanceIdServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String refresh() throws Exception {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // Takes the first matching service; if none is declared, get(0) throws and the test fails.
        ServiceInfo info = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo;
        Robolectric.buildService(Class.forName(info.name).asSubclass(FcmInstanceIdService.class), event).create().startCommand(0, 1);
        return PreferencesHelper.getString(Peltabex.createContext(app), "googlepushservices.fcm_token", null);
    }

    @Test
    public void tokenRefreshRegistersToken() throws Exception {
        assertEquals(FirebaseInstanceId.getInstance().getToken(), refresh());
    }

    @Test
    public void withoutPushExtensionNothingIsRegistered() throws Exception {
        // Removes the extension key from the application meta-data before the refresh.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.peltabex.extension.googlepushservices");
        assertNull(refresh());
    }
}
