package com.peltabex.android.marketing.internal;

import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;

public interface MarketingComponent {
    // SKELETON: to become the Dagger component that the extension builds.
    void inject(BillboardManagementService service);
}
