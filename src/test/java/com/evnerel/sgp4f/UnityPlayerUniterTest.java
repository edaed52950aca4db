/*
 * Launches UnityPlayerUniter under Robolectric and checks the startup message it sends. start sets
 * the activity up, asserts that the message went to StartupObject.p4fStartup, and returns it as
 * JSON with a fullscreen field taken from the window flags. Each test changes stored preferences
 * or the activity's meta-data before calling start.
 */
package com.evnerel.sgp4f;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.peltabex.android.Peltabex;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerUniterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject start() throws Exception {
        // Only the window flags are kept; FLAG_FULLSCREEN in them becomes the added fullscreen
        // field.
        int flags = Robolectric.setupActivity(UnityPlayerUniter.class).getWindow().getAttributes().flags;
        assertEquals("StartupObject.p4fStartup", UnityPlayer.lastGameObject + "." + UnityPlayer.lastMethod);
        return new JSONObject(UnityPlayer.lastMessage).put("fullscreen", (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void startsSessionWithTokenAndLogLevel() throws Exception {
        // A token stored under mc_token in the com.talreria.core preferences is expected to come
        // back as mctoken.
        app.getSharedPreferences("com.talreria.core", 0).edit().putString("mc_token", "mc-1").commit();
        JSONObject m = start();
        assertEquals("com.talreria.core", m.getString("app_id"));
        assertEquals(1, m.getInt("start_type"));
        assertEquals("mc-1", m.getString("mctoken"));
        assertTrue(m.getBoolean("fullscreen"));
        Peltabex.createContext(app).getLogger().d("BillboardManagementService", "debug on"); // off by default
        // The debug line reaching ShadowLog shows that start switched debug logging on for this
        // tag.
        assertEquals("debug on", ShadowLog.getLogsForTag("BillboardManagementService").get(0).msg);

        // Once the macroview PlayerPortalToken is stored as well, that value is sent instead of
        // mc_token.
        app.getSharedPreferences("macroview", 0).edit().putString("PlayerPortalToken", "loyal-2").commit();
        assertEquals("loyal-2", start().getString("mctoken"));
    }

    @Test
    public void noTokenAndStatusBarSetting() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.name = UnityPlayerUniter.class.getName();
        info.packageName = app.getPackageName();
        info.metaData = new Bundle();
        info.metaData.putBoolean("hide_status_bar", false);
        // With hide_status_bar false in the registered activity's meta-data, the window is
        // expected without FLAG_FULLSCREEN. With no stored token, no mctoken key is expected.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        JSONObject m = start();
        assertFalse(m.has("mctoken"));
        assertFalse(m.getBoolean("fullscreen"));
    }
}
