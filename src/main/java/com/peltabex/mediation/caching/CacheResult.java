package com.peltabex.mediation.caching;

/**
 * The outcome of caching a file: when its download started (null when it did not happen), how long
 * it took in ms, its size and the status code to report (0 when cached).
 */
public class CacheResult {
    public final Long downloadTimestamp;
    public final long downloadDuration;
    public final long fileSize;
    public final int errorCode;

    public CacheResult(Long downloadTimestamp, long downloadDuration, long fileSize, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.fileSize = fileSize;
        this.errorCode = errorCode;
    }
}
