/*
 * Answers tag queries against a single HBase region and keeps a two-way mapping between external
 * tag host IDs and integer positions that the region's bitmaps use. A query is parsed, its marco
 * tags are first run recursively as sub-queries, and then one of three paths runs: a plain
 * filtered bitmap query, a minimum-number-should-match count over SHOULD clauses, or a
 * minimum-score-should-match sum of boost weights. A null response builder marks a sub-query,
 * which returns its bitmap; otherwise the response is filled in and null is returned. Mappings are
 * stored as paired rows under a prefix derived from the region start key. New positions come from
 * an atomic counter that is seeded once by a reverse scan for the highest stored position.
 */
package org.welbevik.ipc;

import static org.welbevik.common.WelbevikConstants.INVALID_POSITION_VALUE;
import static org.welbevik.common.WelbevikConstants.TAGZONE_BASE_FAMILY_BT;
import static org.welbevik.common.WelbevikConstants.TAGZONE_QUALIFIER;
import static org.welbevik.common.WelbevikRowKeys.decodeRowKeyOfPos2IDForPos;
import static org.welbevik.common.WelbevikRowKeys.encodeRowKeyOfID2Pos;
import static org.welbevik.common.WelbevikRowKeys.encodeRowKeyOfPos2ID;

import com.google.protobuf.ByteString;

import it.unimi.dsi.fastutil.floats.Float2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ShortOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.common.Utils;
import org.welbevik.filter.TFilter;
import org.welbevik.filter.WelbevikFilterUtil;
import org.welbevik.protobuf.WelbevikServiceProtos.GetTagHostIdRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.GetTagHostIdResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.InterestTag;
import org.welbevik.protobuf.WelbevikServiceProtos.ListResultsRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.ListResultsResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.MarcoTag;
import org.welbevik.protobuf.WelbevikServiceProtos.MatchNumberCount;
import org.welbevik.protobuf.WelbevikServiceProtos.MatchScoreCount;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryResponseInRegion;
import org.welbevik.query.CompoundQuery;
import org.welbevik.query.TClause;
import org.welbevik.query.TQuery;
import org.welbevik.query.TagQuery;
import org.welbevik.query.parser.ParseException;
import org.welbevik.query.parser.TagQueryParser;
import org.welbevik.zone.TagZone;

/**
 * Region-local executor; each instance is bound to one region and one tag zone, and all row keys
 * it reads or writes are built from that region's start key.
 */
public class HBaseQueryExecutor implements QueryExecutor {

    private static final Log LOG = LogFactory.getLog(HBaseQueryExecutor.class);
    /**
     * Threshold on the amount of data to count: for MSM it is compared with the summed lengths of
     * all clause arrays, and for MSSM with the cardinality of the base bitmap. Above it, counting
     * switches from boxed java.util.HashMap to fastutil open-hash maps.
     */
    public static final int HASHMAP_CEILING_SIZE = 200000;
    /**
     * Each clause bitmap that contains a position adds one to that position's count. Counts are
     * shorts, so queryWithMsm rejects an msm above Short.MAX_VALUE before casting it.
     */
    protected static final short MSM_COUNT_INCREMENT = 1;

    protected TagZone tagZone;
    protected HRegion region;
    /**
     * Prefix for every ID-to-position and position-to-ID row key, so the mappings of this region
     * stay inside its key range.
     */
    protected byte[] startKey;

    // -1 until the current max position has been scanned from the region
    protected AtomicInteger positionCounter = new AtomicInteger(-1);
    /**
     * Guards only the one-time seeding of positionCounter in initCurrMaxPosition. Increments after
     * seeding rely on the atomic counter alone.
     */
    private final Object POSITION_LOCK = new Object();
    protected boolean dumpTracingLogs;
    /**
     * Thread pool owned by the tag zone, used by buildBitmap to look up many positions in
     * parallel.
     */
    private ExecutorService queryExecutor;

    /**
     * dumpTracingLogs is unboxed into a primitive field, so it must not be null. A region without
     * region info falls back to the prefix for a null start key.
     */
    public HBaseQueryExecutor(HRegion region, TagZone tagZone, Boolean dumpTracingLogs) {
        this.tagZone = tagZone;
        this.region = region;
        this.dumpTracingLogs = dumpTracingLogs;
        if (region.getRegionInfo() == null) {
            this.startKey = HBaseUtils.getTagZonePrefixKey(null);
        } else {
            this.startKey = HBaseUtils.getTagZonePrefixKey(region.getRegionInfo().getStartKey());
        }
        this.queryExecutor = this.tagZone.getQueryExecutor();
    }

    @Override
    public RoaringBitmap buildBitmapById(List<byte[]> ids) throws IOException {
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        HRegionInfo regionInfo = region.getRegionInfo();
        List<byte[]> choseIds = new ArrayList<byte[]>();
        for (byte[] id : ids) {
            boolean inRange = HRegion.rowIsInRange(regionInfo, id);
            if (inRange) {
                choseIds.add(id);
            }
        }
        if (choseIds.isEmpty()) {
            return null;
        }

        return buildBitmap(choseIds);
    }

    @Override
    public QueryResponseInRegion query(QueryRequest request) throws IOException {
        QueryResponseInRegion.Builder builder = QueryResponseInRegion.newBuilder();
        builder.setCount(0);
        builder.setRegion(ByteString.copyFrom(region.getRegionInfo().getRegionName()));

        try {
            internalQuery(request, builder);
        } catch (ParseException e) {
            throw e;
        } catch (IOException e) {
            builder.setError(true);
        }
        return builder.build();
    }

