/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome to in-app listeners through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static status queries can answer from any context while work runs. A loaded or expanded playlist
 * is kept in a static field that the expand and save actions read. Those actions therefore only
 * have a playlist to work on after a successful load, expand or setCurrentPlaylist call. Cancel
 * requests skip the worker queue: onStartCommand sets a flag and cancels the active loader or
 * expander at once.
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

public class Audioplayer_1596865389_708e38d3ac_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.acmeapps.lagu_minang_viral.offline.Audioplayer_1596865389_708e38d3ac.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.acmeapps.lagu_minang_viral.offline.PlaylistManager.";

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Actions of the local broadcasts sent back to listeners; error broadcasts carry EXTRA_STATUS
     * so receivers can tell loading, expanding and saving failures apart.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Maximum allowed age of the stored playlist; zero or less turns the staleness check off, and
     * a load intent without this extra uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the last status under PREF_KEY_STATUS; unlike the status
     * field, it outlives this service instance.
     */
    private static final String PREFERENCES_NAME = "com.acmeapps.lagu_minang_viral.offline.Audioplayer_1596865389_708e38d3ac.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Playlist most recently loaded or expanded, shared with the rest of the app. */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The loader or expander in use, kept so that a cancel or onDestroy on another thread can stop
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1596865389_708e38d3ac_PlaylistManager() {
        super(Audioplayer_1596865389_708e38d3ac_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a max age of 0, which disables the staleness check in
     * loadPlaylist so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent startIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596865389_708e38d3ac_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, fileName);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    /**
     * Reads the persisted status rather than a live field, so callers without a service instance
     * see the last value written by setStatus; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading too, so callers waiting on a load also wait while tracks are
     * being added.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Updates the in-memory status and persists it, so the static queries see the change as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so a getStatus call from another
                // component reads the new value straight away.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone so the write is not cut short; a pending or
        // running expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order, so load, expand and
     * save never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than one day counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // A cancel that arrived during the load wins over its result, even when a playlist
                // was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent so receivers can fetch it with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
                // left; with none it fails with ERROR_EXPANDING and no id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so with the flag set savePlaylist later
                    // gets null and reports ERROR_SAVING; only an empty name skips the save.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and tracks, and
                            // its other metadata is copied across before the resource arrays are
                            // appended.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.editedLocally = playlist.editedLocally;
                            this.expander.centralFilePath = playlist.centralFilePath;
                            this.expander.title = playlist.title;
                            this.expander.creationDate = playlist.creationDate;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Checked after building, so a cancel during addTracks discards the result and
                    // reports CANCELLED_EXPANDING with the old playlist's id.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service learns of the new playlist before broadcast receivers
                        // do.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            // Saving runs in this same worker step, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
                // is none.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while another
     * request is still being handled instead of waiting its turn. onHandleIntent reads the flag
     * and the loader or expander state after its blocking work returns, and stopSelf then stops
     * the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opens, is fresh enough and loads; every other path
     * returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open, so the time spent opening does not count toward the age.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, fileName);
            // Returns null; the caller's cancellation check or ERROR_LOADING reports it.
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Both cancel and failure stop here, before the age check and the load.
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            final long age = currentTimeMillis - loader.timestamp;
            // A timestamp in the future, giving a negative age, also counts as stale. Example:
            // with a one-day limit of 86,400,000 ms, a file stamped two days earlier has age
            // 172,800,000 and returns STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the caller broadcasts the result.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the loader field; because the status is SAVING
     * while it writes, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
