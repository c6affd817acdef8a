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
        Audioplayer_1596865389_708e38d3ac.showTrackInfo(owner, item, trackInfo);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 record the message on the owner; any other error is dropped.
        if (errorCode == -3 || errorCode == -1) {
            owner.trackInfoError = error;
        }
    }
}
