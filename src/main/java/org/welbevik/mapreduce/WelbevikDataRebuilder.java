/*
 * Rebuilds a TagZone table's posting data from a TagHostGroup table with one MapReduce job. The
 * mapper scans each tag host row, looks up the host's integer position, and emits two kinds of
 * Put. One Put per host row carries "position,tagId,..." for static tags. One Put per dynamic tag
 * goes to that tag's posting-list row, with the position as the qualifier. The reducer, which
 * receives the rows of one TagZone region, collects static positions into per-tag-id bitmaps
 * written as files under a ".tmp" directory, and writes dynamic positions as one encoded-bitmap
 * KeyValue per row into HFiles. doMain runs the job and then renames the ".tmp" directory to the
 * final bitmap directory.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.TagHostTable;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.common.Utils;
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

/**
 * WelbevikDataRebuilder regenerates the posting data of a TagZone from its
 * TagHostGroup table.
 * <ul>
 * <li>Static tags are written as bitmap files, one per tag id and region.</li>
 * <li>Dynamic tags are written to HFiles as encoded bitmaps.</li>
 * </ul>
 */
public class WelbevikDataRebuilder {
    private static final Log LOG = LogFactory.getLog(WelbevikDataRebuilder.class);

    /**
     * Prefix of the job name; createSubmittableJob appends the TagHostGroup name.
     */
    private static final String NAME = "WelbevikDataRebuilder";

    /** Welbevik builder target table name: tag zone table name.  */
    private static final String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik" +
            ".builder.tagzone.tablename";
    /** Parameter key to specify builder input table name. */
    private static final String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME =
            "welbevik.builder.taghostgroup.tablename";
    /** Parameter key to specify bitmap file output directory. */
    private static final String WELBEVIK_BUILDER_BMFILE_DIR = "welbevik.builder.bmfile.dir";

    /** The qualifier in TagZone to store serialized welbevik row info. */
    private static final byte[] STATIC_IDS_QUALIFIER = Bytes.toBytes("!!_S");
    /**
     * Set by createSubmittableJob and read by doMain, so the job must be created in the same JVM
     * before doMain derives its ".tmp" path.
     */
    private static Path checkPointDir = null;

    /**
     * Picks which column families getScan reads: both (ALL), only the base family (STATIC) or only
     * the dynamic family (DYNAMIC).
     */
    public static enum RebuilderMode {
        ALL, STATIC, DYNAMIC;
    }

    /**
     * Emits Puts keyed by row; the static Put uses the host row key and each dynamic Put uses a
     * posting-list row key, so the reducer sees both kinds.
     */
    static class WelbevikMapDataMapper extends TableMapper<ImmutableBytesWritable, Put> {
        /**
         * Tag definitions loaded once per mapper from the TagZone's tag source table;
         * writeStaticIdsInfo uses them to turn field/value pairs into tag ids.
         */
        private Map<String, Tag> tagIds = null;
        private Connection connection;
        private TagHostTable tagHostTable;
        private String tagZoneName;
        /**
         * Prefix derived from the TagZone region of the first row this mapper sees; it is computed
         * once and reused for every later row.
         */
        private byte[] tagZoneStartKey;

        /**
         * Opens the connection and loads the tag source and the tag host table.
         */
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // Closed in cleanup; the tag source scan and the TagHostTable below both use this
            // connection.
            this.connection = ConnectionFactory.createConnection(context.getConfiguration());

            // initialization
            String tagHostGroup = context.getConfiguration().get(
                    WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME);
            tagZoneName = context.getConfiguration().get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);

