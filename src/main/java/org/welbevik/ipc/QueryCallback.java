/*
 * Merges the per-region answers of a distributed tag query into one client-side result. The
 * coprocessor batch calls update once per server response, and each response holds entries for
 * several regions. Each entry is checked against the regions already merged, then its hit count,
 * interest-tag counts, match-number and match-score histograms, internal IDs and first-page tag
 * hosts are folded into shared fields under LOCK. Regions start in failedRegions and move to
 * succeedRegions as they answer without error. Once all updates are done, createResult sorts the
 * histograms, flattens the grouped IDs and builds the QueryResult, or a failure result if the
 * error flag is set.
 */
package org.welbevik.ipc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.client.QueryResult;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.Utils;
import org.welbevik.protobuf.WelbevikServiceProtos;

class QueryCallback implements
    Batch.Callback<WelbevikServiceProtos.QueryResponse>
{
  private static final Log LOG = LogFactory.getLog(QueryCallback.class);
  private final WelbevikClient welbevikClient;

  /**
   * Set by a server-level error or a region whose tag zone ID cannot be found, and never cleared;
   * createResult then returns a failure result.
   */
  private boolean error;
  /**
   * Cap on tagHostsOfFirstPage once later zones contribute; zero or less turns off collecting
   * first-page hosts.
   */
  private int firstPageSize;
  private int count;
  private Map<String, Integer> countOfInterestTags;
  /**
   * Flat ID list filled by convertToInteralIDs from one of the three grouped maps below.
   */
  private List<String> internalIDs;
  private List<byte[]> tagHostsOfFirstPage;

  /**
   * Summed across zones as HashMaps during updates; createResult swaps both for descending
   * TreeMaps.
   */
  private Map<Integer, Integer> matchNumberCounts;
  private Map<Float, Integer> matchScoreCounts;

  /**
   * Seeded with every tag zone region name in the constructor; a name is removed only when that
   * region answers without error.
   */
  private List<String> failedRegions = Lists.newArrayList();
  private List<String> succeedRegions = Lists.newArrayList();

  /**
   * Guards the region lists and every aggregate field across concurrent update calls.
   */
  private final Lock LOCK = new ReentrantLock();

  /**
   * IDs grouped by match number or score, then by tag zone ID in a natural-order TreeMap, then in
   * the order the zone returned them.
   */
  private Map<Integer, TreeMap<Integer, List<String>>> internalIDsWithMatchNumber;
  private Map<Float, TreeMap<Integer, List<String>>> internalIDsWithMatchScore;
  /**
   * Used only when a zone reported neither histogram: maps zone ID to that zone's IDs.
   */
  private TreeMap<Integer, List<String>> internalIDsWithNormal;

  private QueryMetrics metrics;
  /**
   * Taken at construction; each response time passed to metrics is measured from here.
   */
  private long start;

  QueryCallback(WelbevikClient welbevikClient, QueryMetrics metrics,
                int firstPageSize, List<String> allTagZoneRegionNames)
  {
    this.welbevikClient = welbevikClient;
    this.metrics = metrics;
    this.firstPageSize = firstPageSize;
    this.start = System.currentTimeMillis();

    this.failedRegions.addAll(allTagZoneRegionNames);
  }

  @Override
  public void update(byte[] regionForDispatch, byte[] rowNoUse,
                     WelbevikServiceProtos.QueryResponse results)
  {
    // A null response is ignored: its regions are neither marked succeeded nor failed.
    if (results == null) return;

    // A server-level error flags the whole query and skips every region entry in this response.
    if (results.getError())
    {
      LOG.error("RegionServer where " + Bytes.toString(regionForDispatch) +
              " is opend return an error.");
      this.error = true;
      return;
    }

    for (WelbevikServiceProtos.QueryResponseInRegion qrir : results.getResponsesList())
    {
      byte[] region = qrir.getRegion().toByteArray();
      String regionAsString = qrir.getRegion().toStringUtf8();
      // HBase region names have the form table,startKey,regionId, so part 1 is the region's start
      // row, used below to find the tag zone.
      String[] regionNameParts = Bytes.toString(region).split(",");
      byte[] row = Bytes.toBytes(regionNameParts[1]);

      LOCK.lock();
      try
      {
        // A region already merged is skipped so a repeated answer is not counted twice.
        if (succeedRegions.contains(regionAsString))
        {
          continue;
        }

        // A region that reports an error stays listed as failed and adds nothing to the
        // aggregates.
        if (qrir.getError())
        {
          failedRegions.add(regionAsString);
          LOG.error("Region " + Bytes.toString(region) + " return an error, and retry...");
          continue;
        }

        succeedRegions.add(regionAsString);
        failedRegions.remove(regionAsString);
      }
      finally
      {
        LOCK.unlock();
      }

      // Recorded only for regions that passed the checks above; the time runs from construction,
      // not from the request to this region.
      if (metrics != null)
      {
        metrics.responsed(region, System.currentTimeMillis() - start,
                          qrir.getCount());
      }

      long processStart = System.currentTimeMillis();

      String regionName = Bytes.toString(region);

      int countPerZone = qrir.getCount();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found " + countPerZone + " satisfied records from tagzone region " + regionName);
      }

      List<WelbevikServiceProtos.InterestTag> interestTagsPerZone = qrir.getInterestTagsList();
      Map<String, Integer> interestTags = null;
      if (interestTagsPerZone != null && interestTagsPerZone.size() > 0)
      {
        interestTags = new HashMap<String, Integer>();
        for (WelbevikServiceProtos.InterestTag interestTag : interestTagsPerZone)
        {
          interestTags.put(interestTag.getTag(), interestTag.getCount());
        }
      }

      List<WelbevikServiceProtos.MatchScoreCount> tmpMatchScoreCounts =
              qrir.getMatchScoreCountsList();
      Map<Float, Integer> matchScoreCountsPerZone = null;
      if (tmpMatchScoreCounts != null && tmpMatchScoreCounts.size() > 0)
      {
        Map<Float, Integer> tmpMatchScoreCountsPerZone = new HashMap<Float, Integer>();
        for (WelbevikServiceProtos.MatchScoreCount matchScoreCount : tmpMatchScoreCounts)
        {
          tmpMatchScoreCountsPerZone.put(matchScoreCount.getScore(), matchScoreCount.getCount());
        }
        // Scores are kept highest first; addInternalIDs relies on this order to slice the zone's
        // ID list.
        matchScoreCountsPerZone = new TreeMap<Float, Integer>(new Comparator<Float>()
        {
          @Override
          public int compare(Float o1, Float o2)
          {
            return o2.compareTo(o1);
          }
        });
        matchScoreCountsPerZone.putAll(tmpMatchScoreCountsPerZone);
      }

      List<WelbevikServiceProtos.MatchNumberCount> tmpMatchNumberCounts =
              qrir.getMatchNumberCountsList();
      Map<Integer, Integer> matchNumberCountsPerZone = null;
      if (tmpMatchNumberCounts != null && tmpMatchNumberCounts.size() > 0)
      {
        Map<Integer, Integer> tmpMatchNumberCountsPerZone = new HashMap<Integer, Integer>();
        for (WelbevikServiceProtos.MatchNumberCount matchNumberCount : tmpMatchNumberCounts)
        {
          tmpMatchNumberCountsPerZone.put(
                  matchNumberCount.getMatchNumber(), matchNumberCount.getCount());
        }
        // Match numbers use the same descending order, for the same slicing reason.
        matchNumberCountsPerZone = new TreeMap<Integer, Integer>(new Comparator<Integer>()
        {
          @Override
          public int compare(Integer o1, Integer o2)
          {
            return o2.compareTo(o1);
          }
        });
        matchNumberCountsPerZone.putAll(tmpMatchNumberCountsPerZone);
      }
      // The zone ID comes from the client's prefix map, keyed by a value derived from the region's
      // start row.
      Integer tagZoneId = welbevikClient.prefix2ZoneID.get(HBaseUtils.getTagZonePrefixKey(row));
      if (tagZoneId == null)
      {
        // Returning here skips the remaining entries of this response while the region is already
        // in succeedRegions; the error flag makes createResult fail.
        LOG.error("Can't find tag zong id for this region " + Bytes.toString(region));
        this.error = true;
        return;
      }

      List<String> innerIDs = null;
      List<Integer> internalIDsPerZone = qrir.getInternalIdsList();
      if (internalIDsPerZone != null && internalIDsPerZone.size() > 0)
      {
        innerIDs = new ArrayList<String>();
        for (Integer innerID : internalIDsPerZone)
        {
          // IDs are made unique across zones by prefixing the zone ID, e.g. zone 7 and ID 42 give
          // "7#42".
          innerIDs.add(tagZoneId + "" + '#' + innerID);
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Returned " + innerIDs.size() + " internal IDs from tagzone region " +
                  regionName);
        }
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Returned 0 internal IDs from tagzone region " + regionName);
        }
      }

      List<ByteString> firstPageResultPerZone = qrir.getTagHostsOfFirstPageList();
      // Hosts are collected only when a first page was requested.
      boolean foundFirstPageRecord = (firstPageSize > 0 && firstPageResultPerZone != null);
      if (foundFirstPageRecord && LOG.isDebugEnabled())
      {
        LOG.debug("Found " + firstPageResultPerZone.size() +
                " satisfied records for first page from tagzone region " + regionName);
      }

      // All aggregates are merged in one locked block so entries from concurrent responses cannot
      // interleave.
      LOCK.lock();
      try
      {
        count += countPerZone;
        addInterestTags(interestTags);
        addMatchNumberCounts(matchNumberCountsPerZone);
        addMatchScoreCounts(matchScoreCountsPerZone);
        // Both histograms are passed so addInternalIDs can choose the grouping; they are the
        // descending TreeMaps built above.
        addInternalIDs(innerIDs, matchNumberCountsPerZone, matchScoreCountsPerZone, tagZoneId);
        addTagHostsOfFirstPage(firstPageResultPerZone, foundFirstPageRecord);
      }
      finally
      {
        LOCK.unlock();
      }

      if (metrics != null)
      {
        long processEnd = System.currentTimeMillis();
        metrics.callbackProcessed(processEnd - processStart);
      }
    }
  }

  /**
   * Adds per-tag counts, keeping tags seen in only some zones, e.g. {a:2} then {a:3,b:1} give
   * {a:5,b:1}.
   */
  private void addInterestTags(Map<String, Integer> interestTags)
  {
    if (interestTags == null) return;
    if (this.countOfInterestTags == null)
    {
      this.countOfInterestTags = new HashMap<String, Integer>(interestTags.size());
      this.countOfInterestTags.putAll(interestTags);
    }
    else
    {
      for (Map.Entry<String, Integer> entry : interestTags.entrySet())
      {
        String tag = entry.getKey();
        Integer count = entry.getValue();
        Integer current = this.countOfInterestTags.get(tag);
        if (current == null) current = 0;
        this.countOfInterestTags.put(tag, count + current);
      }
    }
  }

  /**
   * The first contributing zone's list is copied whole; later zones only top it up to
   * firstPageSize, so which hosts fill the page depends on arrival order. Example: firstPageSize
   * 10 with 7 held and 5 offered adds the first 3.
   */
  private void addTagHostsOfFirstPage(List<ByteString> firstPageResultPerZone,
                                      boolean foundFirstPageRecord)
  {
    if (foundFirstPageRecord)
    {
      if (this.tagHostsOfFirstPage == null)
      {
        this.tagHostsOfFirstPage =
                new ArrayList<byte[]>(firstPageResultPerZone.size());

        for (ByteString bs : firstPageResultPerZone)
        {
          this.tagHostsOfFirstPage.add(bs.toByteArray());
        }
      }
      else
      {
        int obtainedResults = this.tagHostsOfFirstPage.size();
        if (obtainedResults >= firstPageSize) return;

        int rest = firstPageSize - obtainedResults;
        for (ByteString bs : firstPageResultPerZone)
        {
          if (rest <= 0) break;

          this.tagHostsOfFirstPage.add(bs.toByteArray());
          rest--;
        }
      }
    }
  }

  /**
   * Groups a zone's IDs by the histogram it reported. The ID list is read as consecutive runs in
   * the histogram's descending key order, each run as long as that key's count: scores {0.9:2,
   * 0.5:3} with IDs [a,b,c,d,e] put a,b under 0.9 and c,d,e under 0.5. Stops once IDs run out; if
   * both histograms exist, scores decide the grouping.
   */
  private void addInternalIDs(List<String> innerIDs,
                              Map<Integer, Integer> matchNumberCountsPerZone,
                              Map<Float, Integer> matchScoreCountsPerZone,
                              Integer tagZoneId)
  {
    if (innerIDs == null) return;
    if (matchNumberCountsPerZone == null && matchScoreCountsPerZone == null)
    {
      if (internalIDsWithNormal == null) internalIDsWithNormal = Maps.newTreeMap();
      // put replaces any list already stored under this zone ID.
      internalIDsWithNormal.put(tagZoneId, innerIDs);
    }
    else if (matchScoreCountsPerZone != null)
    {
      if (internalIDsWithMatchScore == null)
      {
        internalIDsWithMatchScore = Maps.newTreeMap(Utils.newDescFloatComparator());
      }
      int idStartIndex = 0;

      for (Map.Entry<Float, Integer> entry : matchScoreCountsPerZone.entrySet())
      {
        if (idStartIndex >= innerIDs.size()) return;

        TreeMap<Integer, List<String>> tmpInternalIDsWithMssm =
                internalIDsWithMatchScore.get(entry.getKey());
        if (tmpInternalIDsWithMssm == null)
        {
          tmpInternalIDsWithMssm = Maps.newTreeMap();
          internalIDsWithMatchScore.put(entry.getKey(), tmpInternalIDsWithMssm);
        }
        List<String> tmpInternalIDs = tmpInternalIDsWithMssm.get(tagZoneId);
        if (tmpInternalIDs == null)
        {
          tmpInternalIDs = new ArrayList<String>();
          tmpInternalIDsWithMssm.put(tagZoneId, tmpInternalIDs);
        }
        int counts = entry.getValue();
        int i = idStartIndex;
        // Takes at most counts IDs starting at idStartIndex, bounded by the list length; i then
        // marks where the next key's run begins.
        for (; (i < (counts + idStartIndex)) && (i < innerIDs.size()); i++)
        {
          tmpInternalIDs.add(innerIDs.get(i));
        }

        idStartIndex = i;
      }
    }
    else if (matchNumberCountsPerZone != null)
    {
      if (internalIDsWithMatchNumber == null)
      {
        internalIDsWithMatchNumber = Maps.newTreeMap(Utils.newDescIntComparator());
      }
      int idStartIndex = 0;

      for (Map.Entry<Integer, Integer> entry : matchNumberCountsPerZone.entrySet())
      {
        if (idStartIndex >= innerIDs.size()) return;

        TreeMap<Integer, List<String>> tmpInternalIDsWithMsm =
                internalIDsWithMatchNumber.get(entry.getKey());
        if (tmpInternalIDsWithMsm == null)
        {
          tmpInternalIDsWithMsm = Maps.newTreeMap();
          internalIDsWithMatchNumber.put(entry.getKey(), tmpInternalIDsWithMsm);
        }
        List<String> tmpInternalIDs = tmpInternalIDsWithMsm.get(tagZoneId);
        if (tmpInternalIDs == null)
        {
          tmpInternalIDs = new ArrayList<String>();
          tmpInternalIDsWithMsm.put(tagZoneId, tmpInternalIDs);
        }

        int counts = entry.getValue();
        int i = idStartIndex;
        for (; (i < (counts + idStartIndex)) && (i < innerIDs.size()); i++)
        {
          tmpInternalIDs.add(innerIDs.get(i));
        }

        idStartIndex = i;
      }
    }
  }

  /**
   * Sums match-number counts per key into a HashMap; key order is restored later by
   * sortMatchNumberCounts.
   */
  private void addMatchNumberCounts(Map<Integer, Integer> matchNumberCountsPerZone)
  {
    if (matchNumberCountsPerZone != null)
    {
      if (this.matchNumberCounts == null)
      {
        this.matchNumberCounts = new HashMap<Integer, Integer>();
        this.matchNumberCounts.putAll(matchNumberCountsPerZone);
      }
      else
      {
        for (Map.Entry<Integer, Integer> entry : matchNumberCountsPerZone.entrySet())
        {
          Integer current = this.matchNumberCounts.get(entry.getKey());
          if (current == null) current = 0;
          this.matchNumberCounts.put(entry.getKey(), entry.getValue() + current);
        }
      }
    }
  }

  /**
   * Sums match-score counts per score the same way, left unordered until sortMatchScoreCounts.
   */
  private void addMatchScoreCounts(Map<Float, Integer> matchScoreCountsPerZone)
  {
    if (matchScoreCountsPerZone != null)
    {
      if (this.matchScoreCounts == null)
      {
        this.matchScoreCounts = new HashMap<Float, Integer>();
        this.matchScoreCounts.putAll(matchScoreCountsPerZone);
      }
      else
      {
        for (Map.Entry<Float, Integer> entry : matchScoreCountsPerZone.entrySet())
        {
          Integer current = this.matchScoreCounts.get(entry.getKey());
          if (current == null) current = 0;
          this.matchScoreCounts.put(entry.getKey(), entry.getValue() + current);
        }
      }
    }
  }

  /**
   * Replaces the summed map with a TreeMap in descending key order, e.g. keys {1,3,2} become
   * 3,2,1.
   */
  private void sortMatchNumberCounts()
  {
    if (this.matchNumberCounts != null)
    {
      Map<Integer, Integer> tmpMatchNumberCounts = new TreeMap<Integer, Integer>(new Comparator<Integer>()
      {
        @Override
        public int compare(Integer o1, Integer o2)
        {
          return o2.compareTo(o1);
        }
      });
      tmpMatchNumberCounts.putAll(matchNumberCounts);
      this.matchNumberCounts = tmpMatchNumberCounts;
    }
  }

  private void sortMatchScoreCounts()
  {
    if (this.matchScoreCounts != null)
    {
      Map<Float, Integer> tmpMatchScoreCounts = new TreeMap<Float, Integer>(new Comparator<Float>()
      {
        @Override
        public int compare(Float o1, Float o2)
        {
          return o2.compareTo(o1);
        }
      });
      tmpMatchScoreCounts.putAll(matchScoreCounts);
      this.matchScoreCounts = tmpMatchScoreCounts;
    }
  }

  /**
   * Flattens exactly one grouped map, preferring scores, then match numbers, then the plain zone
   * map; inside a group, IDs follow ascending zone ID. It appends to internalIDs rather than
   * rebuilding it.
   */
  private void convertToInteralIDs()
  {
    if (internalIDs == null)
    {
      internalIDs = new ArrayList<String>();
    }

    if (internalIDsWithMatchScore != null && !internalIDsWithMatchScore.isEmpty())
    {
      for (TreeMap<Integer, List<String>> mssmIds : internalIDsWithMatchScore.values())
      {
        for (List<String> ids : mssmIds.values())
        {
          internalIDs.addAll(ids);
        }
      }
    }
    else if (internalIDsWithMatchNumber != null && !internalIDsWithMatchNumber.isEmpty())
    {
      for (TreeMap<Integer, List<String>> msmIds : internalIDsWithMatchNumber.values())
      {
        for (List<String> ids : msmIds.values())
        {
          internalIDs.addAll(ids);
        }
      }
    }
    else if (internalIDsWithNormal != null && !internalIDsWithNormal.isEmpty())
    {
      for (List<String> ids : internalIDsWithNormal.values())
      {
        internalIDs.addAll(ids);
      }
    }
  }

  /**
   * Reads the aggregates without taking LOCK, so it relies on every update call having returned.
   */
  public QueryResult createResult()
  {
    if (error) return QueryResult.createFailureResult();

    sortMatchScoreCounts();
    sortMatchNumberCounts();
    convertToInteralIDs();

    return QueryResult.create(count, countOfInterestTags,
            internalIDs, tagHostsOfFirstPage, matchNumberCounts,
            matchScoreCounts);
  }

  /**
   * Returns the live list, so changes by the caller affect hasFailedRegions.
   */
  public List<String> getFailedRegions()
  {
    return failedRegions;
  }

  /**
   * After this, hasFailedRegions reports false until another region answers with an error.
   */
  public void cleanFailedRegions()
  {
    failedRegions.clear();
  }

  public boolean hasFailedRegions()
  {
    return !failedRegions.isEmpty();
  }

  public boolean hasError()
  {
    return error;
  }

  public List<String> getSucceedRegions()
  {
    return succeedRegions;
  }
}
