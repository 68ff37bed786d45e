/*
 * Resolves a marco tag by name in the marco bitmap map of a TagBitmapInfo, returning null when the
 * map is missing or empty, or the name is absent.
 */
package org.welbevik.query;

import java.io.IOException;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.TagType;

public class MarcoTagQuery extends TagQuery {

    public MarcoTagQuery(String tagName) {
        super(tagName, TagType.MARCO);
    }

    @Override
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException {
        // Requires a non-null tagBitmapInfo.
        Map<String, RoaringBitmap> marcoBitmaps = tagBitmapInfo.getMarcoBitmaps();
        if (marcoBitmaps == null || marcoBitmaps.isEmpty()) {
            return null;
        }
        return marcoBitmaps.get(getTagName());
    }
}
