package com.talreria.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by every resumed screen's helper and unbound on pause, so it lives while the app is in
 * front. The binder carries nothing: the connections are empty.
 */
public class NotificationService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
