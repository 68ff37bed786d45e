/*
 * Builds the HBase table descriptors and row operations for the tag source, tag host group, tag
 * zone and bitmap change-list tables. It also derives their table names and region split keys, and
 * manages the bitmap directories on the Hadoop file system. Tag zone and change-list table names
 * are the host group name plus a fixed suffix, and getTagHostTableName and isTagZoneTable reverse
 * that mapping. Column families are marked as data or extra families by setting a marker key with
 * an empty value on them. The tag source table keeps one fixed row whose column qualifiers are the
 * names of the tag zone tables; the Put, Delete and Get built here write, remove and read that
 * row.
 */
package org.welbevik.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.DisabledRegionSplitPolicy;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.exceptions.WelbevikException;
import org.welbevik.ipc.TagSourceCoprocessor;
import org.welbevik.ipc.WelbevikCoprocessor;
import org.welbevik.store.WelbevikFileSystem;

/**
 * Only static helpers and no fields, so nothing is kept between calls.
 */
public class HBaseUtils {

    /**
     * Trims each comma-separated entry and encodes it with Bytes.toBytes. A null or empty string
     * gives null rather than an empty array, so callers get no split keys at all. Commons-lang
     * split drops empty entries, so "a,,b" yields two keys.
     */
    public static byte[][] convertSplitKeys(final String splits) {
        byte[][] splitPoints = null;
        if (!StringUtils.isEmpty(splits)) {
            String[] splitArr = StringUtils.split(splits, ',');
            splitPoints = new byte[splitArr.length][];
            for (int i = 0; i < splitArr.length; i++) {
                splitPoints[i] = Bytes.toBytes(splitArr[i].trim());
            }
        }
        return splitPoints;
    }

    /**
     * @param bitmapPartitions, means default number of region in one bitmap
     */
    public static byte[][] extractTagZoneSplitKeys(final String tagHostGroupSplits, int bitmapPartitions) {
        // A non-positive partition count means no split keys. This guard also keeps zero out of
        // the division in the array overload.
        if (bitmapPartitions <= 0) {
            return null;
        }
        byte[][] tagHostGroupSplitPoints = convertSplitKeys(tagHostGroupSplits);
        return extractTagZoneSplitKeys(tagHostGroupSplitPoints, bitmapPartitions);
    }

    /**
     * Groups the host group's regions into bitmapPartitions contiguous runs and returns the split
     * points at the run borders. With n split points there are n+1 host regions; each run gets
     * intervals = (n+1)/bitmapPartitions regions, and the first remainder runs get one more.
     * Example: 9 points and 3 partitions give intervals 3 and remainder 1, so the keys are
     * points[3] and points[6], making runs of 4, 3 and 3 regions. A null array gives null.
     */
    public static byte[][] extractTagZoneSplitKeys(byte[][] tagHostGroupSplitPoints, int bitmapPartitions) {
        if (tagHostGroupSplitPoints == null) {
            return null;
        }
        int splits = tagHostGroupSplitPoints.length;
        int tagHostPartitions = splits + 1;
        // Integer division: 4 host regions and 6 bitmap partitions give 0. The check below then
        // reuses the host group keys, so the tag zone has fewer regions than requested.
        int intervals = tagHostPartitions / bitmapPartitions;
        if (intervals < 1) {
            // use the split keys of taghostgroup instead of generating new split keys
            return tagHostGroupSplitPoints;
        }
        int remainder = tagHostPartitions % bitmapPartitions;
        if (intervals == 1 && remainder == 0) {
            // when tagHostPartitions equals bitmapPartitions, use the tagHostGroupSplitPoints instead of next steps
            return tagHostGroupSplitPoints;
        }
        // One key fewer than partitions, since k keys make k+1 regions.
        int bitmapPartitionKeysLen = bitmapPartitions - 1;
        byte[][] bitmapPartitionKeys = new byte[bitmapPartitionKeysLen][];
        int j = 0;
        // offside moves each picked index right by one for every earlier run that absorbed an
        // extra region from the remainder.
        int offside = 0;
        if (remainder > 0) {
            // when remainder more than 0, add the offside every intervals until offside reaches remainder
            offside = 1;
        }
        // Takes every intervals-th point, shifted by offside. offside grows by one per pick until
        // it equals remainder, which lengthens the first remainder runs by one region. Example: 10
        // points and 3 partitions give intervals 3 and remainder 2, so the keys are points[3] and
        // points[7], making runs of 4, 4 and 3.
        for (int i = 0; i < splits; i++) {
            if ((i + 1) % intervals == 0) {
                bitmapPartitionKeys[j++] = tagHostGroupSplitPoints[i + offside];
                if (remainder > offside) {
                    offside++;
                }
            }
            // Stops once bitmapPartitions - 1 keys are chosen; otherwise later multiples of
            // intervals would keep writing into the array.
            if (j == bitmapPartitionKeysLen) {
                break;
            }
        }
        return bitmapPartitionKeys;
    }

