package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.peltabex.android.internal.CoreComponent;
import com.peltabex.android.logger.PeltabexLogger;

/**
 * The application context as the SDK sees it: its extensions, logger and core component.
 */
public class PeltabexContext extends ContextWrapper {

    PeltabexContext(Context base) {
        super(base);
    }

    /**
     * Returns the extension the application declares in its manifest meta-data under the given
     * name (the value is the extension's class name).
     *
     * @param name Meta-data name, e.g. "com.peltabex.extension.marketing".
     * @return The extension, or null when the application declares none under that name.
     */
    public PeltabexExtension getPeltabexExtension(String name) {
        String className;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            className = null;
        }
        if (className == null) {
            return null;
        }
        return Peltabex.extension(className);
    }

    public PeltabexLogger getLogger() {
        return getCoreComponent().logger();
    }

    public CoreComponent getCoreComponent() {
        return Peltabex.coreComponent();
    }
}
