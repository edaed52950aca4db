/* Stand-in for Firebase's FirebaseInstanceIdService (needs Google Play services, not here); called members only. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
        // SKELETON
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // SKELETON
    }
}
