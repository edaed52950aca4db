/*
 * Caches VAST video files on disk for ad providers and tells listeners when ads become available
 * or stop being available. A single Timer thread runs all scheduled work. queueProcessing merges
 * requests into one delayed task that calls process, which walks the priority list and downloads
 * ads until a wifi-dependent or cellular-dependent count is ready, then drains the on-demand queue
 * and schedules a cleanup sweep. Downloads go through the inner Downloader, which streams an HTTP
 * response into the CacheManager. When the cache lacks room, getAssetsToDelete picks files to
 * delete in a fixed order of preference. Stored-ad bookkeeping lives in vastContentManager, which
 * must be assigned before processing or any ad callback runs.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.IWifiChecker;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONStringer;

/**
 * Registers itself as the CacheManager's asset-delete listener in the constructor, so that deleted
 * files also drop the matching ad bodies.
 */
public class VastCacheManager implements CacheManager.AssetDeleteListener {

    private static final String TAG = "VastCache - Manager";
    /**
     * While a displayed video is less than 120000 ms old, process returns early; after that,
     * processing resumes even if onAdClosed never arrived.
     */
    private static final long MAXIMUM_DISPLAY_LOCK_TIME = 1000L * 60 * 2; // two minutes
    /**
     * Fallback limits for providers with no override: wrapper and download time limits in
     * milliseconds, and file size in bytes.
     */
    private static final long DEFAULT_WRAPPER_TIME_LIMIT = 5000;
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000;
    private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30000000L; // ~30MB
    /**
     * Delay between the end of each process run and the cleanup sweep it schedules.
     */
    private static final long CLEANUP_DELAY = 30000;
    /**
     * Default delay used to merge processing requests that arrive close together.
     */
    public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000;
    /**
     * Set once by createInstance and returned by getInstance.
     */
    private static VastCacheManager instance;

    private final Handler mMainThreadHandler;
    private final CacheManager mCacheManager;
    private final IWifiChecker mWifiChecker;
    /**
     * Ordered adapter/zone pairs to precache. An entry's index is the position that the
     * space-freeing logic compares against, so later entries give up their files first.
     */
    private AdAdapterIdentifier[] mPriorityList;
    private VastCacheConfig mVastCacheConfig;
    /**
     * Guarded by its own monitor. loadOnDemand appends to it, and process copies and clears it
     * under that lock.
     */
    ArrayList<CacheableVastObject> onDemandQueue;
    private final ConnectionFactory mConnectionFactory;
    /**
     * Counts distinct ads accepted by loadOnDemand since the last resetOnDemandCounter; it is
     * compared with maxOnDemandLoadsPerZone.
     */
    private int numOnDemandsLoaded = 0;
    /**
     * Millisecond time of the last onAdDisplayed; -1 means no video is showing.
     */
    private long videoDisplayedTimestamp = -1L;
    public VastContentManager vastContentManager;
    boolean initialized;
    /**
     * Non-null while a processing run is pending. run() clears it first, so requests made during a
     * run can queue the next one.
     */
    TimerTask processingTask;
    /**
     * Runs both processing and cleanup tasks, one at a time, on its single background thread.
     */
    Timer processingDelayTimer;
    Downloader downloader = new Downloader();
    private DebugListener mDebugListener;
    private Listener mListener;
    /**
     * Per-provider overrides keyed by providerId; the getters fall back to the defaults when a key
     * has no value.
     */
    private HashMap<Integer, Integer> mDownloadTimeLimits;
    private HashMap<Integer, Integer> mWrapperTimeLimits;
    private HashMap<Integer, Long> mDownloadFileSizeWifiLimits;
    private HashMap<Integer, Long> mDownloadFileSizeCellularLimits;
    /**
     * Listener callbacks iterate over a copy of this set, so listeners can add or remove
     * themselves during a callback.
     */
    Set<AvailabilityListener> mAvailabilityListeners;

    /**
     * Starts with an empty priority list, so process downloads nothing until setPriorityList is
     * called. The Timer created here starts its background thread at construction.
     */
    public VastCacheManager(Handler handler, VastCacheConfig vastCacheConfig, CacheManager cacheManager,
                            ConnectionFactory connectionFactory, IWifiChecker wifiChecker, Listener listener) {
        mMainThreadHandler = handler;
        mVastCacheConfig = vastCacheConfig;
        mCacheManager = cacheManager;
        mCacheManager.setAssetDeleteListener(this);
        mConnectionFactory = connectionFactory;
        this.onDemandQueue = new ArrayList<CacheableVastObject>();
        mWifiChecker = wifiChecker;
        mListener = listener;
        mPriorityList = new AdAdapterIdentifier[0];
        initialized = false;
        mDownloadTimeLimits = new HashMap<Integer, Integer>();
        mWrapperTimeLimits = new HashMap<Integer, Integer>();
        mDownloadFileSizeWifiLimits = new HashMap<Integer, Long>();
        mDownloadFileSizeCellularLimits = new HashMap<Integer, Long>();
        processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
        mAvailabilityListeners = new HashSet<AvailabilityListener>();
    }

