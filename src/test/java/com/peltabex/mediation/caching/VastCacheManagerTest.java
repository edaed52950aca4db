/*
 * Exercises VastCacheManager with a CacheManager on a temporary folder. The test class serves as
 * the cache clock, the Wi-Fi checker and all three listeners, and each listener appends a short
 * line to log. A local HttpServer answers every path with the path itself as the body, or with 404
 * when the path contains missing, so downloads are real and their bytes can be checked. The cache
 * clock moves only when a test changes now. Helpers store ads as processing, or as cached and
 * completed, set the provider priority order, and wait for log lines written from other threads.
 */
package com.peltabex.mediation.caching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.util.IWifiChecker;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VastCacheManagerTest extends CacheManager.TimeProvider implements VastCacheManager.Listener,
        VastCacheManager.AvailabilityListener, VastCacheManager.DebugListener, IWifiChecker {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because listener callbacks can arrive from download threads while the test
     * reads the list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final VastContentManager ads = new VastContentManager();
    private final VastCacheConfig config = new VastCacheConfig();
    /**
     * volatile so a change made by the test is seen by the thread that checks Wi-Fi during
     * precaching.
     */
    private volatile boolean wifi = true;
    private long now = 1000000L;
    private HttpServer server;
    private File dir;
    private CacheManager cache;
    private VastCacheManager vcm;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which ad reads back to build each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = exchange.getRequestURI().getPath().getBytes();
            final boolean found = !exchange.getRequestURI().getPath().contains("missing");
            // With HttpServer a length of -1 sends no body, so a missing file gets only the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        dir = tmp.newFolder();
        cache = new CacheManager(dir, new CacheManifest(), this, 1000, this);
        cache.startup();
        // The manager posts callbacks to the main looper, which Robolectric runs only when a test
        // idles it. So loaded lines appear only after idle.
        vcm = wire(new VastCacheManager(new Handler(Looper.getMainLooper()), config, cache,
                new VastCacheManager.ConnectionFactory(), this, this));
    }

    @After
    public void tearDown() {
        // Cancels the manager's processing timer so no scheduled run outlives the test.
        vcm.processingDelayTimer.cancel();
        server.stop(0);
    }

    private VastCacheManager wire(VastCacheManager manager) {
        // Points the manager at the test's own content manager, so ads the helpers store are the
        // ones it processes.
        manager.vastContentManager = ads;
        manager.addAvailabilityListener(this);
        return manager;
    }

    private CacheableVastObject ad(int provider, String name, long size) throws IOException {
        // Provider p gets the pair p and p*10 and serve id sp; for example, provider 3 gives 30
        // and s3, which the deleted lines show. The body served is /name.
        return new CacheableVastObject(provider, provider * 10, "s" + provider,
                new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name), size, 3600, new int[]{provider});
    }

    private CacheableVastObject processing(int provider, String name, long size) throws IOException {
        final CacheableVastObject ad = ad(provider, name, size);
        ads.storeProcessingCacheableVastObject(ad);
        return ad;
    }

    /** A cached, stored ad; the cache clock then moves on a second. */
    private CacheableVastObject cached(int provider, long size, int ttl) throws IOException {
        final CacheableVastObject ad = ad(provider, provider + ".mp4", size);
        cache.saveFile(ad.filename, ttl, size, ad.serveId, true, 1000, new ByteArrayInputStream(new byte[(int) size]), null);
        ads.storeCompletedCacheableVastObject(ad);
        // Each save is one second newer than the last, so oldest-first deletions follow the order
        // the ads were cached in.
        now += 1000;
        return ad;
    }

    private void priority(int... providers) {
        final AdAdapterIdentifier[] list = new AdAdapterIdentifier[providers.length];
        for (int i = 0; i < providers.length; i++) {
            // Pairs each provider with provider*10, the same pair ad uses, so the list names the
            // stored ads.
            list[i] = new AdAdapterIdentifier(providers[i], providers[i] * 10);
        }
        vcm.setPriorityList(list);
    }

    private int count(String entry) {
        // Copies the list first, since frequency iterates and a concurrent add from a download
        // thread could break the iteration.
        return Collections.frequency(new ArrayList<String>(log), entry);
    }

    private void await(String entry) throws InterruptedException {
        // Waits up to 200 polls of 50 ms, about 10 seconds, then requires exactly one such line,
        // so a duplicate status also fails.
        for (int i = 0; i < 200 && count(entry) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(entry, 1, count(entry));
    }

    @Test
    public void initializePrecachesUpToTheCellularThenTheWifiNumber() throws Exception {
        // vcm is replaced below by a manager from createInstance, so the first manager's timer is
        // cancelled here and tearDown cancels the new one.
        vcm.processingDelayTimer.cancel();
        final VastCacheManager manager = wire(VastCacheManager.createInstance(tmp.newFolder(), this, this));
        // Cellular allows one precached ad and Wi-Fi two. On cellular the first run loads provider
        // 1; once Wi-Fi is back, the next run adds provider 2 and leaves 3 alone.
        config.numCacheOnCell = 1;
        config.numCacheOnWifi = 2;
        manager.setVastCacheConfig(config);
        final CacheableVastObject first = processing(1, "v1.mp4", 100);
        processing(2, "v2.mp4", 100);
        processing(3, "v3.mp4", 100);
        vcm = manager;
        priority(1, 2, 3);
        wifi = false;
        manager.initialize();
        await("status 1 0 200 PRE_CACHING");
        wifi = true;
        manager.queueProcessing(0, true);
        await("status 2 0 200 PRE_CACHING");
        // The loaded callback waits on the main looper and is absent until the looper is idled.
        assertFalse(log.contains("loaded 1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.contains("loaded 1") && log.contains("loaded 2") && !log.contains("loaded 3"));
        assertSame(first, ads.getStoredCacheableVastObject(1, 10));
        assertNull(ads.getStoredCacheableVastObject(3, 30));
        // The file holds the path the server echoed back, which shows the download wrote the
        // served body.
        assertEquals("/v1.mp4", new String(Files.readAllBytes(new File(manager.getLocalUri(first).getPath()).toPath())));
    }

    @Test
    public void adOnDiskAfterRestartIsReported1001WithItsTtlRefreshed() throws Exception {
        final CacheableVastObject ad = ad(1, "a.mp4", 100);
        // A second CacheManager on the same folder saves the file first, with a 60 s ttl and
        // another serve id, so the manager finds it on disk after startup.
        new CacheManager(dir, new CacheManifest(), this, 1000, this).saveFile(ad.filename, 60, 100, "old", true, 1000,
                new ByteArrayInputStream(new byte[100]), null);
        // startup does not know this file and is expected to delete it.
        assertTrue(new File(dir, "partial").createNewFile());
        cache.startup();
        assertFalse(new File(dir, "partial").exists());
        // 30 s later half of the 60 s ttl is gone, so the refresh shows as a new expiry of now
        // plus config.ttl seconds.
        now += 30000;
        vcm.onNewAdReceived(ad);
        // The first status carries code 1001 and NO_CACHING, since the ad needs no download.
        assertEquals("status 1 1001 -1 NO_CACHING", log.get(0));
        assertTrue(ad.isLoaded());
        assertSame(ad, ads.getStoredCacheableVastObject(1, 10));
        assertEquals(now + config.ttl * 1000L, cache.getAllAssets().get(cache.generateHash("a.mp4", 100)).expiryTime);
    }

    @Test
    public void tooLargeAndFailedDownloadsAreDropped() throws Exception {
        // Limits provider 1 to 50 for both sizes, so its 100-byte ad is rejected before any
        // download.
        vcm.setProviderMaxFileSizes(1, 50L, 50L);
        processing(1, "big.mp4", 100);
        processing(2, "missing.mp4", 10);
        priority(1, 2);
        // Handles two ads in priority order. The oversized one gets 400, and the missing one gets
        // 401 with the server's 404. Both leave the processing store.
        vcm.process(2);
        assertEquals("[status 1 400 -1 NO_CACHING, status 2 401 404 PRE_CACHING]", log.toString());
        assertNull(ads.getProcessingCacheableVastObject(1, 10));
        assertNull(ads.getProcessingCacheableVastObject(2, 20));
        // a copy that runs over its time limit leaves no file behind
        final InputStream slow = new ByteArrayInputStream(new byte[10]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                now += 10;
                return super.read(b, off, len);
            }
        };
        try {
            cache.saveFile("slow.mp4", 60, 10, "s", true, 5, slow, null);
            fail();
        } catch (IOException expected) {
            assertEquals(CacheManager.FileState.Missing, cache.getFileState("slow.mp4", 10));
            // Only the manifest is left in the folder, so the half-written file was removed.
            assertEquals(Collections.singletonList("manifest.json"), Arrays.asList(dir.list()));
        }
    }

    @Test
    public void shortOfSpaceFreesExpiredThenConsumedThenOldestElse1002() throws Exception {
        // Three 300-byte files, 900 in all. s3 has a 1 s ttl and is past it once the clock moves
        // on, s4 is then marked displayed, and s5 is the newest.
        final CacheableVastObject expired = cached(3, 300, 1), consumed = cached(4, 300, 60), old = cached(5, 300, 60);
        cache.markFileAsDisplayed(consumed.filename, 300);
        // The 500-byte ad needs room. The expired s3 and the consumed s4 are deleted, 600 bytes,
        // and s5 is kept.
        processing(6, "n.mp4", 500);
        priority(6);
        vcm.process(1);
        assertTrue(log.containsAll(Arrays.asList("deleted s3 Disk_Pressure", "deleted s4 Disk_Pressure", "gone 3", "gone 4",
                "status 6 0 200 PRE_CACHING")));
        assertNull(ads.getStoredCacheableVastObject(4, 40));
        assertNotNull(cache.getLocalUri(old.filename, 300));
        log.clear();
        // Now s5 (300) and n (500) are stored, and 400 more fits only once the oldest, s5, is
        // deleted.
        processing(7, "p.mp4", 400);
        priority(7);
        vcm.process(1);
        assertEquals("[deleted s5 Disk_Pressure, gone 5, status 7 0 200 PRE_CACHING]", log.toString());
        log.clear();
        // more than the known assets (900) free, less than twice that: none is counted twice
        processing(8, "q.mp4", 1500);
        priority(8);
        vcm.process(1);
        // No deletion can make room for 1500 bytes. The ad fails with 1002, no file is deleted,
        // and usage stays at 900 for n and p.
        assertEquals("[status 8 1002 -1 PRE_CACHING]", log.toString());
        assertEquals(900, cache.getCacheUsage());
    }

    @Test
    public void onDemandQueuesEachAdOnceAndThrottlesUntilReset() throws Exception {
        // At most two on-demand loads are accepted until resetOnDemandCounter is called.
        config.maxOnDemandLoadsPerZone = 2;
        // Schedules processing 60000 ms out, so only the explicit process call below runs the
        // on-demand queue.
        vcm.queueProcessing(60000, true);
        final CacheableVastObject a = ad(1, "a.mp4", 10), b = ad(2, "missing.mp4", 10), c = ad(3, "c.mp4", 10);
        // Repeating a returns true but adds nothing, so a and b fill both slots and c is refused.
        assertTrue(vcm.loadOnDemand(a) && vcm.loadOnDemand(a) && vcm.loadOnDemand(b));
        assertEquals(Arrays.asList(a, b), vcm.onDemandQueue);
        assertFalse(vcm.loadOnDemand(c));
        // The refused c has already logged 1003. process(0) then downloads a, and the missing b
        // logs 401 with 404 and then 11.
        vcm.process(0);
        assertEquals("[status 3 1003 -1 NO_CACHING, status 1 0 200 ON_DEMAND, status 2 401 404 ON_DEMAND,"
                + " status 2 11 -1 ON_DEMAND]", log.toString());
        // A file loaded on demand is saved with a protection time.
        assertNotNull(cache.getAllAssets().get(cache.generateHash("a.mp4", 10)).protectUntilTime);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.contains("loaded 1"));
        vcm.resetOnDemandCounter();
        assertTrue(vcm.loadOnDemand(c));
    }

    @Test
    public void anExpiredAdIsReportedOnce() throws Exception {
        final URL url = new URL("http://127.0.0.1/x.mp4");
        // The ad with ttl -1 is already expired when checked; the one with 60 s is not.
        ads.storeCompletedCacheableVastObject(new CacheableVastObject(1, 10, "s1", url, 10, -1, new int[0]));
        ads.storeCompletedCacheableVastObject(new CacheableVastObject(2, 20, "s2", url, 10, 60, new int[0]));
        vcm.checkAdsForExpiry();
        // The second check logs nothing more, so the expired ad is reported only once.
        vcm.checkAdsForExpiry();
        assertEquals("[gone 1, expired 1 -1]", log.toString());
    }

    @Test
    public void displayLocksProcessingForTwoMinutesOrUntilClosed() throws Exception {
        final CacheableVastObject shown = cached(1, 10, 60);
        processing(2, "b.mp4", 10);
        processing(3, "c.mp4", 10);
        priority(2, 3);
        // Displaying an ad marks its file Consumed and holds processing, so process(2) logs
        // nothing.
        vcm.onAdDisplayed(shown);
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState(shown.filename, 10));
        vcm.process(2);
        assertTrue(log.isEmpty());
        final java.lang.reflect.Field displayed = VastCacheManager.class.getDeclaredField("videoDisplayedTimestamp");
        displayed.setAccessible(true);
        // Moves the display time back 120001 ms, just over two minutes, which releases the hold;
        // process(1) then handles only provider 2.
        displayed.setLong(vcm, System.currentTimeMillis() - 120001);
        vcm.process(1);
        assertEquals("[status 2 0 200 PRE_CACHING]", log.toString());
        vcm.onAdDisplayed(shown);
        vcm.process(2);
        assertEquals(1, log.size());
        // Closing the ad ends the hold at once, so provider 3 is processed without waiting.
        vcm.onAdClosed(shown);
        vcm.process(2);
        assertEquals("status 3 0 200 PRE_CACHING", log.get(1));
        // A playback error reports its code with NO_CACHING, deletes the file with reason FAILURE
        // and drops the stored ad.
        vcm.onVastPlaybackError(shown, 405);
        assertEquals("[status 1 405 200 NO_CACHING, deleted s1 FAILURE, gone 1]", log.subList(2, 5).toString());
        assertNull(cache.getLocalUri(shown.filename, 10));
        assertNull(ads.getStoredCacheableVastObject(1, 10));
    }

    @Test
    public void cleanupDeletesExpiredThenConsumedThenOldestWhileOverThreshold() throws Exception {
        // The sweep deletes files while usage is above half of 1000 bytes, that is 500.
        config.cacheSizeBytes = 1000;
        config.highDiskPressureThreshold = 0.5f;
        vcm.setVastCacheConfig(config);
        vcm.setDebugListener(this);
        cached(1, 100, 1);
        final CacheableVastObject consumed = cached(2, 200, 60);
        cached(3, 200, 60);
        cached(4, 200, 60);
        cached(5, 100, 60);
        // With its ad body removed, s6 stays on disk but no longer has an ad in the content
        // manager.
        final CacheableVastObject unknown = cached(6, 300, 60);
        ads.removeAdBody(unknown);
        cache.markFileAsDisplayed(consumed.filename, 200);
        // Usage starts at 1100. Deleting the expired s1 leaves 1000, the consumed s2 800, then
        // oldest first s3 600 and s4 400, which is within 500, so s5 and s6 remain.
        vcm.cleanup();
        assertEquals(Arrays.asList("deleted s1 TTL", "deleted s2 Disk_Pressure", "deleted s3 Disk_Pressure",
                "deleted s4 Disk_Pressure"), log.stream().filter(e -> e.startsWith("deleted")).collect(Collectors.toList()));
        assertEquals("sweep started", log.get(0));
        // The last line carries the sweep report as JSON after its prefix.
        final JSONObject report = new JSONObject(log.get(log.size() - 1).substring("sweep finished ".length()));
        assertEquals(400, report.getLong("cacheUsage"));
        assertEquals(0.5, report.getDouble("diskPressureThreshold"), 0.001);
        assertEquals(4, report.getJSONArray("deletions").length());
        assertEquals(CacheManager.FileState.Expired.id, report.getJSONArray("deletions").getJSONObject(0).getInt("fileState"));
        assertNotNull(cache.getLocalUri(unknown.filename, 300));
        log.clear();
        // The processing error is expected at the second log position as a JSON status, with its
        // host taken from the URL.
        vcm.onVastProcessingError(7, 300, 500, new URL("http://ads.test/vast"), 70, "s7");
        final JSONObject status = new JSONObject(log.get(1).substring("status json ".length()));
        assertEquals(300, status.getInt("errorCode"));
        assertEquals("ads.test", status.getString("host"));
    }

    @Override
    public long getCurrentTime() {
        // Serves the cache clock from now, so tests decide expiry and relative age.
        return now;
    }

    @Override
    public boolean isConnectedToWifi() {
        return wifi;
    }

    @Override
    public void onStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, float fileSize, int errorCode,
                               int headRequestStatusCode, String host, String path, Integer campaignId, String serveId,
                               CachingType cachingType, String precacheList) {
        // A line reads provider, error code, HEAD status and caching type; for example, status 2
        // 401 404 PRE_CACHING for the missing file.
        log.add("status " + providerId + " " + errorCode + " " + headRequestStatusCode + " " + cachingType);
    }

    @Override
    public void onVastContentExpired(int providerId, String serveId, Integer campaignId, long expiryTimeMillis, Integer ttlSeconds) {
        log.add("expired " + providerId + " " + ttlSeconds);
    }

    @Override
    public void onVastContentDiscarded(int providerId, String serveId, Integer campaignId, int[] targetedZones) {
    }

    @Override
    public void onCacheFileDeleted(String serveId, long fileSize, DeleteReason reason) {
        log.add("deleted " + serveId + " " + reason);
    }

    @Override
    public void onVastVideoLoaded(int providerId) {
        log.add("loaded " + providerId);
    }

    @Override
    public void onVastContentNoLongerAvailable(CacheableVastObject adObject) {
        log.add("gone " + adObject.providerId);
    }

    @Override
    public void onVastStatusReported(String report) {
        log.add("status json " + report);
    }

    @Override
    public void onVastCacheSweepStarted() {
        log.add("sweep started");
    }

    @Override
    public void onVastCacheSweepFinished(String report) {
        log.add("sweep finished " + report);
    }
}
