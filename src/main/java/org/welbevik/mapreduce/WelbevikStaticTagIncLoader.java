/*
 * Builds and runs a MapReduce job that applies incremental tag changes to the hosts of one tag
 * host group. A configurable parser turns each input text line into per-host tag additions and
 * deletions. The mapper turns these into tag-host cells (puts or column deletes) and, when bitmap
 * generation is on, into tag-zone rows that list tag ids for each host position. Each map output
 * key carries a table prefix so the reducer knows which table the row belongs to. Reducers write
 * sorted tag-host cells to a named output and gather the id lists into per-tag roaring bitmaps,
 * which each reducer serializes at cleanup into a temporary folder named after its region. The
 * driver renames that folder into place only after the job succeeds, and deletes the temporary
 * folder afterwards whatever the outcome.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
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
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormatPorxy;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.GenericOptionsParser;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.client.TagHostTable;
import org.welbevik.common.Configurations;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.common.Utils;
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

/**
 * Holds the static driver logic plus the nested mapper and reducer. The static checkPointDir is
 * shared by createSubmittableJob and doMain, so doMain depends on createSubmittableJob having run
 * first in the same JVM.
 */
public class WelbevikStaticTagIncLoader {
    /**
     * Logger instance of this class.
     */
    private static final Log LOG = LogFactory.getLog(WelbevikStaticTagIncLoader.class);

    /**
     * Name of this 'program'.
     */
    private static final String NAME = "WelbevikStaticTagLoader";
    
    /**
     * Configuration keys that carry values computed by the driver to the tasks, which read them
     * back in setup, init and storeBitmap.
     */
    private static final String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik.builder.tagzone.tablename";

    private static final String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";

    /**
     * Holds the final bitmap folder; reducers write under this value plus ".tmp", matching what
     * getTmpDir builds in the driver.
     */
    private static final String WELBEVIK_BUILDER_BMFILE_DIR = "welbevik.builder.bmfile.dir";
    
    /**
     * Qualifier of tag-zone cells whose value is a comma-separated list of tag ids added at one
     * host position; the reducer recognises these cells by an exact byte match.
     */
    private static final byte[] IDS_QUALIFIER = Bytes.toBytes("!!_IDS");
    
    /**
     * Same as IDS_QUALIFIER but for deleted tag ids, which the reducer gathers into bitmapsForDel
     * instead.
     */
    private static final byte[] DEL_IDS_QUALIFIER = Bytes.toBytes("!!_IDS_DEL");
    
    /**
     * Mode flags passed through process, writeTagInfo and writeIdsInfo; they also become the last
     * dot-separated part of each bitmap file name, so 0 marks deletions and 1 marks additions.
     */
    private static final  int DEL_INFO = 0;
    
    private static final  int ADD_INFO = 1;

    /**
     * Separator between tag id, time and mode flag in bitmap file names.
     */
    private static final String SPOT = ".";

    /**
     * folder store bitmap file, e.g. ".../output/incbitmap".
     */
    private static Path checkPointDir = null;

