/*
 * Flushes a store's memstore snapshot to a file and, for the dynamic tag column family, merges
 * each row's tag cells into one bitmap cell on the way. createScanner opens the scanner, letting
 * coprocessor hooks supply or wrap it. performFlush pulls cells in batches, passes each batch
 * through compactDynamicTag and appends the result to the sink under optional throughput control.
 * loadBitmapFromRowCells ORs the bitmaps decoded by decodePostingList, adds ids from per-id add
 * cells and removes ids that have tear cells. Only the tear cells and the merged cell are kept.
 */
package org.apache.hadoop.hbase.regionserver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.compactions.Compactor;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputControlUtil;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Triple;
import org.apache.hadoop.io.DataInputBuffer;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;
import org.welbevik.common.HBaseQualifiers;
import org.welbevik.common.Utils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.store.protobuf.DynamicTagPostingList;

/**
 * welbevik flusher, compacts the dynamic tag cells of a row while flushing the memstore
 */
@InterfaceAudience.Private
public class WelbevikStoreFlusher extends DefaultStoreFlusher {
    private static final Log LOG = LogFactory.getLog(WelbevikStoreFlusher.class);

    private final Object flushLock = new Object();

    /**
     * True only when the store's family name equals the dynamic family constant; it selects one
     * version per scan, an unlimited batch size and row compaction.
     */
    private final boolean isDynamicStore;

    /**
     * Batch limit for non-dynamic stores, so each scanner call returns at most this many cells
     * (3600 unless configured).
     */
    private int welbevikCompactKvMax = WELBEVIK_COMPACTION_KV_MAX_DEFAULT;
    static final String WELBEVIK_COMPACTION_KV_MAX = "welbevik.compaction.kv.max";
    static final int WELBEVIK_COMPACTION_KV_MAX_DEFAULT = 3600;

    public WelbevikStoreFlusher(Configuration conf, Store store) {
        super(conf, store);
        this.isDynamicStore = store.getColumnFamilyName().equals(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY);
        this.welbevikCompactKvMax = conf.getInt(WELBEVIK_COMPACTION_KV_MAX, WELBEVIK_COMPACTION_KV_MAX_DEFAULT);
    }

    @Override
    protected InternalScanner createScanner(KeyValueScanner snapshotScanner, long smallestReadPoint)
            throws IOException {
        InternalScanner scanner = null;
        if (store.getCoprocessorHost() != null) {
            scanner = store.getCoprocessorHost().preFlushScannerOpen(store, snapshotScanner);
        }
        if (scanner == null) {
            Scan scan = new Scan();
            // With one version, each qualifier of a dynamic row yields only its newest cell, so an
            // older bitmap or tag cell is not merged twice.
            scan.setMaxVersions(isDynamicStore? 1 : store.getScanInfo().getMaxVersions());
            scanner = new StoreScanner(store, store.getScanInfo(), scan,
                    Collections.singletonList(snapshotScanner), ScanType.COMPACT_RETAIN_DELETES,
                    smallestReadPoint, Long.MIN_VALUE);
        }
        assert scanner != null;
        if (store.getCoprocessorHost() != null) {
            try {
                // preFlush may return a different scanner; if it throws, the scanner opened above
                // is closed before rethrowing so it is not left open.
                return store.getCoprocessorHost().preFlush(store, scanner);
            } catch (IOException ioe) {
                scanner.close();
                throw ioe;
            }
        }
        return scanner;
    }

