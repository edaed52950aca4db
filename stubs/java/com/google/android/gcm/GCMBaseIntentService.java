/* Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry here); called members only. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        // SKELETON
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
        // SKELETON
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return false; // SKELETON
    }
}
