/*
 * Holds one tag query request: a condition string, tags of interest, an optional filter, either
 * count-only or paging settings, match thresholds, and named sub-requests stored as marcoTags.
 * Public constructors cover the count-only and paging shapes, and package-private setters fill in
 * the rest. Builder collects every field with defaults, picks a constructor by countOnly, then
 * applies the setters.
 */
package org.welbevik.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welbevik.filter.TFilter;

public class QueryRequest {

  /**
   * Default cap used when no positive limit is given; Builder.setLimit ignores zero or negative
   * values and keeps this.
   */
  public static final int DEFAULT_LIMIT = 1000000;
  public static final int DEFAULT_FRISTPAGESIZE = 0;
  public static final int DEFAULT_MINNUMSHOULDMATCH = 0;
  public static final int DEFAULT_MINSCORESHOULDMATCH = 0;

  private String condition;
  private List<String> interestTags;
  private TFilter filter;
  private boolean countOnly;
  private int firstPageSize;
  private int limit;
  private int minimumNumberShouldMatch = DEFAULT_MINNUMSHOULDMATCH;
  private float minimumScoreShouldMatch = DEFAULT_MINSCORESHOULDMATCH;
  private boolean scoreDynamicTag = false;
  private boolean countOfGroups;
  private Map<String, QueryRequest> marcoTags;

  /**
   * Create a new search request that's only to count total number.
   */
  public QueryRequest(String condition, List<String> interestTags, boolean countOnly,
      boolean countOfGroups) {
    // Delegates with both match thresholds at their zero defaults.
    this(condition, interestTags, countOnly, DEFAULT_MINNUMSHOULDMATCH,
                    DEFAULT_MINSCORESHOULDMATCH, countOfGroups);
  }

  /**
   * Create a new search request that's only to count total number.
   */
  public QueryRequest(String condition, List<String> interestTags, boolean countOnly,
                      int minimumNumberShouldMatch, int minimumScoringShouldMatch,
                      boolean countOfGroups) {
    this.condition = condition;
    this.interestTags = interestTags;
    this.countOnly = countOnly;
    // A count-only request gets the default first page size of 0 and the default limit, whatever
    // the caller passes elsewhere.
    this.firstPageSize = DEFAULT_FRISTPAGESIZE;
    this.limit = DEFAULT_LIMIT;
    this.minimumNumberShouldMatch = minimumNumberShouldMatch;
    // The int score threshold is widened to the float field.
    this.minimumScoreShouldMatch = minimumScoringShouldMatch;
    this.countOfGroups = countOfGroups;
  }

  /**
   * Create a new search request with paging settings.
   */
  public QueryRequest(String condition, List<String> interestTags, int firstPageSize,
      int limit, boolean countOfGroups) {
    // Delegates with the minimum number to match at its default of 0.
    this(condition, interestTags, firstPageSize, limit, DEFAULT_MINNUMSHOULDMATCH, countOfGroups);
  }

  /**
   * Create a new search request with paging settings.
   */
  public QueryRequest(String condition, List<String> interestTags, int firstPageSize,
      int limit, int minimumNumberShouldMatch, boolean countOfGroups) {
    this.condition = condition;
    this.interestTags = interestTags;
    // Paging requests are never count-only; minimumScoreShouldMatch isn't set here and keeps its
    // field default of 0.
    this.countOnly = false;
    this.firstPageSize = firstPageSize;
    this.limit = limit;
    this.minimumNumberShouldMatch = minimumNumberShouldMatch;
    this.countOfGroups = countOfGroups;
  }

  public String getCondition() {
    return condition;
  }

  public List<String> getInterestTags() {
    return interestTags;
  }

  public TFilter getFilter() {
    return filter;
  }

  public boolean isCountOnly() {
    return countOnly;
  }

  public boolean isCountOfGroups() {
    return countOfGroups;
  }

  public int getFirstPageSize() {
    return firstPageSize;
  }

  public int getLimit() {
    return limit;
  }

  public int getMinimumNumberShouldMatch() {
    return minimumNumberShouldMatch;
  }

  public float getMinimumScoreShouldMatch() {
    return minimumScoreShouldMatch;
  }

  public boolean isScoreDynamicTag() {
    return scoreDynamicTag;
  }

  public Map<String, QueryRequest> getMarcoTags() {
    return marcoTags;
  }

