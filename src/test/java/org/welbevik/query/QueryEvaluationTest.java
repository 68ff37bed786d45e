/*
 * Parses conditions with LuceneParser and evaluates each query against one fixed TagBitmapInfo,
 * comparing the positions it yields. info builds static, dynamic, range and marco bitmaps from
 * small position sets, and eval runs query(info(), null). The tests cover plain and prefixed
 * terms, ranges, boolean nesting, boosts turned into weights, and the inputs the parser refuses.
 */
package org.welbevik.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.query.parser.LuceneParser;
import org.welbevik.query.parser.ParseException;

/** LuceneParser and the queries it builds, evaluated over a TagBitmapInfo as a tag zone fills it. */
public class QueryEvaluationTest {

    /**
     * The first int is the tag ID and the rest are positions, so staticBitmap(1, 1, 2, 3, 4, 5)
     * gives vip positions 1 to 5.
     */
    private static Bitmap staticBitmap(int tagID, int... positions) {
        Bitmap bitmap = new Bitmap(tagID, Bitmap.ConsistencyLevel.SOFT);
        bitmap.restore(RoaringBitmap.bitmapOf(positions));
        bitmap.green();
        return bitmap;
    }

    private static TagBitmapInfo info() {
        Map<String, Bitmap> statics = new HashMap<>();
        statics.put("vip", staticBitmap(1, 1, 2, 3, 4, 5));
        statics.put("gender:male", staticBitmap(2, 2, 4, 6, 8));
        statics.put("gender:female", staticBitmap(3, 1, 3, 5, 7));
        Map<String, RoaringBitmap> dynamics = new HashMap<>();
        dynamics.put("hot", RoaringBitmap.bitmapOf(7, 12));
        dynamics.put("a", RoaringBitmap.bitmapOf(14));
        dynamics.put("b", RoaringBitmap.bitmapOf(15));
        dynamics.put("c", RoaringBitmap.bitmapOf(16));
        Map<String, RoaringBitmap> marcos = new HashMap<>();
        marcos.put("city,beijing", RoaringBitmap.bitmapOf(2, 3, 19));
        // One map serves as both dynamic and range bitmaps, so $D: ranges read the same tags a, b,
        // c and hot.
        return new TagBitmapInfo().setStaticBitmaps(statics).setDynamicBitmaps(dynamics)
                .setRangeBitmaps(dynamics).setMarcoBitmaps(marcos);
    }

    private static RoaringBitmap eval(String condition) throws Exception {
        return new LuceneParser().parse(condition).query(info(), null);
    }

    @Test
    public void evaluatesTermsOccursAndNesting() throws Exception {
        assertEquals(RoaringBitmap.bitmapOf(1, 2, 3, 4, 5), eval("vip"));
        assertEquals(RoaringBitmap.bitmapOf(2, 4, 6, 8), eval("gender:male"));
        assertEquals(RoaringBitmap.bitmapOf(2, 4, 6, 8), eval("$Egender:male"));
        assertEquals(RoaringBitmap.bitmapOf(7, 12), eval("$D:hot"));
        assertEquals(RoaringBitmap.bitmapOf(2, 3, 19), eval("$M:city,beijing"));
        // a, b and c sort together, so [a TO c] gives 14, 15, 16 and the open end { drops a's 14.
        assertEquals(RoaringBitmap.bitmapOf(14, 15, 16), eval("$D:[a TO c]"));
        assertEquals(RoaringBitmap.bitmapOf(15, 16), eval("$D:{a TO c]"));
        // hot sorts after c, so an open upper end takes b, c and hot: 15, 16, 7, 12.
        assertEquals(RoaringBitmap.bitmapOf(7, 12, 15, 16), eval("$D:[b TO *]"));
        // [* TO b} keeps only a (14); female adds 1, 3, 5, 7.
        assertEquals(RoaringBitmap.bitmapOf(1, 3, 5, 7, 14), eval("gender:female OR $D:[* TO b}"));
        assertEquals(RoaringBitmap.bitmapOf(2, 4), eval("vip AND gender:male"));
        assertEquals(RoaringBitmap.bitmapOf(1, 3, 5), eval("vip AND NOT gender:male"));
        assertEquals(RoaringBitmap.bitmapOf(1, 2, 3, 4, 5, 7, 12), eval("vip OR $D:hot"));
        // marco(city, beijing) reads the "city,beijing" entry {2, 3, 19}; vip leaves 2 and 3.
        assertEquals(RoaringBitmap.bitmapOf(2, 3), eval("marco(city, beijing) AND vip"));
        assertEquals(RoaringBitmap.bitmapOf(1, 3, 5, 7, 12), eval("$D:hot OR (vip AND NOT $Egender:male)"));
        // (vip OR $D:hot) is {1..5, 7, 12}; female cuts it to {1, 3, 5, 7}; -vip removes 1, 3, 5,
        // leaving 7.
        assertEquals(RoaringBitmap.bitmapOf(7), eval("(vip OR $D:hot) AND gender:female AND -vip"));
    }

    @Test
    public void boostsBecomeWeights() throws Exception {
        CompoundQuery query = (CompoundQuery) new LuceneParser().parse("vip^3 OR $D:hot");
        // ^3 becomes weight 3 and an unboosted clause keeps weight 1.
        assertEquals(3f, query.clauses().get(0).getQuery().getWeight(), 0f);
        assertEquals(1f, query.clauses().get(1).getQuery().getWeight(), 0f);
        assertEquals(2.5f, new LuceneParser().parse("vip^2.5").getWeight(), 0f);
    }

    @Test
    public void syntaxErrorsAndEmptyConditionsAreParseExceptions() {
        // Dangling operators, an empty string, an open parenthesis, an empty marco() and a range
        // on a static tag each must throw ParseException.
        for (String bad : new String[] {"vip AND", "", "(vip", "marco()", "gender:[a TO b]"}) {
            try {
                new LuceneParser().parse(bad);
                fail("parsed " + bad);
            } catch (ParseException expected) {
                // refused
            }
        }
    }
}
