/*
 * Fetches the given tag host rows from the tag host group table in one batch get. Each row is
 * rendered as its getSubsId part, a comma, and '&'-joined tagId|value|date entries built from the
 * column qualifiers. A non-null argument is a comma list of tag ids to keep, and rows left with no
 * entries are dropped from the output.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class WelbevikDataOutputArcherFormat extends WelbevikDataOutputFormat {
    public WelbevikDataOutputArcherFormat(Connection connection, String tagHostGroup) {
        super(connection, tagHostGroup);
    }

    @Override
    List<String> formatOutput(List<byte[]> tagHosts, String argument) throws IOException {
        List<String> stringList = new ArrayList<>();
        try (Table table = connection.getTable(TableName.valueOf(tagHostGroup))) {
            List<String> tagList = null;
            List<Get> gets = new ArrayList<>();
            for(byte[] tagHost : tagHosts) {
                gets.add(new Get(tagHost));
            }
            if (argument != null) {
                tagList = Arrays.asList(StringUtils.split(argument, ","));
            }
            for(Result result : table.get(gets)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(getSubsId(Bytes.toString(result.getRow())));
                stringBuilder.append(",");
                // Qualifiers are read as <x>_<tagId>_<date> optionally followed by :<value>; the
                // second and third '_' fields of the part before ':' give the tag id and the date.
                for (Cell cell : result.rawCells()) {
                    String qualifier = Bytes.toString(CellUtil.cloneQualifier(cell));
                    String[] parts = StringUtils.split(qualifier, ":");
                    String tagId = StringUtils.split(parts[0], "_")[1];
                    String dataDate = StringUtils.split(parts[0], "_")[2];
                    String tagValue = "";
                    // Filtering happens after parsing, so every qualifier must still have the
                    // expected shape even when its tag is excluded.
                    if (argument != null && !tagList.contains(tagId)) {
                        continue;
                    }
                    if (qualifier.contains(":")) {
                        tagValue = parts[1];
                    }
                    stringBuilder.append(tagId);
                    stringBuilder.append("|");
                    stringBuilder.append(tagValue);
                    stringBuilder.append("|");
                    stringBuilder.append(dataDate);
                    stringBuilder.append("&");
                }
                // A last char of ',' means no entry was appended, so the row is left out;
                // otherwise the trailing '&' is removed. Example: "abc,5|v|d1&" becomes
                // "abc,5|v|d1".
                if (stringBuilder.charAt(stringBuilder.length() - 1) != ',') {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    stringList.add(stringBuilder.toString());
                }
            }
        }
        return stringList;
    }

    /**
     * Returns the second '_' field of the row key; for example, "0097_abc" gives "abc".
     */
    private static String getSubsId(String rowkey) { return StringUtils.split(rowkey, "_")[1]; }
}
