/*
 * Keeps, inside one HBase region, a posting list for each dynamic tag: the set of integer tag-host
 * ids that carry that tag, held as a RoaringBitmap. A tag's row holds full bitmaps (written by
 * chunk flushes or merges) plus single cells keyed by a host id that mark it as appended or torn.
 * Reads rebuild the current set by OR-ing the full bitmaps and then applying the single cells.
 * Writes add single cells, and once a row holds enough cells they fold everything into one bitmap
 * column. Large multi-row reads hand batches of rows to a JVM-wide executor for decoding and then
 * join the results. A small counter object, guarded by a lock, tracks per-tag cell counts without
 * reading the row.
 */
package org.welbevik.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.OperationStatus;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.jboss.netty.util.internal.ConcurrentWeakKeyHashMap;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.common.Configurations;
import org.welbevik.common.HBaseQualifiers;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.RetriableAction;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.common.ThreadPoolUtils;
import org.welbevik.dynamictag.DynamicTagContainer;
import org.welbevik.filter.SkipRowsFilter;

/**
 * @noinspection Duplicates
 */
public class HBaseDynamicTagStore extends AbstractDynamicTagStore {

    /**
     * Value of an appended host cell and of a tag-change log cell; a torn host cell carries
     * TAGZONE_DYNAMIC_TEAR_VALUE instead, and loadNewBitmapFromResult tells the two apart only by
     * this value.
     */
    public static final byte[] EMPTY_VALUE = new byte[0];
    private static final Log LOG = LogFactory.getLog(HBaseDynamicTagStore.class);

    /**
     * Built from the region's start key and passed to WelbevikRowKeys for every row key this store
     * encodes or decodes, so each key it builds shares this prefix.
     */
    private final byte[] tagZonePrefixKey;
    // 0x00 byte can used to create a largest row key in store file
    private final byte postfixEndKey = 0x00;
    /**
     * Small scans are used by createScan only when fewer than useSmallScanThreshold tag keys are
     * requested; readRange always asks for a small scan.
     */
    private boolean useSmallScan;
    private long useSmallScanThreshold;
    private boolean isUseScanFilter;
    private boolean asyncCompact;
    private static final Object CREATE_EXECUTOR_LOCK = new Object();
    /**
     * Shared by every store instance in the JVM and created once, with the Configuration of the
     * first instance; later configurations do not change it.
     */
    private static volatile ExecutorService kvTransformBitMapExecutor;

    private HRegion region;

    /**
     * Cell count (hard check) or counted host writes (soft check) at which a tag row is folded
     * into a single bitmap; the constructor keeps it above zero.
     */
    private int mergeThreshold;
    /**
     * Per-tag running count of single-host cells written since the last merge, used by the soft
     * check and by the async-compact path instead of reading the row.
     */
    private PostingListCounter counter;
    private ConcurrentWeakKeyHashMap<String, RoaringBitmap> bitMapsCache = new ConcurrentWeakKeyHashMap<>();
    private boolean softMergeCheck;
    /**
     * -1 means every scanned row is decoded on the calling thread; any other value is the number
     * of rows gathered before a batch is handed to kvTransformBitMapExecutor. The constructor
     * reads it from configuration with a default of 100, so batching is on unless it is configured
     * as -1.
     */
    private int scanCaching = -1;


    public HBaseDynamicTagStore(HRegion region, Configuration conf) {
        super(conf);
        // A zero or negative configured value falls back to the default, so the merge comparisons
        // never use a threshold of zero or less.
        int threshold = conf.getInt("welbevik.dynamictag.merge.threshold", Configurations.DefaultValues.WELBEVIK_DYNAMIC_MERGE_THRESHOLD);
        if (threshold > 0) {
            this.mergeThreshold = threshold;
        } else {
            this.mergeThreshold = Configurations.DefaultValues.WELBEVIK_DYNAMIC_MERGE_THRESHOLD;
        }
        softMergeCheck = conf.getBoolean("welbevik.dynamictag.merge.softcheck", true);
        this.region = region;
        this.tagZonePrefixKey = HBaseUtils.getTagZonePrefixKey(this.region.getRegionInfo().getStartKey());
        this.counter = new PostingListCounter(conf);
        useSmallScan = conf.getBoolean("welbevik.tagzone.dynamitag.use.small.scan", true);
        useSmallScanThreshold = conf.getLong("welbevik.tagzone.dynamitag.use.small.scan.threshold", 2048L);
        asyncCompact = conf.getBoolean("welbevik.tagzone.dynamitag.async.compact", true);
        isUseScanFilter = conf.getBoolean("welbevik.tagzone.dynamitag.use.scan.filter", false);
        scanCaching = conf.getInt("welbevik.tagzone.dynamitag.use.scan.caching", 100);
        // Must run before any read with batching, since read and readRange submit to the static
        // executor without a null check.
        createKVTransformBitMapExecutor(conf);
    }

