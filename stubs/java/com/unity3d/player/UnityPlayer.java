/* Stand-in for the Unity engine's UnityPlayer (not served by any registry here); called members only. */
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        // SKELETON
    }

    public Bundle getSettings() {
        return null; // SKELETON
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // SKELETON
    }
}
