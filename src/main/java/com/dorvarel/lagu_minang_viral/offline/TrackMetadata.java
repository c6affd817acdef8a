/*
 * Immutable holder of the artist, album and year strings that TrackMetadataListener copies into
 * its owner.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * The tags read from a track's local file. A tag the file lacks is null.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
