/*
 * Checks that, with chunk buffering on, single-host dynamic tags added to DynamicTagService reach
 * the store through flushChunk, and that close flushes what is still buffered. A Proxy
 * implementing DynamicTagStore records the tag-to-bitmap map that each flushChunk call passes as
 * its second argument.
 */
package org.welbevik.dynamictag;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.store.DynamicTagStore;

/** C6 with welbevik.dynamictag.chunkbuffer.enable: single-host tags buffered in chunks, flushed to the store. */
public class DynamicTagServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    public void bufferedTagsOfEveryChunkReachTheStoreByClose() throws Exception {
        Map<String, RoaringBitmap> flushed = new TreeMap<>();
        // Only flushChunk is handled, returning true; every other store method returns null.
        DynamicTagStore store = (DynamicTagStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DynamicTagStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("flushChunk")) {
                        for (Map.Entry<String, DynamicTagContainer> e
                                : ((Map<String, DynamicTagContainer>) args[1]).entrySet()) {
                            flushed.put(e.getKey(), e.getValue().bitmap());
                        }
                        return true;
                    }
                    return null;
                });
        DynamicTagService service = new DynamicTagService("z", store, true);
        service.addDynamicTag("a1", 1);
        service.addDynamicTag("a1", 2);
        // a later chunk: the current one becomes the previous one
        service.addDynamicTag("b1", 3);
        service.addDynamicTag("c1", 4);
        // Nothing is asserted before close, so by then every chunk, earlier and current, must have
        // been flushed.
        service.close();

        Map<String, RoaringBitmap> expected = new TreeMap<>();
        // a1's two adds merge into one bitmap.
        expected.put("a1", RoaringBitmap.bitmapOf(1, 2));
        expected.put("b1", RoaringBitmap.bitmapOf(3));
        expected.put("c1", RoaringBitmap.bitmapOf(4));
        assertEquals(expected, flushed);
    }
}
