/*
 * Groups configuration constants as nested interfaces: Required, Suggestion and Optional hold
 * property key strings, all under the "welbevik." prefix, while DefaultValues holds typed default
 * values. A key and its default are paired only by sharing a constant name; for example,
 * Required.CONSISTENCY_LEVEL names "welbevik.consistency.level" and
 * DefaultValues.CONSISTENCY_LEVEL supplies "SOFT". Not every key has a default, and not every
 * default has a key, so the pairing cannot be assumed. Every member is implicitly public static
 * final, and literal-valued ones are compile-time constants; the two parser class names are the
 * exception, since they are computed when DefaultValues is initialized.
 */
package org.welbevik.common;

import org.welbevik.mapreduce.WelbevikDataDefaultParser;
import org.welbevik.mapreduce.WelbevikDataIncDefaultParser;

public interface Configurations {
  
  /**
   * Holds the single key grouped as required; its default is the same-named entry
   * DefaultValues.CONSISTENCY_LEVEL.
   */
  interface Required {
    String CONSISTENCY_LEVEL = "welbevik.consistency.level";
  }
  
  /**
   * Holds the data root key; DefaultValues.ROOT_PATH supplies "/welbevik" under the same name.
   */
  interface Suggestion {
    String ROOT_PATH = "welbevik.data.root";
  }
  
  /**
   * Typed defaults in int, boolean, float or String form, each named after the key it pairs with
   * where such a key exists; the Java type shows the kind of value that goes with that key.
   */
  interface DefaultValues {
    String CONSISTENCY_LEVEL = "SOFT";
    String ROOT_PATH = "/welbevik";
    /**
     * Core and max are both 200 for the query, dynamic query, KV-to-bitmap transform and tagzone
     * init groups, whereas the batch query pair differs, with 50 core against 100 max.
     */
    int WELBEVIK_QUERY_THREADS_CORE = 200;
    int WELBEVIK_QUERY_THREADS_MAX = 200;
    int WELBEVIK_QUERY_THREADS_KEEPALIVESECONDS = 60;
    int WELBEVIK_QUERY_QUEUESIZE_MAX = 1000000; //100w
    int WELBEVIK_BATCH_QUERY_THREADS_CORE = 50;
    int WELBEVIK_BATCH_QUERY_THREADS_MAX = 100; 
    int WELBEVIK_BATCH_QUERY_THREADS_KEEPALIVESECONDS = 60;
    int WELBEVIK_BATCH_QUERY_QUEUESIZE_MAX = 1000000;
    int TAG_LOADER_MAXRETRIES = 100;//加载任务的最大重试次数
    int WELBEVIK_DYNAMIC_QUERY_THREADS_CORE = 200;
    int WELBEVIK_DYNAMIC_QUERY_THREADS_MAX = 200;
    int WELBEVIK_DYNAMIC_QUERY_THREADS_KEEPALIVESECONDS = 60;
    int WELBEVIK_DYNAMIC_QUERY_QUEUESIZE_MAX = 1000000;
    int WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_CORE = 200;
    int WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_MAX = 200;
    int WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_KEEPALIVESECONDS = 60;
    int WELBEVIK_KV_TRANSFORM_BITMAP_QUEUESIZE_MAX = 1000000;
    int WELBEVIK_TAGZONE_INIT_THREADS_CORE = 200;
    int WELBEVIK_TAGZONE_INIT_THREADS_MAX = 200;
    int WELBEVIK_TAGZONE_INIT_THREADS_KEEPALIVESECONDS = 60;
    int WELBEVIK_TAGZONE_INIT_QUEUESIZE_MAX = 1000000;
    
    
    int WELBEVIK_DYNAMIC_MERGE_THRESHOLD = 50;//动态拓展聚合多久触发一次
    boolean WELBEVIK_DYNAMIC_MERGE_SOFTCHECK = true;//动态拓展聚合的软检查开关
    
    int WELBEVIK_DYNAMIC_COUNTER_RESET_THRESHOLD = 1000000;//动态拓展计数器多久重置一次
    
    String FILE_SYSTEM_TYPE = "HDFS";
    int LOG_DUMP_THRESHOLD = 10;
    
    /**
     * These two values are the defaults for the Optional keys "welbevik.clauses.split.threshold"
     * and "welbevik.tags.threshold.per.clause".
     */
    int QUERY_CLAUSE_SPLIT_THRESHOLD = 9;//clauses拆分阈值
    int QUERY_TAGS_THRESHOLD_PER_CLAUSE = 2048; //每个clause中的tag数量

