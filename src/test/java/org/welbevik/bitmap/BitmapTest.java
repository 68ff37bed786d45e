package org.welbevik.bitmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;

/** Pending SOFT-mode changes of a Bitmap, merged as a tag zone merges them. */
public class BitmapTest {

    @Test
    public void softChangesMergeInOrder() throws Exception {
        Bitmap bitmap = new Bitmap(1, Bitmap.ConsistencyLevel.SOFT);
        bitmap.restoreToEmpty();
        bitmap.add(5);
        bitmap.delete(5);
        bitmap.add(7);
        // Changes apply in the order made: 5 is added then deleted, and only 7 remains.
        bitmap.mergeChanges();
        assertEquals(RoaringBitmap.bitmapOf(7), bitmap.getBitmap());
    }
}
