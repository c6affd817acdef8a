/*
 * Keeps the audio cache's entries in least-recently-used order under a size limit, and saves them
 * to or restores them from a JSON file in the app's private storage. Every setter goes through
 * item(), which creates an entry on first use. Every new entry goes through add(), which evicts
 * the oldest entry past maxSize and deletes its file on disk. Status changes run through
 * changeStatus, which latches the downloaded flag and calls statusListener while the map's lock is
 * held. mergeFrom combines two maps without holding both locks at once.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's index: one CacheItem per track URI. AudioCacheService calls it on the main thread
 * while the saver, loader and updater read and write maps on their worker threads, so the public
 * methods are synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of each file that eviction deleted, with the result of File.delete; entries with no
     * file on disk are not reported.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Shared, so it must stay empty: with a size limit of 0 an entry set on it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Volatile because the service sets the listeners on the main thread, outside the lock. */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * At 0 no entry stays: an added entry is then the only one, so it is the eldest and is dropped
     * at once.
     */
    private final int maxSize;
    /**
     * In access order, so the first entry is the least recently used one: every get or set of a key
     * moves it to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * The loader and the updater pass a null listener, so their evictions delete files without a
     * report.
     */
    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * On a key with no entry, item() first creates one as READY without telling the listener, then
     * changeStatus reports only the new status.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, item(key), status);
    }

    /**
     * Null when there is no entry.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress is set before the listener runs, and both happen under one lock, so a listener that
     * reads the item sees both values.
     */
    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        final CacheItem item = item(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // This lookup, like every get on the access-ordered map, moves the key to the end, so
        // reading an entry also keeps it from eviction.
        final CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized String getTempPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /**
     * The file is recorded as saved, so its download ended; setSaved(false) ends that.
     */
    public synchronized boolean isReady(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * The entry's status was DOWNLOADED at some time in this map, whatever it is now.
     */
    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Needs no Context, because the updater records downloads without one.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "lagu_minang_viral").getAbsolutePath();
    }

    /**
     * A random name, so every call gives a new path, and a new download never writes over the file
     * of another key.
     */
    public synchronized String createTempPath(String key) {
        final String tempPath = new File(getDirectory(), UUID.randomUUID().toString()).getAbsolutePath();
        // Recorded on the entry, creating it as READY if needed, so getTempPath returns the same
        // path later.
        item(key).tempPath = tempPath;
        return tempPath;
    }

    /**
     * Adds copies of the entries of other that this map lacks; its own entries win. The copies come
     * after the entries already here, so the size limit drops this map's least recently used
     * entries first.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> entries;
        // Copied under other's lock and then added under this one, so no thread holds both locks.
        synchronized (other) {
            // The LinkedHashMap copy constructor iterates rather than calling get, so other's
            // order is kept and left unchanged.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // containsKey does not count as an access, so this check leaves this map's order
                // as it was. Example with maxSize 3: this map has a and b, and other has b, c and
                // d. Then c is added, and d pushes out a, the eldest here.
                if (!items.containsKey(entry.getKey())) {
                    add(entry.getKey(), new CacheItem(entry.getValue()));
                }
            }
        }
    }

    /**
     * Writes every entry to the app's private file of that name as UTF-8 JSON, least recently used
     * first, so readFrom restores the order.
     */
    public synchronized void writeTo(Context context, String fileName) throws IOException {
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            final JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                final JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                // A null status is written as an empty string, which readFrom turns back into
                // null.
                json.put("status", item.status != null ? item.status.name() : "");
                json.put("progress", item.progress);
                json.put("path", item.path);
                json.put("tempPath", item.tempPath);
                json.put("saved", item.saved);
                json.put("downloaded", item.downloaded);
                entries.put(json);
            }
            final JSONObject root = new JSONObject();
            root.put("entries", entries);
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries that writeTo wrote to the app's private file of that name; an entry read
     * replaces one here with the same key. FileNotFoundException when there is no such file. The
     * whole content is parsed first, so content that is not a cache map throws IOException and
     * adds nothing.
     */
    public synchronized void readFrom(Context context, String fileName) throws IOException {
        final byte[] content = Playlist.PlaylistLoader.readAll(context.openFileInput(fileName));
        final List<String> keys = new ArrayList<>();
        final List<CacheItem> read = new ArrayList<>();
        try {
            final JSONArray entries = new JSONObject(new String(content, StandardCharsets.UTF_8))
                    .getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                final JSONObject json = entries.getJSONObject(i);
                final CacheItem item = new CacheItem();
                final String status = json.getString("status");
                // valueOf throws IllegalArgumentException on a name that is not a Status, and the
                // catch below turns that into IOException.
                item.status = status.length() > 0 ? CacheItem.Status.valueOf(status) : null;
                item.progress = json.getInt("progress");
                item.path = json.getString("path");
                item.tempPath = json.getString("tempPath");
                item.saved = json.getBoolean("saved");
                item.downloaded = json.getBoolean("downloaded");
                keys.add(json.getString("key"));
                read.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map", e);
        }
        // Added in file order, so the first saved entry ends up least recently used again, and
        // entries beyond maxSize evict as they come in. Example with maxSize 2 and a file of a, b,
        // c: adding c evicts a and deletes a's file if it is on disk.
        for (int i = 0; i < keys.size(); i++) {
            add(keys.get(i), read.get(i));
        }
    }

    /**
     * Setting anything on a new key goes through here, so the entry is created first.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A new entry starts READY, but no listener hears of it; only changeStatus reports.
            item.status = CacheItem.Status.READY;
            add(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        item.status = status;
        if (status == CacheItem.Status.DOWNLOADED) {
            // No setter here clears the flag, so a later status change leaves isDownloaded true.
            item.downloaded = true;
        }
        // Read once into a local so a concurrent change of the volatile field cannot make it null
        // between the check and the call. The listener runs on the calling thread while this map's
        // lock is held.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * One entry more than maxSize drops the least recently used one. Its file, if one is on disk,
     * is deleted on the caller's thread and the result goes to deleteListener; an entry with no file
     * is dropped without a word.
     */
    private void add(String key, CacheItem item) {
        // A put on a key that is already present replaces the item and moves it to the end without
        // growing the map, so nothing is evicted then.
        items.put(key, item);
        if (items.size() > maxSize) {
            final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            final String eldestKey = eldest.getKey();
            final String path = eldest.getValue().path;
            // The eldest is removed before its file is deleted, so a failed delete still drops the
            // entry.
            iterator.remove();
            if (path != null && path.length() > 0 && new File(path).exists()) {
                final boolean success = new File(path).delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(eldestKey, path, success);
                }
            }
        }
    }
}