    /**
     * Tag source table in the default namespace. It has one in-memory data family with no Bloom
     * filter that keeps deleted cells and up to TAG_SOURCE_MAX_VERSIONS versions. Region splitting
     * is disabled and TagSourceCoprocessor is attached by class name.
     */
    public static HTableDescriptor getDefaultDescriptor4TagSource(String tagSource) throws IOException {
        HTableDescriptor descriptor = new HTableDescriptor(
                TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(tagSource)));
        HColumnDescriptor dataFamily = new HColumnDescriptor(Bytes.toBytes(WelbevikConstants.TAGSOURCE_FAMILY));
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setMaxVersions(WelbevikConstants.TAG_SOURCE_MAX_VERSIONS);
        dataFamily.setKeepDeletedCells(KeepDeletedCells.TRUE);
        dataFamily.setInMemory(true);
        addDataFamilyTag(dataFamily);
        descriptor.addFamily(dataFamily);
        descriptor.setRegionSplitPolicyClassName(DisabledRegionSplitPolicy.class.getName());
        descriptor.addCoprocessor(TagSourceCoprocessor.class.getName());
        return descriptor;
    }

    /**
     * Tag zone table for a host group, named group plus TAGZONE_SUFFIX. The tag source is stored
     * as a table attribute, splitting is disabled and WelbevikCoprocessor is attached. It has
     * three families, all with FAST_DIFF encoding and SNAPPY compression. The base family is
     * data-tagged, in memory and has no Bloom filter. The dynamic family is extra-tagged, uses a
     * row Bloom filter and takes the group's dynamic-tag TTL and descriptor values. The log family
     * is extra-tagged with a row Bloom filter.
     */
    public static HTableDescriptor getDescriptor4TagZone(CreateTagHostGroup tagHostGroup) throws IOException {
        String tagHostGroupName = tagHostGroup.getTagHostGroup();
        String tagSource = tagHostGroup.getTagSource();
        String tagZoneTable = getTagZoneTableName(tagHostGroupName);
        HTableDescriptor descriptor = new HTableDescriptor(
                TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(tagZoneTable)));
        descriptor.setValue(WelbevikConstants.TAG_SOURCE, tagSource);
        descriptor.setRegionSplitPolicyClassName(DisabledRegionSplitPolicy.class.getName());
        descriptor.addCoprocessor(WelbevikCoprocessor.class.getName());

        HColumnDescriptor baseFamily = new HColumnDescriptor(WelbevikConstants.TAGZONE_BASE_FAMILY_BT);
        baseFamily.setBloomFilterType(BloomType.NONE);
        baseFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        baseFamily.setCompressionType(Compression.Algorithm.SNAPPY);
        baseFamily.setInMemory(true);
        addDataFamilyTag(baseFamily);

        HColumnDescriptor dynamicFamily = new HColumnDescriptor(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT);
        dynamicFamily.setBloomFilterType(BloomType.ROW);
        dynamicFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        dynamicFamily.setCompressionType(Compression.Algorithm.SNAPPY);
        // HBase TTL is in seconds; only cells in the dynamic family expire by it.
        dynamicFamily.setTimeToLive(tagHostGroup.getDynamicTagTTL());
        dynamicFamily.setInMemory(false);
        // copy the host group's values onto the dynamic family
        tagHostGroup.getValues().entrySet().stream()
            .forEach(v -> dynamicFamily.setValue(v.getKey().get(), v.getValue().get()));
        addExtraFamilyTag(dynamicFamily);

        HColumnDescriptor logFamily = new HColumnDescriptor(WelbevikConstants.TAGZONE_LOG_FAMILY_BT);
        logFamily.setBloomFilterType(BloomType.ROW);
        logFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        logFamily.setCompressionType(Compression.Algorithm.SNAPPY);
        logFamily.setInMemory(false);
        addExtraFamilyTag(logFamily);

        descriptor.addFamily(baseFamily);
        descriptor.addFamily(dynamicFamily);
        descriptor.addFamily(logFamily);
        return descriptor;
    }

    /**
     * Change-list table for a host group, named group plus BITMAP_CHANGES_SUFFIX, with one
     * data-tagged on-disk family using FAST_DIFF and SNAPPY. Unlike the tag source and tag zone
     * tables, no coprocessor or split policy is set, so the cluster's default splitting applies.
     */
    public static HTableDescriptor getDescriptor4BitmapChangelist(String tagHostGroup) {
        String changeListTable = getBitmapChangeListTableName(tagHostGroup);
        HTableDescriptor descriptor = new HTableDescriptor(
                TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(changeListTable)));
        HColumnDescriptor dataFamily = new HColumnDescriptor(Bytes.toBytes(WelbevikConstants.BITMAP_CHANGES_FAMILY));
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        dataFamily.setCompressionType(Compression.Algorithm.SNAPPY);
        dataFamily.setInMemory(false);
        addDataFamilyTag(dataFamily);
        descriptor.addFamily(dataFamily);
        return descriptor;
    }

    /**
     * Host group table named exactly after the group, with the tag source stored as a table
     * attribute. The base family is data-tagged with no Bloom filter. The dynamic family is
     * extra-tagged, held in memory, and expires cells after the group's dynamic-tag TTL. No
     * coprocessor or split policy is set.
     */
    public static HTableDescriptor getDefaultDescriptor4TagHostGroup(CreateTagHostGroup tagHostGroup) {
        String tagHostGroupName = tagHostGroup.getTagHostGroup();
        String tagSource = tagHostGroup.getTagSource();
        HTableDescriptor descriptor = new HTableDescriptor(
                TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME, Bytes.toBytes(tagHostGroupName)));
        descriptor.setValue(WelbevikConstants.TAG_SOURCE, tagSource);
        HColumnDescriptor dataFamily = new HColumnDescriptor(Bytes.toBytes(WelbevikConstants.TAGHOST_BASE_FAMILY));
        dataFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        dataFamily.setBloomFilterType(BloomType.NONE);
        dataFamily.setCompressionType(Compression.Algorithm.SNAPPY);
        addDataFamilyTag(dataFamily);
        descriptor.addFamily(dataFamily);

        HColumnDescriptor extraFamily = new HColumnDescriptor(Bytes.toBytes(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY));
        extraFamily.setCompressionType(Compression.Algorithm.SNAPPY);
        extraFamily.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
        extraFamily.setTimeToLive(tagHostGroup.getDynamicTagTTL());
        extraFamily.setInMemory(true);
        addExtraFamilyTag(extraFamily);
        descriptor.addFamily(extraFamily);

        return descriptor;
    }

    /**
     * Marks an existing family of a tag source descriptor as a data family; throws IOException if
     * the family is absent.
     */
    public static void addFamilyTag4TagSource(HTableDescriptor descriptor, final String dataFamilyName)
            throws IOException {
        addDataFamilyTag(descriptor, dataFamilyName);
    }

    /**
     * Applies to an existing host group descriptor the tag source attribute, data tag and extra
     * tag that getDefaultDescriptor4TagHostGroup sets on a new one. The attribute and data tag are
     * set before the extra family is checked, so a missing extra family leaves the descriptor
     * partly changed.
     */
    public static void addTableAndFamilyTag4TagHostGroup(HTableDescriptor descriptor, final String dataFamilyName,
                                                         final String extraFamilyName, final String tagSource)
            throws IOException {
        descriptor.setValue(WelbevikConstants.TAG_SOURCE, tagSource);
        addDataFamilyTag(descriptor, dataFamilyName);
        HColumnDescriptor extraFamily = descriptor.getFamily(Bytes.toBytes(extraFamilyName));
        if (extraFamily == null) {
            throw new IOException("Specified extra family " + extraFamilyName + " does not exist");
        }
        addExtraFamilyTag(extraFamily);
    }

    public static String getTagZoneTableName(String tagHostGroup) {
        return tagHostGroup + WelbevikConstants.TAGZONE_SUFFIX;
    }

    /**
     * Strips TAGZONE_SUFFIX when present, turning a tag zone name back into its group name. Any
     * other name is returned unchanged, which isTagZoneTable relies on.
     */
    public static String getTagHostTableName(String tagZoneTableName) {
        if (tagZoneTableName.endsWith(WelbevikConstants.TAGZONE_SUFFIX)) {
            return tagZoneTableName.substring(0, tagZoneTableName.length() -
                    WelbevikConstants.TAGZONE_SUFFIX.length());
        }
        return tagZoneTableName;
    }

    public static String getBitmapChangeListTableName(String tagHostGroup) {
        return tagHostGroup + WelbevikConstants.BITMAP_CHANGES_SUFFIX;
    }

    /**
     * The first region has an empty start key, so it gets the fixed TAGZONE_FIRST_REGION_PREFIX;
     * every other region uses its own start key as prefix.
     */
    public static byte[] getTagZonePrefixKey(byte[] regionStartKey) {
        return (regionStartKey == null || regionStartKey.length == 0) ? WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX
                : regionStartKey;
    }

    /**
     * Registers a tag zone table in the tag source: the fixed row gets a column named after the
     * table with an empty value, so only the qualifier carries data.
     */
    public static Put getPutForTagSource(byte[] tagZoneTableName) {
        Put put = new Put(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE);
        put.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES, tagZoneTableName, HConstants.EMPTY_BYTE_ARRAY);
        return put;
    }

    /**
     * addColumns removes every version of the column, not just the latest. The family keeps
     * deleted cells, so raw or time-range reads can still see them.
     */
    public static Delete getDeleteForTagSource(byte[] tagZoneTableName) {
        Delete delete = new Delete(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE);
        delete.addColumns(WelbevikConstants.TAGSOURCE_FAMILY_BYTES, tagZoneTableName);
        return delete;
    }

    /**
     * Reads the whole fixed row, and with it every registered tag zone table name.
     */
    public static Get getGetForTagSource() {
        return new Get(WelbevikConstants.ROWKEY_TABLE_NAME_IN_SOURCE);
    }

    /**
     * Looks up the family by name and throws IOException when the descriptor lacks it, instead of
     * going on with null.
     */
    private static void addDataFamilyTag(HTableDescriptor descriptor, final String dataFamilyName)
            throws IOException {
        HColumnDescriptor dataFamily = descriptor.getFamily(Bytes.toBytes(dataFamilyName));
        if (dataFamily == null) {
            throw new IOException("Specified data family " + dataFamilyName + " does not exist");
        }
        addDataFamilyTag(dataFamily);
    }

    /**
     * Only the presence of the key matters; the value is empty.
     */
    private static void addDataFamilyTag(HColumnDescriptor dataFamily) {
        dataFamily.setValue(WelbevikConstants.DATA_FAMILY_TAG, "");
    }

    private static void addExtraFamilyTag(HColumnDescriptor extraFamily) {
        extraFamily.setValue(WelbevikConstants.EXTRA_FAMILY_TAG, "");
    }

    /**
     * Creates <root>/<tableName> with owner-only rwx------ permission if it is missing; root comes
     * from ROOT_PATH or its default. newInstance gives an uncached FileSystem, so closing it here
     * does not close instances shared elsewhere.
     */
    public static void checkAndCreateBitmapDir(Configuration conf, final String tableName) throws IOException {
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            Path bitmapDir = new Path(conf.get(Configurations.Suggestion.ROOT_PATH,
                    Configurations.DefaultValues.ROOT_PATH), tableName);
            if (!fs.exists(bitmapDir)) {
                FsPermission permission = new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE);
                fs.mkdirs(bitmapDir, permission);
            }
        }
    }

    /**
     * Same check-then-create, but on a WelbevikFileSystem that this method neither opens nor
     * closes.
     */
    public static void checkAndCreateTagZoneDir(WelbevikFileSystem fs, final String tagZoneDir) throws IOException {
        if (!fs.isDirExisted(tagZoneDir)) {
            FsPermission permission = new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE);
            fs.mkdirs(tagZoneDir, permission);
        }
    }

    /**
     * Recursively deletes <root>/<tableName> if present; a missing directory is not an error.
     */
    public static void deleteBitmapDir(Configuration conf, final String tableName) throws IOException {
        try (FileSystem fs = FileSystem.newInstance(conf)) {
            Path bitmapDir = new Path(conf.get(Configurations.Suggestion.ROOT_PATH,
                    Configurations.DefaultValues.ROOT_PATH), tableName);
            if (fs.exists(bitmapDir)) {
                fs.delete(bitmapDir, true);
            }
        }
    }

    /**
     * Returns a WelbevikException unchanged; anything else is wrapped with the unknown error code,
     * keeping its message and cause.
     */
    public static IOException convertException(Exception e) {
        if (e instanceof WelbevikException) {
            return (WelbevikException) e;
        }
        return new WelbevikException(WelbevikException.ERROR_CODE.UNKOWN_ERROR_CODE,
                e.getMessage(), e);
    }

    /**
     * Reads the fixed row straight from the tag source region and turns each column qualifier into
     * a table name, in the row's sorted qualifier order.
     */
    public static List<String> getTagZoneTableNamesFromTagSource(HRegion tagSource) throws IOException {
        List<String> tableNames = new ArrayList<>();
        Get get = getGetForTagSource();
        Result result = tagSource.get(get);
        if (result != null) {
            for (Cell cell : result.rawCells()) {
                tableNames.add(Bytes.toString(CellUtil.cloneQualifier(cell)));
            }
        }
        return tableNames;
    }

    /**
     * Only tagzone table is table named by suffix "_TAGZONE".
     */
    public static boolean isTagZoneTable(final String tableName) {
        // True exactly when the name ends with TAGZONE_SUFFIX, since only then does stripping
        // change it.
        String tagHostTableName = getTagHostTableName(tableName);
        if (tagHostTableName.equals(tableName)) {
            return false;
        } else {
            return true;
        }
    }
}
