/*
 * Keeps marketing contents in a map keyed by each content's getId, and every access is
 * synchronized on the store. Putting a content whose id is already present replaces the earlier
 * one.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.internal.ExtensionScope;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The marketing contents the application holds, by id.
 */
@ExtensionScope
public class MarketingContentStore {

    private final Map<String, MarketingContent<?>> mContents = new HashMap<String, MarketingContent<?>>();

    /**
     * Lets Dagger create the store, once per extension component.
     */
    @Inject
    public MarketingContentStore() {
    }

    public synchronized void put(MarketingContent<?> content) {
        mContents.put(content.getId(), content);
    }

    public synchronized MarketingContent<?> get(String id) {
        // Returns null for an id that was never put or has been removed.
        return mContents.get(id);
    }

    public synchronized void remove(String id) {
        mContents.remove(id);
    }
}