    @Override
    protected void performFlush(InternalScanner scanner,
                                Compactor.CellSink sink, long smallestReadPoint, ThroughputController throughputController) throws IOException {
        // A batch limit of -1 means no limit, so for the dynamic store a call returns a whole row,
        // which compactDynamicTag needs in order to merge every tag cell of that row together.
        ScannerContext scannerContext = ScannerContext.newBuilder().setBatchLimit(isDynamicStore ? -1 : welbevikCompactKvMax).build();
        List<Cell> kvs = new ArrayList<Cell>();
        String flushName = ThroughputControlUtil.getNameForThrottling(store, "flush");
        // control should be called only when enabling flush throughput tuning
        // and the table is not a system table.
        boolean control = throughputController != null && !store.getRegionInfo().isSystemTable();
        if (control) {
            throughputController.start(flushName);
        }
        byte[] newWriteDynamicBitMapColumn = null;
        if (isDynamicStore) {
            // Built once per flush as the bitmap qualifier prefix plus 8 bytes of current millis
            // and 8 bytes of thread id, so every merged cell in this file shares one qualifier;
            // the prefix is what later flushes match to re-read it.
            newWriteDynamicBitMapColumn =
                    Bytes.add(HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER,
                            Bytes.toBytes(System.currentTimeMillis()),
                            Bytes.toBytes(Thread.currentThread().getId()));
        }
        try {
            boolean hasMore;
            do {
                hasMore = scanner.next(kvs, scannerContext);
                if (!kvs.isEmpty()) {
                    // The returned list is always mutable, so clearing it below and reusing it for
                    // the next batch works whether it is the original list or a new one.
                    kvs = compactDynamicTag(kvs, newWriteDynamicBitMapColumn);
                    for (Cell c : kvs) {
                        sink.append(c);
                        // Throttling is charged by the serialized KeyValue size of each appended
                        // cell, not by cell count.
                        int len = KeyValueUtil.length(c);
                        if (control) {
                            throughputController.control(flushName, len);
                        }
                    }
                    kvs.clear();
                }
            } while (hasMore);
        } catch (InterruptedException e) {
            // The interrupt from the throughput controller surfaces as an IOException subtype; the
            // finally block still calls finish once start was called.
            throw new InterruptedIOException(
                    "Interrupted while control throughput of flushing " + flushName);
        } finally {
            if (control) {
                throughputController.finish(flushName);
            }
        }
    }

    private List<Cell> compactDynamicTag(List<Cell> cells, byte[] newWriteDynamicBitMapColumn) throws IOException {
        // Rows with one cell have nothing to merge, and rows starting with a family delete marker
        // are written unchanged.
        if (!isDynamicStore || 1 == cells.size() || CellUtil.isDeleteFamily(cells.get(0))) {
            return cells;
        }
        Triple<RoaringBitmap, Long, Collection<Cell>> bitmapAndTSAndDelKV =  loadBitmapFromRowCells(cells);
        // A non-empty merged bitmap becomes one Put cell using the row and family of the first
        // cell and the newest timestamp seen in the row.
        if (bitmapAndTSAndDelKV != null && !bitmapAndTSAndDelKV.getFirst().isEmpty()) {
            Cell first = cells.get(0);
            Cell cell = CellUtil.createCell(
                    CellUtil.cloneRow(first), CellUtil.cloneFamily(first), newWriteDynamicBitMapColumn, bitmapAndTSAndDelKV.getSecond(),
                    KeyValue.Type.Put.getCode(), encodeBitmap(bitmapAndTSAndDelKV.getFirst()));
            // With no tear cells the whole row collapses to the single merged cell.
            if (bitmapAndTSAndDelKV.getThird().isEmpty()) {
                return Lists.newArrayList(cell);
            } else {
                List<Cell> result = Lists.newArrayList(bitmapAndTSAndDelKV.getThird());
                result.add(cell);
                // Tear cells and the merged cell are re-sorted with the store comparator because
                // the sink needs cells in key order.
                Collections.sort(result, store.getComparator());
                return result;
            }
        } else {
            // When the bitmap ends up empty, only the tear cells survive. For example, an add cell
            // for id 5 plus a tear cell for 5 gives {5}, then {} after removal, so only the tear
            // cell is written.
            return new ArrayList<>(bitmapAndTSAndDelKV.getThird());
        }
    }

    private byte[] encodeBitmap(RoaringBitmap bitmap) {
        return Utils.encodeBitmap(bitmap);
    }


