/*
 * Builds HFiles for dynamic host tags from text input in one MapReduce job. A pluggable parser
 * turns each input line into a map of host ID to tag-name/value pairs. The mapper looks up each
 * host's internal position and the tagzone region its ID falls in, then emits two prefixed Puts
 * per tag: one for the taghost row and one for a posting-list row in the tagzone table. The
 * reducer splits each key back into prefix and real row key, writes taghost cells as sorted
 * KeyValues, and folds all positions for a posting-list row into one RoaringBitmap cell preceded
 * by a family delete. Both streams go to named outputs called after their prefixes.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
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

public class WelbevikDynamicTagLoader {

    private static final Log LOG = LogFactory.getLog(WelbevikDynamicTagLoader.class);
    private static final String NAME = "WelbevikDynamicTagLoader";
    /**
     * Configuration keys through which the driver hands the tagzone and taghostgroup table names
     * to each mapper's setup.
     */
    private static final String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik.builder.tagzone.tablename";
    private static final String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";

    /**
     * Turns text lines into (prefixed row key, Put) pairs; the key prefix tells the reducer which
     * table a Put belongs to, while the Put itself keeps the unprefixed row.
     */
    static class WelbevikDynamicTagMapper extends
            Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
        /** Region start keys of the tagzone table */
        private byte[][] startKeys = null;
        /**
         * Opened in setup and closed in cleanup; the TagHostTable and the region lookup both use
         * this one connection.
         */
        private Connection connection;
        private TagHostTable tagHostTable;

        /** User-defined data parser */
        private WelbevikDataParser dataParser = null;


        /**
         * Instantiates the parser class named in the configuration through its no-argument
         * constructor; a class that cannot be constructed or accessed becomes an IOException,
         * which fails the task during setup.
         */
        @SuppressWarnings("unchecked")
        private void setUpDataParser(Configuration conf) throws IOException {
            Class<? extends WelbevikDataParser> dataParserClass
                    = (Class<? extends WelbevikDataParser>)getDataParserClass(conf);

            try {
                this.dataParser = dataParserClass.newInstance();
            } catch (InstantiationException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            } catch (IllegalAccessException e) {
                throw new IOException("Can't find user-defined data parser class.", e);
            }
        }

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // The connection must exist before the TagHostTable and the region locator are built
            // from it. Start keys are read once per task, so every posting-list key this task
            // emits uses the region layout seen at setup.
            connection = ConnectionFactory.createConnection(context.getConfiguration());
            String tagHostGroup = context.getConfiguration().get(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME);
            String tagZoneName = context.getConfiguration().get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
            tagHostTable = new TagHostTable(tagHostGroup,connection);
            try (RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName))) {
                startKeys = regionLocator.getStartKeys();
            }
            setUpDataParser(context.getConfiguration());
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            if(connection != null)
                connection.close();
            super.cleanup(context);
        }

        /**
         * Returns the start key of the tagzone region whose range holds the row, walking the start
         * keys in ascending order and keeping the last one not greater than the row. Example with
         * start keys "", "m", "t": row "p" keeps "" then "m" and stops at "t", giving "m"; row "c"
         * keeps only the empty first-region key, which is replaced by TAGZONE_FIRST_REGION_PREFIX.
         * With no start keys loaded it returns an empty array.
         */
        private byte[] getStartKeyByRow(byte[] row){
            if(startKeys==null || startKeys.length ==0){
                return HConstants.EMPTY_BYTE_ARRAY;
            }
            byte[] startKey = null;
            for(byte[] sk : startKeys){
                int ret = Bytes.compareTo(sk,row);
                if(ret>0)
                    break;
                startKey = sk;
            }
            if(startKey==null || startKey.length==0)
                return WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
            return startKey;
        }

        /**
         * Emits the taghost cell: row is the host ID, qualifier the tag name, value the tag's
         * extended info. Only the map key carries the taghost prefix, so the reducer can route it
         * while still writing the bare ID.
         */
        private void writeTagHostInfo(Context context,byte[] idBytes,byte[] tagName,byte[] tagExtendInfo) throws IOException,InterruptedException {
            Put tagInfoPut = new Put(idBytes);
            tagInfoPut.addColumn(WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT,tagName,tagExtendInfo);
            // add prefix
            byte[] newKey = Bytes.add(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES,idBytes);
            context.write(new ImmutableBytesWritable(newKey), tagInfoPut);
        }

        /**
         * Emits one posting-list entry: the qualifier is the host's position as a 4-byte int and
         * the value is empty, so the qualifier alone carries the data; the reducer merges all
         * qualifiers of the same row into one bitmap.
         */
        private void writeTagZoneInfo(Context context,int position,byte[] tagName,byte[] tagZoneStartKey) throws IOException,InterruptedException {
            byte[] rowKey = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(tagZoneStartKey,tagName);
            Put put = new Put(rowKey);
            put.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,Bytes.toBytes(position),HConstants.EMPTY_BYTE_ARRAY);
            // add prefix
            byte[] newKey = Bytes.add(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES,rowKey);
            context.write(new ImmutableBytesWritable(newKey), put);
        }

        /**
         * A null tag map writes nothing. Otherwise each tag yields one taghost Put and one tagzone
         * Put, so a host with three tags produces six map outputs.
         */
        private void writeDynamicTagInfo(Context context,byte[] idBytes,Map<String, String> values,int position,byte[] tagZoneStartKey)
                throws IOException,InterruptedException{
            if(values!=null){
                for(Map.Entry<String, String> entry : values.entrySet()){
                    byte[] tagName = Bytes.toBytes(entry.getKey());
                    byte[] tagValue = Bytes.toBytes(entry.getValue());
                    writeTagHostInfo(context,idBytes,tagName,tagValue);
                    writeTagZoneInfo(context,position,tagName,tagZoneStartKey);
                }
            }
        }

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            String line = value.toString();
            // The parser may return null for a line, which is skipped, and one line may describe
            // several hosts.
            Map<String, Map<String, String>> hostIdVsTags = dataParser.parseInputValue(line);
            if(hostIdVsTags!=null){
                for(Map.Entry<String, Map<String, String>> entry : hostIdVsTags.entrySet()){
                    byte[] idBytes = Bytes.toBytes(entry.getKey());
                    // generate tagzone info and taghost info
                    int position = tagHostTable.getInternalTagHostID(entry.getKey());
                    // The region is chosen from the raw host ID bytes, so all posting-list rows
                    // for a host are keyed under the start key of the tagzone region that holds
                    // its ID.
                    byte[] regionStartKey = getStartKeyByRow(idBytes);
                    writeDynamicTagInfo(context,idBytes,entry.getValue(),position,regionStartKey);
                }
            }
        }
    }

    /**
     * Receives each prefixed key with all its Puts and writes only through MultipleOutputs, one
     * named output per prefix.
     */
    static class WelbevikDynamicTagReducer extends
            Reducer<ImmutableBytesWritable, Put,
                    ImmutableBytesWritable, KeyValue> {

        /** Delete old hostinfo, default value is false */
        private boolean delOldHostInfo = false;

        /** For dynamic tag bitmap */
        private RoaringBitmap dynamicBitmap = null;

        /**
         * Timestamp for every DeleteFamily marker this task writes, fixed once at one millisecond
         * before the first reduce call.
         */
        private long currTime;

        /** Multi Table Output */
        private MultipleOutputs<ImmutableBytesWritable,KeyValue> mos;

        /**
         * One-time setup on the first reduce call, detected by mos still being null: reads the
         * delete option, fixes currTime and creates the MultipleOutputs.
         */
        private void init(String prefix,byte[] actualRowKey,Context context) throws IOException {
            if (mos==null) {
                delOldHostInfo = context.getConfiguration()
                        .getBoolean("welbevik.loader.delete.old.host.info", false);
                currTime = System.currentTimeMillis()-1;
                mos = new MultipleOutputs<ImmutableBytesWritable, KeyValue>(context);
            }
        }

        /**
         * Adds a DeleteFamily marker for the taghost family only when the option is on and the row
         * is a taghost row. Putting it into the TreeSet rather than writing it directly places it
         * in KeyValue order among the row's new cells; it masks cells of that family stamped at or
         * before currTime.
         */
        private void delOldHostInfo(String prefix,byte[] rowKey,TreeSet<KeyValue> map)
                throws IOException, InterruptedException {
            if (delOldHostInfo && prefix.equals(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX)) {
                // delete old host info
                KeyValue deleteKv = new KeyValue(rowKey,
                        WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT,
                        null,//使用此时间，保证删除不会影响后面正常新增的数据
                        currTime,
                        KeyValue.Type.DeleteFamily);
                map.add(deleteKv);
            }
        }

        /**
         * Decodes each qualifier of the tagzone family as an int position and adds it to the
         * bitmap; a Put without that family adds nothing. The bitmap is created on the first
         * position, so null means none seen for the current key, and a repeated position is stored
         * once.
         */
        private void parseDynamicTag(Put put) throws IOException {
            List<Cell> cells = put.getFamilyCellMap().get(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT);
            if(cells==null || cells.isEmpty())
                return;
            for(Cell cell : cells){
                int position = Bytes.toInt(CellUtil.cloneQualifier(cell));
                System.out.println(Bytes.toString(put.getRow())+"="+position);
                if(dynamicBitmap==null){
                    dynamicBitmap = new RoaringBitmap();
                }
                dynamicBitmap.add(position);
            }
        }

        /**
         * Writes nothing when no positions were collected, which is always so for taghost keys.
         * Otherwise it writes a DeleteFamily at currTime that clears the row's old family content,
         * then the encoded bitmap under TAGZONE_QUALIFIER; the delete goes first because its empty
         * qualifier sorts before any named qualifier. Resetting the bitmap keeps the next key from
         * inheriting these positions.
         */
        private void writeDynamicBitmap(Context context,byte[] actualRowKey)
                throws IOException, InterruptedException {
            if(dynamicBitmap!=null){
                ImmutableBytesWritable bitmapRow = new ImmutableBytesWritable(actualRowKey);

                KeyValue deleteKv = new KeyValue(actualRowKey,
                        WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                        null,//使用此时间，保证删除不会影响后面正常新增的数据
                        currTime,
                        KeyValue.Type.DeleteFamily);

                mos.write(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX,bitmapRow, deleteKv);

                KeyValue kv = new KeyValue(actualRowKey,
                        WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,
                        WelbevikConstants.TAGZONE_QUALIFIER,
                        Utils.encodeBitmap(dynamicBitmap));
                mos.write(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX,bitmapRow, kv);
                dynamicBitmap = null;
            }

        }

        /**
         * Each key is a prefix followed by the real row key; the prefix decides whether the Puts
         * become taghost cells written as they are or tagzone positions merged into one bitmap.
         */
        @Override
        protected void reduce(ImmutableBytesWritable row, Iterable<Put> puts,
                              Context context)
                throws java.io.IOException, InterruptedException {

            // distinguish IDs or tag mapping
            byte[] actualRowKey = Bytes.copy(row.get(),
                    WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length,
                    row.get().length-WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);
            // Both the prefix and the real key are cut at the taghost prefix length, so tagzone
            // keys split correctly only while both prefixes have that length. Example: with a
            // 3-byte prefix, an 8-byte key gives prefix bytes 0-2 and real key bytes 3-7.
            String prefix = Bytes.toString(row.get(), 0, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length);

            init(prefix,actualRowKey,context);

            // Heap bytes of taghost cells buffered before a batch is written; defaults to 1 GiB.
            long threshold = context.getConfiguration().getLong(
                    "putsortreducer.row.threshold", 1024L * 1024 * 1024);
            // although reduce() is called per-row, handle pathological case

            Iterator<Put> iter = puts.iterator();
            // Each pass either drains one taghost batch or consumes exactly one tagzone Put.
            while (iter.hasNext()) {

                // only for welbevik
                if(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX.equals(prefix)) {
                    // KeyValue.COMPARATOR puts cells in HFile order, and the set keeps only the
                    // first of cells with equal keys (same row, family, qualifier, timestamp and
                    // type).
                    TreeSet<KeyValue> map = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
                    long curSize = 0;
                    // stop at the end or the RAM threshold
                    while (iter.hasNext() && curSize < threshold) {
                        // The size check runs only between Puts, so a batch can overshoot the
                        // threshold by the cells of the last Put read.
                        Put p = iter.next();
                        for (List<Cell> cells : p.getFamilyCellMap().values()) {
                            for (Cell cell : cells) {
                                KeyValue kv = KeyValueUtil.ensureKeyValue(cell);
                                map.add(kv);
                                curSize += kv.heapSize();
                            }
                        }
                    }
                    // only for welbevik update
                    // 决定更新或覆盖时都将标签输出
                    delOldHostInfo(prefix,actualRowKey,map);
                    context.setStatus("Read " + map.size() + " entries of " + map.getClass()
                            + "(" + curSize + ")");

                    // Progress status is refreshed every 100 cells written.
                    int index = 0;
                    ImmutableBytesWritable rowKey = new ImmutableBytesWritable(actualRowKey);
                    for (KeyValue kv : map) {
                        mos.write(prefix, rowKey, kv);
                        if (++index % 100 == 0)
                            context.setStatus("Wrote " + index);
                    }

                    // if we have more entries to process
                    if (iter.hasNext()) {
                        // force flush because we cannot guarantee intra-row sorted order
                        mos.write(prefix,null, null);
                    }
                }else if(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX.equals(prefix)){
                    // Positions are only gathered here; the bitmap for the whole key is written
                    // after the loop.
                    Put p = iter.next();
                    parseDynamicTag(p);
                }
            }
            // Runs for every key, but only tagzone keys with collected positions produce output.
            writeDynamicBitmap(context,actualRowKey);

        }

        /**
         * Closing the MultipleOutputs closes the writers of both named outputs; mos stays null
         * when this task received no keys.
         */
        protected void cleanup(Context context)
                throws IOException, InterruptedException{
            if(mos!=null){
                mos.close();
            }
        }

    }

    /**
     * Builds the job without submitting it, from args of group name, input directory and output
     * directory; the tagzone table name is derived from the group name. Order matters:
     * configureIncrementalLoad sets HFile output, a sort reducer, a total-order partitioner and
     * one reducer per region, and the calls after it replace the reducer count, partitioner,
     * output format and reducer class with this job's own.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException {

        final String tagHostGroupName = args[0];
        final String inputDir = args[1];
        final String outputDir = args[2];
        final String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);

        conf.set(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME,tagHostGroupName);
        conf.set(WELBEVIK_BUILDER_TAGZONE_TABLENAME,tagZoneTable);

        // Ships the parser class's jar with the job, and fails at submission if the parser option
        // is empty, unknown or of the wrong type.
        addExtendJar(conf);

        Job job = Job.getInstance(conf, NAME+"_"+tagHostGroupName);
        job.setJarByClass(WelbevikDynamicTagMapper.class);
        // Input
        FileInputFormat.setInputPaths(job, inputDir);
        job.setInputFormatClass(TextInputFormat.class);

        job.setMapperClass(WelbevikDynamicTagMapper.class);

        // map output
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Put.class);

        // reduce output
        try (Connection connection = ConnectionFactory.createConnection(conf);
             HTable table = (HTable) connection.getTable(TableName.valueOf(tagZoneTable))) {
            HFileOutputFormat2.configureIncrementalLoad(job,table,table.getRegionLocator());
        }

        try (Connection conn = ConnectionFactory.createConnection(conf)) {
            List<ImmutableBytesWritable> splitPoints
                    = Utils.getCombineStartKeys(conn,tagHostGroupName, tagZoneTable);
            // One reduce task per combined start key, with the partitioner built on those same
            // keys.
            job.setNumReduceTasks(splitPoints.size());
            HFileOutputFormatPorxy.configurePartitioner(job,splitPoints);
        }
        // multi output table
        job.setOutputFormatClass(MultiTableOutputFormat.class);
        // The named outputs are registered under the two prefix strings, the same names the
        // reducer passes to mos.write and the loader matches against subdirectory names.
        MultipleOutputs.addNamedOutput(job,WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, MultiTableOutputFormat.class,
                ImmutableBytesWritable.class, KeyValue.class);
        MultipleOutputs.addNamedOutput(job,WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, MultiTableOutputFormat.class,
                ImmutableBytesWritable.class, KeyValue.class);
        job.setReducerClass(WelbevikDynamicTagReducer.class);
        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);

        return job;
    }

    /**
     * Get user-defined data parser class.
     *
     * @param conf the job configuration
     */
    private static Class<?> getDataParserClass(Configuration conf) throws IOException {
        // Falls back to a default class name; an empty name, a class that cannot be found, and a
        // class that is not a WelbevikDataParser each raise an IOException. Used both by the
        // driver and by every mapper's setup.
        String parserClassName = conf.get("welbevik.loader.data.parser.class",
                Configurations.DefaultValues.WELBEVIK_LOADER_DATA_PARSER_CLASS);

        if(StringUtils.isEmpty(parserClassName)){
            throw new IOException("Can't be null or empty in option : "
                    + "welbevik.loader.data.parser.class");
        }

        Class<?> clazz = null;
        try {
            clazz = Class.forName(parserClassName);
        } catch (ClassNotFoundException e) {
            throw new IOException("Can't find user-defined data parser class.", e);
        }

        if (!WelbevikDataParser.class.isAssignableFrom(clazz)) {
            throw new IOException("Value in option welbevik.loader.data.parser.class must be a subclass of "
                    + WelbevikDataParser.class.getName() + ". Currently it's "
                    + clazz.getName());
        }
        LOG.info("The data parser class is " + parserClassName);
        return clazz;
    }

    private static void addExtendJar(final Configuration conf) throws IOException {

        // Add extend jar file, that is defined by users.
        TableMapReduceUtil.addDependencyJars(conf, getDataParserClass(conf));
    }
    /*
     * @param errorMessage Can attach a message when error occurs.
     */
    private static void printUsage(final String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }


    /**
     * Print usage
     */
    private static void printUsage() {
        System.err
                .println("Usage: WelbevikDynamicTagLoader [options]" +
                		"<TagHostGroupName> <InputDir> <OutputDir> ");

    }

    /**
     * Main entry point.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static boolean doMain(String[] args) throws Exception {
        // Generic Hadoop options are applied to conf; at least three remaining arguments are
        // required, and with fewer it prints usage and ends the JVM instead of returning.
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length < 3) {
            printUsage("Wrong number of parameters: " + otherArgs.length);
            System.exit(-1);
        }
        Job job = createSubmittableJob(conf, otherArgs);
        if (job == null) return false;
        // Blocks until the job finishes, printing progress, and returns true only if it succeeded.
        return job.waitForCompletion(true);
    }

    /**
     * Main entry point.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        // Exit status is 0 on success and 1 on failure.
        boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }
}
