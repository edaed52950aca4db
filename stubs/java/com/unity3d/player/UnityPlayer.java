/* Stand-in for the Unity engine's UnityPlayer (not served by any registry here): the view that hosts
 * the game. Its settings are the hosting activity's manifest meta-data; UnitySendMessage keeps and
 * logs the last message the game would receive. Called members only. */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    /** The last message sent to the game: game object, method, message. */
    public static String lastGameObject;
    public static String lastMethod;
    public static String lastMessage;

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        ((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    mSettings.putAll(info.metaData);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "No activity info: " + e);
            }
        }
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        lastGameObject = gameObject;
        lastMethod = method;
        lastMessage = message;
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
