/*
 * Robolectric tests of the splash screen's start-up work. On a first start it reads prebundled
 * lists from the files directory (index.plist records cached media, Passkeys.plist adds passkeys),
 * loads the configuration from TestService sending the passkey, hides the progress view, asks for
 * location and hands on. Each test's files are written by write() before start() builds the
 * activity and waits for the location request; next() reads the intent that follows while skipping
 * permission requests. Further tests cover an unreachable service with nothing cached, and
 * unreadable list files.
 */
package com.talreria.core;

import static com.talreria.core.TestService.plist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * A media URL with a query string; its cached copy lives under the path that
     * Utils.convertUrlToFilePath derives from it.
     */
    private static final String MEDIA = "http://cdn.test/a.png?v=1";
    private TestService service;
    /**
     * The application, whose files directory is where the splash looks for the prebundled lists.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestService.reset();
        service = new TestService();
        // Only ClientName is needed for the configuration load to succeed.
        service.documents.put("ApplicationConfiguration", plist("<dict><key>ClientName</key><string>Club</string></dict>"));
    }

    @After
    public void tearDown() throws Exception {
        service.close();
        TestService.reset();
    }

    @Test
    public void firstStartExtractsLoadsTheConfigurationAndHandsOn() throws Exception {
        // What an extracted prebundle leaves: a cached media file named in index.plist, and Passkeys.plist.
        Files.writeString(Utils.cacheFileToLocalStorage(app, Utils.convertUrlToFilePath(MEDIA)).toPath(), "png");
        // index.plist maps each media URL to its ETag and Content-Type.
        write("index.plist", "<dict><key>" + MEDIA + "</key><dict><key>ETag</key><string>e1</string>"
                + "<key>Content-Type</key><string>image/png</string></dict></dict>");
        // The empty string entry sits beside "gold", and the request below shows that it adds
        // nothing to the query.
        write("Passkeys.plist", "<array><string>gold</string><string></string></array>");

        SplashScreenActivity splash = start();
        DownloadedFile media = DownloadManager.getInstance(app).getDownloadedFile(MEDIA);
        assertEquals("e1", media.geteTag());
        // Only the part of "image/png" before the slash is recorded as the content type.
        assertEquals("image", media.getContentType());
        assertEquals("png", Files.readString(new File(media.getLocalPath()).toPath()));
        assertTrue(PasskeysManager.getInstance().havePasskey("gold"));
        // The first request carries a session id of hex digits and dashes and ends with pk=gold,
        // so only the one non-empty passkey was sent.
        assertTrue(service.requests.get(0).matches("/ApplicationConfiguration\\?sid=[-0-9a-f]+&pk=gold"));
        // The progress view is hidden once the configuration has loaded and the location request
        // is made.
        assertEquals(View.GONE, splash.findViewById(R.id.progress).getVisibility());

        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted location leads to FragmentTabsPager with start=true, and the splash finishes.
        Intent next = next(splash);
        assertEquals(FragmentTabsPager.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start", false));
        assertTrue(splash.isFinishing());

        // The next start of this version extracts nothing; a refused location still hands on.
        write("Passkeys.plist", "<array><string>silver</string></array>");
        // A new passkey file is written, but this second start does not read it.
        splash = start();
        assertFalse(PasskeysManager.getInstance().havePasskey("silver"));
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal first shows a dialog and starts no screen.
        assertNull(next(splash));
        // Pressing the negative button posts the hand-on, which runs once the looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentTabsPager.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void serviceDownAndNothingCachedKeepsTheSplash() throws Exception {
        // The service is closed before the activity is built, so the configuration request fails.
        service.close();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View progress = splash.findViewById(R.id.progress);
        // Hidden progress shows that the failed load has finished.
        assertTrue(TestService.await(() -> progress.getVisibility() == View.GONE));
        // With no configuration and nothing cached, the splash never asks for location, starts
        // nothing and stays open behind an error dialog.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(next(splash));
        assertFalse(splash.isFinishing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Unable to connect with server."));
    }

    @Test
    public void unreadablePrebundleListsStillHandOn() throws Exception {
        // Both lists are truncated XML.
        write("index.plist", "<dict><key>x</key>");
        write("Passkeys.plist", "<array><string>gold");
        // start() still returns, which shows the splash got past the unreadable lists and reached
        // the location request.
        start();
        assertFalse(PasskeysManager.getInstance().havePasskey("gold"));
    }

    private SplashScreenActivity start() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Fails the test if no location request appears within TestService.await's limit.
        assertTrue(TestService.await(() -> shadowOf(splash).getLastRequestedPermission() != null));
        return splash;
    }

    /** The next started screen, past the system's permission request. */
    private static Intent next(SplashScreenActivity splash) {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Permission requests appear as intents with no component and are skipped; null means
        // nothing else was started.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(splash).getNextStartedActivity();
        }
        return intent;
    }

    private void write(String name, String plistValue) throws Exception {
        // Wraps the value in a plist document and writes it to the files directory under the given
        // name.
        Files.writeString(new File(app.getFilesDir(), name).toPath(), plist(plistValue));
    }
}
