package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;
import com.peltabex.android.internal.CoreComponent;
import com.peltabex.android.logger.PeltabexLogger;

public class PeltabexContext extends ContextWrapper {

    public PeltabexContext(Context base) {
        super(base);
        // SKELETON
    }

    public PeltabexExtension getPeltabexExtension(String name) {
        return null; // SKELETON
    }

    public PeltabexLogger getLogger() {
        return null; // SKELETON
    }

    public CoreComponent getCoreComponent() {
        return null; // SKELETON
    }
}
