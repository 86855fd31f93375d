/*
 * A map bounded to maxSize entries that evicts the least recently used entry, via LinkedHashMap's
 * access order.
 */
package com.beldevio.android.appexe.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps at most maxSize entries, dropping the least recently used. */
public class LruCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LruCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each put; with maxSize 2, a third key evicts the entry read or written
        // longest ago.
        return size() > maxSize;
    }
}
