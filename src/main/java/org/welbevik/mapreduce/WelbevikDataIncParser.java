/*
 * Contract for turning one incremental input line into per-id add and delete tag sets.
 */
package org.welbevik.mapreduce;

import java.util.Map;

public interface WelbevikDataIncParser {

    public Map<String, DataIncInfo> parseInputValue(String line);
}
