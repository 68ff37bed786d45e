/*
 * Runs a MapReduce job that scans a tag host group table and rebuilds the posting lists of its tag
 * zone table. The mapper turns each row's base and dynamic family cells into Puts keyed by tag
 * zone posting-list row keys, each carrying the row's internal position. The reducer gathers the
 * positions for each key into RoaringBitmaps. It writes the dynamic bitmap as a KeyValue for HFile
 * output and the static bitmap as a file named by tag id, under a per-region temporary directory.
 * createSubmittableJob puts the table names and the bitmap directory into the Configuration, where
 * mapper and reducer read them back. doMain runs the job, renames the temporary bitmap directory
 * into place on success, and then deletes it.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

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

public class WelbevikDataRebuilder2 {
    private static final Log LOG = LogFactory.getLog(WelbevikDataRebuilder2.class);

    private static final String NAME = "WelbevikDataRebuilder";

    private static final String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik.builder.tagzone.tablename";
    private static final String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";

    private static final String WELBEVIK_BUILDER_BMFILE_DIR = "welbevik.builder.bmfile.dir";

    /**
     * Qualifier of the static-id cell, whose value is the 4-byte position; the mapper writes it
     * and parseStaticTag reads it, so both must use the same bytes.
     */
    private static final byte[] STATIC_IDS_QUALIFIER = Bytes.toBytes("!!_S");

    /**
     * Chooses the column families getScan reads; ALL adds no family, so the scan returns every
     * family.
     */
    public enum RebuilderMode {
        ALL,
        STATIC,
        DYNAMIC
    }

    /**
     * Emits one Put per posting-list entry, keyed by the tag zone row key that the reducer groups
     * on.
     */
    static class WelbevikMapDataMapper extends TableMapper<ImmutableBytesWritable, Put> {
        /**
         * Loaded in setup from the tag source table and used to resolve base-family name/value
         * pairs to tag ids; tagZoneStartKey stays null until the first map call.
         */
        private Map<String, Tag> tagIds = null;
        private Connection connection;
        private TagHostTable tagHostTable; // Every mapper has its own tag host table
        private String tagZoneName;
        private byte[] tagZoneStartKey;

        @Override
        protected void setup(Context context) throws IOException,
            InterruptedException {
            // Each task opens its own connection, and cleanup closes it; the tag zone name must be
            // read before the tag source lookup that depends on it.
            connection = ConnectionFactory.createConnection(context.getConfiguration());
            String tagHostGroup = context.getConfiguration().get(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME);
            tagZoneName = context.getConfiguration().get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
            // The tag source name is stored as a value in the tag zone table's descriptor, under
            // the TAG_SOURCE key.
            String tagSourceName = getTagSourceName(connection, tagZoneName);
            TagSourceScanner scanner = new TagSourceScanner(connection, tagSourceName);
            tagIds = scanner.scanAsMap();
            tagHostTable = new TagHostTable(tagHostGroup, connection);
            super.setup(context);
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            if (connection != null) {
                connection.close();
            }
            super.cleanup(context);
        }

        /**
         * Computes the tag zone prefix once per task, from the tag zone region that holds the
         * first input row key; every later row in the task reuses that prefix.
         */
        private void init(byte[] row) throws IOException {
            if (tagZoneStartKey == null) {
                try (RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName))){
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(row);
                    byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                    tagZoneStartKey = HBaseUtils.getTagZonePrefixKey(startKey);
                }    
            }
        }
        
        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context)
                throws IOException, InterruptedException {
            init(row.get());
            // The internal tag host id becomes the bitmap member that the reducer adds for every
            // key this row emits.
            int position = tagHostTable.getInternalTagHostID(Bytes.toString(row.get()));
            // Write base family info
            writeStaticIdsInfo(context, values, position, row.get());
            // Write dynamic family info
            writeDynamicIdsInfo(context, values, position);
        }

        /**
         * For each qualifier in the dynamic family, emits a Put that stores the position as the
         * qualifier with an empty value; parseDynamicTag reads it back from the qualifier. A row
         * without this family emits nothing.
         */
        private void writeDynamicIdsInfo(Context context, Result values, int position)
                throws IOException, InterruptedException {
            NavigableMap<byte[], byte[]> dynamicFamilyMap = values
                    .getFamilyMap(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);

            if (dynamicFamilyMap != null) {
                for (Map.Entry<byte[], byte[]> entry : dynamicFamilyMap.entrySet()) {
                    byte[] rowKey = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZoneStartKey, entry.getKey());
                    Put put = new Put(rowKey);
                    put.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, Bytes.toBytes(position),
                            HConstants.EMPTY_BYTE_ARRAY);
                    context.write(new ImmutableBytesWritable(rowKey), put);
                }
            }
        }

        private String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
            try (Admin admin = conn.getAdmin()) {
                HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(tagZoneName));
                return tableDescriptor.getValue(WelbevikConstants.TAG_SOURCE);
            }
        }

        /**
         * Resolves each base-family qualifier/value pair to a tag id and emits a Put keyed by that
         * id, with the position in the cell value. Pairs that resolve to -1 are skipped, as is a
         * row with no base family.
         */
        private void writeStaticIdsInfo(Context context, Result values, int position, byte[] idBytes)
                throws IOException, InterruptedException {
            NavigableMap<byte[], byte[]> staticFamilyMap = values
                    .getFamilyMap(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);

            if (staticFamilyMap == null || staticFamilyMap.isEmpty()) {
                return;
            }

            for (Map.Entry<byte[], byte[]> entry : staticFamilyMap.entrySet()) {
                int tagId = Utils.getTagId(tagIds,
                        Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));

                if (tagId == -1) {
                    continue;
                }
                // The tag id is encoded as a decimal string: 42 becomes the bytes of "42". The
                // reducer decodes the row key and parses the id back with Integer.parseInt.
                byte[] rowKey = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZoneStartKey, Bytes.toBytes(tagId + ""));
                Put put = new Put(rowKey);
                put.addColumn(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, STATIC_IDS_QUALIFIER,
                        Bytes.toBytes(position));
                context.write(new ImmutableBytesWritable(rowKey), put);
            }
        }
    }

    /**
     * Its input values are declared as Mutation, but the mapper emits only Puts, which reduce
     * casts. Its KeyValue output is what HFileOutputFormat2 writes.
     */
    static class WelbevikMapDataReducer
        extends Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {
        /**
         * partitionId doubles as the once-per-task init flag. The two bitmaps are rebuilt for each
         * key, and a null bitmap means that key had no cell of that kind.
         */
        private String partitionId = null;
        private RoaringBitmap dynamicBitmap = null;
        private RoaringBitmap staticBitmap = null;
        private byte[] tagZoneStartKey;
        private FileSystem fs;
        private Path tmpPartitionIdPath;

        /**
         * On the first key, finds the tag zone region that holds it. The region's encoded name
         * names this task's bitmap subdirectory, and its start key gives the prefix used to decode
         * tag ids. An unresolvable key raises IOException.
         */
        private void init(ImmutableBytesWritable row, Context context) throws IOException {
            if (partitionId == null) {
                Configuration conf = context.getConfiguration();
                String tagZoneName = conf.get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
                try (Connection conn = ConnectionFactory.createConnection(conf);
                        RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tagZoneName))) {
                    HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
                    if (regionLocation == null) {
                        throw new IOException("Can't get region info in table " + tagZoneName
                                + " with rowkey=" + Bytes.toString(row.get()));
                    }
                    partitionId = regionLocation.getRegionInfo().getEncodedName();
                    if(tagZoneStartKey == null) {
                        byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                        tagZoneStartKey = HBaseUtils.getTagZonePrefixKey(startKey);
                    }
                }
                fs = FileSystem.get(conf);
                String checkPointDir = conf.get(WELBEVIK_BUILDER_BMFILE_DIR);
                // Files go under the configured bitmap dir plus ".tmp", matching getTmpDir, so
                // doMain can rename the whole tree only after the job succeeds.
                this.tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);
            }
        }
        
        @Override
        protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations,
                Context context) throws IOException, InterruptedException {
            init(row, context);
            // Reset per key so that positions from the previous key are not carried into this
            // key's bitmaps.
            dynamicBitmap = null;
            staticBitmap = null;
            Iterator<Mutation> iter = mutations.iterator();
            while (iter.hasNext()) {
                Put put = (Put) iter.next();
                if (put == null) {
                    continue;
                }
                // A Put may hold static cells, dynamic cells or both, so both parsers run on every
                // value.
                parseStaticTag(put);
                parseDynamicTag(put);
            }

            // The whole dynamic posting list is written as one cell under TAGZONE_QUALIFIER in the
            // key's row.
            if(dynamicBitmap != null) {
                KeyValue kv = new KeyValue(row.get(), WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                        WelbevikConstants.TAGZONE_QUALIFIER, Utils.encodeBitmap(dynamicBitmap));
                context.write(row, kv);
            }
            // Static bitmaps go to a file rather than to HFile output; the tag id that names the
            // file is recovered from the row key by stripping the tag zone prefix.
            if (staticBitmap !=null)
                flushStaticTag(context,
                        Integer.parseInt(WelbevikRowKeys.decodeRowKeyOfDynamicTagPostingList(row.get(), tagZoneStartKey)),
                        staticBitmap);
        }

        private void parseStaticTag(Put put) throws IOException {
            List<Cell> cells = put.get(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, STATIC_IDS_QUALIFIER);
            if(cells == null || cells.isEmpty()){
                return;
            }
            
            for (Cell cell : cells) {
                // The cell value holds the position as a 4-byte big-endian int, written by
                // Bytes.toBytes(int) in the mapper.
                int position = Bytes.toInt(CellUtil.cloneValue(cell));
                if (staticBitmap == null) {
                    staticBitmap = new RoaringBitmap();
                }
                staticBitmap.add(position);
            }
        }

        private void parseDynamicTag(Put put) throws IOException {            
            List<Cell> cells = put.getFamilyCellMap().get(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT);
            if(cells == null || cells.isEmpty()){
                return;
            }
            
            for (Cell cell : cells) {
                // Here the position is held in the qualifier, not the value, matching
                // writeDynamicIdsInfo.
                int position = Bytes.toInt(CellUtil.cloneQualifier(cell));
                if (dynamicBitmap == null) {
                    dynamicBitmap = new RoaringBitmap();
                }
                dynamicBitmap.add(position);
            }
        }

        private void flushStaticTag(Context context, int tagId, RoaringBitmap bitmap)
            throws IOException {
            // One file per tag id per region, e.g. <bmdir>.tmp/<encodedRegion>/42.
            // FileSystem.create(Path) overwrites an existing file by default.
            Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(tagId));
            FSDataOutputStream bmFileOs = fs.create(bmFilePath);
            // The stream is closed in finally, so a failed serialize does not leave the file
            // handle open.
            try {
                bitmap.serialize(bmFileOs);
            } finally {
                if (bmFileOs != null) {
                    bmFileOs.close();
                }
            }
        }
    }

    /**
     * Reads welbevik.rebuilder.mode, which defaults to ALL; a name that is not a RebuilderMode
     * constant becomes an IOException naming the bad value.
     */
    private static Scan getScan(Configuration conf) throws IOException {
        String mode = conf.get("welbevik.rebuilder.mode", "ALL");
        RebuilderMode rebuilderMode;
        try {
            rebuilderMode = RebuilderMode.valueOf(mode);
        } catch (Exception e) {
            throw new IOException("The value '" + mode + "' of option " + "welbevik.rebuilder.mode"
                    + " is invalid.");
        }
        Scan s = new Scan();
        // A full-table MapReduce scan would otherwise fill the region servers' block cache with
        // data read only once.
        s.setCacheBlocks(false);
        switch (rebuilderMode) {
        case ALL: {
            break;
        }
        case DYNAMIC: {
            s.addFamily(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);
            break;
        }
        case STATIC: {
            s.addFamily(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
            break;
        }
        default:
            throw new IOException("The value of option welbevik.rebuilder.mode is invalid.");
        }
        return s;
    }

    /**
     * Set by createSubmittableJob and read afterwards by doMain, so the job must be created in the
     * same JVM before doMain moves or deletes directories.
     */
    private static Path checkPointDir = null;

    /**
     * Expects args[0] to be the tag host group table and args[1] the output directory; the tag
     * zone table name is derived from the group name.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
        String tagHostGroupName = args[0];
        String outputDir = args[1];
        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
        conf.set(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
        conf.set(WELBEVIK_BUILDER_TAGZONE_TABLENAME, tagZoneTable);
        TableMapReduceUtil.addDependencyJars(conf, WelbevikDataRebuilder2.class);
        // Bitmap files end up in a subdirectory of the HFile output directory.
        checkPointDir = new Path(outputDir, WelbevikToolConstants.WELBEVIK_LOADER_BITMAP_DIR);
        conf.set(WELBEVIK_BUILDER_BMFILE_DIR, checkPointDir.toString());
        Job job = new Job(conf, NAME + "_" + tagHostGroupName);
        job.setJarByClass(WelbevikDataRebuilder2.class);
        Scan scan = getScan(conf);
        // The map output types must match what the mapper writes: row key and Put.
        TableMapReduceUtil.initTableMapperJob(tagHostGroupName, scan,
            WelbevikMapDataMapper.class, ImmutableBytesWritable.class, Put.class, job);

        // Set up HFile output partitioned by the tag zone regions
        Path outputDirPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputDirPath);
        // Configures the partitioner, the reduce task count and HFile output from the tag zone
        // table's regions, so each reducer receives keys of one region.
        try (HTable table = new HTable(conf, TableName.valueOf(tagZoneTable))) {
            HFileOutputFormat2.configureIncrementalLoad(job, table);
        }

        // Must come after configureIncrementalLoad, which sets its own sort reducer for Put
        // output; placed earlier, this reducer would be replaced.
        job.setReducerClass(WelbevikMapDataReducer.class);
        return job;
    }

    /**
     * Appends the same ".tmp" suffix the reducer uses, e.g. /out/bm becomes /out/bm.tmp.
     */
    private static Path getTmpDir(Path path){
        return new Path(path.toString() + ".tmp");
    }
    
    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);

        printUsage();
    }

    private static void printUsage() {
        System.err
                .println("Usage: " + NAME + " [options] <TagHostGroupName> <OutputDir> ");
        System.err.println(
            "Options: -Dwelbevik.rebuilder.mode=ALL/STATIC/DYNAMIC, the default value is 'ALL'");
        System.err.println(
            "For performance consider the following options:\n"
                    + "-Dhbase.client.scanner.caching=100\n"
                    + "-Dmapreduce.map.speculative=false");
    }

    /**
     * Main entry point.
     * 
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        // Maps the job result to exit code 0 on success and 1 on failure.
        boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }

    public static boolean doMain(String[] args) throws IOException, InterruptedException, ClassNotFoundException {
        Configuration conf = HBaseConfiguration.create();
        // Generic options such as -D are folded into conf, leaving only the two positional
        // arguments.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();

        if (otherArgs.length < 2) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            System.exit(-1);
        }
        Job job = createSubmittableJob(conf, otherArgs);
        if (job == null) {
            printUsage();
            System.exit(-1);
        }
        // On success the bitmap files are moved from the temporary directory into place
        FileSystem fs = FileSystem.newInstance(conf);
        // Requires createSubmittableJob to have set checkPointDir; otherwise getTmpDir would fail
        // on a null path.
        Path tmpCheckPointDir = getTmpDir(checkPointDir);
        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            // The rename runs only when the job succeeded and some reducer wrote static bitmaps.
            // With no temporary directory, success keeps the job's result.
            if(success && fs.exists(tmpCheckPointDir)){
                success = fs.rename(tmpCheckPointDir, checkPointDir);
                if (!success) {
                    LOG.error("Failed to move the bitmap files from " + tmpCheckPointDir + " to " + checkPointDir);
                }
            }
        } finally {
            // Always runs: after a successful rename the path no longer exists, and after a
            // failure it removes partial bitmap files.
            fs.delete(tmpCheckPointDir, true);
            fs.close();
        }
        return success;
    }
}
