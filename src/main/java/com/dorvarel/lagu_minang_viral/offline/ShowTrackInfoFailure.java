/*
 * A Runnable for when reading track info fails: it removes the owner's loading dialog and shows a
 * long toast saying the track info could not be found.
 */
package com.dorvarel.lagu_minang_viral.offline;

import android.widget.Toast;

import com.dorvarel.lagu_minang_viral.R;

final class ShowTrackInfoFailure implements Runnable {

    final Audioplayer_1596865389_708e38d3ac owner;

    ShowTrackInfoFailure(
            Audioplayer_1596865389_708e38d3ac playlistDetailActivity) {
        owner = playlistDetailActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1596865389_708e38d3ac.DIALOG_LOADING_TRACK_INFO);
        // The loading dialog is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
