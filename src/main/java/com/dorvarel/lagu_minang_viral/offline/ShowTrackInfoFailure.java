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
        owner.removeDialog(3);
        // Dialog 3 is removed before the message appears. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
