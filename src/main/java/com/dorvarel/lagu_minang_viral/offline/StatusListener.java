/*
 * A callback receiving each cache entry's key and its new status.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * Told of every status set on an AudioCacheMap entry, on the thread that set it.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
