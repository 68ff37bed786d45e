/*
 * Adding a tag validates the name and splits it into a name and an optional value, then, under one
 * lock, reads the tag's row. It rejects duplicates, takes the next id, writes the row and passes
 * the tag with its id to every registered tag zone table. Deleting reads the same row, works out
 * which tag keys and ids go, deletes the row or one column, and has the zones drop those ids. The
 * region write always comes before the zone calls, so a zone failure leaves the tag source already
 * changed.
 */
package org.welbevik.ipc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.client.WriteUtil;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.TagType;
import org.welbevik.schema.TagValidation;
import org.welbevik.store.TagSourceScanner;

/**
 * Default {@link TagSourceExecutor}: keeps the static tag definitions in the (single) region of the tag source
 * table and tells every tag zone table registered in the tag source about the added or deleted tag.
 * <p>
 * A boolean tag {@code name} is the row {@code name} with {@code !T=B} and {@code !ID=<id>}; an enum tag item
 * {@code name:value} is the column {@code !_value=<id>} of the row {@code name} with {@code !T=E}. Ids are decimal
 * strings, the next one is the largest id in the tag source plus one.
 */
public class HBaseTagSourceExecutor implements TagSourceExecutor {

    private static final Log LOG = LogFactory.getLog(HBaseTagSourceExecutor.class);

    private final Connection connection;

    private final HRegion region;

    /**
     * Guards the read, check, id and write sequence, so two calls through this executor cannot
     * both take the same largest-id-plus-one.
     */
    private final Object lock = new Object();

    public HBaseTagSourceExecutor(Connection connection, HRegion region) {
        this.connection = connection;
        this.region = region;
    }

    @Override
    public void addStaticTag(String tagName) throws IOException {
        // Validation runs before the split, so getName and getValue only see names that passed it.
        TagValidation.validateTagName(tagName);
        // The name is split at the first PARAM_SEPA: for name:value the name part and the value
        // part; with no separator the whole string and a null value.
        String name = getName(tagName);
        String value = getValue(tagName);
        synchronized (lock) {
            Result result = getTagRow(name);
            String type = getType(result);
            // An existing row blocks a boolean add and any add under a boolean name. An enum add
            // is blocked only if that exact item is present, so a new item joins an existing enum
            // row.
            if (type != null) {
                if (value == null || !isType(type, TagType.ENUM)) {
                    throw new DoNotRetryIOException("Static tag " + name + " already exists in tag source "
                            + getTagSourceName());
                }
                if (getItems(result).containsKey(tagName)) {
                    throw new DoNotRetryIOException("Static tag " + tagName + " already exists in tag source "
                            + getTagSourceName());
                }
            }

            // With a largest id of 7 in the tag source, the new tag gets 8.
            int tagID = TagSourceScanner.scanForMaxTagId(this.region) + 1;
            Put put;
            if (value == null) {
                put = WriteUtil.createBooleanTagPut(name, WelbevikConstants.TAGSOURCE_FAMILY_BYTES, tagID);
            } else {
                // A Put writes only the columns it holds, so other items already in the enum row
                // stay.
                put = WriteUtil.createEnumTagPut(name, WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
                        Collections.singletonMap(value, tagID));
            }
            this.region.put(put);
            if (LOG.isInfoEnabled()) {
                LOG.info("Added static tag " + tagName + " with id " + tagID + " to tag source " + getTagSourceName());
            }

            // Called after the region write; if a zone fails, the exception says the tag source
            // already has the tag.
            mutateTagZones(false, Collections.singletonMap(tagName, tagID));
        }
    }

    @Override
    public void deleteStaticTag(String tagName) throws IOException {
        TagValidation.validateTagName(tagName);
        String name = getName(tagName);
        String value = getValue(tagName);
        synchronized (lock) {
            Result result = getTagRow(name);
            String type = getType(result);
            // tag key -> tag id of the bitmaps to drop
            Map<String, Integer> deleted = new LinkedHashMap<String, Integer>();
            Delete delete = null;
            // Deleting by bare name removes the whole row: every item id of an enum tag, or the
            // single id of a boolean tag.
            if (type != null && value == null) {
                if (isType(type, TagType.ENUM)) {
                    deleted.putAll(getItems(result));
                } else {
                    deleted.put(name, parseTagID(result.getValue(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
                            WelbevikConstants.QUA_TAG_ID_BT)));
                }
                delete = new Delete(result.getRow());
            } else if (type != null && isType(type, TagType.ENUM)) {
                Map<String, Integer> items = getItems(result);
                if (items.containsKey(tagName)) {
                    deleted.put(tagName, items.get(tagName));
                    delete = new Delete(result.getRow());
                    // With other items left only the item's column goes; when it is the last item
                    // the whole row is deleted, so no enum row remains without items.
                    if (items.size() > 1) {
                        // other items stay, only this one goes
                        delete.addColumns(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
                                Bytes.toBytes(WelbevikConstants.QUA_PREFIX_TAG_VALUE + value));
                    }
                }
            }
            // Reached when the row is missing, the item is absent or an item was given for a
            // boolean tag.
            if (delete == null) {
                throw new DoNotRetryIOException("Static tag " + tagName + " does not exist in tag source "
                        + getTagSourceName());
            }

            this.region.delete(delete);
            if (LOG.isInfoEnabled()) {
                LOG.info("Deleted static tag " + tagName + " " + deleted + " from tag source " + getTagSourceName());
            }

            // The zones drop every collected tag key with the id it had.
            mutateTagZones(true, deleted);
        }
    }

