/*
 * Builds the Google push services component on top of the application's core component when
 * Peltabex.extension creates this extension. getComponent returns that component, or null if
 * initialize has not run yet.
 */
package com.peltabex.android;

import com.peltabex.android.googlepushservices.internal.DaggerGooglePushServicesComponent;
import com.peltabex.android.googlepushservices.internal.GooglePushServicesComponent;
import com.peltabex.android.internal.CoreComponent;

/**
 * Google push services extension ("com.peltabex.extension.googlepushservices").
 */
public class PeltabexGooglePushServicesExtension implements PeltabexExtension {

    private GooglePushServicesComponent mComponent;

    @Override
    public void initialize(CoreComponent coreComponent) {
        mComponent = DaggerGooglePushServicesComponent.builder().coreComponent(coreComponent).build();
    }

    public GooglePushServicesComponent getComponent() {
        return mComponent;
    }
}
