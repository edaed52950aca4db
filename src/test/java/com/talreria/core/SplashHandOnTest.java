package com.talreria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.evnerel.sgp4f.UnityPlayerUniter;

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

    /** A partner build: partner_playForFunOnly is present and reads "true" (createWithNewUI's value). */
    @Implements(Resources.class)
    public static class PartnerResources extends ShadowResources {
        @RealObject Resources res;

        @Implementation
        protected int getIdentifier(String name, String type, String pkg) {
            if (name.equals("partner_playForFunOnly")) return R.string.createWithNewUI;
            return reflector(Direct_.class, res).getIdentifier(name, type, pkg);
        }

        @ForType(Resources.class)
        interface Direct_ {
            @Direct int getIdentifier(String name, String type, String pkg);
        }
    }

    private static Intent nextAfter(SplashScreenActivity splash, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    @Config(shadows = PartnerResources.class)
    public void partnerBuildOpensPlayForFunAfterASecondUnlessReturning() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        assertNull(nextAfter(splash, 900));
        assertEquals(UnityPlayerUniter.class.getName(), nextAfter(splash, 200).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Intent back = new Intent(Intent.ACTION_MAIN).putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true);
        splash = Robolectric.buildActivity(SplashScreenActivity.class, back).create().get();
        Intent next = nextAfter(splash, 1100);
        assertTrue(next == null || !next.getComponent().getClassName().equals(UnityPlayerUniter.class.getName()));
    }
}