    /**
     * Double-checked creation: the volatile read skips the lock once the executor exists, and the
     * second check under CREATE_EXECUTOR_LOCK stops two constructors from both building a pool.
     */
    private void createKVTransformBitMapExecutor(Configuration conf) {
        if (kvTransformBitMapExecutor == null) {
            synchronized (CREATE_EXECUTOR_LOCK) {
                if (kvTransformBitMapExecutor == null)
                    kvTransformBitMapExecutor = ThreadPoolUtils.createKVTransformBitmapExecutor(conf);
            }
        }
    }

    /**
     * Returns null when the tag has no row in this region; a row holding only torn cells still
     * yields an empty bitmap, not null.
     */
    @Override
    public RoaringBitmap read(String tagKey) throws IOException {
        Get get = new Get(WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKey));
        get.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        Result result = region.get(get);
        if (result == null || result.isEmpty()) {
            return null;
        }
        return loadNewBitmapFromResult(result);
    }


    /**
     * Builds one scan that covers every requested key from the smallest to the largest, or returns
     * null for a null or empty list.
     */
    private Scan createScan(List<String> tagKeys) {
        if (tagKeys == null || tagKeys.isEmpty()) {
            return null;
        }
        // Sorts the caller's list in place, so the first and last elements become the bounds of
        // the scan.
        Collections.sort(tagKeys);
        // distinct works here because equal tags sit next to each other after the sort; the
        // encoded keys are assumed to keep the string order so that the first and last bound the
        // range.
        List<byte[]> rowKeys = tagKeys.stream().distinct().map(
                s -> WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, s)
        ).collect(Collectors.toList());
        Scan scan = new Scan();
        scan.setStartRow(rowKeys.get(0));
        // The stop row is exclusive, so the last key followed by one 0x00 byte is the smallest key
        // greater than it and keeps the last tag's row in the scan; for example a last key ending
        // in 0x41 gives a stop row ending 0x41 0x00.
        byte[] endKey = new byte[rowKeys.get(rowKeys.size() - 1).length + 1];
        System.arraycopy(rowKeys.get(rowKeys.size() - 1), 0, endKey, 0, rowKeys.get(rowKeys.size() - 1).length);
        endKey[endKey.length - 1] = postfixEndKey;
        scan.setStopRow(endKey);
        scan.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        // tagKeys.size() counts duplicates too, so ten copies of one tag are measured as ten.
        if (useSmallScan && tagKeys.size() < useSmallScanThreshold) {
            scan.setSmall(true);
        }
        // Without this filter every row between the first and last key is returned, including tags
        // that were not in the list; with it, SkipRowsFilter is given exactly the requested row
        // keys.
        if (isUseScanFilter) {
            SkipRowsFilter filter = new SkipRowsFilter(SkipRowsFilter.CompareOp.EQUAL, rowKeys, false);
            scan.setFilter(filter);
        }
        return scan;
    }


    /**
     * Returns null for a null or empty list; otherwise returns a map from decoded tag to rebuilt
     * bitmap. Rows are read on the calling thread, and with batching on, every full batch is
     * decoded on the shared executor while the scan goes on. The last partial batch is decoded on
     * this thread, and then every future is joined. A failed or interrupted batch surfaces as an
     * IOException.
     */
    @Override
    public Map<String, RoaringBitmap> read(List<String> tagKeys) throws IOException {
        Scan scan = createScan(tagKeys);
        if (scan == null) {
            return null;
        }
        List<Future<Map<String, RoaringBitmap>>> futures = Lists.newArrayList();
        Map<String, RoaringBitmap> bitmaps = new HashMap<>();
        List<Result> results = new ArrayList<>();
        RegionScanner scanner = null;
        try {
            boolean hasNext;
            scanner = region.getScanner(scan);
            do {
                List<Cell> cells = new ArrayList<>();
                hasNext = scanner.next(cells);
                if (!cells.isEmpty()) {
                    // Marks the result stale when this region is a secondary replica (replica id
                    // not zero); no exists flag is given and the row is taken as complete.
                    Result r = Result.create(cells, null, region.getRegionInfo().getReplicaId() != 0, false);
                    if (scanCaching == -1) {
                        String key = WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(r.getRow(), tagZonePrefixKey);
                        RoaringBitmap value = loadNewBitmapFromResult(r);
                        bitmaps.put(key, value);
                        cells.clear();
                    } else {
                        results.add(r);
                        cells.clear();
                        // With scanCaching 100 and 250 rows, two batches of 100 go to the executor
                        // and the last 50 are decoded after the scan.
                        if (results.size() >= scanCaching) {
                            // A copy is needed because results is cleared right after submission
                            // while the task may run later.
                            List<Result> transform = Lists.newArrayList(results);
                            LOG.error("size of workQueue :\t" + ((ThreadPoolExecutor) kvTransformBitMapExecutor).getQueue().size());
                            Future<Map<String, RoaringBitmap>> future = kvTransformBitMapExecutor.submit(new Callable<Map<String, RoaringBitmap>>() {
                                @Override
                                public Map<String, RoaringBitmap> call() throws Exception {
                                    Map<String, RoaringBitmap> bitmaps = new HashMap<>();
                                    if (transform.isEmpty())
                                        return null;
                                    for (Result r : transform) {
                                        String key = WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(r.getRow(), tagZonePrefixKey);
                                        RoaringBitmap value = loadNewBitmapFromResult(r);
                                        bitmaps.put(key, value);
                                    }
                                    return bitmaps;
                                }
                            });
                            futures.add(future);
                            results.clear();
                        }
                    }
                }
            } while (hasNext);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        // An IOException from decoding is wrapped in a RuntimeException because the collector's
        // accumulator cannot throw checked exceptions.
        if (!results.isEmpty()) {
            bitmaps.putAll(results.stream().collect(HashMap::new, (m, v) -> {
                try {
                    m.put(WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(v.getRow(), tagZonePrefixKey), loadNewBitmapFromResult(v));
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }, HashMap::putAll));
        }
        // Joined in submission order; each batch covers different rows, so putAll never has to
        // choose between two bitmaps for one tag.
        for (Future<Map<String, RoaringBitmap>> f : futures) {
            try {
                bitmaps.putAll(f.get());
            } catch (InterruptedException e) {
                throw new IOException("KVTransformBitMap is failed:", e);
            } catch (ExecutionException e) {
                throw new IOException("KVTransformBitMap is failed:", e);
            }
        }
        return bitmaps;
    }


    /**
     * Reads every tag whose key lies in the Guava range, or returns null for a null or empty
     * range. The scan covers the byte range between the encoded bounds, and each decoded key is
     * checked against the range itself. The scan includes both endpoint rows, so for
     * Range.open("a", "c") the rows for "a" and "c" are scanned and then dropped by contains.
     */
    @Override
    public Map<String, RoaringBitmap> readRange(Range<String> tagKeys) throws IOException {
        if (tagKeys == null || tagKeys.isEmpty()) {
            return null;
        }
        List<Future<Map<String, RoaringBitmap>>> futures = Lists.newArrayList();
        Map<String, RoaringBitmap> bitmaps = new HashMap<>();
        Scan scan = new Scan();
        // Without a lower bound the scan starts at the key of the empty tag.
        scan.setStartRow(WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKeys.hasLowerBound() ? tagKeys.lowerEndpoint() : ""));
        if (tagKeys.hasUpperBound()) {
            byte[] tmp = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKeys.upperEndpoint());
            byte[] endKey = new byte[tmp.length + 1];
            System.arraycopy(tmp, 0, endKey, 0, tmp.length);
            endKey[endKey.length - 1] = postfixEndKey;
            scan.setStopRow(endKey);
        } else {
            // stop after the last posting list row of this tag zone
            byte[] endKey = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, "");
            endKey[endKey.length - 1]++;
            scan.setStopRow(endKey);
        }
        scan.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        // Always small, whatever useSmallScan and its threshold say.
        scan.setSmall(true);
        List<Result> results = new ArrayList<>();
        RegionScanner scanner = null;
        try {
            scanner = region.getScanner(scan);
            boolean hasNext = false;
            do {
                List<Cell> cells = new ArrayList<Cell>();
                hasNext = scanner.next(cells);
                if (!cells.isEmpty()) {
                    Result r = Result.create(cells, null, region.getRegionInfo().getReplicaId() != 0, false);
                    if (scanCaching == -1) {
                        String key = WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(r.getRow(), tagZonePrefixKey);
                        // Rows inside the byte span but outside the range, such as excluded
                        // endpoints, are skipped before any bitmap is decoded.
                        if (tagKeys.contains(key)) {
                            RoaringBitmap value = loadNewBitmapFromResult(r);
                            bitmaps.put(key, value);
                        }
                    } else {
                        results.add(r);
                        cells.clear();
                        if (results.size() >= scanCaching) {
                            List<Result> transform = Lists.newArrayList(results);
                            Future<Map<String, RoaringBitmap>> future = kvTransformBitMapExecutor.submit(new Callable<Map<String, RoaringBitmap>>() {
                                @Override
                                public Map<String, RoaringBitmap> call() throws Exception {
                                    Map<String, RoaringBitmap> bitmaps = new HashMap<>();
                                    if (transform.isEmpty())
                                        return null;
                                    for (Result r : transform) {
                                        String key = WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(r.getRow(), tagZonePrefixKey);
                                        if (!tagKeys.contains(key))
                                            continue;
                                        RoaringBitmap value = loadNewBitmapFromResult(r);
                                        bitmaps.put(key, value);
                                    }
                                    return bitmaps;
                                }
                            });
                            futures.add(future);
                            results.clear();
                        }
                    }
                }
            } while (hasNext);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        if (!results.isEmpty()) {
            // Plain assignment is enough here, because with batching on nothing is put into
            // bitmaps before this point.
            bitmaps = results.stream().collect(HashMap::new, (m, v) -> {
                try {
                    String tagKey = WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(v.getRow(), tagZonePrefixKey);
                    if (tagKeys.contains(tagKey)) {
                        m.put(tagKey, loadNewBitmapFromResult(v));
                    }
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }, HashMap::putAll);
        }
        // Submitted batches are merged after the remainder, so the same join and wrapping rules as
        // read(List) apply.
        for (Future<Map<String, RoaringBitmap>> f : futures) {
            try {
                bitmaps.putAll(f.get());
            } catch (InterruptedException e) {
                throw new IOException("KVTransformBitMap is failed:", e);
            } catch (ExecutionException e) {
                throw new IOException("KVTransformBitMap is failed:", e);
            }
        }
        return bitmaps;
    }

    private boolean isInRange(Range<String> tagKeys, String key) {
        return tagKeys.contains(key);
    }

    /**
     * Writes a one-element array, so a single host goes through the same path as a batch.
     */
    @Override
    public void append(String tagKey, int tagHost) throws IOException {
        internalAppend(tagKey, new int[]{tagHost}, true);
    }


    @Override
    public void append(String tagKey, int[] tagHosts) throws IOException {
        internalAppend(tagKey, tagHosts, true);
    }


    /**
     * Tearing uses the same write paths as appending; only the cell value, or the bitmap operation
     * on merge, differs.
     */
    @Override
    public void tear(String tagKey, int tagHost) throws IOException {
        internalAppend(tagKey, new int[]{tagHost}, false);
    }


    @Override
    public void tear(String tagKey, int[] tagHosts) throws IOException {
        internalAppend(tagKey, tagHosts, false);
    }


    /**
     * Rejects a null or empty tag. In async-compact mode it only writes per-host cells and bumps
     * the counter, with no row lock and no merge. Otherwise it takes the row lock and chooses a
     * merge check: the soft check trusts the in-memory counter, and the hard check reads the row.
     */
    private void internalAppend(String tagKey, int[] tagHosts, boolean append) throws IOException {
        if (StringUtils.isEmpty(tagKey)) {
            throw new IOException("Tag name can't be null or empty");
        }
        if (asyncCompact) {
            byte[] row = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKey);
            // The counter is keyed by a hash of the tag, so two tags with the same code share one
            // count.
            int encodedTagKey = PostingListCounter.encode(tagKey);
            int appended = doAppend(row, tagHosts, append);
            counter.incrementCounter(encodedTagKey, appended);
        } else {
            if (softMergeCheck) {
                appendWithSoftCheck(tagKey, tagHosts, append);
            } else {
                appendWithHardCheck(tagKey, tagHosts, append);
            }
        }
    }


    /**
     * One progress row per tag zone holds the key of the last chunk flushed; the write is retried
     * through RetriableAction, and a final failure is only logged, not thrown.
     */
    @Override
    public void updateFlushProgress(String chunkKey) throws IOException {
        Put put = new Put(WelbevikRowKeys.encodeRowKeyOfFlushProgress(tagZonePrefixKey));
        put.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.TAGZONE_QUALIFIER, Bytes.toBytes(chunkKey));
        UpdateProgressAction action = new UpdateProgressAction(region, put, retries, logDumpThreshold);
        Boolean result = action.executeWithRetries();
        if (result) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Updated flush progress to chunk " + chunkKey);
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Failed to update flush progress to chunk " + chunkKey);
            }
        }
    }

    /**
     * Returns null when the progress row or its column is absent.
     */
    @Override
    public String getFlushProgress() throws IOException {
        Get get = new Get(WelbevikRowKeys.encodeRowKeyOfFlushProgress(tagZonePrefixKey));
        get.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.TAGZONE_QUALIFIER);
        Result result = region.get(get);
        if (result != null) {
            byte[] value = result.getValue(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.TAGZONE_QUALIFIER);
            if (value != null)
                return Bytes.toString(value);
        }
        return null;
    }

    /**
     * Splits the chunk's tags into Puts of at most batchSize rows, each writing the tag's whole
     * posting list into TAGZONE_QUALIFIER. Each batch runs with retries on the inherited executor.
     * For example, batchSize 2 and five tags give batches of 2, 2 and 1. All batches are awaited,
     * and only when none failed is the flush progress moved to this chunk and true returned.
     * Single-host cells already in a row are not removed here; loadNewBitmapFromResult combines
     * them with the flushed bitmap on read.
     */
    @Override
    public boolean flushChunk(String chunkKey, Map<String, DynamicTagContainer> dynamicTags) throws IOException {
        long start = System.currentTimeMillis();
        List<Future<FlushResponse>> futures = new ArrayList<Future<FlushResponse>>(dynamicTags.size() / batchSize + 1);
        List<Put> puts = new ArrayList<Put>(batchSize);
        for (Map.Entry<String, DynamicTagContainer> entry : dynamicTags.entrySet()) {
            int currentSize = puts.size();
            // A batch is sent before adding the next Put, so no batch exceeds batchSize; with
            // batchSize 0 the size check never matches and every Put goes in the final batch.
            if (currentSize > 0 && currentSize == batchSize) {
                FlushCallable callable = new FlushCallable(new FlushAction(region, puts.toArray(new Put[0]), retries, logDumpThreshold));
                futures.add(executor.submit(callable));
                puts.clear();
            }
            // Tags whose posting list encodes to null get no Put and do not count toward a batch.
            byte[] ids = encodePostingList(entry.getValue());
            if (ids != null) {
                String tagKey = entry.getKey();
                Put put = new Put(WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKey));
                put.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.TAGZONE_QUALIFIER, ids);
                puts.add(put);
            }
        }
        if (puts.size() > 0) {
            FlushCallable callable = new FlushCallable(new FlushAction(region, puts.toArray(new Put[0]), retries, logDumpThreshold));
            futures.add(executor.submit(callable));
        }

        // Interruption, an exception in a task, or a batch that failed after retries all mark the
        // chunk as failed, but the loop still waits for the remaining futures.
        boolean foundFailureTask = false;

        for (Future<FlushResponse> future : futures) {
            try {
                FlushResponse result = future.get();
                if (!result.success) {
                    foundFailureTask = true;
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Failed 1 sub-task in chunk " + chunkKey + ". Total puts " + result.puts
                                + ", failed " + result.failures + " rows");
                    }
                }
            } catch (InterruptedException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Waiting for subtask finished was interrupted in chunk " + chunkKey);
                }
                foundFailureTask = true;
            } catch (ExecutionException e) {
                LOG.error("Execute subtask failed in chunk " + chunkKey);
                foundFailureTask = true;
            }
        }

        long end = System.currentTimeMillis();
        // Progress moves forward only after every batch succeeded, so a failed chunk leaves the
        // stored progress at the previous chunk.
        if (!foundFailureTask) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Flush chunk " + chunkKey + " success, cost " + (end - start) + "ms");
            }
            updateFlushProgress(chunkKey);
            return true;
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Flush chunk " + chunkKey + " failed. Cost " + (end - start) + "ms");
            }
        }
        return false;
    }

    /**
     * Records a tag-to-host change as a row keyed by zone, tag and host id; the row's presence is
     * the record, so the value stays empty.
     */
    @Override
    public void logTag2TagHostID(String tagKey, Integer tagHost) throws IOException {
        Put put = new Put(WelbevikRowKeys.encodeRowKeyOfTagChanges(tagZonePrefixKey, tagKey, tagHost.intValue()));
        put.addColumn(HBaseQualifiers.TAGZONE_LOG_FAMILY, HBaseQualifiers.TAGZONE_QUALIFIER, EMPTY_VALUE);
        region.batchMutate(new Mutation[]{put});
    }

    /**
     * Rebuilds a tag's current host set from every cell of its row. The OR of all full bitmaps is
     * computed first, then appended hosts are added and torn hosts removed. For example, a flushed
     * bitmap {1,2,3} with cells 5 appended and 2 torn gives {1,3,5}. A row with no full bitmap
     * starts from an empty one.
     */
    private RoaringBitmap loadNewBitmapFromResult(Result result) throws IOException {
        List<RoaringBitmap> bitmaps = Lists.newArrayList();
        Set<Integer> deleteTagHostIds = Sets.newHashSet();
        Set<Integer> addTagHostIds = Sets.newHashSet();
        List<Cell> cells = result.listCells();
        if (cells != null) {
            for (Cell cell : result.listCells()) {
                int qf = cell.getQualifierOffset();
                int ql = cell.getQualifierLength();
                // An exact match on the flush and merge column is tested first; a prefix match on
                // TAGZONE_DYNAMIC_BITMAP_QUALIFIER comes next, and anything else is treated as a
                // single-host cell.
                if (Bytes.compareTo(cell.getQualifierArray(), qf, ql, HBaseQualifiers.TAGZONE_QUALIFIER, 0, HBaseQualifiers.TAGZONE_QUALIFIER.length) == 0) {
                    // flush或合并写入的是一个整个的bitmap:TAGZONE_QUALIFIER
                    RoaringBitmap bitmap = decodePostingList(cell, cell.getValueOffset(), cell.getValueLength());
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                } else if (Bytes.compareTo(cell.getQualifierArray(), qf, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER.length, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER, 0, HBaseQualifiers.TAGZONE_DYNAMIC_BITMAP_QUALIFIER.length) == 0) {
                    // 以TAGZONE_DYNAMIC_BITMAP_QUALIFIER为前缀的列存的是一个整个的bitmap
                    RoaringBitmap bitmap = decodePostingList(cell, cell.getValueOffset(), cell.getValueLength());
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                } else {
                    // 单列值：列名=tagHost ID、列值=操作类型(追加为空)
                    byte[] qualifier = CellUtil.cloneQualifier(cell);
                    // The qualifier must be exactly four bytes, as doAppend writes it with
                    // Bytes.toBytes(int); Bytes.toInt throws on any other length.
                    int tagHostID = Bytes.toInt(qualifier);
                    byte[] value = CellUtil.cloneValue(cell);
                    // Any value other than the tear marker counts as an append, including
                    // EMPTY_VALUE.
                    if (Bytes.equals(value, HBaseQualifiers.TAGZONE_DYNAMIC_TEAR_VALUE)) {
                        deleteTagHostIds.add(tagHostID);
                    } else {
                        addTagHostIds.add(tagHostID);
                    }
                }
            }
        }
        // FastAggregation.or is always given at least one bitmap, so a row of only single cells
        // still yields a bitmap.
        if (bitmaps.isEmpty()) {
            bitmaps.add(new RoaringBitmap());
        }
        // Strips any null entries from the list before aggregation.
        List<Integer> removeObject = Lists.newArrayList();
        removeObject.add(null);
        bitmaps.removeAll(removeObject);
        RoaringBitmap bitmap = FastAggregation.or(bitmaps.iterator());
        // Removals run after additions, so a host id found in both sets ends up absent.
        addTagHostIds.stream().forEach(v -> bitmap.add((int) v));
        deleteTagHostIds.stream().forEach(v -> bitmap.remove((int) v));
        return bitmap;
    }


    /**
     * Reads the whole dynamic family under the row lock and decides from the real cell count, so
     * it costs one Get per write but no counter is involved.
     */
    private void appendWithHardCheck(String tagKey, int[] tagHosts, boolean append) throws IOException {
        byte[] row = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKey);
        Get get = new Get(row);
        get.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        Region.RowLock rowLock = region.getRowLock(row);
        try {
            Result result = region.get(get);
            // result.size() counts cells, not hosts: a flushed bitmap is one cell and each
            // single-host cell is another, so with a threshold of 50 a row of one bitmap and 49
            // host cells merges.
            if (result != null && result.size() >= mergeThreshold) {
                doAppendAndMerge(result, row, tagHosts, append);
            } else {
                doAppend(row, tagHosts, append);
            }
        } finally {
            rowLock.release();
        }

    }

    /**
     * Decides whether to merge from the in-memory counter without reading the row first. After a
     * merge the counter is reset, because the row then holds one bitmap cell.
     */
    private void appendWithSoftCheck(String tagKey, int[] tagHosts, boolean append) throws IOException {
        byte[] row = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZonePrefixKey, tagKey);
        int encodedTagKey = PostingListCounter.encode(tagKey);
        Region.RowLock rowLock = region.getRowLock(row);
        try {
            int existPostingListSize = counter.getCounter(encodedTagKey);
            // For example, with a threshold of 100, a count of 98 and three hosts, 101 is not
            // below 100, so this write merges.
            if (existPostingListSize + tagHosts.length < mergeThreshold) {
                int appended = doAppend(row, tagHosts, append);
                counter.incrementCounter(encodedTagKey, appended);
            } else {
                // A result above zero means the row was empty and the hosts were only appended, so
                // the count grows instead of being reset.
                int appended = doAppendAndMerge(row, tagHosts, append);
                if (appended > 0) {
                    counter.incrementCounter(encodedTagKey, appended);
                } else {
                    counter.resetCounter(encodedTagKey);
                }
            }
        } finally {
            rowLock.release();
        }
    }


    /**
     * Reads the tag's row and logs its cell count beside the given posting list size; it changes
     * nothing.
     */
    private void verifyLocalCounter(String tagKey, int tagCode, byte[] row, int postingListSize) throws IOException {
        Get get = new Get(row);
        get.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        Result result = region.get(get);
        LOG.info("TagKey: " + tagKey + ", TagCode: " + tagCode + ", KeyValues: " + result.size() + ", PostingList size: " + postingListSize);
    }


    /**
     * Chooses the cell value: EMPTY_VALUE for an append, the tear marker for a tear.
     */
    private int doAppend(byte[] row, int[] tagHosts, boolean append) throws IOException {
        if (append) {
            return doAppend(row, tagHosts, EMPTY_VALUE);
        } else {
            return doAppend(row, tagHosts, HBaseQualifiers.TAGZONE_DYNAMIC_TEAR_VALUE);
        }
    }

    /**
     * Writes one Put per host, each a column named by the host id, in a single batchMutate call. A
     * later append or tear of the same host writes the same column, so a read sees only the newest
     * state. The returned count is the number of hosts, not the number of cells that succeeded.
     */
    private int doAppend(byte[] row, int[] tagHosts, byte[] value) throws IOException {
        Mutation[] mutations = new Mutation[tagHosts.length];
        for (int i = 0; i < tagHosts.length; i++) {
            Put put = new Put(row);
            put.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, Bytes.toBytes(tagHosts[i]), value);
            mutations[i] = put;
        }
        region.batchMutate(mutations);
        return mutations.length;
    }


    /**
     * Returns the number of hosts written as plain cells when the row was empty, or 0 when the row
     * was folded into one bitmap; appendWithSoftCheck uses this to choose between increment and
     * reset.
     */
    private int doAppendAndMerge(byte[] row, int[] tagHosts, boolean append) throws IOException {
        Get get = new Get(row);
        get.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        Result result = region.get(get);
        if (result == null || result.size() == 0) {
            return doAppend(row, tagHosts, append);
        }
        doAppendAndMerge(result, row, tagHosts, append);
        return 0;
    }


    /**
     * Loads the current set, applies the hosts (add or remove), and writes the result back as one
     * bitmap.
     */
    private void doAppendAndMerge(Result result, byte[] row, int[] tagHosts, boolean append) throws IOException {
        RoaringBitmap bitmap = loadNewBitmapFromResult(result);
        if (append) {
            for (int tagHost : tagHosts) {
                bitmap.add(tagHost);
            }
        } else {
            for (int tagHost : tagHosts) {
                bitmap.remove(tagHost);
            }
        }
        encodeBitmapAndMutate(row, bitmap);
    }

    /**
     * Replaces the whole dynamic family of the row with one TAGZONE_QUALIFIER cell, using
     * RowMutations so the delete and the put go in one row operation.
     */
    private void encodeBitmapAndMutate(byte[] row, RoaringBitmap bitmap) throws IOException {
        byte[] newBase = encodeBitmap(bitmap);
        RowMutations mutations = new RowMutations(row);
        // one millisecond back, so that a cell written in this millisecond after the merge is not masked by the delete
        long ts = System.currentTimeMillis() - 1L;
        // A family delete with a timestamp removes every version at or below it; with now at 1000
        // ms it removes cells up to 999 and leaves those written at 1000.
        Delete delete = new Delete(row, ts);
        delete.addFamily(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY);
        mutations.add(delete);
        // At ts + 1 the new bitmap sits above the delete's timestamp and is not masked by it.
        Put newPut = new Put(row, ts + 1L);
        newPut.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.TAGZONE_QUALIFIER, newBase);
        mutations.add(newPut);
        region.mutateRow(mutations);
    }

    /**
     * Writes the flush progress Put; any success returns true, and RetriableAction falls back to
     * false from failureReturn.
     */
    private static class UpdateProgressAction extends RetriableAction<Boolean> {

        private HRegion region;
        private Put put;

        public UpdateProgressAction(HRegion region, Put put, int retries, int logDumpThreshold) {
            super(retries, logDumpThreshold);
            this.region = region;
            this.put = put;
        }

        @Override
        protected String getActionName() {
            return "DynamicTagUpdateProgressAction";
        }

        @Override
        protected Boolean failureReturn() {
            return false;
        }

        @Override
        protected Boolean execute() throws IOException {
            region.batchMutate(new Mutation[]{put});
            return true;
        }

    }

    /**
     * Writes one batch of flush Puts and treats a batch with any non-SUCCESS row as a failure.
     */
    private static class FlushAction extends RetriableAction<FlushResponse> {

        private HRegion region;
        private Put[] puts;
        /**
         * Kept as a field so failureReturn can report the failed-row count of the last attempt.
         */
        private int failures;

        public FlushAction(HRegion region, Put[] puts, int retries, int logDumpThreshold) {
            super(retries, logDumpThreshold);
            this.region = region;
            this.puts = puts;
        }

        @Override
        protected String getActionName() {
            return "DynamicTagFlushAction";
        }

        @Override
        protected FlushResponse failureReturn() {
            return new FlushResponse(false, puts.length, failures);
        }

        @Override
        protected FlushResponse execute() throws IOException {
            // Reset on each attempt, so the count reflects only the latest batchMutate.
            failures = 0;
            OperationStatus[] statuses = region.batchMutate(puts);
            for (OperationStatus status : statuses) {
                HConstants.OperationStatusCode code = status.getOperationStatusCode();
                if (!HConstants.OperationStatusCode.SUCCESS.equals(code)) {
                    failures++;
                }
            }
            // A partial failure is raised as an IOException instead of returned, so it takes the
            // same path in RetriableAction as a thrown error.
            if (failures > 0) {
                throw new IOException("Got " + failures + " failure rows");
            }
            return new FlushResponse(true, puts.length, 0);
        }

    }


    /**
     * Lets the executor run a FlushAction with its retries and hand back the FlushResponse through
     * a Future.
     */
    private static class FlushCallable implements Callable<FlushResponse> {

        private FlushAction action;

        public FlushCallable(FlushAction action) {
            this.action = action;
        }

        @Override
        public FlushResponse call() throws Exception {
            return action.executeWithRetries();
        }
    }

    /**
     * Result of one flush batch: success flag, number of Puts sent and number of rows that failed.
     */
    private static class FlushResponse {

        private int puts;
        private int failures;
        private boolean success;

        public FlushResponse(boolean success, int puts, int failures) {
            this.success = success;
            this.puts = puts;
            this.failures = failures;
        }

    }

    /**
     * Counts cells written per tag code in an Int2IntOpenHashMap, guarded by one lock. The whole
     * map is dropped once it holds more than counterResetThreshold codes, so a count can fall back
     * to zero at any time.
     */
    static class PostingListCounter {

        /**
         * The multiplier is 129, one more than 128.
         */
        static final int ENCODE_BASE = 32 * 4 + 1;
        private final Lock LOCK = new ReentrantLock();

        /**
         * A missing code reads as fastutil's default return value, 0, which a fresh tag relies on.
         */
        private Int2IntOpenHashMap counterMap = new Int2IntOpenHashMap();
        /**
         * Maximum number of tracked codes before the map is cleared; the no-arg constructor keeps
         * the default.
         */
        private int counterResetThreshold = Configurations.DefaultValues.WELBEVIK_DYNAMIC_COUNTER_RESET_THRESHOLD;

        PostingListCounter() {

        }

        public PostingListCounter(Configuration conf) {
            counterResetThreshold = conf.getInt("welbevik.dynamictag.counter.reset.threshold", Configurations.DefaultValues.WELBEVIK_DYNAMIC_COUNTER_RESET_THRESHOLD);
        }

        /**
         * Polynomial hash over the chars with base 129, letting int overflow wrap; "ab" gives 129
         * * 97 + 98 = 12611 and the empty string gives 0.
         */
        public static int encode(String tag) {
            char[] value = tag.toCharArray();
            int values = value.length;
            int h = 0;
            if (h == 0 && values > 0) {
                for (char v : value) {
                    h = ENCODE_BASE * h + v;
                }
            }
            return h;
        }

        /**
         * Returns 0 for a code that was never counted or was reset or cleared.
         */
        public int getCounter(int tagCode) {
            LOCK.lock();
            try {
                return counterMap.get(tagCode);
            } finally {
                LOCK.unlock();
            }
        }

        public void incrementCounter(int tagCode) {
            incrementCounter(tagCode, 1);
        }

        /**
         * Removing the code makes its next read 0.
         */
        public void resetCounter(int tagCode) {
            LOCK.lock();
            try {
                counterMap.remove(tagCode);
            } finally {
                LOCK.unlock();
            }
        }

        public int size() {
            return counterMap.size();
        }

        public void clear() {
            LOCK.lock();
            try {
                counterMap.clear();
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * The size check runs before adding, so the map can hold one code above the threshold
         * until the next increment clears it.
         */
        public void incrementCounter(int tagCode, int increment) {
            LOCK.lock();
            try {
                checkAndResetCounter();
                counterMap.add(tagCode, increment);
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * Clears every tag's count at once, not just the oldest, so counts may undercount right
         * after a reset.
         */
        private void checkAndResetCounter() {
            if (counterMap.size() > counterResetThreshold) {
                counterMap.clear();
            }
        }
    }

}
