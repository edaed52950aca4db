package com.peltabex.android.marketing.internal.content;

public class MarketingContentStore {

    public MarketingContent<?> get(String id) {
        return null; // SKELETON
    }

    public void remove(String id) {
        // SKELETON
    }
}
