/*
 * Checks AudioCacheMap's size-bounded eviction and its merge of another map. The maps stay in
 * memory, and a listener records which keys were removed and whether their file was deleted.
 */
package com.solrara.lagubtskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheEldestItemGoesAndOnlyADownloadedFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2. The listener records each eviction as the key followed by its success
        // flag, so both the order and the count of removals can be asserted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setSaved("http://host/a.mp3", true);
        File file = new File(map.getFilePath("http://host/a.mp3"));
        // A real file must exist at the map's path before evicting a saved item can be seen
        // deleting it.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setState("http://host/b.mp3", CacheItem.State.READY);

        // The third key pushes the map past two items. a, the eldest, is evicted; because it was
        // saved, its file goes and the listener fires once with true.
        map.setState("http://host/c.mp3", CacheItem.State.QUEUED);
        assertFalse(map.hasItem("http://host/a.mp3"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("http://host/a.mp3 true"), deleted);

        // b is evicted as well, but it was never saved, so the listener is not called and the list
        // stays at one entry.
        map.setState("http://host/d.mp3", CacheItem.State.QUEUED);
        assertFalse(map.hasItem("http://host/b.mp3"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void mergeAddsTheOtherItemsAndTheirsReplaceOursOfTheSameKey() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("http://host/a.mp3", CacheItem.State.READY);
        map.setState("http://host/b.mp3", CacheItem.State.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://host/b.mp3", CacheItem.State.DOWNLOADED);
        other.setSaved("http://host/b.mp3", true);
        other.setState("http://host/c.mp3", CacheItem.State.QUEUED);

        // b exists in both maps and the other map's DOWNLOADED, saved entry wins, so isFileCached
        // becomes true. a is kept and c is added.
        map.mergeFrom(other);
        assertEquals(CacheItem.State.READY, map.getState("http://host/a.mp3"));
        assertTrue(map.isFileCached("http://host/b.mp3"));
        assertEquals(CacheItem.State.QUEUED, map.getState("http://host/c.mp3"));
    }
}
