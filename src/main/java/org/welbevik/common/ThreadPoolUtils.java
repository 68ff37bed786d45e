/*
 * Builds five configurable ThreadPoolExecutor pools for query, batch query, tag-zone bitmap
 * opening, dynamic tag query and KV-to-bitmap transform work. Each builder reads core size, max
 * size, keep-alive seconds and queue capacity from the Hadoop Configuration, falling back to
 * Configurations.DefaultValues, then wires them to a bounded LinkedBlockingQueue and HBase's
 * daemon thread factory. The one-argument overloads only add a fixed thread-name prefix and
 * delegate. Builders share no state, so they may be called in any order and each call returns a
 * new, independent pool.
 */
package org.welbevik.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Threads;

public class ThreadPoolUtils {

  private static final Log LOG = LogFactory
      .getLog(ThreadPoolUtils.class);
  
  /**
   * Uses the WELBEVIK_QUERY_* keys; the prefix only names threads and appears in the log line. A
   * queue capacity of zero or less makes the LinkedBlockingQueue constructor throw
   * IllegalArgumentException. A negative core size, a max size of zero or below, a max smaller
   * than core, or a negative keep-alive makes ThreadPoolExecutor throw instead.
   */
  public static ExecutorService createWelbevikQueryExecutor(Configuration conf,
      String welbevikThreadPoolPrefix) {
    int threadCoreSize = conf.getInt(Configurations.Optional.WELBEVIK_QUERY_THREADS_CORE,
        Configurations.DefaultValues.WELBEVIK_QUERY_THREADS_CORE);
    int threadMaxSize = conf.getInt(Configurations.Optional.WELBEVIK_QUERY_THREADS_MAX,
        Configurations.DefaultValues.WELBEVIK_QUERY_THREADS_MAX);
    long keepAlivePeriod = conf.getLong(Configurations.Optional.WELBEVIK_QUERY_THREADS_KEEPALIVESECONDS,
        Configurations.DefaultValues.WELBEVIK_QUERY_THREADS_KEEPALIVESECONDS);
    int maxQueueSize = conf.getInt(Configurations.Optional.WELBEVIK_QUERY_QUEUESIZE_MAX,
        Configurations.DefaultValues.WELBEVIK_QUERY_QUEUESIZE_MAX);
    // With a bounded queue, ThreadPoolExecutor adds threads beyond the core count only once the
    // queue is full. For example, with core 4, max 8 and capacity 100, the fifth thread starts at
    // the 105th concurrent task, not the fifth.
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(maxQueueSize);
    // The guard skips building the message string when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Creating a " + welbevikThreadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    // No rejection handler is passed, so the default AbortPolicy applies: once max threads are
    // busy and the queue is full, execute throws RejectedExecutionException. Daemon threads do not
    // keep the JVM alive at shutdown.
    return new ThreadPoolExecutor(threadCoreSize, threadMaxSize, 
        keepAlivePeriod, TimeUnit.SECONDS, bq, 
        Threads.newDaemonThreadFactory(welbevikThreadPoolPrefix));
  }