    boolean DYNAMICTAG_ENABLE_CHUNKBUFFER = false;//是否用chunk-buffer的方式来Buffering dt
    
    boolean QUERY_CACHE_ENABLE = true;//中间结果缓存是否启用
    int QUERY_CACHE_SIZE = 1000;//中间结果缓存大小
    int QUERY_CACHE_EXPIREDTIME = 15;//中间结果缓存过期时间
    int QUERY_CACHE_CLAUSE_THRESHOLD = 100;//中间结果缓存的clause阈值

    /**
     * Stored as a fully qualified name string rather than a class literal, so the named class is
     * not needed at compile time; the two parser defaults below instead call getName() on class
     * literals, which keeps them in step with their classes if those are renamed or moved.
     */
    String QUERY_EXECUTOR_CLASS = "org.welbevik.ipc.HBaseQueryExecutor";//查询引擎类名
    
    String TAGSOURCE_EXECUTOR_CLASS = "org.welbevik.ipc.HBaseTagSourceExecutor";//拓展KV工厂类名
    
    /**
     * Because getName() is not a constant expression, this field is set when DefaultValues is
     * initialized instead of being inlined into callers, and it needs WelbevikDataDefaultParser on
     * the classpath.
     */
    String WELBEVIK_LOADER_DATA_PARSER_CLASS = WelbevikDataDefaultParser.class.getName();
    
    String WELBEVIK_INC_LOADER_DATA_PARSER_CLASS = WelbevikDataIncDefaultParser.class.getName();
    
    boolean WELBEVIK_LOADER_GENERATE_BITMAP = true;
    boolean WELBEVIK_LOADER_DELETE_OLD_HOST_INFO = false;
      
    String WELBEVIK_REDUILDER_MODE = "ALL"; //重建模式
    
    boolean QUERY_DUMP_TRACING = true;//默认开启tracing信息
    
    int WELBEVIK_BITMAP_CHECKPOINT_MAXVERSION = 10; //bitmap checkpoint的最大版本号
    
    /**
     * Neither this limit nor the score precision that follows has a matching key in Optional; 0.1F
     * is not exactly representable in binary floating point, so arithmetic with it carries a small
     * rounding error.
     */
    int WELBEVIK_QUERY_TAG_BOOST_MAX = 1000000;
    //tag得分精度
    float WELBEVIK_QUERY_TAG_SCORE_PRECISION = 0.1F;
  }
  
  /**
   * Keys for optional settings; most of them pair with a same-named entry in DefaultValues, and
   * the exceptions are noted where they occur.
   */
  interface Optional {
    String WELBEVIK_BATCH_QUERY_THREADS_CORE = "welbevik.batch.query.threads.core";
    String WELBEVIK_BATCH_QUERY_THREADS_MAX = "welbevik.batch.query.threads.max";
    String WELBEVIK_BATCH_QUERY_THREADS_KEEPALIVESECONDS = "welbevik.batch.query.threads.keepalive";
    String WELBEVIK_BATCH_QUERY_QUEUESIZE_MAX = "welbevik.batch.query.queuesize.max";
    
    String WELBEVIK_QUERY_THREADS_CORE = "welbevik.query.threads.core";
    String WELBEVIK_QUERY_THREADS_MAX = "welbevik.query.threads.max";
    String WELBEVIK_QUERY_THREADS_KEEPALIVESECONDS = "welbevik.query.threads.keepalive";
    String WELBEVIK_QUERY_QUEUESIZE_MAX = "welbevik.query.queuesize.max";
    
    String QUERY_EXECUTOR_CLASS = "welbevik.query.executor.class";
    
    String QUERY_DUMP_TRACING = "welbevik.query.tracing.dump";

    String TAG_LOADER_MAXRETRIES = "welbevik.tagzone.tagloader.maxretries";
    
    String TAGSOURCE_EXECUTOR_CLASS = "welbevik.tagsource.executor.class";
    
    String WELBEVIK_LOADER_DATA_PARSER_CLASS = "welbevik.loader.data.parser.class";
    String WELBEVIK_LOADER_GENERATE_BITMAP = "welbevik.loader.generate.bitmap";
    String WELBEVIK_LOADER_DELETE_OLD_HOST_INFO = "welbevik.loader.delete.old.host.info";
    
    /**
     * Has no same-named entry in DefaultValues.
     */
    String WELBEVIK_INC_LOADER_TIME = "welbevik.inc.loader.time";
    
