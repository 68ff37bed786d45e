/*
 * Compacts store files, and for the dynamic tag family also merges each row's tag data into one
 * bitmap cell. createScanner stores in a thread-local whether the compaction drops deletes, and
 * performCompaction, on the same thread, reads and clears that flag. It then pulls cells from the
 * scanner batch by batch and passes every batch through compactDynamicTag before appending to the
 * writer. compactDynamicTag asks loadBitmapFromRowCells to union the row's stored bitmaps with its
 * per-id add cells and subtract its per-id tear cells, with decodePostingList turning each stored
 * value into a RoaringBitmap. The merged bitmap is written under a fresh qualifier in place of the
 * row's input cells, and the tear cells are written alongside it.
 */
package org.apache.hadoop.hbase.regionserver.compactions;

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
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.ScanType;
import org.apache.hadoop.hbase.regionserver.ScannerContext;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFileScanner;
import org.apache.hadoop.hbase.regionserver.StoreScanner;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputControlUtil;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.Triple;
import org.apache.hadoop.io.DataInputBuffer;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;
import org.welbevik.common.Configurations;
import org.welbevik.common.HBaseQualifiers;
import org.welbevik.common.Utils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.store.protobuf.DynamicTagPostingList;

public class WelbevikCompactor extends DefaultCompactor {

    private static final Log LOG = LogFactory.getLog(WelbevikCompactor.class);
    /**
     * Configuration key for the per-call cell limit on scans of families other than the dynamic
     * one; 3600 cells when unset.
     */
    final static String WELBEVIK_COMPACTION_KV_MAX = "welbevik.compaction.kv.max";
    final static int WELBEVIK_COMPACTION_KV_MAX_DEFAULT = 3600;
    private final boolean isDynamicStore;
    private int welbevikCompactKvMax = WELBEVIK_COMPACTION_KV_MAX_DEFAULT ;
    private int mergeThreshold ;
    /**
     * Carries the major flag from createScanner to performCompaction on the same thread, because
     * performCompaction receives only the scanner and not its scan type.
     */
    private final ThreadLocal<Boolean> majorCompaction = new ThreadLocal<Boolean>();

    public WelbevikCompactor(Configuration conf, Store store) {
        super(conf, store);
        int threshold = conf.getInt(Configurations.Optional.WELBEVIK_DYNAMIC_MERGE_THRESHOLD,
                Configurations.DefaultValues.WELBEVIK_DYNAMIC_MERGE_THRESHOLD);
        // A configured threshold of zero or less falls back to the default.
        if(threshold > 0){
            mergeThreshold = threshold ;
        }else{
            mergeThreshold = Configurations.DefaultValues.WELBEVIK_DYNAMIC_MERGE_THRESHOLD ;
        }
        // Only the family named by TAGZONE_DYNAMIC_FAMILY gets bitmap merging, one-version scans
        // and uncapped batches.
        isDynamicStore = store.getColumnFamilyName().equals(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY);
        welbevikCompactKvMax = conf.getInt(WELBEVIK_COMPACTION_KV_MAX,WELBEVIK_COMPACTION_KV_MAX_DEFAULT);
    }


    protected InternalScanner createScanner(Store store, List<StoreFileScanner> scanners,
        ScanType scanType, long smallestReadPoint, long earliestPutTs) throws IOException {
        // COMPACT_DROP_DELETES counts as major; the flag stays set until performCompaction removes
        // it.
        majorCompaction.set(scanType == ScanType.COMPACT_DROP_DELETES);
        Scan scan = new Scan();
        // With one version per column in the dynamic family, each tag host id qualifier and each
        // bitmap qualifier reaches the merge at most once per row, as its newest version.
        scan.setMaxVersions(isDynamicStore ? 1 :store.getFamily().getMaxVersions());
        return new StoreScanner(store, store.getScanInfo(), scan, scanners, scanType,
                smallestReadPoint, earliestPutTs);
    }

