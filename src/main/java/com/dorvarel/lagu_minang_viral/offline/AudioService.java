/*
 * Holds the most recent playlist handed over by the playlist managers, in one static field.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * The player's side of the playlist managers: they hand over each playlist they load or expand,
 * and the player plays from the last one handed over.
 */
public final class AudioService {

    /** Static because the managers call the hooks without a reference to the player. */
    private static Playlist playlist;

    /**
     * Loading and expanding both just replace the reference, so the last call wins.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
