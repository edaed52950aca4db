package com.peltabex.android.googlepushservices;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.internal.util.PreferencesHelper;

/**
 * Google push services of the SDK.
 */
public final class PeltabexGooglePushServices {

    /**
     * Preference key of the FCM token the marketing service sends pushes to.
     */
    public static final String FCM_TOKEN = "googlepushservices.fcm_token";

    private static final String LOG_TAG = PeltabexGooglePushServices.class.getSimpleName();

    private PeltabexGooglePushServices() {
    }

    /**
     * Records the device's FCM token for the marketing service.
     *
     * @param context The Peltabex context.
     * @param token   The token FCM handed out.
     */
    public static void registerFCMToken(PeltabexContext context, String token) {
        context.getLogger().d(LOG_TAG, "registerFCMToken token=" + token);
        PreferencesHelper.putString(context, FCM_TOKEN, token);
    }
}
