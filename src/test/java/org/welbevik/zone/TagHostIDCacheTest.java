/*
 * Checks that a TagHostIDCache and its ShardedMap map positions to tag host ids and back, for
 * positions past the shards they start with.
 */
package org.welbevik.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The position and tag host id mappings of a TagHostIDCache. */
public class TagHostIDCacheTest {

    @Test
    public void positionFarBeyondTheShardsIsAdded() {
        TagHostIDCache cache = new TagHostIDCache(1);
        // A cache built with 1 still accepts a position three shards beyond its first one, and
        // both lookups find it.
        int position = 3 * TagHostIDCache.SHARD_SIZE + 1;
        assertTrue(cache.addPosition("host", position));
        assertEquals("host", cache.getTagHostID(position));
        assertEquals(position, cache.getPosition("host"));
    }

    @Test
    public void mapBuiltPastTheArrayEndIsMutable() {
        // The end bound 3 lies past the two-element array; the map stays mutable, b keeps position
        // 1 and c can be added at 2.
        TagHostIDCache.ShardedMap map = TagHostIDCache.ShardedMap.buildMap(new String[] {"a", "b"}, 0, 3);
        assertFalse(map.isImmutable());
        assertEquals(Integer.valueOf(1), map.getPosition("b"));
        assertTrue(map.addPosition("c", 2));
    }
}
