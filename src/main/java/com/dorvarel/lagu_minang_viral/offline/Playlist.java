/*
 * Holds a playlist's fields and tracks, and two helpers that work on it from worker threads.
 * PlaylistLoader turns a playlist into one JSON object in a private file and back. It tracks its
 * progress in a volatile state that the main thread may set to CANCELLED at any time; start and
 * finish only move the state forward from PENDING and RUNNING, so a cancel is never overwritten.
 * PlaylistExpander holds fields and a copy of a track list, appends rows from parallel string
 * arrays, and build makes a new Playlist from it.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, read and written by PlaylistLoader and extended by PlaylistExpander.
 */
public class Playlist {

    /**
     * These keys are the file format: renaming one makes files written earlier fail to load or
     * lose that field.
     */
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CENTRAL_FILE_PATH = "centralFilePath";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_EDITED_LOCALLY = "editedLocally";
    private static final String KEY_CREATION_DATE = "creationDate";
    private static final String KEY_TRACKS = "tracks";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_TRACK_TYPE = "trackType";

    public String id;
    public String title;
    public String centralFilePath;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    /**
     * Never null after construction, since both the constructor and fromJson fill a new list.
     */
    public List<AudioItem> tracks;
    public boolean editedLocally;
    public long creationDate;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.tracks = new ArrayList<>();
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The file is one
     * JSON object holding the save time, the playlist's fields and its tracks.
     */
    public static class PlaylistLoader {

        /**
         * PlaylistExpander reuses these states for its own progress.
         */
        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /** Volatile because the managers set CANCELLED on the main thread while a worker reads. */
        public volatile State state = State.PENDING;
        /** Save time of the playlist read by open, or written by save, in epoch milliseconds. */
        public long timestamp;

        /**
         * Set by the save constructor, or by open only when parsing fully succeeds; a failed open
         * leaves it as it was.
         */
        private Playlist playlist;

        /** For reading: open, then load. */
        public PlaylistLoader() {
        }

        /** For writing the given playlist with save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException (through openFileInput) and a read error
         * IOException. Content that is not a playlist does not throw: it only marks the loader
         * FAILED, so the caller's isFailed check decides.
         */
        public void open(Context context, String fileName) throws IOException {
            start();
            final byte[] content;
            try {
                // openFileInput reads from the app's private files directory, and readAll closes
                // the stream even when a read fails.
                content = readAll(context.openFileInput(fileName));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(new String(content, StandardCharsets.UTF_8));
                // A file without a timestamp throws here. Because the playlist and timestamp are
                // assigned only after both reads succeed, a bad file leaves both fields untouched.
                final long savedAt = json.getLong(KEY_TIMESTAMP);
                playlist = fromJson(json);
                timestamp = savedAt;
                // If the main thread cancelled during the read, the playlist is still stored but
                // the state stays CANCELLED, and the caller decides from that.
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** The playlist read by open; null before open or when it failed. */
        public Playlist load(Context context) {
            return playlist;
        }

        /** Stamps the file with the current time, which a later open reads back as timestamp. */
        public void save(Context context, String fileName) throws IOException {
            start();
            try {
                final long savedAt = System.currentTimeMillis();
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched rather than truncated.
                final JSONObject json = toJson(playlist);
                json.put(KEY_TIMESTAMP, savedAt);
                // MODE_PRIVATE replaces an existing file of that name instead of appending.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // timestamp changes only after the write and close succeeded.
                timestamp = savedAt;
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapping the exception means callers handle a single exception type, with the
                // loader already marked FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** Only from PENDING, so a CANCELLED set on the main thread before the start is kept. */
        private void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        /** Only from RUNNING, so a CANCELLED set on the main thread meanwhile is kept. */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** Reads the whole stream and closes it; AudioCacheMap reads its files through it too. */
        static byte[] readAll(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        }

        /** Null strings are left out of the file (put removes the key) and read back as null. */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put(KEY_ID, playlist.id);
            json.put(KEY_TITLE, playlist.title);
            json.put(KEY_CENTRAL_FILE_PATH, playlist.centralFilePath);
            json.put(KEY_DESCRIPTION, playlist.description);
            json.put(KEY_AUTHOR, playlist.author);
            json.put(KEY_IMAGE_URL, playlist.imageUrl);
            json.put(KEY_CATEGORY, playlist.category);
            json.put(KEY_EDITED_LOCALLY, playlist.editedLocally);
            json.put(KEY_CREATION_DATE, playlist.creationDate);
            final JSONArray tracks = new JSONArray();
            // Only these four fields of each track are written, so they are all a track gets back
            // from fromJson.
            for (AudioItem item : playlist.tracks) {
                final JSONObject track = new JSONObject();
                track.put(KEY_TITLE, item.title);
                track.put(KEY_LOCATION, item.location);
                track.put(KEY_DESCRIPTION, item.description);
                track.put(KEY_TRACK_TYPE, item.trackType);
                tracks.put(track);
            }
            json.put(KEY_TRACKS, tracks);
            return json;
        }

        /** Throws JSONException when a field that save always writes is missing or mistyped. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback turns a key missing from the file into null.
            final Playlist playlist = new Playlist(json.optString(KEY_ID, null), json.optString(KEY_TITLE, null));
            playlist.centralFilePath = json.optString(KEY_CENTRAL_FILE_PATH, null);
            playlist.description = json.optString(KEY_DESCRIPTION, null);
            playlist.author = json.optString(KEY_AUTHOR, null);
            playlist.imageUrl = json.optString(KEY_IMAGE_URL, null);
            playlist.category = json.optString(KEY_CATEGORY, null);
            // getBoolean, getLong and getJSONArray throw for a missing key, which open turns into
            // FAILED; an empty tracks array gives an empty list.
            playlist.editedLocally = json.getBoolean(KEY_EDITED_LOCALLY);
            playlist.creationDate = json.getLong(KEY_CREATION_DATE);
            final JSONArray tracks = json.getJSONArray(KEY_TRACKS);
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString(KEY_TITLE, null),
                        track.optString(KEY_LOCATION, null), track.optString(KEY_DESCRIPTION, null),
                        track.optString(KEY_TRACK_TYPE, null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a new playlist from a starting one plus tracks from string arrays. The managers copy
     * the source playlist's fields onto it before build.
     */
    public static class PlaylistExpander {

        public boolean editedLocally;
        public String centralFilePath;
        public String title;
        public long creationDate;
        public String description;
        public String author;
        public String imageUrl;
        public String category;

        private final String id;
        private final List<AudioItem> tracks;
        /** Volatile because cancel comes from the main thread while addTracks runs on a worker. */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /** Copies the tracks, so the source playlist is left as it was. */
        public PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            // Copying the list means later addTracks calls never change the list the source
            // playlist holds.
            this.tracks = new ArrayList<>(tracks);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            this.tracks = new ArrayList<>();
        }

        /**
         * Row i of the four arrays gives one track; files sets the row count. A cancel stops it
         * before the next row.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before the call is kept, and the
            // loop below adds nothing.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // Precondition: titles, descriptions and trackTypes are at least as long as files, or
            // indexing throws. Rows added before a cancel stay and go into build.
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop leaves the state CANCELLED instead of DONE.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(id, title);
            playlist.editedLocally = editedLocally;
            playlist.centralFilePath = centralFilePath;
            playlist.creationDate = creationDate;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            // build copies the track references into the new playlist's own list, so a later
            // addTracks does not change a playlist already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // cancel overwrites any state, DONE included, so isCancelled reports true even after
            // addTracks finished.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
