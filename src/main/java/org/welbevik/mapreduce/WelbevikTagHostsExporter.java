/*
 * Builds a map-only MapReduce job that scans the tag-zone HBase table derived from a tag host
 * group name, then writes matching tag hosts as text lines under an output directory. The driver
 * methods parse generic Hadoop options, and createSubmittableJob copies the positional arguments
 * into configuration keys that the mapper reads back in setup. For each input split, the mapper
 * queries the region holding the split's first row through WelbevikClient with the configured
 * condition and resolves the matching internal IDs to tag hosts. A pluggable
 * WelbevikDataOutputFormat turns those tag hosts into lines. doMain waits for the job to finish,
 * while submitJob returns its ID right after submission.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.common.HBaseUtils;
import org.welbevik.ipc.WelbevikClient;

public class WelbevikTagHostsExporter {

	private static final Log LOG = LogFactory
			.getLog(WelbevikTagHostsExporter.class.getName());

	/**
	 * Name of this 'program'.
	 */
	private static final String NAME = "WelbevikTagHostsExporter";

	/**
	 * Configuration keys through which the driver hands values to the mapper; the per-region limit
	 * key is read by the mapper but never set here, so it can only come from -D options or a
	 * passed configuration.
	 */
	private final static String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";

	private final static String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik.builder.tagzone.tablename";

	private final static String WELBEVIK_QUERY_CONDITION = "welbevik.query.condition";

	private final static String WELBEVIK_QUERY_LIMIT_SIZE_PER_REGION = "welbevik.query.limit.size.per.region";

	private final static String WELBEVIK_DATA_EXPORT_FORMAT_CLASS = "welbevik.data.export.format.class";

	private final static String WELBEVIK_DATA_EXPORT_FORMAT_CLASS_ARGUMENT = "welbevik.data.export.format.class.argument";

	/**
	 * Positions within the arguments left after GenericOptionsParser; the first three are required
	 * and the fourth is optional.
	 */
	private static final int TAG_HOST_GROUP_ARGS_INDEX = 0;

	private static final int QUERY_CONDITION_ARGS_INDEX = 1;

	private static final int OUTPUT_DIR_ARGS_INDEX = 2;

	private static final int EXPORT_FORMAT_ARGUMENT_INDEX = 3;

	/**
	 * get the output format class
	 * 
	 * @param conf
	 * @return
	 * @throws IOException
	 */
	private static Class<?> getExportFormatClass(final Configuration conf)
			throws IOException {
		// Falls back to WelbevikDataOutputDefaultFormat when the key is unset; a key set to an
		// empty value reaches the IOException below instead.
		String exportFormatClass = conf.get(WELBEVIK_DATA_EXPORT_FORMAT_CLASS,
				WelbevikDataOutputDefaultFormat.class.getName());
		if (StringUtils.isEmpty(exportFormatClass)) {
			throw new IOException("Can't be null or empty in option : "
					+ WELBEVIK_DATA_EXPORT_FORMAT_CLASS);
		}
		Class<?> clazz = null;
		try {
			clazz = Class.forName(exportFormatClass);
		} catch (ClassNotFoundException e) {
			throw new IOException("Can't find user-defined export format class.",
					e);
		}
		// The mapper casts the instance it builds to WelbevikDataOutputFormat, so any other class
		// is rejected here rather than failing later in each task.
		if (!WelbevikDataOutputFormat.class.isAssignableFrom(clazz)) {
			throw new IOException("Value in option " + WELBEVIK_DATA_EXPORT_FORMAT_CLASS
					+ " must be a subclass of "
					+ WelbevikDataOutputFormat.class.getName() + ". Currently it's "
					+ clazz.getName());
		}
		LOG.info("The export format class is " + exportFormatClass);
		return clazz;
	}

	/**
	 * Sets up the actual job.
	 * 
	 * @param conf
	 *            The current configuration.
	 * @param args
	 *            The command line parameters.
	 * @return The newly created job.
	 * @throws IOException
	 *             When setting up the job fails.
	 */
	private static Job createSubmittableJob(final Configuration conf,
			final String[] args) throws IOException {
		// Callers check for at least three arguments before calling, so these reads cannot go out
		// of bounds.
		String tagHostGroupTable = args[TAG_HOST_GROUP_ARGS_INDEX];
		String queryCondition = args[QUERY_CONDITION_ARGS_INDEX];
		String outputDir = args[OUTPUT_DIR_ARGS_INDEX];
		// The tag zone table, derived from the group name, becomes the scanned input table and is
		// also queried by the mapper.
		String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
		// The optional fourth argument is later passed unchanged to formatOutput; when it is
		// absent, the mapper reads null.
		if (args.length > EXPORT_FORMAT_ARGUMENT_INDEX) {
			conf.set(WELBEVIK_DATA_EXPORT_FORMAT_CLASS_ARGUMENT,
					args[EXPORT_FORMAT_ARGUMENT_INDEX]);
		}
		conf.set(WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupTable);
		conf.set(WELBEVIK_BUILDER_TAGZONE_TABLENAME, tagZoneTable);
		conf.set(WELBEVIK_QUERY_CONDITION, queryCondition);
		// These settings and the dependency jar must be in conf before the Job is built, because
		// Job takes a copy of the configuration and later changes to conf would not reach the
		// tasks.
		addExtendJar(conf);
		Job job = new Job(conf, NAME + "_" + tagHostGroupTable);
		job.setJarByClass(WelbevikTagHostsExporter.class);
		Scan scan = new Scan();
		// The mapper consumes only the first row of each split, so each scanner fetch is kept to
		// 10 rows instead of pulling rows that are skipped.
		scan.setCaching(10);
		// no need blockcache when MapReduce job
		scan.setCacheBlocks(false);
		TableMapReduceUtil.initTableMapperJob(tagZoneTable, // input table
				scan, // Scan instance to control CF and attribute selection
				WelbevikTagHostsExporterMapper.class, // mapper class
				ImmutableBytesWritable.class, // mapper output key
				Text.class, // mapper output value
				job);
		// With no reducers, each mapper's writes go straight into files under outputDir, one file
		// per task.
		job.setNumReduceTasks(0);
		Path outputPath = new Path(outputDir);
		// set out put dir
		FileOutputFormat.setOutputPath(job, outputPath);
		return job;
	}

	/**
	 * add relative jar into job classpath
	 * 
	 * @param conf
	 * @throws IOException
	 */
	private static void addExtendJar(final Configuration conf) throws IOException {
		// Ships the jar holding the class named by welbevik.loader.data.parser.class with the job,
		// so tasks can load it.
		TableMapReduceUtil.addDependencyJars(conf,
				new Class<?>[] { getRelativeClass(conf) });
	}

	/**
	 * add relative class
	 * 
	 * @param conf
	 * @return
	 * @throws IOException
	 */
	private static Class<?> getRelativeClass(Configuration conf)
			throws IOException {
		// Defaults to this class, so the job's own jar is added when the key is unset; an
		// explicitly empty value is rejected below.
		String className = conf.get("welbevik.loader.data.parser.class",
				WelbevikTagHostsExporter.class.getName());
		if (StringUtils.isEmpty(className)) {
			throw new IOException("Can't be null or empty in option : "
					+ WelbevikTagHostsExporter.class.getName());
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

	/*
	 * @param errorMessage Can pass <code>null</code>.
	 */
	private static void printUsage(final String errorMessage) {
		// A null message prints as "ERROR: null" before the usage line.
		System.err.println("ERROR: " + errorMessage);
		printUsage();
	}

	/**
	 * Prints the usage.
	 */
	private static void printUsage() {
		System.err
				.println("Usage: WelbevikTagHostsExporter [options] "
						+ "<TagHostGroupName> <Query> <OutputDir> <ExportArgument>");
	}

	/**
	 * Runs the job and waits for it to complete.
	 * 
	 * @param args
	 *            The command line parameters.
	 * @throws IOException
	 *             When running the job fails.
	 */
	public static boolean doMain(final String[] args) throws IOException,
			InterruptedException, ClassNotFoundException {
		LOG.info("Export tagHosts");
		// A fresh HBase configuration; GenericOptionsParser applies options such as -D to it and
		// returns only the positional arguments.
		Configuration conf = HBaseConfiguration.create();
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		// With fewer than three positional arguments, nothing is submitted and false is returned
		// after the usage text is printed.
		if (otherArgs.length < 3) {
			printUsage("Wrong number of parameters: " + otherArgs.length);
			return false;
		}

		String tagHostGroup = otherArgs[0];
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null) {
			printUsage("Create HostGroupDelete MR job for tagHostGroup:"
					+ tagHostGroup + "failed!");
			return false;
		}
		// Blocks until the job ends, printing progress because verbose is true; a job that
		// completes but fails yields false.
		boolean success = job.waitForCompletion(true);

		if (!success) {
			printUsage("Run HostGroupDelete MR job for tagHostGroup:"
					+ tagHostGroup + " failed!");
			return false;
		}

		return true;
	}

	/**
	 * Runs the job with the given configuration and waits for it to complete.
	 * 
	 * @param args
	 *            The command line parameters.
	 * @throws IOException
	 *             When running the job fails.
	 */
	public static boolean doMain(final String[] args,
			final Configuration configuration) throws IOException,
			InterruptedException, ClassNotFoundException {
		LOG.info("Export tagHosts");
		// Same flow as doMain above, but starts from a copy of the caller's configuration with
		// HBase resources added.
		Configuration conf = HBaseConfiguration.create(configuration);
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		if (otherArgs.length < 3) {
			printUsage("Wrong number of parameters: " + otherArgs.length);
			return false;
		}

		String tagHostGroup = otherArgs[0];
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null) {
			printUsage("Create HostGroupDelete MR job for tagHostGroup:"
					+ tagHostGroup + "failed!");
			return false;
		}
		boolean success = job.waitForCompletion(true);

		if (!success) {
			printUsage("Run HostGroupDelete MR job for tagHostGroup:"
					+ tagHostGroup + " failed!");
			return false;
		}

		return true;
	}

	/**
	 * Submits the job without waiting for it.
	 * 
	 * @param args
	 *            The command line parameters.
	 * @throws IOException
	 *             When submitting the job fails.
	 */
	public static JobID submitJob(final String[] args) throws IOException,
			InterruptedException, ClassNotFoundException {
		// Unlike doMain, returns as soon as the job is submitted; the returned ID is the only
		// handle for tracking it, and null means the arguments were rejected.
		LOG.info("Export tagHosts");
		Configuration conf = HBaseConfiguration.create();
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		if (otherArgs.length < 3) {
			printUsage("Wrong number of parameters: " + otherArgs.length);
			return null;
		}

		String tagHostGroup = otherArgs[0];
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null) {
			printUsage("Create HostGroupDelete MR job for tagHostGroup:"
					+ tagHostGroup + "failed!");
			return null;
		}
		job.submit();

		return job.getJobID();
	}

	/**
	 * Submits the job with the given configuration without waiting for it.
	 * 
	 * @param args
	 *            The command line parameters.
	 * @throws IOException
	 *             When submitting the job fails.
	 */
	public static JobID submitJob(final String[] args,
			final Configuration configuration) throws IOException,
			InterruptedException, ClassNotFoundException {
		LOG.info("Export tagHosts");
		// Same as submitJob above, starting from a copy of the given configuration.
		Configuration conf = HBaseConfiguration.create(configuration);
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		if (otherArgs.length < 3) {
			printUsage("Wrong number of parameters: " + otherArgs.length);
			return null;
		}

		String tagHostGroup = otherArgs[0];
		Job job = createSubmittableJob(conf, otherArgs);
		if (job == null) {
			printUsage("Create HostGroupDelete MR job for tagHostGroup:"
					+ tagHostGroup + "failed!");
			return null;
		}
		job.submit();

		return job.getJobID();
	}

	/**
	 * Main entry point.
	 * 
	 * @param args
	 *            The command line parameters.
	 * @throws Exception
	 *             When running the job fails.
	 */
	public static void main(final String[] args) throws Exception {
		boolean success = doMain(args);
		// Exit status 0 on success and 1 on a usage error or failed job; exceptions propagate out
		// of main instead.
		System.exit(success ? 0 : 1);
	}

