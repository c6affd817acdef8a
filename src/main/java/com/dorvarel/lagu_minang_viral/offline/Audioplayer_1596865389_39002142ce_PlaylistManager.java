/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. A load reads
 * a playlist file, checks its age and publishes it; an expand builds a fuller playlist from four
 * string-array resources and may then save it; a save writes the current playlist to a named file.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field that callers read through getCurrentPlaylist. Expand and save act on that field, so a load
 * or setCurrentPlaylist must come first. Each step records a PlaylistStatus in a volatile field
 * and in shared preferences, which the static status helpers read back.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands playlists in the background and saves playlists to files.
 */
public class Audioplayer_1596865389_39002142ce_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD           = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME        = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MS      = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE           = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND         = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID    = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID   = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID    = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID    = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the same key string as EXTRA_FILENAME, so a filename put under either constant is read
     * by both.
     */
    private static final String EXTRA_SAVE_FILENAME   = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL         = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED      = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR               = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.broadcast.ERROR";
    /**
     * Carries status.name(), so receivers see the PlaylistStatus in effect when the broadcast was
     * sent.
     */
    private static final String EXTRA_STATUS                  = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Names the preferences file that holds the persisted status; getPrefix returns it followed by
     * a dot.
     */
    private static final String SHARED_PREFERENCES = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager";
    private static final String PREF_STATUS        = "STATUS";

    private LocalBroadcastManager bm;

    /**
     * Static, so every instance of the service and every caller of getCurrentPlaylist and
     * setCurrentPlaylist shares one playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; the load and expand branches check it after their work to report a
     * cancelled result.
     */
    private volatile boolean cancelled;

    public Audioplayer_1596865389_39002142ce_PlaylistManager() {
        super("Audioplayer_1596865389_39002142ce_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends goes through this manager, so it stays within the
        // app's process.
        bm = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Passes a max age of zero, so a playlist loaded through this intent is never treated as
     * stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596865389_39002142ce_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                // A null filename leaves the filename extra out of the error broadcast, while an
                // empty one includes it.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after loadPlaylist returns, because a cancel can arrive on the main
                    // thread while the file is being read; any of the three signals counts.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        Intent nextIntent = new Intent();
                        nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        nextIntent.putExtra(EXTRA_STATUS, status.name());
                        nextIntent.putExtra(EXTRA_FILENAME, filename);
                        bm.sendBroadcast(nextIntent);
                    } else {
                        // Broadcast
                        Intent nextIntent = new Intent();
                        nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is assigned before bm.sendBroadcast is called, so any reader of
                        // getCurrentPlaylist already sees the new playlist.
                        currentPlaylist = playlist;
                        nextIntent.putExtra(EXTRA_FILENAME, filename);
                        nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        bm.sendBroadcast(nextIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the branch works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each ID defaults to 0 when the extra is missing; expandPlaylist passes these
                    // straight to getStringArray, so callers must supply real string-array IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                    // For example, an empty filename gives false whatever the flag says, while a
                    // null filename with the flag set gives true and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand
                    Playlist expandedPlaylist;
                    // A cancel that landed before this point skips the expansion entirely and
                    // falls into the cancelled case below.
                    if (cancelled) {
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descsResId, trackTypesResId);
                    }
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null == expandedPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast is
                        // sent, and currentPlaylist is replaced before receivers get it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast
                        Intent nextIntent = new Intent();
                        nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        nextIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        bm.sendBroadcast(nextIntent);
                        // Saving comes after bm.sendBroadcast, so the expanded intent goes out even if
                        // the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                // savePlaylist sets SAVING again and reports ERROR_SAVING itself when there is no
                // current playlist or no filename.
                String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // Save
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Action ignored
            }
        }
    }

    /**
     * Returns the loaded playlist, or null for a stale, missing, failed or cancelled file, with
     * the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can mark it cancelled while open or
        // load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before open, so the age compares the file's timestamp with when
            // the load began.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // For example, a timestamp of 1000, now of 5000 and max age of 3000 give an age of
                // 4000, which is stale; a timestamp later than now gives a negative age and is
                // stale too.
                if (maxAgeMs > 0 && (age < 0L || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException nfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Copies the source playlist's id, title, description, author, image URL and category onto a
     * new expander, adds tracks from the four arrays, and builds the result; returns null only
     * when there is no playlist or no Resources.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descsResId, final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // Expand
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.category = playlist.category;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Every path ends in exactly one broadcast: saved on success, or an error with ERROR_SAVING
     * for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (null != playlist && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field that held the load loader, so a later cancel or onDestroy acts on
            // this save loader instead.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a running
     * service; it gives UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (null != sp && sp.contains(PREF_STATUS)) {
            // The stored string must name a PlaylistStatus constant, since valueOf rejects any
            // other name.
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the in-memory field, used by broadcasts, and the persisted copy, used by the static
     * helpers, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Compares against the last persisted status only, so it reflects whatever step the worker
     * recorded most recently.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Filename and playlist id are added only when non-null; the load path passes a filename and
     * the expand path a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent nextIntent = new Intent();
        nextIntent.setAction(BROADCAST_ERROR);
        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nextIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            nextIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        bm.sendBroadcast(nextIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent nextIntent = new Intent();
        nextIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nextIntent.putExtra(EXTRA_FILENAME, filename);
        bm.sendBroadcast(nextIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a reader calling getStatus right after
     * sees the new value.
     */
    private void putStatus(final String key, PlaylistStatus status){
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sp != null)  {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives other code the preferences name plus a dot, usable as a prefix for related keys.
     */
    public static String getPrefix() {
        return SHARED_PREFERENCES+".";
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as the intent arrives, not after queued work, which is what
            // lets it interrupt a load or expand already in progress.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass and queued, and onHandleIntent
        // ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not marked cancelled; the expander
        // is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
