/*
 * Sets global and group-1 AND and NOT bitmaps on one TFilter and applies them to positions 0 to 6.
 */
package org.welbevik.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;

/** TFilter's global and per-clause AND/NOT, applied in HBaseQueryExecutor's order. */
public class TFilterTest {

    @Test
    public void globalAndGroupFiltersKeepAndDropPositionsWithoutChangingTheInput() {
        TFilter filter = new TFilter();
        filter.setGlobalAndBitmap(RoaringBitmap.bitmapOf(1, 2, 3, 4));
        filter.setGlobalNotBitmap(RoaringBitmap.bitmapOf(2));
        filter.setGroupAndBitmap(1, RoaringBitmap.bitmapOf(3, 4, 5));
        filter.setGroupNotBitmap(1, RoaringBitmap.bitmapOf(4));
        RoaringBitmap all = RoaringBitmap.bitmapOf(0, 1, 2, 3, 4, 5, 6);

        assertEquals(RoaringBitmap.bitmapOf(1, 3, 4), filter.globalNot(filter.globalAnd(all)));
        // Group AND {3,4,5} then global AND gives {3,4}; group NOT removes 4 and global NOT
        // removes nothing more, leaving {3}.
        RoaringBitmap clause1 = filter.globalNot(filter.groupNot(1, filter.globalAnd(filter.groupAnd(1, all))));
        assertEquals(RoaringBitmap.bitmapOf(3), clause1);
        // Group 0 has no bitmaps, so it gets the global result.
        RoaringBitmap clause0 = filter.globalNot(filter.groupNot(0, filter.globalAnd(filter.groupAnd(0, all))));
        assertEquals(RoaringBitmap.bitmapOf(1, 3, 4), clause0);
        // all must still hold 0 to 6, so the filter calls leave their argument unchanged.
        assertEquals(RoaringBitmap.bitmapOf(0, 1, 2, 3, 4, 5, 6), all);
    }
}
