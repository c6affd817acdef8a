/*
 * Tests two playlist managers through the intents that start them and the local broadcasts they
 * send back. Before each test, both managers' current playlists are cleared, and one receiver is
 * registered that collects every result broadcast of either manager in arrival order. run starts
 * the given intents, lets Host deliver and settle them, and returns the last broadcast. The tests
 * cover a save and load round trip, load failures, staleness checked against a max age,
 * cancellation ordering, expansion from resource arrays, expanding and then saving, and the
 * preconditions for a save.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static com.dorvarel.lagu_minang_viral.offline.Audioplayer_1596865389_708e38d3ac_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_minang_viral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both managers' jobs; the names the managers keep private are spelled out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the first manager: requests append "action.", results append "broadcast.";
     * AX is the prefix of its extra names.
     */
    private static final String A = "com.acmeapps.lagu_minang_viral.offline.Audioplayer_1596865389_708e38d3ac.PlaylistManager.";
    private static final String AX = "com.acmeapps.lagu_minang_viral.offline.PlaylistManager.extra.";
    /**
     * The same pair of prefixes for the second manager; its actions and extras use a separate
     * namespace.
     */
    private static final String B = "com.example.lagu_minang_viral.offline.Audioplayer_1596865389_39002142ce.PlaylistManager.";
    private static final String BX = "com.example.lagu_minang_viral.offline.PlaylistManager.extra.";

    private Application app;
    /**
     * Filled by the receiver across the whole test; run reads only its last element, so a run that
     * broadcasts nothing returns an earlier broadcast, or throws if none exists.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlists are set through static methods and so outlive a test; clearing
        // them keeps the tests independent.
        setCurrentPlaylist(null);
        setB(null);
        final IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category still match; intents with no category
        // match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(A + "broadcast." + name);
            filter.addAction(B + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveThenLoadReadsThePlaylistBack() {
        final Playlist playlist = new Playlist("p1", "Hits");
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "first", "audio"));
        setCurrentPlaylist(playlist);
        assertEquals(A + "broadcast.PLAYLIST_SAVED", run(a("SAVE", "hits.json")).getAction());
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        // Clearing the playlist before the load proves that what follows is read from the file.
        setCurrentPlaylist(null);

        final Intent loaded = run(createLoadIntent(app, "hits.json"));
        assertEquals(Arrays.asList(A + "broadcast.PLAYLIST_LOADED", "hits.json", "p1"), Arrays.asList(loaded.getAction(),
                loaded.getStringExtra(AX + "FILENAME"), loaded.getStringExtra(AX + "PLAYLIST_ID")));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        final Playlist read = getCurrentPlaylist();
        final AudioItem item = read.tracks.get(0);
        assertEquals(Arrays.asList("Hits", 1, "One", "http://127.0.0.1/1.mp3", "first", "audio"), Arrays.asList(
                read.title, read.tracks.size(), item.title, item.location, item.description, item.trackType));
    }

    @Test
    public void loadWithoutAPlaylistReportsWhy() throws Exception {
        // A missing file reports NOT_FOUND, while an empty file name reports ERROR_LOADING.
        assertNotLoaded("NOT_FOUND", run(createLoadIntent(app, "none.json")));
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, "")).getStringExtra(AX + "STATUS"));
        // Content that is not a playlist fails the loader without throwing.
        final OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("<playlist/>".getBytes("UTF-8"));
        out.close();
        assertNotLoaded("ERROR_LOADING", run(createLoadIntent(app, "bad.json")));
        assertFalse(isLoading(app));
        assertNull(getCurrentPlaylist());
        // The second manager fails on the same bad file and leaves its own loading flag clear.
        assertEquals("ERROR_LOADING", run(Audioplayer_1596865389_39002142ce_PlaylistManager.createLoadIntent(app, "bad.json"))
                .getStringExtra(BX + "STATUS"));
        assertFalse(Audioplayer_1596865389_39002142ce_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadOlderThanTheMaxAgeIsStale() throws Exception {
        saveA("hits.json");
        // Sleeping 20 ms makes the saved file older than the 10 ms max age below, while the 60000
        // ms max age that follows still accepts it.
        Thread.sleep(20);
        assertNotLoaded("STALE", run(a("LOAD", "hits.json").putExtra(AX + "MAX_AGE_MILLISECS", 10L)));
        run(a("LOAD", "hits.json").putExtra(AX + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void cancelWinsOverALoadedPlaylist() {
        saveA("hits.json");
        // Both intents are started before Host runs, so CANCEL reaches the service first; the
        // LOAD's broadcast, the last one, then reports CANCELLED_LOADING, and no playlist is set.
        assertEquals("CANCELLED_LOADING", run(a("CANCEL", null), createLoadIntent(app, "hits.json")).getStringExtra(AX + "STATUS"));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArraysToACopyOfTheTracks() {
        // With no current playlist, which setUp cleared, EXPAND fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(arrays(a("EXPAND", null), AX)).getStringExtra(AX + "STATUS"));
        final Playlist source = new Playlist("p1", "Hits");
        source.tracks.add(new AudioItem("One", "1.mp3", "first", "audio"));
        setCurrentPlaylist(source);
        assertEquals("p1", run(arrays(a("EXPAND", null), AX)).getStringExtra(AX + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, getStatus(app));
        final List<AudioItem> tracks = getCurrentPlaylist().tracks;
        final String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // Expanding appends one track per entry of playlist_files after the existing track, so
        // with 3 files there are 4 tracks and track 1 is files[0], while the source still has 1
        // track.
        assertEquals(Arrays.asList(1 + files.length, files[0], 1), Arrays.asList(tracks.size(), tracks.get(1).location, source.tracks.size()));
        // The service's static playlist field is the same object the manager now holds.
        assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void expandSavesAfterwardsWhenAsked() {
        final Playlist source = new Playlist("p2", "Mix");
        source.description = "Minang";
        setB(source);
        run(arrays(b("EXPAND", "mix.json"), BX).putExtra(BX + "SAVE_AFTER_EXPANDING", true));
        // received.get(0) is the first broadcast of the run, the expansion's, which comes before
        // the save's.
        assertEquals(B + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1596865389_39002142ce_PlaylistManager.getStatus(app));
        assertSame(Audioplayer_1596865389_39002142ce_PlaylistManager.getCurrentPlaylist(),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        setB(null);
        // The playlist is reloaded from mix.json after clearing, to check what the save wrote.
        run(Audioplayer_1596865389_39002142ce_PlaylistManager.createLoadIntent(app, "mix.json"));
        final Playlist read = Audioplayer_1596865389_39002142ce_PlaylistManager.getCurrentPlaylist();
        // The source had no tracks, so track i takes playlist_titles[i] and track 1 shows the
        // second title.
        assertEquals(Arrays.asList("Mix", "Minang", app.getResources().getStringArray(R.array.playlist_titles)[1]),
                Arrays.asList(read.title, read.description, read.tracks.get(1).title));
    }

    @Test
    public void saveNeedsAPlaylistAndAName() {
        // A save with no current playlist fails, and so does a save with a playlist but a null
        // file name.
        assertEquals("ERROR_SAVING", run(b("SAVE", "mix.json")).getStringExtra(BX + "STATUS"));
        setB(new Playlist("p2", "Mix"));
        assertEquals("ERROR_SAVING", run(b("SAVE", null)).getStringExtra(BX + "STATUS"));
    }

    @Test
    public void cancelStopsLaterExpansions() {
        final Playlist playlist = new Playlist("p2", "Mix");
        setB(playlist);
        // CANCEL is delivered before EXPAND, so the expansion reports CANCELLED_EXPANDING and the
        // manager still holds an equal playlist.
        assertEquals("CANCELLED_EXPANDING", run(b("CANCEL", null), arrays(b("EXPAND", null), BX)).getStringExtra(BX + "STATUS"));
        assertEquals(playlist, Audioplayer_1596865389_39002142ce_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Builds an explicit intent to the first manager's class; a null file name is still put as an
     * extra whose value is null.
     */
    private Intent a(String action, String fileName) {
        return new Intent(A + "action." + action, null, app, Audioplayer_1596865389_708e38d3ac_PlaylistManager.class)
                .putExtra(AX + "FILENAME", fileName);
    }

    private Intent b(String action, String fileName) {
        return new Intent(B + "action." + action, null, app, Audioplayer_1596865389_39002142ce_PlaylistManager.class)
                .putExtra(BX + "FILENAME", fileName);
    }

    private static void setB(Playlist playlist) {
        Audioplayer_1596865389_39002142ce_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Adds the four resource ids under the given extra prefix, so the same helper serves both
     * managers.
     */
    private static Intent arrays(Intent intent, String extras) {
        return intent.putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Delivers the intents as Android does; returns the last broadcast. */
    private Intent run(Intent... intents) {
        // All intents are started before Host runs, so they are delivered in this order within one
        // settle.
        for (Intent intent : intents) {
            app.startService(intent);
        }
        Host.run();
        return received.get(received.size() - 1);
    }

    /**
     * Writes a file holding an empty "p1" playlist, then clears the current playlist so that a
     * later load must read the file.
     */
    private void saveA(String fileName) {
        setCurrentPlaylist(new Playlist("p1", "Hits"));
        run(a("SAVE", fileName));
        setCurrentPlaylist(null);
    }

    /**
     * Checks the PLAYLIST_NOT_LOADED action and its STATUS extra together.
     */
    private static void assertNotLoaded(String status, Intent broadcast) {
        assertEquals(A + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(AX + "STATUS"));
    }
}