    @Override
    protected boolean performCompaction(InternalScanner scanner,
                                        Compactor.CellSink writer, long smallestReadPoint,
                                        boolean cleanSeqId,
                                        ThroughputController throughputController) throws IOException {
        // An unset flag counts as minor; removing it keeps the value from leaking into a later
        // compaction run on this thread.
        boolean major = Boolean.TRUE.equals(majorCompaction.get());
        majorCompaction.remove();
        long bytesWritten = 0;
        long bytesWrittenProgress = 0;
        // Since scanner.next() can return 'false' but still be delivering data,
        // we have to use a do/while loop.
        List<Cell> cells = new ArrayList<Cell>();
        long closeCheckInterval = HStore.getCloseCheckInterval();
        long lastMillis = 0;
        if (LOG.isDebugEnabled()) {
            lastMillis = EnvironmentEdgeManager.currentTime();
        }
        String compactionName =
                ThroughputControlUtil.getNameForThrottling(store, "compaction");
        long now = 0;
        // For the dynamic family, -1 removes the cell-count cap, so a batch is not cut mid-row by
        // count; compactDynamicTag takes the row and family for the merged cell from the batch's
        // first cell. Other families return at most welbevikCompactKvMax cells per call.
        ScannerContext scannerContext =
                ScannerContext.newBuilder().setBatchLimit(isDynamicStore ? -1 : welbevikCompactKvMax).build();

        throughputController.start(compactionName);
        // Shared qualifier for every merged bitmap cell of this compaction: the bitmap prefix
        // followed by 8 bytes of current millis and 8 bytes of thread id. Its length is therefore
        // the prefix length plus 16, and a later compaction recognises it by comparing the prefix
        // alone.
        byte[] newWriteDynamicBitMapColumn = Bytes.add(HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER,
                Bytes.toBytes(System.currentTimeMillis()),Bytes.toBytes(Thread.currentThread().getId()));
        try {
            boolean hasMore;
            do {
                hasMore = scanner.next(cells, scannerContext);
                if (LOG.isDebugEnabled()) {
                    now = EnvironmentEdgeManager.currentTime();
                }
                // output to writer:
                Cell lastCleanCell = null;
                long lastCleanCellSeqId = 0;

                // The batch is replaced before sequence ids are cleaned, so a merged cell goes
                // through the same cleaning, byte counting and throttling as any other cell.
                cells = compactDynamicTag(cells,newWriteDynamicBitMapColumn,major);

                for (Cell c : cells) {
                    // When cleaning is requested, cells at or below smallestReadPoint get sequence
                    // id 0. lastCleanCell ends up non-null only if the batch's last cell was
                    // cleaned, because any uncleaned cell resets it.
                    if (cleanSeqId && c.getSequenceId() <= smallestReadPoint) {
                        lastCleanCell = c;
                        lastCleanCellSeqId = c.getSequenceId();
                        CellUtil.setSequenceId(c, 0);
                    } else {
                        lastCleanCell = null;
                        lastCleanCellSeqId = 0;
                    }
                    writer.append(c);

                    int len = KeyValueUtil.length(c);
                    ++progress.currentCompactedKVs;
                    progress.totalCompactedSize += len;
                    if (LOG.isDebugEnabled()) {
                        bytesWrittenProgress += len;
                    }
                    throughputController.control(compactionName, len);
                    // check periodically to see if a system stop is requested
                    if (closeCheckInterval > 0) {
                        bytesWritten += len;
                        // With a 10 MB interval, for example, bytesWritten crosses it after about
                        // 10 MB of cells, is reset, and the store is checked. If writes are
                        // disabled, the compaction stops with false and progress cancelled, while
                        // the finally block still finishes the throughput controller.
                        if (bytesWritten > closeCheckInterval) {
                            bytesWritten = 0;
                            if (!store.areWritesEnabled()) {
                                progress.cancel();
                                return false;
                            }
                        }
                    }
                }
                // Log the progress of long running compactions every minute if
                // logging at DEBUG level
                if (LOG.isDebugEnabled()) {
                    // Rate is kilobytes over seconds since the last report: 6,144,000 bytes over
                    // 60 s gives 6000 kB / 60 s = 100.00 kB/sec.
                    if ((now - lastMillis) >= 60 * 1000) {
                        LOG.debug("Compaction progress: " + compactionName + " " + progress + String
                                .format(", rate=%.2f kB/sec", (bytesWrittenProgress / 1024.0)
                                        / ((now - lastMillis) / 1000.0)) + ", throughputController is "
                                + throughputController);
                        lastMillis = now;
                        bytesWrittenProgress = 0;
                    }
                }
                if (lastCleanCell != null) {
                    // Set back the sequence id of the last cleaned cell.
                    CellUtil.setSequenceId(lastCleanCell, lastCleanCellSeqId);
                }

                // The list that cells now points to is emptied and refilled by the next
                // scanner.next call; when compactDynamicTag returned a new list, that new list is
                // the one reused.
                cells.clear();
            } while (hasMore);
        } catch (InterruptedException e) {
            // The InterruptedException comes from throughputController.control and is rethrown as
            // InterruptedIOException to fit the IOException signature.
            progress.cancel();
            throw new InterruptedIOException(
                    "Interrupted while control throughput of compacting " + compactionName);
        } finally {
            throughputController.finish(compactionName);
        }
        progress.complete();
        return true;
    }