  /**
   * Package-private, so callers outside the package set these values only through Builder.
   */
  QueryRequest setMinimumNumberShouldMatch(int minimumNumberShouldMatch) {
    this.minimumNumberShouldMatch = minimumNumberShouldMatch;
    return this;
  }

  QueryRequest setMinimumScoreShouldMatch(float minimumScoreShouldMatch) {
    this.minimumScoreShouldMatch = minimumScoreShouldMatch;
    return this;
  }

  QueryRequest setScoreDynamicTag(boolean scoreDynamicTag) {
    this.scoreDynamicTag = scoreDynamicTag;
    return this;
  }

  QueryRequest setFilter(TFilter filter) {
    this.filter = filter;
    return this;
  }

  QueryRequest setMarcoTags(Map<String, QueryRequest> marcoTags) {
    this.marcoTags = marcoTags;
    return this;
  }

  public static class Builder {
    private String condition;
    private List<String> interestTags;
    private TFilter filter;
    private boolean countOnly;
    private boolean countOfGroups;
    private int minimumNumberShouldMatch = DEFAULT_MINNUMSHOULDMATCH;
    private float minimumScoreShouldMatch = DEFAULT_MINSCORESHOULDMATCH;
    private boolean scoreDynamicTag = false;
    private int firstPageSize = DEFAULT_FRISTPAGESIZE;
    private int limit = DEFAULT_LIMIT;
    /**
     * Starts as an empty map, so a built request always has a non-null marcoTags, unlike one made
     * directly by a constructor, which leaves it null.
     */
    private Map<String, QueryRequest> marcoTags = new HashMap<>();

    public Builder setCondition(String condition) {
      this.condition = condition;
      return this;
    }

    public Builder setInterestTags(List<String> interestTags) {
      this.interestTags = interestTags;
      return this;
    }

    public Builder setFilter(TFilter filter) {
      this.filter = filter;
      return this;
    }

    public Builder setMinimumNumberShouldMatch(int minimumNumberShouldMatch) {
      this.minimumNumberShouldMatch = minimumNumberShouldMatch;
      return this;
    }

    /**
     * Returns void, so it ends a call chain; the same holds for setScoreDynamicTag,
     * setCountOfGroups and addMarcoTag.
     */
    public void setMinimumScoreShouldMatch(float minimumScoreShouldMatch) {
      this.minimumScoreShouldMatch = minimumScoreShouldMatch;
    }

    public void setScoreDynamicTag(boolean scoreDynamicTag) {
      this.scoreDynamicTag = scoreDynamicTag;
    }

    public Builder setLimit(int limit) {
      // Non-positive limits are ignored: setLimit(0) keeps 1000000, while setLimit(50) sets 50.
      if (limit > 0) {
        this.limit = limit;

      }
      return this;
    }

    public Builder setFirstPageSize(int firstPageSize) {
      this.firstPageSize = firstPageSize;
      return this;
    }

    public Builder setCountOnly(boolean countOnly) {
      this.countOnly = countOnly;
      return this;
    }

    public void setCountOfGroups(boolean countOfGroups) {
      this.countOfGroups = countOfGroups;
    }

    public void addMarcoTag(String tagName, QueryRequest queryRequest) {
      // A repeated tag name replaces the earlier sub-request.
      marcoTags.put(tagName, queryRequest);
    }

    public QueryRequest build() {
      QueryRequest request;
      if (countOnly) {
        // Count-only builds ignore firstPageSize and limit; for example, setCountOnly(true) with
        // setLimit(50) still yields a limit of 1000000.
        request = new QueryRequest(condition, interestTags, true, countOfGroups);
      } else {
        request = new QueryRequest(condition, interestTags, firstPageSize, limit, countOfGroups);
      }
      // These setters overwrite the thresholds the constructors set, so the builder's values win,
      // including a non-zero score threshold that the paging constructor never sets. The builder's
      // own map is handed over, so marco tags added to the builder after build also appear in the
      // built request.
      request.setMinimumNumberShouldMatch(minimumNumberShouldMatch)
             .setMinimumScoreShouldMatch(minimumScoreShouldMatch)
             .setScoreDynamicTag(scoreDynamicTag).setMarcoTags(marcoTags);
      // A null filter is skipped, leaving the request's filter null.
      if (filter != null) {
        request.setFilter(filter);
      }
      return request;
    }
  }

}
