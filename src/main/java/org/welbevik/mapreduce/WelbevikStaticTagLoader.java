/*
 * A MapReduce job that reads text lines and turns each into a map from host id to tag name and
 * extra info, using a parser class chosen in the configuration. The mapper emits Puts whose keys
 * carry one of two temp prefixes: one for tag-host cells and one for position-to-tag-id cells
 * bound for the tag zone table. The reducer strips the prefix and sorts each row's cells into
 * KeyValues written to the named output of the same prefix. From the position cells it builds one
 * RoaringBitmap per tag id instead of writing them. Each reduce task writes its bitmaps under a
 * ".tmp" directory named after its region, and the driver renames that directory to the final
 * bitmap directory only after the job succeeds.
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
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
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
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

/**
 * This job uses welbevik data parser to parse data lines, get tag-host pairs from each line, and load them into
 * tag host table and tag zone table. Then generate bitmap partitions for tags.
 */
public class WelbevikStaticTagLoader {
    private static final Log LOG = LogFactory.getLog( WelbevikStaticTagLoader.class );

    private static final String NAME = "WelbevikStaticTagLoader";

    /**
     * Configuration keys set by the driver in createSubmittableJob and read back by map and reduce
     * tasks, which cannot see the driver's static fields.
     */
    private static final String WELBEVIK_BUILDER_TAGZONE_TABLENAME = "welbevik.builder.tagzone.tablename";
    private static final String WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME = "welbevik.builder.taghostgroup.tablename";
    private static final String WELBEVIK_BUILDER_BMFILE_DIR = "welbevik.builder.bmfile.dir";

    /**
     * Set only in the driver JVM by createSubmittableJob and read by doMain, so doMain depends on
     * that call having run first; tasks get the directory from WELBEVIK_BUILDER_BMFILE_DIR
     * instead.
     */
    private static Path checkPointDir = null;

    /**
     * Qualifier that marks a cell as a comma-joined tag id list; the reducer uses it to divert
     * such cells into bitmaps rather than into output files.
     */
    private static final byte[] IDS_QUALIFIER = Bytes.toBytes( "!!_IDS" );

    static class WelbevikStaticTagMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
        /**
         * Tag name to Tag map scanned once per task from the tag source, used to turn tag names
         * into numeric ids.
         */
        private Map<String, Tag> tagIds = null;
        /**
         * Region start keys of the tag zone table, cached in setup so each row's region prefix is
         * found without a lookup per record.
         */
        private byte[][] startKeys = null;
        private Connection connection;
        private TagHostTable tagHostTable;

        private WelbevikDataParser dataParser = null;

        private boolean generateBitmap = true;

        /**
         * Needs the parser class to have an accessible no-argument constructor; both reflection
         * failures are rethrown as IOException so setup fails the task.
         */
        private void setUpDataParser( Configuration conf ) throws IOException {
            Class<?> dataParserClass = getDataParserClass( conf );

            try {
                dataParser = (WelbevikDataParser)dataParserClass.newInstance();
            } catch ( InstantiationException e ) {
                throw new IOException( "Can't find user-defined data parser class.", e );
            } catch ( IllegalAccessException e ) {
                throw new IOException( "Can't find user-defined data parser class.", e );
            }
        }

        @Override
        protected void setup( Context context ) throws IOException, InterruptedException {
            // The connection is opened first because the tag source lookup, the tag scan, the
            // TagHostTable and the region locator below all use it; cleanup closes it.
            connection = ConnectionFactory.createConnection( context.getConfiguration() );

            String tagHostGroup = context.getConfiguration().get( WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME );
            String tagZoneName = context.getConfiguration().get( WELBEVIK_BUILDER_TAGZONE_TABLENAME );
            // The tag source table name is stored as a value on the tag zone table's descriptor,
            // not in the job configuration.
            String tagSourceName = getTagSourceName( connection, tagZoneName );

            // Uses the same key and default as the reducer, so both sides agree on whether
            // position cells are produced and consumed.
            generateBitmap = context.getConfiguration().getBoolean( "welbevik.loader.generate.bitmap", true );

            TagSourceScanner scanner = new TagSourceScanner( connection, tagSourceName );
            tagIds = scanner.scanAsMap();
            tagHostTable = new TagHostTable( tagHostGroup, connection );

            try ( RegionLocator regionLocator = connection.getRegionLocator( TableName.valueOf( tagZoneName ) ) ) {
                startKeys = regionLocator.getStartKeys();
            }
            setUpDataParser( context.getConfiguration() );
        }

