package com.peltabex.android;

import com.peltabex.android.internal.CoreComponent;

/**
 * An optional part of the SDK, declared by the application in its manifest meta-data.
 */
public interface PeltabexExtension {

    /**
     * Called once, when the extension is created for the application.
     *
     * @param coreComponent The application's core component.
     */
    void initialize(CoreComponent coreComponent);
}
