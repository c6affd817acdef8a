/*
 * Resolves an AudioItem's location to a TrackInfo on a background thread, then reports on the main
 * thread through TrackListener. doInBackground passes a failure's message and code to
 * onPostExecute through fields set by fail, and a null result is what tells onPostExecute to read
 * them. Because that state lives on the task, each instance serves a single execute.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Finds where an item's track can be read from, off the main thread, and reports to its listener
 * on the main thread. Run it with execute(item).
 */
public class TrackInfoLoader extends AsyncTask<AudioItem, Void, TrackInfo> {

    /**
     * Receives the result on the main thread.
     */
    public interface TrackListener {

        /**
         * @param trackInfo null when the load failed, after onError
         */
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String message, int code);
    }

    /** Nothing is at the item's location. */
    static final int ERROR_NOT_FOUND = -1;
    /** Something is at the item's location, but it cannot be read. */
    static final int ERROR_UNREADABLE = -3;

    private final TrackListener listener;
    private String errorMessage;
    private int errorCode;

    public TrackInfoLoader(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AudioItem... items) {
        // Only the first item passed to execute is looked at; any further items are ignored.
        final String location = items[0].location;
        // A null or empty location counts as not found, and no file lookup is made.
        if (location == null || "".equals(location)) {
            return fail("The track has no location", ERROR_NOT_FOUND);
        }
        // A track at an http location is played from the network: there is no local file to read.
        if (location.startsWith("http://") || location.startsWith("https://")) {
            return new TrackInfo(null);
        }
        // Any other location is taken as a file path. exists is checked before canRead, so a
        // missing file reports ERROR_NOT_FOUND rather than ERROR_UNREADABLE.
        final File file = new File(location);
        if (!file.exists()) {
            return fail("No file at " + location, ERROR_NOT_FOUND);
        }
        if (!file.canRead()) {
            return fail("Cannot read " + location, ERROR_UNREADABLE);
        }
        return new TrackInfo(file);
    }

    /**
     * A failed load still ends with onTrackInfo(null), after onError, so the listener always
     * learns that the load is over.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo == null) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onTrackInfo(trackInfo);
    }

    private TrackInfo fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }
}
