/*
 * Resolves a boolean tag by looking its name up in the static bitmap map of a TagBitmapInfo. It
 * returns the stored RoaringBitmap, or null when the info, the map or the entry is absent.
 */
package org.welbevik.query;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.schema.TagType;

public class BooleanTagQuery extends TagQuery {
    private static final Log LOG = LogFactory.getLog(BooleanTagQuery.class);

    public BooleanTagQuery(String tagName) {
        super(tagName, TagType.BOOLEAN);
    }

    @Override
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException {
        if(null == tagBitmapInfo){
            return null;
        }
        Map<String, Bitmap> staticBitmaps = tagBitmapInfo.getStaticBitmaps();
        if(null == staticBitmaps){
            return null;
        }
        Bitmap bitmap = staticBitmaps.get(getTagName());
        if (null != bitmap) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("BooleanTagQuery name=" + getTagName() + ",tagId=" +
                        bitmap.getTagID());
            }
            return bitmap.getBitmap();
        }
        // A missing tag is logged as a warning and yields null, which CompoundQuery folds as an
        // empty match.
        LOG.warn("No such tag : tagName=" + getTagName());
        return null;
    }
}
