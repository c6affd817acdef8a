/*
 * Tests the activity's playlist screen by running it with its services until everything settles.
 * start builds the activity through create, start and resume, then lets Host finish the loads,
 * saves and broadcasts the screen triggers. list, titles and tap read the screen through the
 * grid's children and the latest dialog. The manager's playlist and the broadcast manager
 * singleton are reset around every test, so each start begins from the saved file alone.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvarel.lagu_minang_viral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The LocalBroadcastManager singleton outlives a test: a fresh one drops the receivers of
     * earlier screens, which would expand the playlist once more.
     */
    @Before
    @After
    public void reset() {
        Audioplayer_1596865389_708e38d3ac_PlaylistManager.setCurrentPlaylist(null);
        // With the field null, the next getInstance builds a new manager that has no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static Audioplayer_1596865389_708e38d3ac start() {
        final Audioplayer_1596865389_708e38d3ac activity = Robolectric.buildActivity(Audioplayer_1596865389_708e38d3ac.class).setup().get();
        Host.run();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        // Assumes the grid is the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> titles(Activity activity) {
        final List<String> titles = new ArrayList<>();
        // Counts only children that are laid out, and reads each one as a TextView.
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            titles.add(((TextView) list(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps track i and returns the message of the dialog then showing, or null. */
    private static String tap(Activity activity, int i) {
        list(activity).getChildAt(i).performClick();
        Host.run();
        // The latest dialog may be left over from an earlier tap, so isShowing decides; if no
        // dialog was ever shown, this throws.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void firstRunSavesThePlaceholderPlaylistAndTheNextStartLoadsIt() {
        final List<String> placeholder = Arrays.asList("Track One", "Track Two", "Track Three");
        // On the first start there is no saved file, so the three placeholder tracks show and are
        // written to PLAYLIST_FILE_NAME.
        assertEquals(placeholder, titles(start()));
        assertTrue(new File(context.getFilesDir(), Audioplayer_1596865389_708e38d3ac.PLAYLIST_FILE_NAME).exists());

        // Clearing the playlist makes the second start load the file, which leaves the status
        // FRESH.
        Audioplayer_1596865389_708e38d3ac_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(placeholder, titles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1596865389_708e38d3ac_PlaylistManager.getStatus(context));
    }

    @Test
    public void tappingATrackShowsItsInfoOrTheFailureToast() throws Exception {
        final File song = new File(context.getFilesDir(), "song.mp3");
        assertTrue(song.createNewFile());
        // The shadow retriever returns this metadata only for this exact path.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_ARTIST, "Elly Kasim");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_ALBUM, "Minang");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_YEAR, "1975");
        final Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("Local", song.getPath(), null, null));
        playlist.tracks.add(new AudioItem("Remote", "http://example.com/remote.mp3", null, null));
        playlist.tracks.add(new AudioItem("Missing", song.getPath() + ".gone", null, null));
        // Saves straight to the file the screen loads on start.
        new Playlist.PlaylistLoader(playlist).save(context, Audioplayer_1596865389_708e38d3ac.PLAYLIST_FILE_NAME);
        final Audioplayer_1596865389_708e38d3ac activity = start();

        assertEquals("Title: Local\nArtist: Elly Kasim\nAlbum: Minang\nYear: 1975\nLocation: " + song.getPath(), tap(activity, 0));
        // No metadata is registered for the URL, so only the title and location lines appear.
        assertEquals("Title: Remote\nLocation: http://example.com/remote.mp3", tap(activity, 1));

        // The third track's file does not exist, so getting its info fails.
        list(activity).getChildAt(2).performClick();
        Host.run();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(Audioplayer_1596865389_708e38d3ac.DIALOG_LOADING_TRACK_INFO));
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failure is also kept on the activity.
        assertNotNull(activity.trackInfoError);
    }

    /** The list of a large screen in landscape is wider than the screen in portrait. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void onALargeScreenOnlyLandscapeGetsMoreColumns() {
        // On an extra-large screen in landscape the grid has 3 columns.
        assertEquals(3, ((GridLayoutManager) list(start()).getLayoutManager()).getSpanCount());
        // The new qualifiers apply only to activities built afterwards, so the next start reads
        // portrait and gets SPAN_COUNT columns.
        RuntimeEnvironment.setQualifiers("xlarge-port");
        assertEquals(Audioplayer_1596865389_708e38d3ac.SPAN_COUNT, ((GridLayoutManager) list(start()).getLayoutManager()).getSpanCount());
    }
}
