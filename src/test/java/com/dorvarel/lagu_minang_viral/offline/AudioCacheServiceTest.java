/*
 * Drives AudioCacheService through the object its binder returns, against a map registered as
 * index before the service selects that name. A local receiver records STATUS_CHANGE, DELETED and
 * ERROR broadcasts as short strings in received, so tests can compare exact sequences. The tests
 * cover entry queries and updates, the DELETE action, and the size limit that deletes the least
 * recently used files, including a path that cannot be deleted.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String B = "com.dorvarel.lagu_minang_viral.offline.AudioCache.broadcast.";
    private static final String X = "com.dorvarel.lagu_minang_viral.offline.extra.";

    private final List<String> received = new ArrayList<>();
    private Context context;
    private AudioCacheService service;
    private AudioCacheMap map;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // Any map an earlier test left under index is dropped before the service is created.
        AudioCacheService.putCacheMap("index", null);
        context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(B + "STATUS_CHANGE");
        filter.addAction(B + "DELETED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String action = intent.getAction().substring(B.length());
                // STATUS_CHANGE becomes status and file, e.g. QUEUED k; DELETED becomes DELETED,
                // key and path; ERROR becomes ERROR, file and message.
                received.add(action.equals("STATUS_CHANGE") ? extra(intent, "STATUS") + " " + extra(intent, "FILE")
                        : action.equals("DELETED") ? "DELETED " + extra(intent, "FROM_URI") + " " + extra(intent, "TO_PATH")
                        : "ERROR " + extra(intent, "FILE") + " " + extra(intent, "ERROR_MESSAGE"));
            }
        }, filter);
        // The service is reached through LocalBinder.getService, the same way a bound client would
        // get it.
        service = ((LocalBinder<AudioCacheService>) Host.service(AudioCacheService.class)
                .onBind(new Intent(context, AudioCacheService.class))).getService();
        // The service takes over a map registered under the name it selects.
        map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        AudioCacheService.putCacheMap("index", map);
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(X + name);
    }

    private File file(String name) throws IOException {
        final File file = new File(context.getFilesDir(), name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void queriesAndUpdatesEntriesThroughTheBinder() {
        // The temp path comes from the map, so the checks below can show that it is both the file
        // path and the temp path, and that it lies in the service's directory.
        final String tempPath = map.createTempPath("k");
        map.setPath("k", tempPath);
        service.select("index");
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        // Progress moves from 40 to 50 without a status change. Only the three status changes
        // reach received, and the last progress, 50, is what remains.
        service.setItemProgressStatus("k", 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("k", 50);
        assertFalse(service.isDownloaded("k"));
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        service.setItemSaved("k", true);
        Host.run();

        final CacheItem item = service.getCacheItem("k");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(50, item.progress);
        assertTrue(service.isDownloaded("k") && service.isReady("k"));
        assertEquals(tempPath, service.getFilePath("k"));
        assertEquals(tempPath, service.getTempPath("k"));
        assertEquals(service.getDirectory(), new File(tempPath).getParent());
        assertEquals("[QUEUED k, DOWNLOADING k, DOWNLOADED k]", received.toString());
        // An unknown key still returns a CacheItem, whose status is null.
        assertNull(service.getCacheItem("none").status);
    }

    @Test
    public void deleteActionDeletesAReadyEntryOnly() throws IOException {
        final File track = file("a.mp3");
        final File other = file("b.mp3");
        map.setPath("k", track.getPath());
        map.setPath("n", other.getPath());
        service.select("index");
        // Only k is marked saved, which makes it ready; n has a path but stays unready.
        service.setItemSaved("k", true);

        // DELETE names its entry by FROM_URI. For k it removes the file and broadcasts DELETED
        // with the key and the old path.
        context.startService(new Intent("com.dorvarel.lagu_minang_viral.offline.AudioCache.action.DELETE", null,
                context, AudioCacheService.class).putExtra(X + "FROM_URI", "k"));
        Host.run();
        assertFalse(track.exists());
        assertFalse(service.isReady("k"));
        assertTrue(received.contains("DELETED k " + track.getPath()));

        received.clear();
        // Deleting an entry that is not ready returns false, leaves its file in place and
        // broadcasts nothing.
        assertFalse(service.deleteCache("n"));
        Host.run();
        assertTrue(other.exists());
        assertEquals("[]", received.toString());
    }

    @Test
    public void sizeLimitDeletesTheLeastRecentlyUsedFiles() throws IOException {
        final File track = file("a.mp3");
        // stuck is a directory that still holds a file, so deleting that path fails, and the
        // service reports unable_to_delete_file with the path instead of DELETED.
        final File stuck = new File(context.getFilesDir(), "dir");
        stuck.mkdir();
        file("dir/c.mp3");
        map.setPath("old", track.getPath());
        map.setPath("stuck", stuck.getPath());
        service.select("index");
        // Adding getMaxCacheSize new READY entries pushes both old and stuck out as least recently
        // used.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        Host.run();

        assertFalse(track.exists());
        // The new entries' READY broadcasts are removed, so only the eviction outcomes are
        // compared, old before stuck.
        received.removeIf(broadcast -> broadcast.startsWith("READY"));
        assertEquals("[DELETED old " + track.getPath() + ", ERROR stuck "
                + context.getString(R.string.unable_to_delete_file, stuck.getPath()) + "]", received.toString());
    }
}
