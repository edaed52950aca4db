package com.peltabex.mediation.caching;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

/**
 * A VAST ad whose video can be cached: where the video is, its size, how long the ad is good for
 * and how far its loading has got. The video is cached under its file name and size.
 */
public class CacheableVastObject {
    public final int providerId;
    public final Integer campaignId;
    public final String serveId;
    public final URL videoUrl;
    public final String filename;
    public final long fileSize;
    /**
     * Seconds the ad is good for; null for no limit.
     */
    public final Integer ttl;
    public final long expiryTime;
    public final int[] targetedZones;
    public int headRequestStatusCode = -1;
    public long protectFromDeleteUntil;
    private boolean loading;
    private boolean loaded;
    private boolean consumed;
    private boolean expired;

    public CacheableVastObject(int providerId, Integer campaignId, String serveId, URL videoUrl, long fileSize,
                               Integer ttl, int[] targetedZones) {
        this.providerId = providerId;
        this.campaignId = campaignId;
        this.serveId = serveId;
        this.videoUrl = videoUrl;
        this.filename = new File(videoUrl.getPath()).getName();
        this.fileSize = fileSize;
        this.ttl = ttl;
        this.expiryTime = ttl == null ? Long.MAX_VALUE : System.currentTimeMillis() + ttl * 1000L;
        this.targetedZones = targetedZones;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isExpired() {
        return expired;
    }

    public void expire() {
        expired = true;
    }

    public void onCachingStarted() {
        loading = true;
    }

    public void onCached() {
        loading = false;
        loaded = true;
    }

    @Override
    public String toString() {
        return "CacheableVastObject{provider=" + providerId + ", campaign=" + campaignId + ", serveId=" + serveId
                + ", url=" + videoUrl + ", size=" + fileSize + ", zones=" + Arrays.toString(targetedZones) + "}";
    }
}
