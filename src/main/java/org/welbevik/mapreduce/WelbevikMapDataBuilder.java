/*
 * Builds, in one MapReduce pass over a tag host group table, per-region HFiles that map row
 * positions to row keys, plus one serialized RoaringBitmap per tag. The mapper turns each row's
 * tag-host cells into a comma-joined list of numeric tag ids, looked up in a map loaded from the
 * tag source table. HFileOutputFormat2 splits the rows by region. Each reducer numbers its rows
 * from 1, writes a position-to-row-key cell for each row, and adds the position to the bitmap of
 * every tag on that row. The bitmaps are written under a ".tmp" checkpoint directory, which main
 * renames into place only after the job succeeds.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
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
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.common.Utils;
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

public class WelbevikMapDataBuilder {

	private final static Log LOG = LogFactory.getLog(WelbevikMapDataBuilder.class);
	private static final String NAME = "WelbevikMapDataBuilder";
	private static final String WELBEVIK_BUILDER_HOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";
	private static final String WELBEVIK_BUILDMAPFILE_SOURCE_TABLENAME = "welbevik.buildmapfile.tagsource.tablename";
	private static final String WELBEVIK_BUILDER_BMFILE_DIR = "welbevik.builder.bmfile.dir";

	/**
	 * Set by createSubmittableJob in the submitting JVM and read by main afterwards to rename the
	 * temporary bitmap directory, so createSubmittableJob must run first; tasks read the same path
	 * from the configuration instead.
	 */
	private static Path checkPointDir = null;

	static class WelbevikMapDataMapper extends TableMapper<ImmutableBytesWritable, Put> {
		/**
		 * Loaded once per map task in setup and read by every map call.
		 */
		private Map<String, Tag> tagIds = null;

		@SuppressWarnings("rawtypes")
		@Override
		protected void setup(Mapper.Context context) throws IOException, InterruptedException {
			// The connection is needed only while the scanner reads the tag source table, so it is
			// closed before any map call runs.
			try (Connection connection = ConnectionFactory.createConnection(context.getConfiguration())) {
				String tagSourceName = context.getConfiguration().get(WELBEVIK_BUILDMAPFILE_SOURCE_TABLENAME);
				TagSourceScanner scanner = new TagSourceScanner(connection, tagSourceName);
				tagIds = scanner.scanAsMap();
			}
			super.setup(context);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void map(ImmutableBytesWritable row, Result values, Context context)
				throws IOException, InterruptedException {

			NavigableMap<byte[], byte[]> familyMap = values.getFamilyMap(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);

			List<Integer> ids = new ArrayList<Integer>();
			// Each column's qualifier and value are looked up as strings, and unknown pairs (-1)
			// are dropped. A row whose tags resolve to 3 and 7 gives "3,7"; a row with no known
			// tags still emits a Put, with an empty value.
			for (Map.Entry<byte[], byte[]> entry : familyMap.entrySet()) {
				int tagId = Utils.getTagId(tagIds, Bytes.toString(entry.getKey()), Bytes.toString(entry.getValue()));
				if (tagId == -1) { // no such tag
					continue;
				}
				ids.add(tagId);
			}
			String value = StringUtils.join(ids, ',');
			Put put = new Put(values.getRow());
			put.addColumn(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER, Bytes.toBytes(value));
			// The key stays the source row key so that the partitioner set by HFileOutputFormat2
			// sends it to the reducer for the region that holds it.
			context.write(row, put);
		}

	}

	static class WelbevikMapDataReducer
			extends Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {

		/**
		 * Positions are local to one reducer. Keys arrive sorted, so the first row gets 1, the
		 * next 2, and so on, in row-key order.
		 */
		private AtomicInteger bitmapIndex = new AtomicInteger(1); // start with 1
		/**
		 * Maps each tag id to the positions of the rows that carry it; the bitmaps are kept in
		 * memory until cleanup writes them.
		 */
		private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();
		/**
		 * Names the bitmap subdirectory; it stays null until the first reduce call, so cleanup
		 * reads null as no rows.
		 */
		private String partitionId = null;
		private byte[] regionStartKey = null;

		/**
		 * Runs its lookup on the first row only and takes that row's region for every later row of
		 * this reducer. The first region has an empty start key, so TAGZONE_FIRST_REGION_PREFIX is
		 * used in its place.
		 */
		private void init(ImmutableBytesWritable row, Reducer.Context context) throws IOException {

			if (partitionId == null) {
				Configuration conf = context.getConfiguration();
				String tableName = conf.get(WELBEVIK_BUILDER_HOSTGROUP_TABLENAME);
				try (Connection conn = ConnectionFactory.createConnection(conf);
						RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tableName + "_TAGZONE"))) {
					HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
					if (regionLocation == null) {
						throw new IOException("Can't get region info in table " + tableName + " with rowkey="
								+ Bytes.toString(row.get()));
					}
					partitionId = regionLocation.getRegionInfo().getEncodedName();

					byte[] startKey = regionLocation.getRegionInfo().getStartKey();
					if (startKey == null || startKey.length == 0) {
						regionStartKey = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
					} else {
						regionStartKey = startKey;
					}
				}
			}
		}

		/**
		 * Creates a tag's bitmap on first use; adding a position that is already present leaves
		 * the bitmap unchanged.
		 */
		private void addToBitmap(int position, int tagId) throws IOException {
			RoaringBitmap bitmap = bitmaps.get(tagId);
			if (bitmap == null) {
				bitmap = new RoaringBitmap();
				bitmaps.put(tagId, bitmap);
			}
			bitmap.add(position);
		}

		@Override
		protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations, Context context)
				throws IOException, InterruptedException {

			init(row, context);

			// The position is taken before the empty checks, so a row that returns early still
			// uses up a number and leaves a gap in the sequence.
			int currentIndex = bitmapIndex.getAndAdd(1);

			Iterator<Mutation> iter = mutations.iterator();
			// Only the first mutation is read, because the mapper emits one Put per source row
			// key.
			Put put = (Put) iter.next(); // exactly one per row
			if (put == null) {
				return;
			}

			List<Cell> cells = put.get(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER);
			if (cells == null || cells.isEmpty()) {
				return;
			}
			String tagIdStr = Bytes.toString(CellUtil.cloneValue(cells.get(0)));
			// Empty tokens are dropped, so an empty list adds nothing to any bitmap, but the
			// position row below is still written.
			String[] tagIds = StringUtils.split(tagIdStr, ',');
			for (String tagId : tagIds) {
				addToBitmap(currentIndex, Integer.parseInt(tagId));
			}

			// For example, the fifth row in a region starting at key K gets a row key encoded from
			// K and 5, with the original row key as its value. This lets a bitmap position be
			// mapped back to a host row.
			byte[] newRowKey = WelbevikRowKeys.encodeRowKeyOfPos2ID(regionStartKey, currentIndex);
			KeyValue kv = new KeyValue(newRowKey, WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER, row.get());
			context.write(new ImmutableBytesWritable(newRowKey), kv);
		}

		@Override
		protected void cleanup(Reducer.Context context) throws IOException, InterruptedException {
			// no rows reached this reducer, so there is no partition and nothing to write
			if (partitionId == null) {
				return;
			}
			// write one bitmap file per tag into the temporary checkpoint dir
			Configuration conf = context.getConfiguration();
			// Each tag's bitmap goes to <bmfile dir>.tmp/<encoded region name>/<tag id>. Regions
			// have distinct encoded names, so reducers never write the same file. The ".tmp"
			// suffix must match getTmpDir, which main renames.
			try (FileSystem fs = FileSystem.newInstance(conf)) {
				String checkPointDir = conf.get(WELBEVIK_BUILDER_BMFILE_DIR);

				Path tmpPartitionIdPath = new Path(checkPointDir + ".tmp", partitionId);

				for (Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet()) {
					Path bmFilePath = new Path(tmpPartitionIdPath, String.valueOf(entry.getKey()));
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

	/**
	 * Takes args as tag source table, tag host group table and output directory. The table names
	 * are stored in the configuration for the tasks. The checkpoint directory is the data root
	 * (default "/welbevik"), then the host group, then the current time in milliseconds.
	 */
	public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {

		String tagHostGroupName = args[1];
		String outputDir = args[2];
		conf.set(WELBEVIK_BUILDER_HOSTGROUP_TABLENAME, tagHostGroupName);
		conf.set(WELBEVIK_BUILDMAPFILE_SOURCE_TABLENAME, args[0]);

		checkPointDir = new Path(new Path(conf.get("welbevik.data.root", "/welbevik"), tagHostGroupName),
				String.valueOf(System.currentTimeMillis()));

		conf.set(WELBEVIK_BUILDER_BMFILE_DIR, checkPointDir.toString());

		Job job = new Job(conf, NAME + "_" + tagHostGroupName);
		job.setJarByClass(WelbevikMapDataBuilder.class);

		Scan scan = new Scan();
		scan.setCacheBlocks(false); // keep a full table scan from filling the RegionServer block cache
		// Only the tag-host family is scanned, since map reads nothing else.
		scan.addFamily(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);

		TableMapReduceUtil.initTableMapperJob(tagHostGroupName, scan, WelbevikMapDataMapper.class,
				ImmutableBytesWritable.class, Put.class, job);

		Path outputDirPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputDirPath);

		String partitionTable = HBaseUtils.getTagZoneTableName(tagHostGroupName);

		// we can directly output here,as the reduce number are the same as regions
		try (HTable table = new HTable(conf, TableName.valueOf(partitionTable))) {
			// configureIncrementalLoad sets the partitioner, the reducer count and a reducer
			// chosen for Put values. The custom reducer must therefore be set afterwards, or it
			// would be replaced.
			HFileOutputFormat2.configureIncrementalLoad(job, table);
		}

		// override the reducer here
		job.setReducerClass(WelbevikMapDataReducer.class);

		return job;
	}

	private static Path getTmpDir(Path path) {
		return new Path(path.toString() + ".tmp");
	}

	private static void printUsage(String errorMessage) {
		System.err.println("ERROR: " + errorMessage);
		printUsage();
	}

	private static void printUsage() {
		System.err.println("Usage: BuildBitMapFile [options] <TagSourceName> <TagHostGroupName> <OutputDir> ");
		System.err.println(
				"For performance consider the following options:\n" + "-Dhbase.client.scanner.caching=100\n"
						+ "-Dmapreduce.map.speculative=false");
	}

	public static void main(String[] args) throws Exception {

		Configuration conf = HBaseConfiguration.create();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// GenericOptionsParser has already removed the -D and other generic options, so only the
		// three positional arguments are counted.
		if (otherArgs.length < 3) {
			printUsage("Wrong number of parameters: " + otherArgs.length);
			System.exit(-1);
		}
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null) {
			System.exit(-1);
		}
		FileSystem fs = FileSystem.newInstance(conf);
		// Must come after createSubmittableJob, which sets checkPointDir.
		Path tmpCheckPointDir = getTmpDir(checkPointDir);
		boolean success = true;
		try {
			success = job.waitForCompletion(true);
			// The temporary directory exists only if some reducer received rows; the single rename
			// then publishes every region's bitmaps at once.
			if (success && fs.exists(tmpCheckPointDir)) {
				success = fs.rename(tmpCheckPointDir, checkPointDir);
				if (!success) {
					LOG.error("Failed to move the bitmap files from " + tmpCheckPointDir + " to " + checkPointDir);
				}
			}
		} finally {
			// Runs whether or not the job or the rename succeeded. After a successful rename the
			// temporary path is gone; otherwise this removes the partial bitmap files.
			fs.delete(tmpCheckPointDir, true);
			fs.close();
		}
		System.exit(success ? 0 : 1);
	}
}
