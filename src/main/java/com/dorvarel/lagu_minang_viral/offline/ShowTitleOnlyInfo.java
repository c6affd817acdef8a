/*
 * A Runnable run for a track that has no metadata to read. It closes the loading dialog, clears
 * the owner's loading task and old info dialog, and fills the owner's info fields. It then builds
 * the message from those fields and shows the track info dialog.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * Shows the info dialog with only the title and location; every other field is blank.
 */
final class ShowTitleOnlyInfo implements Runnable {

    final Audioplayer_1596865389_708e38d3ac owner;

    final AudioItem item;

    ShowTitleOnlyInfo(Audioplayer_1596865389_708e38d3ac playlistDetailActivity,
            AudioItem queueItem) {
        owner = playlistDetailActivity;
        item = queueItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1596865389_708e38d3ac.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1596865389_708e38d3ac.clearLoadingTask(owner);
        Audioplayer_1596865389_708e38d3ac.removeTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        // Blanking clears values left over from an item shown earlier.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        // The message is built only after all six fields are set, since buildTrackInfoMessage
        // reads them from the owner.
        owner.infoLocation = item.location;
        Audioplayer_1596865389_708e38d3ac.buildTrackInfoMessage(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1596865389_708e38d3ac.DIALOG_TRACK_INFO);
    }
}
