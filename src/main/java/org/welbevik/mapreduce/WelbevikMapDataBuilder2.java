/*
 * Builds HFiles that map each row key of a tag host group table to its position within its region.
 * It uses the same one-based, per-reducer numbering in row-key order as WelbevikMapDataBuilder's
 * reducer. A FirstKeyOnlyFilter scan lets the mapper pass on only row keys, each as a Put with an
 * empty value. HFileOutputFormat2 splits them by region. Each reducer writes one cell per row,
 * keyed by the region start key and the original row key, with the position as its value.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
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
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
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
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.WelbevikRowKeys;

public class WelbevikMapDataBuilder2 {

	private final static Log LOG = LogFactory.getLog(WelbevikMapDataBuilder2.class);
	private static final String NAME = "TagramMapDataBuilder2";
	private static final String WELBEVIK_BUILDER_HOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";

	static class WelbevikMapDataMapper extends TableMapper<ImmutableBytesWritable, Put> {

		@SuppressWarnings("rawtypes")
		@Override
		public void map(ImmutableBytesWritable row, Result values, Mapper.Context context)
				throws IOException, InterruptedException {

			Put put = new Put(values.getRow());
			// The value is empty because the reducer uses only the key and never reads the
			// mutations.
			put.addColumn(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER, Bytes.toBytes(""));
			// the row key is located in the input
			context.write(row, put);
		}
	}

	static class WelbevikMapDataReducer
			extends Reducer<ImmutableBytesWritable, Mutation, ImmutableBytesWritable, KeyValue> {

		/**
		 * Starts at 1 in each reducer, so positions restart for every region.
		 */
		private AtomicInteger bitmapIndex = new AtomicInteger(1);
		private byte[] regionStartKey = null;

		/**
		 * Runs the region lookup on the first row only and keeps its start key for every later
		 * row. An empty start key, which the first region has, is replaced by
		 * TAGZONE_FIRST_REGION_PREFIX.
		 */
		private void checkRegionStartKey(ImmutableBytesWritable row, Reducer.Context context) throws IOException {
			if (regionStartKey == null) {
				Configuration conf = context.getConfiguration();
				String tableName = conf.get(WELBEVIK_BUILDER_HOSTGROUP_TABLENAME);
				try (Connection conn = ConnectionFactory.createConnection(conf);
						RegionLocator regionLocator = conn.getRegionLocator(TableName.valueOf(tableName + "_TAGZONE"))) {
					HRegionLocation regionLocation = regionLocator.getRegionLocation(row.get());
					if (regionLocation == null) {
						throw new IOException("Can't get region info in table " + tableName + " with rowkey="
								+ Bytes.toString(row.get()));
					}
					byte[] startKey = regionLocation.getRegionInfo().getStartKey();
					if (startKey == null || startKey.length == 0) {
						regionStartKey = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
					} else {
						regionStartKey = startKey;
					}
				}
			}
		}

		@Override
		protected void reduce(ImmutableBytesWritable row, Iterable<Mutation> mutations, Context context)
				throws IOException, InterruptedException {

			checkRegionStartKey(row, context);

			// The position is stored as Bytes.toBytes(int), a 4-byte big-endian value. For
			// example, the third row this reducer sees gets 3.
			byte[] newRowKey = WelbevikRowKeys.encodeRowKeyOfID2Pos(regionStartKey, row.get());
			KeyValue kv = new KeyValue(newRowKey, WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER,
					Bytes.toBytes(bitmapIndex.getAndAdd(1)));

			context.write(new ImmutableBytesWritable(newRowKey), kv);
		}

	}

	/**
	 * Takes args as tag host group table and output directory.
	 */
	public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {

		String tableName = args[0];
		String outputDir = args[1];

		conf.set(WELBEVIK_BUILDER_HOSTGROUP_TABLENAME, tableName);

		Job job = new Job(conf, NAME + "_" + tableName);
		job.setJarByClass(WelbevikMapDataBuilder2.class);

		Scan scan = new Scan();
		scan.setCacheBlocks(false); // keep a full table scan from filling the RegionServer block cache
		// Only the first cell of each row is returned, which is enough because the mapper uses
		// only the row key.
		scan.setFilter(new FirstKeyOnlyFilter());
		scan.addFamily(WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
		TableMapReduceUtil.initTableMapperJob(tableName, scan, WelbevikMapDataMapper.class,
				ImmutableBytesWritable.class, Put.class, job);

		Path outputDirPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputDirPath);

		String partitionTable = HBaseUtils.getTagZoneTableName(tableName);

		// we can directly output here,as the reduce number are the same as regions
		try (HTable table = new HTable(conf, TableName.valueOf(partitionTable))) {
			// This sets a reducer chosen for Put values, so the custom reducer has to be set after
			// this call.
			HFileOutputFormat2.configureIncrementalLoad(job, table);
		}

		// override the reducer here
		job.setReducerClass(WelbevikMapDataReducer.class);

		return job;
	}

	private static void printUsage(String errorMessage) {
		System.err.println("ERROR: " + errorMessage);
		printUsage();
	}

	private static void printUsage() {
		System.err.println("Usage: BuildBitMapPartitionData [options] <TagHostGroupName> <OutputDir> ");

		System.err.println(
				"For performance consider the following options:\n" + "-Dhbase.client.scanner.caching=100\n"
						+ "-Dmapreduce.map.speculative=false");
	}

	public static void main(String[] args) throws Exception {

		Configuration conf = HBaseConfiguration.create();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Only the two positional arguments left after GenericOptionsParser are counted.
		if (otherArgs.length < 2) {
			printUsage("Wrong number of parameters: " + otherArgs.length);
			System.exit(-1);
		}
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null) {
			System.exit(-1);
		}

		System.exit(job.waitForCompletion(true) ? 0 : 1);
	}
}
