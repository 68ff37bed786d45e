package org.welbevik.mapreduce;

import java.util.Map;

/**
 * Interface to parse text source.
 * <p>
 * Thus can be used to support various text source.
 */
public interface WelbevikDataParser {
    /**
     * Parse input value and returns.
     *
     * Take care the performance.
     *
     * @param value the value
     * @return the parsed value as a map of tag host id -&gt; (tag field -&gt; tag value).
     */
    public Map<String, Map<String, String>> parseInputValue(String value);
}
