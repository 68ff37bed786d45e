/*
 * Holds one region's answer to a minimumScoreShouldMatch query: the result ids and a map keyed by
 * Float score. Both fields stay null until set.
 */
package org.welbevik.ipc;

import java.util.Map;

/**
 * Result of a minimumScoreShouldMatch query in one region.
 */
public class MssmQueryResult {

    private Integer[] result;
    private Map<Float, Integer> matchScoreCounts;

    public Integer[] getResult() {
        return result;
    }

    public void setResult(Integer[] result) {
        this.result = result;
    }

    public Map<Float, Integer> getMatchScoreCounts() {
        return matchScoreCounts;
    }

    public void setMatchScoreCounts(Map<Float, Integer> matchScoreCounts) {
        this.matchScoreCounts = matchScoreCounts;
    }
}
