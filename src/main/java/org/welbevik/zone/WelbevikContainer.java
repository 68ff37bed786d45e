/*
 * Keeps a tag zone's static tag bitmaps in memory, keyed by tag key, and answers tag queries over
 * them together with dynamic and range tag bitmaps read from a dynamic tag service. A query string
 * is parsed into a TQuery. Before evaluation the container reads every dynamic and range bitmap
 * the query names, then passes those, the live static map and the query's Marco tag bitmaps to the
 * query, with an optional result cache for compound queries. Static bitmaps are restored from the
 * newest checkpoint directory: restore tasks run on the query executor and a monitor thread
 * reports the outcome through a callback. A static executor, shared by every instance, runs
 * parallel dynamic reads and per-condition counts.
 */
package org.welbevik.zone;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.bitmap.RestoreCallable;
import org.welbevik.bitmap.RestoreTaskStatus;
import org.welbevik.bitmap.WriteDisabledException;
import org.welbevik.bitmap.service.BitmapService;
import org.welbevik.common.Callback;
import org.welbevik.common.Configurations;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.ThreadPoolUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.dynamictag.DynamicTagService;
import org.welbevik.exceptions.WelbevikException;
import org.welbevik.query.CompoundQuery;
import org.welbevik.query.DynamicTagQuery;
import org.welbevik.query.RangeTagQuery;
import org.welbevik.query.TQuery;
import org.welbevik.query.TagBitmapInfo;
import org.welbevik.query.parser.LuceneParser;
import org.welbevik.query.parser.TagQueryParser;
import org.welbevik.store.BMFile;
import org.welbevik.store.BMFileStatus;
import org.welbevik.store.IncBMFile;
import org.welbevik.store.TagZoneDirectory;
import org.welbevik.store.WelbevikFileSystem;

/**
 * Both init and reloadStaticBitmap need the query executor set, so init (or setExecutor) must run
 * before any restore.
 */
public class WelbevikContainer implements BitmapService {
    private static final Log LOG = LogFactory.getLog(WelbevikContainer.class);
    
    /**
     * Volatile because reloadStaticBitmap replaces the whole map from the monitor thread, and
     * query threads must see the new reference; queries already running keep the map they read.
     */
    private volatile Map<String, Bitmap> bitmaps = new ConcurrentSkipListMap<String, Bitmap>();
    private TagQueryParser parser;
    //For parallel query
    private ExecutorService queryExecutor;
    /**
     * Hadoop configuration read for query thresholds, the cache switch, the consistency level, the
     * scan mode and restore retry settings.
     */
    private Configuration conf;

    private DynamicTagService dynamicTagService;
    private WelbevikFileSystem fileSystem;
    private TagZone tagZone;
    /**
     * Checkpoint used by the most recent full restore; it is 0 until one starts. It picks between
     * incremental and full loading and locates files for deletion.
     */
    private long lastCheckPoint;
    
    /**
     * Lock guarding the one-time creation of the shared dynamic tag executor.
     */
    private static final Object CREATE_DYNAMIC_EXECUTOR_LOCK = new Object();
    /**
     * Static and volatile so every container shares one pool, and a pool built by one thread is
     * fully visible to threads that find it non-null without taking the lock.
     */
    private static volatile ExecutorService dynamicTagExecutor;

    /**
     * Limits handed to every LuceneParser this container creates, read once from the configuration
     * in the constructor.
     */
    private int clauseSplitThreshold;
    private int conditionsThresholdPerClause;
    
    private long checkpoint;

    /**
     * When true, a query with several dynamic tags reads them in one batch call; when false, it
     * issues one parallel read per tag.
     */
    private boolean isDynamicTagScan = false;

    /**
     * Stays null when the query cache is disabled, and every cache step in query(TQuery) checks
     * for that.
     */
    private LocalQueryCache cache;

