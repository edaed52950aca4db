package com.peltabex.android.googlepushservices;

import com.peltabex.android.PeltabexContext;

public final class PeltabexGooglePushServices {

    public static void registerFCMToken(PeltabexContext context, String token) {
        // SKELETON
    }
}