    String WELBEVIK_REDUILDER_MODE = "welbevik.rebuilder.mode";
    
    String WELBEVIK_DYNAMIC_QUERY_THREADS_CORE = "welbevik.dynamic.query.threads.core";
    String WELBEVIK_DYNAMIC_QUERY_THREADS_MAX = "welbevik.dynamic.query.threads.max";
    String WELBEVIK_DYNAMIC_QUERY_THREADS_KEEPALIVESECONDS = "welbevik.dynamic.query.threads.keepalive";
    String WELBEVIK_DYNAMIC_QUERY_QUEUESIZE_MAX = "welbevik.dynamic.query.queuesize.max";
    String WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_CORE = "welbevik.kv.transform.bitmap.threads.core";
    String WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_MAX = "welbevik.kv.transform.bitmap.threads.max";
    String WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_KEEPALIVESECONDS = "welbevik.kv.transform.bitmap.threads.keepalive";
    String WELBEVIK_KV_TRANSFORM_BITMAP_QUEUESIZE_MAX = "welbevik.kv.transform.bitmap.queuesize.max";
    String WELBEVIK_TAGZONE_INIT_THREADS_CORE = "welbevik.tagzone.init.threads.core";
    String WELBEVIK_TAGZONE_INIT_THREADS_MAX = "welbevik.tagzone.init.threads.max";
    String WELBEVIK_TAGZONE_INIT_THREADS_KEEPALIVESECONDS = "welbevik.tagzone.init.threads.keepalive";
    String WELBEVIK_TAGZONE_INIT_QUEUESIZE_MAX = "welbevik.tagzone.init.queuesize.max";
    
    String WELBEVIK_DYNAMIC_MERGE_THRESHOLD = "welbevik.dynamictag.merge.threshold";
    String WELBEVIK_DYNAMIC_MERGE_SOFTCHECK = "welbevik.dynamictag.merge.softcheck";
    
    String WELBEVIK_DYNAMIC_COUNTER_RESET_THRESHOLD = "welbevik.dynamictag.counter.reset.threshold";
    
    String FILE_SYSTEM_TYPE = "welbevik.tagzone.filesystem";
    
    /**
     * This key and the other DYNAMIC_TAG_* scan and compaction keys, through
     * DYNAMIC_TAG_ASYNC_COMPACT, have no same-named default in DefaultValues.
     */
    String DYNAMIC_TAG_SCAN = "welbevik.tagzone.dynamitag.scan";
    
    String DYNAMIC_TAG_USE_SMALL_SCAN = "welbevik.tagzone.dynamitag.use.small.scan";
    
    String DYNAMIC_TAG_USE_SCAN_FILTER = "welbevik.tagzone.dynamitag.use.scan.filter";
    
    String DYNAMIC_TAG_USE_SCAN_CACHING = "welbevik.tagzone.dynamitag.use.scan.caching";
    
    String DYNAMIC_TAG_USE_SMALL_SCAN_THRESHOLD = "welbevik.tagzone.dynamitag.use.small.scan.threshold";
    
    String DYNAMIC_TAG_ASYNC_COMPACT = "welbevik.tagzone.dynamitag.async.compact";
    
    String LOG_DUMP_THRESHOLD = "welbevik.tagzone.logdump.threshold";
    
    String QUERY_CLAUSE_SPLIT_THRESHOLD = "welbevik.clauses.split.threshold";
    
    String QUERY_TAGS_THRESHOLD_PER_CLAUSE = "welbevik.tags.threshold.per.clause"; //每个clause中的tag数量
    
    String DYNAMICTAG_ENABLE_CHUNKBUFFER = "welbevik.dynamictag.chunkbuffer.enable";
    
    //查询引擎中间结果缓存
    String QUERY_CACHE_ENABLE = "welbevik.query.cache.enabled";
    /**
     * The defaults in DefaultValues are 1000 for size, 15 for the ttl and 100 for the clause
     * threshold; the key strings say maxsize and ttl where the constant names say SIZE and
     * EXPIREDTIME.
     */
    String QUERY_CACHE_SIZE = "welbevik.query.cache.maxsize";
    String QUERY_CACHE_EXPIREDTIME = "welbevik.query.cache.ttl";
    String QUERY_CACHE_CLAUSE_THRESHOLD = "welbevik.query.cache.clause.threshold";
    
    /**
     * Pairs with the default of 10 in DefaultValues.
     */
    String WELBEVIK_BITMAP_CHECKPOINT_MAXVERSION = "welbevik.bitmap.checkpoint.maxversion";
  }
}
