/*
 * Brings a cache file other than the current one up to date when a download into it finishes.
 * SET_DOWNLOADED carries a file name, key and path. The worker takes the registered map for that
 * name or reads the file into a new map, and marks the key saved and DOWNLOADED at that path. It
 * writes the map back to the same file and replies SAVED or ERROR with every extra of the request.
 * Like AudioCacheSaver, it raises a foreground notification on each start and drops it after each
 * job.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_minang_viral.R;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, one update at a time
 * on the IntentService worker thread: AudioCacheService hands it the downloads that were started
 * while another cache file was selected.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The only action handled; any other intent gets no reply.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dorvarel.lagu_minang_viral.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dorvarel.lagu_minang_viral.offline.extra.KEY";
    private static final String EXTRA_PATH = "com.dorvarel.lagu_minang_viral.offline.extra.PATH";

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            final String path = intent.getStringExtra(EXTRA_PATH);
            // All three must be non-empty: the file to change, the entry's key, and the downloaded
            // file's path.
            if (fileName == null || fileName.length() == 0 ||
                    key == null || key.length() == 0 ||
                    path == null || path.length() == 0) {
                broadcast(BROADCAST_ERROR, intent);
            } else {
                try {
                    final AudioCacheMap cacheMap = getCacheMap(fileName);
                    // On a key with no entry, setPath creates it as READY, so the entry exists
                    // before saved and status are set.
                    cacheMap.setPath(key, path);
                    cacheMap.setSaved(key, true);
                    // Set last; changeStatus also latches downloaded, so isDownloaded is true once
                    // the file is read back.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // The file is rewritten in full, without any entry the map evicted to make
                    // room.
                    cacheMap.writeTo(this, fileName);
                    broadcast(BROADCAST_SAVED, intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(BROADCAST_ERROR, intent);
                }
            }
        }
        // Runs after every intent, even one with another action.
        stopForeground(true);
    }

    /**
     * A map registered under the name is newer than its file, so it is used first; with none, the
     * file is read, and with no file either, the download starts a new cache file. A file that
     * cannot be read throws rather than being overwritten with a new map.
     */
    private AudioCacheMap getCacheMap(String fileName) throws IOException {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            // A new map has no delete listener, so an entry evicted while reading or adding
            // deletes its file without a report.
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                cacheMap.readFrom(this, fileName);
            } catch (FileNotFoundException e) {
                // No such cache file yet: the new map starts it
            }
        }
        return cacheMap;
    }

    /**
     * The reply carries all of the request's extras, so AudioCacheService gets KEY, PATH, AUTOPLAY
     * and AUTOPLAY_INTENT back.
     */
    private void broadcast(String action, Intent request) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
