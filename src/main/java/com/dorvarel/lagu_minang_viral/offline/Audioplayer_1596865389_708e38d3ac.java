/*
 * Shows the playlist as a grid of titles and shows a tapped track's info in a dialog. On create it
 * shows whatever playlist the manager holds, listens for the manager's local broadcasts, and asks
 * it to load playlist.json. LOADED or EXPANDED redraws the list from the manager's current
 * playlist. NOT_FOUND expands the bundled arrays and saves them to that file. A tap shows a
 * loading dialog and starts TrackInfoLoader. Its result comes to showTrackInfo, which shows a
 * failure, shows a title-only dialog, or starts a metadata load whose task replaces loadingTask.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvarel.lagu_minang_viral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist screen and the app's launcher: lists the playlist's tracks by title and shows a
 * track's info when it is tapped.
 */
public class Audioplayer_1596865389_708e38d3ac extends Activity {

    /** The app's private file that keeps the playlist from one start to the next. */
    static final String PLAYLIST_FILE_NAME = "playlist.json";
    /**
     * The id of the placeholder playlist that expandPlaylist creates.
     */
    private static final String PLAYLIST_ID = "lagu_minang_viral";
    /** Columns on a phone; on a large screen ColumnGridLayoutManager adds more as the list widens. */
    static final int SPAN_COUNT = 2;

    /**
     * Ids for the activity's managed dialogs, built by onCreateDialog the first time showDialog is
     * called with each id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Read by buildTrackInfoMessage; package-private so other classes of the package can reach
     * them.
     */
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Cleared when the track-info dialog is dismissed.
     */
    boolean showingTrackInfo;

