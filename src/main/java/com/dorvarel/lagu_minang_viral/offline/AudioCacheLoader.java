/*
 * Loads a cache file for AudioCacheService in the background. The service starts it with a file
 * name and a merge flag. The worker reads the file into a fresh AudioCacheMap, registers that map
 * through AudioCacheService.putCacheMap, and replies with a LOADED, FILE_NOT_FOUND or ERROR local
 * broadcast that carries the name and flag back. The map is registered before the reply is sent,
 * so it is there when LOADED is handled.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file of a given name into a new AudioCacheMap, one load at a time
 * on the IntentService worker thread, and registers the map under that name for
 * AudioCacheService to pick up when the LOADED reply arrives.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The three replies; only LOADED means a map was registered under the name.
     */
    private static final String BROADCAST_LOADED = "com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Uses the same string as AudioCacheSaver's EXTRA_FILENAME.
     */
    private static final String EXTRA_FILENAME = "com.dorvarel.lagu_minang_viral.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorvarel.lagu_minang_viral.offline.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and gets no reply.
        if (intent != null) {
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Sent back unchanged: AudioCacheService tells merge replies from plain loads by it.
            final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            if (fileName == null || fileName.length() == 0) {
                broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
                return;
            }
            // Always a new map, never the one registered under the name: that one may be the
            // service's current map, which the main thread changes meanwhile. On LOADED the
            // service merges its current entries into this map and takes it over.
            final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                cacheMap.readFrom(this, fileName);
                AudioCacheService.putCacheMap(fileName, cacheMap);
                broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
            } catch (FileNotFoundException e) {
                broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            }
        }
    }

    /**
     * The receiving filter must list CATEGORY_DEFAULT too, since an intent matches a filter only
     * if the filter has every category the intent carries.
     */
    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
