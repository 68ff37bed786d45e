/*
 * Runs HBaseDynamicTagStore on a single local region with family D, merging on write with a merge
 * threshold of 2, and runs LocalFileSystem against an empty data root. openRegion builds the
 * region and store once; every test shares them, so each test uses its own tag names. closeRegion
 * closes the region and then its WAL.
 */
package org.welbevik.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Ranges;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.common.HBaseQualifiers;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.dynamictag.DynamicTagChunk;
import org.welbevik.dynamictag.DynamicTagContainer;

/**
 * C6/C7 at the tag store: HBaseDynamicTagStore on a local tag zone region (family D, no cluster),
 * merging on write as with welbevik.tagzone.dynamitag.async.compact=false; LocalFileSystem's mapping file.
 */
public class TagStoresTest {

    private static HRegion region;

    private static HBaseDynamicTagStore store;

    @BeforeClass
    public static void openRegion() throws Exception {
        HBaseTestingUtility util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        // Both the default file system and the HBase root are local file URIs, so the region needs
        // no HDFS.
        conf.set("fs.defaultFS", "file:///");
        // conf/hbase-site.xml's hbase.rootdir is the local start's HDFS
        conf.set("hbase.rootdir", new File(util.getDataTestDir().toString()).toURI().toString());
        conf.setBoolean("welbevik.tagzone.dynamitag.async.compact", false);
        // With a threshold of 2, the 200 appends below pass the merge point many times.
        conf.setInt("welbevik.dynamictag.merge.threshold", 2);
        HTableDescriptor table = new HTableDescriptor(TableName.valueOf("store_TAGZONE"));
        table.addFamily(new HColumnDescriptor(HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY));
        // Null start and end keys give one region that covers every row key.
        region = util.createLocalHRegion(table, null, null);
        store = new HBaseDynamicTagStore(region, conf);
    }

    @AfterClass
    public static void closeRegion() throws Exception {
        // scratch data: closed without flushing
        region.close(true);
        region.getWAL().close();
    }

    @Test
    public void tagsWrittenRightAfterAMergeAreKept() throws Exception {
        // 200 appends then tearing every even host must leave 100, so tags written just after a
        // merge are not lost.
        for (int host = 0; host < 200; host++) {
            store.append("merged", host);
        }
        assertEquals(200, store.read("merged").getCardinality());
        for (int host = 0; host < 200; host += 2) {
            store.tear("merged", host);
        }
        assertEquals(100, store.read("merged").getCardinality());
    }

    @Test
    public void rangesOpenAtEitherEnd() throws Exception {
        store.append("r1", 1);
        store.append("r2", 2);
        store.append("r3", 3);
        // Other tests' tags, such as "merged", can also fall in these ranges, so only r1, r2 and
        // r3 are checked.
        Map<String, RoaringBitmap> atLeast = store.readRange(Ranges.atLeast("r2"));
        assertEquals(RoaringBitmap.bitmapOf(2), atLeast.get("r2"));
        assertEquals(RoaringBitmap.bitmapOf(3), atLeast.get("r3"));
        assertFalse(atLeast.containsKey("r1"));
        Map<String, RoaringBitmap> below = store.readRange(Ranges.lessThan("r2"));
        assertEquals(RoaringBitmap.bitmapOf(1), below.get("r1"));
        assertFalse(below.containsKey("r2") || below.containsKey("r3"));
    }

    @Test
    public void emptyPostingListDecodesToAnEmptyBitmap() {
        // An empty container must encode and decode back to an empty bitmap.
        assertEquals(new RoaringBitmap(), store.decodePostingList(store.encodePostingList(new DynamicTagContainer(0))));
    }

    @Test
    public void interruptedChunkFlushIsNotReportedAsDone() throws Exception {
        DynamicTagChunk chunk = new DynamicTagChunk("f");
        chunk.addDynamicTag("f", "f1", 1);
        // the sub-task waits for this row while the flushing thread is interrupted, as stopFlusher does
        Region.RowLock lock = region.getRowLock(WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(
                new byte[] {0, 0}, "f1"));
        boolean flushed;
        try {
            Thread.currentThread().interrupt();
            flushed = store.flushChunk("f", chunk.getDynamicTags());
        } finally {
            // Clearing the interrupt flag and releasing the lock in finally keeps both from
            // reaching later tests on this thread and region.
            Thread.interrupted();
            lock.release();
        }
        assertFalse(flushed);
        assertNull(store.getFlushProgress());
    }

    @Test
    public void readingAMissingMappingFileFailsWithAnIOException() throws Exception {
        Configuration conf = new Configuration(false);
        // The data root is a directory without mapping files, so readMappingFile("g", "z") must
        // throw IOException, and its message must name the zone as "TagZone: z".
        conf.set("welbevik.data.root", new File("target/test-data/local-welbevik").getAbsolutePath());
        try {
            new LocalFileSystem(conf).readMappingFile("g", "z");
            fail("no mapping file, no stream");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("TagZone: z"));
        }
    }
}
