/*
 * Holds, for one id, the tag values to add and the tag values to delete. Both maps are created in
 * the constructor, so callers always get non-null maps, and the getters return the live maps
 * rather than copies.
 */
package org.welbevik.mapreduce;

import java.util.HashMap;
import java.util.Map;

public class DataIncInfo {
  private Map<String, String> addMap;
    private Map<String, String> deleteMap;

    public Map<String, String> getAddMap() {
        return addMap;
    }

    public Map<String, String> getDeleteMap() {
        return deleteMap;
    }

    public void put2AddMap(String key, String value) {
        addMap.put(key, value);
    }

    public void put2DeleteMap(String key, String value) {
        deleteMap.put(key, value);
    }

    public DataIncInfo() {
        addMap = new HashMap<String, String>();
        deleteMap = new HashMap<String, String>();
    }
  
}
