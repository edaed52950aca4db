/*
 * Builds a nested map for one sweep: put appends one row per asset, addCacheManagerInfo sets the
 * cache-wide figures, and toString attaches the rows and serialises everything with org.json.
 */
package com.peltabex.mediation.caching;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one cleanup sweep deleted and the cache's state after it, as JSON for a debug listener.
 */
public class DebugDeletionReport {
    private final List<Map<String, Object>> mDeletions = new ArrayList<Map<String, Object>>();
    /**
     * Insertion-ordered maps keep each row's fields in the order put writes them.
     */
    private final Map<String, Object> mReport = new LinkedHashMap<String, Object>();

    public void put(Asset asset, int fileStateId, int deleteReasonId, boolean deleted, long time) {
        final Map<String, Object> deletion = new LinkedHashMap<String, Object>();
        deletion.put("id", asset.id);
        deletion.put("file", asset.file);
        deletion.put("fileSize", asset.fileSize);
        deletion.put("fileState", fileStateId);
        deletion.put("deleteReason", deleteReasonId);
        deletion.put("deleted", deleted);
        deletion.put("time", time);
        mDeletions.add(deletion);
    }

    public void addCacheManagerInfo(long maxCacheSize, float diskPressureThreshold, long cacheUsage) {
        mReport.put("maxCacheSize", maxCacheSize);
        mReport.put("diskPressureThreshold", diskPressureThreshold);
        mReport.put("cacheUsage", cacheUsage);
    }

    @Override
    public String toString() {
        // Put again on every call, replacing the earlier entry, so the report can be printed more
        // than once and then shows any rows added since.
        mReport.put("deletions", mDeletions);
        return new JSONObject(mReport).toString();
    }
}
