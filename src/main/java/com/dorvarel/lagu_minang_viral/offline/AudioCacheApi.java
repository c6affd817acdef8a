/*
 * Declares what a bound client may ask of the audio cache service. It can start, cancel or delete
 * the download of a track key, and select or merge cache files by name. It can also read or set
 * one entry's status, progress and saved flag. A key names a track and a filename names a cache
 * file.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to bound clients, reached through LocalBinder.getService().
 */
public interface AudioCacheApi {

    boolean download(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fileKey);

    void cancelDownload(String fileKey);

    boolean deleteCache(String key);

    void select(String filename);

    void requestMerge(String filename);

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String key);

    boolean isReady(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    String getDirectory();

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemSaved(String key, boolean saved);
}
