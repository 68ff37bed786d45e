package org.welbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.WelbevikTestCluster;

public class BitmapFileCheckerTest {

    /** Runs main as the command line does, returning what it printed; its exit status goes to status[0]. */
    static String runMain(int[] status, String... args) throws Exception {
        PrintStream out = System.out;
        SecurityManager sm = System.getSecurityManager();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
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
        try {
            BitmapFileChecker.main(WelbevikTestCluster.clusterArgs(args));
        } catch (SecurityException expected) {
            // main ends in System.exit
        } finally {
            System.setSecurityManager(sm);
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void printsCardinalityAndMembersOfABitmapFileOnHdfs() throws Exception {
        FileSystem fs = WelbevikTestCluster.dfs().getDFSCluster().getFileSystem();
        Path file = new Path("/checker/vip.bm");
        try (FSDataOutputStream os = fs.create(file)) {
            RoaringBitmap.bitmapOf(3, 7, 70000).serialize(os);
        }
        int[] status = {-1};

        assertEquals("cardinality=3\n", runMain(status, file.toString()));
        assertEquals(0, status[0]);
        assertEquals("cardinality=3\n{3,7,70000}\n", runMain(status, file.toString(), "true"));

        runMain(status);
        assertEquals(1, status[0]);
    }
}