    /**
     * 从一行的Cells中加载Bitmap数据
     *
     * @param cells cells
     * @return bitmap, max timestamp and the tear cells
     */
    private Triple<RoaringBitmap, Long, Collection<Cell>> loadBitmapFromRowCells(List<Cell> cells) throws IOException {
        long max_ts = Long.MIN_VALUE;
        // A tree map keyed by id keeps one tear cell per id, the last one seen, and yields them in
        // ascending id order.
        Map<Integer, Cell> deleteTagHostIds = Maps.newTreeMap();
        Set<Integer> addTagHostIds = Sets.newHashSet();
        List<RoaringBitmap> bitmaps = Lists.newArrayList();
        if (null != cells) {
            for (Cell cell : cells) {
                if (cell.getTimestamp() > max_ts) {
                    max_ts = cell.getTimestamp();
                }
                int qf = cell.getQualifierOffset();
                int ql = cell.getQualifierLength();
                // The tag zone qualifier must match exactly; the bitmap qualifier below is matched
                // as a prefix so merged cells from earlier flushes, with their time and thread
                // suffix, are recognized.
                if (Bytes.compareTo(cell.getQualifierArray(), qf, ql, HBaseQualifiers.TAGZONE_QUALIFIER, 0,
                        HBaseQualifiers.TAGZONE_QUALIFIER.length) == 0) {
                    RoaringBitmap bitmap = decodePostingList(cell, cell.getValueOffset(), cell.getValueLength());
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                } else if (Bytes.compareTo(cell.getQualifierArray(), qf, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER.length,
                        HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER, 0, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER.length) == 0) {
                    RoaringBitmap bitmap = decodePostingList(cell, cell.getValueOffset(), cell.getValueLength());
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                } else {
                    byte[] qualifier = CellUtil.cloneQualifier(cell);
                    // Any other qualifier is read as an int id; a value equal to the tear marker
                    // marks that id for removal, and any other value marks it for addition.
                    int tagHostID = Bytes.toInt(qualifier);
                    byte[] value = CellUtil.cloneValue(cell);
                    if (Bytes.equals(value, HBaseQualifiers.TAGZONE_DYNAMIC_TEAR_VALUE)) {
                        deleteTagHostIds.put(tagHostID, cell);
                    } else {
                        addTagHostIds.add(tagHostID);
                    }
                }
            }
            List<Integer> removeObject = Lists.newArrayList();
            removeObject.add(null);
            bitmaps.removeAll(removeObject);
            // Order matters: OR the bitmaps, then add ids, then remove tear ids, so a tear always
            // wins. Example: bitmaps {1,2}, add 3, tear 2 gives {1,3}.
            RoaringBitmap bitmap = FastAggregation.or(bitmaps.iterator());
            addTagHostIds.stream().forEach(v -> bitmap.add(v));
            deleteTagHostIds.entrySet().stream().forEach(v -> bitmap.remove(v.getKey()));
            return new Triple<>(bitmap, max_ts, deleteTagHostIds.values());
        }
        // Null is returned only when the cell list itself is null.
        return null;
    }

    private RoaringBitmap decodePostingList(Cell cell, int offset, int length) {
        if (cell == null) {
            return null;
        }
        // The first value byte selects the encoding; a prefix matching none of the three formats
        // yields null, which the caller skips.
        byte prefix = cell.getValueArray()[offset];
        DataInputBuffer in = null;
        try {
            // old posting format: the whole value, prefix included
            if (Utils.POSTING_BITMAP == prefix) {
                // This format is decoded from the whole value, prefix byte included.
                return RoaringExt.buildBitmap(Bytes.copy(cell.getValueArray(), offset, length));
            }
            in = new DataInputBuffer();
            // The protobuf and serialized bitmap formats are read from the bytes after the prefix
            // byte.
            in.reset(cell.getValueArray(), offset + 1, length - 1);
            // protobuf posting list
            if (Utils.LIST_PREFIX == prefix) {
                DynamicTagPostingList.PostingList list = DynamicTagPostingList.PostingList.parseFrom(in);
                List<Integer> ids = list.getPostingListList();
                // An empty id list yields null rather than an empty bitmap.
                if (ids != null && ids.size() > 0) {
                    Integer[] idsArray = ids.toArray(new Integer[0]);
                    return RoaringExt.bitmapFrom(idsArray);
                }
            } else if (Utils.BITMAP_PREFIX == prefix) {
                // serialized roaring bitmap
                RoaringBitmap bitmap = new RoaringBitmap();
                bitmap.deserialize(in);
                return bitmap;
            }
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                // A decode failure is logged and yields null, so one bad cell drops only its own
                // ids from the merge instead of failing the flush.
                LOG.warn("Deserialize bitmap from bytes failed", e);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Close data input buffer failed");
                }
            }
        }
        return null;
    }
}
