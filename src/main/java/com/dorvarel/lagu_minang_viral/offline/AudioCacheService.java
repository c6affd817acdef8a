/*
 * Keeps an in-memory AudioCacheMap of audio entries keyed by source URI and drives the background
 * services that fill and persist it. download starts FileDownloader, and the replies update the
 * map, the pending set and a shared foreground notification. select switches between named cache
 * files, using AudioCacheSaver to write the old one and AudioCacheLoader to read the new one. A
 * static registry holds maps by file name; the service registers a map there and then passes the
 * helper services only the name. Every outgoing event is a local broadcast. Each reply from a
 * helper is matched against savingFileName, loadingFileName or currentFileName before it is acted
 * on.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvarel.lagu_minang_viral.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it lives as long as the process rather than one service instance; it is created
     * on the first put with a non-empty name and stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Starts empty, so the first select has nothing to save and merges the in-memory entries into
     * the named cache instead.
     */
    private String currentFileName = "";
    /**
     * Name of the file a saver is running for, or "" when none is. It stops a second saver
     * starting for the same name, and replies from the saver count only if they name it.
     */
    private String savingFileName;
    /**
     * A non-empty name here is loaded as soon as the running save ends, whether it succeeds, is
     * cancelled or fails; it is cleared once that name starts loading or finishes loading.
     */
    private String queuedFileName = "";
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped on every item status change and on each load; hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file it was asked to write.
     */
    private long lastSaveTime;
    /**
     * Counts downloads holding the foreground notification. Each started download adds one, and
     * each DOWNLOADED, CANCELLED or ERROR reply for a current or pending key takes one away. For
     * example, two downloads give 2; the first DOWNLOADED gives 1 and the notification stays; the
     * second gives 0, which saves if changed and removes the notification. The value is floored at
     * 0 so extra replies cannot drive it negative.
     */
    private int foregroundCount;
    /**
     * Keys whose download was started here or reported as DOWNLOADING. Every removal site sets it
     * back to null once it is empty, so readers must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra receiver of status changes; it is called after the STATUS_CHANGE broadcast,
     * and only when it is non-null.
     */
    private StatusListener listener;
    /**
     * Name of the file a loader is running for, or "". It suppresses duplicate loads and filters
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies.
     */
    private String loadingFileName;
    /**
     * Attached to every map the service adopts, so deletions the map makes on its own are reported
     * as DELETED, or as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the object is constructed; onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Obtained in onCreate; every broadcast helper and receiver registration goes through it, so
     * nothing can be broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Stamping lastChangeTime here is what makes later saveIfChanged calls write the map. Each
     * change is also sent out as STATUS_CHANGE carrying the enum name and the key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.STATUS", status.name());
            localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILE", file);
            localBroadcastManager.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Every download uses the same notification id, so a second call replaces the visible
     * notification rather than adding one. The counter still rises by one per call.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder carrying this instance, so bound clients in the same process can call
        // the public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Calls with a null or empty name do nothing at all. A null map removes the entry for that
     * name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or for a name never put.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Sets the flag "notfound_<name>" in the private preferences "AudioCacheService". requestMerge
     * skips any name with this flag, and nothing in this class clears it. apply writes the change
     * to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name. While savingFileName equals this name, another request is dropped until the
     * saver replies.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                saverIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME", filename);
                savingFileName = filename;
                // On Android O and later this starts the saver as a foreground service.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no map registered under the name, an empty map is made (when merging, the current map
     * is kept instead, so its entries are not lost), registered and loaded in the background.
     * When LOADED later arrives for this name, this runs again with merge true and
     * takes whatever map is then registered, merging the in-memory entries into it. merge is only
     * honoured when the registered map is a different object from the current one.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            }
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // startLoading does nothing if a load for this same name is already running.
            startLoading(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Always writes under currentFileName with the current map. It runs when the last foreground
     * download finishes and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI", key);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * For example, a change at 1000 ms and a save at 1500 ms give false; a further change at 2000
     * ms gives true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. download and the PROGRESS handler both set fields on this same
     * builder before calling build. The channel id "audio_cache" is the one onCreate registers on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A set, so a DOWNLOADING reply for a key that download already added still leaves only one
     * entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Skips an empty name or a name already being loaded. The loader is started as an ordinary
     * service, and its reply arrives in AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is quiet (low importance,
        // no badge, lights or vibration) and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // This guard keeps statusListener off the shared AudioCacheMap.EMPTY object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, and onDestroy unregisters it and
        // nulls the field. The two name guards are reset in the same step as their receiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.ERROR");

            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadedFilter);
        }

        if (saverReceiver == null) {
            IntentFilter cacheSavedFilter = new IntentFilter("com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.SAVED");
            cacheSavedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.CANCELLED");
            cacheSavedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.ERROR");
            cacheSavedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, cacheSavedFilter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter cacheLoadedFilter = new IntentFilter("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.LOADED");
            cacheLoadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoadedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.ERROR");
            cacheLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, cacheLoadedFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter cacheUpdatedFilter = new IntentFilter("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdatedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdatedFilter.addAction("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, cacheUpdatedFilter);
        }
    }

    /**
     * Each of these setters is ignored when there is no map, as after onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * Returns true if the key is already pending, is served from cache, or a download was started.
     * It returns false for an empty key, no connection, or no map. The foreground notification is
     * raised only for a started download, whose reply takes it down again.
     */
    public final boolean download(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending counts as success, and no second downloader is started for
        // it.
        boolean result = isPending(fileKey);
        if (!result) {
            if (cacheMap != null && fileKey != null && fileKey.length() > 0) {
                // The map can mark a key ready while its file is gone; then this branch is skipped
                // and the key is downloaded again. With overwrite true the key is always
                // downloaded again.
                if (!overwrite && cacheMap.isReady(fileKey)) {
                    String filePath = cacheMap.getFilePath(fileKey);
                    if (new File(filePath).exists()) {
                        cacheMap.setStatus(fileKey, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fileKey, filePath);
                        result = true;
                    }
                }
                // Without a connection the result stays false and nothing is queued.
                if (!result && ConnectivityUtil.isConnected()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("").build();
                    startForegroundNotification(notification);
                    cacheMap.setStatus(fileKey, CacheItem.Status.QUEUED);
                    File directory = new File(cacheMap.getDirectory());
                    directory.mkdirs();
                    // The temp path is stored as the key's path before TO_PATH is read back
                    // through getFilePath.
                    String tempPath = cacheMap.createTempPath(fileKey);

                    cacheMap.setPath(fileKey, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI", fileKey);
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH", cacheMap.getFilePath(fileKey));
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY", autoplay);
                    // The current cache name lets the replies be matched by isCurrent. If another
                    // cache is selected before the reply arrives, it is handed to
                    // AudioCacheUpdater.
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is sent OVERWRITE false whatever overwrite was passed in.
                    intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.OVERWRITE", false);
                    // The downloader is given text/html as a type it must reject.
                    ArrayList<String> badMimes = new ArrayList<>();
                    badMimes.add("text/html");
                    intent.putStringArrayListExtra("com.dorvarel.lagu_minang_viral.offline.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                    startService(intent);
                    addPendingDownload(fileKey);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns "" when no map is attached.
     */
    public final String getDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Error without a message; FILE is sent as an empty string.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current one; the
     * reply comes as LOADED or FILE_NOT_FOUND with MERGE_AND_DELETE set. filename must not be
     * null. Names flagged by markNotFound and the current name are skipped.
     */
    public final void requestMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME", filename);
                intent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Example: with current "a", select("b") registers the map under "a", starts saving "a", then
     * adopts or creates the map for "b". Selecting "a" again does nothing. filename must not be
     * null.
     */
    public final void select(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // With no current name there is nothing to save, so the entries already in memory
                // are merged into the selected cache instead.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Null-checks both the set and the key, so it returns false before any download has been
     * started.
     */
    @SuppressWarnings("WeakerAccess")
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadFile(String fileKey) {
        return download(fileKey, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The pending entry and the foreground count
     * are released later, by the CANCELLED reply, not here.
     */
    public final void cancelDownload(String fileKey) {
        if (cacheMap != null && fileKey != null && fileKey.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fileKey);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dorvarel.lagu_minang_viral.offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI", fileKey);
                cancelIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for a ready key even when its path is empty or the file is already gone, and
     * false when offline or the key is not ready. The file is deleted asynchronously; on success
     * the item is marked unsaved and READY and DELETED is sent. A missing file gets the same map
     * update, but no broadcast.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityUtil.isConnected()) {
                if (cacheMap.isReady(key)) {
                    String filePath = cacheMap.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setSaved(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            };
                            FileDeleteTask deleteTask = new FileDeleteTask(callback);
                            deleteTask.execute(filePath);
                        } else {
                            cacheMap.setSaved(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when no map is attached.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        return cacheMap != null && cacheMap.isDownloaded(key);
    }

    public final boolean isReady(String key) {
        return cacheMap != null && cacheMap.isReady(key);
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return cacheMap != null ? cacheMap.getTempPath(key) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Receivers are removed first, so no reply arrives during teardown. savingFileName is reset
     * before saveIfChanged, so an earlier save of the same name cannot block this last one. The
     * listeners are detached because the map may stay in the static registry after the service is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE fall back to the current name
     * when none is given. With START_NOT_STICKY the system does not restart the service on its own
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.START")) {

        } else if (action.equals("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save happens only when hasChanged is true; otherwise it
            // always happens.
            if (!saveIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoading(filename);
        } else if (action.equals("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.DOWNLOAD")) {
            String fileKey = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY_INTENT");
            download(fileKey, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each action is checked with its own if. A reply is acted on when it names the current cache
     * file or when the current map reports its key as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUDIO_CACHE_FILENAME");
            // A null cache name in the reply counts as not current.
            boolean isCurrent = audioFileName != null && audioFileName.equals(currentFileName);

            if ("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent was cancelled; nothing to play
                                }
                            }
                        }
                        // Computed before the key is removed, because isPending would be false
                        // afterwards.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The notification goes away only when the last counted download ends; for
                        // example, with two running the first reply leaves 1.
                        if (decrement) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download recorded for another cache file is handed to AudioCacheUpdater
                    // with all the original extras plus the name, key and path. Its SAVED reply
                    // then broadcasts DOWNLOADED and releases any pending entry for the key. When
                    // isDownloaded is also true, both branches run for the same reply.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH");
                        if (audioFileName != null && !audioFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUDIO_CACHE_FILENAME", audioFileName);
                            updateIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long progress = intent.getLongExtra("com.dorvarel.lagu_minang_viral.offline.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.dorvarel.lagu_minang_viral.offline.extra.TOTAL_BYTES", 0);
                        String contentText = "";
                        String toPath = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.TO_PATH");
                        if (toPath != null) {
                            // Takes the last path segment for the notification text:
                            // "/music/lagu.mp3" gives "lagu.mp3". Backslash is tried only if there
                            // is no forward slash, and a path with neither is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                contentText = toPath.substring(i + 1);
                            } else {
                                contentText = toPath;
                            }
                        }

                        // The byte counts are cast to int for setProgress; when TOTAL_BYTES is
                        // absent both default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting with the foreground id updates the existing notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // The status changes whenever the reply is matched. The pending entry and
                        // the counter are touched only for the current cache or a pending key.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dorvarel.lagu_minang_viral.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.ERROR_MESSAGE");
                        // A non-empty message is passed on with the key; otherwise the generic
                        // error, with no message, is sent.
                        if (message != null && message.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.ERROR_MESSAGE", message);
                            localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies naming any file other than savingFileName are ignored. All three outcomes clear
     * savingFileName and start any queued load, so a failed save does not block later saves.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                if (audioFileName != null && audioFileName.equals(savingFileName)) {
                    // After this stamp, hasChanged stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME", audioFileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                if (audioFileName != null && audioFileName.equals(savingFileName)) {
                    broadcastCancelled(audioFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                if (audioFileName != null && audioFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Plain loads are accepted only for the current name. A merge load adopts the loaded file's
     * registered map, copies the current entries into it and re-registers it under the current
     * name. The other file is then deleted, flagged not found and removed from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                if (audioFileName != null && audioFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (!audioFileName.equals(currentFileName)) {
                            AudioCacheMap newCache = AudioCacheService.getCacheMap(audioFileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(audioFileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result of deleting the merged cache file is ignored
                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    // The merged file is deleted in the background.
                                    deleteTask.execute(filePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, audioFileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(audioFileName);
                                }
                                loaded = true;
                            }

                        }
                        if (loaded) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioFileName);
                        }
                    } else if (audioFileName.equals(currentFileName)) {
                        // Merges entries gathered in memory while the file was loading into the
                        // loaded map, then adopts it.
                        selectCache(audioFileName, true);
                        if (audioFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioFileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                if (audioFileName != null && audioFileName.equals(loadingFileName)) {
                    broadcastCancelled(audioFileName);
                    loadingFileName = "";
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.MERGE_AND_DELETE", false);
                // A missing file on a merge request is only flagged, so requestMerge does not ask
                // for it again; no error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, audioFileName);
                } else if (audioFileName != null && audioFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioFileName = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped; only a plain load of loadingFileName reports
                // ERROR.
                if (!mergeAndDelete && audioFileName != null && audioFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads written into another cache file. SAVED fires autoplay and
     * broadcasts DOWNLOADED whether or not the key is pending. Each outcome releases the pending
     * entry and the counter only for pending keys. CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.lagu_minang_viral.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; nothing to play
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dorvarel.lagu_minang_viral.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvarel.lagu_minang_viral.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
