/*
 * Abstract query over tag bitmaps: each subclass computes a RoaringBitmap from a TagBitmapInfo,
 * and every instance also carries a weight (1.0 unless set), an optional filter and a
 * name-to-bitmap map that callers set before querying.
 */
package org.welbevik.query;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.filter.TFilter;

public abstract class TQuery {

    /* the score of a match in minimumScoreShouldMatch queries */
    private float weight = 1.0f;
    private TFilter filter;
    /**
     * Protected so subclasses read it directly; it stays null until setMarcoTagBitmaps is called.
     */
    protected Map<String, RoaringBitmap> marcoTagBitmaps;

    public abstract RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException;

    /**
     * By default the executor is ignored and the single-argument query runs on the calling thread;
     * a subclass can override this to use the executor.
     */
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo, ExecutorService executor) throws IOException {
        return query(tagBitmapInfo);
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public TFilter getFilter() {
        return filter;
    }

    public void setFilter(TFilter filter) {
        this.filter = filter;
    }

    public Map<String, RoaringBitmap> getMarcoTagBitmaps() {
        return marcoTagBitmaps;
    }

    public void setMarcoTagBitmaps(Map<String, RoaringBitmap> marcoTagBitmaps) {
        this.marcoTagBitmaps = marcoTagBitmaps;
    }
}
