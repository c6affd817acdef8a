/*
 * Holds one track's title, location, description and track type, fixed at construction.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * One queue item of a playlist. Expansion fills all four fields from the playlist's string
 * arrays.
 */
public class AudioItem {

    public final String title;
    /** A local file path or an http URL. */
    public final String location;
    public final String description;
    public final String trackType;

    /**
     * Every field is final, so nothing changes an item after it is built.
     */
    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
