package com.peltabex.android.googlepushservices.internal;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexGooglePushServicesExtension;
import com.peltabex.android.googlepushservices.PeltabexGooglePushServices;

import javax.inject.Inject;

/**
 * Class for interacting with the FCM SDK.
 */
public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Inject
    PeltabexContext mPeltabex;

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A context is created on each refresh. If the push extension is absent, the new token is
        // dropped.
        PeltabexGooglePushServicesExtension extension =
                (PeltabexGooglePushServicesExtension) Peltabex.createContext(this).getPeltabexExtension("com.peltabex.extension.googlepushservices");
        if (extension != null) {
            // mPeltabex is set only by this injection, so registration happens only when the
            // extension exists.
            extension.getComponent().inject(this); // Inject mPeltabex
            PeltabexGooglePushServices.registerFCMToken(mPeltabex, token);
        }
    }
}
