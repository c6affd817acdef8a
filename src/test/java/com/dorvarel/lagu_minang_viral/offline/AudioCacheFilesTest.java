/*
 * Exercises AudioCacheService's named cache files under Robolectric: saving, loading, selecting,
 * merging, recording a download meant for another file, and deleting merged or missing files.
 * Tests drive the service by direct calls or by intents built by command, and call Host.run before
 * checking. A local receiver turns every AudioCache reply into an entry in log, so the exact
 * sequence of replies can be compared. setUp first clears the LocalBroadcastManager singleton and
 * the static maps for a, b and c, so no state carries over between tests.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_minang_viral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService's cache-file jobs, through its saver, loader and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String P = "com.dorvarel.lagu_minang_viral.offline.";
    private static final String E = P + "extra.";
    private static final String K1 = "http://127.0.0.1/1";
    private static final String K2 = "http://127.0.0.1/2";
    private static final CacheItem.Status DONE = CacheItem.Status.DOWNLOADED;

    private Application app;
    private AudioCacheService service;
    /** AudioCache replies as "SAVED:name", "DOWNLOADED:key", "ERROR:null". */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        // Its singleton would keep the receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // putCacheMap(name, null) drops any map an earlier test left under that name in the static
        // registry.
        for (String name : new String[] {"a", "b", "c"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Replies name their file in FILENAME, except DOWNLOADED, which carries the key in
                // FROM_URI. An ERROR carrying neither extra is logged as ERROR:null.
                final String name = intent.hasExtra(E + "FILENAME")
                        ? intent.getStringExtra(E + "FILENAME") : intent.getStringExtra(E + "FROM_URI");
                // Only the suffix after the action's last dot is kept: AudioCache.broadcast.SAVED
                // with FILENAME a becomes SAVED:a.
                log.add(action.substring(action.lastIndexOf('.') + 1) + ":" + name);
            }
        }, filter);
        service = Host.service(AudioCacheService.class);
    }

    private Intent command(String action, String name) {
        // Every command sets ONLY_IF_CHANGED, so saving a map with no changes writes nothing;
        // saveWritesTheMapOnlyIfChanged relies on this.
        return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(E + "FILENAME", name).putExtra(E + "ONLY_IF_CHANGED", true);
    }

    private void start(Intent intent) {
        app.startService(intent);
        Host.run();
    }

    private void select(String name) {
        service.select(name);
        Host.run();
    }

    private void writeMap(String name, String key) throws IOException {
        // Puts a file on disk holding one DOWNLOADED entry for key, without going through the
        // service, so the service meets it as an existing file.
        final AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setStatus(key, DONE);
        map.writeTo(app, name);
    }

    @Test
    public void saveWritesTheMapOnlyIfChanged() {
        // The first save has a changed entry to write, so it creates file a and replies SAVED:a.
        // After the file is deleted, the second save finds nothing changed, so it neither rewrites
        // the file nor replies.
        service.setItemStatus(K1, DONE);
        start(command("SAVE_CACHE", "a"));
        assertTrue(app.getFileStreamPath("a").delete());
        start(command("SAVE_CACHE", "a"));
        assertFalse(app.getFileStreamPath("a").exists());
        assertEquals(Arrays.asList("SAVED:a"), log);
        // The save also brought AudioCacheSaver into the foreground under
        // audio_cache_saver_notification, and it has left the foreground again by now.
        final ShadowService saver = shadowOf(Host.service(AudioCacheSaver.class));
        assertEquals(R.id.audio_cache_saver_notification, saver.getLastForegroundNotificationId());
        assertTrue(saver.isForegroundStopped());
    }

    @Test
    public void loadReadsTheSavedEntriesBack() throws IOException {
        select("a");
        final AudioCacheMap map = AudioCacheService.getCacheMap("a");
        map.setPath(K1, "/m/1.mp3");
        map.setSaved(K1, true);
        map.setStatus(K1, DONE);
        start(command("SAVE_CACHE", "a"));
        // The entry is spoiled in memory after the save, so only a successful load from the file
        // can bring back the path, saved flag and DONE status checked below.
        map.setPath(K1, "");
        map.setSaved(K1, false);
        map.setStatus(K1, CacheItem.Status.ERROR);
        start(command("LOAD_CACHE", "a"));
        assertEquals("/m/1.mp3", service.getFilePath(K1));
        assertTrue(service.isReady(K1));
        assertEquals(DONE, AudioCacheService.getCacheMap("a").getStatus(K1));
        // File c holds a single byte, which is not a readable map, so loading it ends in the last
        // ERROR:null rather than LOADED:c.
        try (OutputStream out = app.openFileOutput("c", 0)) {
            out.write('x');
        }
        start(command("LOAD_CACHE", "c"));
        // The first ERROR: select("a") found no file.
        assertEquals(Arrays.asList("ERROR:null", "SAVED:a", "LOADED:a", "ERROR:null"), log);
    }

    @Test
    public void selectSavesTheFirstFileAndKeepsEntriesApart() {
        // Set before any file is selected: the first select keeps it.
        service.setItemStatus(K1, DONE);
        // The first select saves a with K1 in it. b starts empty, so K2, set after b is selected,
        // lands only in b.
        select("a");
        select("b");
        service.setItemStatus(K2, DONE);
        // Dropping the in-memory map makes the next select of a read it back from its file, which
        // shows that K1 was saved there and K2 was not.
        AudioCacheService.putCacheMap("a", null);
        select("a");
        assertTrue(service.isDownloaded(K1));
        assertFalse(service.isDownloaded(K2));
        assertTrue(log.containsAll(Arrays.asList("SAVED:a", "SAVED:b", "LOADED:a")));
    }

    @Test
    public void mergeAddsTheOtherFilesEntries() throws IOException {
        // b exists only on disk, with K1 downloaded; a is selected and given K2, and then b is
        // merged into it.
        writeMap("b", K1);
        select("a");
        service.setItemStatus(K2, DONE);
        service.requestMerge("b");
        Host.run();
        assertTrue(service.isDownloaded(K1));
        assertTrue(service.isDownloaded(K2));
        assertTrue(AudioCacheService.getCacheMap("a").isDownloaded(K1));
        assertEquals(Arrays.asList("ERROR:null", "LOADED:b"), log);
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws IOException {
        select("a");
        // A download finishes for file b while a is selected. The entry must go into b on disk
        // rather than into the current map, and the autoplay PendingIntent must still fire.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(E + "FROM_URI", K1).putExtra(E + "TO_PATH", "/m/1.mp3")
                        .putExtra(E + "AUDIO_CACHE_FILENAME", "b").putExtra(E + "AUTOPLAY", true)
                        .putExtra(E + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                                new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        Host.run();
        assertFalse(service.isDownloaded(K1));
        // A fresh map read from b checks what was written, not what the service holds.
        final AudioCacheMap b = new AudioCacheMap(1024, null);
        b.readFrom(app, "b");
        assertTrue(b.isReady(K1));
        assertTrue(b.isDownloaded(K1));
        assertEquals("/m/1.mp3", b.getFilePath(K1));
        assertEquals(Arrays.asList("ERROR:null", "DOWNLOADED:" + K1), log);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // AudioCacheUpdater ran in the foreground under its own notification id and has left it
        // again.
        final ShadowService updater = shadowOf(Host.service(AudioCacheUpdater.class));
        assertEquals(R.id.audio_cache_updater_notification, updater.getLastForegroundNotificationId());
        assertTrue(updater.isForegroundStopped());
    }

    @Test
    public void saveReplyForAnotherNameIsIgnored() {
        service.setItemStatus(K1, DONE);
        // The command goes straight to onStartCommand, and Host.run is held back until a stray
        // SAVED naming b has been sent; only a's own SAVED:a appears in the log.
        service.onStartCommand(command("SAVE_CACHE", "a"), 0, 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(E + "FILENAME", "b"));
        Host.run();
        assertEquals(Arrays.asList("SAVED:a"), log);
    }

    @Test
    public void mergedOrMissingFileIsDeletedAndFlagged() throws Exception {
        writeMap("b", K1);
        select("a");
        // b is merged, and c, which was never written, is requested too. Afterwards file b is
        // gone, its map is unregistered, and both names are flagged notfound in the service's
        // preferences.
        service.requestMerge("b");
        service.requestMerge("c");
        Host.run();
        assertFalse(app.getFileStreamPath("b").exists());
        assertNull(AudioCacheService.getCacheMap("b"));
        final SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", 0);
        assertTrue(prefs.getBoolean("notfound_b", false));
        assertTrue(prefs.getBoolean("notfound_c", false));
        // Once b is flagged, a further merge request starts no service at all.
        service.requestMerge("b");
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
