/*
 * HashMap of assets keyed by id. Its selection methods each build a new collection and leave this
 * map unchanged, but the entries are the same Asset objects, not copies. filter keeps only the
 * given ids that are present and ignores the rest, onlyExpired and onlyConsumed select by each
 * asset's state, and sort orders every asset by download time.
 */
package com.peltabex.mediation.caching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Assets by id, with the selections the cache's sweeps make.
 */
public class AssetList extends HashMap<String, Asset> {

    public AssetList filter(Set<String> ids) {
        final AssetList list = new AssetList();
        for (String id : ids) {
            if (containsKey(id)) {
                list.put(id, get(id));
            }
        }
        return list;
    }

    public AssetList onlyExpired(long currentTime) {
        final AssetList list = new AssetList();
        for (Asset asset : values()) {
            if (asset.isExpired(currentTime)) {
                list.put(asset.id, asset);
            }
        }
        return list;
    }

    public AssetList onlyConsumed() {
        final AssetList list = new AssetList();
        for (Asset asset : values()) {
            if (asset.isConsumed()) {
                list.put(asset.id, asset);
            }
        }
        return list;
    }

    /**
     * Oldest download first.
     */
    public List<Asset> sort() {
        final List<Asset> list = new ArrayList<Asset>(values());
        Collections.sort(list, new Comparator<Asset>() {
            @Override
            public int compare(Asset a, Asset b) {
                // Ascending timestamps put the oldest download first. Long.compare cannot
                // overflow, as subtracting two longs could.
                return Long.compare(a.downloadTimestamp, b.downloadTimestamp);
            }
        });
        return list;
    }
}
