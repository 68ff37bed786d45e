/*
 * Holds one region's answer to a minimumNumberShouldMatch query: the result ids, one bitmap per
 * group and a map of counts. There is no logic; each field stays null until its setter is called.
 */
package org.welbevik.ipc;

import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

/**
 * Result of a minimumNumberShouldMatch query in one region.
 */
public class MsmQueryResult {

    private Integer[] result;
    private RoaringBitmap[] groupBitmaps;
    /**
     * Keyed and valued by Integer; the region code that fills it decides what the keys stand for.
     */
    private Map<Integer, Integer> matchNumberCounts;

    public Integer[] getResult() {
        return result;
    }

    public void setResult(Integer[] result) {
        this.result = result;
    }

    public RoaringBitmap[] getGroupBitmaps() {
        return groupBitmaps;
    }

    public void setGroupBitmaps(RoaringBitmap[] groupBitmaps) {
        this.groupBitmaps = groupBitmaps;
    }

    public Map<Integer, Integer> getMatchNumberCounts() {
        return matchNumberCounts;
    }

    public void setMatchNumberCounts(Map<Integer, Integer> matchNumberCounts) {
        this.matchNumberCounts = matchNumberCounts;
    }
}
