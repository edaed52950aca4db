package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Asks for getRequiredPermissions() and sorts the answers (the activity passes them on from
 * onRequestPermissionsResult to checkResult). For a refusal it calls ifCancelledAndCanRequest
 * while the system still lets the app ask, else ifCancelledAndCannotRequest.
 */
public abstract class PermissionManager {

    public static final int PERMISSIONS_REQUEST_CODE = 1;

    public static class PermissionStatus {
        public ArrayList<String> allowed = new ArrayList<String>();
        public ArrayList<String> denied = new ArrayList<String>();
    }

    private Activity activity;
    private final ArrayList<PermissionStatus> status = new ArrayList<PermissionStatus>();

    public abstract String[] getRequiredPermissions();

    public abstract void ifCancelledAndCanRequest(Activity activity);

    public abstract void ifCancelledAndCannotRequest(Activity activity, boolean foreverCancelled);

    /**
     * Every required permission is requested, granted ones too: the system answers those at once,
     * so the answer always arrives through onRequestPermissionsResult.
     */
    public void checkAndRequestPermissions(Activity activity) {
        this.activity = activity;
        ActivityCompat.requestPermissions(activity, getRequiredPermissions(), PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Replaces the status with this answer (entry 0). With requestAgain, refused permissions that
     * may still be asked for are requested once more instead of calling ifCancelledAndCanRequest.
     */
    public void checkResult(int requestCode, String[] permissions, int[] grantResults, boolean requestAgain) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }
        PermissionStatus permissionStatus = new PermissionStatus();
        ArrayList<String> canRequest = new ArrayList<String>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionStatus.allowed.add(permissions[i]);
            } else {
                permissionStatus.denied.add(permissions[i]);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    canRequest.add(permissions[i]);
                }
            }
        }
        status.clear();
        status.add(permissionStatus);

        if (!canRequest.isEmpty()) {
            if (requestAgain) {
                ActivityCompat.requestPermissions(activity, canRequest.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
            } else {
                ifCancelledAndCanRequest(activity);
            }
        } else if (!permissionStatus.denied.isEmpty()) {
            ifCancelledAndCannotRequest(activity, true);
        }
    }

    /**
     * The last answer, as entry 0; empty before any answer.
     */
    public ArrayList<PermissionStatus> getStatus() {
        return status;
    }

    /**
     * Opens the system settings page of this app, where the user can allow the permissions.
     */
    public void startAppSettingsConfigActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