    /**
     * Sets up the actual job.
     *
     * @param conf       The current configuration.
     * @param args       The command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
    throws IOException {
        // Positional arguments left after the generic Hadoop options; doMain has already checked
        // that at least three are present, and any extra ones are ignored.
        String tagHostGroupName = args[0];
        String inputDir = args[1];
        String outputDir = args[2];
        //record the start time. As the output bitmap file name with this timestamp.
        long time = System.currentTimeMillis();
        // One shared start time, so every reducer stamps its bitmap file names with the same value
        // rather than its own clock.
        conf.set("welbevik.inc.loader.time", String.valueOf(time));
        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);
        //pass tag host group name as parameters.
        conf.set(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName);
        //pass tag zone table name as parameters.
        conf.set(WELBEVIK_BUILDER_TAGZONE_TABLENAME, tagZoneTable);

        // Stored in the static field because doMain reads it after this method returns, to derive
        // the temporary folder and promote it.
        checkPointDir = new Path(outputDir, WelbevikToolConstants.WELBEVIK_INC_LOADER_BITMAP_DIR);
        //the directory to store bitmap file
        conf.set(WELBEVIK_BUILDER_BMFILE_DIR, checkPointDir.toString());
        // Adds the jar of the configured parser class to the job dependencies so the tasks can
        // load it; an invalid parser option fails here, before the job is created.
        addExtendJar(conf);
        Job job = Job.getInstance(conf,
                NAME + "_" + tagHostGroupName);
        job.setJarByClass(WelbevikStaticTagMapper.class);
        // Input
        FileInputFormat.setInputPaths(job, inputDir);
        job.setInputFormatClass(TextInputFormat.class);

        job.setMapperClass(WelbevikStaticTagMapper.class);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        //KeyValue as value
        job.setMapOutputValueClass(KeyValue.class);
        //configure incremental loading.
        try (Connection connection = ConnectionFactory.createConnection(conf);
             HTable table = (HTable)connection.getTable(TableName.valueOf(tagZoneTable))) {
            // configureIncrementalLoad sets up HFile output, sorting and partitioning for the
            // tag-zone regions; the steps below replace its reducer count, partitioner, output
            // format and reducer, so they must stay after this call.
            HFileOutputFormat2.configureIncrementalLoad(job, table, table.getRegionLocator());
        }

        // Force reduce num to the number of combined start keys.
        try (Connection conn = ConnectionFactory.createConnection(conf)) {
            // The reducer count and the partitioner both come from the same list of combined start
            // keys, so the number of partitions always equals the number of reduce tasks.
            List<ImmutableBytesWritable> splitPoints =  Utils.getCombineStartKeys(conn,
                    tagHostGroupName, tagZoneTable);
            job.setNumReduceTasks(splitPoints.size());
            HFileOutputFormatPorxy.configurePartitioner(job, splitPoints);
        }
        
        // The main output and both named outputs use MultiTableOutputFormat with
        // ImmutableBytesWritable keys and KeyValue values; the reducer shown writes only to the
        // tag-host named output.
        job.setOutputFormatClass(MultiTableOutputFormat.class);
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class);
        MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class);
        job.setReducerClass(WelbevikStaticTagReducer.class);

        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);

        return job;
    }

    /**
     * Get Welbevik data parser class.
     *
     * @param conf Hadoop configuration.
     * @return Welbevik data parser class.
     *
     * @throws IOException Fail to initialize instance.
     */
    private static Class<?> getDataParserClass(Configuration conf)
    throws IOException {
        // Falls back to the default parser class from Configurations when the option is unset;
        // each mapper repeats this lookup, so the driver and the tasks resolve the class from the
        // same configuration.
        String parserClassName = conf.get("welbevik.loader.data.parser.class",
                Configurations.DefaultValues.WELBEVIK_INC_LOADER_DATA_PARSER_CLASS);
         System.out.println(parserClassName+"----------");
        if (StringUtils.isEmpty(parserClassName)) {
            throw new IOException("Can't be null or empty in option : " +
                    "welbevik.loader.data.parser.class");
        }
        Class<?> clazz = null;
        try {
            // A missing class is wrapped in an IOException, so job setup or mapper setup fails
            // with the original cause attached.
            clazz = Class.forName(parserClassName);
        } catch (ClassNotFoundException e) {
            throw new IOException("Can't find user-defined data parser class.",
                    e);
        }

        // Rejects classes that cannot be cast to WelbevikDataIncParser, the type the mapper casts
        // the new instance to.
        if (!WelbevikDataIncParser.class.isAssignableFrom(clazz)) {
            throw new IOException("Value in option " + "welbevik.loader.data.parser.class" +
                    " must be a subclass of " + WelbevikDataParser.class.getName() +
                    ". Currently it's " + clazz.getName());
        }
        LOG.info("The data parser class is " + parserClassName);
        return clazz;
    }
    
    private static void addExtendJar(Configuration conf) throws IOException {
      // Checks and resolves the parser class before shipping its jar, so a bad option stops the
      // driver instead of failing inside the tasks.
      TableMapReduceUtil.addDependencyJars(conf, getDataParserClass(conf));
    }

    /**
     * build temporary folder for saving bitmap file.
     * @param path output dir of bitmap file
     * @return temporary folder
     */
    private static Path getTmpDir(Path path) {
        // Example: ".../output/incbitmap" becomes ".../output/incbitmap.tmp"; storeBitmap builds
        // the same name from the configured folder, so both places must keep the ".tmp" suffix in
        // step.
        return new Path(path.toString() + ".tmp");
    }