  /**
   * Same construction as the query pool, but driven by the WELBEVIK_BATCH_QUERY_* keys, so both
   * pools can be sized separately.
   */
  public static ExecutorService createWelbevikBatchQueryExecutor(Configuration conf,
      String welbevikThreadPoolPrefix) {
    int threadCoreSize = conf.getInt(Configurations.Optional.WELBEVIK_BATCH_QUERY_THREADS_CORE,
        Configurations.DefaultValues.WELBEVIK_BATCH_QUERY_THREADS_CORE);
    int threadMaxSize = conf.getInt(Configurations.Optional.WELBEVIK_BATCH_QUERY_THREADS_MAX,
        Configurations.DefaultValues.WELBEVIK_BATCH_QUERY_THREADS_MAX);
    long keepAlivePeriod = conf.getLong(Configurations.Optional.WELBEVIK_BATCH_QUERY_THREADS_KEEPALIVESECONDS,
        Configurations.DefaultValues.WELBEVIK_BATCH_QUERY_THREADS_KEEPALIVESECONDS);
    int maxQueueSize = conf.getInt(Configurations.Optional.WELBEVIK_BATCH_QUERY_QUEUESIZE_MAX,
        Configurations.DefaultValues.WELBEVIK_BATCH_QUERY_QUEUESIZE_MAX);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(maxQueueSize);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Creating a " + welbevikThreadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    return new ThreadPoolExecutor(threadCoreSize, threadMaxSize, 
        keepAlivePeriod, TimeUnit.SECONDS, bq, 
        Threads.newDaemonThreadFactory(welbevikThreadPoolPrefix));
  }
  
  /**
   * Delegates to createOpenBitmapExecutor, so this pool is sized by the WELBEVIK_TAGZONE_INIT_*
   * keys and differs only in its thread-name prefix.
   */
  public static ExecutorService createWelbevikOpenRegionExecutor(Configuration conf) {
    return createOpenBitmapExecutor(conf, "WelbevikOpenRegion");
  }
  

  /**
   * Convenience overload that fixes the thread-name prefix to "WelbevikQuery".
   */
  public static ExecutorService createWelbevikQueryExecutor(Configuration conf) {
    return createWelbevikQueryExecutor(conf, "WelbevikQuery");
  }
  
  public static ExecutorService createWelbevikBatchQueryExecutor(Configuration conf) {
    return createWelbevikBatchQueryExecutor(conf, "WelbevikBatchQuery");
  }
  
  /**
   * Reads the WELBEVIK_TAGZONE_INIT_* keys and logs at info rather than debug. It is the only
   * builder here that lets core threads time out.
   */
  public static ExecutorService createOpenBitmapExecutor(Configuration conf,
      String tagRegionThreadPoolPrefix) {
    int threadCoreSize = conf.getInt(Configurations.Optional.WELBEVIK_TAGZONE_INIT_THREADS_CORE,
        Configurations.DefaultValues.WELBEVIK_TAGZONE_INIT_THREADS_CORE);
    int threadMaxSize = conf.getInt(Configurations.Optional.WELBEVIK_TAGZONE_INIT_THREADS_MAX,
        Configurations.DefaultValues.WELBEVIK_TAGZONE_INIT_THREADS_MAX);
    long keepAlivePeriod = conf.getLong(Configurations.Optional.WELBEVIK_TAGZONE_INIT_THREADS_KEEPALIVESECONDS,
        Configurations.DefaultValues.WELBEVIK_TAGZONE_INIT_THREADS_KEEPALIVESECONDS);
    int queueLength = conf.getInt(Configurations.Optional.WELBEVIK_TAGZONE_INIT_QUEUESIZE_MAX,
        Configurations.DefaultValues.WELBEVIK_TAGZONE_INIT_QUEUESIZE_MAX);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(queueLength);
    if(LOG.isInfoEnabled()){
      LOG.info("Creating a " + tagRegionThreadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(threadCoreSize, threadMaxSize, keepAlivePeriod,
        TimeUnit.SECONDS, bq, Threads.newDaemonThreadFactory(tagRegionThreadPoolPrefix));
    // Once idle for the keep-alive period, even core threads exit, so an idle pool shrinks to zero
    // threads. This call throws IllegalArgumentException when the keep-alive is zero or negative.
    threadPoolExecutor.allowCoreThreadTimeOut(true);
    return threadPoolExecutor;
  }
  
  /**
   * Uses the fixed prefix "DynamicTagQuery" and the WELBEVIK_DYNAMIC_QUERY_* keys. Core threads
   * stay alive here, unlike in createOpenBitmapExecutor.
   */
  public static ExecutorService createDynamicTagExecutor(Configuration conf) {
    String tagDynamicThreadPoolPrefix = "DynamicTagQuery";
    int threadCoreSize = conf.getInt(Configurations.Optional.WELBEVIK_DYNAMIC_QUERY_THREADS_CORE,
        Configurations.DefaultValues.WELBEVIK_DYNAMIC_QUERY_THREADS_CORE);
    int threadMaxSize = conf.getInt(Configurations.Optional.WELBEVIK_DYNAMIC_QUERY_THREADS_MAX,
        Configurations.DefaultValues.WELBEVIK_DYNAMIC_QUERY_THREADS_MAX);
    long keepAlivePeriod = conf.getLong(Configurations.Optional.WELBEVIK_DYNAMIC_QUERY_THREADS_KEEPALIVESECONDS,
        Configurations.DefaultValues.WELBEVIK_DYNAMIC_QUERY_THREADS_KEEPALIVESECONDS);
    int queueLength = conf.getInt(Configurations.Optional.WELBEVIK_DYNAMIC_QUERY_QUEUESIZE_MAX,
        Configurations.DefaultValues.WELBEVIK_DYNAMIC_QUERY_QUEUESIZE_MAX);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(queueLength);
    if(LOG.isInfoEnabled()){
      LOG.info("Creating a " + tagDynamicThreadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    return new ThreadPoolExecutor(threadCoreSize, threadMaxSize, keepAlivePeriod,
        TimeUnit.SECONDS, bq, Threads.newDaemonThreadFactory(tagDynamicThreadPoolPrefix));
  }
  
  
  /**
   * Uses the fixed prefix "KVTransformBitmap" and the WELBEVIK_KV_TRANSFORM_BITMAP_* keys. Its
   * queue and rejection behaviour match the other pools.
   */
  public static ExecutorService createKVTransformBitmapExecutor(Configuration conf) {
    String threadPoolPrefix = "KVTransformBitmap";
    int threadCoreSize = conf.getInt(Configurations.Optional.WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_CORE,
        Configurations.DefaultValues.WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_CORE);
    int threadMaxSize = conf.getInt(Configurations.Optional.WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_MAX,
        Configurations.DefaultValues.WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_MAX);
    long keepAlivePeriod = conf.getLong(Configurations.Optional.WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_KEEPALIVESECONDS,
        Configurations.DefaultValues.WELBEVIK_KV_TRANSFORM_BITMAP_THREADS_KEEPALIVESECONDS);
    int queueLength = conf.getInt(Configurations.Optional.WELBEVIK_KV_TRANSFORM_BITMAP_QUEUESIZE_MAX,
        Configurations.DefaultValues.WELBEVIK_KV_TRANSFORM_BITMAP_QUEUESIZE_MAX);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(queueLength);
    if(LOG.isInfoEnabled()){
      LOG.info("Creating a " + threadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    return new ThreadPoolExecutor(threadCoreSize, threadMaxSize, keepAlivePeriod, TimeUnit.SECONDS, bq,
        Threads.newDaemonThreadFactory(threadPoolPrefix));
  }

}
