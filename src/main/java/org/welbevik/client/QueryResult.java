/*
 * Carries the outcome of one query: either a failure marker or the match count, interest-tag
 * counts, matching internal IDs and the tag hosts already fetched for the first page. Instances
 * come only from the static factories, and the fields are set only there. The setters are private,
 * so callers read the result through getters. listTagHosts pages through the stored internal IDs
 * and asks a WelbevikDataService to load the hosts for one slice.
 */
package org.welbevik.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class QueryResult {
    private int count;

    private Map<Integer, Integer> matchNumberCounts;

    private Map<Float, Integer> matchScoreCounts;

    private List<String> internalIDs;

    private List<byte[]> tagHostsOfFirstPage;

    private Map<String, Integer> countOfInterestTags;

    private boolean queryFailed;

    /**
     * Used only for failures, so every other field keeps its default: getCount returns 0 and the
     * other getters return null.
     */
    private QueryResult(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    private QueryResult(int count, Map<String, Integer> countOfInterestTags) {
        this.count = count;
        this.countOfInterestTags = countOfInterestTags;
    }

    private QueryResult(int count, Map<String, Integer> countOfInterestTags, List<String> internalIDs, List<byte[]> tagHostsOfFirstPage) {
        this.count = count;
        this.countOfInterestTags = countOfInterestTags;
        this.internalIDs = internalIDs;
        this.tagHostsOfFirstPage = tagHostsOfFirstPage;
    }

    public static QueryResult createFailureResult() {
        return new QueryResult(true);
    }

    /**
     * Results built here have no internal IDs, so listTagHosts returns null for them and
     * getTagHostsOfFirstPage returns null.
     */
    public static QueryResult create(int count, Map<String, Integer> countOfInterestTags) {
        return new QueryResult(count, countOfInterestTags);
    }

    /**
     * No constructor takes the match maps, so they are set through the private setters after
     * construction.
     */
    public static QueryResult create(int count, Map<String, Integer> countOfInterestTags, List<String> internalIDs, List<byte[]> tagHostsOfFirstPage,
                                     Map<Integer, Integer> matchNumberCounts, Map<Float, Integer> matchScoreCounts) {
        QueryResult result = new QueryResult(count, countOfInterestTags, internalIDs, tagHostsOfFirstPage);
        result.setMatchNumberCounts(matchNumberCounts);
        result.setMatchScoreCounts(matchScoreCounts);

        return result;
    }

    public int getCount() {
        return count;
    }

    public Map<Integer, Integer> getMatchNumberCounts() {
        return matchNumberCounts;
    }

    private void setMatchNumberCounts(Map<Integer, Integer> matchNumberCounts) {
        this.matchNumberCounts = matchNumberCounts;
    }

    public Map<Float, Integer> getMatchScoreCounts() {
        return matchScoreCounts;
    }

    private void setMatchScoreCounts(Map<Float, Integer> matchScoreCounts) {
        this.matchScoreCounts = matchScoreCounts;
    }

    public List<String> listInternalIDs() {
        return internalIDs;
    }

    public Map<String, Integer> getCountOfInterestTags() {
        return countOfInterestTags;
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    /**
     * Returns null when there are no IDs or start is at or past the end. start must not be
     * negative, or subList throws IndexOutOfBoundsException. Example: with 25 IDs, start 20 and
     * pageSize 10, end is 30, which is not below 25. The slice is clipped to subList(20, 25), and
     * five IDs go to the service.
     */
    public List<byte[]> listTagHosts(WelbevikDataService service, int start, int pageSize) throws IOException {
        int ids = 0;
        // The size is assigned inside the condition so the clipping branch below can reuse it.
        if (internalIDs != null && (ids = internalIDs.size()) > start) {
            int end = start + pageSize;
            List<String> rowIDs = null;
            if (ids > end) {
                // subList is a view backed by internalIDs, not a copy.
                rowIDs = internalIDs.subList(start, end);
            } else {
                rowIDs = internalIDs.subList(start, ids);
            }

            return service.listTagHosts(rowIDs);
        }

        return null;
    }

    public List<byte[]> getTagHostsOfFirstPage() {
        return tagHostsOfFirstPage;
    }
}