    /**
     * Prints error message and help.
     *
     * @param errorMessage The error message.
     */
    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    /**
     * Prints help message.
     *
     */
    private static void printUsage() {
        System.err.println("Usage: " + NAME + " [options]" + "<TagHostGroupName> <InputDir> <OutputDir> ");
    }

    /**
     * Creates the job and starts the MapReduce process.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        boolean success = doMain(args);

        // Exit code 0 on success and 1 when the job or the bitmap rename fails; argument errors
        // exit earlier with -1 inside doMain.
        System.exit(success? 0 : 1);
    }

    /**
     * Creates the job and starts the MapReduce process.
     *
     * @param args The command line parameters.
     * @param configuration The base configuration.
     * @return True for success.
     * @throws IOException When running the job fails.
     */
    public static boolean doMain(String[] args, Configuration configuration)
    throws IOException, InterruptedException, ClassNotFoundException {
        // Layers the HBase settings over the given configuration; GenericOptionsParser then
        // applies options such as -D and leaves only the positional arguments.
        Configuration conf = HBaseConfiguration.create(configuration);
        String[] otherArgs = new GenericOptionsParser(conf, args).
                getRemainingArgs();

        // Fewer than three positional arguments print the usage and end the JVM instead of
        // returning false.
        if(otherArgs.length < 3) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            System.exit(-1);
        }

