package org.welbevik.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

/**
 * Filter of a query by tag host ids.<br/>
 * Global filters apply to the whole result, group filters to one clause (by index) of a
 * minimumNumberShouldMatch query. "And" keeps only the given tag hosts, "Not" drops them.<br/>
 * The client sets tag host ids; each region turns the ids it owns into bitmap positions
 * ({@link WelbevikFilterUtil#initFilter}). The filter methods never change the bitmap given.
 */
public class TFilter {

    /**
     * null means no such filter. Lists are kept as given, not copied.
     */
    private List<byte[]> globalAndIds;
    private List<byte[]> globalNotIds;
    private Map<Integer, List<byte[]>> groupAndIds = new HashMap<>();
    private Map<Integer, List<byte[]>> groupNotIds = new HashMap<>();

    // positions in one region, set by WelbevikFilterUtil.initFilter
    private RoaringBitmap globalAndBitmap;
    private RoaringBitmap globalNotBitmap;
    private Map<Integer, RoaringBitmap> groupAndBitmaps = new HashMap<>();
    private Map<Integer, RoaringBitmap> groupNotBitmaps = new HashMap<>();

    public TFilter setGlobalAnd(List<byte[]> tagHostIds) {
        this.globalAndIds = tagHostIds;
        return this;
    }

    public TFilter setGlobalNot(List<byte[]> tagHostIds) {
        this.globalNotIds = tagHostIds;
        return this;
    }

    public TFilter setGroupAnd(int clause, List<byte[]> tagHostIds) {
        this.groupAndIds.put(clause, tagHostIds);
        return this;
    }

    public TFilter setGroupNot(int clause, List<byte[]> tagHostIds) {
        this.groupNotIds.put(clause, tagHostIds);
        return this;
    }

    List<byte[]> getGlobalAndIds() {
        return globalAndIds;
    }

    List<byte[]> getGlobalNotIds() {
        return globalNotIds;
    }

    Map<Integer, List<byte[]>> getGroupAndIds() {
        return groupAndIds;
    }

    Map<Integer, List<byte[]>> getGroupNotIds() {
        return groupNotIds;
    }

    /**
     * Set only through initFilter; until then every filter method passes its bitmap through
     * unchanged.
     */
    void setGlobalAndBitmap(RoaringBitmap globalAndBitmap) {
        this.globalAndBitmap = globalAndBitmap;
    }

    void setGlobalNotBitmap(RoaringBitmap globalNotBitmap) {
        this.globalNotBitmap = globalNotBitmap;
    }

    void setGroupAndBitmap(int clause, RoaringBitmap bitmap) {
        this.groupAndBitmaps.put(clause, bitmap);
    }

    void setGroupNotBitmap(int clause, RoaringBitmap bitmap) {
        this.groupNotBitmaps.put(clause, bitmap);
    }

    public RoaringBitmap globalAnd(RoaringBitmap bitmap) {
        return and(bitmap, globalAndBitmap);
    }

    public RoaringBitmap globalNot(RoaringBitmap bitmap) {
        return not(bitmap, globalNotBitmap);
    }

    public RoaringBitmap groupAnd(int clause, RoaringBitmap bitmap) {
        // A clause with no filter set gets null from the map and so passes through.
        return and(bitmap, groupAndBitmaps.get(clause));
    }

    public RoaringBitmap groupNot(int clause, RoaringBitmap bitmap) {
        return not(bitmap, groupNotBitmaps.get(clause));
    }

    /**
     * If either side is missing, the same bitmap object comes back. Otherwise the result is a new
     * bitmap: {1,2,3} and positions {2,5} give {2}.
     */
    private static RoaringBitmap and(RoaringBitmap bitmap, RoaringBitmap positions) {
        if (bitmap == null || positions == null) {
            return bitmap;
        }
        return RoaringBitmap.and(bitmap, positions);
    }

    /**
     * {1,2,3} without {2,5} gives a new bitmap {1,3}; the input is not changed.
     */
    private static RoaringBitmap not(RoaringBitmap bitmap, RoaringBitmap positions) {
        if (bitmap == null || positions == null) {
            return bitmap;
        }
        return RoaringBitmap.andNot(bitmap, positions);
    }
}
