/*
 * Matches every dynamic tag whose name falls inside a Guava String Range, ORing the bitmaps of all
 * matching entries in the range bitmap map into one result. The constructor rejects any field
 * other than LuceneParser.DYNAMIC_TAG and names the query after the range's string form.
 */
package org.welbevik.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.query.parser.LuceneParser;
import org.welbevik.schema.TagType;

public class RangeTagQuery extends TagQuery {
    private static final Log LOG = LogFactory.getLog(RangeTagQuery.class);

    Range<String> tagNameRange;
    private String field;

    List<String> tagNames = Lists.newArrayList();

    public RangeTagQuery(Range<String> tagNameRange, String field) {
        super(tagNameRange.toString(), TagType.RANGE);
        // Only the dynamic-tag field is accepted, so isDynamicTag is true for every constructed
        // instance.
        if (!field.equals(LuceneParser.DYNAMIC_TAG)) {
            throw new UnsupportedOperationException(field + ", Not implemented");
        }
        this.field = field;
        this.tagNameRange = tagNameRange;
    }

    public Range<String> getTagNameRange() {
        return tagNameRange;
    }

    public boolean isDynamicTag(){
        return field.equals(LuceneParser.DYNAMIC_TAG);
    }

    @Override
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException {
        List<RoaringBitmap> results= Lists.newArrayList();
        if(isDynamicTag()){
            Map<String, RoaringBitmap> rangeBitmaps = tagBitmapInfo.getRangeBitmaps();
            // Requires non-null range bitmaps in the info.
            for (Map.Entry<String, RoaringBitmap> entry : rangeBitmaps.entrySet()) {
                // Range.contains compares names as Strings, so a closed range from tag_a to tag_c
                // matches tag_b and also tag_ab.
                if(this.tagNameRange.contains(entry.getKey())){
                    results.add(entry.getValue());
                }
            }
        }
        // No matching name gives null instead of an empty bitmap.
        if(results.isEmpty()){
            return null;
        }
        // Null values of matching entries are dropped before the OR.
        List<Integer> removeObject = Lists.newArrayList();
        removeObject.add(null);
        results.removeAll(removeObject);
        return FastAggregation.or(results.iterator());
    }

}
