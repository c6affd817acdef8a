/*
 * Saves a cache map in the background for AudioCacheService. Each start is answered at once with a
 * foreground notification on the main thread. The worker then looks the map up by file name in
 * AudioCacheService's registry and writes it under the map's own lock. It replies with a SAVED or
 * ERROR local broadcast carrying the file name, then leaves the foreground state.
 * AudioCacheUpdater reuses the startForeground helper.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_minang_viral.R;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getCacheMap) to the app's
 * private file of that name, one save at a time on the IntentService worker thread.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dorvarel.lagu_minang_viral.offline.extra.FILENAME";

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the notification is up even while earlier
        // saves are still running.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * AudioCacheService starts the saver and the updater with ContextCompat.startForegroundService,
     * so from Android O every start must be answered with startForeground within seconds; they do
     * it in onStartCommand, on the main thread, before the job is queued behind others. Each has a
     * notification id of its own, so ending it does not remove AudioCacheService's download
     * notification.
     */
    static void startForeground(Service service, int notificationId) {
        // Below Android O, ContextCompat.startForegroundService starts an ordinary service, so no
        // notification is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.status_saving_cache))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setShowWhen(false)
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The map may be the service's current one, which the main thread keeps changing;
            // writeTo holds the map's lock, so those changes wait until the file is written.
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // A null or empty name finds no map, so it is answered with ERROR too.
            if (cacheMap == null) {
                broadcast(BROADCAST_ERROR, fileName);
            } else {
                try {
                    // Each save rewrites the whole file, so the latest state of the map wins.
                    cacheMap.writeTo(this, fileName);
                    broadcast(BROADCAST_SAVED, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(BROADCAST_ERROR, fileName);
                }
            }
        }
        // Runs after every intent, handled or not, and removes the notification.
        stopForeground(true);
    }

    /**
     * The reply carries only the file name.
     */
    private void broadcast(String action, String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