    /**
     * Linear scan using equals. An empty list always yields false.
     */
    public boolean isInPrecacheList(AdAdapterIdentifier id) {
        for (AdAdapterIdentifier anAdapterIdentifier : this.mPriorityList) {
            if (anAdapterIdentifier.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public AdAdapterIdentifier[] getPriorityList() {
        return mPriorityList;
    }

    /**
     * Only the first call builds the instance, using a main-looper Handler and a default config's
     * cache size. Later calls return that same instance and ignore their arguments.
     */
    public static VastCacheManager createInstance(File cacheDirectory, IWifiChecker wifiChecker, Listener listener) {
        if (instance == null) {
            final VastCacheConfig config = new VastCacheConfig();
            instance = new VastCacheManager(new Handler(Looper.getMainLooper()), config,
                    new CacheManager(cacheDirectory, new CacheManifest(), new CacheManager.TimeProvider(),
                            config.cacheSizeBytes, listener),
                    new ConnectionFactory(), wifiChecker, listener);
        }
        return instance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static VastCacheManager getInstance() {
        return instance;
    }

    /**
     * The disk-pressure threshold is the cache size times the ratio, truncated to a long. For
     * example, 100000000 bytes at 0.8 gives 80000000, the level cleanup tries to get under.
     */
    public void setVastCacheConfig(VastCacheConfig vastCacheConfig) {
        mVastCacheConfig = vastCacheConfig;
        mCacheManager.setMaxCacheSize(vastCacheConfig.cacheSizeBytes);
        mCacheManager.setDiskPressureThreshold((long) (vastCacheConfig.cacheSizeBytes * vastCacheConfig.highDiskPressureThreshold));
    }

    /**
     * Idempotent: the cache starts once, and the first processing run is queued 2000 ms later
     * using the wifi state at this moment.
     */
    public void initialize() {
        if (!initialized) {
            FuseLog.d(TAG, "VastCacheManager initialized");
            mCacheManager.startup();
            initialized = true;
            queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
        }
    }

    /**
     * The array is stored as passed. The timer thread reads it on the next process and cleanup
     * runs.
     */
    public void setPriorityList(final AdAdapterIdentifier[] _priorityList) {
        FuseLog.v(TAG, "New Priority List: " + Arrays.toString(_priorityList));
        mPriorityList = _priorityList;
    }

    public CacheManager.FileState debugGetFileState(final String filename) {
        return mCacheManager.getFileState(filename);
    }

    public void setDebugListener(final DebugListener debugListener) {
        mDebugListener = debugListener;
        mCacheManager.setDebugListener(mDebugListener);
    }

    public void setProviderWrapperTimeLimit(int providerId, int timeLimit) {
        mWrapperTimeLimits.put(providerId, timeLimit);
    }

    /**
     * Example: provider 7 with no entry returns 5000. The stored int widens to long.
     */
    public long getProviderWrapperTimeLimit(int providerId) {
        Integer limit = mWrapperTimeLimits.get(providerId);
        return limit != null ? limit : DEFAULT_WRAPPER_TIME_LIMIT;
    }

    public void setProviderDownloadTimeLimit(int providerId, int timeLimit) {
        mDownloadTimeLimits.put(providerId, timeLimit);
    }

    public long getProviderDownloadTimeLimit(int providerId) {
        Integer limit = mDownloadTimeLimits.get(providerId);
        return limit != null ? limit : DEFAULT_DOWNLOAD_TIME_LIMIT;
    }

    /**
     * Both maps are written together. Passing null for one size stores null, which the getter
     * treats as missing, so that network type falls back to 30000000 bytes.
     */
    public void setProviderMaxFileSizes(int providerId, Long wifi, Long cell) {
        mDownloadFileSizeWifiLimits.put(providerId, wifi);
        mDownloadFileSizeCellularLimits.put(providerId, cell);
    }

    /**
     * Chooses the wifi or cellular map by the caller's flag, not by the current connection.
     */
    public long getProviderMaxFileSize(int providerId, boolean isWifi) {
        Long limit;
        if (isWifi) {
            limit = mDownloadFileSizeWifiLimits.get(providerId);
        } else {
            limit = mDownloadFileSizeCellularLimits.get(providerId);
        }
        return limit != null ? limit : DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
    }

    public void addAvailabilityListener(AvailabilityListener listener) {
        mAvailabilityListeners.add(listener);
    }

    /**
     * A cached asset is identified by the pair of filename and expected size.
     */
    public Uri getLocalUri(CacheableVastObject adObject) {
        return mCacheManager.getLocalUri(adObject.filename, adObject.fileSize);
    }

    /**
     * If the file is already on disk or being written, the ad is marked loaded or loading, stored
     * as complete, and its cache entry refreshed with the config TTL and serveId, then reported
     * with code 1001. Any other state queues processing so the precache walk can fetch it.
     */
    public void onNewAdReceived(CacheableVastObject adObject) {
        CacheManager.FileState fileState = mCacheManager.getFileState(adObject.filename, adObject.fileSize);
        adObject.setLoading(fileState == CacheManager.FileState.Downloading);
        adObject.setLoaded((fileState == CacheManager.FileState.Cached || fileState == CacheManager.FileState.Consumed ||
                fileState == CacheManager.FileState.Expired));
        if (fileState != CacheManager.FileState.Cached && fileState != CacheManager.FileState.Consumed &&
                fileState != CacheManager.FileState.Expired && fileState != CacheManager.FileState.Downloading) {
            queueProcessing();
        } else {
            vastContentManager.storeCompletedCacheableVastObject(adObject);
            CacheResult result = mCacheManager.updateFile(adObject.filename, adObject.fileSize, mVastCacheConfig.ttl, adObject.serveId);
            reportStatusUpdate(adObject, 1001, result.downloadTimestamp,
                    result.downloadDuration, adObject.headRequestStatusCode, CachingType.NO_CACHING);
        }
    }

    public CacheableVastObject getStoredAd(int providerId, Integer campaignId) {
        return vastContentManager.getStoredCacheableVastObject(providerId, campaignId);
    }

    public CacheableVastObject getProcessingAd(int providerId, Integer campaignId) {
        return vastContentManager.getProcessingCacheableVastObject(providerId, campaignId);
    }

    public void queueProcessing() {
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
    }

    /**
     * Merges requests: while a task is pending, later calls are ignored even if they ask for a
     * shorter delay or a different network. For example, loadOnDemand's 0 ms request made while a
     * 2000 ms task is pending waits for that task.
     */
    public void queueProcessing(final long delay, final boolean isWifi) {
        if (processingTask == null) {
            processingTask = new TimerTask() {
                @Override
                public void run() {
                    processingTask = null;
                    // The wifi flag is the one captured when the task was queued, not the state at
                    // run time. Wifi uses numCacheOnWifi, cellular uses numCacheOnCell.
                    final int maxReadyAds = isWifi ? mVastCacheConfig.numCacheOnWifi : mVastCacheConfig.numCacheOnCell;
                    process(maxReadyAds);
                }
            };
            processingDelayTimer.schedule(processingTask, delay);
            FuseLog.v(TAG, "Processing queued in " + delay + "ms");
        }
    }
    /**
     * Walks the priority list until maxReadyAds ads are ready, then downloads the queued
     * on-demand ads and schedules a cleanup. Skipped while a video is being displayed.
     */
    synchronized void process(final int maxReadyAds) {

        // Example: a video displayed 30000 ms ago blocks this run; one displayed 130000 ms ago
        // does not. An early return also leaves the on-demand queue undrained and schedules no
        // cleanup until a later run.
        if (videoDisplayedTimestamp > 0 &&
                ((System.currentTimeMillis() - videoDisplayedTimestamp) < MAXIMUM_DISPLAY_LOCK_TIME)) {
            FuseLog.i(TAG, "A video is currently displaying (for " + (System.currentTimeMillis() - videoDisplayedTimestamp) + "ms) blocking processing until finished");
            return;
        }

        // Expired ads are reported before the walk, so listeners learn about them even when no
        // download happens.
        checkAdsForExpiry();

        int readyAds = 0;
        // Downloads happen synchronously inside processForProvider, so providers are handled
        // strictly in priority order on the timer thread.
        for (int count = 0; count < mPriorityList.length; count++) {
            final CacheableVastObject adObject = processForProvider(mPriorityList[count], count);
            if (adObject != null) {
                FuseLog.v(TAG, "VAST Ready: " + adObject.providerId + " : " + Arrays.toString(adObject.targetedZones));
                readyAds++;
            }
            // Checked after each provider. With maxReadyAds 2 and list [A, B, C] where A and B
            // become ready, C is never processed in this run.
            if (readyAds == maxReadyAds) {
                break;
            }
        }

        final CacheableVastObject[] copiedQueue;
        // Copy and clear under the lock, so the slow downloads below run without blocking
        // loadOnDemand.
        synchronized (onDemandQueue) {
            copiedQueue = onDemandQueue.toArray(new CacheableVastObject[0]);
            onDemandQueue.clear();
        }
        for (CacheableVastObject object : copiedQueue) {
            downloadCacheableAdOnDemand(object);
        }

        // Every run that gets past the display check schedules its own cleanup.
        scheduleCleanup(CLEANUP_DELAY);
    }

    public void checkAdsForExpiry() {
        checkAdsForExpiry(System.currentTimeMillis());
    }

    /**
     * Only ads not yet marked expired whose expiryTime is strictly before now are reported.
     * expire() marks them, so each ad is reported once. Null map values are skipped.
     */
    private void checkAdsForExpiry(long currentTime) {
        Map<AdAdapterIdentifier, CacheableVastObject> ads = vastContentManager.getCurrentAds();
        for (CacheableVastObject ad : ads.values()) {
            if (ad != null && !ad.isExpired() && ad.expiryTime < currentTime) {
                reportExpiredAd(ad);
            }
        }
    }

    /**
     * Marks the ad, tells the availability listeners, then tells the main Listener with the ad's
     * expiry time and TTL.
     */
    private void reportExpiredAd(CacheableVastObject ad) {
        ad.expire();
        reportAdNoLongerAvailable(ad);
        mListener.onVastContentExpired(ad.providerId, ad.serveId, ad.campaignId, ad.expiryTime, ad.ttl);
    }

    /**
     * Runs on the caller's thread, unlike the load notification, which is posted to the main
     * thread.
     */
    private void reportAdNoLongerAvailable(CacheableVastObject adObject) {
        Set<AvailabilityListener> copiedListeners = new HashSet<AvailabilityListener>(mAvailabilityListeners);
        for (AvailabilityListener listener : copiedListeners) {
            listener.onVastContentNoLongerAvailable(adObject);
        }
    }

    /**
     * Throttling applies only when maxOnDemandLoadsPerZone is positive. With a limit of 3, the
     * fourth distinct ad returns false with code 1003. An ad already in the queue is not counted
     * again but still triggers processing and returns true. The counter only drops through
     * resetOnDemandCounter.
     */
    public boolean loadOnDemand(final CacheableVastObject adObject) {
        final boolean throttlingEnabled = mVastCacheConfig.maxOnDemandLoadsPerZone > 0;
        final boolean reachedMaxOnDemandThreshold = numOnDemandsLoaded >= mVastCacheConfig.maxOnDemandLoadsPerZone;
        if (throttlingEnabled && reachedMaxOnDemandThreshold) {
            reportStatusUpdate(adObject, 1003, null, 0, adObject.headRequestStatusCode, CachingType.NO_CACHING);
            // do not add this provider to the onDemandQueue if we are at the max number of ads
            return false;
        } else {
            synchronized (onDemandQueue) {
                if (!onDemandQueue.contains(adObject)) {
                    numOnDemandsLoaded++;
                    onDemandQueue.add(adObject);
                }
            }

            // Asks for an immediate run, but an already pending task absorbs this request.
            queueProcessing(0, mWifiChecker.isConnectedToWifi());
            return true;
        }
    }

    public void resetOnDemandCounter() {
        this.numOnDemandsLoaded = 0;
    }

    /**
     * Looks up the in-progress ad for this adapter and zone. It returns that ad only when
     * downloadCacheableAd reports it ready, and null when there is none.
     */
    synchronized CacheableVastObject processForProvider(AdAdapterIdentifier key, int currentListPosition) {
        CacheableVastObject adObject = getProcessingAd(key.adapterId, key.zoneId);
        if (adObject != null) {
            return downloadCacheableAd(adObject, currentListPosition) ? adObject : null;
        }
        return null;
    }

    /**
     * Skips ads that are loaded, loading or consumed. Unlike the precache path, it frees no disk
     * space first. It downloads with pre-caching off and auto-caching on, so the saved file gets a
     * protection time.
     */
    private void downloadCacheableAdOnDemand(CacheableVastObject adObject) {
        if (adObject.isLoaded() || adObject.isLoading() || adObject.isConsumed()) {
            return;
        }
        long fileLimit = getProviderMaxFileSize(adObject.providerId, mWifiChecker.isConnectedToWifi());
        if (adObject.fileSize > fileLimit) {
            FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + fileLimit + ", " + adObject.toString());
            reportStatusUpdate(adObject, 400, null, 0, -1, CachingType.NO_CACHING);
            vastContentManager.removeProcessingAdBody(adObject);
        } else if (downloader.downloadAd(adObject, false, true)) {
            vastContentManager.storeCompletedCacheableVastObject(adObject);
            notifyAdAvailableForProvider(adObject.providerId);
        } else {
            // Reported as code 11 in addition to the status the Downloader itself already
            // reported.
            reportStatusUpdate(adObject, 11, null, 0, -1, CachingType.ON_DEMAND);
            vastContentManager.removeProcessingAdBody(adObject);
        }
    }

    /**
     * Attempts to make space on disk for the provided ad. This will attempt to download the ad is disk space in the cache is available.
     * If the ad is already on disk, the server will be notified of cache hit.
     * @param adObject contains the video metadata for the ad
     * @param currentListPosition contains the weighted list position of the provider for the ad
     * @return true if the ad is loading, loaded, already on disk or was downloaded; false otherwise
     */
    private boolean downloadCacheableAd(CacheableVastObject adObject, int currentListPosition) {
        // A loaded or loading ad falls through to return true without any work.
        if (!(adObject.isLoaded() || adObject.isLoading())) {
            if (adObject.isConsumed()) {
                return false;
            }
            final long fileLimit = getProviderMaxFileSize(adObject.providerId, mWifiChecker.isConnectedToWifi());
            if (adObject.fileSize > fileLimit) {
                FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + fileLimit + ", " + adObject.toString());
                reportStatusUpdate(adObject, 400, null, 0, -1, CachingType.NO_CACHING);
                vastContentManager.removeProcessingAdBody(adObject);
                return false;
            }
            // A file already cached, consumed, expired or downloading is reused instead of fetched
            // again, and is reported with code 1001.
            final CacheManager.FileState fileState = mCacheManager.getFileState(adObject.filename, adObject.fileSize);
            if (fileState == CacheManager.FileState.Cached || fileState == CacheManager.FileState.Consumed ||
                    fileState == CacheManager.FileState.Expired || fileState == CacheManager.FileState.Downloading) {
                vastContentManager.storeCompletedCacheableVastObject(adObject);
                CacheResult result = mCacheManager.updateFile(adObject.filename, adObject.fileSize, mVastCacheConfig.ttl, adObject.serveId);
                reportStatusUpdate(adObject, 1001, result.downloadTimestamp, result.downloadDuration,
                        adObject.headRequestStatusCode, CachingType.NO_CACHING);
            } else {
                final long availableSpace = mCacheManager.getAvailableDiskSpace();
                // Example: an 8000000-byte file with 5000000 bytes available needs 3000000 freed.
                // With 10000000 available, max(0, -2000000) gives 0 and freeing is skipped.
                final long totalSpaceNeeded = Math.max(0, adObject.fileSize - availableSpace);
                // Freeing deletes files immediately, before the download is attempted.
                if ((totalSpaceNeeded <= 0) || tryToFreeDiskSpace(totalSpaceNeeded, currentListPosition)) {
                    // Pre-caching download with no protection time.
                    if (downloader.downloadAd(adObject, true, false)) {
                        vastContentManager.storeCompletedCacheableVastObject(adObject);
                        notifyAdAvailableForProvider(adObject.providerId);
                        return true;
                    } else {
                        vastContentManager.removeProcessingAdBody(adObject);
                        return false;
                    }
                } else {
                    FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + adObject.toString());
                    // Reported with code 1002 when the space-freeing logic cannot cover the
                    // shortfall; the ad body is then dropped.
                    reportStatusUpdate(adObject, 1002, null, 0, -1, CachingType.PRE_CACHING);
                    vastContentManager.removeProcessingAdBody(adObject);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Listeners are called on the main thread through the Handler, each with a copy of the
     * listener set taken when the Runnable runs.
     */
    private void notifyAdAvailableForProvider(final int providerId) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<AvailabilityListener> copiedListeners = new HashSet<AvailabilityListener>(mAvailabilityListeners);
                for (AvailabilityListener listener : copiedListeners) {
                    listener.onVastVideoLoaded(providerId);
                }

            }
        });
    }

    /**
     * Joins each entry's toString with commas, for example "a,b". A null or empty list gives an
     * empty string. The result travels with every status update.
     */
    public String getPrecacheListAsString() {
        if (mPriorityList == null) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (AdAdapterIdentifier id : mPriorityList) {
            if (!first) {
                builder.append(",");
            } else {
                first = false;
            }
            builder.append(id.toString());
        }
        return builder.toString();
    }

    /**
     * Expands the ad into individual fields. The ad's videoUrl is dereferenced for host and path,
     * so it must be non-null.
     */
    private void reportStatusUpdate(CacheableVastObject adObject, int errorCode,
                                    Long downloadTimestamp, long downloadDuration, int headRequestStatusCode, CachingType cachingType) {
        reportStatusUpdate(adObject.providerId, downloadTimestamp, downloadDuration, adObject.fileSize,
                errorCode, headRequestStatusCode, adObject.videoUrl.getHost(),
                adObject.videoUrl.getPath(), adObject.campaignId, adObject.serveId, cachingType);
    }

    /**
     * The main Listener always gets the update. The JSON copy is built only when a debug listener
     * is set. If building it throws, "{}" is sent instead.
     */
    private void reportStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, long fileSize,
                                    int errorCode, int headRequestStatusCode, String host, String path, Integer campaignId, String serveId, CachingType cachingType) {
        mListener.onStatusUpdate(providerId, downloadTimestamp, downloadDuration, fileSize,
                errorCode, headRequestStatusCode, host, path, campaignId, serveId, cachingType, getPrecacheListAsString());
        if (mDebugListener != null) {
            String json;
            try {
                final JSONStringer stringer = new JSONStringer();
                stringer.object();
                stringer.key("providerId").value(providerId);
                stringer.key("downloadTimestamp").value(downloadTimestamp);
                stringer.key("downloadDuration").value(downloadDuration);
                stringer.key("fileSize").value(fileSize);
                stringer.key("errorCode").value(errorCode);
                stringer.key("httpStatusCode").value(headRequestStatusCode);
                stringer.key("host").value(host);
                stringer.key("path").value(path);
                stringer.key("campaignId").value(campaignId);
                stringer.key("serveId").value(serveId);
                stringer.endObject();
                json = stringer.toString();
            } catch (Exception e) {
                FuseLog.d(TAG, "JSONStringer threw exception: " + e.getMessage());
                json = "{}";
            }
            mDebugListener.onVastStatusReported(json);
        }
    }