    public WelbevikContainer(Configuration conf,TagZone tagZone) throws IOException {
        this.conf = conf;
        this.tagZone = tagZone;
        initFileSystem();
        clauseSplitThreshold = conf.getInt(Configurations.Optional.QUERY_CLAUSE_SPLIT_THRESHOLD,
                Configurations.DefaultValues.QUERY_CLAUSE_SPLIT_THRESHOLD);
        conditionsThresholdPerClause = conf.getInt(Configurations.Optional.QUERY_TAGS_THRESHOLD_PER_CLAUSE,
                Configurations.DefaultValues.QUERY_TAGS_THRESHOLD_PER_CLAUSE);
        parser = new LuceneParser(clauseSplitThreshold, conditionsThresholdPerClause);
        boolean cacheEnabled = conf.getBoolean(Configurations.Optional.QUERY_CACHE_ENABLE,
                Configurations.DefaultValues.QUERY_CACHE_ENABLE);
        if (cacheEnabled) {
            cache = new LocalQueryCache(conf);
        }
        // Only the first container to get here builds the shared executor; later containers reuse
        // it whatever their configuration says.
        createDynamicTagExecutor(this.conf);
        isDynamicTagScan = conf.getBoolean(Configurations.Optional.DYNAMIC_TAG_SCAN, false);
    }

    private void initFileSystem() throws IOException {
        fileSystem = WelbevikFileSystem.newInstance(conf);
    }

    private void createDynamicTagExecutor(Configuration conf) {
        // Double-checked locking: the outer check skips the lock once the pool exists, and the
        // inner check stops two threads that both passed the outer check from each creating a
        // pool.
        if (dynamicTagExecutor == null) {
            synchronized (CREATE_DYNAMIC_EXECUTOR_LOCK) {
                if (dynamicTagExecutor == null) {
                    dynamicTagExecutor = ThreadPoolUtils.createDynamicTagExecutor(conf);
                }
            }
        }
    }

    public void setExecutor(ExecutorService queryExecutor) {
        this.queryExecutor = queryExecutor;
    }
    
    public void setDynamicTagStorage(DynamicTagService dynamicTagService) {
        this.dynamicTagService = dynamicTagService;
    }

    public Bitmap getBitmap(String namedKey) {
        return bitmaps.get(namedKey);
    }

    public WelbevikFileSystem getWelbevikFileSystem() {
        return fileSystem;
    }

    @Override
    public Map<String, Bitmap> getBitmaps() {
        return bitmaps;
    }

