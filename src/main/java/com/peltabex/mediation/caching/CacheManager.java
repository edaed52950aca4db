/*
 * Manages a folder of downloaded files named by an MD5 hash of each file's name and size, together
 * with a CacheManifest that records one Asset per file and is saved after each change. startup
 * runs first, loading the manifest and bringing it in line with the folder. saveFile registers the
 * asset as downloading before it streams, then records duration and expiry and saves. getFileState
 * and getLocalUri work out a file's state from its manifest entry, whether the file exists, and
 * the clock. deleteAsset removes the entry and the file under the lock, then tells the listeners
 * outside it.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;

import com.peltabex.mediation.log.FuseLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

/**
 * Keeps the video files in the cache folder, each under the hash of its name and size, and their
 * assets in the manifest. The cache holds up to maxCacheSize bytes; above the disk-pressure
 * threshold cleanup frees space. Every deletion is told to the listener and the delete listener.
 */
public class CacheManager {
    private static final String TAG = "VastCache - CacheManager";

    public enum FileState {
        Missing(0), Downloading(1), Cached(2), Consumed(3), Expired(4);

        public final int id;

        FileState(int id) {
            this.id = id;
        }
    }

    /**
     * Called by deleteAsset with the removed Asset, after the main Listener.
     */
    public interface AssetDeleteListener {
        void onAssetDeleted(Asset asset);
    }

    public interface Listener {
        /**
         * serveId is null when the file was saved or updated without one.
         */
        void onCacheFileDeleted(String serveId, long fileSize, DeleteReason reason);
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();

        void onVastCacheSweepFinished(String report);
    }

    /**
     * Every expiry and timing calculation reads the time from here. The class and its method are
     * not final, so a subclass can supply another clock.
     */
    public static class TimeProvider {
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    private final File mDirectory;
    private final CacheManifest mManifest;
    private final TimeProvider mTimeProvider;
    private final Listener mListener;
    private long mMaxCacheSize;
    private long mDiskPressureThreshold;
    private AssetDeleteListener mAssetDeleteListener;
    private DebugListener mDebugListener;

    public CacheManager(File directory, CacheManifest manifest, TimeProvider timeProvider, long maxCacheSize, Listener listener) {
        mDirectory = directory;
        mManifest = manifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = maxCacheSize;
        // Until a threshold is set, pressure starts when the cache is over its size.
        mDiskPressureThreshold = maxCacheSize;
        mListener = listener;
    }

    /**
     * Reads the manifest, drops assets whose file is gone and deletes the files it does not list,
     * such as downloads cut off with the last process.
     */
    public synchronized void startup() {
        // Creates the folder before the manifest is loaded from it and listed.
        mDirectory.mkdirs();
        mManifest.load(mDirectory);
        // Removes the entry through the iterator, so the map is not changed behind the loop.
        for (Iterator<Asset> iterator = mManifest.assets.values().iterator(); iterator.hasNext(); ) {
            if (!new File(mDirectory, iterator.next().id).isFile()) {
                iterator.remove();
            }
        }
        for (File file : mDirectory.listFiles()) {
            // The manifest's own file lives in this folder, so it is skipped. Any other file whose
            // name is not an asset id is deleted.
            if (!file.getName().equals(CacheManifest.FILE_NAME) && !mManifest.assets.containsKey(file.getName())) {
                FuseLog.d(TAG, "Deleting unknown file " + file.getName());
                file.delete();
            }
        }
        // Saves the manifest so the entries dropped above stay dropped.
        mManifest.save(mDirectory);
    }

    public void setAssetDeleteListener(AssetDeleteListener listener) {
        mAssetDeleteListener = listener;
    }

    public void setDebugListener(DebugListener debugListener) {
        mDebugListener = debugListener;
    }

    public long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    public String generateHash(String filename, long fileSize) {
        try {
            // Hashes the name, a colon and the size as UTF-8, so the same name with another size
            // gets another id.
            final byte[] digest = MessageDigest.getInstance("MD5").digest((filename + ":" + fileSize).getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so a digest that starts with a zero byte still gives
            // a 32-character id.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public synchronized FileState getFileState(String id) {
        final Asset asset = mManifest.assets.get(id);
        // The checks run in this order. A new asset keeps expiryTime 0 until saveFile finishes, so
        // testing expiry before downloading would report a file that is still downloading as
        // Expired. Expired also wins over Consumed.
        if (asset == null || !new File(mDirectory, id).isFile()) {
            return FileState.Missing;
        }
        if (asset.downloading) {
            return FileState.Downloading;
        }
        if (asset.isExpired(getCurrentTime())) {
            return FileState.Expired;
        }
        return asset.isConsumed() ? FileState.Consumed : FileState.Cached;
    }

    public FileState getFileState(String filename, long fileSize) {
        return getFileState(generateHash(filename, fileSize));
    }

    /**
     * Copies the stream into the cache folder, failing when the copy takes longer than timeLimit
     * ms. The file is Downloading until the copy ends; a failed copy leaves nothing behind.
     */
    public CacheResult saveFile(String filename, int ttl, long fileSize, String serveId, boolean preCaching,
                                long timeLimit, InputStream in, Long protectUntilTime) throws IOException {
        // Fields are filled before the asset enters the manifest, so other threads never see it
        // without downloading set.
        final Asset asset = new Asset(generateHash(filename, fileSize), filename, fileSize);
        asset.serveId = serveId;
        asset.preCached = preCaching;
        asset.protectUntilTime = protectUntilTime;
        asset.downloading = true;
        asset.downloadTimestamp = getCurrentTime();
        final File file = new File(mDirectory, asset.id);
        synchronized (this) {
            // Added now so getFileState reports Downloading during the copy. The manifest is saved
            // only after the copy succeeds.
            mManifest.assets.put(asset.id, asset);
        }
        // Any IOException, whether from reading, writing or the time limit, removes the entry and
        // deletes the partial file before it is rethrown.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The limit is checked after each read returns, against the time since
                    // downloadTimestamp. A read that blocks is not cut short, so with timeLimit
                    // 5000 a chunk that arrives at 5001 ms fails before it is written.
                    if (getCurrentTime() - asset.downloadTimestamp > timeLimit) {
                        throw new IOException("Download of " + filename + " took over " + timeLimit + "ms");
                    }
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                // The caller's input stream is closed here too, whether the copy succeeds or
                // fails.
                in.close();
            }
        } catch (IOException e) {
            synchronized (this) {
                mManifest.assets.remove(asset.id);
            }
            file.delete();
            throw e;
        }
        synchronized (this) {
            asset.downloading = false;
            asset.downloadDuration = getCurrentTime() - asset.downloadTimestamp;
            // ttl is in seconds, and 1000L makes the product a long: ttl 3600 gives now +
            // 3,600,000 ms with no int overflow.
            asset.expiryTime = getCurrentTime() + ttl * 1000L;
            mManifest.save(mDirectory);
        }
        return new CacheResult(asset.downloadTimestamp, asset.downloadDuration, fileSize, 0);
    }