        @Override
        protected void cleanup( Mapper.Context context ) throws IOException, InterruptedException {
            if ( connection != null ) {
                connection.close();
            }

            super.cleanup( context );
        }

        private String getTagSourceName( Connection conn, String tagZoneName ) throws IOException {
            try ( Admin admin = conn.getAdmin() ) {
                HTableDescriptor tableDescriptor = admin.getTableDescriptor( TableName.valueOf( tagZoneName ) );
                return tableDescriptor.getValue( WelbevikConstants.TAG_SOURCE );
            }
        }

        /**
         * Returns the start key of the tag zone region whose range holds the row, by a linear scan
         * over the ascending start keys keeping the last one not greater than the row. Example:
         * with start keys "", "m" and "t", row "p" gives "m", and row "a" keeps only the empty
         * first key, which is replaced by TAGZONE_FIRST_REGION_PREFIX.
         */
        private byte[] getStartKeyByRow( byte[] row ) {
            if ( startKeys == null || startKeys.length == 0 ) {
                return HConstants.EMPTY_BYTE_ARRAY;
            }

            byte[] startKey = null;

            for ( byte[] sk : startKeys ) {
                int ret = Bytes.compareTo( sk, row );
                if ( ret <= 0 ) {
                    startKey = sk;
                    continue;
                }

                break;
            }

            // The first region's empty start key is swapped for a fixed prefix; the reducer's init
            // makes the same swap, so encoded and decoded position row keys agree.
            if ( startKey == null || startKey.length == 0 ) {
                return WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
            } else {
                return startKey;
            }
        }

        /**
         * Emits one cell per tag on the host's row: the tag name is the qualifier and the extra
         * info is the value. The temp prefix on the key routes it to the tag-host output in the
         * reducer.
         */
        private void writeTagInfo( Context context, byte[] idBytes, String tagName, String tagExtendInfo ) throws IOException,
                                                                                                           InterruptedException {
            // Store Host - Tag info
            Put tagInfoPut = new Put( idBytes );
            tagInfoPut.addColumn( WelbevikConstants.TAGHOST_BASE_FAMILY_BT, Bytes.toBytes( tagName ),
                                  Bytes.toBytes( tagExtendInfo ) );
            byte[] key = Bytes.add( WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES, idBytes );
            context.write( new ImmutableBytesWritable( key ), tagInfoPut );
        }

        /**
         * The row key is built from the region start key and the host's internal position, and the
         * value is the comma-joined tag ids; the reducer decodes the position back from this row
         * key.
         */
        private void writeIdsInfo( Context context, byte[] regionStartKey, int position, byte[] idBytes, String idsStr ) throws IOException,
                                                                                                InterruptedException {
            // Store internal position vs list of tag internal id
            byte[] posVsIdRowKey = WelbevikRowKeys.encodeRowKeyOfPos2ID( regionStartKey, position );
            Put posVsIdPut = new Put( posVsIdRowKey );
            posVsIdPut.addColumn( WelbevikConstants.TAGZONE_BASE_FAMILY_BT, IDS_QUALIFIER, Bytes.toBytes( idsStr ) );
            byte[] key = Bytes.add( WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX_BYTES, posVsIdRowKey );
            context.write( new ImmutableBytesWritable( key ), posVsIdPut );
        }

