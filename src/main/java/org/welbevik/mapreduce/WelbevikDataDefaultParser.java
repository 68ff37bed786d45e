/*
 * Parses one full-data line of the form idType;id;entry,entry,... into a single-entry map from the
 * rotated id to its tags. Each tag is keyed "type:value" with its extra field as the value, and an
 * IDTYPE entry records the id type. A line with fewer than three ';' fields, or with an id type
 * other than the three constants, yields null.
 */
package org.welbevik.mapreduce;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WelbevikDataDefaultParser implements WelbevikDataParser {

    private static final String SEPA_FIRST = ";";
    private static final String SEPA_SECOND = ",";
    private static final String SEPA_THIRD = "_";
    
    private static final String TAGTYPE_VALUE_SEPA = ":";



    private static final String ID_TYPE = "IDTYPE";
    private static final String SFZH = "SFZH";
    private static final String DHHM = "DHHM";
    private static final String CPHM = "CPHM";
    private static final String EMPTY_VALUE = "";

    private static final int TAG_INFO_SIZE = 9;
    private static final int TAG_TYPE_INDEX = 5;
    private static final int TAG_VALUE_INDEX = 6;
    private static final int TAG_OTHER_INDEX = 8;

    private static final int REVERSE_SIZE = 2;

    /**
     * Moves the last reverseSize characters to the front; for example, "abcdef" with 2 gives
     * "efabcd". A null string, a non-positive size, or a string no longer than the size is
     * returned unchanged.
     */
    public static String reverseString(String src, int reverseSize) {
        if (src == null || reverseSize <= 0 || src.length() <= reverseSize) {
            return src;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(src.substring(src.length() - reverseSize));
        builder.append(src.substring(0, src.length() - reverseSize));
        return builder.toString();
    }

    @Override
    public Map<String, Map<String, String>> parseInputValue(String line) {
        String[] parts = StringUtils.split(line, SEPA_FIRST);
        if (parts.length < 3) {
            return null;
        }
        if (!parts[0].equals(SFZH) && !parts[0].equals(DHHM) && !parts[0].equals(CPHM)) {
            System.out.println("UNKOWN:" + line);
            return null;
        }

        Map<String, String> tagValues = new HashMap<>();
        String id = parts[1];
        id = reverseString(id, REVERSE_SIZE);
        String[] values = StringUtils.split(parts[2], SEPA_SECOND);
        for (String value : values) {
            value = value.trim();
            String[] labelInfos = StringUtils.split(value, SEPA_THIRD);
            // commons-lang split merges adjacent '_' separators, so empty fields are dropped
            // before counting. Entries with fewer than nine fields are skipped rather than
            // rejecting the line.
            if (labelInfos.length < TAG_INFO_SIZE) {
                continue;
            }
            String tagType = labelInfos[TAG_TYPE_INDEX].trim();
            String tagValue = labelInfos[TAG_VALUE_INDEX].trim();
            String otherInfo = labelInfos[TAG_OTHER_INDEX].trim();
            // If the same type and value appear more than once, the last entry's extra field is
            // kept.
            tagValues.put(tagType + TAGTYPE_VALUE_SEPA + tagValue, otherInfo);

        }
        tagValues.put(ID_TYPE + TAGTYPE_VALUE_SEPA + parts[0], EMPTY_VALUE);
        Map<String, Map<String, String>> ret = new HashMap<>();
        ret.put(id, tagValues);
        return ret;

    }
}