    @Override
    public void tag(String tagKey, int tagHostID) throws WriteDisabledException {
        // Writes go only to bitmaps already registered through addNewBitmap or restoreBitmap; an
        // unknown key is logged and ignored, not created.
        Bitmap bitmap = bitmaps.get(tagKey);
        if (bitmap == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Unknown bitmap with tag key " + tagKey);
            }
            return;
        }
        bitmap.add(tagHostID);
        // The change is merged right after the add, so each call publishes its single ID.
        bitmap.mergeChanges();
    }

    @Override
    public void tag(String tagKey, int[] tagHosts) throws IOException {
    }

    @Override
    public void tearTag(String tagKey, int tagHostID) throws WriteDisabledException {
    }

    @Override
    public void tearTag(String tagKey, int[] tagHosts) throws IOException {
    }

    @Override
    public RoaringBitmap query(String condition) throws IOException {
        // Empty or null conditions are rejected before parsing, so the parser never sees them.
        if (StringUtils.isEmpty(condition)) {
            WelbevikException.throwException(WelbevikException.ERROR_CODE.ILLEGAL_QUERY_CODE, "Query condition is empty", LOG);
        }
        // A new parser is built for every call from the stored thresholds, so concurrent queries
        // do not share parser state.
        TagQueryParser tempParser = newQueryParser();

        TQuery query = tempParser.parse(condition);
        if (query == null) {
            String message = "Provided query condition can not be parsed. Condition: " + condition;
            WelbevikException.throwException(WelbevikException.ERROR_CODE.ILLEGAL_QUERY_CODE, message, LOG);
        }

        return query(query);
    }

    @Override
    public RoaringBitmap query(TQuery query) throws IOException {
        if (query == null) {
            WelbevikException.throwException(WelbevikException.ERROR_CODE.ILLEGAL_QUERY_CODE, "Query is null.", LOG);
        }
        
        CompoundQuery cq = null;
        // Only compound queries use the cache. A hit returns at once and skips every dynamic read;
        // on a miss the cache is attached to the query so it can be used during evaluation.
        if (query instanceof CompoundQuery) {
            cq = (CompoundQuery) query;
            if (cache != null) {
                //try query cache
                RoaringBitmap cachedResult = cache.checkAndGetCachedBitmap(cq);
                if (cachedResult != null) {
                    return cachedResult;
                }
                cq.setCache(cache);
            }
        }

        // Both maps are null when the query has no dynamic or range parts, so a query on static
        // tags alone never needs the dynamic tag service.
        Map<String, RoaringBitmap> dynamicTagBitmaps = getDynamicTagBitmaps(query);
        Map<String, RoaringBitmap> rangeTagBitmaps = getRangeTagBitmaps(query);
        
        // The static map is passed by reference, not copied, so the query reads whichever map was
        // current when this line ran.
        TagBitmapInfo tagBitmapInfo = new TagBitmapInfo()
                .setStaticBitmaps(bitmaps)
                .setDynamicBitmaps(dynamicTagBitmaps)
                .setRangeBitmaps(rangeTagBitmaps)
                .setMarcoBitmaps(query.getMarcoTagBitmaps());

        RoaringBitmap result = query.query(tagBitmapInfo, queryExecutor);

        // Caching is attempted only when a cache exists and the query was compound, matching the
        // lookup above.
        if (cache != null && cq != null) {
            //cache the query
            cache.checkAndCacheBitmap(cq, result);
        }
        return result;
    }

    @Override
    public void setQueryParser(TagQueryParser parser) {
        this.parser = parser;
    }

    @Override
    public boolean addNewBitmap(String tagKey,Integer tagID) throws IOException {
        // A key that already exists is left untouched and false is returned, so re-adding never
        // resets a bitmap's contents.
        if (bitmaps.containsKey(tagKey)) {
            return false;
        }
        // Enum.valueOf throws IllegalArgumentException if the configured consistency level is not
        // an exact constant name.
        Bitmap.ConsistencyLevel consistencyLevel = Bitmap.ConsistencyLevel.valueOf(conf.get(Configurations.Required.CONSISTENCY_LEVEL,
                Configurations.DefaultValues.CONSISTENCY_LEVEL));
        Bitmap bitmap = new Bitmap(tagID, consistencyLevel);
        bitmap.green();// set green initially
        bitmaps.put(tagKey, bitmap);
        return true;
    }

    @Override
    public boolean deleteBitmap(String tagKey) throws IOException {
        if(!bitmaps.containsKey(tagKey))
            return false;
        // The files are deleted while the entry is still in the map, because
        // deleteStaticBitmapFile looks up the tag ID through the map; removing first would make it
        // find nothing and return false.
        boolean result = deleteStaticBitmapFile(tagKey);
        bitmaps.remove(tagKey);
        return result;
    }

    private boolean deleteStaticBitmapFile(String tagKey) throws IOException {
        // lastCheckPoint stays at 0 until a restore starts from a real checkpoint, since the error
        // and no-checkpoint codes never reach the assignment in restoreFromLatestCheckpoint.
        if(lastCheckPoint<=0)
            return true; // no checkpoint loaded: this zone has no bitmap files to delete
        // Files are looked up in the directory of the checkpoint last restored, not in any newer
        // one that may exist.
        TagZoneDirectory tagZoneDir = new TagZoneDirectory(fileSystem, fileSystem.getRoot(),
                tagZone.getTagHostGroup(), String.valueOf(lastCheckPoint), tagZone.getTagZoneName());
        Bitmap bitmap = bitmaps.get(tagKey);
        if(bitmap!=null) {
            int tagId = bitmap.getTagID();
            //get full paths of this tag's bitmap files
            List<String> paths = fileSystem.listFilesPathByTagId(tagZoneDir.toAbsolutePath(), tagId);

            // Every file listed for the tag ID is deleted, base and incremental alike; an empty
            // list still counts as success.
            for(int i=0; i<paths.size(); i++)
                fileSystem.delete(paths.get(i));
            return true;
        } else {
            LOG.warn("delete static tag bitmap " + tagKey + " failed because it doesn't exist");
            return false;
        }
    }

    @Override
    public TagQueryParser newQueryParser() {
        return new LuceneParser(clauseSplitThreshold, conditionsThresholdPerClause);
    }

    /**
     * Package-private registration used while rebuilding the zone. Like addNewBitmap it never
     * overwrites an existing key and returns false instead.
     */
    boolean restoreBitmap(String namedKey, Bitmap bitmap) {
        if (bitmaps.containsKey(namedKey)) {
            return false;
        }
        bitmaps.put(namedKey, bitmap);
        return true;
    }

    @Override
    public void dynamicTag(String tagKey, int tagHost) throws IOException {
        // Each dynamic write first checks that setDynamicTagStorage or init supplied a service,
        // giving an IOException rather than a NullPointerException.
        ensureTagServiceAvailable();
        dynamicTagService.addDynamicTag(tagKey, tagHost);
    }

    @Override
    public void dynamicTag(String tagKey, int[] tagHosts) throws IOException {
        ensureTagServiceAvailable();
        dynamicTagService.addDynamicTag(tagKey, tagHosts);
    }

    @Override
    public void tearDynamicTag(String tagKey, int tagHost) throws IOException {
        ensureTagServiceAvailable();
        dynamicTagService.tearDynamicTag(tagKey, tagHost);
    }

    @Override
    public void tearDynamicTag(String tagKey, int[] tagHosts) throws IOException {
        ensureTagServiceAvailable();
        dynamicTagService.tearDynamicTag(tagKey, tagHosts);
    }

    @Override
    public boolean reloadStaticBitmap() throws IOException {
        LOG.info("Starting to reload static bitmap files.");
        // The clone has the same keys, tag IDs and consistency levels but empty bitmaps. Restoring
        // into it leaves the live map answering queries until the swap.
        Map<String, Bitmap> newBitmaps = cloneBitmaps();
        CompletableFuture<Boolean> reloaded = new CompletableFuture<>();
        // Runs on the monitor thread or, for early outcomes, on the calling thread. The new map is
        // installed only when the result is true, so a failed reload keeps the old bitmaps.
        Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public void call(Boolean result) {
                LOG.info("Reload static tag " + (result ? "successfully" : "failed"));
                if (result) {
                    LOG.info("Reload static tag successfully. Current checkpoint is " + lastCheckPoint);
                    //new checkpoint is found
                    bitmaps = newBitmaps;
                }
                reloaded.complete(result);
            }
        };
        // The two-argument restore is called directly, so an empty map still looks up checkpoints
        // instead of taking the shortcut in the one-argument overload.
        restoreFromLatestCheckpoint(newBitmaps, callback);
        // Blocks the caller until the callback completes the future, so the method is synchronous
        // even though restore work runs on other threads.
        return reloaded.join();
    }

    @Override
    public List<Integer> countWithBaseBitmap(final List<String> conditions, final RoaringBitmap baseBitmap) throws IOException {
        // Null or empty input returns null rather than an empty list.
        if (conditions == null || conditions.isEmpty()) {
            return null;
        }

        final WelbevikContainer welbevikContainer = this;
        List<Future<Integer>> futures = new ArrayList<>();
        for (final String condition : conditions) {
            try {
                // Each condition is parsed and queried on the shared dynamic executor. The count
                // is the size of the intersection with the base bitmap, for example a result of
                // {1,2,5} and a base of {2,5,9} give 2.
                Future<Integer> future = dynamicTagExecutor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        RoaringBitmap conditionBitmap = welbevikContainer.query(condition);
                        if (conditionBitmap == null || baseBitmap == null) {
                            return 0;
                        }
                        return RoaringBitmap.and(conditionBitmap, baseBitmap).getCardinality();
                    }
                });
                futures.add(future);
            } catch (Exception e) {
                LOG.error("Read dynamic tag bitmaps parallelly failed.", e);
                throw new IOException("Read dynamic tag bitmaps parallelly failed.", e);
            }
        }
        // Futures are read in submission order, so results line up with conditions: ["a","b"]
        // gives [count for a, count for b]. The first failure stops the loop and is thrown.
        List<Integer> results = new ArrayList<>(conditions.size());
        for (Future<Integer> future : futures) {
            try {
                results.add(future.get());
            } catch (InterruptedException|ExecutionException e) {
                // The wrapper keeps the task's own exception as its cause and takes the caught
                // exception's stack trace, so the worker-side failure stays visible.
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
        return results;
    }

    private void ensureTagServiceAvailable() throws IOException {
        if (dynamicTagService == null) {
            throw new IOException("Dynamic tag service was not initialized");
        }
    }

    /**
     * Returns null when the query is neither a dynamic tag query nor a compound query, or the
     * compound query reports no dynamic tags; the service check runs only when there is something
     * to read.
     */
    private Map<String,RoaringBitmap> getDynamicTagBitmaps(TQuery query) throws IOException {
        DynamicTagQuery[] dynamicTagQuerys = null;
        if (query instanceof DynamicTagQuery) {
            dynamicTagQuerys = new DynamicTagQuery[]{(DynamicTagQuery) query};
        } else if (query instanceof CompoundQuery) {
            dynamicTagQuerys = ((CompoundQuery) query).getDynamicTags();
        }

        if (dynamicTagQuerys == null) {
            return null;
        }
        ensureTagServiceAvailable();
        Map<String,RoaringBitmap> bitmaps = null;
        // A single dynamic tag is read on the calling thread, avoiding a pool round trip; two or
        // more go through the scan or the parallel path.
        if (dynamicTagQuerys.length == 1) {
            RoaringBitmap bitmap = dynamicTagService.read(dynamicTagQuerys[0].getTagName());
            bitmaps = new HashMap<>();
            bitmaps.put(dynamicTagQuerys[0].getTagName(), bitmap);
        } else {
            if (isDynamicTagScan) {
                bitmaps = scanDynamicTagBitmaps(dynamicTagQuerys);
            } else {
                bitmaps = readDynamicTagBitmaps(dynamicTagQuerys);
            }
        }
        return bitmaps;
    }

    private Map<String,RoaringBitmap> getRangeTagBitmaps(TQuery query) throws IOException {
        RangeTagQuery[] rangeTagQuerys = null;
        if (query instanceof RangeTagQuery) {
            rangeTagQuerys = new RangeTagQuery[]{(RangeTagQuery) query};
        } else if (query instanceof CompoundQuery) {
            rangeTagQuerys = ((CompoundQuery) query).getRangeTags();
        }

        // The service is required as soon as any range query exists, even if none of them is
        // dynamic.
        if (rangeTagQuerys == null) {
            return null;
        }
        ensureTagServiceAvailable();
        Map<String,RoaringBitmap> bitmaps = Maps.newHashMap();
        // One range query that is not dynamic yields an empty map, not null; the multi-range path
        // skips non-dynamic ranges the same way.
        if (rangeTagQuerys.length == 1) {
            if (rangeTagQuerys[0].isDynamicTag()) {
                bitmaps = dynamicTagService.readRange(rangeTagQuerys[0].getTagNameRange());
            }
        } else {
            bitmaps = readRangeTagBitmaps(rangeTagQuerys);
        }
        return bitmaps;
    }
    
    private Map<String, RoaringBitmap> readRangeTagBitmaps(RangeTagQuery[] rangeTagQuerys) throws IOException {
        final DynamicTagService dts = dynamicTagService;
        List<Future<Map<String, RoaringBitmap>>> futures = Lists.newArrayList();
        for (final RangeTagQuery rangeTagQuery : rangeTagQuerys) {
            final Range<String> tagNameRange = rangeTagQuery.getTagNameRange();
            try {
                Future<Map<String, RoaringBitmap>> future = dynamicTagExecutor.submit(new Callable<Map<String, RoaringBitmap>>() {
                    @Override
                    public Map<String, RoaringBitmap> call() throws Exception {
                        // Non-dynamic ranges return null here and are skipped when results are
                        // merged.
                        return rangeTagQuery.isDynamicTag() ? dts.readRange(tagNameRange) : null;
                    }
                });
                futures.add(future);
            } catch (Exception e) {
                LOG.error("Read dynamic tag bitmaps parallelly failed.", e);
                throw new IOException("Read dynamic tag bitmaps parallelly failed.", e);
            }
        }
        
        Map<String, RoaringBitmap> bitmaps = Maps.newHashMap();
        for (Future<Map<String, RoaringBitmap>> entry : futures) {
            try {
                Map<String, RoaringBitmap> bitmap = entry.get();
                if (bitmap != null) {
                    // Results are merged with putAll in submission order, so when two ranges
                    // return the same tag name the later range's bitmap wins.
                    bitmaps.putAll(bitmap);
                }
    
            } catch (InterruptedException|ExecutionException e) {
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
        return bitmaps;
    }

    /**
     * Collects every tag name and reads them in one service call, for services where a batch scan
     * is cheaper than separate reads.
     */
    private Map<String,RoaringBitmap> scanDynamicTagBitmaps(DynamicTagQuery[] dynamicTagQuerys) throws IOException {
        List<String> tagKeys = Lists.newArrayList();
        for (DynamicTagQuery dynamicTagQuery : dynamicTagQuerys) {
            tagKeys.add(dynamicTagQuery.getTagName());
        }

        return dynamicTagService.read(tagKeys);
    }

    private Map<String,RoaringBitmap> readDynamicTagBitmaps(DynamicTagQuery[] dynamicTagQuerys) throws IOException {
        final DynamicTagService dts = dynamicTagService;
        Map<String, Future<RoaringBitmap>> futures = new HashMap<>();
        for (final DynamicTagQuery dynamicTagQuery : dynamicTagQuerys) {
            final String tagName = dynamicTagQuery.getTagName();
            try {
                Future<RoaringBitmap> future = dynamicTagExecutor.submit(new Callable<RoaringBitmap>() {
                    @Override
                    public RoaringBitmap call() throws Exception {
                        return dts.read(tagName);
                    }
                });
                // Futures are keyed by tag name, so a name that appears twice keeps only the later
                // future and the result map has one entry per distinct name.
                futures.put(tagName, future);
            } catch (Exception e) {
                LOG.error("Read dynamic tag bitmaps parallelly failed.", e);
                throw new IOException("Read dynamic tag bitmaps parallelly failed.", e);
            }
        }
        
        // Blocks on each future in turn; any failure aborts the whole read and is rethrown as an
        // IOException.
        Map<String,RoaringBitmap> bitmaps = new HashMap<>(dynamicTagQuerys.length);
        for (Map.Entry<String, Future<RoaringBitmap>> entry : futures.entrySet()) {
            try {
                RoaringBitmap roaringBitmap = entry.getValue().get();
                bitmaps.put(entry.getKey(), roaringBitmap);
            } catch (InterruptedException|ExecutionException e) {
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
        return bitmaps;
    }

    private Map<String, Bitmap> cloneBitmaps() {
        Map<String, Bitmap> rets = new ConcurrentSkipListMap<>();
        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
            Bitmap bitmap = entry.getValue();
            // Null values are skipped, so only keys that have a bitmap appear in the clone.
            if (bitmap != null) {
                rets.put(entry.getKey(), new Bitmap(bitmap.getTagID(), bitmap.getConsistencyLevel()));
            }
        }
        return rets;
    }

    /**
     * To initialize the container, need to:
     *  Prepare the query executor to be used for parallel query tasks;
     *  Prepare the dynamic tag service to be used for dynamic querying;
     *  To restore static tag bitmaps
     */
    public void init(ExecutorService queryExecutor, DynamicTagService dynamicTagService, Callback<Boolean> callback) {
        // The executor and service are set before restoring because restore tasks are submitted to
        // the query executor as soon as restoring starts.
        setExecutor(queryExecutor);
        setDynamicTagStorage(dynamicTagService);
        restoreFromLatestCheckpoint(callback);
    }

    /**
     * Restore the container's static tag bitmaps from the latest check point.
     * 
     * @param callback
     */
    private void restoreFromLatestCheckpoint(Callback<Boolean> callback) {
        // Returns without calling the callback, so a caller waiting on it gets no answer on this
        // path.
        if (fileSystem == null) {
            LOG.error("Welbevik FileSystem was not initialized");
            return;
        }
        Map<String, Bitmap> bitmaps = this.getBitmaps();
        // An empty container finishes at once with success and reads no checkpoint.
        if (bitmaps == null || bitmaps.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("No bitmap found from container in TagZone " + tagZone.getTagZoneNameWithHostGroup());
            }
            callback.call(true);
            return;
        }
        restoreFromLatestCheckpoint(bitmaps, callback);
    }
    
    private void restoreFromLatestCheckpoint(Map<String, Bitmap> bitmaps, Callback<Boolean> callback) {
        long latestCheckpoint = findoutLatestCheckPoint();
        // An error finding the checkpoint reports failure and leaves every bitmap as it was.
        if (latestCheckpoint == WelbevikConstants.INVALID_CHECKPOINT) { //error
            callback.call(false);
        } else if (latestCheckpoint == WelbevikConstants.NO_CHECKPOINT) { // no check point exists
            // With no checkpoint on the file system every registered bitmap is reset to empty, and
            // the restore counts as successful.
            for (Bitmap bitmap : bitmaps.values()) {
                bitmap.restoreToEmpty();
            }
            
            callback.call(true);
        } else {
            // Example: on the first restore lastCheckPoint is 0, so checkpoint 100 triggers a full
            // load and records 100; a later reload that finds 100 again loads incrementally, while
            // one that finds 200 records 200 and loads fully.
            if (latestCheckpoint == lastCheckPoint) {
                LOG.info(tagZone.getTagZoneNameWithHostGroup() + " : do incremental loading.");
                restoreFromCheckpoint(bitmaps, callback, lastCheckPoint, true);
            } else {
                lastCheckPoint = latestCheckpoint;
                restoreFromCheckpoint(bitmaps, callback, lastCheckPoint, false);
            }
        }
    }
    
    private void restoreFromCheckpoint(Map<String, Bitmap> bitmaps, Callback<Boolean> callback, long latestCheckpoint, boolean incLoad) {
        List<Future<RestoreTaskStatus>> futures = new ArrayList<>();
        // Retry and log thresholds are read per restore, so configuration changes apply to the
        // next reload.
        int maxRetries = conf.getInt(Configurations.Optional.TAG_LOADER_MAXRETRIES,
                Configurations.DefaultValues.TAG_LOADER_MAXRETRIES);
        int threshold = conf.getInt(Configurations.Optional.LOG_DUMP_THRESHOLD,
                Configurations.DefaultValues.LOG_DUMP_THRESHOLD);
        TagZoneDirectory tagZoneDir = new TagZoneDirectory(fileSystem, fileSystem.getRoot(),
                tagZone.getTagHostGroup(), String.valueOf(latestCheckpoint), tagZone.getTagZoneName());
        try{
            // Ensures the checkpoint's zone directory exists; if that fails the restore reports
            // false before any task is submitted.
            HBaseUtils.checkAndCreateTagZoneDir(fileSystem, tagZoneDir.toAbsolutePath());
        } catch (IOException e){
            LOG.error("Restore from checkpoint failed.tagZoneDir=" + tagZoneDir.toAbsolutePath(), e);
            callback.call(false);
            return ;
        }
        // All of the zone's files are listed once and grouped by tag ID, so each bitmap only needs
        // a lookup instead of its own directory listing.
        ArrayListMultimap<Integer, BMFileStatus> allBitmapFiles = fileSystem.listFilesByTagId(tagZoneDir.toAbsolutePath());
        BMFile bmFile;
        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
            String tagKey = entry.getKey();
            Bitmap bitmap = entry.getValue();
            Integer tagID = bitmap.getTagID();
            List<BMFileStatus> thisTagBitmapFiles = allBitmapFiles.get(tagID);
            // Tags without files are reset on this thread and get no task, so the monitor waits
            // only for tags that have files.
            if (thisTagBitmapFiles == null || thisTagBitmapFiles.isEmpty()) {
                bitmap.restoreToEmpty();
            } else { //Restore bitmap using bitmap files
                bmFile = createBMFile(fileSystem, tagZoneDir, tagID, incLoad, thisTagBitmapFiles);
                RestoreCallable restoreCallable = new RestoreCallable(tagKey, bitmap, bmFile, maxRetries, threshold);
                // Restore tasks share the query executor with queries, so a large restore competes
                // with queries for threads.
                futures.add(queryExecutor.submit(restoreCallable));
            }
        }
        // Called even when no task was submitted; with zero tasks the monitor reports success.
        startRestoreProcessMonitor(String.valueOf(latestCheckpoint), futures, callback);
    }

    private BMFile createBMFile(WelbevikFileSystem fileSystem, TagZoneDirectory tagZoneDir, Integer tagID, boolean incLoad, List<BMFileStatus> tagBitmapFiles) {
        BMFileStatus baseBMFile = null;
        BMFileStatus tmpBaseBMFile = null;
        // If several base or temporary base files are listed, the last one seen is used.
        for (BMFileStatus bmFileStatus : tagBitmapFiles) {
            if (bmFileStatus.isBaseBMF()) {
                baseBMFile = bmFileStatus;
            } else if (bmFileStatus.isTmpBaseBMF()) {
                tmpBaseBMFile = bmFileStatus;
            }
        }
        boolean validBaseBMFile = false;
        boolean validTmpBaseBMFile = false;
        if (baseBMFile != null) {
            validBaseBMFile = baseBMFile.isValidFile();
            // Removing the base files from the tag's list, which is a live view into the multimap
            // built by the caller, leaves only incremental files.
            tagBitmapFiles.remove(baseBMFile);
        }
        if (tmpBaseBMFile != null) {
            validTmpBaseBMFile = tmpBaseBMFile.isValidFile();
            tagBitmapFiles.remove(tmpBaseBMFile);
        }
        IncBMFile incBMFile = null;
        // Example: files [base, inc1, inc2] give a base validity flag and an IncBMFile over [inc1,
        // inc2]; a list holding only a base file gives a null IncBMFile.
        if (!tagBitmapFiles.isEmpty()) {
            incBMFile = new IncBMFile();
            incBMFile.withFileSystem(fileSystem).withIncBitmapFiles(tagBitmapFiles);
        }
        
        BMFile bmFile = new BMFile();
        return bmFile.withFileSystem(this.fileSystem).withTagZoneDir(tagZoneDir).withTagID(tagID).withIncLoad(incLoad).withIncBMFile(incBMFile)
                .withValidBaseBMFile(validBaseBMFile).withValidTmpBaseBMFile(validTmpBaseBMFile);
    }

    /**
     * Returns the latest check point, -1 on error, or -2 if no check point exists.
     */
    private long findoutLatestCheckPoint() {
        String latestCheckpoint;
        try {
            // The checkpoint is looked up per tag host group, so all zones in a group share the
            // same checkpoint choice.
            latestCheckpoint = this.fileSystem.findoutLatestCheckPoint(this.tagZone.getTagHostGroup());
        } catch (IOException e) {
            LOG.error("Got exception while finding latest check point in TagZone " + tagZone.getTagZoneNameWithHostGroup(), e);
            return WelbevikConstants.INVALID_CHECKPOINT;
        }

        if (latestCheckpoint == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("No check point found in TagZone " + tagZone.getTagZoneNameWithHostGroup());
            }
            return WelbevikConstants.NO_CHECKPOINT;
        }
        
        try {
            // The checkpoint's name must be a decimal long: "100" gives 100, while a name that
            // does not parse is logged and treated as an error.
            return Long.valueOf(latestCheckpoint);
        } catch (NumberFormatException nfe) {
            LOG.error("Invalid checkpoint name " + latestCheckpoint + " that could not be converted into Long value");
            return WelbevikConstants.INVALID_CHECKPOINT;
        }
    }

    /**
     * Start a thread to monitor the restore progress asynchronously.
     * 
     * @param checkpoint Restored check point
     */
    private void startRestoreProcessMonitor(String checkpoint, List<Future<RestoreTaskStatus>> tasks, Callback<Boolean> callback) {
        LOG.info("Starting monitor for tagzone " + tagZone.getTagZoneNameWithHostGroup());
        
        // A new monitor thread is started for each restore, so the calling thread returns
        // immediately while tasks run.
        RestoreProgressMonitor monitor = new RestoreProgressMonitor(tagZone, checkpoint, tasks, callback);
        monitor.start();
    }
    
    /**
     * Waits for one restore's tasks and turns their results into a single true or false for the
     * callback. Runs as a daemon thread so it does not keep the JVM alive.
     */
    private class RestoreProgressMonitor extends Thread {
        private List<Future<RestoreTaskStatus>> restoreTasks = null;
        private String checkpoint = null; 
        private Callback<Boolean> callback;
        private TagZone tagZone;
        
        public RestoreProgressMonitor(TagZone tagZone, String checkpoint, List<Future<RestoreTaskStatus>> tasks, Callback<Boolean> callback) {
            setDaemon(true);
            setName("RestoreProgressMonitor");
            
            this.tagZone = tagZone;
            this.restoreTasks = tasks;
            this.checkpoint = checkpoint;
            this.callback = callback;
        }
        
        @Override
        public void run() {
            int tasks = restoreTasks.size();
            if (LOG.isInfoEnabled()) {
                LOG.info("Waiting for " + tasks + " restore tasks in TagZone " + tagZone.getTagZoneNameWithHostGroup());
            }
            
            List<RestoreTaskStatus> statues = null;
            int finished = 0;
            int failures = 0;
            
            statues = new ArrayList<RestoreTaskStatus>(tasks);
            // Futures are awaited in order. An interrupt or task exception is logged and the loop
            // goes on, but that task counts as neither finished nor failed.
            for (Future<RestoreTaskStatus> future : restoreTasks) {
                try {
                    RestoreTaskStatus taskStatus = future.get();
                    if (taskStatus.isSuccess()) {
                        statues.add(taskStatus);
                        finished++;
                    } else {
                        failures++;
                    }
                    
                } catch (InterruptedException e) {
                    LOG.warn("Restore task monitor thread got interrupted");
                } catch (ExecutionException e) {
                    LOG.warn("Restore task execution failed due to " + e.getMessage(), e);
                }
                
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(finished + " bitmaps were restored from check point " + checkpoint);
            }
            
            // Success needs every task to report success: with 5 tasks, 4 successes and 1
            // interrupted wait, finished is 4, not 5, so the callback gets false. Zero tasks gives
            // true.
            if (finished == tasks) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(finished + " bitmaps were restored from check point " + checkpoint);
                }
                
                if (callback != null) {
                    callback.call(true);
                }
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Restore task process status: Total tasks:" + tasks + ", finished: " + finished + ", failures: " + failures);
                }
                
                if (callback != null) {
                    callback.call(false);
                }
            }
            
        }
    }
}
