/*
 * Receives the metadata result for one queue item and turns it into the owner's track-info dialog.
 * It closes the loading dialog and clears the owner's loading task. It then copies the item's
 * title and location, plus the tags, into the owner's info fields and builds the message from
 * them. Finally it removes any earlier track-info dialog before showing a new one.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * Fills the owner's info fields for one item and shows the track-info dialog once the metadata
 * arrives.
 */
final class TrackMetadataListener implements MetadataCallback {

    final Audioplayer_1596865389_708e38d3ac owner;

    final AudioItem item;

    TrackMetadataListener(Audioplayer_1596865389_708e38d3ac playlistDetailActivity,
            AudioItem queueItem) {
        owner = playlistDetailActivity;
        item = queueItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(Audioplayer_1596865389_708e38d3ac.DIALOG_LOADING_TRACK_INFO);
        Audioplayer_1596865389_708e38d3ac.clearLoadingTask(owner);
        owner.infoTitle = item.title;
        // Null metadata blanks artist, album and year so values from an earlier item do not
        // remain.
        if (trackMetadata != null) {
            owner.infoArtist = trackMetadata.artist;
            owner.infoAlbum = trackMetadata.album;
            owner.infoYear = trackMetadata.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment field is always blanked, because nothing here fills it from the metadata.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1596865389_708e38d3ac.buildTrackInfoMessage(owner);
        // The fields and this flag are set before the track-info dialog is shown, as it reads them.
        owner.showingTrackInfo = true;
        Audioplayer_1596865389_708e38d3ac.removeTrackInfoDialog(owner);
        owner.showDialog(Audioplayer_1596865389_708e38d3ac.DIALOG_TRACK_INFO);
    }
}
