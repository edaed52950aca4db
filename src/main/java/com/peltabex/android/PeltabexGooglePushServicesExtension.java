package com.peltabex.android;

import com.peltabex.android.googlepushservices.internal.GooglePushServicesComponent;

public class PeltabexGooglePushServicesExtension implements PeltabexExtension {

    public GooglePushServicesComponent getComponent() {
        return null; // SKELETON
    }
}
