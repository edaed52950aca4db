package com.peltabex.mediation.caching;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file in the cache folder as the manifest records it. The file is stored under the id, the hash
 * of its name and size.
 */
public class Asset {
    public final String id;
    public final String file;
    public final long fileSize;
    String serveId;
    long downloadTimestamp;
    long downloadDuration;
    long expiryTime;
    /**
     * When the video was displayed, null until then.
     */
    Long consumedTime;
    public Long protectUntilTime;
    boolean preCached;
    boolean downloading;

    Asset(String id, String file, long fileSize) {
        this.id = id;
        this.file = file;
        this.fileSize = fileSize;
    }

    public boolean isConsumed() {
        return consumedTime != null;
    }

    boolean isExpired(long currentTime) {
        return expiryTime <= currentTime;
    }

    /**
     * Files cached ahead may go before they are shown; files loaded on demand wait to be shown.
     */
    public boolean mayDeleteBeforeConsumed() {
        return preCached;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("file", file).put("fileSize", fileSize).put("serveId", serveId)
                .put("downloadTimestamp", downloadTimestamp).put("downloadDuration", downloadDuration)
                .put("expiryTime", expiryTime).put("consumedTime", consumedTime)
                .put("protectUntilTime", protectUntilTime).put("preCached", preCached);
    }

    static Asset fromJson(JSONObject json) throws JSONException {
        final Asset asset = new Asset(json.getString("id"), json.getString("file"), json.getLong("fileSize"));
        asset.serveId = json.optString("serveId", null);
        asset.downloadTimestamp = json.getLong("downloadTimestamp");
        asset.downloadDuration = json.getLong("downloadDuration");
        asset.expiryTime = json.getLong("expiryTime");
        asset.consumedTime = json.has("consumedTime") ? json.getLong("consumedTime") : null;
        asset.protectUntilTime = json.has("protectUntilTime") ? json.getLong("protectUntilTime") : null;
        asset.preCached = json.getBoolean("preCached");
        return asset;
    }
}
