/*
 * Writes a serialized RoaringBitmap {3, 7, 70000} to HDFS and runs BitmapFileChecker's main on it,
 * checking the text that runMain returns and the status it sets. 70000 is above 65535, so the
 * bitmap spans two containers.
 */
package org.welbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.welbevik.WelbevikTestCluster.runMain;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.WelbevikTestCluster;

public class BitmapFileCheckerTest {

    @Test
    public void printsCardinalityAndMembersOfABitmapFileOnHdfs() throws Exception {
        FileSystem fs = WelbevikTestCluster.get().getDFSCluster().getFileSystem();
        Path file = new Path("/checker/vip.bm");
        try (FSDataOutputStream os = fs.create(file)) {
            RoaringBitmap.bitmapOf(3, 7, 70000).serialize(os);
        }
        int[] status = {-1};

        // With only the path, the checker prints the cardinality; adding "true" also prints the
        // members.
        assertEquals("cardinality=3\n", runMain(status, BitmapFileChecker.class, file.toString()));
        assertEquals(0, status[0]);
        assertEquals("cardinality=3\n{3,7,70000}\n", runMain(status, BitmapFileChecker.class, file.toString(), "true"));

        // With no arguments the exit status is 1.
        runMain(status, BitmapFileChecker.class);
        assertEquals(1, status[0]);
    }
}
