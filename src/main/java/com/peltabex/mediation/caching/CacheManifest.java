/*
 * Keeps the cache's assets in memory in assets and mirrors them to a JSON array in the manifest
 * file of a given folder. load empties the list and refills it from the file, and save rewrites
 * the whole file from the list. Read, parse and write errors are logged, never thrown, so callers
 * carry on with whatever the list then holds.
 */
package com.peltabex.mediation.caching;

import com.peltabex.mediation.log.FuseLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The assets of the cache folder, kept as JSON in the folder's manifest file so the cache outlives
 * the process. Downloads still running are not written.
 */
public class CacheManifest {
    private static final String TAG = "VastCache - Manifest";
    static final String FILE_NAME = "manifest.json";

    /**
     * Shared by load and save; load replaces its contents rather than merging into them.
     */
    final AssetList assets = new AssetList();

    void load(File directory) {
        // Cleared before anything is read, so a missing file leaves the list empty, and a parse
        // failure partway keeps only the assets put before the failing element.
        assets.clear();
        final File file = new File(directory, FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The bytes are decoded only after the whole file is read, so a multi-byte UTF-8
            // character split across two 8192-byte reads still decodes correctly.
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                final Asset asset = Asset.fromJson(array.getJSONObject(i));
                assets.put(asset.id, asset);
            }
        } catch (IOException | JSONException e) {
            FuseLog.w(TAG, "Could not read the manifest", e);
        }
    }

    void save(File directory) {
        try {
            final JSONArray array = new JSONArray();
            for (Asset asset : assets.values()) {
                if (!asset.downloading) {
                    array.put(asset.toJson());
                }
            }
            // FileOutputStream truncates an existing manifest, so the file ends up holding only
            // this array.
            final OutputStream out = new FileOutputStream(new File(directory, FILE_NAME));
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            FuseLog.w(TAG, "Could not write the manifest", e);
        }
    }
}