        @Override
        protected void map( LongWritable key, Text value, Context context ) throws IOException, InterruptedException {
            String line = value.toString();

            // A null result from the parser means the line yields nothing, and it is skipped
            // without output.
            Map<String, Map<String, String>> hostIdVsTags = dataParser.parseInputValue( line );
            if ( hostIdVsTags == null ) {
                return;
            }

            for ( Map.Entry<String, Map<String, String>> entry : hostIdVsTags.entrySet() ) {
                byte[] idBytes = Bytes.toBytes( entry.getKey() );

                // The host's internal numeric id becomes the bit position set in each of its tags'
                // bitmaps.
                int position = tagHostTable.getInternalTagHostID( entry.getKey() );

                byte[] regionStartKey = getStartKeyByRow( idBytes );

                List<Integer> ids = new ArrayList<Integer>();

                for ( Map.Entry<String, String> tagInfo : entry.getValue().entrySet() ) {
                    writeTagInfo( context, idBytes, tagInfo.getKey(), tagInfo.getValue() );

                    if ( generateBitmap ) {
                        // Tags with no id in the scanned tag map come back as -1 and are left out
                        // of the id list, though their tag-host cell is still written above.
                        int tagId = Utils.getTagId( tagIds, tagInfo.getKey(), null );
                        if ( tagId != -1 ) {
                            ids.add( tagId );
                        }
                    }
                }

                if ( generateBitmap ) {
                    // Example: tags resolving to ids 3 and 7 give "3,7". If no tag resolved, the
                    // empty string is still written, and the reducer's split turns it into no ids.
                    String idsStr = StringUtils.join( ids, ',' );
                    writeIdsInfo( context, regionStartKey, position, idBytes, idsStr );
                }
            }
        }
    }

    static class WelbevikStaticTagReducer extends Reducer<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue> {
        /**
         * Tag id to the set of host positions carrying that tag, accumulated over every key this
         * task receives and written out in cleanup.
         */
        private Map<Integer, RoaringBitmap> bitmaps = new HashMap<Integer, RoaringBitmap>();

        /**
         * Encoded name of the region holding the task's first key; it stays null until the first
         * reduce call and then names this task's bitmap directory.
         */
        private String partitionId = null;
        private byte[] regionStartKey = null;

        private boolean generateBitmap = true;
        private boolean delOldHostInfo = false;

        private long currTime;

        private MultipleOutputs<ImmutableBytesWritable, KeyValue> mos;

        /**
         * Runs its body only once per task, guarded by partitionId being null. It picks the target
         * table from the first key's prefix, locates that row's region, and caches its id and
         * start key. Later keys reuse these values, so the code relies on every key in a task
         * falling in that same region.
         */
        private void init( String prefix, byte[] actualRowKey, Context context ) throws IOException {
            if ( partitionId == null ) {
                Configuration conf = context.getConfiguration();

                generateBitmap = context.getConfiguration().getBoolean( "welbevik.loader.generate.bitmap", true );

                delOldHostInfo = context.getConfiguration().getBoolean( "welbevik.loader.delete.old.host.info", false );

                // DeleteFamily markers made with this timestamp cover cells stamped at or before
                // it.
                currTime = System.currentTimeMillis() - 1;

                mos = new MultipleOutputs<ImmutableBytesWritable, KeyValue>( context );

                String tableName = prefix.equals( WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX ) ? conf.get( WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME ) : conf.get( WELBEVIK_BUILDER_TAGZONE_TABLENAME );

                Connection conn = ConnectionFactory.createConnection( conf );

                try {
                    RegionLocator regionLocator = conn.getRegionLocator( TableName.valueOf( tableName ) );

                    HRegionLocation regionLocation = regionLocator.getRegionLocation( actualRowKey );
                    if ( regionLocation == null ) {
                        throw new IOException( "Can't get region info in table " + tableName + " with rowkey="
                                               + Bytes.toString( actualRowKey ) );
                    }

                    partitionId = regionLocation.getRegionInfo().getEncodedName();

                    byte[] startKey = regionLocation.getRegionInfo().getStartKey();

                    // Same empty-start-key substitution as the mapper's getStartKeyByRow, needed
                    // for decodeRowKeyOfPos2IDForPos to match the encoded key.
                    if ( startKey != null && startKey.length != 0 ) {
                        regionStartKey = startKey;
                    } else {
                        regionStartKey = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
                    }
                } finally {
                    if ( conn != null ) {
                        conn.close();
                    }
                }
            }
        }

        /**
         * Creates the tag's bitmap lazily; adding a position that is already set leaves the bitmap
         * unchanged.
         */
        private void addToBitmap( int position, int tagId ) throws IOException {
            RoaringBitmap bitmap = bitmaps.get( tagId );
            if ( bitmap == null ) {
                bitmap = new RoaringBitmap();
                bitmaps.put( tagId, bitmap );
            }

            bitmap.add( position );
        }

        /**
         * Only for tag-host rows, and only when enabled, adds a DeleteFamily marker on the base
         * family. The marker sorts in with the row's new cells, so older tag cells for that host
         * are masked.
         */
        private void delOldHostInfo( String prefix, byte[] rowKey, TreeSet<KeyValue> map ) throws IOException, InterruptedException {
            if ( delOldHostInfo && prefix.equals( WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX ) ) {
                KeyValue deleteKv = new KeyValue( rowKey, WelbevikConstants.TAGHOST_BASE_FAMILY_BT, null, currTime, KeyValue.Type.DeleteFamily );
                map.add( deleteKv );
            }
        }

        @Override
        protected void reduce( ImmutableBytesWritable row, Iterable<Put> puts, Context context ) throws IOException, InterruptedException {
            // Both temp prefixes are cut using the tag-host prefix length, so this relies on the
            // two prefixes having equal byte length.
            byte[] actualRowKey = Bytes.copy( row.get(),
                                              WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length,
                                              row.get().length - WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length );
            String prefix = Bytes.toString( row.get(), 0, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX_BYTES.length );

            init( prefix, actualRowKey, context );

            // Upper bound on the heap size of one sorted batch, 1L << 30 = 1073741824 bytes by
            // default, so one huge row is flushed in several batches.
            long threshold = context.getConfiguration().getLong( "putsortreducer.row.threshold", 1L * ( 1 << 30 ) );
            Iterator<Put> iter = puts.iterator();
            while ( iter.hasNext() ) {
                // KeyValue.COMPARATOR sorts cells in HBase key order. A cell equal to one already
                // in the set is not added again, so duplicate cells are written once.
                TreeSet<KeyValue> map = new TreeSet<KeyValue>( KeyValue.COMPARATOR );
                long curSize = 0;
                // stop at the end or the RAM threshold
                while ( iter.hasNext() && curSize < threshold ) {
                    Put p = iter.next();
                    for ( List<Cell> cells : p.getFamilyCellMap().values() ) {
                        for ( Cell cell : cells ) {
                            // Position-to-id cells never reach the output files. Their ids set
                            // bits instead: value "3,7" on a row decoding to position 12 sets bit
                            // 12 in bitmaps 3 and 7.
                            if ( Bytes.compareTo( CellUtil.cloneQualifier( cell ), IDS_QUALIFIER ) == 0 ) {
                                int position = WelbevikRowKeys.decodeRowKeyOfPos2IDForPos( actualRowKey, regionStartKey );

                                String tagIdStr = Bytes.toString( CellUtil.cloneValue( cell ) );
                                String[] tagIds = StringUtils.split( tagIdStr, ',' );

                                for ( String tagId : tagIds ) {
                                    addToBitmap( position, Integer.parseInt( tagId ) );
                                }
                            } else {
                                KeyValue kv = KeyValueUtil.ensureKeyValue( cell );

                                map.add( kv );
                                // Only cells kept for output count toward the threshold; diverted
                                // id cells add nothing.
                                curSize += kv.heapSize();
                            }
                        }
                    }
                }

                // The delete marker is added to every batch of the row, not just the first.
                delOldHostInfo( prefix, actualRowKey, map );

                context.setStatus( "Read " + map.size() + " entries of " + map.getClass()
                                   + "(" + curSize + ")" );
                int index = 0;
                ImmutableBytesWritable rowKey = new ImmutableBytesWritable( actualRowKey );
                for ( KeyValue kv : map ) {
                    mos.write( prefix, rowKey, kv );
                    index++;
                    if ( index % 100 == 0 ) {
                        context.setStatus( "Wrote " + index );
                    }
                }

                // A null key and value are passed to the named output only when more puts remain,
                // that is between two sorted batches, never after the last.
                if ( iter.hasNext() ) {
                    mos.write( prefix, null, null );
                }
            }
        }

        /**
         * Named outputs are closed before the bitmaps are written. Bitmaps are written only if
         * this task saw at least one key, because partitionId is set only then, and only when
         * generation is on.
         */
        @Override
        protected void cleanup( Context context ) throws IOException, InterruptedException {
            if ( mos != null ) {
                mos.close();
            }

            if ( partitionId != null && generateBitmap ) {
                storeBitmap( context );
            }
        }

        /**
         * Writes one file per tag id under "<bitmap dir>.tmp/<partitionId>/<tagId>", holding that
         * tag's serialized RoaringBitmap. Each task writes under its own region name, so tasks do
         * not write into one another's directories.
         */
        private void storeBitmap( Context context ) throws IOException {
            Configuration conf = context.getConfiguration();

            try ( FileSystem fs = FileSystem.newInstance( conf ) ) {
                String checkPointDir = conf.get( WELBEVIK_BUILDER_BMFILE_DIR );

                // Writing under the ".tmp" sibling keeps partial results out of the final
                // directory until doMain renames it after success.
                Path tmpPartitionIdPath = new Path( checkPointDir + ".tmp", partitionId );

                for ( Map.Entry<Integer, RoaringBitmap> entry : bitmaps.entrySet() ) {
                    Path bmFilePath = new Path( tmpPartitionIdPath, String.valueOf( entry.getKey() ) );

                    FSDataOutputStream bmFileOs = fs.create( bmFilePath );

                    try {
                        entry.getValue().serialize( bmFileOs );
                    } finally {
                        if ( bmFileOs != null ) {
                            bmFileOs.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects args as tag-host group name, input directory, output directory. The tag zone table
     * name is derived from the group name. The bitmap directory is placed inside the output
     * directory.
     */
    public static Job createSubmittableJob( Configuration conf, String[] args ) throws IOException {
        String tagHostGroupName = args[0];
        String inputDir = args[1];
        String outputDir = args[2];

        String tagZoneTable = HBaseUtils.getTagZoneTableName( tagHostGroupName );

        conf.set( WELBEVIK_BUILDER_TAGHOSTGROUP_TABLENAME, tagHostGroupName );
        conf.set( WELBEVIK_BUILDER_TAGZONE_TABLENAME, tagZoneTable );

        checkPointDir = new Path( outputDir, WelbevikToolConstants.WELBEVIK_LOADER_BITMAP_DIR );
        conf.set( WELBEVIK_BUILDER_BMFILE_DIR, checkPointDir.toString() );

        // Ships the jar holding the configured parser class with the job so map tasks can load it;
        // it also fails early if the class is missing or of the wrong type.
        addExtendJar( conf );

        Job job = Job.getInstance( conf, NAME + "_" + tagHostGroupName );
        job.setJarByClass( WelbevikStaticTagMapper.class );
        FileInputFormat.setInputPaths( job, inputDir );

        job.setInputFormatClass( TextInputFormat.class );
        job.setMapperClass( WelbevikStaticTagMapper.class );

        job.setMapOutputKeyClass( ImmutableBytesWritable.class );
        job.setMapOutputValueClass( Put.class );

        try ( Connection connection = ConnectionFactory.createConnection( conf ) ) {
            try ( HTable table = (HTable)connection.getTable( TableName.valueOf( tagZoneTable ) ) ) {
                // configureIncrementalLoad sets up the job for HFile output against the tag zone
                // table's regions. The reducer count, partitioner, output format and reducer class
                // are set again after it, so these later calls must stay after this one to take
                // effect.
                HFileOutputFormat2.configureIncrementalLoad( job, table, table.getRegionLocator() );
            }
        }

        try ( Connection conn = ConnectionFactory.createConnection( conf ) ) {
            // One reducer per combined start key, with the partitioner sending each key range to
            // its own reducer; this is what lets a reduce task treat its first key's region as
            // that of all its keys.
            List<ImmutableBytesWritable> splitPoints = Utils.getCombineStartKeys( conn, tagHostGroupName, tagZoneTable );

            job.setNumReduceTasks( splitPoints.size() );
            HFileOutputFormatPorxy.configurePartitioner( job, splitPoints );
        }

        job.setOutputFormatClass( MultiTableOutputFormat.class );
        // Named outputs are registered under the same prefix strings the reducer passes to
        // mos.write, so a prefix both selects the table in init and picks the output here.
        MultipleOutputs.addNamedOutput( job, WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class );
        MultipleOutputs.addNamedOutput( job, WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX, MultiTableOutputFormat.class, ImmutableBytesWritable.class, KeyValue.class );

        job.setReducerClass( WelbevikStaticTagReducer.class );
        Path outputPath = new Path( outputDir );
        FileOutputFormat.setOutputPath( job, outputPath );

        return job;
    }

    /**
     * Reads the parser class name, falling back to the configured default, and rejects an empty
     * name, an unknown class, or a class that is not a WelbevikDataParser. It is used both in the
     * driver, through addExtendJar, and in each mapper's setup.
     */
    private static Class<?> getDataParserClass( Configuration conf ) throws IOException {
        String parserClassName = conf.get( "welbevik.loader.data.parser.class",
                                           Configurations.DefaultValues.WELBEVIK_LOADER_DATA_PARSER_CLASS );
        if ( StringUtils.isEmpty( parserClassName ) ) {
            throw new IOException( "Can't be null or empty in option : welbevik.loader.data.parser.class" );
        }

        Class<?> clazz = null;
        try {
            clazz = Class.forName( parserClassName );
        } catch ( ClassNotFoundException e ) {
            throw new IOException( "Can't find user-defined data parser class.", e );
        }

        if ( !WelbevikDataParser.class.isAssignableFrom( clazz ) ) {
            throw new IOException( "Value in option welbevik.loader.data.parser.class must be a subclass of "
                                   + WelbevikDataParser.class.getName() + ". Currently it's " + clazz.getName() );
        }

        LOG.info( "The data parser class is " + parserClassName );
        return clazz;
    }

    private static void addExtendJar( Configuration conf ) throws IOException {
        TableMapReduceUtil.addDependencyJars( conf, getDataParserClass( conf ) );
    }

    /**
     * Appends ".tmp" to the whole path string, making a sibling directory and matching the path
     * the reducers build in storeBitmap.
     */
    private static Path getTmpDir( Path path ) {
        return new Path( path.toString() + ".tmp" );
    }

    private static void printUsage( final String errorMessage ) {
        System.err.println( "ERROR: " + errorMessage );
        printUsage();
    }

    private static void printUsage() {
        System.err.println( "Usage: WelbevikStaticTagLoader [options]<TagHostGroupName> <InputDir> <OutputDir> " );
    }

    /**
     * Main entry point.
     * 
     * @param args
     *            The command line parameters.
     * @throws Exception
     *             When running the job fails.
     */
    public static void main( String[] args ) throws Exception {
        boolean success = doMain( args );
        System.exit( success ? 0 : 1 );
    }

    /**
     * Returns whether the job and the bitmap directory move both succeeded. With fewer than three
     * arguments left after generic options are removed, it exits the JVM with -1 instead of
     * returning.
     */
    public static boolean doMain( String[] args ) throws IOException, InterruptedException, ClassNotFoundException {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser( conf, args ).getRemainingArgs();
        if ( otherArgs.length < 3 ) {
            printUsage( "Wrong number of parameters: " + otherArgs.length );
            System.exit( -1 );
        }

        Job job = createSubmittableJob( conf, otherArgs );
        if ( job == null ) {
            System.exit( -1 );
        }

        FileSystem fs = FileSystem.newInstance( conf );

        // checkPointDir is only set inside createSubmittableJob, so this line must come after that
        // call.
        Path tmpCheckPointDir = getTmpDir( checkPointDir );

        boolean success = true;

        try {
            success = job.waitForCompletion( true );

            // The rename runs only when the job succeeded and at least one reducer wrote bitmaps;
            // a failed rename turns the result into failure.
            if ( success && fs.exists( tmpCheckPointDir ) ) {
                success = fs.rename( tmpCheckPointDir, checkPointDir );
                if ( !success ) {
                    LOG.error( "Failed to move the bitmap files from " + tmpCheckPointDir + " to " + checkPointDir );
                }
            }
        } finally {
            // Runs whether or not the job succeeded, so a failed run leaves no temporary bitmap
            // directory behind; after a successful rename the path no longer exists.
            fs.delete( tmpCheckPointDir, true );
            fs.close();
        }

        return success;
    }
}
