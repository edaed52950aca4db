package com.peltabex.android.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The application-wide part of the SDK; extension components depend on it.
 */
@Singleton
@Component(modules = CoreModule.class)
public interface CoreComponent {

    PeltabexContext peltabexContext();

    Bus bus();

    PeltabexLogger logger();
}