        Job job = createSubmittableJob(conf, otherArgs);
        if(job == null) {
            System.exit(-1);
        }
        // newInstance returns an uncached FileSystem, so closing it in finally does not affect an
        // instance shared elsewhere in the process.
        FileSystem fs = FileSystem.newInstance(conf);
        Path tmpCheckPointDir = getTmpDir(checkPointDir);

        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            // Bitmaps are promoted only when the job succeeded and some reducer created the
            // temporary folder; with bitmap generation off, or no reducer output, the job result
            // alone decides success.
            if (success && fs.exists(tmpCheckPointDir)) {
                // A failed rename turns the overall result into failure even though the job itself
                // succeeded.
                success = fs.rename(tmpCheckPointDir, checkPointDir);
                if (!success) {
                    LOG.error("Failed to move the bitmap files from " + tmpCheckPointDir + " to " + checkPointDir);
                }
            }
        } finally {
            // On all condition drop tmp folder to avoid any side-effects.
            fs.delete(tmpCheckPointDir, true);
            // The delete just above finds nothing after a successful rename, but after a failure
            // it throws away partial bitmap files.
            fs.close();
        }
        return success;
    }


    /**
     * Creates the job and starts the MapReduce process.
     *
     * @param args The command line parameters.
     * @return True for success.
     * @throws IOException When running the job fails.
     */
    public static boolean doMain(String[] args)
    throws IOException, InterruptedException, ClassNotFoundException {
        // Same flow as the overload above, but it starts from a fresh HBase configuration instead
        // of a supplied base.
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).
                getRemainingArgs();

        if(otherArgs.length < 3) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            System.exit(-1);
        }

        Job job = createSubmittableJob(conf, otherArgs);
        if(job == null) {
            System.exit(-1);
        }
        FileSystem fs = FileSystem.newInstance(conf);
        Path tmpCheckPointDir = getTmpDir(checkPointDir);

        boolean success = true;
        try {
            success = job.waitForCompletion(true);
            if (success && fs.exists(tmpCheckPointDir)) {
                success = fs.rename(tmpCheckPointDir, checkPointDir);
                if (!success) {
                    LOG.error("Failed to move the bitmap files from " + tmpCheckPointDir + " to " + checkPointDir);
                }
            }
        } finally {
            // On all condition drop tmp folder to avoid any side-effects.
            fs.delete(tmpCheckPointDir, true);
            fs.close();
        }
        return success;
    }

    /**
     * Mapper for {@code WelbevikStaticTagIncLoader}.
     *
     */
    static class WelbevikStaticTagMapper
    extends Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {
        /**
         * The Cache of Tag.
         */
        
        private Map<String, Tag> tagIds = null;
        /**
         * Start keys of the tag-zone regions, read once in setup; getStartKeyByRow scans them in
         * order and assumes they are ascending.
         */
        private byte[][] startKeys = null;

        /**
         * Opened in setup and closed in cleanup; tagHostTable is built on it, so it must stay open
         * for every map call.
         */
        private Connection connection;
        /**
         * Resolves each external host id into the internal integer position used in tag-zone row
         * keys and bitmaps.
         */
        private TagHostTable tagHostTable;
        
        /**
         * Welbevik data parser to parse input lines.
         */
        private WelbevikDataIncParser dataParser = null;
        
        /**
         * boolean to check if need generate bitmap.
         */
        private boolean generateBitmap = true;
        
        /**
         * Setup Welbevik Data Parser.
         * 
         * @param conf Hadoop configuration.
         * @throws IOException Failed to setup.
         */
        private void setUpDataParser(Configuration conf)
                throws IOException {
            Class<?> dataParserClass = getDataParserClass(conf);
            try {
                // Needs a public no-argument constructor; instantiation or access failures are
                // rethrown as IOException.
                dataParser = (WelbevikDataIncParser) dataParserClass.newInstance();
            } catch (InstantiationException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            } catch (IllegalAccessException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            }
        }

        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            // Created first because every lookup below, from the table descriptor to the region
            // locator, uses this connection.
            connection = ConnectionFactory.createConnection(context.getConfiguration());
            //TagHostGroup table to store tag map info.
            String tagHostGroup = context
                    .getConfiguration().get(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME);
            //tagzone name
            String tagZoneName = context.getConfiguration()
                    .get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
            //metadata table to store all tag information
            String tagSourceName = getTagSourceName(connection, tagZoneName);
            //check if need generate bitmap
            generateBitmap = context.getConfiguration().
                    getBoolean("welbevik.loader.generate.bitmap", true);

            // The tag source table name comes from an attribute on the tag-zone table descriptor,
            // and all of its tags are loaded into memory so that process can translate tag keys
            // into ids without further reads.
            TagSourceScanner scanner = new TagSourceScanner(connection, tagSourceName);
            
            tagIds = scanner.scanAsMap();
            
            tagHostTable = new TagHostTable(tagHostGroup, connection);

            //get startkey of every region.
            try (RegionLocator regionLocator = connection
                    .getRegionLocator(TableName.valueOf(tagZoneName))) {
                // Captured once per task; every row in this task is mapped against this snapshot
                // of region boundaries.
                startKeys = regionLocator.getStartKeys();
            }
            setUpDataParser(context.getConfiguration());
        }

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            String line = value.toString();

            // The parser maps each external host id to its added and deleted tags; an empty map
            // means the line writes nothing.
            Map<String, DataIncInfo> hostIdVsTags = dataParser.parseInputValue(line);

            for (Map.Entry<String, DataIncInfo> entry : hostIdVsTags.entrySet()) {
                //convert host id to bytes
                byte[] idBytes = Bytes.toBytes(entry.getKey());
                //get internal host id
                int position = tagHostTable.getInternalTagHostID(entry.getKey());
                DataIncInfo dataIncInfo = entry.getValue();
                Map<String, String> addDataInfo = dataIncInfo.getAddMap();
                Map<String, String> delDataInfo = dataIncInfo.getDeleteMap();
                
                // Additions are emitted before deletions. With bitmap generation on, each call
                // writes its own ids row even for an empty map, so a host gets two ids rows per
                // line; both maps must be non-null because process iterates them.
                process(context, position, idBytes, addDataInfo, ADD_INFO);
                process(context, position, idBytes, delDataInfo, DEL_INFO);
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Null when setup failed before the connection was opened.
            if (connection != null) {
                connection.close();
            }
            super.cleanup(context);
        }

        private String getTagSourceName(Connection conn, String tagZoneName)
                throws IOException {
            try (Admin admin = conn.getAdmin()) {
                HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(tagZoneName));
                return tableDescriptor.getValue(WelbevikConstants.TAG_SOURCE);
            }
        }
        
        /**
         * Example: start keys "", "h", "p" and row "k": "" and "h" are not greater than "k", the
         * loop stops at "p", so "h" is returned. Row "a" stops at "h" with the empty key, which is
         * then replaced by the first-region prefix.
         */
        private byte[] getStartKeyByRow(byte[] row) {
            // With no regions known, the empty array is returned, and writeIdsInfo then encodes it
            // as the region part of the row key.
            if (startKeys == null || startKeys.length == 0) {
                return HConstants.EMPTY_BYTE_ARRAY;
            }
            byte[] startKey = null;
            // last start key not greater than the row
            for (byte[] sk : startKeys) {
                int ret = Bytes.compareTo(sk, row);
                if (ret > 0) {
                    break;
                }
                startKey = sk;
            }
            // The first region has an empty start key, so its rows get TAGZONE_FIRST_REGION_PREFIX
            // instead; the reducer's init makes the same substitution, which keeps encoding and
            // decoding of positions in agreement.
            if (startKey == null || startKey.length == 0) {
                return WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
            } else {
                return startKey;
            }
        }
        
        private void writeTagInfo(Context context, byte[] idBytes, String tagName,
                String tagExtendInfo, int delOrAdd)
        throws IOException, InterruptedException {
            KeyValue tagInfoKV;
            // A DeleteColumn marker at Long.MAX_VALUE covers every version of this tag column for
            // the host, and carries no value.
            if (delOrAdd == DEL_INFO) {
                tagInfoKV = new KeyValue(
                        idBytes, WelbevikConstants.TAGHOST_BASE_FAMILY_BT, 
                        Bytes.toBytes(tagName), Long.MAX_VALUE, KeyValue.Type.DeleteColumn);
            } else {
                // A put without an explicit timestamp, so it gets the latest-timestamp marker that
                // is resolved when the data is written.
                tagInfoKV = new KeyValue(
                        idBytes, WelbevikConstants.TAGHOST_BASE_FAMILY_BT, 
                        Bytes.toBytes(tagName), Bytes.toBytes(tagExtendInfo));
            }
            // The prefix in the map key lets the reducer tell tag-host rows from tag-zone rows,
            // while the KeyValue itself keeps the plain host id as its row.
            byte[] key = Bytes.add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, idBytes);
            context.write(new ImmutableBytesWritable(key), tagInfoKV);
        }
        
        private void writeIdsInfo(Context context, byte[] regionStartKey, int position,
                byte[] idBytes, String idsStr, int delOrAdd)
        throws IOException, InterruptedException {
            // The row key combines the region start key and the host position; the reducer decodes
            // the position back using the same start key from its own region lookup.
            byte[] posVsIdRowKey = WelbevikRowKeys.encodeRowKeyOfPos2ID(regionStartKey, position);

            byte[] qualifier = IDS_QUALIFIER;
            if (delOrAdd == DEL_INFO) {
                qualifier = DEL_IDS_QUALIFIER;
            }
            KeyValue tagInfoKV = new KeyValue(
                    posVsIdRowKey, WelbevikConstants.TAGZONE_BASE_FAMILY_BT, 
                    qualifier, Bytes.toBytes(idsStr));
            // Must have the same byte length as the tag-host prefix, because the reducer strips
            // the prefix using that length for both tables.
            byte[] key = Bytes.add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, posVsIdRowKey);
            context.write(new ImmutableBytesWritable(key), tagInfoKV);
        }
        
        private void process (Context context, int position, byte[] idBytes,
                Map<String, String> tagIdVsValues, int delOrAdd)
        throws IOException, InterruptedException {
            
            // write host info
            // Get region start key of each host.
            byte[] regionStartKey = getStartKeyByRow(idBytes);
            // Collected only when bitmap generation is on; otherwise it stays empty and is never
            // written.
            List<Integer> ids = new ArrayList<>();
            for (Map.Entry<String, String> tagInfo : tagIdVsValues.entrySet()) {
                writeTagInfo(context, idBytes, tagInfo.getKey(), tagInfo.getValue(), delOrAdd);
                // avoid storing unused bitmap info.
                if (generateBitmap) {
                    // Tag keys missing from the tag source come back as -1 and are left out of the
                    // ids list, although their tag-host cell has already been written above.
                    int tagId = Utils.getTagId(tagIds, tagInfo.getKey(), null);
                    if (tagId != -1) {
                        ids.add(tagId);
                    }
                }
            }
            
            // write position / id info.
            if (generateBitmap) {
                // Example: ids 3, 8 and 12 give "3,8,12". When no tag is known the string is empty
                // and the reducer adds no bits, but the row is still written.
                String idsStr = StringUtils.join(ids, ',');
                writeIdsInfo(context, regionStartKey, position, idBytes, idsStr, delOrAdd);
            }
           
        }
    }

    /**
     * Reducer for {@code WelbevikStaticTagIncLoader}.
     * 
     */
    static class WelbevikStaticTagReducer
    extends Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {
        // bitmap map to store all ids, integer means tag id.
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();
        /**
         * Per-tag bitmaps of positions whose tags were deleted; they are kept apart from additions
         * and written with the deletion flag in the file name.
         */
        private Map<Integer, RoaringBitmap> bitmapsForDel = new HashMap<Integer, RoaringBitmap>();

        // partiton id is the encoded name of the region.
        private String partitionId = null;

        // start key of the region.
        private byte[] regionStartKey = null;

        // Flag to indicate if need generate bitmap.
        private boolean generateBitmap = true;
        private boolean delOldHostInfo = false;
        /**
         * Job start time passed from the driver and set in init; it falls back to the task's own
         * clock only when the key is missing.
         */
        private long time;
        /**
         * Created once in init and closed in cleanup before the bitmaps are stored.
         */
        private MultipleOutputs<ImmutableBytesWritable, KeyValue> mos;

        /**
         * Initialize the flow of the task.
         *
         * @param prefix table prefix of the row key
         * @param actualRowKey row key without the prefix
         * @param context reducer context
         * @throws IOException Failed to locate the region.
         */
        private void init(String prefix, byte[] actualRowKey, Context context) throws IOException {
            // Runs only once per task: the first reduce call fixes partitionId, regionStartKey and
            // the outputs, and every later row is decoded with that same region start key.
            if (partitionId != null) {
                return;
            }
            time = context.getConfiguration().getLong("welbevik.inc.loader.time", System.currentTimeMillis());
            Configuration conf = context.getConfiguration();
            generateBitmap = context.getConfiguration().
                    getBoolean("welbevik.loader.generate.bitmap", true);
            delOldHostInfo = context.getConfiguration().
                    getBoolean("welbevik.loader.delete.old.host.info", false);
            mos = new MultipleOutputs<>(context);
            // The table is picked from the first row's prefix; either way, the encoded region name
            // becomes partitionId, which names this task's bitmap folder.
            String tableName = prefix.equals(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX) ? conf.get(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME) : conf.get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
            // A short-lived connection used only for this region lookup and closed in finally.
            Connection conn = ConnectionFactory.createConnection(conf);
            try {
                RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tableName));
                HRegionLocation regionLocation = regionLocator.getRegionLocation(actualRowKey);
                if (regionLocation == null) {
                    throw new IOException("Can't get region info in table " + tableName + " with rowkey=" + Bytes.toString(actualRowKey));
                }
                //get partitionId.
                partitionId = regionLocation.getRegionInfo().getEncodedName();
                //get region start key
                byte[] startKey = regionLocation.getRegionInfo().getStartKey();
                if (startKey == null || startKey.length == 0) {
                    regionStartKey = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
                } else {
                    regionStartKey = startKey;
                }
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        }

        /**
         * Creates a tag's bitmap the first time that tag is seen; adding the same position again
         * has no effect.
         */
        private void addToBitmap(int position, int tagId, Map<Integer, RoaringBitmap> bitmaps) throws IOException {
            RoaringBitmap bitmap = bitmaps.get(tagId);
            if (bitmap == null) {
                bitmap = new RoaringBitmap();
                bitmaps.put(tagId, bitmap);
            }
            bitmap.add(position);
        }

        /**
         * Each key is a table prefix followed by the real row key, with the prefix length taken
         * from the tag-host marker for both tables. Example: with a 3-byte marker, a 20-byte key
         * yields a 17-byte row key.
         */
        @Override
        protected void reduce(ImmutableBytesWritable row,
                Iterable<KeyValue> puts,
                Context context)
        throws IOException, InterruptedException {
            //copy actual start key
            byte[] actualRowKey = Bytes.copy(row.get(),
                    WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length,
                    row.get().length - WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            //copy actual table name prefix.
            String prefix = Bytes.toString(
                    row.get(), 0, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);

            init(prefix, actualRowKey, context);

            // although reduce() is called per-row, handle pathological case
            long threshold = context.getConfiguration().getLong(
                    "putsortreducer.row.threshold", 1L * (1<<30));
            // Values are read in batches until the collected cells reach the threshold in heap
            // bytes, 1L << 30 = 1073741824 by default. Only tag-host cells count toward it, so
            // tag-zone rows are always read in a single pass.
            Iterator<KeyValue> iter = puts.iterator();
            while (iter.hasNext()) {
                // Sorted with KeyValue.COMPARATOR for output; cells that compare equal under it
                // collapse into one.
                TreeSet<KeyValue> map = new TreeSet<>(KeyValue.COMPARATOR);
                long curSize = 0;
                while (iter.hasNext() && curSize < threshold) {
                    KeyValue keyValue = iter.next();
                    // Ids cells are never written out. Their position is decoded from the row key,
                    // and every listed tag id adds that position to its bitmap.
                    if (Bytes.compareTo(keyValue.getQualifier(), IDS_QUALIFIER) == 0) {
                        // Get position info from rowkey.
                        int position = WelbevikRowKeys.decodeRowKeyOfPos2IDForPos(actualRowKey, regionStartKey);
                        //ids info, e.g. 1,2,3
                        String tagIdStr = new String(keyValue.getValue());
                        // StringUtils.split drops empty tokens, so an empty list adds nothing; a
                        // non-numeric token makes Integer.parseInt throw and fails the task.
                        String[] tagIds = StringUtils.split(tagIdStr, ',');
                        for (String tagId : tagIds) {
                            addToBitmap(position, Integer.parseInt(tagId), bitmaps);
                        }
                        continue;
                    } else if (Bytes.compareTo(keyValue.getQualifier(), DEL_IDS_QUALIFIER) == 0) {
                        // Get position info from rowkey.
                        int position = WelbevikRowKeys.decodeRowKeyOfPos2IDForPos(actualRowKey, regionStartKey);
                        //ids info, e.g. 1,2,3
                        String tagIdStr = new String(keyValue.getValue());
                        String[] tagIds = StringUtils.split(tagIdStr, ',');
                        for (String tagId : tagIds) {
                            // Deletion ids go to the separate map and then fall through to the
                            // prefix check below, which fails for tag-zone rows, so these cells
                            // are not collected either.
                            addToBitmap(position, Integer.parseInt(tagId), bitmapsForDel);
                        }
                    }
                    // Only host info is collected for output.
                    if (WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX.equals(prefix)) {
                        // Only tag-host cells are kept for output and counted toward the batch
                        // size.
                        map.add(keyValue);
                        curSize += keyValue.heapSize();
                    }
                }
                context.setStatus("Read " + map.size() + " entries of " + map.getClass()
                        + "(" + curSize + ")");
                int index = 0;
                // The output key is the row without its table prefix.
                ImmutableBytesWritable rowKey = new ImmutableBytesWritable(actualRowKey);
                for (KeyValue kv : map) {
                    System.out.println(prefix+"-- "+rowKey +"  ++-- "+kv);
                    mos.write(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, rowKey, kv);
                    index++;
                    // Reports progress every 100 written cells to keep the task status current on
                    // large rows.
                    if (index % 100 == 0) {
                        context.setStatus("Wrote " + index);
                    }
                }

                if (iter.hasNext()) {
                    mos.write(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, null, null);
                }
            }
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void cleanup(Context context)
                throws IOException, InterruptedException {

            // Closing the outputs first flushes the written cells before any bitmap file is
            // created; mos is null when no reduce call ran.
            if (mos != null) {
                mos.close();
            }

            // partitionId stays null when the task received no rows, so an empty partition writes
            // no bitmap folder.
            if (partitionId != null && generateBitmap) {
                storeBitmap(context);
            }
        }

        private void storeBitmap(Context context)
                throws IOException {
            Configuration conf = context.getConfiguration();
            try (FileSystem fs = FileSystem.newInstance(conf)) {
                //bitmap temporary dir
                String checkPointDir = conf.get(WELBEVIK_BUILDER_BMFILE_DIR);
                // Example: ".../output/incbitmap.tmp/<encoded region name>"; the driver later
                // renames the whole ".tmp" folder in one step.
                Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);

                // Additions and deletions share one folder and are told apart only by the last
                // part of each file name.
                writeBitmap(fs, tmpPartitionIdPath, bitmaps, ADD_INFO);
                writeBitmap(fs, tmpPartitionIdPath, bitmapsForDel, DEL_INFO);
            }
        }
        
        private void writeBitmap(FileSystem fs, Path tmpPartitionIdPath,
                Map<Integer, RoaringBitmap> bitmaps, int delOrAdd)
        throws IOException {
            //write out
            for (Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet()) {
                // Example: tag id 7, time 1000 and mode ADD_INFO give the file name "7.1000.1";
                // the same tag's deletions go to "7.1000.0".
                Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()+SPOT+time+SPOT+delOrAdd));
                // Hadoop's create(Path) overwrites an existing file, so a retried task replaces
                // its earlier files instead of failing.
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
