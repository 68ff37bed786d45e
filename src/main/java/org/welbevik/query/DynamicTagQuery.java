/*
 * Resolves a dynamic tag by its name in the dynamic bitmap map of a TagBitmapInfo, returning null
 * when the info or map is missing or empty, or the name is absent.
 */
package org.welbevik.query;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.schema.TagType;

public class DynamicTagQuery extends TagQuery {
    private static final Log LOG = LogFactory.getLog(DynamicTagQuery.class);

    public DynamicTagQuery(String tagName) {
        super(tagName, TagType.DYNAMIC);
    }

    @Override
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException {
        if (null == tagBitmapInfo) {
            return null;
        }
        Map<String, RoaringBitmap> dynamicBitmaps = tagBitmapInfo.getDynamicBitmaps();
        // An empty map gives null directly, the same result a missing name would give.
        if(null == dynamicBitmaps || dynamicBitmaps.isEmpty()){
            return null;
        }
        return dynamicBitmaps.get(getTagName());
    }

}