    /**
     * Shared by top-level queries and marco-tag sub-queries. With a builder, every path fills the
     * builder and returns null. With a null builder, the matching bitmap is returned instead, and
     * null means no match.
     */
    private RoaringBitmap internalQuery(QueryRequest request, QueryResponseInRegion.Builder builder)
            throws IOException {
        long wholeStart = System.currentTimeMillis();

        TFilter filter = null;
        // The filter is built and initialised against this executor before parsing, so it is ready
        // when the query attaches it below.
        if (request.hasFilter()) {
            filter = WelbevikFilterUtil.toFilter(request.getFilter());
            WelbevikFilterUtil.initFilter(filter, this);
        }
        String condition = request.getCondition();

        if (dumpTracingLogs) {
            printTracingLog("New Query " + request.getRequestID() + " -> [CountOnly:"
                    + request.getCountOnly() + ",Limit:" + request.getLimit() + ",FirstPageSize:"
                    + request.getFirstPageSize() + ",InterestTags:" + request.getInterestTagsCount()
                    + ",Msm:" + request.getMinimumNumberShouldMatch() + "]");
        }

        try {
            TagQueryParser qp = this.tagZone.newQueryParser();
            TQuery query = qp.parse(condition);
            // An unparseable condition returns without touching the builder, so a top-level
            // response reports a count of 0 and no error flag.
            if (query == null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Provided query condition is illegal. Condition: " + condition);
                }
                return null;
            }
            query.setFilter(filter);
            // Marco tags must be resolved before a path is chosen, because both the tag zone and
            // the MSM clause loop read the bitmaps attached here.
            queryMarcoTag(request, query);

            int msm = request.getMinimumNumberShouldMatch();
            float mssm = request.getMinimumScoreShouldMatch();
            CompoundQuery cq = null;
            if (query instanceof CompoundQuery) {
                cq = (CompoundQuery) query;
            }

            RoaringBitmap resultBitmap = null;
            // MSSM takes precedence over MSM, and both apply only to compound queries. For
            // example, a single-tag query with msm 2 still takes the plain path.
            if (mssm > 0 && cq != null) {
                resultBitmap = queryWithMssm(request, builder, filter, cq);
            } else if (msm > 0 && cq != null) {
                resultBitmap = queryWithMsm(request, builder, msm, cq);
            } else {
                resultBitmap = queryWithoutMatch(request, builder, filter, query);
            }

            if (dumpTracingLogs) {
                long wholeEnd = System.currentTimeMillis();
                if (LOG.isInfoEnabled()) {
                    // Reports the builder's count for top-level queries and the bitmap cardinality
                    // for sub-queries.
                    LOG.info("Query [" + request.getRequestID() + "] finished with "
                            + (wholeEnd - wholeStart) + "ms, found "
                            + (builder != null ? builder.getCount() : (resultBitmap != null ? resultBitmap
                                    .getCardinality() : 0)) + " results.");
                }
            }
            return resultBitmap;
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query failed due to " + e.getMessage(), e);
            }
            throw e;
        }
    }

    /**
     * First computes the plain filtered result of the whole compound query, then scores each of
     * its positions by the summed weights of the boost tag queries that also match it. For
     * example, with base {1,2,3}, tag A of weight 2 hitting {1,2} and tag B of weight 1.5 hitting
     * {2,3}, the scores are 1→2, 2→3.5 and 3→1.5; with mssm 2 the result is [2, 1], highest score
     * first.
     */
    private RoaringBitmap queryWithMssm(QueryRequest request,
            QueryResponseInRegion.Builder builder, TFilter filter, CompoundQuery cq)
            throws IOException {
        RoaringBitmap bitmap = queryWithoutMatch(request, filter, cq);
        if (bitmap == null || bitmap.isEmpty()) {
            return null;
        }

        Set<TagQuery> boostTagQueries = cq.getBoostTagQuery(request.getScoreDynamicTag());
        if (boostTagQueries == null || boostTagQueries.isEmpty()) {
            return null;
        }

        // The base cardinality bounds how many positions can get a score, so it decides which map
        // implementation to use.
        int cardinality = bitmap.getCardinality();
        RoaringBitmap[] tagBitmaps = new RoaringBitmap[boostTagQueries.size()];
        float[] tagWeights = new float[boostTagQueries.size()];
        boolean hasFloatBoost = false;

        int index = 0;
        RoaringBitmap tagBitmap = null;
        for (TagQuery tagQuery : boostTagQueries) {
            // Each boost bitmap is cut down to the base result so that only positions already
            // matching the query can score. A null tag result leaves a null slot, which the
            // scorers skip.
            tagBitmap = this.tagZone.query(tagQuery);
            RoaringBitmap tagFilterBitmap = null;
            if (tagBitmap != null) {
                tagFilterBitmap = RoaringBitmap.and(tagBitmap, bitmap);
            }
            tagBitmaps[index] = tagFilterBitmap;
            tagWeights[index] = tagQuery.getWeight();
            index++;
            // A single non-integer weight switches the whole filter to the one-decimal rounding
            // comparison, which tolerates float summation error.
            if (!Utils.isInteger(tagQuery.getWeight())) {
                hasFloatBoost = true;
            }
        }

        MssmQueryResult mssmQueryResult = null;
        float mssm = request.getMinimumScoreShouldMatch();
        if (cardinality > HASHMAP_CEILING_SIZE) {
            mssmQueryResult = scoreWithOpenHashMap(tagBitmaps, tagWeights, mssm, hasFloatBoost);
        } else {
            mssmQueryResult = scoreWithHashMap(tagBitmaps, tagWeights, mssm, hasFloatBoost);
        }

        Integer[] result = mssmQueryResult.getResult();
        if (result == null) {
            if (this.dumpTracingLogs) {
                printTracingLog("Query " + request.getRequestID()
                        + ": Found 0 results for MSSM query with specified minimumScoreShouldMatch "
                        + mssm);
            }
            return null;
        }

        if (this.dumpTracingLogs) {
            printTracingLog("Query " + request.getRequestID() + ": Found " + result.length
                    + " results for MSSM query with specified minimumScoreShouldMatch " + mssm);
        }

        // Sub-query: the scored positions become a plain bitmap, and the score order is not kept.
        if (builder == null) {
            // sub-query
            return RoaringExt.bitmapFrom(result);
        }
        // The count covers all scored matches. The first page, the interest-tag counts and the
        // score histogram are added only when more than a count was asked for.
        builder.setCount(result.length);
        if (!request.getCountOnly()) {
            listInternalIDsAndResultsOfFirstPage(builder, request, result);
            countOfInterestTags4MsmQuery(builder, request, result);
            setMatchScoreCounts(builder, request, mssmQueryResult);
        }
        return null;
    }

    /**
     * Runs the query through the tag zone and applies the filter's global inclusion before its
     * global exclusion. Returns null when the tag zone finds nothing.
     */
    private RoaringBitmap queryWithoutMatch(QueryRequest request, TFilter filter, TQuery query)
            throws IOException {
        RoaringBitmap bitmap = this.tagZone.query(query);
        if (bitmap == null) {
            if (this.dumpTracingLogs) {
                printTracingLog("Found 0 results for normal query");
            }
            return null;
        }

        // apply filter
        if (filter != null) {
            bitmap = filter.globalAnd(bitmap);
            bitmap = filter.globalNot(bitmap);
        }

        return bitmap;
    }

    /**
     * Sub-queries get the filtered bitmap back directly. Top-level queries get the builder filled
     * only when something matched; a null bitmap leaves the count at the 0 set in query().
     */
    private RoaringBitmap queryWithoutMatch(QueryRequest request,
            QueryResponseInRegion.Builder builder, TFilter filter, TQuery query) throws IOException {
        RoaringBitmap bitmap = queryWithoutMatch(request, filter, query);
        if (builder == null) {
            // sub-query
            return bitmap;
        }

        if (bitmap != null) {
            buildResultWithoutMatch(request, builder, bitmap);
        }
        return null;
    }

    /**
     * Interest tags are counted against the whole result bitmap, not only the returned page of
     * IDs.
     */
    private void buildResultWithoutMatch(QueryRequest request,
            QueryResponseInRegion.Builder builder, RoaringBitmap bitmap) throws IOException {
        int results = bitmap.getCardinality();
        if (this.dumpTracingLogs) {
            printTracingLog("Query " + request.getRequestID() + ": Found " + results
                    + " results for normal query");
        }

        builder.setCount(results);
        if (!request.getCountOnly()) {
            listInternalIDsAndResultsOfFirstPage(builder, request, RoaringExt.toIntegers(bitmap));
            countOfInterestTags(builder, request, bitmap);
        }
    }

    /**
     * Counts how many SHOULD clauses each position satisfies and keeps the positions that reach
     * msm. The result is ordered by that number, highest first.
     */
    private RoaringBitmap queryWithMsm(QueryRequest request,
            QueryResponseInRegion.Builder builder, int msm, CompoundQuery cq) throws IOException {

        if (msm > Short.MAX_VALUE) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query " + request.getRequestID()
                        + ": MinimumNumberShouldMatch is exceeding than the max size "
                        + Short.MAX_VALUE);
            }
            return null;
        }

        // With fewer clauses than msm no position can reach the threshold, so the count is set to
        // 0 straight away.
        List<TClause> clauses = cq.clauses();
        if (clauses == null || clauses.size() < msm) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query " + request.getRequestID() + ": Clauses size "
                        + (clauses == null ? 0 : clauses.size())
                        + " is less than specified minimumNumberShouldMatch " + msm);
            }
            if (builder != null) {
                builder.setCount(0);
            }
            return null;
        }

        MsmQueryResult msmQueryResult = minNumShouldMatch(cq, (short) msm);
        // minNumShouldMatch returns null as soon as a clause is not a SHOULD clause; in that case
        // the builder keeps its count of 0.
        if (msmQueryResult == null) {
            // not all clauses are SHOULD clauses
            return null;
        }
        Integer[] result = msmQueryResult.getResult();
        if (result == null) {
            if (this.dumpTracingLogs) {
                printTracingLog("Query " + request.getRequestID()
                        + ": Found 0 results for MSM query with specified minimumNumberShouldMatch "
                        + msm);
            }
            return null;
        }

        if (this.dumpTracingLogs) {
            printTracingLog("Query " + request.getRequestID() + ": Found " + result.length
                    + " results for MSM query with specified minimumNumberShouldMatch " + msm);
        }

        if (builder == null) {
            // sub-query
            return RoaringExt.bitmapFrom(result);
        }
        builder.setCount(result.length);
        if (!request.getCountOnly()) {
            listInternalIDsAndResultsOfFirstPage(builder, request, result);
            countOfInterestTags4MsmQuery(builder, request, result);
            setMatchNumberCounts(builder, request, msmQueryResult);
        }
        // Group counts are produced even for count-only requests, unlike the page, the interest
        // tags and the histogram above.
        if (request.getCountOfGroups()) {
            countOfFirstLevelGroups(builder, msmQueryResult.getGroupBitmaps(), result);
        }
        return null;
    }

    /**
     * Each marco tag's embedded request runs through internalQuery with no builder, so it yields a
     * bitmap, or null, stored under the tag name. Nested marco tags recurse in the same way.
     * Limits and paging of the embedded requests play no part.
     */
    private void queryMarcoTag(QueryRequest request, TQuery query) throws IOException {
        List<MarcoTag> marcoTags = request.getMarcoTagsList();
        if (marcoTags == null || marcoTags.isEmpty()) {
            return;
        }

        Map<String, RoaringBitmap> marcoTagBitmaps = new HashMap<String, RoaringBitmap>();
        RoaringBitmap tmpResult = null;
        for (MarcoTag marcoTag : marcoTags) {
            // do not support paging for marco tag request.
            tmpResult = internalQuery(marcoTag.getQueryRequest(), null);
            marcoTagBitmaps.put(marcoTag.getTagName(), tmpResult);
        }
        query.setMarcoTagBitmaps(marcoTagBitmaps);
    }

    @Override
    public GetTagHostIdResponse getInternalTagHostID(GetTagHostIdRequest request)
            throws IOException {
        GetTagHostIdResponse.Builder builder = GetTagHostIdResponse.newBuilder();

        byte[] tagHostID = request.getTagHostId().toByteArray();
        if (tagHostID == null || tagHostID.length == 0) {
            builder.setTagHostId(-1);
        } else {
            int internalID = getBitmapPosition(tagHostID);
            builder.setTagHostId(internalID);
        }
        return builder.build();
    }

    @Override
    public ListResultsResponse listResults(ListResultsRequest request) throws IOException {
        ListResultsResponse.Builder builder = ListResultsResponse.newBuilder();

        List<Integer> internalRowIds = request.getInternalRowIdsList();
        try {
            for (Integer position : internalRowIds) {
                byte[] id = getTagHostID(position);
                if (id != null) {
                    builder.addResults(ByteString.copyFrom(id));
                }
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("List results failed due to " + e.getMessage());
            }
            throw e;
        }

        return builder.build();
    }

    @Override
    public MsmQueryResult minNumShouldMatch(CompoundQuery query, short minNumShouldMatch)
            throws IOException {
        MsmQueryResult msmQueryResult = new MsmQueryResult();

        List<TClause> clauses = query.clauses();
        TFilter filter = query.getFilter();
        int size = clauses.size();
        RoaringBitmap[] bitmaps = new RoaringBitmap[size];
        int pos = 0;
        if (this.dumpTracingLogs) {
            printTracingLog("MinNumShouldMatch query with " + size + " clauses");
        }
        for (TClause clause : clauses) {
            // Returns null as soon as a clause is not a SHOULD clause; MSM counting is defined
            // only over optional clauses.
            if (!clause.isShouldSatisfied()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Minimum should match query requires all the clauses occur as SHOULD");
                }
                return null;
            }
            TQuery clauseQuery = clause.getQuery();
            // Clauses are queried one by one, so each needs the marco-tag bitmaps that were
            // attached to the compound query.
            clauseQuery.setMarcoTagBitmaps(query.getMarcoTagBitmaps());
            RoaringBitmap bitmap = this.tagZone.query(clauseQuery);
            // An empty bitmap stands in for a clause with no matches, which keeps the indexes
            // aligned. Filtering is skipped for it because nothing is left to filter.
            if (bitmap == null) {
                bitmap = new RoaringBitmap();
            } else if (filter != null) {
                // apply filter to the non-empty clause bitmap
                bitmap = filter.groupAnd(pos, bitmap);
                bitmap = filter.globalAnd(bitmap);
                bitmap = filter.groupNot(pos, bitmap);
                bitmap = filter.globalNot(bitmap);
            }
            bitmaps[pos++] = bitmap;
        }
        msmQueryResult.setGroupBitmaps(bitmaps);

        // Counting needs a positive threshold that the number of clauses can reach. Otherwise
        // every clause is required, which is computed as a straight intersection.
        if (size >= minNumShouldMatch && minNumShouldMatch > 0) {
            MsmQueryResult tmpResult = minNumShouldMatch(bitmaps, minNumShouldMatch);
            msmQueryResult.setResult(tmpResult.getResult());
            msmQueryResult.setMatchNumberCounts(tmpResult.getMatchNumberCounts());
        } else {
            pos = 0;
            // Sorting by ascending cardinality makes the first intersection as small as possible.
            // Subtracting two non-negative cardinalities cannot overflow. The first two slots are
            // read unconditionally, so this branch needs at least two clauses.
            Arrays.sort(bitmaps, new Comparator<RoaringBitmap>() {
                @Override
                public int compare(RoaringBitmap o1, RoaringBitmap o2) {
                    return o1.getCardinality() - o2.getCardinality();
                }
            });
            RoaringBitmap result = RoaringBitmap.and(bitmaps[pos++], bitmaps[pos++]);
            for (int i = pos; i < size; i++) {
                result = RoaringBitmap.and(result, bitmaps[i]);
            }
            msmQueryResult.setResult(RoaringExt.toIntegers(result));
        }
        return msmQueryResult;
    }

    @Override
    public MsmQueryResult minNumShouldMatch(RoaringBitmap[] bitmaps, short minNumShouldMatch) {
        int size = bitmaps.length;
        int[][] flatMaps = new int[size][];
        long totalSize = 0l;
        for (int i = 0; i < size; i++) {
            int[] flatMap = bitmaps[i].toArray();
            flatMaps[i] = flatMap;
            totalSize += flatMap.length;
        }
        printTracingLog("Total bitmap cardinality is " + totalSize);
        if (totalSize > HASHMAP_CEILING_SIZE) {
            return countWithOpenHashMap(flatMaps, minNumShouldMatch);
        }
        return countWithHashMap(flatMaps, minNumShouldMatch);
    }

    /**
     * Counts, for each position, how many arrays contain it. For example, position 7 in arrays 0
     * and 2 ends with a count of 2. Each bitmap holds a position at most once, so a count never
     * exceeds the number of clauses.
     */
    protected MsmQueryResult countWithHashMap(int[][] flatMaps, short minNumShouldMatch) {
        long startTime = System.nanoTime();

        Map<Integer, Short> map = new HashMap<Integer, Short>();
        for (int[] flatMap : flatMaps) {
            for (int id : flatMap) {
                Short curr = map.get(id);
                if (curr == null) {
                    map.put(id, MSM_COUNT_INCREMENT);
                } else {
                    curr = (short) (curr + MSM_COUNT_INCREMENT);
                    map.put(id, curr);
                }
            }
        }
        long endTime = System.nanoTime();
        List<Entry<Integer, Short>> entries = new ArrayList<Entry<Integer, Short>>(map.entrySet());

        return sortAndFilterResult4MsmQuery(entries, minNumShouldMatch, endTime - startTime);
    }

    /**
     * Adds each non-empty slot's weight to every position in that slot. Null and empty slots are
     * skipped, so positions that match no boost tag get no entry and are never returned.
     */
    protected MssmQueryResult scoreWithHashMap(RoaringBitmap[] bitmap, float[] tagWeights,
            float mssm, boolean hasFloatBoost) {
        long startTime = System.nanoTime();

        Map<Integer, Float> map = new HashMap<Integer, Float>();
        for (int i = 0; i < bitmap.length; i++) {
            if (bitmap[i] == null || bitmap[i].isEmpty()) {
                continue;
            }
            float weight = tagWeights[i];
            for (int id : bitmap[i].toArray()) {
                Float curr = map.get(id);
                if (curr == null) {
                    map.put(id, weight);
                } else {
                    curr += weight;
                    map.put(id, curr);
                }
            }
        }
        long endTime = System.nanoTime();
        List<Entry<Integer, Float>> entries = new ArrayList<Entry<Integer, Float>>(map.entrySet());

        return sortAndFilterResult4MssmQuery(entries, mssm, hasFloatBoost, endTime - startTime);
    }

    /**
     * Same counting as countWithHashMap, but map.add accumulates onto the map's default value of
     * zero, so no boxed lookup is needed per position.
     */
    protected MsmQueryResult countWithOpenHashMap(int[][] flatMaps, short minNumShouldMatch) {
        long startTime = System.nanoTime();

        Int2ShortOpenHashMap map = new Int2ShortOpenHashMap();
        for (int[] flatMap : flatMaps) {
            for (int id : flatMap) {
                map.add(id, MSM_COUNT_INCREMENT);
            }
        }

        long endTime = System.nanoTime();
        List<Entry<Integer, Short>> entries = new ArrayList<Entry<Integer, Short>>(map.entrySet());

        return sortAndFilterResult4MsmQuery(entries, minNumShouldMatch, endTime - startTime);
    }

    /**
     * Same weight summing as scoreWithHashMap, with the open-hash map accumulating from zero.
     */
    protected MssmQueryResult scoreWithOpenHashMap(RoaringBitmap[] bitmap, float[] tagWeights,
            float mssm, boolean hasFloatBoost) {
        long startTime = System.nanoTime();

        Int2FloatOpenHashMap map = new Int2FloatOpenHashMap();
        for (int i = 0; i < bitmap.length; i++) {
            if (bitmap[i] == null || bitmap[i].isEmpty()) {
                continue;
            }
            float weight = tagWeights[i];
            for (int id : bitmap[i].toArray()) {
                map.add(id, weight);
            }
        }
        long endTime = System.nanoTime();
        List<Entry<Integer, Float>> entries = new ArrayList<Entry<Integer, Float>>(map.entrySet());

        return sortAndFilterResult4MssmQuery(entries, mssm, hasFloatBoost, endTime - startTime);
    }

    /**
     * Keeps the entries whose count reaches the threshold, sorts them by count, highest first, and
     * builds a histogram of count to number of positions. For example, counts {1:3, 2:2, 5:3} with
     * threshold 2 give the result [1, 5, 2] and the histogram {3:2, 2:1}. The sort is stable, so
     * tied positions keep the map's iteration order.
     */
    protected MsmQueryResult sortAndFilterResult4MsmQuery(List<Entry<Integer, Short>> entries,
            final short minNumShouldMatch, final long countTime) {
        long startTime = System.nanoTime();

        List<Entry<Integer, Short>> tmpEntries = new ArrayList<Entry<Integer, Short>>();
        for (Entry<Integer, Short> entry : entries) {
            if (entry.getValue() >= minNumShouldMatch) {
                tmpEntries.add(entry);
            }
        }
        Collections.sort(tmpEntries, new Comparator<Entry<Integer, Short>>() {
            @Override
            public int compare(Entry<Integer, Short> o1, Entry<Integer, Short> o2) {
                // Counts are shorts, so the difference fits in an int without overflow.
                return o2.getValue() - o1.getValue();
            }
        });

        List<Integer> result = new ArrayList<Integer>(tmpEntries.size());
        Int2IntOpenHashMap matchNumberCounts = new Int2IntOpenHashMap();
        for (Entry<Integer, Short> entry : tmpEntries) {
            result.add(entry.getKey());
            matchNumberCounts.add(entry.getValue(), 1);
        }
        long endTime = System.nanoTime();
        if (this.dumpTracingLogs) {
            long filter = (endTime - startTime) / 1000;
            long total = countTime + filter;
            printTracingLog("Found " + result.size() + " satisfied results with minNumShouldMatch "
                    + minNumShouldMatch + ". MSM calculation time(microsecond): Total:" + total
                    + ",Count:" + countTime + ",Filter:" + filter);
        }

        MsmQueryResult msmQueryResult = new MsmQueryResult();
        msmQueryResult.setResult(result.toArray(new Integer[0]));
        msmQueryResult.setMatchNumberCounts(matchNumberCounts);
        return msmQueryResult;
    }

    /**
     * Same shape as the MSM variant with float scores: the threshold filter chosen by the weight
     * type, a descending sort by score, and a histogram of score to number of positions.
     */
    protected MssmQueryResult sortAndFilterResult4MssmQuery(List<Entry<Integer, Float>> entries,
            final float minScoreShouldMatch, boolean hasFloatBoost, final long countTime) {
        long startTime = System.nanoTime();

        List<Entry<Integer, Float>> tmpEntries = null;
        if (hasFloatBoost) {
            tmpEntries = filterUnmatchedWithFloatBoost(entries, minScoreShouldMatch);
        } else {
            tmpEntries = filterUnmatchedWithIntBoost(entries, minScoreShouldMatch);
        }
        Collections.sort(tmpEntries, new Comparator<Entry<Integer, Float>>() {
            @Override
            public int compare(Entry<Integer, Float> o1, Entry<Integer, Float> o2) {
                return o2.getValue().compareTo(o1.getValue()); // DESC
            }
        });

        List<Integer> result = new ArrayList<Integer>(tmpEntries.size());
        Float2IntOpenHashMap matchScoreCounts = new Float2IntOpenHashMap();
        for (Entry<Integer, Float> entry : tmpEntries) {
            result.add(entry.getKey());
            matchScoreCounts.add(entry.getValue(), 1);
        }
        long endTime = System.nanoTime();
        if (this.dumpTracingLogs) {
            long filter = (endTime - startTime) / 1000;
            long total = countTime + filter;
            printTracingLog("Found " + result.size()
                    + " satisfied results with minScoringShouldMatch " + minScoreShouldMatch
                    + ". MSSM calculation time(microsecond): Total:" + total + ",Count:" + countTime
                    + ",Filter:" + filter);
        }

        MssmQueryResult mssmQueryResult = new MssmQueryResult();
        mssmQueryResult.setResult(result.toArray(new Integer[0]));
        mssmQueryResult.setMatchScoreCounts(matchScoreCounts);
        return mssmQueryResult;
    }

    /**
     * With integer weights every sum is exact, so a plain comparison is enough.
     */
    private List<Entry<Integer, Float>> filterUnmatchedWithIntBoost(
            List<Entry<Integer, Float>> entries, final float minScoreShouldMatch) {
        List<Entry<Integer, Float>> tmpEntries = new ArrayList<Entry<Integer, Float>>();
        for (Entry<Integer, Float> entry : entries) {
            if (entry.getValue() >= minScoreShouldMatch) {
                tmpEntries.add(entry);
            }
        }
        return tmpEntries;
    }

    /**
     * Compares at one decimal place so that float summation error does not drop a match. A score
     * qualifies if it is at least the threshold or less than 0.1 below it, and then only if its
     * rounded value reaches the rounded threshold. For example, with mssm 1.0, a score of
     * 0.99999994 rounds to 1.0 and is kept, while 0.94 rounds to 0.9 and is dropped. The rounded
     * score is written back into the entry, so the sort and the histogram see the rounded value.
     */
    private List<Entry<Integer, Float>> filterUnmatchedWithFloatBoost(
            List<Entry<Integer, Float>> entries, final float minScoreShouldMatch) {
        int dividend = 10;
        float divider = dividend;
        float percisionMssm = Math.round(minScoreShouldMatch * dividend) / (divider);
        List<Entry<Integer, Float>> tmpEntries = new ArrayList<Entry<Integer, Float>>();
        for (Entry<Integer, Float> entry : entries) {
            if (entry.getValue() >= minScoreShouldMatch
                    || Math.abs(minScoreShouldMatch - entry.getValue()) < 0.1f) {
                float tmpValue = Math.round(entry.getValue() * dividend) / (divider);
                if (tmpValue >= percisionMssm) {
                    entry.setValue(tmpValue);
                    tmpEntries.add(entry);
                }
            }
        }
        return tmpEntries;
    }

    @Override
    public void listInternalIDsAndResultsOfFirstPage(QueryResponseInRegion.Builder builder,
            QueryRequest request, Integer[] results) throws IOException {
        if (request.getCountOnly()) {// countOnly is true
            return;
        }

        int totalResults = builder.getCount();
        if (totalResults == 0) {
            printTracingLog("No satisfied results found for condition " + request.getCondition());
            return;
        }

        int limit = request.getLimit();
        int firstPageSize = request.getFirstPageSize();
        if (limit <= 0 && firstPageSize <= 0) {
            if (this.dumpTracingLogs) {
                printTracingLog("No need to return any internal IDs for condition "
                        + request.getCondition());
            }
            return;
        }

        int resultCounter = 0;
        for (Integer internalID : results) {
            if (resultCounter >= limit) {
                if (this.dumpTracingLogs) {
                    printTracingLog("Found results " + results.length
                            + " exceeding the specified limit " + limit);
                }
                break;
            }

            builder.addInternalIds(internalID);
            if (resultCounter < firstPageSize) {
                byte[] id = this.getTagHostID(internalID);
                // Unmapped positions are skipped, so the host-ID list can be shorter than the page
                // and need not line up with the internal IDs.
                if (id != null) {
                    builder.addTagHostsOfFirstPage(ByteString.copyFrom(id));
                }
            }
            resultCounter++;
        }
    }

    @Override
    public void countOfInterestTags(QueryResponseInRegion.Builder builder, QueryRequest request,
            RoaringBitmap result) throws IOException {
        List<String> interestTags = request.getInterestTagsList();
        if (interestTags == null || interestTags.size() == 0) {
            return;
        }

        countOfInterestTags(builder, interestTags, result);
    }

    @Override
    public void countOfInterestTags4MsmQuery(QueryResponseInRegion.Builder builder,
            QueryRequest request, Integer[] result) throws IOException {
        List<String> interestTags = request.getInterestTagsList();
        if (interestTags == null || interestTags.size() == 0) {
            return;
        }

        RoaringBitmap resultMap = RoaringExt.bitmapFrom(result);
        countOfInterestTags(builder, interestTags, resultMap);
    }

    /**
     * Each group bitmap is a clause's filtered result, and it is counted against the final result.
     */
    private void countOfFirstLevelGroups(QueryResponseInRegion.Builder builder,
            RoaringBitmap[] groupBitmaps, Integer[] result) throws IOException {
        if (groupBitmaps == null || groupBitmaps.length == 0) {
            return;
        }

        RoaringBitmap resultMap = RoaringExt.bitmapFrom(result);
        countOfGroups(builder, groupBitmaps, resultMap);
    }

    /**
     * Adds one entry per distinct match number, giving how many returned positions matched exactly
     * that many clauses.
     */
    private void setMatchNumberCounts(QueryResponseInRegion.Builder builder, QueryRequest request,
            MsmQueryResult msmQueryResult) {
        if (request.getCountOnly()) {
            return;
        }

        Map<Integer, Integer> matchNumberCounts = msmQueryResult.getMatchNumberCounts();
        if (matchNumberCounts == null || matchNumberCounts.isEmpty()) {
            return;
        }
        for (Entry<Integer, Integer> entry : matchNumberCounts.entrySet()) {
            MatchNumberCount.Builder countBuilder = MatchNumberCount.newBuilder();
            countBuilder.setMatchNumber(entry.getKey());
            countBuilder.setCount(entry.getValue());
            builder.addMatchNumberCounts(countBuilder.build());
        }
    }

    /**
     * Adds one entry per distinct score; with float weights these are the one-decimal rounded
     * scores.
     */
    private void setMatchScoreCounts(QueryResponseInRegion.Builder builder, QueryRequest request,
            MssmQueryResult mssmQueryResult) {
        if (request.getCountOnly()) {
            return;
        }

        Map<Float, Integer> matchScoreCounts = mssmQueryResult.getMatchScoreCounts();
        if (matchScoreCounts == null || matchScoreCounts.isEmpty()) {
            return;
        }
        for (Entry<Float, Integer> entry : matchScoreCounts.entrySet()) {
            MatchScoreCount.Builder countBuilder = MatchScoreCount.newBuilder();
            countBuilder.setScore(entry.getKey());
            countBuilder.setCount(entry.getValue());
            builder.addMatchScoreCounts(countBuilder.build());
        }
    }

    @Override
    public int getBitmapPosition(byte[] tagHostID) throws IOException {
        byte[] positionValue = queryPositionInRegion(tagHostID);
        if (positionValue != null) {
            return Bytes.toInt(positionValue);
        }

        Region.RowLock rowLock = this.region.getRowLock(tagHostID);
        try {
            positionValue = queryPositionInRegion(tagHostID);
            if (positionValue != null) {
                return Bytes.toInt(positionValue);
            }
            return insertNewMappingInfos(tagHostID);
        } finally {
            if (rowLock != null) {
                rowLock.release();
            }
        }
    }

    /**
     * Looks up the ID-to-position row. Returns null when the row or column is absent, in which
     * case Result.getValue gives null.
     */
    private byte[] queryPositionInRegion(byte[] tagHostID) throws IOException {
        byte[] identificationRowKey = encodeRowKeyOfID2Pos(this.startKey, tagHostID);
        Get get = new Get(identificationRowKey);
        get.addColumn(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER);
        Result result = this.region.get(get);
        if (result == null) {
            // position entry not found
            return null;
        }

        return result.getValue(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER);
    }

    @Override
    public byte[] getTagHostID(int position) throws IOException {
        byte[] rowKey = encodeRowKeyOfPos2ID(this.startKey, position);
        Get get = new Get(rowKey);
        get.addColumn(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER);

        byte[] value = null;
        try {
            Result result = this.region.get(get);
            if (result != null && !result.isEmpty()) {
                value = result.getValue(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER);
            }
            if (value == null) {
                LOG.warn("Query data in partition table failed, rowkey=" + Bytes.toString(rowKey));
            }
            return value;
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query data in partition table failed, rowkey=" + Bytes.toString(rowKey), e);
            }
            throw e;
        }
    }

    @Override
    public void printTracingLog(String msg) {
        if (LOG.isInfoEnabled()) {
            LOG.info("[" + tagZone.getTagZoneName() + "] " + msg);
        }
    }

    /**
     * The counter advances before the rows are written, so if the write throws, that position is
     * never handed out again.
     */
    int insertNewMappingInfos(byte[] tagHostID) throws IOException {
        int position = getNextPostion();
        insertOneMappingInfo(tagHostID, position);
        return position;
    }

    /**
     * Writes both directions of the mapping in one batch. The position is stored as a 4-byte
     * big-endian int, which getBitmapPosition reads back with Bytes.toInt.
     */
    void insertOneMappingInfo(byte[] tagHostID, int position) throws IOException {
        byte[] positionBytes = Bytes.toBytes(position);
        byte[] posVsIdRowKey = encodeRowKeyOfPos2ID(this.startKey, position);
        Put posVsIdPut = new Put(posVsIdRowKey);
        posVsIdPut.addColumn(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER, tagHostID);

        byte[] idVsPosRowKey = encodeRowKeyOfID2Pos(this.startKey, tagHostID);
        Put idVsPosPut = new Put(idVsPosRowKey);
        idVsPosPut.addColumn(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER, positionBytes);

        this.region.batchMutate(new Mutation[] { posVsIdPut, idVsPosPut });
    }

    /**
     * Seeds the counter on first use, then increments it. For an empty region the seed is 0, so
     * the first position handed out is 1.
     */
    int getNextPostion() throws IOException {
        initCurrMaxPosition();
        return this.positionCounter.addAndGet(1);
    }

    /**
     * Double-checked seeding: the unlocked check skips the lock once the counter is set. The
     * locked re-check stops two threads from both scanning, and a failed scan leaves -1 so a later
     * call tries again.
     */
    void initCurrMaxPosition() throws IOException {
        if (this.positionCounter.get() >= 0) {
            return;
        }

        synchronized (POSITION_LOCK) {
            if (this.positionCounter.get() < 0) {
                int currMaxPosition = scanCurrMaxPosition();
                this.positionCounter.set(currMaxPosition);
            }
        }
    }

    /**
     * Finds the highest stored position by reading the first row of a reversed scan over the
     * position-to-ID key range. The reversed scan runs from the higher row to the lower one, which
     * is why the stop row of the range is set as the scan's start and the start row as its stop.
     * This takes the first row as the maximum, so the key encoding must sort rows in position
     * order.
     */
    int scanCurrMaxPosition() throws IOException {
        int currMaxPosition = 0;
        Scan scan = new Scan();
        byte[] startRow = WelbevikRowKeys.getStartRowOfPos2ID(this.startKey);
        byte[] stopRow = WelbevikRowKeys.getStopRowOfPos2ID(this.startKey);
        scan.setStopRow(startRow);
        scan.setStartRow(stopRow);
        scan.setReversed(true);
        scan.setCaching(1);
        scan.addColumn(TAGZONE_BASE_FAMILY_BT, TAGZONE_QUALIFIER);
        RegionScanner scanner = this.region.getScanner(scan);
        try {
            List<Cell> cells = new ArrayList<Cell>();
            scanner.next(cells);
            // No row means no positions yet, and 0 is returned. A row that does not decode fails
            // the seeding instead of reusing positions.
            if (!cells.isEmpty()) {
                Cell result = cells.get(0);
                byte[] row = result.getRow();
                currMaxPosition = decodeRowKeyOfPos2IDForPos(row, startKey);
                if (currMaxPosition == INVALID_POSITION_VALUE) {
                    throw new IOException("Init current max position failed as invalid data:"
                            + Bytes.toString(row));
                }
            }
            return currMaxPosition;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * The tag zone returns counts in the same order as interestTags; any missing trailing count is
     * reported as 0. A counting IOException is only logged, so the query still succeeds with no
     * interest-tag entries.
     */
    void countOfInterestTags(QueryResponseInRegion.Builder builder, List<String> interestTags,
            RoaringBitmap resultMap) throws IOException {
        try {
            List<Integer> results = this.tagZone.countWithBaseBitmap(interestTags, resultMap);
            for (int i = 0; i < interestTags.size(); i++) {
                InterestTag.Builder tagBuilder = InterestTag.newBuilder();
                tagBuilder.setTag(interestTags.get(i));
                int count = (i < results.size() ? results.get(i) : 0);
                tagBuilder.setCount(count);
                builder.addInterestTags(tagBuilder.build());
            }
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Count of interest tag failed", e);
            }
        }
    }

    /**
     * Reports one entry per clause, tagged "$" plus the clause index, holding how many result
     * positions that clause matched. For example, with result {1,2,5} and clause 0 holding
     * {1,5,9}, "$0" gets 2.
     */
    void countOfGroups(QueryResponseInRegion.Builder builder, RoaringBitmap[] groupBitmaps,
            RoaringBitmap resultMap) {
        for (int i = 0; i < groupBitmaps.length; i++) {
            RoaringBitmap privateResult = RoaringBitmap.and(resultMap, groupBitmaps[i]);
            InterestTag.Builder tagBuilder = InterestTag.newBuilder();
            // indicate group tag
            tagBuilder.setTag("$" + i);
            tagBuilder.setCount(privateResult == null ? 0 : privateResult.getCardinality());
            builder.addInterestTags(tagBuilder.build());
        }
    }

    /**
     * Submits one position lookup per host ID to the tag zone's pool, then waits for them in
     * submission order. IDs without a mapping are skipped, and duplicates collapse in the bitmap.
     * Any failed lookup fails the whole call with an IOException, and an empty result returns
     * null.
     */
    private RoaringBitmap buildBitmap(List<byte[]> tagHostIds) throws IOException {
        List<Future<Integer>> futures = new ArrayList<>(tagHostIds.size());
        for (final byte[] tagHostId : tagHostIds) {
            try {
                Future<Integer> future = this.queryExecutor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        byte[] positionBytes = queryPositionInRegion(tagHostId);
                        if (positionBytes != null) {
                            return Bytes.toInt(positionBytes);
                        }
                        return INVALID_POSITION_VALUE;
                    }
                });
                futures.add(future);
            } catch (Exception e) {
                LOG.error("Read tid parallelly failed.", e);
                throw new IOException("Read tid parallelly failed.", e);
            }
        }

        RoaringBitmap rb = new RoaringBitmap();
        for (Future<Integer> future : futures) {
            try {
                Integer position = future.get();
                if (position != INVALID_POSITION_VALUE) {
                    rb.add(position);
                }
            } catch (InterruptedException | ExecutionException e) {
                // Wraps the underlying cause and keeps the waiting thread's stack trace.
                IOException re = new IOException(e.getCause());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }

        if (rb.isEmpty()) {
            return null;
        }
        return rb;
    }

}