    /** The track-info dialog's message, made from the info fields by buildTrackInfoMessage. */
    private String trackInfoMessage;
    /**
     * The task of the track info being loaded, from the tap until clearLoadingTask. A task still
     * running when the screen goes is cancelled, as its result would show a dialog on a destroyed
     * screen.
     */
    private AsyncTask<?, ?, ?> loadingTask;
    private TrackAdapter adapter;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);
        setContentView(list);
        // Shown at once, before the load replies; a null playlist shows an empty list.
        showPlaylist(Audioplayer_1596865389_708e38d3ac_PlaylistManager.getCurrentPlaylist());

        final String prefix = Audioplayer_1596865389_708e38d3ac_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its reply cannot arrive unheard; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1596865389_708e38d3ac_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (loadingTask != null) {
            // cancel(true) also interrupts a running task.
            loadingTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called only the first time an id is shown, so the message stays fixed until
        // removeTrackInfoDialog removes the dialog.
        if (id == DIALOG_TRACK_INFO) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(dismissed -> showingTrackInfo = false);
            return dialog;
        }
        if (id == DIALOG_LOADING_TRACK_INFO) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    void showPlaylist(Playlist playlist) {
        // The playlist's own list is used, not a copy, so later changes to it show only after
        // another notify.
        adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        adapter.notifyDataSetChanged();
    }

    /**
     * The first run has no playlist file: the placeholder playlist of the bundled arrays is
     * expanded into an empty playlist and saved, so the next start loads it.
     */
    void expandPlaylist() {
        // The placeholder becomes the current playlist before the expansion service is started.
        Audioplayer_1596865389_708e38d3ac_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        final Intent intent = new Intent(Audioplayer_1596865389_708e38d3ac_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1596865389_708e38d3ac_PlaylistManager.class);
        // Resource ids of the four string arrays from which the expansion reads each track's
        // fields.
        intent.putExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Saved under PLAYLIST_FILE_NAME, the file onCreate loads, so the next start finds it and
        // does not expand again.
        intent.putExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        startService(intent);
    }

    void onTrackClicked(AudioItem item) {
        showDialog(DIALOG_LOADING_TRACK_INFO);
        // Kept in loadingTask so that onDestroy can cancel it.
        loadingTask = new TrackInfoLoader(new TrackInfoListener(this, item)).execute(item);
    }

    /**
     * Goes on from the track info: no track info means the load failed, and a track with no local
     * file has no metadata to read, so its dialog shows the title and location only.
     */
    static void showTrackInfo(Audioplayer_1596865389_708e38d3ac activity, AudioItem item, TrackInfo trackInfo) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so this may be called
        // from any thread.
        if (trackInfo == null) {
            activity.runOnUiThread(new ShowTrackInfoFailure(activity));
        } else if (trackInfo.file == null) {
            activity.runOnUiThread(new ShowTitleOnlyInfo(activity, item));
        } else {
            // The metadata load becomes the loadingTask, so onDestroy cancels it instead of the
            // finished info task.
            activity.loadingTask = trackInfo.loadMetadata(new TrackMetadataListener(activity, item));
        }
    }

    static void clearLoadingTask(Audioplayer_1596865389_708e38d3ac activity) {
        activity.loadingTask = null;
    }

    /**
     * One line for each info field, leaving out the empty ones, so a track with no metadata shows
     * only its title and location.
     */
    static void buildTrackInfoMessage(Audioplayer_1596865389_708e38d3ac activity) {
        // Example: title "Song" and location "/music/song.mp3", with the other fields empty, give
        // two lines joined by one newline, with no blank line.
        final StringBuilder message = new StringBuilder();
        activity.appendInfo(message, R.string.track_info_title, activity.infoTitle);
        activity.appendInfo(message, R.string.track_info_artist, activity.infoArtist);
        activity.appendInfo(message, R.string.track_info_album, activity.infoAlbum);
        activity.appendInfo(message, R.string.track_info_year, activity.infoYear);
        activity.appendInfo(message, R.string.track_info_comment, activity.infoComment);
        activity.appendInfo(message, R.string.track_info_location, activity.infoLocation);
        activity.trackInfoMessage = message.toString();
    }

    /**
     * The activity keeps a dialog that it built once: the track-info dialog of an earlier track is
     * removed so that showing it again builds it anew with the current message.
     */
    static void removeTrackInfoDialog(Audioplayer_1596865389_708e38d3ac activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    void appendInfo(StringBuilder message, int labelResId, String value) {
        // Null and empty values add nothing, and a newline goes only between lines, never before
        // the first.
        if (value != null && !"".equals(value)) {
            if (message.length() > 0) {
                message.append('\n');
            }
            // The label is a format string that takes the value, so getString fills it in.
            message.append(getString(labelResId, value));
        }
    }

    /**
     * Shows the playlist once the manager has loaded or expanded it, and expands the placeholder
     * playlist when there is no playlist file yet.
     */
    final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String prefix = Audioplayer_1596865389_708e38d3ac_PlaylistManager.getActionPrefix();
            final String action = intent.getAction();
            // Built from the manager's prefix, matching the actions the filter in onCreate was set
            // up with.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audioplayer_1596865389_708e38d3ac_PlaylistManager.getCurrentPlaylist());
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                final String status = intent.getStringExtra(Audioplayer_1596865389_708e38d3ac_PlaylistManager.EXTRA_STATUS);
                // Any other status leaves the list as it was.
                if (PlaylistStatus.NOT_FOUND.name().equals(status)) {
                    expandPlaylist();
                }
            }
        }
    }

    /**
     * One TextView for each track, showing its title; a tap loads the track's info.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        /**
         * Replaced whole by showPlaylist; starts empty so getItemCount works before any playlist
         * arrives.
         */
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            // 16 density-independent pixels converted to pixels; at a density of 2.0 the padding
            // is 32 pixels.
            final int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.titleView.setText(item.title);
            // Set on every bind, because a holder is reused for other positions and must open the
            // item it shows now.
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        TrackHolder(TextView view) {
            super(view);
            titleView = view;
        }
    }
}
