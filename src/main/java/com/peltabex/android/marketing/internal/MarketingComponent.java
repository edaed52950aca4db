/*
 * Dagger component in the extension scope that depends on CoreComponent. Since
 * MarketingContentStore is @ExtensionScope, contentStore returns the same store for each call on
 * one component.
 */
package com.peltabex.android.marketing.internal;

import com.peltabex.android.internal.CoreComponent;
import com.peltabex.android.internal.ExtensionScope;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import dagger.Component;

/**
 * The marketing extension's component: one content store per application.
 */
@ExtensionScope
@Component(dependencies = CoreComponent.class)
public interface MarketingComponent {

    MarketingContentStore contentStore();

    void inject(BillboardManagementService service);
}