    /**
     * Hashes of every current ad's filename and size. Deletion and cleanup filter to these, so
     * cached files with any other hash are left alone.
     */
    private Set<String> getKnownAssetHashes() {
        Set<String> knownHashes = new HashSet<String>();
        Map<AdAdapterIdentifier, CacheableVastObject> currentAds = vastContentManager.getCurrentAds();
        for (CacheableVastObject adObject : currentAds.values()) {
            if (adObject != null) {
                knownHashes.add(mCacheManager.generateHash(adObject.filename, adObject.fileSize));
            }
        }
        return knownHashes;
    }

    /**
     * All or nothing: nothing is deleted unless the chosen set covers the request, in which case
     * it returns true.
     */
    boolean tryToFreeDiskSpace(long freeSpace, int currentListPosition) {
        final Set<Asset> assetsToDelete = getAssetsToDelete(freeSpace, currentListPosition);
        if (assetsToDelete == null) {
            return false;
        }
        for (Asset asset : assetsToDelete) {
            mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
        }
        return true;
    }

    /**
     * Every current ad whose filename and size match the deleted asset is announced as unavailable
     * and its body removed. More than one ad can match.
     */
    @Override
    public void onAssetDeleted(Asset asset) {
        Map<AdAdapterIdentifier, CacheableVastObject> currentAds = vastContentManager.getCurrentAds();
        for (CacheableVastObject adObject : currentAds.values()) {
            if (adObject != null && adObject.filename.equals(asset.file) && adObject.fileSize == asset.fileSize) {
                reportAdNoLongerAvailable(adObject);
                vastContentManager.removeAdBody(adObject);
            }
        }
    }

