/*
 * Tests the cache map in two ways. First, the least recently used item is pushed out and takes its
 * file with it, and the removal callback hears about it. Second, items written to a stream read
 * back with path, cached flag, size, progress and status intact. The eviction test depends on
 * isCached counting as a use, so the order of calls decides which key leaves.
 */
package com.lanvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void leastRecentlyUsedItemGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, so the third distinct key pushes one out; the callback records each removal
        // as "uri success", which lets the test see which file went.
        AudioCacheMap map = new AudioCacheMap(2, (uri, filename, success) -> deleted.add(uri + " " + success));
        File file = File.createTempFile("cached", ".mp3");
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        map.isCached("a"); // a is used again, so b is now the oldest
        // With a just used, b is the oldest, so adding c drops b; b had only a status and no path,
        // so nothing reaches the callback.
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty()); // b had no file

        // a and c are held and a was last used before c arrived, so d pushes out a: its temp file
        // is deleted and the callback gets "a true".
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void itemsSurviveWriteAndRead() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://h/a.mp3", "/x/a.mp3");
        map.setCached("http://h/a.mp3", true);
        map.setSize("http://h/a.mp3", 300);
        map.setProgress("http://h/b.mp3", 20, CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        // read takes the capacity as its own argument, and the same 10 is passed back here.
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 10);
        CacheItem a = read.getItem("http://h/a.mp3");
        assertEquals("/x/a.mp3", a.path);
        assertTrue(a.cached);
        assertEquals(300, a.size);
        assertEquals(20, read.getItem("http://h/b.mp3").progress);
        assertEquals(CacheItem.Status.ERROR, read.getStatus("http://h/b.mp3"));

        try {
            // A line whose status field is LOST is expected to make read throw IOException instead
            // of giving back a map.
            AudioCacheMap.read(new ByteArrayInputStream("u\tLOST\t1\t0\t0\t/p\n".getBytes()), 10);
            fail();
        } catch (IOException expected) {
        }
    }
}
