package com.peltabex.mediation.ads;

import com.peltabex.mediation.caching.CacheableVastObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the VAST ads per provider and campaign: the latest one received, which is processed
 * (its video cached) and stays there once ready, and the last one whose video is cached and which
 * can be shown.
 */
public class VastContentManager {
    private final Map<AdAdapterIdentifier, CacheableVastObject> mProcessingAds = new HashMap<AdAdapterIdentifier, CacheableVastObject>();
    private final Map<AdAdapterIdentifier, CacheableVastObject> mStoredAds = new HashMap<AdAdapterIdentifier, CacheableVastObject>();

    private static AdAdapterIdentifier keyOf(CacheableVastObject adObject) {
        return new AdAdapterIdentifier(adObject.providerId, adObject.campaignId);
    }

    private static void remove(Map<AdAdapterIdentifier, CacheableVastObject> ads, CacheableVastObject adObject) {
        // A newer ad under the same key stays.
        if (ads.get(keyOf(adObject)) == adObject) {
            ads.remove(keyOf(adObject));
        }
    }

    public synchronized void storeProcessingCacheableVastObject(CacheableVastObject adObject) {
        mProcessingAds.put(keyOf(adObject), adObject);
    }

    public synchronized void storeCompletedCacheableVastObject(CacheableVastObject adObject) {
        mStoredAds.put(keyOf(adObject), adObject);
    }

    public synchronized CacheableVastObject getProcessingCacheableVastObject(int providerId, Integer campaignId) {
        return mProcessingAds.get(new AdAdapterIdentifier(providerId, campaignId));
    }

    public synchronized CacheableVastObject getStoredCacheableVastObject(int providerId, Integer campaignId) {
        return mStoredAds.get(new AdAdapterIdentifier(providerId, campaignId));
    }

    public synchronized void removeProcessingAdBody(CacheableVastObject adObject) {
        remove(mProcessingAds, adObject);
    }

    public synchronized void removeAdBody(CacheableVastObject adObject) {
        remove(mProcessingAds, adObject);
        remove(mStoredAds, adObject);
    }

    /**
     * A copy holding, per key, the stored ad, else the one in processing.
     */
    public synchronized Map<AdAdapterIdentifier, CacheableVastObject> getCurrentAds() {
        final Map<AdAdapterIdentifier, CacheableVastObject> ads = new HashMap<AdAdapterIdentifier, CacheableVastObject>(mProcessingAds);
        ads.putAll(mStoredAds);
        return ads;
    }
}
