/*
 * Robolectric tests of which screen SplashScreenActivity starts next: the main screen from a
 * launcher start, an entry or category screen from a push, the sandbox screen on a sandbox build,
 * and the delayed play-for-fun screen on a partner build. handOn drives one full launch by
 * building the activity, waiting for its location request, granting it and returning the started
 * intent, which nextScreen finds by skipping intents that name no component. setUp starts a
 * TestService whose ApplicationConfiguration holds only a client name and resets the app's
 * singletons. tearDown stops the service and clears App's static sandbox flags, which would
 * otherwise carry into later tests.
 */
package com.talreria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;

import com.evnerel.sgp4f.UnityPlayerUniter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashHandOnTest {
    /**
     * Local content service for one test; the constructor points the app's service URL at it, and
     * tearDown closes it.
     */
    private TestService service;

    @Before
    public void setUp() throws Exception {
        TestService.reset();
        service = new TestService();
        // A configuration holding only ClientName is enough for the splash to load it and go on to
        // the permission request.
        service.documents.put("ApplicationConfiguration", TestService.plist("<dict><key>ClientName</key><string>Club</string></dict>"));
    }

    @After
    public void tearDown() throws Exception {
        service.close();
        TestService.reset();
        // These App fields are static and one test sets them, so they are cleared to keep later
        // tests on the normal start path.
        App.isSandboxApp = false;
        App.isSandboxLoaded = false;
    }

    /** Runs the splash as the launcher would, allows location when asked, returns the next screen. */
    private static Intent handOn(Intent launch) throws Exception {
        // setup() takes the activity through create, start and resume, so the splash begins
        // loading the configuration at once.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The location request only comes after the configuration has loaded, so await keeps
        // idling the main looper until the shadow records one.
        assertTrue(TestService.await(() -> shadowOf(splash).getLastRequestedPermission() != null));
        // The activity's own request code is passed back so that it treats the grant as the answer
        // to its request.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(splash.isFinishing());
        return nextScreen(splash);
    }

    /** The next started screen, past the system's permission requests. */
    private static Intent nextScreen(android.app.Activity activity) {
        Intent next;
        // A permission request also shows up as a started intent with no component, so those are
        // dropped; the loop returns null once the queue is empty.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void splashHandsOnToTheMainScreenOrThePushedEntry() throws Exception {
        // A plain launcher start goes to FragmentTabsPager with start=true.
        Intent next = handOn(new Intent(Intent.ACTION_MAIN));
        assertEquals(FragmentTabsPager.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start", false));

        // A content push, with isContent true, opens EntryViewFragmentActivity and passes entryId
        // through.
        next = handOn(new Intent().putExtra(GCMIntentService.FROM_PUSH, true).putExtra("isContent", true).putExtra("entryId", "42"));
        assertEquals(EntryViewFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("entryId"));
        // A category push opens the main screen on that category.
        next = handOn(new Intent().putExtra(GCMIntentService.FROM_PUSH, true).putExtra("isContent", false).putExtra("entryId", "news"));
        assertEquals(FragmentTabsPager.class.getName(), next.getComponent().getClassName());
        assertEquals("news", next.getStringExtra("entryId"));
    }

    @Test
    public void sandboxBuildShowsTheSandboxOnceThenTheSplash() throws Exception {
        // With the sandbox flag set, create() alone is enough: the splash starts SandboxActivity
        // and finishes without asking for location.
        App.isSandboxApp = true;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        Intent sandbox = nextScreen(splash);
        assertEquals(SandboxActivity.class.getName(), sandbox.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The sandbox screen receives the splash's own intent, sends the user back to the splash
        // and finishes.
        SandboxActivity shown = Robolectric.buildActivity(SandboxActivity.class, sandbox).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), nextScreen(shown).getComponent().getClassName());
        assertTrue(shown.isFinishing());
        // Loaded once: the next splash goes on to the main screen.
        assertEquals(FragmentTabsPager.class.getName(), handOn(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
    }

    /** A partner build: partner_playForFunOnly is present and reads "true" (createWithNewUI's value). */
    @Implements(Resources.class)
    public static class PartnerResources extends ShadowResources {
        /**
         * The real Resources instance behind this shadow, used to reach the original
         * getIdentifier.
         */
        @RealObject Resources res;

        @Implementation
        protected int getIdentifier(String name, String type, String pkg) {
            // Maps the looked-up name onto an existing string id, so the app finds the resource
            // and reads its value.
            if (name.equals("partner_playForFunOnly")) return R.string.createWithNewUI;
            // Any other name goes to the real getIdentifier through a @Direct reflector call,
            // which avoids re-entering this shadow.
            return reflector(Direct_.class, res).getIdentifier(name, type, pkg);
        }

        @ForType(Resources.class)
        interface Direct_ {
            @Direct int getIdentifier(String name, String type, String pkg);
        }
    }

    @Test
    @Config(shadows = PartnerResources.class)
    public void partnerBuildOpensPlayForFunAfterASecondUnlessReturning() throws Exception {
        // Only create() is run here; the partner path needs no permission answer to start its
        // timer.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        // No screen has started after 900 ms, but one has after 1100 ms, so the delay lies between
        // those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(nextScreen(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(UnityPlayerUniter.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The returning extra makes the splash take the normal path to the main screen and not
        // open play-for-fun again.
        Intent back = new Intent(Intent.ACTION_MAIN).putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true);
        assertEquals(FragmentTabsPager.class.getName(), handOn(back).getComponent().getClassName());
        // Idling past the one-second mark again shows that no further play-for-fun start was
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(nextScreen(splash));
    }
}
