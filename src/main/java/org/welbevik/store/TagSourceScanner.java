/*
 * Reads tag definitions from an HBase tag source table and turns each row into a Tag. A client
 * scan covers only the column families marked with the "_WELBEVIK_DATA_" attribute. Within each
 * row, cells whose qualifier begins with '!' are gathered into a map, "!T" selects the tag type,
 * and the row key becomes the tag name. Boolean tags take their id from "!ID", and enum tags take
 * one item per "!_" column, with the column value as the item id. A separate server-side region
 * scan finds the largest numeric id stored in the tag source family.
 */
package org.welbevik.store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.annotation.VisibleForTest;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.schema.BooleanTag;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.Tag;
import org.welbevik.schema.TagType;

public class TagSourceScanner {

    private static final Log LOG = LogFactory.getLog(TagSourceScanner.class);

    /**
     * The connection is not closed by this class; each scan opens its own Table and closes it when
     * done.
     */
    private Connection connection;

    private TableName tableName;

    public TagSourceScanner(Connection connection, String tagSource) {
        this.connection = connection;
        this.tableName = TableName.valueOf(tagSource);
    }

    public List<Tag> scan() throws IOException {
        // A null Get means a scan over the whole table.
        return scan(null);
    }

    public List<Tag> scan(Get get) throws IOException {
        List<Tag> ret;
        try (Table table = this.connection.getTable(this.tableName)) {
            HTableDescriptor descriptor = table.getTableDescriptor();

            Scan scan = null;
            if (get == null) {
                scan = new Scan();
            } else {
                // Scan(Get) narrows the scan to the row of the given Get.
                scan = new Scan(get);
            }

            scan.setCaching(WelbevikConstants.DEFAULT_CACHING);
            //only scan family with special attr
            boolean foundDataFamily = false;
            Iterator<HColumnDescriptor> iterator = descriptor.getFamilies().iterator();
            while (iterator.hasNext()) {
                HColumnDescriptor cd = iterator.next();
                // Only the presence of the attribute matters, not its value.
                if (cd.getValue("_WELBEVIK_DATA_") == null) {
                    //skip un-marked column families.
                    continue;
                }
                scan.addFamily(cd.getName());
                foundDataFamily = true;
            }
            if (!foundDataFamily) {
                String msg = "Data family was not found in tag source table " + this.tableName;
                LOG.error(msg);
                // DoNotRetryIOException tells the HBase client not to retry, because no retry can
                // find a family the schema does not mark.
                throw new DoNotRetryIOException(msg);
            }

            try (ResultScanner resultScanner = table.getScanner(scan)) {
                ret = traverseAndConvertIntoTags(resultScanner);
            }
        }
        return ret;
    }

    public Map<String, Tag> scanAsMap() throws IOException {
        List<Tag> tags = scan();
        Map<String, Tag> tagKey2ID = new HashMap<String, Tag>();
        for (Tag tag : tags) {
            // The map is keyed by tag name, which is the row key, so each converted row gives one
            // entry.
            tagKey2ID.put(tag.getTagName(), tag);
        }
        return tagKey2ID;
    }