    /**
     * Adds or deletes the bitmaps of the given tag keys in every tag zone table registered in the tag source.
     * Every table is tried; the failed ones are reported together afterwards.
     */
    private void mutateTagZones(boolean delete, Map<String, Integer> tags) throws IOException {
        // The zone tables are listed from the tag source region itself.
        List<String> tagZoneTables = HBaseUtils.getTagZoneTableNamesFromTagSource(this.region);
        List<String> failures = new ArrayList<String>();
        Throwable cause = null;
        for (String tagZoneTable : tagZoneTables) {
            // A new client for each table; every tag key is sent to every table.
            WelbevikClient client = new WelbevikClient(this.connection, TableName.valueOf(tagZoneTable));
            for (Map.Entry<String, Integer> tag : tags.entrySet()) {
                boolean success;
                try {
                    // A false return counts as a failure just like an exception.
                    success = client.mutateStaticTag(delete, tag.getKey(), tag.getValue());
                } catch (Throwable t) {
                    LOG.warn((delete ? "Deleting" : "Adding") + " static tag " + tag.getKey() + " in tag zone table "
                            + tagZoneTable + " failed", t);
                    success = false;
                    // Only the last throwable is kept as the cause of the combined exception.
                    cause = t;
                }
                if (!success) {
                    // Recorded as table/tagKey, and the loop goes on with the remaining tags and
                    // tables.
                    failures.add(tagZoneTable + "/" + tag.getKey());
                }
            }
        }
        if (!failures.isEmpty()) {
            throw new DoNotRetryIOException((delete ? "Deleted static tag from" : "Added static tag to") + " tag source "
                    + getTagSourceName() + ", but the tag zones failed: " + failures, cause);
        }
    }

    private Result getTagRow(String name) throws IOException {
        Get get = new Get(Bytes.toBytes(name));
        get.addFamily(WelbevikConstants.TAGSOURCE_FAMILY_BYTES);
        return this.region.get(get);
    }

    /**
     * Null for a missing row and for a row without a type column; callers read null as no such
     * tag.
     */
    private static String getType(Result result) {
        if (result == null || result.isEmpty()) {
            return null;
        }
        byte[] type = result.getValue(WelbevikConstants.TAGSOURCE_FAMILY_BYTES, WelbevikConstants.QUA_TAG_TYPE_BT);
        return type == null ? null : Bytes.toString(type);
    }

    private static boolean isType(String type, TagType tagType) {
        // The stored type is a one-character string compared with the TagType code.
        return type.length() == 1 && type.charAt(0) == tagType.getV();
    }

    /**
     * The items of an enum tag row, as tag key (name:value) -> tag id.
     */
    private static Map<String, Integer> getItems(Result result) {
        // Keeps the family map's order, which is sorted by qualifier bytes.
        Map<String, Integer> items = new LinkedHashMap<String, Integer>();
        String name = Bytes.toString(result.getRow());
        NavigableMap<byte[], byte[]> columns = result.getFamilyMap(WelbevikConstants.TAGSOURCE_FAMILY_BYTES);
        if (columns == null) {
            return items;
        }
        for (Map.Entry<byte[], byte[]> column : columns.entrySet()) {
            String qualifier = Bytes.toString(column.getKey());
            // Only columns with the value prefix are items; the type and id columns of the row are
            // skipped.
            if (qualifier.startsWith(WelbevikConstants.QUA_PREFIX_TAG_VALUE)) {
                String item = qualifier.substring(WelbevikConstants.QUA_PREFIX_TAG_VALUE.length());
                items.put(EnumTagItem.getNamedKey(name, item), parseTagID(column.getValue()));
            }
        }
        return items;
    }

    /**
     * An unparsable or missing id becomes TAGID_INVALID_VALUE instead of failing the delete.
     */
    private static int parseTagID(byte[] value) {
        try {
            return Integer.parseInt(Bytes.toString(value));
        } catch (Exception e) {
            return WelbevikConstants.TAGID_INVALID_VALUE;
        }
    }

    private static String getName(String tagName) {
        int index = tagName.indexOf(WelbevikConstants.PARAM_SEPA);
        return index < 0 ? tagName : tagName.substring(0, index);
    }

    private static String getValue(String tagName) {
        int index = tagName.indexOf(WelbevikConstants.PARAM_SEPA);
        return index < 0 ? null : tagName.substring(index + 1);
    }

    private String getTagSourceName() {
        return this.region.getTableDesc().getNameAsString();
    }
}