    /**
     * Tries groups of files in a fixed order and returns as soon as freed bytes strictly exceed
     * the request. Example: for 3000000 requested, expired files of 2000000 and 1500000 reach
     * 3500000, so both are returned. It returns null if every group is used up first.
     */
    private Set<Asset> getAssetsToDelete(long requestedBytes, int currentListPosition) {
        final Set<Asset> forDeletion = new HashSet<Asset>();
        long freedBytes = 0;
        final AssetList allAssets = mCacheManager.getAllAssets();
        final AssetList onlyKnownAssets = allAssets.filter(getKnownAssetHashes());

        // expired assets
        for (Asset expired : onlyKnownAssets.onlyExpired(mCacheManager.getCurrentTime()).values()) {
            // An expired file is taken only if it may be deleted before being consumed or has
            // already been consumed.
            if (expired.mayDeleteBeforeConsumed() || expired.isConsumed()) {
                freedBytes += expired.fileSize;
                forDeletion.add(expired);
                if (freedBytes > requestedBytes) {
                    return forDeletion;
                }
            }
        }

        // consumed assets
        for (Asset consumed : onlyKnownAssets.onlyConsumed().values()) {
            // Skips files already chosen, so their bytes are not counted twice.
            if (forDeletion.contains(consumed)) {
                continue;
            }
            freedBytes += consumed.fileSize;
            forDeletion.add(consumed);
            if (freedBytes > requestedBytes) {
                return forDeletion;
            }
        }
        // all assets by date
        for (Asset asset : onlyKnownAssets.sort()) {
            if (forDeletion.contains(asset)) {
                continue;
            }
            freedBytes += asset.fileSize;
            forDeletion.add(asset);
            if (freedBytes > requestedBytes) {
                return forDeletion;
            }
        }

        // DLOD cached content - last resort
        final Map<AdAdapterIdentifier, CacheableVastObject> currentAds = vastContentManager.getCurrentAds();
        Set<Map.Entry<AdAdapterIdentifier, CacheableVastObject>> entrySet = currentAds.entrySet();
        for (Iterator<Map.Entry<AdAdapterIdentifier,CacheableVastObject>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Map.Entry<AdAdapterIdentifier,CacheableVastObject> entry = iterator.next();

            boolean containsKey = false;
            for (AdAdapterIdentifier anAdapterIdentifier : mPriorityList) {
                if (entry.getKey().equals(anAdapterIdentifier)) {
                    containsKey = true;
                    break;
                }
            }

            if (!containsKey) {
                CacheableVastObject adObject = entry.getValue();
                Asset asset = allAssets.get(mCacheManager.generateHash(adObject.filename, adObject.fileSize));
                if (asset != null && !forDeletion.contains(asset)) {
                    boolean deletable = (asset.protectUntilTime == null) || (asset.protectUntilTime < System.currentTimeMillis());
                    if (deletable) {
                        freedBytes += asset.fileSize;
                        forDeletion.add(asset);
                        if (freedBytes > requestedBytes) {
                            return forDeletion;
                        }
                    }
                }
            }
        }

        // cached content - last resort
        for (int position = mPriorityList.length - 1; position >= currentListPosition; position--) {
            AdAdapterIdentifier identifier = mPriorityList[position];
            CacheableVastObject storedAd = getStoredAd(identifier.adapterId, identifier.zoneId);
            if (storedAd != null && storedAd.protectFromDeleteUntil <= System.currentTimeMillis()) {
                Asset asset = allAssets.get(mCacheManager.generateHash(storedAd.filename, storedAd.fileSize));
                if (asset != null && !forDeletion.contains(asset)) {
                    boolean deletable = (asset.protectUntilTime == null) || (asset.protectUntilTime <= System.currentTimeMillis());
                    if (deletable) {
                        freedBytes += asset.fileSize;
                        forDeletion.add(asset);
                        if (freedBytes > requestedBytes) {
                            return forDeletion;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Three passes over known files: all expired ones are deleted, then consumed ones while over
     * the disk-pressure threshold, then any in sort() order until under it. freedBytes only feeds
     * the log line. Synchronized with process, so the two never overlap.
     */
    synchronized void cleanup() {
        FuseLog.i(TAG, "Cleaning up expired files");
        long freedBytes = 0;
        long now;
        final boolean debugListenerExists = mDebugListener != null;
        DebugDeletionReport deletionReport = null;
        if (debugListenerExists) {
            deletionReport = new DebugDeletionReport();
            mDebugListener.onVastCacheSweepStarted();
        }
        Set<String> knownHashes = getKnownAssetHashes();
        // Unlike the space-freeing path, expired files are deleted here whether or not they were
        // consumed.
        for (Asset asset : mCacheManager.getAllAssets().filter(knownHashes).onlyExpired(mCacheManager.getCurrentTime()).sort()) {
            freedBytes += asset.fileSize;
            if (debugListenerExists) {
                now = mCacheManager.getCurrentTime();
                deletionReport.put(asset, mCacheManager.getFileState(asset.id).id,
                        DeleteReason.TTL.id, true, now);
            }
            mCacheManager.deleteAsset(asset, DeleteReason.TTL);
        }

        if (mCacheManager.isOverDiskPressureThreshold()) {
            for (Asset asset : mCacheManager.getAllAssets().filter(knownHashes).onlyConsumed().values()) {
                freedBytes += asset.fileSize;
                if (debugListenerExists) {
                    now = mCacheManager.getCurrentTime();
                    deletionReport.put(asset, mCacheManager.getFileState(asset.id).id,
                            DeleteReason.Disk_Pressure.id, true, now);
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                // Rechecked after each deletion, so only as many files as needed are removed.
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        if (mCacheManager.isOverDiskPressureThreshold()) {
            // The file list is fetched again so files deleted in earlier passes are not visited.
            final AssetList allAssets = mCacheManager.getAllAssets().filter(knownHashes);
            for (Asset asset : allAssets.sort()) {
                freedBytes += asset.fileSize;
                if (debugListenerExists) {
                    now = mCacheManager.getCurrentTime();
                    deletionReport.put(asset, mCacheManager.getFileState(asset.id).id,
                            DeleteReason.Disk_Pressure.id, true, now);
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        if (debugListenerExists) {
            final long maxSize = mCacheManager.getMaxCacheSize();
            final long currentCacheUsage = mCacheManager.getCacheUsage();
            // Threshold ratio for the report. For example, 80000000 / 100000000 gives 0.8.
            final float threshold = mCacheManager.getDiskPressureThreshold() / (float) maxSize;
            deletionReport.addCacheManagerInfo(maxSize, threshold, currentCacheUsage);
            mDebugListener.onVastCacheSweepFinished(deletionReport.toString());
        }
        FuseLog.d(TAG, "Cleaned up expired files: " + freedBytes + "b freed");
    }

    /**
     * No merging here: each call adds another task to the shared Timer.
     */
    public void scheduleCleanup(final long delay) {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                cleanup();
            }
        };
        processingDelayTimer.schedule(task, delay);
    }

    /**
     * A null URL yields empty host and path. File size and duration are reported as 0.
     */
    public void onVastProcessingError(int providerId, int errorCode, int headRequestStatusCode, URL vastUrl, Integer campaignId, String serveId) {
        String host = "";
        String path = "";
        if (vastUrl != null) {
            host = vastUrl.getHost();
            path = vastUrl.getPath();
        }
        reportStatusUpdate(providerId, null, 0, 0, errorCode, headRequestStatusCode, host, path, campaignId, serveId, CachingType.NO_CACHING);
    }

    /**
     * Starting the timestamp blocks process for up to two minutes or until onAdClosed.
     */
    public void onAdDisplayed(CacheableVastObject adObject) {
        FuseLog.i(TAG, "Marking vast object as displayed: " + adObject);
        mCacheManager.markFileAsDisplayed(adObject.filename, adObject.fileSize);
        videoDisplayedTimestamp = System.currentTimeMillis();
    }

    /**
     * Reported with status 200 as the HTTP code, then the file is deleted with reason FAILURE.
     */
    public void onVastPlaybackError(CacheableVastObject adObject, int errorCode) {
        reportStatusUpdate(adObject, errorCode, null, 0, HttpURLConnection.HTTP_OK, CachingType.NO_CACHING);
        mCacheManager.deleteFile(adObject.filename, adObject.fileSize, DeleteReason.FAILURE);
    }

    /**
     * Clears the display block and queues a run with the default delay.
     */
    public void onAdClosed(CacheableVastObject adObject) {
        videoDisplayedTimestamp = -1;
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
    }

    public void onContentDiscarded(CacheableVastObject adObject) {
        mListener.onVastContentDiscarded(adObject.providerId, adObject.serveId, adObject.campaignId, adObject.targetedZones);
    }

    public enum AdState {
        NO_FILL, QUEUED, DOWNLOADING, CACHED
    }

    /**
     * Isolates connection opening from the download logic. The URL must use http or https for the
     * cast to hold.
     */
    public static class ConnectionFactory {
        public HttpURLConnection openConnection(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    public class Downloader {
        /**
         * Follows redirects and uses the provider's download limit both as the connect timeout and
         * as the limit passed to saveFile. Success requires a 200 response and a completed
         * saveFile. Auto-cached files are protected until now plus assetProtectionTimeMS.
         */
        boolean downloadAd(final CacheableVastObject adObject, final boolean preCaching, boolean isAutoCached) {
            boolean success = false;
            CacheResult result = null;
            int responseCode = -1;
            HttpURLConnection connection = null;
            try {
                connection = mConnectionFactory.openConnection(adObject.videoUrl);
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout((int) getProviderDownloadTimeLimit(adObject.providerId));
                connection.connect();
                // Left at -1 when connecting throws, and that -1 is the HTTP code in the report
                // below.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    adObject.onCachingStarted();
                    result = mCacheManager.saveFile(adObject.filename, mVastCacheConfig.ttl, adObject.fileSize, adObject.serveId, preCaching,
                            getProviderDownloadTimeLimit(adObject.providerId), connection.getInputStream(),
                            isAutoCached ? (System.currentTimeMillis() + mVastCacheConfig.assetProtectionTimeMS) : null);
                    adObject.onCached();
                    FuseLog.v(TAG, "File cached: " + adObject);
                    success = true;
                } else {
                    FuseLog.w(TAG, "Could not download file: " + adObject + " got response code: " + responseCode);
                }
            } catch (IOException e) {
                FuseLog.w(TAG, "Could not download file " + adObject, e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A non-200 response or an IOException leaves no result, so a code-401 result with
            // zero duration is built for the report.
            if (result == null) {
                result = new CacheResult(null, 0L, adObject.fileSize, 401);
            }
            // Every attempt is reported, tagged pre-caching or on-demand from the flag.
            reportStatusUpdate(adObject, result.errorCode, result.downloadTimestamp, result.downloadDuration,
                    responseCode, preCaching ? CachingType.PRE_CACHING : CachingType.ON_DEMAND);
            return success;
        }

    }

    /**
     * Adds a JSON status report to CacheManager's debug callbacks.
     */
    public static interface DebugListener extends CacheManager.DebugListener {
        void onVastStatusReported(String report);
    }

    public static interface Listener extends CacheManager.Listener {

        /**
         * Receives every status update, including the comma-joined priority list at the time of
         * the report.
         */
        void onStatusUpdate(final int providerId,
                            final Long downloadTimestamp,
                            final long downloadDuration,
                            final float fileSize,
                            final int errorCode,
                            final int headRequestStatusCode,
                            final String host,
                            final String path,
                            final Integer campaignId,
                            final String serveId,
                            final CachingType cachingType,
                            final String precacheList);

        /**
         * Called once per ad when expiry checking first finds it past its expiryTime.
         */
        void onVastContentExpired(final int providerId, final String serveId, final Integer campaignId, long expiryTimeMillis, final Integer ttlSeconds);

        /**
         * Called from onContentDiscarded with the ad's targeted zones.
         */
        void onVastContentDiscarded(final int providerId, final String serveId, final Integer campaignId, final int[] targetedZones);

    }

    /**
     * onVastVideoLoaded arrives on the main thread; onVastContentNoLongerAvailable arrives on
     * whichever thread detected expiry or deletion.
     */
    public static interface AvailabilityListener {
        public void onVastVideoLoaded(int providerId);
        public void onVastContentNoLongerAvailable(CacheableVastObject adObject);
    }

}
