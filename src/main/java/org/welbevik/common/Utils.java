/*
 * Static helpers for an HBase-backed tag index. They cover jittered retry delays, resolving tag
 * names (plain or "name:value") to IDs, and listing region start keys, optionally prefixed so two
 * tables share one key list. They also encode and decode posting lists, which are stored as a
 * one-byte prefix followed by either a protobuf ID list or a serialized RoaringBitmap. The only
 * shared mutable state is the static Random used for jitter. rawEncodeBitmap and decodePostingList
 * agree through the BITMAP_PREFIX constant.
 */
package org.welbevik.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DataInputBuffer;
import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;
import org.welbevik.mapreduce.WelbevikToolConstants;
import org.welbevik.schema.BooleanTag;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.FlatTag;
import org.welbevik.schema.Flattable;
import org.welbevik.schema.Tag;
import org.welbevik.store.protobuf.DynamicTagPostingList;

public class Utils {
    /**
     * Used only to add jitter in getRetrySleepTime.
     */
    public static final Random RANDOM = new Random();

    private final static Log LOG  = LogFactory.getLog(Utils.class);
    /**
     * Base delays in milliseconds, indexed by retry count; counts past the end reuse the last
     * entry, 10000.
     */
    public static final int[] RETRY_BACKOFF = { 1000, 2000, 3000, 5000, 5000, 5000, 5000, 10000, 10000, 10000 };
    /**
     * LIST_PREFIX and BITMAP_PREFIX are first-byte markers that decodePostingList strips before
     * parsing the rest. A POSTING_BITMAP value is instead passed whole, prefix included, to
     * RoaringExt.buildBitmap.
     */
    public static final byte LIST_PREFIX = (byte)0;
    public static final byte BITMAP_PREFIX = (byte)1;
    public static final byte POSTING_BITMAP = (byte)0x10;


    /**
     * Returns base plus a random amount in [0, base), so the delay lies in [base, 2*base). For
     * example, retries=3 gives base 5000 and a delay from 5000 to 9999 ms, and retries=20 gives
     * base 10000.
     */
    public static long getRetrySleepTime(int retries) {
        int base;

        if (retries < RETRY_BACKOFF.length)
            base = RETRY_BACKOFF[retries];
        else
            base = RETRY_BACKOFF[RETRY_BACKOFF.length - 1];

        return base + RANDOM.nextInt(base);
    }

    /**
     * Returns -1 whenever resolution fails. A colon in tagName overrides tagValue: "color:red"
     * looks up tag "color" with value "red". StringUtils.split drops empty tokens, so "color:"
     * yields one part and keeps the passed tagValue. Two or more colons log a warning.
     */
    public static int getTagId(Map<String, Tag> tagIds, String tagName, String tagValue) {
        if (null == tagIds || StringUtils.isEmpty(tagName)) {
            return -1;
        }

        String[] parts = StringUtils.split(tagName, ':');
        if (1 == parts.length) {
            // do nothing
        } else if (2 == parts.length) {
            tagName = parts[0];
            tagValue = parts[1];
        } else {
            LOG.warn("Invalid tagName:" + tagName);
            return -1;
        }

        Tag tag = tagIds.get(tagName);
        if (null == tag) {
            return -1;
        }

        // Flattable tags are treated as BooleanTag, whose single flat ID is returned and tagValue
        // is ignored.
        if (tag instanceof Flattable) {
            BooleanTag booleanTag = (BooleanTag) tag;
            FlatTag flatTag = booleanTag.flatTag();
            return flatTag.getTagID();
        }

        // Every other tag is cast to EnumTag; the ID comes from the item whose key equals
        // tagValue.
        EnumTag enumTag = (EnumTag)tag;
        Map<String, EnumTagItem> items = enumTag.getItemsMap();
        if (null == items) {
            return -1;
        }

        EnumTagItem item = items.get(tagValue);
        if (null == item) {
            return -1;
        }

        FlatTag flatTag = item.flatTag();
        return flatTag.getTagID();
    }

    /**
     * Strips TAGZONE_SUFFIX from a tag-zone table name to get its host-group name. Returns null if
     * the name is empty or lacks the suffix.
     */
    public static String getTagHostGroupName(String partitionTableName) {
        if (StringUtils.isEmpty(partitionTableName)) {
            return null;
        }

        if (!partitionTableName.endsWith(WelbevikConstants.TAGZONE_SUFFIX)) {
            return null;
        }

        return partitionTableName.substring(0,
                partitionTableName.length() - WelbevikConstants.TAGZONE_SUFFIX.length());
    }

    /**
     * The RegionLocator is closed by try-with-resources after the keys are read.
     */
    public static byte[][] getTableStartKeys(Connection conn, TableName tableName) throws IOException {
        try (RegionLocator regionLocator = conn.getRegionLocator(tableName)) {
            return regionLocator.getStartKeys();
        }
    }

