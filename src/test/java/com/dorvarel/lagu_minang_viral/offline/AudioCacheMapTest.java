/*
 * Checks AudioCacheMap on its own: least-recently-used eviction and its delete callback, the EMPTY
 * map that keeps nothing, merging, and how the saved flag and status decide isReady and
 * isDownloaded.
 */
package com.dorvarel.lagu_minang_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
public class AudioCacheMapTest {

    /**
     * Creates an empty file in the app's files directory, so eviction has a real file to delete.
     */
    private File file(String name) throws IOException {
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntry() throws IOException {
        final List<String> deleted = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final File a = file("a");
        final File b = file("b");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes it the most recent entry. Adding c to this two-entry map then evicts b:
        // b's file is deleted, and the callback receives b with success true.
        map.isReady("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertEquals("[b true]", deleted.toString());
        assertFalse(b.exists());
        assertNull(map.getStatus("b"));

        // Adding d evicts a, which is now older than c, and deletes a's file.
        map.setProgress("d", 1);
        assertFalse(a.exists());
        // "c" has no file, so dropping it tells no one.
        map.setSaved("e", true);
        assertEquals("[b true, a true]", deleted.toString());

        // Writes to EMPTY are discarded, so reading the key back gives null.
        AudioCacheMap.EMPTY.setStatus("k", CacheItem.Status.READY);
        assertNull(AudioCacheMap.EMPTY.getStatus("k"));
    }

    @Test
    public void mergeKeepsOwnEntries() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        map.setStatus("k", CacheItem.Status.DOWNLOADING);
        other.setStatus("k", CacheItem.Status.DOWNLOADED);
        other.setSaved("j", true);
        // On a merge, a key present in both maps keeps this map's value, while j, present only in
        // other, is added.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus("k"));
        assertFalse(map.isDownloaded("k"));
        assertTrue(map.isReady("j"));
    }

    @Test
    public void deleteEndsReadinessButNotDownloaded() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSaved("k", true);
        map.setStatus("k", CacheItem.Status.DOWNLOADED);
        assertTrue(map.isReady("k"));
        // isDownloaded stays true after the status changes to READY, so it is not derived from the
        // current status alone.
        map.setSaved("k", false);
        map.setStatus("k", CacheItem.Status.READY);
        assertFalse(map.isReady("k"));
        assertTrue(map.isDownloaded("k"));
    }
}
