/*
 * Parses one incremental line of the form id,op|tag&op|tag&... into a single-entry map from the
 * hashed id to a DataIncInfo. Tags with op A go into its add map and tags with op D into its
 * delete map, each with an empty value. Example: "abc,A|t1&D|t2" gives add {t1} and delete {t2}.
 * Any entry without exactly two '|' fields, or with any other op, makes the whole line yield null.
 */
package org.welbevik.mapreduce;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WelbevikDataIncDefaultParser implements WelbevikDataIncParser {

    private static final String SEPA_FIRST = ",";
    private static final String SEPA_SECOND = "&";
    private static final String SEPA_THIRD = "|";
    private static final String SEPA_ID = "_";

    private static final int TAG_INFO_SIZE = 2;
    private static final int TAG_OPERATE_INDEX = 0;
    private static final int TAG_TYPE_INDEX = 1;

    private static final String TAG_ADD_OPERATION = "A";
    private static final String TAG_DELETE_OPERATION = "D";

    private static final String EMPTY_VALUE = "";

    @Override
    public Map<String, DataIncInfo> parseInputValue(String line) {
        String[] parts = StringUtils.split(line, SEPA_FIRST);
        if (parts.length < TAG_INFO_SIZE) {
            return null;
        }
        DataIncInfo dataIncInfo = new DataIncInfo();
        String id = parts[0];
        String hashId = idToHashId(id);
        // Only the second comma field is read; any comma fields after it are ignored.
        String[] values = StringUtils.split(parts[TAG_TYPE_INDEX], SEPA_SECOND);
        String operType;
        String tagValue;
        for (String value : values) {
            value = value.trim();
            String[] labelInfos = StringUtils.split(value, SEPA_THIRD);
            if (labelInfos.length != TAG_INFO_SIZE) {
                return null;
            }
            operType = labelInfos[TAG_OPERATE_INDEX].trim();
            tagValue = labelInfos[TAG_TYPE_INDEX].trim();

            if (operType.equals(TAG_ADD_OPERATION)) {
                dataIncInfo.put2AddMap(tagValue, EMPTY_VALUE);
            } else if (operType.equals(TAG_DELETE_OPERATION)) {
                dataIncInfo.put2DeleteMap(tagValue, EMPTY_VALUE);
            } else {
                return null;
            }
        }

        Map<String, DataIncInfo> ret = Maps.newHashMap();
        ret.put(hashId, dataIncInfo);
        return ret;
    }

    /**
     * Prefixes the id with its four-digit ELF hash.
     */
    public static String idToHashId(String id) {
        return String.format("%04d", ELFHash(id)) + SEPA_ID + id;
    }

    /**
     * ELF hash over the UTF-16 chars. Bits 28-31 are folded back and cleared at each step, so the
     * value stays non-negative and below 2^28, and the remainder lies in 0..9999. Example: "a"
     * hashes to 97, which idToHashId turns into "0097_a".
     */
    private static long ELFHash(String str) {
        long hash = 0;
        long x = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = (hash << 4) + str.charAt(i);
            if ((x = hash & 0xF0000000L) != 0) {
                hash ^= (x >> 24);
            }
            hash &= ~x;
        }
        return (hash % 10000);
    }
}
