/*
 * Evaluates a boolean combination of clauses into one RoaringBitmap of matches.
 * query(tagBitmapInfo) runs every clause through queryClause, which reads and fills the optional
 * LocalQueryCache for nested compound clauses. It then folds the clause bitmaps with occurBitmap
 * according to each clause's Occur, sorting all-MUST lists by cardinality and merging all-SHOULD
 * lists in one bulk OR. The executor overload can instead split a long clause list into
 * round-robin parts, evaluate each part as its own CompoundQuery on the executor, and fold the
 * part results with the first clause's Occur. A null bitmap stands for an empty match throughout.
 */
package org.welbevik.query;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.query.TClause.Occur;
import org.welbevik.zone.LocalQueryCache;

public class CompoundQuery extends TQuery {
    private static final Log LOG = LogFactory.getLog(CompoundQuery.class);
    /**
     * Shared with the Builder that made this query, so later Builder.add calls still change it.
     */
    private List<TClause> clauses;
    /**
     * Zero or below disables parallel splitting.
     */
    private int clauseSplitThreshold;
    private DynamicTagQuery[] dynamicTags;
    private RangeTagQuery[] rangeTags;
    private LocalQueryCache cache;
    /**
     * Kept from the first executor-overload call that got a non-null executor, and passed to
     * nested compound clauses even when they are reached through the single-argument query.
     */
    private ExecutorService executor;

    public CompoundQuery(List<TClause> clauses, DynamicTagQuery[] dynamicTags, RangeTagQuery[] rangeTags, int clauseSplitThreshold) {
        this.clauses = clauses;
        this.dynamicTags = dynamicTags;
        this.clauseSplitThreshold = clauseSplitThreshold;
        this.rangeTags = rangeTags;
    }

    public List<TClause> clauses() {
        return clauses;
    }

    public void setCache(LocalQueryCache cache) {
        this.cache = cache;
    }

    public static class Builder {
        private final List<TClause> clauses;
        private int clauseSplitThreshold;
        private DynamicTagQuery[] dynamicTags;
        private RangeTagQuery[] rangeTags;

        /**
         * clauseSize is only a capacity hint; zero or negative falls back to the default capacity.
         */
        public Builder(int clauseSize) {
            if (clauseSize > 0) {
                this.clauses = new ArrayList<TClause>(clauseSize);
            } else {
                this.clauses = new ArrayList<TClause>();
            }
        }

        public Builder(List<TClause> clauses) {
            if (null != clauses) {
                // The given list is kept, not copied, so add() appends to the caller's list and
                // the built query shares it.
                this.clauses = clauses;
            } else {
                this.clauses = new ArrayList<TClause>();
            }
        }

        public Builder setClauseSplitThreshold(int clauseSplitThreshold) {
            this.clauseSplitThreshold = clauseSplitThreshold;
            return this;
        }

        public Builder add(TClause clause) {
            clauses.add(clause);
            return this;
        }

        public Builder setDynamicLoadingTags(List<DynamicTagQuery> dynamicTags) {
            // A null or empty list leaves the array null rather than empty.
            if (null == dynamicTags || dynamicTags.size() == 0) {
                return this;
            }
            this.dynamicTags = dynamicTags.toArray(new DynamicTagQuery[0]);
            return this;
        }

        public Builder setRangeLoadingTags(List<RangeTagQuery> rangeTags) {
            if (null == rangeTags || rangeTags.size() == 0) {
                return this;
            }
            this.rangeTags = rangeTags.toArray(new RangeTagQuery[0]);
            return this;
        }

        public CompoundQuery build() {
            return new CompoundQuery(clauses,dynamicTags,rangeTags,clauseSplitThreshold);
        }
    }

