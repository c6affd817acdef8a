/*
 * Holds an optional local file for a track and reads its artist, album and year. loadMetadata
 * starts a MetadataLoader, which opens the file with MediaMetadataRetriever in doInBackground and
 * passes the result, or null, to the callback in onPostExecute.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Where a track can be read from, as found by TrackInfoLoader.
 */
public class TrackInfo {

    /** The local file to read the metadata from; null for a track with none, as at an http location. */
    public final File file;

    TrackInfo(File file) {
        this.file = file;
    }

    /**
     * Reads the file's metadata off the main thread and hands it to the callback on the main
     * thread. Only for a track with a local file.
     */
    AsyncTask<File, Void, TrackMetadata> loadMetadata(MetadataCallback callback) {
        // The returned task lets a caller cancel it or check on it. Calling this with a null file
        // ends in a null result rather than a crash, through the catch below.
        return new MetadataLoader(callback).execute(file);
    }

    static final class MetadataLoader extends AsyncTask<File, Void, TrackMetadata> {

        private final MetadataCallback callback;

        MetadataLoader(MetadataCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackMetadata doInBackground(File... files) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A null file throws NullPointerException at getPath; it is a RuntimeException, so
                // it also yields null.
                retriever.setDataSource(files[0].getPath());
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // All three missing gives null instead of an empty object, so the callback sees
                // one case for "nothing to show".
                if (artist == null && album == null && year == null) {
                    return null;
                }
                return new TrackMetadata(artist, album, year);
            } catch (RuntimeException e) {
                // setDataSource throws IllegalArgumentException or RuntimeException for a file
                // that is no media it can parse: such a file has no metadata.
                return null;
            } finally {
                try {
                    // The retriever holds native resources, and the finally block frees them on
                    // every path, including both early returns.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackMetadata trackMetadata) {
            callback.onMetadata(trackMetadata);
        }
    }
}
