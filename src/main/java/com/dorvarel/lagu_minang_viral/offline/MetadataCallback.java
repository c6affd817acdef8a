package com.dorvarel.lagu_minang_viral.offline;

/**
 * Receives the metadata read by TrackInfo.loadMetadata, on the main thread.
 */
public interface MetadataCallback {

    /**
     * @param trackMetadata null when the file has no artist, album or year, or cannot be read
     */
    void onMetadata(TrackMetadata trackMetadata);
}
