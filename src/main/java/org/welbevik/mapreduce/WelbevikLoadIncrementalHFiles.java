/*
 * Bulk-loads the output of the dynamic tag loader and static bitmap files into HBase. The input
 * directory's immediate subdirectories are matched by name: the two prefix directories and the
 * dynamic-family directory go to HBase's LoadIncrementalHFiles for the taghostgroup or tagzone
 * table, and bitmap directories are sent through WelbevikClient as an incremental or full load.
 * Unrecognised subdirectories are skipped. Once a bitmap directory has loaded, static tags are
 * reloaded unless the auto-reload option is off.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.welbevik.client.TagHostTable;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.HdfsUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.ipc.WelbevikClient;

public class WelbevikLoadIncrementalHFiles extends Configured implements Tool {

    private static final Log LOG = LogFactory.getLog(WelbevikLoadIncrementalHFiles.class);

    /** Automatically reload the static tag info after load bitmap files */
    public static final String WELBEVIK_LOADER_AUTO_RELOAD_STATICTAG
            = "welbevik.loader.auto.reload.statictag";

    /** The default value for option : WELBEVIK_LOADER_AUTO_RELOAD_STATICTAG . */
    public static final boolean WELBEVIK_LOADER_AUTO_RELOAD_STATICTAG_DEFAULT = true;


    /**
     * Set by run; loadOneTable resolves directories against inputPath and logs tagHostGroup, so
     * run must come before any load.
     */
    private String tagHostGroup;
    private String inputPath;

    public static void main(String[] args) throws Exception {
        int ret = doMain(args);
        System.exit(ret);
    }

    /**
     * Layers HBase resources over the given configuration; ToolRunner strips generic options
     * before calling run.
     */
    public static int doMain(String[] args,Configuration configuration) throws Exception {
        Configuration conf = HBaseConfiguration.create(configuration);
        return ToolRunner.run(conf, new WelbevikLoadIncrementalHFiles(), args);
    }

    public static int doMain(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        return ToolRunner.run(conf, new WelbevikLoadIncrementalHFiles(), args);
    }

    /**
        * Prints the usage message.
        *
        */
    private void usage() {
        System.err.println("usage: hbase org.welbevik.mapreduce.CTLoadIncrementalHFiles /path/to/hfileoutputformat-output tagHostGroup\n" +
                "  Note: if you set this to 'no', then the target table must already exist in HBase\n" +
                "\n");
    }

    /**
        * Main entry point.
        *
        * @param args the command line arguments
        * @throws Exception if the tool fails
        */
    public int run(String[] args) throws Exception {
        // Exactly two arguments are accepted, input path then group name; anything else prints
        // usage and returns -1.
        if (args.length != 2) {
            usage();
            return -1;
        }
        Configuration conf = getConf();
        // init instance attributes
        int pos = 0;
        inputPath = args[pos++];
        tagHostGroup = args[pos++];
        return loadAllDatas(conf,inputPath,tagHostGroup);
    }

    private int loadAllDatas(Configuration conf,String inputPath,String tagHostTableName)
            throws IOException,Exception{

        String tagZoneName = HBaseUtils.getTagZoneTableName(tagHostTableName);

        Path input = new Path(inputPath);
        List<String> subDirs = HdfsUtils.getSubDir(conf,input);
        boolean loadedBitmap = false;
        // The first failed table load returns -1 at once, so later subdirectories are not loaded
        // and no reload happens. An incremental bitmap directory is refused when a full bitmap
        // directory sits beside it.
        for(String subDir : subDirs){
            if(WelbevikToolConstants.WELBEVIK_INC_LOADER_BITMAP_DIR.equals(subDir)){
                for(String sd : subDirs){
                    if(WelbevikToolConstants.WELBEVIK_LOADER_BITMAP_DIR.equals(sd))
                        throw new IOException("If there is inc bitmap files, full bitmap files can't be existed");
                }
                loadStaticBitmapFiles(conf,tagZoneName,new Path(input,subDir),true);
                loadedBitmap = true;
            }else if(WelbevikToolConstants.TAGHOST_TMPDATA_PREFIX.equals(subDir)){
                LOG.info("Load hfile to taghostgroup table : " + tagHostTableName);
                if(loadOneTable(conf,subDir,tagHostTableName)!=0)
                    return -1;
            }else if(WelbevikToolConstants.TAGZONE_TMPDATA_PREFIX.equals(subDir)){
                LOG.info("Load tag mapping hfile to tagzone table : " + tagZoneName);
                if(loadOneTable(conf,subDir,tagZoneName)!=0)
                    return -1;
            }else if(WelbevikToolConstants.WELBEVIK_LOADER_BITMAP_DIR.equals(subDir)){
                loadStaticBitmapFiles(conf,tagZoneName,new Path(input,subDir),false);
                loadedBitmap = true;
            }else if(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY.equals(subDir)){
                // full load
                LOG.info("Load dynamic tag hfile to tagzone table : " + tagZoneName);
                if(loadOneTable(conf,inputPath,tagZoneName)!=0)
                    return -1;
            }
        }
        // The reload runs only after at least one bitmap directory was loaded and the option, on
        // by default, allows it.
        boolean autoReload = conf.getBoolean(WELBEVIK_LOADER_AUTO_RELOAD_STATICTAG,
                WELBEVIK_LOADER_AUTO_RELOAD_STATICTAG_DEFAULT);
        if(loadedBitmap && autoReload){
            LOG.info("Starting to reload static tag.");
            reloadStaticTag(conf,tagHostTableName);
        }
        return 0;
    }

    /**
     * Runs LoadIncrementalHFiles with the directory and table as its two arguments and returns its
     * exit code, where non-zero means failure.
     */
    private int loadOneTable(Configuration clusterConfig,String subDir, String tableName)
            throws Exception{
        // load hfile
        Path subInputPath = new Path(inputPath,subDir);
        LoadIncrementalHFiles loadTool = new LoadIncrementalHFiles(clusterConfig);
        int ret = loadTool.run(new String[]{subInputPath.toString(), tableName});
        if(ret!=0){
            LOG.error("Load hfiles to usertable[" + tagHostGroup + "] failed!");
        }
        return ret;
    }

    /**
     * Opens a connection just for the reload and closes it when done.
     */
    void reloadStaticTag(Configuration conf,String tagHostTableName)
            throws IOException {
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            TagHostTable tagHostTable = new TagHostTable(tagHostTableName,connection);
            tagHostTable.reloadStaticTag();
        }
    }

    /**
     * Any Throwable, checked or not, is rethrown as an IOException naming the table; it carries
     * the original's cause and stack trace rather than the original itself.
     */
    void loadStaticBitmapFiles(Configuration conf,
                                  String tagZoneName,
                                  Path inputDir,
                                  boolean incLoad) throws IOException{
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            WelbevikClient welbevikClient = new WelbevikClient(connection,TableName.valueOf(tagZoneName));
            welbevikClient.loadStaticBitmapFiles(inputDir.toString(),incLoad);
        }catch (Throwable e){
            IOException re = new IOException("Failed to load static bitmap files to table "+tagZoneName,e.getCause());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }
}
