package com.peltabex.android;

import com.peltabex.android.marketing.internal.MarketingComponent;

public class PeltabexMarketingExtension implements PeltabexExtension {

    public MarketingComponent getComponent() {
        return null; // SKELETON
    }
}
