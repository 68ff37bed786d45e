package org.welbevik;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.CreateTagSource;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.TagHostTable;
import org.welbevik.client.TagSourceTable;

/**
 * The one mini cluster (HDFS with ACLs, ZooKeeper, HBase with conf/hbase-site.xml's settings)
 * that all test classes share: started on first use, stopped when the test JVM exits.
 */
public final class WelbevikTestCluster {

    /**
     * Static, so every test class in the JVM shares this one cluster.
     */
    private static HBaseTestingUtility util;

    private static Connection connection;

    private WelbevikTestCluster() {
    }

    /**
     * Synchronized so that concurrent first calls start only one cluster.
     */
    public static synchronized HBaseTestingUtility get() throws Exception {
        if (util == null) {
            util = new HBaseTestingUtility();
            // conf/core-site.xml points at the local start's HDFS; the mini cluster brings its own
            util.getConfiguration().set("fs.defaultFS", "file:///");
            util.startMiniCluster(1);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    connection.close();
                    util.shutdownMiniCluster();
                } catch (Exception e) {
                    // the JVM is going down anyway
                }
            }));
            // Created once the cluster is up. The shutdown hook closes it.
            connection = ConnectionFactory.createConnection(util.getConfiguration());
        }
        return util;
    }

    /**
     * Goes through get() so the cluster is started first. The connection is shared, so callers
     * must not close it.
     */
    public static Connection connection() throws Exception {
        get();
        return connection;
    }

    /** Creates the tag source <group>_src and the tag host group, and defines the static tags, as a user does. */
    public static TagHostTable createGroup(String group, int zones, String splitKeys, String... staticTags)
            throws Exception {
        HBaseAdminService admin = new HBaseAdminService(connection());
        admin.addTagSource(new CreateTagSource(group + "_src"));
        admin.addTagHostGroup(new CreateTagHostGroup().setTagSource(group + "_src").setTagHostGroup(group)
                .setTagZones(zones).setSplitKeys(splitKeys));
        // The connection field was set by the connection() call above.
        TagSourceTable tagSource = new TagSourceTable(connection, group + "_src");
        for (String tag : staticTags) {
            tagSource.addStaticTag(tag);
        }
        return new TagHostTable(group, connection);
    }

    /**
     * Program arguments with the -D options a main method needs to reach the shared cluster. A program
     * runs in its own JVM and may close its FileSystem: here it gets its own instance, not HBase's.
     */
    public static String[] clusterArgs(String... args) throws Exception {
        Configuration conf = get().getConfiguration();
        // The ZooKeeper port comes from the running cluster. Disabling the HDFS cache makes
        // FileSystem.get in the program return a new instance, so closing it leaves HBase's open.
        List<String> all = new ArrayList<>(Arrays.asList(
                "-D", "fs.defaultFS=" + FileSystem.get(conf).getUri(),
                "-D", "fs.hdfs.impl.disable.cache=true",
                "-D", HConstants.ZOOKEEPER_CLIENT_PORT + "=" + conf.get(HConstants.ZOOKEEPER_CLIENT_PORT)));
        // Generic -D options must come before the program's own arguments.
        all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    /**
     * Runs a program's main as the command line does, with {@link #clusterArgs}, and returns what it
     * printed; its exit status goes to status[0] (0 when main returns).
     */
    public static String runMain(int[] status, Class<?> program, String... args) throws Exception {
        String[] all = clusterArgs(args);
        PrintStream out = System.out;
        SecurityManager sm = System.getSecurityManager();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Allows everything except System.exit. An exit records its code and throws instead, so
        // the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        // Reset so that a main which returns normally reports 0.
        status[0] = 0;
        try {
            program.getMethod("main", String[].class).invoke(null, (Object) all);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // An exit reaches here as a SecurityException wrapped by reflection. Any other failure
            // of main is rethrown.
            if (!(e.getCause() instanceof SecurityException)) {
                throw e;
            }
        } finally {
            // Restored even when main fails, so later tests print to the real stdout.
            System.setSecurityManager(sm);
            System.setOut(out);
        }
        // Only stdout is captured, not stderr.
        return printed.toString();
    }
}
