package com.talreria.core.resources;

import android.content.Context;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.tools.FileManager;
import com.talreria.core.tools.SafeCast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches the content service's documents (XML property lists below R.string.service_url, with
 * the session id as "sid" and the saved passkeys, comma separated, as "pk"). Every fetched
 * document is written to its cache file through FileManager and its parsed object is kept beside
 * it; when the service cannot answer, the cached copy is used (also the one without pk). The
 * loads run on the calling thread and hand their result to the callback before returning; they
 * throw when neither the service nor the cache has the document.
 */
public class ResourceManager {

    private static final String TAG = ResourceManager.class.getSimpleName();

    private static final int TIMEOUT = 15000;

    private volatile boolean networkUnreachable;
    private volatile boolean offline;
    private static final Map<String, Object> documentLocks = new ConcurrentHashMap<String, Object>();
    /**
     * The lists saved in this run by category key; their files are written in the background.
     */
    private final Map<String, CategoryContentList> savedLists = new ConcurrentHashMap<String, CategoryContentList>();

    /**
     * Builds a model from a document's top-level dict.
     */
    private interface Parser<T> {
        T parse(Map<String, ?> data);
    }

    public void getApplicationConfiguration(String sessionId, XmlResourceLoadedCallback<ApplicationConfiguration> callback) throws Exception {
        callback.xmlResourceLoaded(load("ApplicationConfiguration", sessionId, false, new Parser<ApplicationConfiguration>() {
            @Override
            public ApplicationConfiguration parse(Map<String, ?> data) {
                return new ApplicationConfiguration(data);
            }
        }));
    }

    /**
     * The list is also kept as the category's last list (loadOldCategoryContentList). With cache,
     * a cached copy is used without asking the service. The request needs neither the
     * configuration nor a parent key; callers pass the current configuration and null.
     */
    public void getCategoryContentList(ApplicationConfiguration applicationConfiguration, String sessionId, String categoryKey, boolean cache, String parentKey, XmlResourceLoadedCallback<CategoryContentList> callback) throws Exception {
        CategoryContentList categoryContentList = load("ContentList/" + categoryKey, sessionId, cache, new Parser<CategoryContentList>() {
            @Override
            public CategoryContentList parse(Map<String, ?> data) {
                return new CategoryContentList(data);
            }
        });
        keepViewed(categoryContentList, loadOldCategoryContentList(categoryKey));
        saveCategoryContentList(categoryKey, categoryContentList);
        callback.xmlResourceLoaded(categoryContentList);
    }

    /**
     * Keeps the list as the category's last list: at once for loadOldCategoryContentList, and in
     * its file (written in the background) for the next run.
     */
    public void saveCategoryContentList(String categoryKey, CategoryContentList categoryContentList) {
        savedLists.put(categoryKey, categoryContentList);
        FileManager.getInstance().saveObjectInFile(categoryContentList, getOldCategoryContentListFileName(categoryKey));
    }

    public void getContentItem(String sessionId, String cid, XmlResourceLoadedCallback<ContentItem> callback) throws Exception {
        callback.xmlResourceLoaded(load("Content/" + cid, sessionId, false, new Parser<ContentItem>() {
            @Override
            public ContentItem parse(Map<String, ?> data) {
                return new ContentItem(data);
            }
        }));
    }

    public void getMapItem(String sessionId, String id, XmlResourceLoadedCallback<MapItem> callback) throws Exception {
        callback.xmlResourceLoaded(load("Map/" + id, sessionId, false, new Parser<MapItem>() {
            @Override
            public MapItem parse(Map<String, ?> data) {
                return new MapItem(data);
            }
        }));
    }

    /**
     * The list last saved for the category (in this run, else from its file), or null when there
     * is none.
     */
    public CategoryContentList loadOldCategoryContentList(String categoryKey) {
        CategoryContentList saved = savedLists.get(categoryKey);
        if (saved != null) {
            return saved;
        }
        Object list = FileManager.getInstance().loadObjectFromFile(getOldCategoryContentListFileName(categoryKey));
        return list instanceof CategoryContentList ? (CategoryContentList) list : null;
    }

    /**
     * Reports an action URL the user followed; fire and forget, on a background thread.
     */
    public void notifyDfmp(String sessionId, String contentKey, String categoryKey, String url) {
        report("notifyDfmp", sessionId, "contentKey", contentKey, "categoryKey", categoryKey, "url", url);
    }

    /**
     * Reports a push tag change for this installation; fire and forget, on a background thread.
     */
    public void sendPushTags(String tags, String instanceId) {
        report("sendPushTags", null, "tags", tags, "instanceId", instanceId);
    }

    /**
     * True when the last fetch could not reach the service.
     */
    public boolean isNetworkUnreachable() {
        return networkUnreachable;
    }

    /**
     * True when the last fetch was answered from the cache instead of the service.
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * One load of a document at a time: FileManager rewrites the cache file that a load parses
     * after copying, so loads of the same document (with or without pk) hold its lock throughout.
     */
    private <T> T load(String path, String sessionId, boolean cache, Parser<T> parser) throws Exception {
        String url = getUrl(path, sessionId);
        synchronized (documentLocks.computeIfAbsent(Utils.convertUrlToFilePathWithoutPk(url), key -> new Object())) {
            return load(url, cache, parser);
        }
    }

