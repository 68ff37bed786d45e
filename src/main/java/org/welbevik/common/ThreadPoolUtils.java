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
  
  public static ExecutorService createWelbevikQueryExecutor(Configuration conf,
      String welbevikThreadPoolPrefix) {
    int threadCoreSize = conf.getInt("welbevik.query.threads.core", 200);
    int threadMaxSize = conf.getInt("welbevik.query.threads.max", 200);
    long keepAlivePeriod = conf.getLong("welbevik.query.threads.keepalive", 60L);
    int maxQueueSize = conf.getInt("welbevik.query.queuesize.max", 1000000);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(maxQueueSize);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Creating a " + welbevikThreadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    ExecutorService executor = new ThreadPoolExecutor(threadCoreSize, threadMaxSize, 
        keepAlivePeriod, TimeUnit.SECONDS, bq, 
        Threads.newDaemonThreadFactory(welbevikThreadPoolPrefix));
    return executor;
  }

  public static ExecutorService createWelbevikBatchQueryExecutor(Configuration conf,
      String welbevikThreadPoolPrefix) {
    int threadCoreSize = conf.getInt("welbevik.batch.query.threads.core", 50);
    int threadMaxSize = conf.getInt("welbevik.batch.query.threads.max", 100);
    long keepAlivePeriod = conf.getLong("welbevik.batch.query.threads.keepalive", 60L);
    int maxQueueSize = conf.getInt("welbevik.batch.query.queuesize.max", 1000000);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(maxQueueSize);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Creating a " + welbevikThreadPoolPrefix + " thread pool with core size: " + threadCoreSize
          + ", max size: " + threadMaxSize + ", keep alive time: " + keepAlivePeriod);
    }
    ExecutorService executor = new ThreadPoolExecutor(threadCoreSize, threadMaxSize, 
        keepAlivePeriod, TimeUnit.SECONDS, bq, 
        Threads.newDaemonThreadFactory(welbevikThreadPoolPrefix));
    return executor;
  }
  
  public static ExecutorService createWelbevikOpenRegionExecutor(Configuration conf) {
    return createOpenBitmapExecutor(conf, "WelbevikOpenRegion");
  }
  

  public static ExecutorService createWelbevikQueryExecutor(Configuration conf) {
    return createWelbevikQueryExecutor(conf, "WelbevikQuery");
  }
  
  public static ExecutorService createWelbevikBatchQueryExecutor(Configuration conf) {
    return createWelbevikBatchQueryExecutor(conf, "WelbevikBatchQuery");
  }
  
  public static ExecutorService createOpenBitmapExecutor(Configuration conf,
      String tagRegionThreadPoolPrefix) {
    int t = conf.getInt("welbevik.tagzone.init.threads.core", 200);
    int mt = conf.getInt("welbevik.tagzone.init.threads.max", 200);
    long ct = conf.getLong("welbevik.tagzone.init.threads.keepalive", 60L);
    int queueLength = conf.getInt("welbevik.tagzone.init.queuesize.max", 1000000);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(queueLength);
    if(LOG.isInfoEnabled()){
      LOG.info("Creating a " + tagRegionThreadPoolPrefix + " thread pool with core size: " + t
          + ", max size: " + mt + ", keep alive time: " + ct);
    }
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(t, mt, ct,
        TimeUnit.SECONDS, bq, Threads.newDaemonThreadFactory(tagRegionThreadPoolPrefix));
    threadPoolExecutor.allowCoreThreadTimeOut(true);
    return threadPoolExecutor;
  }
  
  public static ExecutorService createDynamicTagExecutor(Configuration conf) {
    String tagDynamicThreadPoolPrefix = "DynamicTagQuery";
    int t = conf.getInt("welbevik.dynamic.query.threads.core", 200);
    int mt = conf.getInt("welbevik.dynamic.query.threads.max", 200);
    long ct = conf.getLong("welbevik.dynamic.query.threads.keepalive", 60L);
    int queueLength = conf.getInt("welbevik.dynamic.query.queuesize.max", 1000000);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(queueLength);
    if(LOG.isInfoEnabled()){
      LOG.info("Creating a " + tagDynamicThreadPoolPrefix + " thread pool with core size: " + t
          + ", max size: " + mt + ", keep alive time: " + ct);
    }
    return new ThreadPoolExecutor(t, mt, ct,
        TimeUnit.SECONDS, bq, Threads.newDaemonThreadFactory(tagDynamicThreadPoolPrefix));
  }
  
  
  public static ExecutorService createKVTransformBitmapExecutor(Configuration conf) {
    String threadPoolPrefix = "KVTransformBitmap";
    int t = conf.getInt("welbevik.kv.transform.bitmap.threads.core", 200);
    int mt = conf.getInt("welbevik.kv.transform.bitmap.threads.max", 200);
    long ct = conf.getLong("welbevik.kv.transform.bitmap.threads.keepalive", 60L);
    int queueLength = conf.getInt("welbevik.kv.transform.bitmap.queuesize.max", 1000000);
    BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>(queueLength);
    if(LOG.isInfoEnabled()){
      LOG.info("Creating a " + threadPoolPrefix + " thread pool with core size: " + t
          + ", max size: " + mt + ", keep alive time: " + ct);
    }
    return new ThreadPoolExecutor(t, mt, ct, TimeUnit.SECONDS, bq,
        Threads.newDaemonThreadFactory(threadPoolPrefix));
  }

}
