/*
 * A mutable record of one cached download: its status, progress, the final and temporary file
 * paths, and two flags. The copy constructor copies each field in turn, and empty() builds the "no
 * entry" value. Both constructors are package-private, so only code in this package creates
 * entries.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * One entry of an AudioCacheMap. The map hands out copies, so changing one leaves the map as it
 * was.
 */
public class CacheItem {

    /**
     * The names go out in the STATUS_CHANGE broadcast and into the cache files, so renaming a
     * constant changes what listeners receive and breaks reading files written before.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /** Null only in empty(); a new entry starts READY. */
    public Status status;
    public int progress;
    /**
     * Paths start as empty strings rather than null, so a new or empty() entry can be read without
     * a null check.
     */
    public String path = "";
    public String tempPath = "";
    /** The file at path is complete, so the entry is ready to play. */
    public boolean saved;
    /** The download ended at some time in the map that holds the entry. */
    public boolean downloaded;

    CacheItem() {
    }

    /**
     * Every field is a primitive, an enum constant or an immutable String, so this field-by-field
     * copy shares nothing that can change.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        progress = other.progress;
        path = other.path;
        tempPath = other.tempPath;
        saved = other.saved;
        downloaded = other.downloaded;
    }

    /**
     * Stands for "no entry": no status, no paths. A new object each time, so a caller that changes
     * it changes no other.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
