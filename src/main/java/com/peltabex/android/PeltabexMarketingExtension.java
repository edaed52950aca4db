/*
 * Builds the marketing component on top of the application's core component when
 * Peltabex.extension creates this extension. getComponent returns that component, or null before
 * initialize runs.
 */
package com.peltabex.android;

import com.peltabex.android.internal.CoreComponent;
import com.peltabex.android.marketing.internal.DaggerMarketingComponent;
import com.peltabex.android.marketing.internal.MarketingComponent;

/**
 * Marketing extension ("com.peltabex.extension.marketing").
 */
public class PeltabexMarketingExtension implements PeltabexExtension {

    private MarketingComponent mComponent;

    @Override
    public void initialize(CoreComponent coreComponent) {
        mComponent = DaggerMarketingComponent.builder().coreComponent(coreComponent).build();
    }

    public MarketingComponent getComponent() {
        return mComponent;
    }
}
