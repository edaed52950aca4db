package com.peltabex.mediation.util;

/**
 * Tells whether the device is on Wi-Fi, which decides how many videos are cached ahead and the
 * file size limit of each provider.
 */
public interface IWifiChecker {
    boolean isConnectedToWifi();
}
