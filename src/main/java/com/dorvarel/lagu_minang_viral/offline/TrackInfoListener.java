/*
 * Relays a TrackInfoLoader result for one queue item to the owning
 * Audioplayer_1596865389_708e38d3ac. A result goes to its static showTrackInfo along with the
 * item, and the message of an unreadable or missing file is stored in the owner's trackInfoError.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * Passes the track info for one queue item on to its owner.
 */
final class TrackInfoListener implements TrackInfoLoader.TrackListener {

    final Audioplayer_1596865389_708e38d3ac owner;

    final AudioItem item;

    TrackInfoListener(Audioplayer_1596865389_708e38d3ac playlistDetailActivity,
            AudioItem queueItem) {
        owner = playlistDetailActivity;
        item = queueItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // On a failed load this also runs, with a null trackInfo, after onError has already stored
        // the message.
        Audioplayer_1596865389_708e38d3ac.showTrackInfo(owner, item, trackInfo);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only an unreadable or missing file records the message on the owner; any other error is
        // dropped.
        if (errorCode == TrackInfoLoader.ERROR_UNREADABLE || errorCode == TrackInfoLoader.ERROR_NOT_FOUND) {
            owner.trackInfoError = error;
        }
    }
}