    /**
     * Returns the batch unchanged when the family is not dynamic, when the batch holds fewer than
     * mergeThreshold cells, or when its first cell is a delete-family marker; the size test runs
     * first, so the first cell is read only from a batch of at least mergeThreshold cells.
     * Otherwise it returns the tear cells alone if the merged bitmap is empty, or the tear cells
     * plus one new Put cell holding the encoded bitmap, stamped with the batch's greatest
     * timestamp.
     */
    private List<Cell> compactDynamicTag(List<Cell> cells,byte[] newWriteDynamicBitMapColumn,
                                         boolean major) throws IOException{
        if(!isDynamicStore || mergeThreshold > cells.size() || CellUtil.isDeleteFamily(cells.get(0)))
            return cells;
        // The result is null only for a null list, which cannot reach this point. Its third
        // element is never null here, because the batch holds at least mergeThreshold cells.
        Triple<RoaringBitmap, Long,Collection<Cell>> bitmapAndTSAndDelKV = loadBitmapFromRowCells(cells,major);
        if(bitmapAndTSAndDelKV != null){
            RoaringBitmap newBitmap = bitmapAndTSAndDelKV.getFirst();
            if(newBitmap.isEmpty()){
                // Every id was removed, so no bitmap cell is written and the row keeps only its
                // tear cells; its earlier bitmap and add cells are dropped.
                return new ArrayList<>(bitmapAndTSAndDelKV.getThird());
            }else{
                Cell first = cells.get(0);
                Cell cell = CellUtil
                        .createCell(CellUtil.cloneRow(first), CellUtil.cloneFamily(first),
                                newWriteDynamicBitMapColumn, bitmapAndTSAndDelKV.getSecond(),
                                KeyValue.Type.Put.getCode(), encodeBitmap(bitmapAndTSAndDelKV.getFirst()));
                if(bitmapAndTSAndDelKV.getThird().isEmpty()){
                    return Lists.newArrayList(cell);
                }else{
                    List<Cell> result = Lists.newArrayList(bitmapAndTSAndDelKV.getThird());
                    result.add(cell);
                    // Tear cells come out of the TreeMap in integer order, and the new qualifier
                    // must land at its byte-order position. The list is therefore sorted with the
                    // store comparator, since the writer takes cells in that order.
                    Collections.sort(result, store.getComparator());
                    return result;
                }
            }
        }
        return cells;
    }

    private byte[] encodeBitmap(RoaringBitmap bitmap){
        return Utils.encodeBitmap(bitmap);
    }

