/*
 * Looks up one value of an enum tag. EnumTagItem.getNamedKey combines the tag name and value into
 * the key of the static bitmap map, and the bitmap stored under that key is returned, or null when
 * the info, the map or the key is absent. Equality and hashing extend the inherited tag identity
 * with the value.
 */
package org.welbevik.query;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.TagType;

public class EnumTagQuery extends TagQuery {
    private static final Log LOG = LogFactory.getLog(EnumTagQuery.class);

    private String tagValue;

    public EnumTagQuery(String tagName,String tagValue) {
        super(tagName, TagType.ENUM);
        this.tagValue = tagValue;
    }

    public String getTagValue() {
        return tagValue;
    }

    @Override
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException {
        if (null == tagBitmapInfo) {
            return null;
        }
        Map<String, Bitmap> staticBitmaps = tagBitmapInfo.getStaticBitmaps();
        if(null == staticBitmaps){
            return null;
        }
        // The combined key is used for the lookup and for both log messages.
        String namedKey = EnumTagItem.getNamedKey(getTagName(), tagValue);
        Bitmap bitmap = staticBitmaps.get(namedKey);
        if (null != bitmap) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("BooleanTagQuery name=" + namedKey + ",tagId=" + bitmap.getTagID());
            }
            return bitmap.getBitmap();
        }
        LOG.warn("No such tag : tagName=" + namedKey);
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj instanceof EnumTagQuery){
            EnumTagQuery that = (EnumTagQuery) obj;
            // Equality adds the value to the inherited tag comparison, so two queries on one tag
            // with different values are unequal.
            return super.equals(obj) && Objects.equal(this.tagValue,that.tagValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the value into the parent hash with the usual 31 multiplier; tagValue must be
        // non-null here.
        result = 31 * result + tagValue.hashCode();
        return result;
    }
}
