package com.peltabex.mediation.caching;

/**
 * The video cache's settings, with their defaults.
 */
public class VastCacheConfig {
    public long cacheSizeBytes = 100000000L;
    /**
     * The share of cacheSizeBytes above which cleanup frees space.
     */
    public float highDiskPressureThreshold = 0.8f;
    /**
     * How long a cached file is good for, in seconds.
     */
    public int ttl = 60 * 60 * 24;
    public int numCacheOnWifi = 3;
    public int numCacheOnCell = 1;
    public int maxOnDemandLoadsPerZone = 3;
    public long assetProtectionTimeMS = 1000L * 60 * 5;
}