    @VisibleForTest
    static List<Tag> traverseAndConvertIntoTags(ResultScanner scanner) throws IOException {
        Result result;
        List<Tag> tags = new ArrayList<Tag>();
        // Rows without any '!' qualifier are skipped, and rows whose conversion returns null are
        // dropped without ending the scan.
        while ((result = scanner.next()) != null) {
            Map<String, String> visibleKVs = findVisibleKeyValues(result);
            if (visibleKVs.size() == 0) {
                continue;
            }
            String tagName = Bytes.toString(result.getRow());
            Tag tag = convert(tagName, visibleKVs);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private static Map<String, String> findVisibleKeyValues(Result result) {
        Map<String, String> keyValues = new HashMap<String, String>();
        // advance walks the row's cells in order; if two scanned families hold the same qualifier,
        // the later cell overwrites the earlier one in the map.
        while (result.advance()) {
            Cell cell = result.current();
            if (cell == null) {
                continue;
            }
            byte[] qualifier = CellUtil.cloneQualifier(cell);
            // starts with '!'
            if (qualifier.length > 0 && '!' == qualifier[0]) {
                String column = Bytes.toString(qualifier);
                String value = Bytes.toString(CellUtil.cloneValue(cell));
                keyValues.put(column, value);
            }
        }
        return keyValues;
    }

    private static Tag convert(String tagName, Map<String, String> keyValues) {
        String type = keyValues.get("!T");
        // The type must be exactly one character, which is then compared against each TagType's
        // value.
        if (type == null || type.length() != 1) {
            LOG.warn("Illegal tag with no type information or with illegal type value. Type: " + type);
            return null;
        }
        char typeValue = type.charAt(0);
        if (TagType.BOOLEAN.getV() == typeValue) {
            return convertIntoBooleanTag(tagName, keyValues);
        }
        if (TagType.ENUM.getV() == typeValue) {
            return convertIntoEnumTag(tagName, keyValues);
        }
        LOG.warn("Unknown type type with value " + type);
        return null;
    }

    private static EnumTag convertIntoEnumTag(String tagName, Map<String, String> keyValues) {
        EnumTag tag = new EnumTag(tagName);
        for (Map.Entry<String, String> kv : keyValues.entrySet()) {
            String key = kv.getKey();
            // Each "!_" column is one enum value; for example "!_red" with value "7" adds the item
            // red with id 7. A non-numeric id skips only that item, so a tag can come back with no
            // items.
            if (key.startsWith("!_")) {
                String tagValue = key.substring("!_".length(), key.length());
                String tagID = kv.getValue();
                try {
                    EnumTagItem item = new EnumTagItem(tagName, tagValue, Integer.valueOf(tagID));
                    tag.addItem(item);
                } catch (NumberFormatException nfe) {
                    LOG.warn("Illegal tag ID [" + tagID + "] found in EnumTag " + tagName);
                }
            }
        }
        return tag;
    }

    private static BooleanTag convertIntoBooleanTag(String tagName, Map<String, String> keyValues) {
        String tagID = keyValues.get("!ID");
        try {
            // A missing "!ID" also ends up here, because Integer.valueOf(null) throws
            // NumberFormatException, so the result is null.
            return new BooleanTag(tagName, Integer.valueOf(tagID));
        } catch (NumberFormatException nfe) {
            LOG.warn("Illegal tag ID [" + tagID + "] for construct BooleanTag " + tagName);
            return null;
        }
    }

    public static int scanForMaxTagId(HRegion region) throws IOException {
        int currMaxId = 0;
        Scan scan = new Scan();
        scan.setCaching(WelbevikConstants.DEFAULT_CACHING);
        scan.addFamily(WelbevikConstants.TAGSOURCE_FAMILY_BYTES);
        RegionScanner scanner = region.getScanner(scan);
        try {
            List<Cell> cells = new ArrayList<Cell>();
            boolean hasMore = true;
            while (hasMore) {
                // next fills cells with one row's cells and reports whether more rows follow, so
                // the last batch is still processed before the loop ends; cells is cleared after
                // each row.
                hasMore = scanner.next(cells);
                for (Cell cell : cells) {
                    // The ROWKEY_TABLE_NAME_IN_SOURCE row and "!T" cells are skipped, and every
                    // other value, enum item ids and "!ID" alike, is parsed as an int; the result
                    // stays 0 when none is found.
                    if (Bytes.equals(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE, CellUtil.cloneRow(cell))) {
                        continue;
                    }
                    String qualifier = Bytes.toString(CellUtil.cloneQualifier(cell));

                    if (qualifier.equals("!T")) {
                        continue;
                    }
                    try {
                        int tagId = Integer.valueOf(Bytes.toString(CellUtil.cloneValue(cell)));
                        if (tagId > currMaxId) {
                            currMaxId = tagId;
                        }
                    } catch (Exception e) {
                        // A non-numeric value is logged and ignored, so one bad cell does not stop
                        // the search.
                        LOG.warn("Find an invalid record in " + region.getTableDesc().getTableName(), e);
                    }
                }
                cells.clear();
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return currMaxId;
    }
}
