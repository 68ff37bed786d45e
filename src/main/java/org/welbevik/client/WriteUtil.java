/*
 * Static builders for HBase mutations. Tag definition puts are keyed by tag name; they write a
 * type marker plus tag IDs, as decimal strings, into a family the caller gives. Tag host and tag
 * zone puts are keyed by host ID, and a dynamic flag picks where the tag name goes. TagHostTable
 * uses the host, zone and delete builders for its writes and tears.
 */
package org.welbevik.client;

import java.util.Map;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.common.HBaseQualifiers;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.schema.TagType;

public class WriteUtil {
    public static Put createTagPut() {
        return null;
    }

    /**
     * Boolean tag definition whose ID column holds the INITIAL_TAGID_BT constant.
     */
    public static Put createBooleanTagPut(String tagName, byte[] family) {
        Put put = new Put(Bytes.toBytes(tagName));
        put.addColumn(family, WelbevikConstants.QUA_TAG_TYPE_BT, Bytes.toBytes(String.valueOf(TagType.BOOLEAN.getV())));
        put.addColumn(family, WelbevikConstants.QUA_TAG_ID_BT, WelbevikConstants.INITIAL_TAGID_BT);

        return put;
    }

    /**
     * Same as above, but the ID is written as decimal text: 7 is stored as the bytes of "7".
     */
    public static Put createBooleanTagPut(String tagName, byte[] family, Integer tagID) {
        Put put = new Put(Bytes.toBytes(tagName));
        put.addColumn(family, WelbevikConstants.QUA_TAG_TYPE_BT, Bytes.toBytes(String.valueOf(TagType.BOOLEAN.getV())));
        put.addColumn(family, WelbevikConstants.QUA_TAG_ID_BT, Bytes.toBytes(tagID + ""));

        return put;
    }

    /**
     * Each value becomes its own qualifier prefixed with "!_", holding the initial ID: "red"
     * becomes "!_red". With no values, only the type column is written.
     */
    public static Put createEnumTagPut(String tagName, byte[] family, String... tagValues) {
        Put put = new Put(Bytes.toBytes(tagName));
        put.addColumn(family, WelbevikConstants.QUA_TAG_TYPE_BT, Bytes.toBytes(String.valueOf(TagType.ENUM.getV())));

        for (String value : tagValues) {
            put.addColumn(family, Bytes.toBytes("!_" + value), WelbevikConstants.INITIAL_TAGID_BT);
        }

        return put;
    }

    /**
     * Example: {"red" -> 3} adds qualifier "!_red" with value "3" next to the ENUM type column.
     */
    public static Put createEnumTagPut(String tagName, byte[] family, Map<String, Integer> tagValues) {
        Put put = new Put(Bytes.toBytes(tagName));
        put.addColumn(family, WelbevikConstants.QUA_TAG_TYPE_BT, Bytes.toBytes(String.valueOf(TagType.ENUM.getV())));

        for (Map.Entry<String, Integer> entry : tagValues.entrySet()) {
            String tagValue = entry.getKey();
            Integer tagID = entry.getValue();

            put.addColumn(family, Bytes.toBytes("!_" + tagValue), Bytes.toBytes(tagID + ""));
        }

        return put;
    }

    /**
     * Both modes write into TAGZONE_DYNAMIC_FAMILY; the flag only picks the qualifier, and the tag
     * name is the cell value. A later put for the same host and mode therefore writes a new
     * version of the same cell, not a new column.
     */
    public static Put createTagZonePut(byte[] tagHostID, byte[] tagName, boolean dynamic) {
        Put tagZonePut = new Put(tagHostID);
        if (dynamic) {
            tagZonePut.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.DYNAMIC_TAG_QUALIFIER, tagName);
        } else {
            tagZonePut.addColumn(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.STATIC_TAG_QUALIFIER, tagName);
        }

        return tagZonePut;
    }

    /**
     * The tag name is the qualifier and the payload is the value, so each tag is its own column in
     * the host row. A null payload is replaced by EMPTY_BYTES.
     */
    public static Put createTagHostPut(byte[] tagHostID, byte[] tagName, byte[] payload, boolean dynamic) {
        Put tagHostPut = new Put(tagHostID);
        if (dynamic) {
            tagHostPut.addColumn(HBaseQualifiers.TAGHOST_DYNAMIC_FAMILY, tagName, payload == null ? HBaseQualifiers.EMPTY_BYTES : payload);
        } else {
            tagHostPut.addColumn(HBaseQualifiers.TAGHOST_BASE_FAMILY, tagName, payload == null ? HBaseQualifiers.EMPTY_BYTES : payload);
        }

        return tagHostPut;
    }

    /**
     * Delete.addColumn marks only the latest version of the column. Older versions, if the family
     * keeps any, remain.
     */
    public static Delete createTagHostDelete(byte[] tagHostID, byte[] tagName, boolean dynamic) {
        Delete tagHostDel = new Delete(tagHostID);
        if (dynamic) {
            tagHostDel.addColumn(HBaseQualifiers.TAGHOST_DYNAMIC_FAMILY, tagName);
        } else {
            tagHostDel.addColumn(HBaseQualifiers.TAGHOST_BASE_FAMILY, tagName);
        }

        return tagHostDel;
    }
}
