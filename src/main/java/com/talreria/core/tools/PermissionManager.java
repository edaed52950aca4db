package com.talreria.core.tools;

import android.app.Activity;
import java.util.ArrayList;

public abstract class PermissionManager {

    public static class PermissionStatus {
        public ArrayList<String> allowed = new ArrayList<String>();
        public ArrayList<String> denied = new ArrayList<String>();
    }

    public abstract String[] getRequiredPermissions();

    public abstract void ifCancelledAndCanRequest(Activity activity);

    public abstract void ifCancelledAndCannotRequest(Activity activity, boolean foreverCancelled);

    public void checkAndRequestPermissions(Activity activity) {
        // SKELETON
    }

    public void checkResult(int requestCode, String[] permissions, int[] grantResults, boolean requestAgain) {
        // SKELETON
    }

    public ArrayList<PermissionStatus> getStatus() {
        return null; // SKELETON
    }

    public void startAppSettingsConfigActivity(Activity activity) {
        // SKELETON
    }
}
