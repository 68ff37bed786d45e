package org.welbevik;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * The one mini cluster (HDFS, later HBase) that all test classes share: started on first use,
 * stopped when the test JVM exits.
 */
public final class WelbevikTestCluster {

    private static HBaseTestingUtility util;

    private WelbevikTestCluster() {
    }

    public static synchronized HBaseTestingUtility dfs() throws Exception {
        if (util == null) {
            util = new HBaseTestingUtility();
            // conf/hbase-site.xml points at the local start's HDFS; the mini cluster brings its own
            util.getConfiguration().set("fs.defaultFS", "file:///");
            util.startMiniDFSCluster(1);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    util.shutdownMiniCluster();
                } catch (Exception e) {
                    // the JVM is going down anyway
                }
            }));
        }
        return util;
    }

    /** The -D options a program started with main needs to reach the shared cluster. */
    public static String[] clusterArgs(String... args) throws Exception {
        Configuration conf = dfs().getConfiguration();
        String[] all = new String[args.length + 2];
        all[0] = "-D";
        all[1] = "fs.defaultFS=" + FileSystem.get(conf).getUri();
        System.arraycopy(args, 0, all, 2, args.length);
        return all;
    }
}
