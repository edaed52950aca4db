/*
 * Makes the Unity player activity full screen and, on creation, sends a JSON startup payload to
 * the Unity scene, then creates the Peltabex context with every log level enabled. The payload
 * carries the package name, a start type and a token read from one of two preference files.
 */
package com.evnerel.sgp4f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.appboy.unity.AppboyUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityPlayerUniter extends AppboyUnityPlayerActivity {

	private static PeltabexContext mPeltabex;
	
	public static final String PREFERENCES_NAME = "macroview";
	private SharedPreferences prefs;
	private SharedPreferences mcPrefs;
	private static String MC_TOKEN = "mc_token";
	private static String PAYLOAD_TOKEN = "mctoken";
	private static String LOYALTY_TOKEN = "PlayerPortalToken";
	String packageName ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		packageName = getApplicationContext().getPackageName();
		// mcPrefs is the preferences file named after the package and holds MC_TOKEN, while prefs
		// uses PREFERENCES_NAME and holds the loyalty token.
		mcPrefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);
		prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		// The status bar is hidden unless the Unity settings store hide_status_bar as false,
		// because a missing key reads as true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}


		/* Start P4F session */
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("app_id", packageName);

		// MC Token First
		if (!mcPrefs.getString(MC_TOKEN, "").equals("")){
			map.put(PAYLOAD_TOKEN, mcPrefs.getString(MC_TOKEN, ""));
		}
		// Overwrite with Loyalty Token if Exists
		if (!prefs.getString(LOYALTY_TOKEN, "").equals("")){
			map.put(PAYLOAD_TOKEN, prefs.getString(LOYALTY_TOKEN, ""));
		}

		map.put("start_type", 1);
		// Unity gets a JSON string such as {"app_id":"<package>","start_type":1}, plus mctoken
		// when a token was found.
		UnityPlayer.UnitySendMessage("StartupObject", "p4fStartup", new JSONObject(map).toString());
		// The context is static, so each onCreate replaces the one stored by an earlier activity.
		mPeltabex = Peltabex.createContext(this);
		mPeltabex.getLogger().setLogLevel("Peltabex",  EnumSet.allOf(PeltabexLogger.Level.class));

	}

}
