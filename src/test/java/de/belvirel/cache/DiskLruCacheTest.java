/*
 * Two Robolectric tests run DiskLruCache on a directory in a temporary folder whose StatFs reports
 * a 10 MB volume that is all free. The first fills the cache past its maximum and checks that the
 * entry read least recently is evicted. The second opens a second instance on the same directory
 * and checks that it restores every committed entry, its size and the order of use, and that an
 * edit never committed leaves nothing behind.
 */
package de.belvirel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Drives DiskLruCache as DiskCache does: init, checkFreeSpace before each edit, the new file
 * written and committed, get/setLeastUsed on use, flush.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiskLruCacheTest {

    /**
     * All sizes in these tests are multiples of this; 10 * MB is 10485760, well inside an int.
     */
    private static final int MB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before
    public void setUp() throws IOException {
        dir = tmp.newFolder("ds-media-cache");
        // a 10 MB volume with all of it free: the cache's max size is its 10 MB floor
        int blocks = 10 * MB / ShadowStatFs.BLOCK_SIZE;
        // This runs before each test's open(), so the faked volume exists by the time the cache is
        // built and initialised.
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
    }

    /**
     * Each call builds a new instance on the same directory, so the second test can use it to
     * reopen what the first instance wrote.
     */
    private DiskLruCache open() {
        DiskLruCache cache = new DiskLruCache(dir);
        cache.init();
        return cache;
    }

    /**
     * checkFreeSpace gets the size about to be written before the edit starts, then the bytes go
     * to the editor's new file and commit makes them the entry's clean file, which is returned.
     */
    private static File put(DiskLruCache cache, String key, int bytes) throws IOException {
        cache.checkFreeSpace(bytes);
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = new FileOutputStream(editor.newFile())) {
            out.write(new byte[bytes]);
        }
        editor.commit();
        return editor.getCleanFile();
    }

    @Test
    public void storesReadsAndEvictsTheLeastRecentlyUsedOverMaxSize() throws IOException {
        DiskLruCache cache = open();
        assertEquals(10 * MB, cache.getMaxSize());

        File a = put(cache, "aaa", 4 * MB);
        // A committed entry's file is named after its key in the cache directory.
        assertEquals(new File(dir, "aaa"), a);
        assertEquals(a, cache.get("aaa").getFile());
        assertEquals(4 * MB, a.length());
        assertNull(cache.get("zzz"));

        put(cache, "bbb", 4 * MB);
        cache.get("aaa");
        // Trace: aaa and bbb fill 8 MB, and reading aaa leaves bbb as the least recently used.
        // Adding 4 MB for ccc would make 12 MB, over the 10 MB maximum, so bbb's 4 MB goes and 8
        // MB remains.
        put(cache, "ccc", 4 * MB);

        assertTrue(cache.contains("aaa"));
        assertFalse(cache.contains("bbb"));
        assertFalse(new File(dir, "bbb").exists());
        assertTrue(cache.contains("ccc"));
        assertEquals(8 * MB, cache.size());
    }

    @Test
    public void aNewInstanceReplaysTheJournalWithTheOrderOfUse() throws IOException {
        DiskLruCache cache = open();
        put(cache, "aaa", MB);
        put(cache, "bbb", MB);
        put(cache, "ccc", MB);
        // After this call aaa counts as used after bbb and ccc.
        cache.setLeastUsed("aaa");
        // an edit that the process did not finish
        DiskLruCache.Editor unfinished = cache.edit("ddd");
        new FileOutputStream(unfinished.newFile()).close();
        cache.flush();

        DiskLruCache reopened = open();
        Map<String, Long> expected = new HashMap<>();
        expected.put("aaa", (long) MB);
        expected.put("bbb", (long) MB);
        expected.put("ccc", (long) MB);
        // getAll maps each key to its size in bytes; ddd is missing because its edit was never
        // committed.
        assertEquals(expected, reopened.getAll());
        assertEquals(3 * MB, reopened.size());
        // The empty file written through the unfinished editor does not survive the reopening.
        assertFalse(new File(dir, "ddd.tmp").exists());

        // the use of aaa after the others was replayed: bbb goes first
        put(reopened, "eee", 8 * MB);
        // Trace: 3 MB are in use and 8 MB more would make 11 MB, so one 1 MB entry must go. That
        // is bbb, the first in the replayed order, which brings the total back to 10 MB.
        assertFalse(reopened.contains("bbb"));
        assertTrue(reopened.contains("ccc"));
        assertTrue(reopened.contains("aaa"));
    }
}