    /**
     * Gives a file already in the cache a new ttl, counted from now.
     */
    public synchronized CacheResult updateFile(String filename, long fileSize, int ttl, String serveId) {
        // An unknown file gets a result with a null timestamp and zero duration, and nothing is
        // saved.
        final Asset asset = mManifest.assets.get(generateHash(filename, fileSize));
        if (asset == null) {
            return new CacheResult(null, 0L, fileSize, 0);
        }
        // The ttl counts from now, not from the download. The file, its consumed time and its
        // download times stay as they are.
        asset.expiryTime = getCurrentTime() + ttl * 1000L;
        asset.serveId = serveId;
        mManifest.save(mDirectory);
        return new CacheResult(asset.downloadTimestamp, asset.downloadDuration, fileSize, 0);
    }

    public synchronized void markFileAsDisplayed(String filename, long fileSize) {
        final Asset asset = mManifest.assets.get(generateHash(filename, fileSize));
        // A file that is not in the manifest is skipped without error. Marking the same file again
        // moves consumedTime to the latest display.
        if (asset != null) {
            asset.consumedTime = getCurrentTime();
            mManifest.save(mDirectory);
        }
    }

    /**
     * The file's Uri, or null while it is not in the cache.
     */
    public synchronized Uri getLocalUri(String filename, long fileSize) {
        final String id = generateHash(filename, fileSize);
        // The nested call is fine because Java's locks are reentrant.
        final FileState state = getFileState(id);
        // Expired and Consumed files still get a Uri. Only Missing and Downloading give null.
        if (state == FileState.Missing || state == FileState.Downloading) {
            return null;
        }
        return Uri.fromFile(new File(mDirectory, id));
    }

    public void deleteFile(String filename, long fileSize, DeleteReason reason) {
        final Asset asset;
        synchronized (this) {
            // Only the lookup is locked. deleteAsset checks the entry again, so a concurrent
            // delete of the same asset simply returns there.
            asset = mManifest.assets.get(generateHash(filename, fileSize));
        }
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    public void deleteAsset(Asset asset, DeleteReason reason) {
        synchronized (this) {
            // Removing the entry decides which call deletes. A call that finds the id already gone
            // returns without notifying, so the listeners hear of each removal once.
            if (mManifest.assets.remove(asset.id) == null) {
                return;
            }
            new File(mDirectory, asset.id).delete();
            mManifest.save(mDirectory);
        }
        // Logging and listener calls run outside the lock, so a listener can call back into the
        // manager.
        FuseLog.d(TAG, "Deleted " + asset.file + " (" + asset.fileSize + "b): " + reason);
        mListener.onCacheFileDeleted(asset.serveId, asset.fileSize, reason);
        if (mAssetDeleteListener != null) {
            mAssetDeleteListener.onAssetDeleted(asset);
        }
    }

    public synchronized AssetList getAllAssets() {
        // A new map holding the manifest's own Asset objects, which callers can iterate while the
        // manifest changes.
        final AssetList list = new AssetList();
        list.putAll(mManifest.assets);
        return list;
    }

    public synchronized long getCacheUsage() {
        long usage = 0;
        // Adds up the recorded sizes, including those of assets still downloading, whose full
        // expected size counts from the start.
        for (Asset asset : mManifest.assets.values()) {
            usage += asset.fileSize;
        }
        return usage;
    }

    /**
     * What the cache may still take: its free share of maxCacheSize, at most the free disk space.
     */
    public long getAvailableDiskSpace() {
        // With maxCacheSize 100 MB and 120 MB used, the result is max(0, -20 MB) = 0, however much
        // disk is free. With 30 MB used and 50 MB usable, it is min(50, 70) = 50 MB.
        return Math.min(mDirectory.getUsableSpace(), Math.max(0, mMaxCacheSize - getCacheUsage()));
    }

    public boolean isOverDiskPressureThreshold() {
        // Usage exactly at the threshold does not count as pressure.
        return getCacheUsage() > mDiskPressureThreshold;
    }

    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public void setMaxCacheSize(long maxCacheSize) {
        // The disk-pressure threshold keeps its current value.
        mMaxCacheSize = maxCacheSize;
    }

    public long getDiskPressureThreshold() {
        return mDiskPressureThreshold;
    }

    public void setDiskPressureThreshold(long diskPressureThreshold) {
        mDiskPressureThreshold = diskPressureThreshold;
    }
}
