/*
 * Carries the four name-keyed bitmap maps the tag queries read: static tag bitmaps wrapped in
 * Bitmap, and plain RoaringBitmaps for dynamic, marco and range tags. Each setter returns this so
 * the maps can be chained while building one instance. A map left unset stays null, and the tag
 * queries differ in whether they accept a null map.
 */
package org.welbevik.query;

import java.util.Map;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.bitmap.Bitmap;

public class TagBitmapInfo {
    /**
     * Read by BooleanTagQuery with plain tag names and by EnumTagQuery with the keys from
     * EnumTagItem.getNamedKey.
     */
    private Map<String, Bitmap> staticBitmaps;
    private Map<String, RoaringBitmap> dynamicBitmaps;
    private Map<String, RoaringBitmap> marcoBitmaps;
    /**
     * Scanned in full by RangeTagQuery, which keeps the entries whose keys fall in its range.
     */
    private Map<String, RoaringBitmap> rangeBitmaps;

    public Map<String, RoaringBitmap> getRangeBitmaps() {
        return rangeBitmaps;
    }

    public TagBitmapInfo setRangeBitmaps(Map<String, RoaringBitmap> rangeBitmaps) {
        this.rangeBitmaps = rangeBitmaps;
        return this;
    }

    public Map<String, Bitmap> getStaticBitmaps() {
        return staticBitmaps;
    }

    public TagBitmapInfo setStaticBitmaps(Map<String, Bitmap> staticBitmaps) {
        this.staticBitmaps = staticBitmaps;
        return this;
    }

    public Map<String, RoaringBitmap> getDynamicBitmaps() {
        return dynamicBitmaps;
    }

    public TagBitmapInfo setDynamicBitmaps(Map<String, RoaringBitmap> dynamicBitmaps) {
        this.dynamicBitmaps = dynamicBitmaps;
        return this;
    }

    public Map<String, RoaringBitmap> getMarcoBitmaps() {
        return marcoBitmaps;
    }

    public TagBitmapInfo setMarcoBitmaps(Map<String, RoaringBitmap> marcoBitmaps) {
        this.marcoBitmaps = marcoBitmaps;
        return this;
    }
}
