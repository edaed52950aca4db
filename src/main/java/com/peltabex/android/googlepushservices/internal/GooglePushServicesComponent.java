/*
 * Dagger component in the extension scope that takes its bindings from CoreComponent and injects
 * an FcmInstanceIdService.
 */
package com.peltabex.android.googlepushservices.internal;

import com.peltabex.android.internal.CoreComponent;
import com.peltabex.android.internal.ExtensionScope;

import dagger.Component;

/**
 * The Google push services extension's component.
 */
@ExtensionScope
@Component(dependencies = CoreComponent.class)
public interface GooglePushServicesComponent {

    void inject(FcmInstanceIdService service);
}