    /**
     * Treats the batch as one row. Cells with the tag zone qualifier, or with a qualifier starting
     * with the dynamic bitmap prefix, are decoded into bitmaps; every other qualifier is read as
     * an int tag host id, recorded as a deletion when the value equals the tear value and as an
     * addition otherwise. Returns the union with additions set and deletions cleared, the greatest
     * timestamp, and the tear cells, or null in the third place for a major compaction whose batch
     * is below mergeThreshold.
     */
    private Triple<RoaringBitmap, Long,Collection<Cell>> loadBitmapFromRowCells(List<Cell> cells,boolean major) throws IOException {
        long max_ts = Long.MIN_VALUE;

        // Keyed by id, so there is one tear cell per id, a later cell for the same id replaces an
        // earlier one, and values come out in ascending id order.
        Map<Integer,Cell> deleteTagHostIds = Maps.newTreeMap();

        Set<Integer> addTagHostIds = Sets.newHashSet();

        boolean writeMaxDelCell = (!major) || cells.size() >= mergeThreshold;

        List<RoaringBitmap> bitmaps = Lists.newArrayList();

        if (cells != null) {
            for (Cell cell : cells) {
                if(cell.getTimestamp() > max_ts)
                    max_ts = cell.getTimestamp() ;
                int qf = cell.getQualifierOffset();
                int ql = cell.getQualifierLength();
                if (Bytes.compareTo(cell.getQualifierArray(), qf, ql,
                        HBaseQualifiers.TAGZONE_QUALIFIER, 0, HBaseQualifiers.TAGZONE_QUALIFIER.length) == 0) {
                    RoaringBitmap bitmap = decodePostingList(cell,cell.getValueOffset(),cell.getValueLength());
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                }else if (Bytes.compareTo(cell.getQualifierArray(), qf, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER.length,
                        HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER, 0, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER.length) == 0) {
                    RoaringBitmap bitmap = decodePostingList(cell,cell.getValueOffset(),cell.getValueLength());
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                }else{
                    byte[] qualifier = CellUtil.cloneQualifier(cell);
                    // Bytes.toInt reads the first four qualifier bytes as a big-endian int.
                    int tagHostID = Bytes.toInt(qualifier);

                    byte[] value = CellUtil.cloneValue(cell);
                    if(Bytes.equals(value,HBaseQualifiers.TAGZONE_DYNAMIC_TEAR_VALUE)){
                        deleteTagHostIds.put(tagHostID,cell);
                    }else{
                        addTagHostIds.add(tagHostID);
                    }
                }
            }

            List<Integer> removeObject = Lists.newArrayList();
            removeObject.add(null);
            bitmaps.removeAll(removeObject);

            RoaringBitmap bitmap = FastAggregation.or(bitmaps.iterator());

            // Additions are applied before deletions, so an id with both an add cell and a tear
            // cell in the batch ends up absent; for example, bitmaps {1,2} and {5} with add 7 and
            // tear 2 give {1,5,7}.
            addTagHostIds.stream().forEach(v -> bitmap.add(v));

            deleteTagHostIds.entrySet().stream().forEach(v -> bitmap.remove(v.getKey()));

            // Because tear cells stay in the output, a later merge that reads them again still
            // clears their ids from whatever bitmaps and add cells it combines.
            return new Triple<RoaringBitmap, Long,Collection<Cell>>(bitmap, max_ts, writeMaxDelCell ? deleteTagHostIds.values() : null);
        } else
            return null;

    }

    /**
     * Decodes a stored value by its first byte. POSTING_BITMAP passes the whole value, prefix byte
     * included, to RoaringExt.buildBitmap; LIST_PREFIX parses the rest as a protobuf posting list;
     * BITMAP_PREFIX deserializes the rest as a serialized RoaringBitmap. Returns null for an
     * unknown prefix, an empty list or a read failure, and the caller then skips the cell.
     */
    private RoaringBitmap decodePostingList(Cell cell,int offset,int length) {
        if (cell == null) {
            return null;
        }
        DataInputBuffer in = null;
        // The first value byte tells how the rest of the value is encoded.
        byte prefix = cell.getValueArray()[offset] ;
        try {
            if(Utils.POSTING_BITMAP == prefix){
                return RoaringExt.buildBitmap(Bytes.copy(cell.getValueArray(),offset,length));
            }
            in = new DataInputBuffer();
            // The buffer covers the value after the prefix byte, so a 20-byte value gives a
            // 19-byte window starting one byte in.
            in.reset(cell.getValueArray(), offset + 1, length - 1);
            if (Utils.LIST_PREFIX == prefix) {
                DynamicTagPostingList.PostingList list = DynamicTagPostingList.PostingList.parseFrom(in);
                List<Integer> ids = list.getPostingListList();
                // An empty posting list yields null rather than an empty bitmap, so it adds
                // nothing to the union.
                if (ids != null && ids.size() > 0) {
                    Integer[] idsArray = ids.toArray(new Integer[0]);
                    return RoaringExt.bitmapFrom(idsArray);
                }
            } else if (Utils.BITMAP_PREFIX == prefix) {
                RoaringBitmap deserialized = new RoaringBitmap();
                deserialized.deserialize(in);
                return deserialized;
            }
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Deserialize bitmap from bytes failed", e);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                if(LOG.isDebugEnabled()){
                    LOG.debug("Close data input buffer failed");
                }
            }
        }
        return null;
    }

}