    /**
     * Drops a leading empty start key, which marks the first region. For example, keys ["", "m",
     * "t"] become ["m", "t"]; a list without a leading empty key is returned as is.
     */
    public static byte[][] getTableStartKeysWithoutEmpty(Connection conn, TableName tableName) throws IOException {
        byte[][] allStartKeys;
        try (RegionLocator regionLocator = conn.getRegionLocator(tableName)) {
            allStartKeys = regionLocator.getStartKeys();
        }
        if (null == allStartKeys || 0 == allStartKeys.length) {
            return allStartKeys;
        }
        if (Bytes.equals(HConstants.EMPTY_BYTE_ARRAY, allStartKeys[0])) {
            byte[][] ret = new byte[allStartKeys.length - 1][];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = allStartKeys[i + 1];
            }
            return ret;
        } else {
            return allStartKeys;
        }
    }

    /**
     * Lists the first table's keys and then the second's, unsorted. Each key is prefixed with its
     * table's temp-data prefix so the two key spaces do not overlap.
     */
    public static List<ImmutableBytesWritable> getCombineStartKeys(Connection conn, String firstTableName, String secondTableName) throws IOException {
        if (StringUtils.isEmpty(firstTableName) || StringUtils.isEmpty(secondTableName)) {
            throw new IOException("Table is null or empty");
        }
        byte[][] firstStartKeys = getTableStartKeys(conn, TableName.valueOf(firstTableName));
        byte[][] secondStartKeys = getTableStartKeys(conn, TableName.valueOf(secondTableName));

        List<ImmutableBytesWritable> selectedKeys = new ArrayList<>();
        for (byte[] startKey : firstStartKeys ) {
            // The first table's empty key stays bare, so the combined list still opens at the
            // start of the key space.
            if (Bytes.equals(startKey, HConstants.EMPTY_BYTE_ARRAY)) {
                selectedKeys.add(new ImmutableBytesWritable(startKey));
            } else {
                byte[] newKey = Bytes.add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, startKey);
                selectedKeys.add(new ImmutableBytesWritable(newKey));
            }
        }
        // Every key here is prefixed, including the empty one, so the second table's first region
        // starts at the bare TAGZONE prefix.
        for (byte[] startKey : secondStartKeys ) {
            byte[] newKey = Bytes.add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, startKey);
            selectedKeys.add(new ImmutableBytesWritable(newKey));
        }

        return selectedKeys;
    }

    /**
     * Reverses natural order so sorts put the largest value first, e.g. [1, 3, 2] becomes [3, 2,
     * 1].
     */
    public static Comparator<Integer> newDescIntComparator() {
        return new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return o2.compareTo(o1);
            }
        };
    }

    /**
     * Same descending order as newDescIntComparator, for Float values.
     */
    public static Comparator<Float> newDescFloatComparator() {
        return new Comparator<Float>() {
            public int compare(Float o1, Float o2) {
                return o2.compareTo(o1);
            }
        };
    }

    /**
     * Output is BITMAP_PREFIX followed by the bitmap's own serialization, which decodePostingList
     * reads back through its BITMAP_PREFIX branch. Returns null if serialization throws.
     */
    public static byte[] rawEncodeBitmap(RoaringBitmap bitmap) {
        byte[] encodedBytes = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            bitmap.serialize(out);
            out.close();
            // Nulling the stream stops the finally block from closing it a second time.
            out = null;

            byte[] bitmapBytes = byteStream.toByteArray();
            encodedBytes = new byte[1 + bitmapBytes.length];

            encodedBytes[0] = BITMAP_PREFIX;
            System.arraycopy(bitmapBytes, 0, encodedBytes, 1, bitmapBytes.length);
        } catch (IOException ioe) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Serialize bitmap as bytes failed", ioe);
            }
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Close data input buffer failed");
                    }
                }
            }
        }

        return encodedBytes;
    }

    /**
     * Delegates to RoaringExt.encode; this output is not produced by the prefix scheme used in
     * rawEncodeBitmap.
     */
    public static byte[] encodeBitmap(RoaringBitmap bitmap) {
        return RoaringExt.encode(bitmap);
    }

    /**
     * Determine if the argument is an integer, i.e. has nothing after the decimal
     * point.
     * @param x A float
     * @return true if x is an integer
     */
    public static boolean isInteger(float x) {
        // NaN and infinite inputs give NaN here, so they return false.
        return (x % 1) == 0;
    }

    /**
     * Scans the tags in order. An exact name match stops the scan and wins: an EnumTag maps every
     * item ID to "name:item", and any other tag maps its tag ID to its name. Failing that, a
     * matching "name:item" string from any EnumTag yields a single item ID entry. With no match,
     * the map is empty.
     */
    public static Map<Integer, String> getTagInfoMap(List<Tag> tags, String tagInfo) throws IOException {
        EnumTag enumTag = null;
        BooleanTag booleanTag = null;
        String enumTagContactValue = null;
        int enumTagItemId = 0;
        for (Tag tag : tags) {
            if (tag.getTagName().equals(tagInfo)) {
                if (tag instanceof EnumTag) {
                    enumTag = (EnumTag) tag;
                } else {
                    booleanTag = (BooleanTag) tag;
                }
                break;
            } else {
                // The inner break leaves only the item loop, so a later enum tag with a matching
                // combined string overwrites earlier ones.
                if (tag instanceof EnumTag) {
                    EnumTag tmpEnumTag = (EnumTag) tag;
                    for (Map.Entry<String, EnumTagItem> enumTagItemEntry : tmpEnumTag.getItemsMap().entrySet()) {
                        String tagNameContactValue = tag.getTagName() + ":" + enumTagItemEntry.getKey();
                        if (tagNameContactValue.equals(tagInfo)) {
                            enumTagContactValue = tagInfo;
                            enumTagItemId = enumTagItemEntry.getValue().getItemID();
                            break;
                        }
                    }
                }
            }
        }

        // The checks run in the order exact enum, exact boolean, then combined string; the last
        // applies only when no exact name matched.
        Map<Integer, String> tagInfoMap = new HashMap<Integer, String>();
        if (null != enumTag) {
            for (Map.Entry<String, EnumTagItem> enumTagItemEntry : enumTag.getItemsMap().entrySet()) {
                String tagNameContactValue = enumTag.getTagName() + ":" + enumTagItemEntry.getKey();
                tagInfoMap.put(enumTagItemEntry.getValue().getItemID(), tagNameContactValue);
            }
        } else if (null != booleanTag) {
            tagInfoMap.put(booleanTag.getTagID(), booleanTag.getTagName());
        } else if (null != enumTagContactValue) {
            tagInfoMap.put(enumTagItemId, enumTagContactValue);
        }
        return tagInfoMap;
    }

    /**
     * Collects tables whose TAG_SOURCE value equals tagSource, skipping tag-zone tables that end
     * with TAGZONE_SUFFIX. Descriptors without the value are skipped; a null tagSource matches
     * nothing.
     */
    public static List<String> getRelativeTagHostGroupByTagSource(HTableDescriptor[] hTableDescriptors, String tagSource) {
        List<String> tagHostGroupTables = new ArrayList<String>();
        for (HTableDescriptor hTableDescriptor : hTableDescriptors) {
            if (hTableDescriptor.getValue(WelbevikConstants.TAG_SOURCE) != null &&
                    hTableDescriptor.getValue(WelbevikConstants.TAG_SOURCE).equals(tagSource)) {
                String tableName = hTableDescriptor.getNameAsString();
                if (!tableName.endsWith(WelbevikConstants.TAGZONE_SUFFIX)) {
                    tagHostGroupTables.add(tableName);
                }
            }
        }
        return tagHostGroupTables;
    }

    /**
     * Reads the TAG_SOURCE value from the table's descriptor; the Admin is closed when the block
     * exits.
     */
    public static String getTagSourceName(Connection conn, String tableName) throws IOException {
        try (Admin admin = conn.getAdmin()) {
            HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(tableName));
            return tableDescriptor.getValue(WelbevikConstants.TAG_SOURCE);
        }
    }

    /**
     * The byte at offset selects the format. A null cell returns null, and so do an unknown prefix
     * and an empty protobuf list. The cell's value array is read in place except for the
     * POSTING_BITMAP case.
     */
    public static RoaringBitmap decodePostingList(Cell cell, int offset, int length) throws IOException {
        if (null == cell) {
            return null;
        }
        byte prefix = cell.getValueArray()[offset];

        DataInputBuffer in = null;
        try {
            if (POSTING_BITMAP == prefix) {
                // This returns before the input buffer exists, so the finally block has nothing to
                // close.
                return RoaringExt.buildBitmap(Bytes.copy(cell.getValueArray(), offset, length));
            }
            in = new DataInputBuffer();
            // Skips the one-byte prefix: the buffer covers offset+1 for length-1 bytes.
            in.reset(cell.getValueArray(), offset + Bytes.SIZEOF_BYTE, length - Bytes.SIZEOF_BYTE);
            if (LIST_PREFIX == prefix) {
                DynamicTagPostingList.PostingList list = DynamicTagPostingList.PostingList.parseFrom(in);
                List<Integer> ids = list.getPostingListList();
                // An empty posting list is returned as null, not as an empty bitmap.
                if (null != ids && ids.size() > 0) {
                    Integer[] idsArray = ids.toArray(new Integer[0]);

                    return RoaringExt.bitmapFrom(idsArray);
                } else {
                    return null;
                }
            } else if (BITMAP_PREFIX == prefix) {
                RoaringBitmap bitmap = new RoaringBitmap();
                bitmap.deserialize(in);
                return bitmap;
            } else {
                return null;
            }
        } finally {
            if (null != in) {
                in.close();
            }
        }
    }
}
