/*
 * Supplies the core component's bindings: the PeltabexContext handed to the constructor, and one
 * Bus and one PeltabexLogger per CoreComponent, since both of those providers are @Singleton.
 */
package com.peltabex.android.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class CoreModule {

    private final PeltabexContext mContext;

    public CoreModule(PeltabexContext context) {
        mContext = context;
    }

    /**
     * Unscoped, yet it always returns the one stored context.
     */
    @Provides
    PeltabexContext providePeltabexContext() {
        return mContext;
    }

    @Provides
    @Singleton
    Bus provideBus() {
        return new Bus();
    }

    @Provides
    @Singleton
    PeltabexLogger provideLogger() {
        return new PeltabexLogger();
    }
}
