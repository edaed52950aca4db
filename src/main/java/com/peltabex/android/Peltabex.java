package com.peltabex.android;

import android.content.Context;
import android.util.Log;

import com.peltabex.android.internal.CoreComponent;
import com.peltabex.android.internal.CoreModule;
import com.peltabex.android.internal.DaggerCoreComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the SDK. The SDK state (core component, extensions) lives as long as the
 * application; every context created here shares it.
 */
public final class Peltabex {

    private static Context sApplication;
    private static CoreComponent sCoreComponent;
    private static final Map<String, PeltabexExtension> sExtensions = new HashMap<String, PeltabexExtension>();

    private Peltabex() {
    }

    /**
     * Creates a Peltabex context for the application of the given context.
     *
     * @param context Any context of the application.
     * @return A new PeltabexContext sharing the application's SDK state.
     */
    public static synchronized PeltabexContext createContext(Context context) {
        Context application = context.getApplicationContext();
        if (application != sApplication) {
            // A new application starts with fresh SDK state.
            sApplication = application;
            sCoreComponent = DaggerCoreComponent.builder().coreModule(new CoreModule(new PeltabexContext(application))).build();
            sExtensions.clear();
        }
        return new PeltabexContext(application);
    }

    static synchronized CoreComponent coreComponent() {
        return sCoreComponent;
    }

    /**
     * Returns the application's instance of an extension class, creating it on first use.
     */
    static synchronized PeltabexExtension extension(String className) {
        PeltabexExtension extension = sExtensions.get(className);
        if (extension == null) {
            try {
                extension = Class.forName(className).asSubclass(PeltabexExtension.class).newInstance();
            } catch (Exception e) {
                Log.e("Peltabex", "Cannot create extension " + className, e);
                return null;
            }
            extension.initialize(sCoreComponent);
            sExtensions.put(className, extension);
        }
        return extension;
    }
}
