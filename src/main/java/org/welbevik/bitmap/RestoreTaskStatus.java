/*
 * Mutable result record for one tag's restore, holding the tag key, a success flag, elapsed
 * milliseconds and a bitmap slot.
 */
package org.welbevik.bitmap;

import org.roaringbitmap.RoaringBitmap;

public class RestoreTaskStatus {
    private RoaringBitmap bitmap;

    private String tagKey;

    private boolean success;
    
    /**
     * Milliseconds: RestoreCallable stores the file read time on success and the time since the
     * action was built on failure.
     */
    private long restoreTimeCost;

    public RoaringBitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(RoaringBitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }
    
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getRestoreTimeCost() {
        return restoreTimeCost;
    }

    public void setRestoreTimeCost(long restoreTimeCost) {
        this.restoreTimeCost = restoreTimeCost;
    }
}
