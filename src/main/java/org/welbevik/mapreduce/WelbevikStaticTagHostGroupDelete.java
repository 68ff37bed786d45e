/*
 * Builds HFiles of HBase delete markers that remove the columns of a static tag, or one tag value,
 * from the host rows that carry it. The driver checks that the delete element matches existing
 * tags, stores the table names and the element in the job Configuration, and sets up a MapReduce
 * job over the tag zone table. Each map task queries its region for hosts matching the tag
 * condition, turns the returned internal IDs into tag host row keys, and emits one DeleteColumn
 * cell per host row and tag column. The reducer sorts and de-duplicates each row's cells into the
 * output directory. WelbevikStaticTagDelete calls doMain and then bulk-loads the result.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.GenericOptionsParser;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.Utils;
import org.welbevik.ipc.WelbevikClient;
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

public class WelbevikStaticTagHostGroupDelete {

  /**
   * Uses the WelbevikStaticTagDelete logger name, so this class logs under that class's category.
   */
  private static final Log LOG = LogFactory.getLog(WelbevikStaticTagDelete.class.getName());

  private static final String NAME = "WelbevikStaticTagHostGroupDelete";
  /**
   * Configuration keys that carry the driver's table names and delete element to every map task.
   */
  private static final String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik.builder.tagzone.tablename";
  private static final String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME =
      "welbevik.builder.taghostgroup.tablename";
  private static final String WELBEVIK_BUILDER_DELETE_TAG_INFO = "welbevik.builder.delete.tag.info";
  /**
   * Not set by this class; a value supplied in the job configuration caps the query result per
   * region, otherwise Integer.MAX_VALUE is used.
   */
  private static final String WELBEVIK_QUERY_LIMIT_SIZE_PER_REGION = "welbevik.query.limit.size.per.region";
  private static final String TAG_QUERY_JOIN_OR = " OR ";
  private static final String QUERY_CONDITION_INIT = "";

  private static final int TAG_HOST_GROUP_ARGS_INDEX = 0;
  private static final int DELETE_TAG_INFO_ARGS_INDEX = 1;
  private static final int DELETE_HFILE_OUTPUT_DIR_ARGS_INDEX = 2;

  /**
   * Delete static-tag-value items in hostgroup
   */
  public static class DeleteHostGroupTagMapper extends TableMapper<ImmutableBytesWritable, KeyValue> {

    /**
     * Qualifiers to delete in every matched host row, filled from the query condition when the
     * task's single map call runs.
     */
    private List<byte[]> deleteColumns = new ArrayList<>();
    private Connection connection;
    private String tagHostGroup;
    private String tagZoneName;
    private String tagSourceName;
    private TagSourceScanner scanner;
    private RegionLocator regionLocator = null;
    private int queryLimitSize;
    /**
     * Static, so it is shared by every mapper instance in the same JVM; each setup overwrites it.
     */
    private static String deleteTagInfo;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      // The per-task connection opened here is closed in cleanup; the tag source name is read from
      // the tag zone descriptor, as in the driver.
      connection = ConnectionFactory.createConnection(context.getConfiguration());
      tagHostGroup = context.getConfiguration().get(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME);
      tagZoneName = context.getConfiguration().get(WELBEVIK_BUILDER_TAGZONE_TABLENAME);
      tagSourceName = getTagSourceName(connection, tagZoneName);
      scanner = new TagSourceScanner(connection, tagSourceName);
      regionLocator = connection.getRegionLocator(TableName.valueOf(tagZoneName));
      deleteTagInfo = context.getConfiguration().get(WELBEVIK_BUILDER_DELETE_TAG_INFO);
      queryLimitSize = context.getConfiguration().getInt(WELBEVIK_QUERY_LIMIT_SIZE_PER_REGION, Integer.MAX_VALUE);
    }

    @Override
    public void map(ImmutableBytesWritable row, Result value, Context context)
        throws IOException, InterruptedException {
      generateTagHostDelete(row.get(), context);
    }

    /**
     * Unlike the default loop, map runs at most once, for the first row of the split. That row
     * only locates its region, and a single query covers the whole region. An empty split emits
     * nothing.
     */
    @Override
    public void run(Context context) throws IOException, InterruptedException {
      setup(context);
      try {
        if (context.nextKeyValue()) {
          map(context.getCurrentKey(), context.getCurrentValue(), context);
        }
      } finally {
        cleanup(context);
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      if (regionLocator != null) {
        regionLocator.close();
      }
      if (connection != null) {
        connection.close();
      }
      super.cleanup(context);
    }

    private void generateTagHostDelete(byte[] startRowkey, Context context) throws IOException {
      List<Tag> tags = scanner.scan();
      String queryCondition = queryTagAllValueCondition(tags, deleteTagInfo);
      setDeleteColumns(queryCondition);

      // Looks up the region that holds the split's first row and passes that region's start key as
      // both key arguments of the query.
      HRegionLocation hRegionLocation = regionLocator.getRegionLocation(startRowkey);
      byte[] startKey = hRegionLocation.getRegionInfo().getStartKey();
      WelbevikClient client = new WelbevikClient(connection, TableName.valueOf(tagZoneName));
      QueryRequest.Builder builder = new QueryRequest.Builder();
      builder.setCondition(queryCondition);
      builder.setLimit(queryLimitSize);

      try {
        QueryResult result = client.query(builder.build(), startKey, startKey);
        if (0 == result.getCount()) {
          return;
        }
        // Converts the internal IDs returned by the query into tag host row keys.
        List<byte[]> deleteTagHostRowkeys = client.listTagHosts(result.listInternalIDs());
        for (byte[] deleteTagHostRowkey : deleteTagHostRowkeys) {
          for (byte[] deleteColumn : deleteColumns) {
            // One DeleteColumn cell per host row and qualifier in the base family; with timestamp
            // Long.MAX_VALUE it covers every version of that column once loaded. E.g. 2 hosts and
            // 3 qualifiers give 6 cells.
            KeyValue keyValue = new KeyValue(deleteTagHostRowkey,
                WelbevikConstants.TAGHOST_BASE_FAMILY_BT, deleteColumn, Long.MAX_VALUE,
                KeyValue.Type.DeleteColumn);
            context.write(new ImmutableBytesWritable(deleteTagHostRowkey), keyValue);
          }
        }
      } catch (Throwable throwable) {
        throw new IOException("Get tagHostId to delete error! ", throwable);
      }
    }

    private void setDeleteColumns(String queryCondition) {
      // Splits on the whole " OR " string, so "a OR b" yields the two qualifiers a and b.
      for (String deleteColumn : StringUtils.splitByWholeSeparator(queryCondition, TAG_QUERY_JOIN_OR)) {
        deleteColumns.add(Bytes.toBytes(deleteColumn));
      }
    }
  }

  static class DeleteHostGroupTagReducer
      extends Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {

    @Override protected void reduce(ImmutableBytesWritable key, Iterable<KeyValue> values,
        Context context) throws IOException, InterruptedException {

      // KeyValue.COMPARATOR gives the order HFiles need, and cells that compare equal are kept
      // once. So if two mappers emit the same host row and qualifier, one cell is written.
      TreeSet<KeyValue> map = new TreeSet<>(KeyValue.COMPARATOR);

      for (KeyValue keyValue : values) {
        map.add(keyValue);
      }
      for (KeyValue keyValue : map) {
        context.write(key, keyValue);
      }
    }
  }

  /**
   * Get _TAG_SOURCE_ of the tagZone
   */
  private static String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
    try (Admin admin = conn.getAdmin()){
      HTableDescriptor tableDescriptor =
          admin.getTableDescriptor(TableName.valueOf(tagZoneName));
      return tableDescriptor.getValue(WelbevikConstants.TAG_SOURCE);
    }
  }

  /**
   * Joins the values of the matching tag map, so values a and b give "a OR b OR ", and cuts at the
   * last separator to "a OR b". This needs at least one match: with none, lastIndexOf gives -1 and
   * substring throws. doMain checks for an empty map before starting the job.
   */
  private static String queryTagAllValueCondition(List<Tag> tags, String tagInfo)
      throws IOException {
    String queryCondition = QUERY_CONDITION_INIT;
    Map<Integer, String> tagInfoMap = Utils.getTagInfoMap(tags, tagInfo);
    for (String tagNameAndValue : tagInfoMap.values()) {
      queryCondition += tagNameAndValue + TAG_QUERY_JOIN_OR;
    }
    queryCondition = queryCondition.substring(0, queryCondition.lastIndexOf(TAG_QUERY_JOIN_OR));
    return queryCondition;
  }

  /**
   * Set MR parameters
   */
  private static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {

    String tagHostGroupTable = args[TAG_HOST_GROUP_ARGS_INDEX];
    String deleteElement = args[DELETE_TAG_INFO_ARGS_INDEX];
    String hfileOutputDir = args[DELETE_HFILE_OUTPUT_DIR_ARGS_INDEX];
    String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
    // Stored in the job Configuration so each map task can read them in setup.
    conf.set(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupTable);
    conf.set(WELBEVIK_BUILDER_TAGZONE_TABLENAME, tagZoneTable);
    conf.set(WELBEVIK_BUILDER_DELETE_TAG_INFO, deleteElement);
    addExtendJar(conf);

    Job job = new Job(conf, NAME + "_" + tagHostGroupTable);
    job.setJarByClass(WelbevikStaticTagDelete.class);

    Scan scan = new Scan();
    // Fetches 10 rows per scanner round trip and keeps the scan out of the block cache.
    scan.setCaching(10);
    scan.setCacheBlocks(false);

    TableMapReduceUtil.initTableMapperJob(tagZoneTable, scan, DeleteHostGroupTagMapper.class, null,
        null, job);

    try (Connection connection = ConnectionFactory.createConnection(conf)) {
      try (HTable t = (HTable) connection.getTable(TableName.valueOf(tagZoneTable))) {
        // Sets up HFile output for the tag zone table's region layout, including partitioning and
        // the reducer count; the output format and reducer set below replace the ones this call
        // chose.
        HFileOutputFormat2.configureIncrementalLoad(job, t, t.getRegionLocator());
      }
    }

    job.setOutputFormatClass(MultiTableOutputFormat.class);
    MultipleOutputs.addNamedOutput(job, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, MultiTableOutputFormat.class,
        ImmutableBytesWritable.class, KeyValue.class);

    job.setReducerClass(DeleteHostGroupTagReducer.class);
    Path outputPath = new Path(hfileOutputDir);
    // WelbevikStaticTagDelete looks for the HFiles under this directory plus /part.
    FileOutputFormat.setOutputPath(job, outputPath);
    return job;
  }

  private static void addExtendJar(Configuration conf) throws IOException {
    // Adds the jar holding the class named by welbevik.loader.data.parser.class
    // (WelbevikStaticTagDelete by default) to the job's jars.
    TableMapReduceUtil.addDependencyJars(conf, getRelativeClass(conf));
  }

  private static Class<?> getRelativeClass(Configuration conf) throws IOException {
    String className =
        conf.get("welbevik.loader.data.parser.class", WelbevikStaticTagDelete.class.getName());
    // Only an explicitly empty setting reaches this check, because an unset key falls back to the
    // default class name.
    if (StringUtils.isEmpty(className)) {
      throw new IOException("Can't be null or empty in option : " + WelbevikStaticTagDelete.class.getName());
    }
    Class<?> clazz = null;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new IOException("Can't find user-defined class.", e);
    }
    LOG.info("The relative class is " + className);
    return clazz;
  }

  private static void printUsage(String errorMessage) {
    System.err.println("ERROR: " + errorMessage);
    printUsage();
  }

  private static void printUsage() {
    System.err.println(
        "Usage: WelbevikStaticTagHostGroupDelete [options] <TagHostGroupName>"
            + " <DeleteTagName/DeleteTagName:TagValue> <OutputDir>");
  }

  private static Map<Integer, String> getTagInfoMap(Configuration configuration,
      String tagHostGroupTable, String deleteElement)
      throws IOException {
    String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
    // Opens its own short-lived connection, which the finally block closes whatever happens.
    Connection connection = ConnectionFactory.createConnection(configuration);
    try {
      String tagSourceTable = getTagSourceName(connection, tagZoneTable);
      TagSourceScanner scanner = new TagSourceScanner(connection, tagSourceTable);
      List<Tag> tags = scanner.scan();
      return Utils.getTagInfoMap(tags, deleteElement);
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  public static boolean doMain(String[] args)
      throws IOException, InterruptedException, ClassNotFoundException {
    LOG.info("Delete static tag hostGroup");
    Configuration conf = HBaseConfiguration.create();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length < 3) {
      printUsage("Wrong number of parameters: " + otherArgs.length);
      return false;
    }

    String tagHostGroupTable = otherArgs[TAG_HOST_GROUP_ARGS_INDEX];
    String deleteElement = otherArgs[DELETE_TAG_INFO_ARGS_INDEX];
    // Validates the delete element before any job is built; this also keeps the mappers' condition
    // non-empty as long as the tags do not change before the mappers run.
    Map<Integer, String> deleteInfoMap =
        getTagInfoMap(conf, tagHostGroupTable, deleteElement);
    if (deleteInfoMap.size() == 0) {
      printUsage("The <DeleteTagName/DeleteTagName:TagValue>: " + deleteElement
          + " isn't existed! Please check <DeleteTagName/DeleteTagName:TagValue>!");
      return false;
    }
    // Passes otherArgs, so the job sees only the positional arguments; the Hadoop options are
    // already applied to conf.
    Job job = createSubmittableJob(conf, otherArgs);
    if (job == null) {
      printUsage("Create HostGroupDelete MR job for tagHostGroup:" + tagHostGroupTable + "failed!");
      return false;
    }

    boolean success = job.waitForCompletion(true);
    if (!success) {
      printUsage(
          "Run HostGroupDelete MR job for tagHostGroup:" + tagHostGroupTable + " failed!");
      return false;
    }
    return true;
  }

  public static void main(String[] args) throws Exception {
    boolean success = doMain(args);
    System.exit(success ? 0 : 1);
  }
}