            // get the welbevik row tag mapping table name and scan tag info from
            // the table.
            String tagSourceName = getTagSourceName(this.connection, tagZoneName);
            TagSourceScanner scanner = new TagSourceScanner(this.connection, tagSourceName);
            this.tagIds = scanner.scanAsMap();
            this.tagHostTable = new TagHostTable(tagHostGroup, this.connection);
            super.setup(context);
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            if (this.connection != null) {
                this.connection.close();
            }
            super.cleanup(context);
        }

        /**
         * Does nothing after the first call, so the region lookup costs one RPC per mapper rather
         * than one per row.
         */
        private void init(byte[] row) throws IOException {
            if (tagZoneStartKey == null) {
                try (RegionLocator regionLocator = connection.getRegionLocator
                        (TableName.valueOf(tagZoneName))) {
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(row);
                    byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                    // The region start key is reduced by HBaseUtils.getTagZonePrefixKey to the
                    // prefix that every dynamic posting-list row key is built on.
                    tagZoneStartKey = HBaseUtils.getTagZonePrefixKey(startKey);
                }
            }

        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context)
                throws IOException, InterruptedException {
            // init must run before writeDynamicIdsInfo, which needs tagZoneStartKey.
            init(row.get());

            // get the taghost ID
            int position = tagHostTable.getInternalTagHostID(Bytes.toString(row.get()));

            // write static posting list info
            writeStaticIdsInfo(context, values, position, row.get());

            // write dynamic posting list info
            writeDynamicIdsInfo(context, values, position);
        }

        /**
         * For each qualifier in the dynamic family, writes an empty-valued cell whose qualifier is
         * the 4-byte position, under the posting-list row for that qualifier. For example, two
         * hosts at positions 5 and 9 that share a dynamic tag produce two Puts to the same row,
         * and the reducer merges them into bitmap {5, 9}.
         */
        private void writeDynamicIdsInfo(Context context, Result values, int position)
                throws IOException, InterruptedException {
            NavigableMap<byte[], byte[]> dynamicFamilyMap =
                    values.getFamilyMap(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);
            // getFamilyMap returns null when the scanned row has no cells in this family, for
            // example in STATIC mode.
            if (dynamicFamilyMap != null) {
                for (Map.Entry<byte[], byte[]> entry : dynamicFamilyMap.entrySet()) {
                    // output the position under the posting list row of the dynamic tag
                    byte[] rowKey = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList
                            (tagZoneStartKey, entry.getKey());
                    Put put = new Put(rowKey);
                    put.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, Bytes.toBytes
                            (position), HConstants.EMPTY_BYTE_ARRAY);
                    context.write(new ImmutableBytesWritable(rowKey), put);
                }
            }
        }

        private String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
            String tagSourceName;
            try (Admin admin = conn.getAdmin()) {
                HTableDescriptor
                        tableDescriptor =
                        admin.getTableDescriptor(TableName.valueOf(tagZoneName));
                // The tag source table name is stored as a descriptor value of the TagZone table
                // under WelbevikConstants.TAG_SOURCE.
                tagSourceName = tableDescriptor.getValue(WelbevikConstants.TAG_SOURCE);
            }
            return tagSourceName;
        }

        private void writeStaticIdsInfo(Context context, Result values, int position, byte[]
                idBytes) throws IOException, InterruptedException {
            NavigableMap<byte[], byte[]>
                    staticFamilyMap =
                    values.getFamilyMap(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
            // A host with no base-family cells emits nothing, so it adds no position to any static
            // bitmap.
            if (staticFamilyMap == null || staticFamilyMap.isEmpty()) {
                return;
            }

            List<Integer> ids = new ArrayList<>();
            // The position goes first so the reducer can split it off. Position 7 with tag ids 3
            // and 12 becomes "7,3,12".
            ids.add(position);

            for (Map.Entry<byte[], byte[]> entry : staticFamilyMap.entrySet()) {
                int tagId = Utils.getTagId(tagIds, Bytes.toString(entry.getKey()),
                        Bytes.toString(entry.getValue()));
                // Field/value pairs that Utils.getTagId maps to -1 are left out. If none resolve,
                // the value is just "7", which the reducer ignores.
                if (tagId == -1) {
                    continue;
                }
                ids.add(tagId);
            }
            // Join the position and the tag ids, then output them.
            String idsStr = StringUtils.join(ids, ',');
            Put put = new Put(idBytes);
            put.addColumn(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, STATIC_IDS_QUALIFIER, Bytes
                    .toBytes(idsStr));
            context.write(new ImmutableBytesWritable(idBytes), put);
        }
    }

    /**
     * Output goes to HFileOutputFormat2. Each reducer also keeps static bitmaps across all its
     * reduce calls and writes them as files once, in cleanup.
     */
    static class WelbevikMapDataReducer extends Reducer<ImmutableBytesWritable, Mutation,
            ImmutableBytesWritable, KeyValue> {
        /**
         * Tag id mapped to the bitmap of host positions that carry that tag; it fills up over
         * every reduce call of this instance.
         */
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<>();
        /**
         * Encoded name of the TagZone region that holds the first key; it names this reducer's
         * bitmap directory. It stays null when no key arrives, and cleanup then writes nothing.
         */
        private String partitionId = null;
        /**
         * Dynamic positions for the current key only; reduce resets it on every call.
         */
        private RoaringBitmap dynamicBitmap = null;

        /**
         * Initializes the state of this reducer instance.
         *
         * @param row The row key.
         * @param context The current context.
         * @throws IOException When an I/O error occurs.
         */
        private void init(ImmutableBytesWritable row, Context context)
                throws IOException {
            // Only the first key triggers the lookup. This relies on the region partitioning that
            // configureIncrementalLoad sets up, so that all keys of one reducer fall in one
            // region.
            if (this.partitionId == null) {
                Configuration conf = context.getConfiguration();
                String tagZoneName = conf.get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
                try (Connection conn = ConnectionFactory.createConnection(conf);
                        RegionLocator regionLocator = conn.getRegionLocator
                                (TableName.valueOf(tagZoneName))) {
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
                    // With no location there is no directory name for the bitmap files, so the
                    // task fails.
                    if (regionLocation == null) {
                        throw new IOException("Can't get region info in table " + tagZoneName + " " +
                                "with rowkey=" + Bytes.toString(row.get()));
                    }
                    partitionId = regionLocation.getRegionInfo().getEncodedName();
                }
            }
        }

        /**
         * Creates the bitmap for a tag id on first use, then adds the position. Adding a duplicate
         * position leaves the bitmap unchanged.
         */
        private void addToBitmap(int position, int tagId) throws IOException {
            RoaringBitmap bitmap = bitmaps.get(tagId);
            if (bitmap == null) {
                bitmap = new RoaringBitmap();
                bitmaps.put(tagId, bitmap);
            }
            bitmap.add(position);
        }

        /**
         * Output static ids and dynamic ids to bitmap file and hfile separately.
         */
        protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations, Context
                context) throws IOException, InterruptedException {
            init(row, context);

            // Without this reset, positions from the previous key would leak into this key's
            // KeyValue.
            dynamicBitmap = null;

            Iterator<Mutation> iter = mutations.iterator();
            while (iter.hasNext()) {
                // The cast holds because the mapper only ever emits Put values.
                Put put = (Put) iter.next();
                if (put == null) {
                    continue;
                }
                parseStaticTag(put);
                parseDynamicTag(put);

            }
            // output the dynamicBitmap to the context
            if (dynamicBitmap != null) {
                // write to hfile
                KeyValue kv = new KeyValue(row.get(), WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                        WelbevikConstants.TAGZONE_QUALIFIER, Utils.encodeBitmap(dynamicBitmap));
                // At most one KeyValue per key, holding every position collected for that
                // posting-list row; keys with no dynamic cells write nothing.
                context.write(row, kv);
            }

        }

        private void parseStaticTag(Put put) throws IOException {
            // check to see if its a static info
            List<Cell> cells = put.get(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, STATIC_IDS_QUALIFIER);
            if (cells == null || cells.isEmpty()) {
                return;
            }
            // Only the first cell is read; the mapper writes one such cell per host row.
            String tagIdStr = Bytes.toString(CellUtil.cloneValue(cells.get(0)));
            String[] tagIds = StringUtils.split(tagIdStr, ',');

            // A lone position with no tag ids has nothing to add.
            if (tagIds.length <= 1) {
                return;
            }

            // parse the first value as the position, and then get the tag ids.
            int position = Integer.parseInt(tagIds[0]);
            for (int i = 1; i < tagIds.length; i++) {
                addToBitmap(position, Integer.parseInt(tagIds[i]));
            }
        }

        private void parseDynamicTag(Put put) throws IOException {
            List<Cell> cells = put.getFamilyCellMap().get(WelbevikConstants
                    .TAGZONE_DYNAMIC_FAMILY_BT);
            if (cells == null || cells.isEmpty()) {
                return;
            }


            for (Cell cell : cells) {
                // The qualifier is the 4-byte int the mapper wrote with Bytes.toBytes(position).
                int position = Bytes.toInt(CellUtil.cloneQualifier(cell));
                if (dynamicBitmap == null) {
                    dynamicBitmap = new RoaringBitmap();
                }
                dynamicBitmap.add(position);
            }
        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Writes nothing when no key arrived or no static tags were collected, so doMain may
            // find no ".tmp" directory.
            if (this.partitionId == null || bitmaps.isEmpty()) {
                return;
            }
            Configuration conf = context.getConfiguration();
            try (FileSystem fs = FileSystem.newInstance(conf)) {
                String checkPointDir = conf.get(WELBEVIK_BUILDER_BMFILE_DIR);
                // Layout is <bitmap dir>.tmp/<encoded region name>/<tag id>, which is the same
                // ".tmp" suffix that getTmpDir builds for doMain's rename.
                Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);
                for (Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet()) {
                    // output the bitmap when finished the reduce method
                    Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()));

                    // One serialized RoaringBitmap per tag id for this region.
                    FSDataOutputStream bmFileOs = fs.create(bmFilePath);
                    try {
                        entry.getValue().serialize(bmFileOs);
                    } finally {
                        if (bmFileOs != null) {
                            bmFileOs.close();
                        }
                    }
                }
            }
        }
    }

    private static Scan getScan(Configuration conf) throws IOException {
        // Read case-sensitively through valueOf, so "all" is rejected, while an unset option means
        // ALL.
        String mode = conf.get("welbevik.rebuilder.mode", "ALL");
        RebuilderMode rebuilderMode;
        try {
            rebuilderMode = RebuilderMode.valueOf(mode);
        } catch (Exception e) {
            throw new IOException("The value '" + mode + "' of option "
                    + "welbevik.rebuilder.mode" + " is invalid.");
        }

        Scan scan = new Scan();
        // The job reads the whole table once, so scanned blocks are kept out of the region
        // servers' block cache.
        scan.setCacheBlocks(false);
        switch (rebuilderMode) {
        case ALL:
            // No addFamily call means that every family is scanned, so static and dynamic data are
            // rebuilt together.
            break;
        case DYNAMIC:
            scan.addFamily(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);
            break;
        case STATIC:
            scan.addFamily(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
            break;
        default:
            throw new IOException("The value of option welbevik.rebuilder.mode is invalid.");
        }
        return scan;
    }

    /**
     * Sets up the actual job.
     *
     * @param conf The current configuration.
     * @param args The command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException {
        // Needs at least two arguments, which doMain checks: args[0] is the TagHostGroup table and
        // args[1] is the output directory.
        String tagHostGroupName = args[0];
        String outputDir = args[1];
        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);

        conf.set(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
        conf.set(WELBEVIK_BUILDER_TAGZONE_TABLENAME, tagZoneTable);

        // Make the jar of this class available.
        TableMapReduceUtil.addDependencyJars(conf, WelbevikDataRebuilder
                .class);

        // Check point dir for bitmap index files
        checkPointDir = new Path(outputDir, WelbevikToolConstants.WELBEVIK_LOADER_BITMAP_DIR);
        // Passed through the configuration so that reducer tasks in other JVMs can find the bitmap
        // directory.
        conf.set(WELBEVIK_BUILDER_BMFILE_DIR, checkPointDir.toString());

        // Setup job
        Job job = new Job(conf, NAME + "_" + tagHostGroupName);
        job.setJarByClass(WelbevikDataRebuilder.class);

        // Scan
        Scan scan = getScan(conf);

        // Setup mapper
        TableMapReduceUtil.initTableMapperJob(tagHostGroupName, scan, WelbevikMapDataMapper.class,
                ImmutableBytesWritable.class, Put.class, job);

        // Setup output
        Path outputDirPath = new Path(outputDir);
        // The HFiles go to outputDir, and the bitmap files end up in the loader bitmap
        // subdirectory of the same directory.
        FileOutputFormat.setOutputPath(job, outputDirPath);
        try (HTable table = new HTable(conf, TableName.valueOf(tagZoneTable))) {
            // configureIncrementalLoad sets the output format, a partitioner over the TagZone
            // region boundaries and one reducer per region. It also picks its own reducer based on
            // the map output value class.
            HFileOutputFormat2.configureIncrementalLoad(job, table);
        }

        // Setup reducer
        job.setReducerClass(WelbevikDataRebuilder.WelbevikMapDataReducer.class);
        // The reducer is set after configureIncrementalLoad, because setting it earlier would let
        // that call replace it.
        return job;
    }

    /**
     * Must match the ".tmp" suffix that the reducer's cleanup appends.
     */
    private static Path getTmpDir(Path path) {
        return new Path(path.toString() + ".tmp");
    }

    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    /**
     * Prints usage of WelbevikDataRebuilder to stderr.
     */
    private static void printUsage() {
        System.err.println("Usage: WelbevikDataRebuilder [options] <TagHostGroupName> <OutputDir> ");
        System.err.println("Options: -Dwelbevik.rebuilder.mode=ALL/STATIC/DYNAMIC, the default " +
                "value is 'ALL'");
        System.err.println("For performance consider the following options:\n"
                + "-Dhbase.client.scanner" + ".caching=100\n"
                + "-Dmapreduce.map.speculative=false");
    }

    /**
     * Main program.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        boolean success = doMain(args);
        // Exit code 0 on success and 1 on job or rename failure; argument errors in doMain exit
        // with -1 instead.
        System.exit(success ? 0 : 1);
    }
    public static boolean doMain(String[] args) throws IOException, InterruptedException,
            ClassNotFoundException {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs =
                new GenericOptionsParser(conf, args).getRemainingArgs();
        // System.exit ends the whole JVM, even when doMain is called from other code.
        if (otherArgs.length < 2) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            System.exit(-1);
        }
        Job job = createSubmittableJob(conf, otherArgs);
        if (job == null) {
            printUsage();
            System.exit(-1);
        }

        // A separate FileSystem instance, closed in the finally block, so no shared cached
        // instance is closed.
        FileSystem fs = FileSystem.newInstance(conf);
        Path tmpCheckPointDir = getTmpDir(checkPointDir);
        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            // The ".tmp" directory exists only if some reducer wrote bitmap files. The whole
            // directory is moved at once, so the final directory receives only the output of a job
            // that succeeded.
            if (success && fs.exists(tmpCheckPointDir)) {
                success = fs.rename(tmpCheckPointDir, checkPointDir);
                if (!success) {
                    LOG.error("Failed to move the bitmap files from " + tmpCheckPointDir + " to " + checkPointDir);
                }
            }
        } finally {
            // Runs on every path: after a rename the path is already gone, and after a failure
            // this removes partial bitmap files.
            fs.delete(tmpCheckPointDir, true);
            fs.close();
        }
        return success;
    }
}
