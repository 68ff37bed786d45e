/*
 * Collects timing and result-count statistics for one query, identified by requestID in every log
 * line. Each zone reports through responsed, which updates totals, extremes and per-zone lists
 * under LOCK; callbackProcessed adds client merge time the same way. The phase timings are set
 * separately, and prettyPrint sorts the lists and logs totals, averages, extremes and percentiles.
 */
package org.welbevik.ipc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

public class QueryMetrics
{
  private static final Log LOG = LogFactory.getLog(QueryMetrics.class);
  /**
   * Only the initial capacity of the two per-zone lists; more zones still fit.
   */
  private static final int DEFAULT_ZONES = 512;

  private String requestID;
  private final Object LOCK = new Object();

  private long totalRpcRequestLatency = 0;
  private int totalResults = 0;

  private long maxResponseTime = 0;
  /**
   * Starts at the largest value so the first report always becomes the minimum; it stays there if
   * no zone reports.
   */
  private long minResponseTime = Long.MAX_VALUE;
  private int maxResponseResults = 0;
  private int minResponseResults = Integer.MAX_VALUE;

  private byte[] zoneWithMaxResponseTime;
  private byte[] zoneWithMinResponseTime;
  private byte[] zoneWithMaxResults;
  private byte[] zoneWithMinResults;

  private List<Long> responseTimes;
  private List<Integer> responseResults;

  private long totalLatency = 0;
  private long distributedQueryTime = 0;
  private long clientCallbackProcessingTime = 0;
  private long resultBuildTime = 0;

  public QueryMetrics(String requestID)
  {
    this.requestID = requestID;

    responseTimes = new ArrayList<Long>(DEFAULT_ZONES);
    responseResults = new ArrayList<Integer>(DEFAULT_ZONES);
  }

  /**
   * The zone name array reference is kept as given.
   */
  public void responsed(byte[] zoneName, long responseTime, int results)
  {
    synchronized (LOCK)
    {
      totalRpcRequestLatency += responseTime;
      totalResults += results;

      // Strict comparisons keep the first zone that reached an extreme when later zones tie it.
      if (responseTime > maxResponseTime)
      {
        maxResponseTime = responseTime;
        zoneWithMaxResponseTime = zoneName;
      }
      if (responseTime < minResponseTime)
      {
        minResponseTime = responseTime;
        zoneWithMinResponseTime = zoneName;
      }
      if (results > maxResponseResults)
      {
        maxResponseResults = results;
        zoneWithMaxResults = zoneName;
      }
      if (results < minResponseResults)
      {
        minResponseResults = results;
        zoneWithMinResults = zoneName;
      }

      responseTimes.add(responseTime);
      responseResults.add(results);
    }
  }

  public void callbackProcessed(long callbackProcessing)
  {
    synchronized (LOCK)
    {
      clientCallbackProcessingTime += callbackProcessing;
    }
  }

  /**
   * These setters take no lock, unlike the two methods above.
   */
  public void setDistributedQueryTime(long distributedQueryTime)
  {
    this.distributedQueryTime = distributedQueryTime;
  }

  public void setResultBuildTime(long resultBuildTime)
  {
    this.resultBuildTime = resultBuildTime;
  }

  public void setTotalLatency(long totalLatency)
  {
    this.totalLatency = totalLatency;
  }

  /**
   * Sorts the shared lists in place without LOCK, so it relies on responsed no longer being
   * called.
   */
  public void prettyPrint()
  {
    int totalZones = responseResults.size();
    if (totalZones == 0)
    {
      LOG.info("[" + requestID + "] No response records exist");
      return;
    }

    // Truncating indices stay below totalZones, e.g. 10 zones give 5, 8, 9 and 9 for 50%, 80%, 90%
    // and 99%.
    int pos50Percent = (int)(totalZones * 0.5);
    int pos80Percent = (int)(totalZones * 0.8);
    int pos90Percent = (int)(totalZones * 0.9);
    int pos99Percent = (int)(totalZones * 0.99);
    Collections.sort(responseTimes);
    Collections.sort(responseResults);


    LOG.info("[" + requestID + "] Latency details[ms] -> Total:" + totalLatency + ", DistributedQuery:" +
            distributedQueryTime + ", CallbackProcessing:" + clientCallbackProcessingTime +
            ", ResultBuilding:" + resultBuildTime);

    // Averages use integer division, so 7 ms over 2 zones logs 3.
    LOG.info("[" + requestID + "] Latency statistics[ms] -> Total:" + totalRpcRequestLatency +
            ", Avg:" + totalRpcRequestLatency / totalZones +
            ", Max:" + maxResponseTime +
            ", Min:" + minResponseTime +
            ", 50%:" + responseTimes.get(pos50Percent) +
            ", 80%:" + responseTimes.get(pos80Percent) +
            ", 90%:" + responseTimes.get(pos90Percent) +
            ", 99%:" + responseTimes.get(pos99Percent));
    LOG.info("[" + requestID + "] Results statistics -> Total:" + totalResults +
            ", Avg:" + totalResults / totalZones +
            ", Max:" + maxResponseResults +
            ", Min:" + minResponseResults +
            ", 50%:" + responseResults.get(pos50Percent) +
            ", 80%:" + responseResults.get(pos80Percent) +
            ", 90%:" + responseResults.get(pos90Percent) +
            ", 99%:" + responseResults.get(pos99Percent));
    LOG.info("[" + requestID +"] TagZone statistics -> MaxLatency:" +
            Bytes.toString(zoneWithMaxResponseTime) +
            ", MinLatency:" + Bytes.toString(zoneWithMinResponseTime) +
            ", MaxResults:" + Bytes.toString(zoneWithMaxResults) +
            ", MinResults:" + Bytes.toString(zoneWithMinResults));
  }

  public long getTotalRpcLatency()
  {
    return totalRpcRequestLatency;
  }

  public int getTotalResults()
  {
    return totalResults;
  }

  public long getMaxResponseTime()
  {
    return maxResponseTime;
  }

  public long getMinResponseTime()
  {
    return minResponseTime;
  }

  public int getMaxResponseResults()
  {
    return maxResponseResults;
  }

  public int getMinResponseResults()
  {
    return minResponseResults;
  }

  public byte[] getZoneWithMaxResponseTime()
  {
    return zoneWithMaxResponseTime;
  }

  public byte[] getZoneWithMinResponseTime()
  {
    return zoneWithMinResponseTime;
  }

  public byte[] getZoneWithMaxResults()
  {
    return zoneWithMaxResults;
  }

  public byte[] getZoneWithMinResults()
  {
    return zoneWithMinResults;
  }

  public long getTotalLatency()
  {
    return totalLatency;
  }

  public long getDistributedQueryTime()
  {
    return distributedQueryTime;
  }

  public long getClientCallbackProcessTime()
  {
    return clientCallbackProcessingTime;
  }

  public long getResultBuildTime()
  {
    return resultBuildTime;
  }
}
