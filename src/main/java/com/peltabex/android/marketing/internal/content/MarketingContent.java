package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.marketing.internal.billboard.Billboard;

public class MarketingContent<T> {

    public String getId() {
        return null; // SKELETON
    }

    public T getContentModel() {
        return null; // SKELETON
    }

    public Billboard getBoundBillboard() {
        return null; // SKELETON
    }

    public void executeActions(String trigger) {
        // SKELETON
    }
}
