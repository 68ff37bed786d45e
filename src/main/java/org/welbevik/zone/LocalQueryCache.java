/*
 * Holds query result bitmaps in an in-memory Guava cache bounded by entry count and by a
 * time-to-live counted from each write, with size, TTL in minutes and a clause threshold read from
 * the configuration. The check-prefixed methods read and write only for queries with at least the
 * threshold number of clauses, so small queries neither fill nor hit the cache. The plain methods
 * skip that test.
 */
package org.welbevik.zone;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.common.Configurations;
import org.welbevik.query.CompoundQuery;
import org.welbevik.query.TClause;

public class LocalQueryCache {

    private static final Log LOG = LogFactory.getLog(LocalQueryCache.class);

    /**
     * Guava stores references, so a bitmap handed in or returned is the cached instance itself,
     * and changing it changes the entry.
     */
    private final Cache<CompoundQuery, RoaringBitmap> bitmapCache;

    private int clausesThreshold = Configurations.DefaultValues.QUERY_CACHE_CLAUSE_THRESHOLD;

    public LocalQueryCache(Configuration conf) {
        this(conf.getInt(Configurations.Optional.QUERY_CACHE_SIZE, Configurations.DefaultValues.QUERY_CACHE_SIZE),
                conf.getInt(Configurations.Optional.QUERY_CACHE_EXPIREDTIME,
                        Configurations.DefaultValues.QUERY_CACHE_EXPIREDTIME), TimeUnit.MINUTES);

        this.clausesThreshold = conf.getInt(Configurations.Optional.QUERY_CACHE_CLAUSE_THRESHOLD,
                Configurations.DefaultValues.QUERY_CACHE_CLAUSE_THRESHOLD);
    }

    /**
     * When used directly, this constructor keeps the default clause threshold from the field
     * initializer.
     */
    LocalQueryCache(int maxSize, int ttl, TimeUnit unit) {
        this.bitmapCache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(ttl, unit)
                .build();
    }

    public void cacheBitmap(CompoundQuery query, RoaringBitmap bitmap) {
        // Guava caches reject null values, so a null result is dropped here instead of throwing.
        if (bitmap == null) {
            return;
        }

        bitmapCache.put(query, bitmap);
    }

    public void checkAndCacheBitmap(CompoundQuery query, RoaringBitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        if (!shouldCacheBitmap(query)) {
            return;
        }

        bitmapCache.put(query, bitmap);
    }

    public RoaringBitmap getCachedBitmap(CompoundQuery query) {
        return bitmapCache.getIfPresent(query);
    }

    public RoaringBitmap checkAndGetCachedBitmap(CompoundQuery query) {
        if (!shouldCacheBitmap(query)) {
            return null;
        }

        return bitmapCache.getIfPresent(query);
    }

    private boolean shouldCacheBitmap(CompoundQuery query) {
        if (query == null) {
            return false;
        }

        List<TClause> clauses = query.clauses();

        // Example: with a threshold of 3, a 2-clause query is skipped and a 3-clause one
        // qualifies; a null clause list never does.
        if (clauses != null && clauses.size() >= clausesThreshold) {
            return true;
        }

        return false;
    }

    public long cacheSize() {
        return bitmapCache.size();
    }

    Cache<CompoundQuery, RoaringBitmap> getBitmapCache() {
        return bitmapCache;
    }
}