    private <T> T load(final String url, boolean cache, Parser<T> parser) throws Exception {
        if (cache) {
            T cached = loadCached(url, parser);
            if (cached != null) {
                return cached;
            }
        }
        boolean reached = false;
        InputStream inputStream = null;
        try {
            HttpURLConnection connection = openConnection(url);
            int responseCode = connection.getResponseCode();
            reached = true;
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            String filePath = Utils.convertUrlToFilePath(url);
            inputStream = FileManager.getInstance().cacheAndLoadData(filePath, connection.getInputStream());
            T result = parser.parse(parse(inputStream));
            FileManager.getInstance().saveObjectInFile(result, Utils.urlToFileName(filePath) + ".parsed");
            networkUnreachable = false;
            offline = false;
            return result;
        } catch (Exception exception) {
            Log.w(TAG, "Unable to load " + url + ", trying the cache", exception);
            networkUnreachable = !reached;
            T cached = loadCached(url, parser);
            if (cached == null) {
                offline = false;
                throw exception;
            }
            offline = true;
            return cached;
        } finally {
            Utils.safeClose(inputStream);
        }
    }

    /**
     * The cached copy of url through FileManager.loadResource; its parsed object when that is not
     * older than the cache file. Null when there is no usable copy.
     */
    private <T> T loadCached(final String url, final Parser<T> parser) {
        final Object[] result = new Object[1];
        FileManager.LoadResourceResult loadResourceResult = FileManager.getInstance().loadResource(url, new DataLoadCallback() {
            @Override
            public void onLoad(InputStream inputStream, File file, Date lastModified, boolean fresh) throws Exception {
                String filePath = Utils.convertUrlToFilePath(url);
                if (!file.equals(Utils.cacheFileToLocalStorage(App.getAppContext(), filePath))) {
                    filePath = Utils.convertUrlToFilePathWithoutPk(url);
                }
                T parsed = FileManager.getInstance().getParsedObject(filePath, inputStream, lastModified);
                result[0] = parsed != null ? parsed : parser.parse(parse(inputStream));
            }
        });
        Utils.safeClose(loadResourceResult.cachedResourceInputStream);
        return loadResourceResult.resourceAccessible ? SafeCast.<T>to(result[0]) : null;
    }

    /**
     * A fetched header that deepEquals its saved counterpart (same cid) keeps the saved viewed
     * flag; a changed header counts as new.
     */
    private static void keepViewed(CategoryContentList categoryContentList, CategoryContentList saved) {
        Map<String, ContentHeader> savedHeaders = new HashMap<String, ContentHeader>();
        for (CategoryContent categoryContent : saved == null ? new ArrayList<CategoryContent>() : saved.getCategoryContent()) {
            for (ContentHeader header : categoryContent.getHeaders()) {
                savedHeaders.put(header.getCid(), header);
            }
        }
        for (CategoryContent categoryContent : categoryContentList.getCategoryContent()) {
            for (ContentHeader header : categoryContent.getHeaders()) {
                ContentHeader savedHeader = savedHeaders.get(header.getCid());
                if (savedHeader != null && savedHeader.deepEquals(header)) {
                    header.setViewed(savedHeader.isViewed());
                }
            }
        }
    }

    private static Map<String, ?> parse(InputStream inputStream) throws Exception {
        Object root = new XmlDataLoader().parsePlist(inputStream);
        if (!(root instanceof Map)) {
            throw new IOException("The document is not a dict");
        }
        return SafeCast.to(root);
    }

    private static String getOldCategoryContentListFileName(String categoryKey) {
        return "CategoryContentList_" + Utils.urlToFileName(categoryKey);
    }

    /**
     * GETs the report in the background; the answer is not read.
     */
    private void report(String path, String sessionId, final String... parameters) {
        final String url = getUrl(path, sessionId, parameters);
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection(url);
                    Log.d(TAG, "Report " + url + ": " + connection.getResponseCode());
                } catch (IOException e) {
                    Log.w(TAG, "Unable to report " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("User-Agent", App.getUserAgent());
        connection.setRequestProperty("x-bally-useragent", App.getUserAgent());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        return connection;
    }

    /**
     * service_url + path, with sid (when given), pk (when passkeys are saved) and the extra
     * name/value pairs (null values left out) as query parameters.
     */
    private static String getUrl(String path, String sessionId, String... parameters) {
        Context context = App.getAppContext();
        StringBuilder url = new StringBuilder(StringResourceCache.get(context, R.string.service_url)).append(path);
        StringBuilder passkeys = new StringBuilder();
        for (Passkey passkey : PasskeysManager.getInstance().getAllPasskeys()) {
            passkeys.append(passkeys.length() == 0 ? "" : ",").append(encode(passkey.getKey()));
        }
        char separator = '?';
        if (sessionId != null) {
            url.append(separator).append("sid=").append(encode(sessionId));
            separator = '&';
        }
        if (passkeys.length() > 0) {
            url.append(separator).append("pk=").append(passkeys);
            separator = '&';
        }
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            if (parameters[i + 1] != null) {
                url.append(separator).append(parameters[i]).append('=').append(encode(parameters[i + 1]));
                separator = '&';
            }
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