/**
 * Queries the tagHosts of each tagZone region and writes them in the export format.
 */
	public static class WelbevikTagHostsExporterMapper extends
			TableMapper<Text, Text> {

		/**
		 * Opened in setup and closed in cleanup; it is also handed to the export format and to
		 * each WelbevikClient, so it must outlive both.
		 */
		private Connection connection;

		private String tagZoneName;

		private String tagHostGroup;

		/**
		 * Used to find the region that contains the first row of the split.
		 */
		private RegionLocator regionLocator = null;

		/**
		 * Integer.MAX_VALUE when the limit key is not set, which passes no practical cap to the
		 * query.
		 */
		private int queryLimitSize;

		private String queryCondition;

		/**
		 * A single Text instance is reused for every write.
		 */
		private Text outputText = new Text();

		private WelbevikDataOutputFormat outputFormat;

		private String exportFormatArgument;

		/**
		 * get the output format
		 * 
		 * @param conf
		 * @throws IOException
		 */
		@SuppressWarnings("unchecked")
		private void setUpExportFormat(final Configuration conf)
				throws IOException {
			Class<?> exportFormatClass = getExportFormatClass(conf);
			Constructor<?> constructor = null;
			try {
				// Needs a constructor taking (Connection, String); it receives this mapper's
				// connection and group name, so setup must fill both fields before calling this.
				constructor = exportFormatClass.getDeclaredConstructor(
						Connection.class, String.class);
				this.outputFormat = (WelbevikDataOutputFormat) constructor
						.newInstance(this.connection, this.tagHostGroup);
			} catch (InstantiationException e) {
				throw new IOException("Can't find user-defined export format class.",
						e);
			} catch (IllegalAccessException e) {
				throw new IOException("Can't find user-defined export format class.",
						e);
			} catch (NoSuchMethodException e) {
				throw new IOException("Can't find user-defined export format class.",
						e);
			} catch (InvocationTargetException e) {
				throw new IOException("Can't find user-defined export format class.",
						e);
			}

		}

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// One connection per task.
			this.connection = ConnectionFactory.createConnection(context
					.getConfiguration());
			this.tagHostGroup = context.getConfiguration().get(
					WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME);
			this.tagZoneName = context.getConfiguration().get(
					WELBEVIK_BUILDER_TAGZONE_TABLENAME);
			this.regionLocator = connection.getRegionLocator(TableName
					.valueOf(this.tagZoneName));
			this.queryCondition = context.getConfiguration().get(
					WELBEVIK_QUERY_CONDITION);
			this.queryLimitSize = context.getConfiguration().getInt(
					WELBEVIK_QUERY_LIMIT_SIZE_PER_REGION, Integer.MAX_VALUE);
			this.exportFormatArgument = context.getConfiguration().get(
					WELBEVIK_DATA_EXPORT_FORMAT_CLASS_ARGUMENT, null);
			// Must stay last in setup, because building the export format reads the connection and
			// group name set above.
			setUpExportFormat(context.getConfiguration());
		}

		/**
		 * for every tagZone row, fetch tagHostId by the rowkey
		 */
		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context)
				throws IOException, InterruptedException {
			// Only the row key is used; the scanned cell values are ignored.
			getTagHostsAndExport(row.get(), context);
		}

		/**
		 * Replaces Mapper's default loop, so map runs at most once per split; an empty split goes
		 * through setup and cleanup only.
		 */
		public void run(Context context) throws IOException,
				InterruptedException {
			setup(context);
			try {
				// only the first row is needed: the query covers the whole region
				if (context.nextKeyValue())
					map(context.getCurrentKey(),
							context.getCurrentValue(), context);
			} finally {
				// In finally so the connection is closed even when map throws; if setup itself
				// throws, this is not reached.
				cleanup(context);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			if (this.connection != null) {
				this.connection.close();
			}
			super.cleanup(context);
		}

		/**
		 * get tagHosts and export them
		 * 
		 * @param startRowkey
		 * @param context
		 * @throws IOException
		 */
		private void getTagHostsAndExport(byte[] startRowkey,
				final Context context) throws IOException, InterruptedException {
			// get the startkey and endkey of Region
			HRegionLocation hRegionLocation = this.regionLocator
					.getRegionLocation(startRowkey);
			// Start key of the region containing the given row; the first region's start key is
			// empty.
			byte[] startKey = hRegionLocation.getRegionInfo().getStartKey();
			byte[] endKey = null;
			List<byte[]> tagHosts = null;
			// Both keys go to client.query. For example, the first region gets start [] and end
			// [0x00], while a region starting at row "m" gets "m" for both.
			if (0 == startKey.length) {
				endKey = new byte[] { (byte) 0 };
			} else {
				endKey = startKey;
			}
			// A new client is created on each call; since run calls map at most once, that is one
			// client per task.
			WelbevikClient client = new WelbevikClient(this.connection,
					TableName.valueOf(this.tagZoneName));
			QueryRequest.Builder builder = new QueryRequest.Builder();
			builder.setCondition(this.queryCondition);
			builder.setLimit(this.queryLimitSize);

			try {
				QueryResult result = client.query(builder.build(), startKey,
						endKey);
				// When nothing matches, the task writes no lines.
				if (0 == result.getCount()) {
					return;
				}
				// Resolves the matched internal IDs to tag host entries as byte arrays.
				tagHosts = client.listTagHosts(result.listInternalIDs());

			} catch (Throwable e) {
				throw new IOException("Get tagHostId to delete error! ", e);
			}

			// The format turns the byte-array tag hosts into output lines, receiving the optional
			// argument or null.
			List<String> outputString = this.outputFormat.formatOutput(tagHosts,
					this.exportFormatArgument);
			for (String string : outputString) {
				this.outputText.set(string);
				// With Hadoop's default TextOutputFormat, a null value writes only the key on its
				// own line.
				context.write(outputText, null);
			}
		}
	}
}
