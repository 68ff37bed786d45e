/*
 * Shared base for dynamic tag stores. It reads the batch size, flush retry count and log-dump
 * threshold from the Hadoop Configuration, and it builds a bounded pool of daemon threads. It also
 * turns posting lists to and from bytes. An encoded posting list is one prefix byte followed by a
 * payload. With the list prefix the payload is a protobuf list of ids; otherwise the bytes come
 * from Utils.encodeBitmap. Decoding branches on that first byte. Reading, flushing, append and
 * tear are abstract here and left to concrete subclasses.
 */
package org.welbevik.store;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.io.DataInputBuffer;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;
import org.welbevik.common.Utils;
import org.welbevik.dynamictag.DynamicTagContainer;
import org.welbevik.store.protobuf.DynamicTagPostingList;

public abstract class AbstractDynamicTagStore implements DynamicTagStore {
  private static final Log LOG = LogFactory.getLog(AbstractDynamicTagStore.class);

  public static final String CONF_MAX_POOL_SIZE = "welbevik.dynamictag.threads.max";
  public static final String CONF_MAX_TASKS = "welbevik.dynamictag.tasks.max";
  public static final String CONF_PUT_BATCH_SIZE = "welbevik.dynamictag.batch";
  public static final String CONF_FLUSH_RETRIES = "welbevik.dynamictag.flush.retries";
  public static final String CONF_LOG_DUMP_THRESHOLD = "welbevik.dynamictag.flush.logdumpthreshold";

  /**
   * Defaults used when a configuration key is absent. They are per-instance finals rather than
   * static constants.
   */
  protected final int CORE_POOL_SIZE = 2;
  protected final int MAX_POOL_SIZE = 10;
  protected final int KEEP_ALIVE_TIME = 60;
  protected final int MAX_TASKS = 100;
  protected final int BATCH_SIZE = 1000;
  protected final int RETRIES = 10;
  protected final int LOG_DUMP_THRESHOLD = 6;

  protected ExecutorService executor;
  protected int batchSize;
  protected int retries;
  protected int logDumpThreshold;

  public AbstractDynamicTagStore(Configuration conf) {
    int batch = conf.getInt(CONF_PUT_BATCH_SIZE, BATCH_SIZE);
    // A zero or negative configured batch falls back to 1000. Retries and logDumpThreshold are
    // taken exactly as configured.
    if (batch > 0) {
      batchSize = batch;
    } else {
      batchSize = BATCH_SIZE;
    }
    retries = conf.getInt(CONF_FLUSH_RETRIES, RETRIES);
    logDumpThreshold = conf.getInt(CONF_LOG_DUMP_THRESHOLD, LOG_DUMP_THRESHOLD);
    executor = getThreadPool(conf);
  }

  /**
   * ThreadPoolExecutor runs tasks on the 2 core threads and queues further tasks until maxTasks
   * are waiting. Only then does it grow toward maxThreads. With the defaults, 2 threads serve up
   * to 100 queued tasks before threads 3 to 10 start. Once the queue is full and all threads are
   * busy, the default policy rejects the task with RejectedExecutionException. A maxTasks of 0 or
   * less, or a maxThreads below 2, makes construction throw IllegalArgumentException.
   */
  protected ExecutorService getThreadPool(Configuration conf) {
    int maxTasks = conf.getInt(CONF_MAX_TASKS, MAX_TASKS);
    int maxThreads = conf.getInt(CONF_MAX_POOL_SIZE, MAX_POOL_SIZE);
    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maxTasks);

    ThreadPoolExecutor pool = new ThreadPoolExecutor(CORE_POOL_SIZE, maxThreads, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue,
            Threads.newDaemonThreadFactory("HBaseDynamicTagStore"));
    // Core threads also exit after 60 idle seconds, so an idle store holds no threads. Being
    // daemon threads, they never keep the JVM alive.
    pool.allowCoreThreadTimeOut(true);

    return pool;
  }

  @Override
  public byte[] encodePostingList(DynamicTagContainer container) {
    byte[] encodedBytes = null;
    if (!container.isStoredAsBitmap()) {
      DynamicTagPostingList.PostingList.Builder builder = DynamicTagPostingList.PostingList.newBuilder();
      for (Integer id : container.getIds()) {
        builder.addPostingList(id);
      }

      DynamicTagPostingList.PostingList postingList = builder.build();
      byte[] serializedBytes = postingList.toByteArray();
      // The array is one byte longer than the payload so the prefix fits in front. For example, 5
      // serialized bytes become a 6-byte array with the prefix at index 0 and the payload at
      // indexes 1 to 5.
      encodedBytes = new byte[serializedBytes.length + 1];
      encodedBytes[0] = Utils.LIST_PREFIX;
      System.arraycopy(serializedBytes, 0, encodedBytes, 1, serializedBytes.length);
    } else {
      RoaringBitmap bitmap = container.bitmap();
      encodedBytes = encodeBitmap(bitmap);
    }

    return encodedBytes;
  }

  @Override
  public byte[] encodeBitmap(RoaringBitmap bitmap) {
    return Utils.encodeBitmap(bitmap);
  }

  @Override
  public RoaringBitmap decodePostingList(Cell cell, int offset, int length) throws IOException {
    return Utils.decodePostingList(cell, offset, length);
  }

  @Override
  public RoaringBitmap decodePostingList(byte[] postingList) {
    // Null or empty input yields an empty bitmap, not null.
    if (postingList == null || postingList.length == 0) {
      return new RoaringBitmap();
    }

    byte prefix = postingList[0];
    DataInputBuffer in = new DataInputBuffer();
    try {
      // The buffer starts after the prefix byte, so every branch except the POSTING_BITMAP one
      // parses only the payload.
      in.reset(postingList, 1, postingList.length - 1);
      if (Utils.LIST_PREFIX == prefix) {
        DynamicTagPostingList.PostingList list = DynamicTagPostingList.PostingList.parseFrom(in);
        List<Integer> ids = list.getPostingListList();
        // A list with no ids decodes to an empty bitmap.
        if (ids != null && ids.size() > 0) {
          Integer[] idsArray = ids.toArray(new Integer[0]);
          return RoaringExt.bitmapFrom(idsArray);
        }
        return new RoaringBitmap();
      }
      // POSTING_BITMAP hands the whole array, prefix included, to RoaringExt.buildBitmap. Any
      // other prefix is read as a standard Roaring serialization of the bytes after the prefix.
      if (Utils.POSTING_BITMAP == prefix) {
        return RoaringExt.buildBitmap(postingList);
      } else {
        RoaringBitmap bitmap = new RoaringBitmap();
        bitmap.deserialize(in);
        return bitmap;
      }
    } catch (IOException e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Deserialize bitmap from bytes failed", e);
      }
      return null;
    } finally {
      // A failure to close only logs at debug level and never replaces the decoded result.
      try {
        in.close();
      } catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Close data input buffer failed");
        }
      }
    }
  }
}
