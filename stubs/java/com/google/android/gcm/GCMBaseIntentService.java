/* Stand-in for the GCM client's base service (not served by any registry here): an IntentService
 * that turns the intents the system delivers for GCM into the app's callbacks. Called members
 * only. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    // Intent actions and extras of the GCM protocol
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String RECOVERABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCM " + Arrays.toString(senderIds));
        this.senderIds = senderIds;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("registration_id") != null) {
                onRegistered(context, intent.getStringExtra("registration_id"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else if (RECOVERABLE.equals(error)) {
                // A retry would go through Google Play services, which is not here.
                onRecoverableError(context, error);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                try {
                    onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "No count of deleted messages for " + Arrays.toString(senderIds), e);
                }
            } else {
                onMessage(context, intent);
            }
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Returns whether the registration should be tried again.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
