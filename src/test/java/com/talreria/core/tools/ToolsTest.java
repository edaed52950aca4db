/*
 * Robolectric tests that check how FileManager stores objects and cached downloads, how
 * LoggerManager writes and prunes its daily log files, and how DeviceFeatures builds its feature
 * mask. TestService.reset runs before and after every test, so no test starts or ends with state
 * that TestService still holds. Asynchronous work is checked by polling with TestService.await, or
 * by joining threads. The cache and load helpers at the end write a cached resource file and then
 * read it back through FileManager.loadResource.
 */
package com.talreria.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.TestService;
import com.talreria.core.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * The Robolectric application, cast to App; its files directory is where the test creates and
     * checks every file.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        TestService.reset();
    }

    @Test
    public void fileManagerSavesLoadsAndCaches() throws Exception {
        FileManager files = FileManager.getInstance();
        // The saved file is read only after await sees a non-null load, so the test does not
        // assume the write is finished when saveObjectInFile returns.
        files.saveObjectInFile(new ArrayList<>(List.of("a")), "list");
        assertTrue(TestService.await(() -> files.loadObjectFromFile("list") != null));
        assertEquals(List.of("a"), files.loadObjectFromFile("list"));
        Object[] async = new Object[1];
        // The one-element array lets the callback lambda hand its result back, since a captured
        // local must be effectively final.
        files.loadObjectFromFileAsync("list", result -> async[0] = result);
        assertTrue(TestService.await(() -> async[0] != null));
        // A file that holds no serialized object must load as null, just like a file that does not
        // exist.
        Files.writeString(new File(app.getFilesDir(), "broken").toPath(), "not an object");
        assertNull(files.loadObjectFromFile("broken"));
        assertNull(files.loadObjectFromFile("missing"));

        // The returned stream must give back the same bytes, and the copy must also land at that
        // path under the files directory.
        try (InputStream in = files.cacheAndLoadData("cdn.test/a.txt", new ByteArrayInputStream("doc".getBytes()))) {
            assertEquals("doc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        File cached = new File(app.getFilesDir(), "cdn.test/a.txt");
        assertEquals("doc", Files.readString(cached.toPath()));

        // The parsed object counts only while it is not older than the date given.
        assertNull(files.getParsedObject("cdn.test/a.txt", null, new Date(0)));
        // The name is derived from the URL: urlToFileName turns "cdn.test/a.txt" into
        // "cdn.test_a.txt", and adding ".parsed" gives the file checked below.
        files.saveObjectInFile("parsed", Utils.urlToFileName("cdn.test/a.txt") + ".parsed");
        File parsed = new File(app.getFilesDir(), "cdn.test_a.txt.parsed");
        assertTrue(TestService.await(() -> parsed.length() > 0));
        // With the modification time set to 100000 ms, a date of 100000 still returns the object
        // and 100001 returns null.
        parsed.setLastModified(100000);
        assertEquals("parsed", files.getParsedObject("cdn.test/a.txt", null, new Date(100000)));
        assertNull(files.getParsedObject("cdn.test/a.txt", null, new Date(100001)));
    }

    @Test
    public void fileManagerLoadsCachedResources() throws Exception {
        // The two svc.test Content keys below are built for this service address; the same path on
        // cdn.test must not match.
        TestService.pointAt("http://svc.test/");
        FileManager files = FileManager.getInstance();
        cache(Utils.convertUrlToFilePath("http://svc.test/Content/7?sid=s&pk=k"), "seven");
        cache(Utils.convertUrlToFilePathWithoutPk("http://svc.test/Content/8"), "eight");
        cache("cdn.test/a.png_x=1_y=2", "image");
        // The file was cached with sid=s but is loaded with sid=other, so the lookup must ignore
        // sid while still keying on pk.
        assertEquals("seven", load(files, "http://svc.test/Content/7?sid=other&pk=k"));
        // The file was cached under a key without pk, yet loading with pk=k finds it.
        assertEquals("eight", load(files, "http://svc.test/Content/8?sid=s&pk=k"));
        // The query x=1&y=2 maps to the "_x=1_y=2" suffix of the cached name.
        assertEquals("image", load(files, "http://cdn.test/a.png?x=1&y=2"));
        assertNull(load(files, "http://svc.test/Content/9?sid=s"));
        assertNull(load(files, "http://cdn.test/Content/8?pk=k"));

        files.deleteResourceFile("http://svc.test/Content/7?pk=k");
        assertTrue(TestService.await(() -> load(files, "http://svc.test/Content/7?pk=k") == null));
    }

    @Test
    public void loggedLinesReachTodaysFileAndOlderFilesArePruned() throws Exception {
        // This name follows the dated log pattern but has a past date, while other.log does not
        // follow it, so pruning must delete only this file.
        File old = new File(app.getFilesDir(), "dfc_01012020.log");
        File other = new File(app.getFilesDir(), "other.log");
        Files.writeString(old.toPath(), "old");
        Files.writeString(other.toPath(), "other");
        LoggerManager logger = LoggerManager.getInstance(app);
        logger.log("hello", "world");
        File exported = logger.exportFile();
        // In SimpleDateFormat, three y letters still print the full year, so the name holds day,
        // month and year digits.
        assertEquals("dfc_" + new SimpleDateFormat("ddMMyyy").format(new Date()) + ".log", exported.getName());
        // Each line is an HH:mm:ss time, then the logged parts joined by spaces, then a trailing
        // space before the newline.
        assertTrue(Files.readString(exported.toPath()).matches("\\d\\d:\\d\\d:\\d\\d hello world \n"));
        assertFalse(old.exists());
        assertTrue(other.exists());
        // After finish, a new log call is dropped and getInstance returns a new logger.
        logger.finishLoggerManager();
        logger.log("dropped");
        assertNotSame(logger, LoggerManager.getInstance(app));
    }

    @Test
    public void linesLoggedDuringAFlushAreKeptAndAFlushPendingAtFinishEndsQuietly() throws Exception {
        LoggerManager logger = LoggerManager.getInstance(app);
        // Past every 51200 characters a flush thread writes while lines are still being logged.
        for (int i = 0; i < 10000; i++) {
            logger.log("line");
        }
        // All 10000 lines must reach the file, so no line may be lost while a flush runs at the
        // same time.
        assertEquals(10000, Files.readAllLines(logger.exportFile().toPath()).size());

        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches any exception that a flush thread fails to handle, so the test can assert below
        // that none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            List<Thread> flushes = new ArrayList<>();
            // Holding the logger keeps the flush this long line starts waiting until finish ends.
            synchronized (logger) {
                logger.log("x".repeat(60000));
                logger.finishLoggerManager();
                // Flush threads are found because their class names start with LoggerManager's
                // name, as nested or anonymous classes do.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getClass().getName().startsWith(LoggerManager.class.getName())) {
                        flushes.add(thread);
                    }
                }
            }
            // The threads are joined outside the lock, after finish has run, so their outcome is
            // known before crash is checked.
            for (Thread flush : flushes) {
                flush.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    @Config(qualifiers = "large")
    public void deviceFeaturesMask() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        for (String feature : new String[]{"telephony", "sensor.gyroscope", "sensor.accelerometer", "sensor.compass", "camera.front",
                "camera", "sensor.proximity", "sensor.light", "camera.flash"}) {
            // Only telephony, the accelerometer and the camera are reported as present; every
            // other feature is set to absent.
            packageManager.setSystemFeature("android.hardware." + feature, feature.equals("telephony")
                    || feature.equals("sensor.accelerometer") || feature.equals("camera"));
        }
        DeviceFeatures features = new DeviceFeatures(app.getPackageManager(), app);
        // 1 + 8 + 256 + 15360 + 16384 = 32009.
        assertEquals(1 + 8 + 256 + 0x3C00 + 0x4000, features.getMask());
        assertTrue(features.isNewUI());
        assertTrue(App.getDeviceFeatures().isNewUI());

        // Without the new UI, and with tablet support on a large screen: the tablet bit, yet
        // isTablet stays false.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = app.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.createWithNewUI ? "false" : id == R.string.hasTabletSupport ? "true" : super.getString(id);
                    }
                };
            }
        };
        features = new DeviceFeatures(app.getPackageManager(), context);
        // Here 0x4000 drops out and 2 comes in: 1 + 2 + 8 + 256 + 15360 = 15627.
        assertEquals(1 + 2 + 8 + 256 + 0x3C00, features.getMask());
        assertFalse(features.isNewUI() || features.isTablet());
    }

    private void cache(String filePath, String content) throws Exception {
        // Writes the content to the local file that cacheFileToLocalStorage names for the path, so
        // loadResource can find it there.
        Files.writeString(Utils.cacheFileToLocalStorage(app, filePath).toPath(), content);
    }

    private static String load(FileManager files, String resourceId) {
        String[] content = new String[1];
        // The callback must never report fresh data, since all content here comes from the cache;
        // it is called only when a cached file matches.
        FileManager.LoadResourceResult result = files.loadResource(resourceId, (in, file, lastModified, fresh) -> {
            assertFalse(fresh);
            content[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        });
        // The result's cached stream is closed by the helper, and resourceAccessible must be true
        // exactly when the callback ran.
        Utils.safeClose(result.cachedResourceInputStream);
        assertEquals(content[0] != null, result.resourceAccessible);
        return content[0];
    }
}
