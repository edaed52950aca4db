package com.peltabex.android.googlepushservices.internal;

public interface GooglePushServicesComponent {
    // SKELETON: to become the Dagger component that the extension builds.
    void inject(FcmInstanceIdService service);
}
