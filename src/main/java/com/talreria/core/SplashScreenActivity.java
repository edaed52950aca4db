/*
 * Runs the app's launch sequence: after two possible early redirects, it clears cookies and then
 * works on a background thread. On first run or a version change it unzips a bundled archive from
 * raw resources into the app's files directory, caches the media listed in index.plist and saves
 * the passkeys listed in Passkeys.plist. It then creates several singleton managers and fetches
 * the application configuration through the base helper. On success it checks the location
 * permission on Android M and later, or goes straight to initUI on older versions. The permission
 * grant, both permission dialogs and a return from system settings all lead to initUI, which the
 * init flag lets act once. initUI picks the next screen from tablet status and push extras, then
 * finishes the splash.
 */
package com.talreria.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;
import com.talreria.core.tools.PermissionManager;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreenActivity extends MVLBaseAppActivity {
    private static final String TAG = "SplashScreenActivity";

    /**
     * Set from the configuration callback before any permission check, and passed to initUI by
     * every later path; it stays null until that callback runs.
     */
    ApplicationConfiguration appConfiguration;
    PermissionManager permissionManager;
    /**
     * Same object as this, kept so the anonymous permission manager and its dialogs can pass the
     * activity along.
     */
    private Activity activity;

    private ProgressBar progressBar;

    /**
     * Intent extra key; when the extra is true, both the Play4Fun redirect and the bundle
     * extraction are skipped.
     */
    static public String IS_RETURNING_FROM_P4F = "p4fReturn";

    /**
     * Guards initUI so the next activity is started once, even when a permission result and a
     * settings return both call it.
     */
    private boolean init = false;
    private boolean isReturningFromP4F = false;
    /**
     * Set when the user is sent to app settings from the permission dialog; onResume then
     * continues startup and clears it.
     */
    private boolean settingsCalledFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.splash_screen);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Extras are null when the activity is launched without any, and the return flag then
        // stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isReturningFromP4F = extras.getBoolean(IS_RETURNING_FROM_P4F, false);
        }

        // getIdentifier returns 0 when the string resource does not exist, and "false" is parsed
        // instead. Example: resource "true" and no return extra posts openPlay4Fun and finish
        // after 1000 ms, and the return below skips all remaining setup.
        int playForFunId = getResources().getIdentifier("partner_playForFunOnly", "string", getPackageName());
        // If the built config says that we should open P4F
        if (Boolean.parseBoolean(playForFunId != 0 ? getResources().getString(playForFunId) : "false") && !isReturningFromP4F) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPlay4Fun();
                    finish();
                }
            }, 1000);
            return;
        }

        // SANDBOX APP CODE. Expect that we opened the App here.
        if (App.isSandboxApp && !App.isSandboxLoaded) {
            Log.wtf("SPLASH SCREEN", "APP IS SANDBOX!!! WHY?");
            Intent intent = new Intent(SplashScreenActivity.this, SandboxActivity.class);
            // The flag is set before the sandbox starts, so a later splash launch in the same
            // process skips this redirect.
            App.isSandboxLoaded = true;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Remove all stored cookies.
        CookieSyncManager.createInstance(this);
        // CookieSyncManager is created first because older platform versions require it before
        // CookieManager is used.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        settingsCalledFlag = false;

        // Only fine location is requested. Both denial dialogs continue startup without location,
        // so a refusal never blocks the app; only the settings path waits, for onResume.
        permissionManager = new PermissionManager() {
            @Override
            public String[] getRequiredPermissions() {
                String[] perm = {Manifest.permission.ACCESS_FINE_LOCATION};
                return perm;
            }

            @Override
            public void ifCancelledAndCanRequest(final Activity activity) {
                // Used when the user declined but may still be asked again; the single button
                // continues without location.
                new AlertDialog.Builder(activity)
                        .setMessage("This app uses location services to deliver relevant promotions from our casino marketing team that you might find most valuable to maximize your experience.")
                        .setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(activity, "Location Based Promos Disabled.", Toast.LENGTH_SHORT).show();
                                initUI(appConfiguration);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public void ifCancelledAndCannotRequest(final Activity activity, boolean foreverCancelled) {
                // Offers two choices: open app settings, which defers initUI to onResume, or
                // cancel and continue at once without location.
                String message = activity.getString(R.string.permission_denied_never_ask_again_dialog_message);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startAppSettingsConfigActivity(activity);
                        // The flag is set after settings are launched, so onResume, which runs
                        // when the user comes back, sees it.
                        settingsCalledFlag = true;
                    }
                };
                final DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(activity, "Location Based Promos Disabled.", Toast.LENGTH_SHORT).show();
                        initUI(appConfiguration);
                    }
                };
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("Enable Location", onClickListener)
                        .setNegativeButton("Cancel", onCancelListener)
                        .create()
                        .show();
            }
        };

        // Utils is initialised before the loading thread starts, because that thread calls it
        // straight away.
        Utils.init(this);
        // Keeps the screen on during extraction and download, which can take a while.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!init) {
            // Extraction, file IO and loading run off the main thread; every view change is posted
            // back with runOnUiThread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    boolean firstRun = Utils.isFirstRun(SplashScreenActivity.this);
                    int lastVersion = Utils.getLastVersion(SplashScreenActivity.this);
                    int currentVersion = Utils.getCurrentVersion(SplashScreenActivity.this);

                    Log.wtf(TAG, "First Run Set To " + firstRun + ". Current: Ver. " + currentVersion + " , Previous Ver. " + lastVersion);

                    // Extract the prebundle on first run or after a version change
                    boolean shouldExtract = currentVersion != lastVersion || firstRun;

                    // Starts true so that a skipped extraction still goes on to the managers and
                    // the configuration load.
                    boolean isExtractOk = true;
                    // Skip extraction when returning from P4F
                    if (shouldExtract && !isReturningFromP4F) {
                        Log.wtf("Init Info ", "Extracting Prebundle To Device");
                        isExtractOk = extractData();
                    } else {
                        Log.wtf("Init Info ", "Prebundle Already On Device.");
                    }

                    // Fire up the Bookmark/Download/Notes/Passkeys/Notification Managers
                    if (isExtractOk) {
                        // These getInstance calls are made to create each singleton, and only
                        // after any extraction has finished writing files.
                        BookmarkManager.getInstance();
                        DownloadManager.getInstance(SplashScreenActivity.this);
                        NotesManager.getInstance();
                        PasskeysManager.getInstance();
                        NotificationManager.getInstance();

                        Log.wtf("STAGE", "DOWNLOADING FILES FROM ONLINE SERVER");
                        Log.wtf("Init Info", "App Download Start Timestamp: " + Calendar.getInstance().getTimeInMillis());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.animate().alpha(1f);
                            }
                        });

                        // View changes inside both callbacks are posted with runOnUiThread, since
                        // the callbacks may be called off the main thread.
                        getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                            @Override
                            public void onResult(ApplicationConfiguration appConfiguration) {
                                // Download Complete;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                Log.wtf("Init Info", "App Finish Load Time: " + Calendar.getInstance().getTimeInMillis());

                                // Check permissions.
                                SplashScreenActivity.this.appConfiguration = appConfiguration;
                                // Runtime permissions start at API 23; earlier versions grant them
                                // at install, so startup continues directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    checkForPermissions();
                                } else {
                                    Log.wtf("Init Info", "App Permission Check Skipped");
                                    initUI(SplashScreenActivity.this.appConfiguration);
                                }
                            }
                        }, new BaseAppHelper.ApplicationConfigurationErrorHandler() {
                            @Override
                            public void onError(final Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        // The splash is a top-level activity, so the dialog is
                                        // built on it, unless it is already closing.
                                        if (!isFinishing()) {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashScreenActivity.this);
                                            // OK only dismisses the dialog; nothing here retries
                                            // the load or leaves the splash screen.
                                            alertDialog.setTitle("Message")
                                                    .setMessage("Unable to connect with server." + e.getMessage())
                                                    .setNeutralButton("OK", null);

                                            AlertDialog alert = alertDialog.create();
                                            alert.show();
                                        }
                                    }
                                });
                            }
                        }, true);
                    }
                }
            };
            thread.start();
        } else {
            // Follows the same routing as initUI, but without forwarding the push flag and without
            // a transition animation.
            Log.wtf("NOT INIT","PROCEEDING TO NEXT ACTIVITY");
            boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
            Intent nextActivity;
            try {
                // If reading the device features throws, the catch below falls back to
                // ListViewActivity.
                if (App.getDeviceFeatures().isTablet()) {
                    if (isFromPush) {
                        nextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
                    } else {
                        nextActivity = new Intent(SplashScreenActivity.this, TabletFragmentTabsPager.class);
                    }
                } else {
                    if (isFromPush) {
                        // Defaults to true, so a push that lacks the extra opens the entry view.
                        boolean isContent = getIntent().getBooleanExtra("isContent", true);

                        Log.i(TAG, "isContent = " + isContent);
                        if (isContent) {
                            nextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
                        } else {
                            nextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
                        }

                    } else {
                        nextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
                    }
                }
            } catch (Exception e) {
                nextActivity = new Intent(SplashScreenActivity.this, ListViewActivity.class);
            }
            String msgId = getIntent().getStringExtra("entryId");
            if (msgId != null) {
                nextActivity.putExtra("entryId", msgId);
            }
            // Resets the task when the activity is started from a fresh launch, so stale screens
            // are not kept above it.
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            nextActivity.putExtra("start", Boolean.TRUE);
            startActivity(nextActivity);
            finish();
        }
    }

    /**
     * The manager's callbacks, the dialogs above and onRequestPermissionsResult decide when initUI
     * runs after this request.
     */
    private void checkForPermissions() {
        permissionManager.checkAndRequestPermissions(activity);
    }

    @Override
    public void initUI(ApplicationConfiguration appConfiguration) {
        // The first call sets init and starts the next screen; any later call, or a call after the
        // splash began finishing, does nothing. Example: a grant followed by onResume starts one
        // activity.
        if (!init && !isFinishing()) {
            init = true;

            // Routing: tablet with push goes to the entry view, tablet otherwise to the tablet
            // tabs; phone with push goes to the entry view unless isContent is false, which
            // selects the phone tabs; phone without push goes to the phone tabs.
            boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
            Intent nextActivity;
            try {

                if (App.getDeviceFeatures().isTablet()) {
                    if (isFromPush) {
                        nextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
                    } else {
                        nextActivity = new Intent(SplashScreenActivity.this, TabletFragmentTabsPager.class);
                    }
                } else {
                    if (isFromPush) {
                        boolean isContent = getIntent().getBooleanExtra("isContent", true);
                        if (isContent) {
                            nextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
                        } else {
                            nextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
                        }

                    } else {
                        nextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
                    }
                }
            } catch (Exception e) {
                nextActivity = new Intent(SplashScreenActivity.this, ListViewActivity.class);
            }
            // A push can carry an entry id, which is forwarded so the next screen can open that
            // entry.
            String msgId = getIntent().getStringExtra("entryId");
            if (msgId != null) {
                nextActivity.putExtra("entryId", msgId);
            }
            // Forwarded so the next screen can tell a push launch from a normal one.
            nextActivity.putExtra(GCMIntentService.FROM_PUSH, isFromPush);
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            nextActivity.putExtra("start", Boolean.TRUE);
            // getComponent is set because every intent above names an explicit class.
            Log.wtf("STAGE", "LOADING NEXT ACTIVITY: "+nextActivity.getComponent().getClassName());
            Log.wtf("Alex Sample", "Aug/ 2017 - 2019");
            // Finish the Current (Splash) Activity to load the correct UI
            startActivity(nextActivity);
            // The transition applies to the activity change just made
            if (App.enableAnimations) {
                overridePendingTransition(R.anim.fade_inn, R.anim.fade_out);
            }
            // Finishing removes the splash, so Back from the next screen does not return to it.
            finish();
        }
    }

    /**
     * Unzips the raw data archive into getFilesDir, keeping each entry's relative path, then
     * caches media and loads passkeys. Runs on the loading thread and uses runOnUiThread for the
     * progress bar.
     */
    private boolean extractData(){
        InputStream data = getResources().openRawResource(R.raw.data);

        // Buffers the raw resource in 10 KB reads under the zip stream.
        BufferedInputStream bis = new BufferedInputStream(data, 10 * 1024);
        ZipInputStream zis = new ZipInputStream(bis);

        try{
            Log.wtf("STAGE", "UNZIPPING PREBUNDLE");
            Log.wtf("Init Info", "Unzip of Prebundle Start Timestamp: " + Calendar.getInstance().getTimeInMillis());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.animate().alpha(1f);
                }
            });
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                // Each entry name is resolved relative to the files directory, so folders inside
                // the archive become subfolders there.
                File file = new File(getFilesDir(), ze.getName());
                if (ze.isDirectory()) {
                    if (!file.exists() && !file.mkdirs()) {
                        Log.i("Directory Created:", file.getAbsolutePath());
                    }
                } else {
                    Log.i("Storing File: ", ze.getName());

                    // Parent folders are created here too, since an archive may list a file
                    // before, or without, its folder entry.
                    if (!file.getParentFile().exists()) {
                        if (!file.getParentFile().mkdirs()) {
                            Log.i(TAG, "Parent file not created: "+file.getName());
                        }
                    }

                    // Each output file is closed by try-with-resources; the zip stream yields only
                    // the current entry's bytes until getNextEntry is called.
                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        Utils.copy(zis, fout);
                    }

                    // Copies the entry's timestamp onto the extracted file; a failure is only
                    // logged.
                    if (!file.setLastModified(ze.getTime())) {
                        Log.d(TAG, "Cannot set modified time: "+ze.getName());
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // Closed here on success and again by safeClose in finally, which covers the failure
            // paths.
            zis.close();
            Log.wtf("Init Info", "Unzip of Prebundle Complete Timestamp: " + String.valueOf(Calendar.getInstance().getTimeInMillis()));

        } catch(EOFException e) {
            e.printStackTrace();
        } catch(IOException | NullPointerException e) {
            Log.e("ExtractData", "Unzip", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                    if(getParent() != null){
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getParent());
                        alertDialog.setTitle("Message").setMessage("Unable to extract data, App will restart.").setNeutralButton("OK", null);
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    }
                }
            });
        } finally {
            Utils.safeClose(zis);
        }

        // Extract Media Files to local storage.
        handleMedia();

        // Load the bundled Passkeys
        handlePasskeys();

        return true;
    }

    /**
     * Cache the media files listed in index.plist to local storage
     */
    private void handleMedia() {

        // Media located within indexPlist.
        File indexPlist = new File(getFilesDir(), "index.plist");

        // A bundle without index.plist has no media to cache.
        if(!indexPlist.exists()){
            Log.i("Partner Prebundle", "Prebundle is Empty.");
            return;
        }

        try (InputStream plist = new FileInputStream(indexPlist)){
            XmlDataLoader xmlDataLoader = null;
            HashMap<String, HashMap<String, Object>> entries = null;

            try {
                xmlDataLoader = new XmlDataLoader();
                entries = xmlDataLoader.parse(plist);
            } catch(Exception e) {
                Log.e(TAG, "xmlDataLoader ERROR", e);
                // Without the parsed list there is no media to cache
                return;
            }

            DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
            // Each key is a URL and each value its header map, read for ETag and Content-Type.
            for (Map.Entry<String, HashMap<String, Object>> entry : entries.entrySet()) {
                String url = entry.getKey();
                HashMap<String, Object> headers = entry.getValue();
                String etag = (String) headers.get("ETag");
                String contentType = (String) headers.get("Content-Type");

                // If the content type is like "image/jpg", store it as "image" type
                if (contentType != null && contentType.contains("/")) {
                    // Example: "image/jpeg" becomes "image"; a value without a slash is kept whole
                    // and null stays null.
                    contentType = contentType.substring(0, contentType.indexOf("/"));
                }

                // The URL is turned into a file path, the cached copy is placed in local storage,
                // and the download manager records URL, type, ETag and path.
                String convertedUrl = Utils.convertUrlToFilePath(url);
                File newPath = Utils.cacheFileToLocalStorage(getApplicationContext(), convertedUrl);

                // Record the cached file
                downloadManager.save(url, contentType, etag, newPath);
            }

        } catch (FileNotFoundException e) {
            Log.i("Handle Media", "Prebundle is Empty. " + e);
        } catch (IOException e) {
            Log.d("Handle Media", e.getMessage());
        }

    }

    /**
     * Load the Passkeys plist and save each passkey
     */
    private void handlePasskeys() {
        // Read from the files directory, where the unzip step places Passkeys.plist.
        File passkeysPlist = new File(getFilesDir(), "Passkeys.plist");
        if (!passkeysPlist.exists()) {
            return;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(passkeysPlist);
        } catch (FileNotFoundException e) {
            // If opening fails, the stream stays null and the loader's resulting exception is
            // caught below, leaving root null.
            Log.wtf("handlepasskeys ERROR", TAG + e.getStackTrace());
        }

        Element root = null;
        try {
            root = new XmlDataLoader().loadXmlResourceContent(in);
        } catch (Exception e) {
            Log.wtf("handlepasskeys ERROR", TAG + e.getStackTrace());
        }

        // The document is read whole, so the plist stream is closed before the keys are saved.
        Utils.safeClose(in);
        // An unreadable plist has no passkeys to save
        if (root == null) {
            return;
        }

        // Collects every element named array at any depth, in document order; each one's direct
        // string children are read, not deeper ones.
        org.w3c.dom.NodeList array = root.getElementsByTagName("array");

        PasskeysManager passkeysManager = PasskeysManager.getInstance();

        // Look through each "array" element for "string" children and save their values as passkeys

        for (int i = 0; i < array.getLength(); i++) {
            Node rootNode = array.item(i);
            if ("array".equals(rootNode.getNodeName())) {
                // Save each non-empty string within the array
                NodeList rootChildren = rootNode.getChildNodes();
                for (int j = 0; j < rootChildren.getLength(); j++) {
                    Node keyNode = rootChildren.item(j);
                    // Only string elements with content count; an empty string element has no
                    // first child and is skipped.
                    if ("string".equals(keyNode.getNodeName()) && keyNode.getFirstChild() != null) {
                        String key = keyNode.getFirstChild().getNodeValue();

                        // A new Passkey is built for each string, with only its key set, and saved
                        // at once.
                        Passkey pk = new Passkey();
                        pk.setKey(key);

                        passkeysManager.savePasskey(pk);
                    }
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.checkResult(requestCode, permissions, grantResults, false);
        // Reads the first status entry, which holds the single location permission requested here.
        ArrayList<String> permissionsAllowed = permissionManager.getStatus().get(0).allowed;
        ArrayList<String> permissionsDenied  = permissionManager.getStatus().get(0).denied;

        Log.wtf("Permissions Allowed:", permissionsAllowed.toString());
        Log.wtf("Permissions Denied:", permissionsDenied.toString());

        // Only a grant continues from here; when location is not allowed, this method does not
        // call initUI and the dialog callbacks are what continue startup.
        if(permissionsAllowed.contains(Manifest.permission.ACCESS_FINE_LOCATION)){
            Log.wtf("Init Info", "App Permission Check Complete");
            initUI(appConfiguration);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from settings continues startup whether or not location was enabled there.
        if (settingsCalledFlag) {
            initUI(appConfiguration);
            settingsCalledFlag = false;
        }
    }
}