    private boolean shouldParallelExec(){
        return clauseSplitThreshold > 0 && clauses.size() > clauseSplitThreshold ? isAllMustOrOROccur() : false;
    }
    /**
     * The first clause's Occur is remembered, and every later one must be MUST and equal to it; an
     * empty or single-clause list returns true.
     */
    private boolean isAllMustOccur(){
        Occur occur = null;
        for(TClause clause : clauses){
            if(occur == null){
                occur = clause.getOccur();
                continue;
            }
            if(occur != Occur.MUST || occur != clause.getOccur()){
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as isAllMustOccur, but for SHOULD.
     */
    private boolean isAllOROccur(){
        Occur occur = null;
        for(TClause clause : clauses){
            if(occur == null){
                occur = clause.getOccur();
                continue;
            }
            if(occur != Occur.SHOULD || occur != clause.getOccur()){
                return false;
            }
        }
        return true;
    }

    private boolean isAllMustOrOROccur(){
        Occur occur = null;
        for(TClause clause : clauses){
            if(occur == null){
                occur = clause.getOccur();
                continue;
            }
            if(occur != Occur.MUST || occur != Occur.SHOULD || occur != clause.getOccur()){
                return false;
            }
        }
        return true;
    }

    private List<List<TClause>> splitClause() {
        // There is one more part than clauses / threshold, so 10 clauses with threshold 4 give 3
        // parts, and clause i goes to part i % 3: clauses 0,3,6,9 / 1,4,7 / 2,5,8.
        int partNum = clauses.size() / clauseSplitThreshold + 1;
        List<List<TClause>> parts = new ArrayList<List<TClause>>(partNum);
        //初始化
        for (int i = 0; i < partNum; i++) {
            parts.add(new ArrayList<TClause>());
        }
        //均匀平铺
        for (int index = 0; index < clauses.size(); index++) {
            TClause clause = clauses.get(index);
            List<TClause> partClauses = parts.get(index % partNum);
            if (partClauses == null) {
                partClauses = new ArrayList<TClause>();
                parts.add(partClauses);
            }
            partClauses.add(clause);
        }
        return parts;
    }

    /**
     * Only nested CompoundQuery clauses use the cache: a hit skips evaluation, and only a non-null
     * result is stored. Clauses go through the executor overload so nested compounds may split
     * too; with a null executor field they run sequentially.
     */
    private RoaringBitmap queryClause(TClause clause, TagBitmapInfo tagBitmapInfo) throws IOException{
        TQuery query = clause.getQuery();
        if (null != cache && query instanceof CompoundQuery) {
            CompoundQuery cp = (CompoundQuery) query;
            RoaringBitmap cachedBitmap = cache.checkAndGetCachedBitmap(cp);
            if (null != cachedBitmap) {
                return cachedBitmap;
            }
        }
        RoaringBitmap result = query.query(tagBitmapInfo, executor);
        if (null != result && null != cache && query instanceof CompoundQuery) {
            CompoundQuery cp = (CompoundQuery) query;
            cache.checkAndCacheBitmap(cp, result);
        }
        return result;
    }

    @Override
    public RoaringBitmap query(TagBitmapInfo tagBitmapInfo) throws IOException {
        if(null == clauses || clauses.isEmpty()){
            return null;
        }
        RoaringBitmap result = queryClause(clauses.get(0), tagBitmapInfo);
        int clauseSize = clauses.size();
        // A lone clause's bitmap is returned as is, whatever its Occur.
        if(clauseSize == 1){
            return result;
        }
        List<RoaringBitmap> allBitmaps = new ArrayList<RoaringBitmap>();
        allBitmaps.add(result);
        for (int i = 1; i < clauseSize; i++) {
            TClause tClause = clauses.get(i);
            RoaringBitmap clauseResult = queryClause(tClause,tagBitmapInfo);
            allBitmaps.add(clauseResult);
        }
        // Sorting ANDs the smallest sets first, and nulls sort to the front, so the chain turns
        // null at once. Sorting breaks the index match between allBitmaps and clauses, which is
        // harmless here only because every Occur read later is MUST.
        if(isAllMustOccur()){
            allBitmaps = sortBitmaps(allBitmaps);
        }
        if(isAllOROccur()){
            // removeAll with a list holding only null strips every null entry before the bulk OR.
            List<Integer> removeObject = new ArrayList<Integer>();
            removeObject.add(null);
            allBitmaps.removeAll(removeObject);
            return FastAggregation.or(allBitmaps.iterator());
        }
        // a leading NOT clause is applied to the first clause that is not a NOT one
        int first = 0;
        // For [MUST_NOT a, MUST_NOT b, MUST c], first becomes 2, so the fold starts from c and
        // then subtracts a and b. The bound stops at the last clause, so [MUST_NOT a, MUST_NOT b]
        // starts from b and subtracts a.
        while (first < clauseSize - 1 && clauses.get(first).getOccur() == Occur.MUST_NOT) {
            first++;
        }
        result = allBitmaps.get(first);
        // Every other clause is folded into the running result in clause order, each with its own
        // Occur.
        for(int i =0;i<allBitmaps.size();i++){
            if (i == first) {
                continue;
            }
            RoaringBitmap bitmap = allBitmaps.get(i);

            result = occurBitmap(clauses.get(i).getOccur(),result, bitmap);

        }
        return result;
    }
    /**
     * Folds one clause bitmap into the running result, with null meaning empty. MUST gives null if
     * either side is null, MUST_NOT leaves the result unchanged when the clause bitmap is null,
     * and SHOULD takes the clause bitmap itself when the result is null. The static and, andNot
     * and or return new bitmaps rather than changing their inputs.
     */
    private RoaringBitmap occurBitmap(Occur occur, RoaringBitmap result,RoaringBitmap clauseBitmap){
        switch (occur){
            case MUST:
                if(null == result || null == clauseBitmap){
                    result = null;
                    break;
                }
                result = RoaringBitmap.and(result,clauseBitmap);
                break;
            case MUST_NOT:
                if(null == result){
                    result = null;
                    break;
                }
                if(null != clauseBitmap){
                    result = RoaringBitmap.andNot(result,clauseBitmap);
                }
                break;
            case SHOULD:
                if(null == result){
                    result = clauseBitmap;
                    break;
                }
                if(null != clauseBitmap){
                    result = RoaringBitmap.or(result,clauseBitmap);
                }
                break;
        }
        return result;
    }

    @Override
    public RoaringBitmap query(final TagBitmapInfo tagBitmapInfo, final ExecutorService executor) throws IOException {
        if(null == clauses || clauses.isEmpty()){
            return null;
        }
        if(this.executor == null){
            this.executor = executor;
        }
        // Splitting is skipped, and the sequential query runs, unless shouldParallelExec agrees
        // and an executor was given.
        if(!shouldParallelExec() || executor == null){
            return query(tagBitmapInfo);
        }
        List<List<TClause>> splitClauses = splitClause();
        List<Future<RoaringBitmap>> futures = new ArrayList<Future<RoaringBitmap>>();
        for (List<TClause> splitClause : splitClauses) {
            // Each part becomes a CompoundQuery with no cache, threshold, loading tags or
            // executor, so inside its task a part runs sequentially and uncached.
            CompoundQuery.Builder builder = new CompoundQuery.Builder(splitClause);
            final CompoundQuery tmpQuery = builder.build();
            try {
                Future<RoaringBitmap> future = executor.submit(new Callable<RoaringBitmap>() {
                    @Override
                    public RoaringBitmap call() throws Exception {
                        return tmpQuery.query(tagBitmapInfo);
                    }
                });
                futures.add(future);
            } catch (Exception e) {
                LOG.error("Welbevik query parallelly failed" + executor.toString(), e);
                throw new IOException("Welbevik query parallelly failed",e);
            }
        }
        // Parts are joined with the first clause's Occur, so the result matches the unsplit
        // evaluation only when every clause shares that Occur.
        Occur occur = clauses.get(0).getOccur();
        List<RoaringBitmap> tmpResults = new ArrayList<RoaringBitmap>();
        for(Future<RoaringBitmap> future : futures){
            try {
                // get blocks until the part finishes; a failing part or an interrupt aborts the
                // whole query as IOException.
                RoaringBitmap tmpResult = future.get();
                tmpResults.add(tmpResult);
            } catch (InterruptedException|ExecutionException e) {
                LOG.error("Error when query in parallel mode.", e);
                throw new IOException("Error when query in parallel mode.",e);
            }
        }
        // tmpResults is never empty, because splitClause always makes at least one part.
        RoaringBitmap result = tmpResults.get(0);
        for(int i =1;i<tmpResults.size();i++){
            RoaringBitmap bitmap = tmpResults.get(i);
            result = occurBitmap(occur,result, bitmap);
        }
        return result;
    }

    public DynamicTagQuery[] getDynamicTags() {
        return dynamicTags;
    }

    public RangeTagQuery[] getRangeTags() {
        return rangeTags;
    }

    /**
     * 返回需要参与boost的dynamic和static bitmap tag
     */
    public Set<TagQuery> getBoostTagQuery(boolean scoreDynamicTag) {
        // Before collection, every clause query receives this query's marcoTagBitmaps, so nested
        // compounds pass the same map further down.
        Set<TagQuery> ret = new HashSet<>();
        if (null == clauses || clauses.isEmpty()) {
            return ret;
        }
        // Occur is not checked, so tags under MUST_NOT clauses are collected too, and range tag
        // queries are never collected.
        for (TClause clause : clauses) {
            TQuery clauseQuery = clause.getQuery();
            clauseQuery.setMarcoTagBitmaps(marcoTagBitmaps);
            //递归收集
            if (clauseQuery instanceof CompoundQuery) {
                CompoundQuery cpQuery = (CompoundQuery) clauseQuery;
                ret.addAll(cpQuery.getBoostTagQuery(scoreDynamicTag));
                continue;
            }
            if (clauseQuery instanceof EnumTagQuery || clauseQuery instanceof BooleanTagQuery || clauseQuery instanceof MarcoTagQuery) {
                ret.add((TagQuery) clauseQuery);
                continue;
            }
            // Dynamic tags are collected only when scoreDynamicTag is set.
            if (scoreDynamicTag && clauseQuery instanceof DynamicTagQuery) {
                ret.add((TagQuery) clauseQuery);
            }
        }
        return ret;
    }

    //按照条件基数大小进行排序
    private List<RoaringBitmap> sortBitmaps(List<RoaringBitmap> srcBitmaps) {

        // Nulls sort before any bitmap and non-null ones by ascending cardinality, so sizes 50, 3,
        // 12 become 3, 12, 50; the list is sorted in place and returned.
        Collections.sort(srcBitmaps, new Comparator<RoaringBitmap>() {
            @Override
            public int compare(RoaringBitmap bitmap1, RoaringBitmap bitmap2) {
                if (null == bitmap1 && null == bitmap2) {
                    return 0;
                }
                if (null == bitmap1) {
                    return -1;
                }
                if (null == bitmap2) {
                    return 1;
                }
                Integer cardinality1 = bitmap1.getCardinality();
                Integer cardinality2 = bitmap2.getCardinality();
                return cardinality1.compareTo(cardinality2);
            }
        });
        return srcBitmaps;
    }

    @Override
    public int hashCode() {
        // Identity is the clause list alone; threshold, loading tags, cache and executor are
        // ignored by both hashCode and equals.
        return Objects.hashCode(clauses);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CompoundQuery) {
            CompoundQuery other = (CompoundQuery) obj;
            return Objects.equal(clauses, other.clauses);
        }
        return false;
    }

}
