/*
 * Moves a TFilter across the wire and binds it to one region. The client turns its id lists into
 * the protobuf Filter with toFilter(TFilter). The region rebuilds a TFilter with toFilter(proto).
 * initFilter then turns each id list into that region's bitmap positions before the filter methods
 * are used.
 */
package org.welbevik.filter;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.ipc.HBaseQueryExecutor;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.protobuf.WelbevikServiceProtos.GroupFilter;

public class WelbevikFilterUtil {

    public static WelbevikServiceProtos.Filter toFilter(TFilter filter) {
        WelbevikServiceProtos.Filter.Builder builder = WelbevikServiceProtos.Filter.newBuilder();
        builder.addAllGlobalAndIds(toByteStrings(filter.getGlobalAndIds()));
        builder.addAllGlobalNotIds(toByteStrings(filter.getGlobalNotIds()));
        // The union of And and Not clause keys, in ascending order, so a clause with only one kind
        // of list still gets exactly one GroupFilter. A missing list becomes an empty repeated
        // field.
        TreeSet<Integer> clauses = new TreeSet<>(filter.getGroupAndIds().keySet());
        clauses.addAll(filter.getGroupNotIds().keySet());
        for (Integer clause : clauses) {
            builder.addGroupFilters(GroupFilter.newBuilder()
                    .setClause(clause)
                    .addAllAndIds(toByteStrings(filter.getGroupAndIds().get(clause)))
                    .addAllNotIds(toByteStrings(filter.getGroupNotIds().get(clause))));
        }
        return builder.build();
    }

    public static TFilter toFilter(WelbevikServiceProtos.Filter proto) {
        TFilter filter = new TFilter();
        // The global lists are always set, possibly empty; andPositions and notPositions treat
        // empty like null, so neither restricts anything.
        filter.setGlobalAnd(toBytes(proto.getGlobalAndIdsList()));
        filter.setGlobalNot(toBytes(proto.getGlobalNotIdsList()));
        for (GroupFilter group : proto.getGroupFiltersList()) {
            // Empty lists are not stored, so a clause without And ids has no bitmap and groupAnd
            // returns its input unchanged.
            if (group.getAndIdsCount() > 0) {
                filter.setGroupAnd(group.getClause(), toBytes(group.getAndIdsList()));
            }
            if (group.getNotIdsCount() > 0) {
                filter.setGroupNot(group.getClause(), toBytes(group.getNotIdsList()));
            }
        }
        return filter;
    }

    /**
     * Turns the tag host ids of the filter into positions of the executor's region.
     * An "And" list none of whose hosts is in the region keeps nothing there.
     */
    public static void initFilter(TFilter filter, HBaseQueryExecutor executor) throws IOException {
        filter.setGlobalAndBitmap(andPositions(filter.getGlobalAndIds(), executor));
        filter.setGlobalNotBitmap(notPositions(filter.getGlobalNotIds(), executor));
        for (Map.Entry<Integer, List<byte[]>> entry : filter.getGroupAndIds().entrySet()) {
            filter.setGroupAndBitmap(entry.getKey(), andPositions(entry.getValue(), executor));
        }
        for (Map.Entry<Integer, List<byte[]>> entry : filter.getGroupNotIds().entrySet()) {
            filter.setGroupNotBitmap(entry.getKey(), notPositions(entry.getValue(), executor));
        }
    }

    private static RoaringBitmap andPositions(List<byte[]> ids, HBaseQueryExecutor executor)
            throws IOException {
        // Null means no restriction: TFilter.and passes the bitmap through untouched.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        RoaringBitmap positions = executor.buildBitmapById(ids);
        // An empty bitmap rather than null, so the intersection is empty.
        return positions == null ? new RoaringBitmap() : positions;
    }

    private static RoaringBitmap notPositions(List<byte[]> ids, HBaseQueryExecutor executor)
            throws IOException {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // Unlike And, a null here is kept, so Not removes nothing in this region.
        return executor.buildBitmapById(ids);
    }

    /**
     * Copies each id into a ByteString; a null list gives an empty one, which the protobuf
     * builders accept.
     */
    private static List<ByteString> toByteStrings(List<byte[]> ids) {
        List<ByteString> byteStrings = new ArrayList<>();
        if (ids != null) {
            for (byte[] id : ids) {
                byteStrings.add(ByteString.copyFrom(id));
            }
        }
        return byteStrings;
    }

    private static List<byte[]> toBytes(List<ByteString> byteStrings) {
        List<byte[]> ids = new ArrayList<>(byteStrings.size());
        for (ByteString byteString : byteStrings) {
            ids.add(byteString.toByteArray());
        }
        return ids;
    }
}
