package com.talreria.core.resources;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;

public class ResourceManager {

    public CategoryContentList loadOldCategoryContentList(String categoryKey) {
        return null; // SKELETON
    }

    public void getCategoryContentList(ApplicationConfiguration applicationConfiguration, String sessionId, String categoryKey, boolean cache, String parentKey, XmlResourceLoadedCallback<CategoryContentList> callback) throws Exception {
        // SKELETON
    }

    public void getContentItem(String sessionId, String cid, XmlResourceLoadedCallback<ContentItem> callback) throws Exception {
        // SKELETON
    }

    public void getMapItem(String sessionId, String id, XmlResourceLoadedCallback<MapItem> callback) throws Exception {
        // SKELETON
    }

    public void notifyDfmp(String sessionId, String contentKey, String categoryKey, String url) {
        // SKELETON
    }

    public void sendPushTags(String tags, String instanceId) {
        // SKELETON
    }

    public boolean isNetworkUnreachable() {
        return false; // SKELETON
    }

    public boolean isOffline() {
        return false; // SKELETON
    }
}
