package com.talreria.core;

import android.content.Context;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.ResourceManager;

public class BaseAppHelper {

    public interface ApplicationConfigurationCallbackHandler {
        void onResult(ApplicationConfiguration applicationConfiguration);
    }

    public interface ApplicationConfigurationErrorHandler {
        void onError(Exception exception);
    }

    public static BaseAppHelper getInstance(Context context) {
        return null; // SKELETON
    }

    public static ResourceManager getResourceManager() {
        return null; // SKELETON
    }

    public ApplicationConfiguration getApplicationConfiguration(boolean forceRefresh, ApplicationConfigurationCallbackHandler handler, boolean cache) {
        return null; // SKELETON
    }

    public ApplicationConfiguration getApplicationConfiguration(boolean forceRefresh, ApplicationConfigurationCallbackHandler handler, ApplicationConfigurationErrorHandler errorHandler, boolean cache) {
        return null; // SKELETON
    }

    public String getServiceUrl() {
        return null; // SKELETON
    }

    public String getSessionId(boolean cache) {
        return null; // SKELETON
    }

    public String getInstanceId() {
        return null; // SKELETON
    }
}
