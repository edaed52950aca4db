package com.talreria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.ResourceManager;
import com.talreria.core.resources.StringResourceCache;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.UUID;

/**
 * One per application: the session id, the installation id, the resource manager and the
 * application configuration loaded from the content service.
 */
public class BaseAppHelper {

    private static final String TAG = BaseAppHelper.class.getSimpleName();

    private static final String PREFERENCES = "app";
    private static final String INSTANCE_ID = "instanceId";

    private static BaseAppHelper instance;
    private static ResourceManager resourceManager;
    private static Context resourceManagerContext;

    private final Context context;
    private volatile ApplicationConfiguration applicationConfiguration;
    private String sessionId;

    public interface ApplicationConfigurationCallbackHandler {
        void onResult(ApplicationConfiguration applicationConfiguration);
    }

    public interface ApplicationConfigurationErrorHandler {
        void onError(Exception exception);
    }

    private BaseAppHelper(Context context) {
        this.context = context;
    }

    /**
     * The helper of the running application; a new application gets a new helper.
     */
    public static synchronized BaseAppHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new BaseAppHelper(applicationContext);
        }
        return instance;
    }

    /**
     * The resource manager of the running application; a new application gets a new one.
     */
    public static synchronized ResourceManager getResourceManager() {
        Context applicationContext = App.getAppContext();
        if (resourceManager == null || resourceManagerContext != applicationContext) {
            resourceManager = new ResourceManager();
            resourceManagerContext = applicationContext;
        }
        return resourceManager;
    }

    public ApplicationConfiguration getApplicationConfiguration(boolean forceRefresh, ApplicationConfigurationCallbackHandler handler, boolean cache) {
        return getApplicationConfiguration(forceRefresh, handler, null, cache);
    }

    /**
     * Returns at once the configuration loaded last, when cache allows it (null before the first
     * load). A fresh one is always loaded on a background thread and handed to handler there; when
     * the service cannot answer, the cached document is handed over instead, and when there is
     * none either the error goes to errorHandler. forceRefresh drops the configuration loaded
     * last, so nothing is returned at once.
     */
    public ApplicationConfiguration getApplicationConfiguration(boolean forceRefresh, final ApplicationConfigurationCallbackHandler handler, final ApplicationConfigurationErrorHandler errorHandler, boolean cache) {
        if (forceRefresh) {
            applicationConfiguration = null;
        }
        ApplicationConfiguration current = cache ? applicationConfiguration : null;
        new Thread() {
            @Override
            public void run() {
                final ApplicationConfiguration[] loaded = new ApplicationConfiguration[1];
                try {
                    getResourceManager().getApplicationConfiguration(getSessionId(false), new XmlResourceLoadedCallback<ApplicationConfiguration>() {
                        @Override
                        public void xmlResourceLoaded(ApplicationConfiguration resource) {
                            loaded[0] = resource;
                            applicationConfiguration = resource;
                        }
                    });
                } catch (Exception exception) {
                    Log.e(TAG, "Unable to load the application configuration", exception);
                    if (errorHandler != null) {
                        errorHandler.onError(exception);
                    }
                    return;
                }
                handler.onResult(loaded[0]);
            }
        }.start();
        return current;
    }

    public String getServiceUrl() {
        return StringResourceCache.get(context, R.string.service_url);
    }

    /**
     * One session id per run of the app; refresh starts a new session.
     */
    public synchronized String getSessionId(boolean refresh) {
        if (sessionId == null || refresh) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * The id of this installation, made once and kept in the preferences.
     */
    public synchronized String getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String instanceId = preferences.getString(INSTANCE_ID, null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            preferences.edit().putString(INSTANCE_ID, instanceId).commit();
        }
        return instanceId;
    }
}
