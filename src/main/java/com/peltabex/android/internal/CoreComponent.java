package com.peltabex.android.internal;

import com.squareup.otto.Bus;

public interface CoreComponent {
    // SKELETON: to become the core Dagger component of PeltabexContext.
    Bus bus();
}
