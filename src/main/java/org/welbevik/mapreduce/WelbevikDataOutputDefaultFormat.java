/*
 * Renders each row key as just its getSubsId part, in input order, without reading the table; the
 * argument is ignored.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.util.Bytes;

public class WelbevikDataOutputDefaultFormat extends WelbevikDataOutputFormat {
    public WelbevikDataOutputDefaultFormat(Connection connection, String tagHostGroup) {
        super(connection, tagHostGroup);
    }

    @Override
    List<String> formatOutput(List<byte[]> tagHosts, String argument) throws IOException {
        List<String> stringList = new ArrayList<>();
        for(byte[] tagHost : tagHosts) {
            stringList.add(getSubsId(Bytes.toString(tagHost)));
        }
        return stringList;
    }

    /**
     * Takes the second '_' field of the key. commons-lang split skips empty fields, so "0097__abc"
     * also gives "abc".
     */
    private static String getSubsId(String rowkey) { return StringUtils.split(rowkey, "_")[1]; }
}
