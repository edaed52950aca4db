/*
 * Builds an integer bitmask of device capabilities once, in the constructor, from PackageManager
 * feature queries and two string resources. initIsTablet and initIsNewUI run first because
 * initMask reads their results to set the tablet and UI2 bits. Every lookup swallows its
 * exceptions and counts the feature as absent, so construction does not fail on a missing feature
 * or resource.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.talreria.core.R;

public class DeviceFeatures {

    /**
     * Each capability has its own bit, so the += steps in initMask set bits exactly as OR would,
     * and no bit is added twice.
     */
    private static final int MVDeviceCapabilityPhoneSupport = 0x1;
    private static final int MVDeviceCapabilityTablet = 0x2;
    private static final int MVDeviceCapabilityGyroSensor = 0x4;
    private static final int MVDeviceCapabilityGSensor = 0x8;
    private static final int MVDeviceCapabilityDigitalCompass = 0x10;
    private static final int MVDeviceCapabilityProximitySensor = 0x20;
    private static final int MVDeviceCapabilityAmbientLightSensor = 0x40;
    private static final int MVDeviceCapabilityFrontCamera = 0x80;
    private static final int MVDeviceCapabilityBackCamera = 0x100;
    private static final int MVDeviceCapabilityFlashSupport = 0x200;
    private static final int MVDeviceCapabilityARInstalled = 0x400;
    private static final int MVDeviceCapabilityQRInstalled = 0x800;
    private static final int MVDeviceCapabilityPDFSupport = 0x1000;
    private static final int MVDeviceCapabilityVideoEmbedSupport = 0x2000;
    private static final int MVDeviceCapabilityUI2 = 0x4000;
    private boolean isTablet;
    private int featureMask;
    private boolean isNewUI;

    public DeviceFeatures(PackageManager packageManager, Context context) {
        Resources resources = context.getResources();
        this.isTablet = DeviceFeatures.initIsTablet(resources);
        this.isNewUI = DeviceFeatures.initIsNewUI(context);
        this.initMask(packageManager);
    }

    /**
     * Sets one bit per detected feature, then four bits unconditionally, so the mask is never
     * below 0x3C00. Example: a device with telephony, an accelerometer and a camera, not a tablet
     * and not new UI, yields 0x1 + 0x8 + 0x100 + 0x3C00 = 0x3D09.
     */
    private void initMask(PackageManager packageManager) {
        this.featureMask = 0;
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.telephony")) {
            this.featureMask += MVDeviceCapabilityPhoneSupport;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.sensor.gyroscope")) {
            this.featureMask += MVDeviceCapabilityGyroSensor;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.sensor.accelerometer")) {
            this.featureMask += MVDeviceCapabilityGSensor;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.sensor.compass")) {
            this.featureMask += MVDeviceCapabilityDigitalCompass;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.camera.front")) {
            this.featureMask += MVDeviceCapabilityFrontCamera;
        }
        // The plain camera feature is the one mapped to the back-camera bit; the front camera has
        // its own query above.
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.camera")) {
            this.featureMask += MVDeviceCapabilityBackCamera;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.sensor.proximity")) {
            this.featureMask += MVDeviceCapabilityProximitySensor;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.sensor.light")) {
            this.featureMask += MVDeviceCapabilityAmbientLightSensor;
        }
        if (DeviceFeatures.hasSystemFeature(packageManager, "android.hardware.camera.flash")) {
            this.featureMask += MVDeviceCapabilityFlashSupport;
        }
        if (this.isTablet) {
            this.featureMask += MVDeviceCapabilityTablet;
        }
        if (this.isNewUI) {
            this.featureMask += MVDeviceCapabilityUI2;
        }
        this.featureMask += MVDeviceCapabilityARInstalled;
        this.featureMask += MVDeviceCapabilityQRInstalled;
        this.featureMask += MVDeviceCapabilityPDFSupport;
        this.featureMask += MVDeviceCapabilityVideoEmbedSupport;
    }

    public int getMask() {
        return this.featureMask;
    }

    public boolean isTablet() {
        return false;
    }

    public boolean isNewUI() {
        return this.isNewUI;
    }

    /**
     * Any Throwable from the PackageManager, including one caused by a null manager, is treated as
     * the feature being absent.
     */
    private static boolean hasSystemFeature(PackageManager packageManager, String featureName) {
        boolean result = false;
        try {
            result = packageManager.hasSystemFeature(featureName);
        } catch (Throwable throwable) {
        }
        return result;
    }

    /**
     * Returns true only when the hasTabletSupport resource parses as true and the screen layout
     * size is large or xlarge. Normal and small screens, a missing resource or any thrown error
     * all give false.
     */
    private static boolean initIsTablet(Resources resources) {
        boolean result = false;
        boolean tabletSupport = false;
        try {
            String hasTabletSupport = resources.getString(R.string.hasTabletSupport);
            // Boolean.parseBoolean accepts only "true", ignoring case; any other text, or null,
            // disables tablet detection.
            tabletSupport = Boolean.parseBoolean(hasTabletSupport);
            if (!tabletSupport) {
                return false;
            }
            Configuration configuration = resources.getConfiguration();
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class from the
            // other layout flags packed in the same field.
            boolean isXLargeScreen = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            boolean isLargeScreen = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
            if (isXLargeScreen || isLargeScreen) {
                result = true;
            }
        } catch (Throwable throwable) {
        }
        return result;
    }

    /**
     * New UI requires both that the createWithNewUI resource parses as true and that the SDK level
     * is at least HONEYCOMB_MR2 (API 13). A missing resource throws, and that yields false.
     */
    private static boolean initIsNewUI(Context context) {
        boolean result = false;
        try {
            String createWithNewUI = context.getString(R.string.createWithNewUI);
            boolean parsedBool = Boolean.parseBoolean(createWithNewUI);
            boolean honeyCompatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
            result = honeyCompatible && parsedBool;
        } catch (Exception e) {
        }
        return result;
    }
}
