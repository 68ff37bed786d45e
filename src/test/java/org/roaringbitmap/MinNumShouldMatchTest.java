/*
 * Checks that MinNumShouldMatch groups containers by their high 16-bit key, and keeps the keys
 * that appear in at least the given number of bitmaps, including keys whose top bit is set.
 */
package org.roaringbitmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Containers of the same key found in at least minNumShouldMatch bitmaps. */
public class MinNumShouldMatchTest {

    @Test
    public void keysFromTwoToThe31Match() {
        // The high 16 bits of 0x80000005 are 0x8000, so both bitmaps hold that key; key 0, from
        // value 1, is in only one bitmap and falls under the minimum of 2.
        int high = 0x80000005;
        MinNumShouldMatch.MsmCandidate[] candidates = MinNumShouldMatch.minNumShouldMatch(new RoaringBitmap[] {
            RoaringBitmap.bitmapOf(1, high), RoaringBitmap.bitmapOf(high)}, (short) 2);
        assertEquals(1, candidates.length);
        assertEquals((short) 0x8000, candidates[0].key);
        assertEquals(2, candidates[0].containers.length);

        // 0xFFFF0001 and 0xFFFF0002 share key 0xFFFF in separate bitmaps, and 5 has key 0; with a
        // minimum of 1 both keys match, and 0xFFFF is expected at index 1, after 0, although as a
        // signed short it is -1.
        int top = 0xFFFF0001;
        candidates = MinNumShouldMatch.minNumShouldMatch(new RoaringBitmap[] {
            RoaringBitmap.bitmapOf(5), RoaringBitmap.bitmapOf(top), RoaringBitmap.bitmapOf(top + 1)}, (short) 1);
        assertEquals(2, candidates.length);
        assertEquals((short) 0xFFFF, candidates[1].key);
        assertEquals(2, candidates[1].containers.length);
    }
}
