/*
 * Runs the BuildBitMapFile job and checks the checkpoint it writes under /welbevik/<group>. The
 * checkpoint has a directory per run, a subdirectory per zone named by its encoded region name,
 * and a bitmap file per static tag named by tag id. BitmapFileChecker prints each file's
 * cardinality and positions, joined here in zone order into one string.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.welbevik.WelbevikTestCluster.runMain;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.createGroup;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.run;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.junit.Test;
import org.welbevik.WelbevikTestCluster;
import org.welbevik.tools.BitmapFileChecker;

public class BuildBitMapFileTest {

    @Test
    public void writesOneBitmapFilePerZoneAndStaticTag() throws Exception {
        createGroup("bmfile");
        run(BuildBitMapFile.class, "bmfile_src", "bmfile", "/bmfile/out");

        FileSystem fs = WelbevikTestCluster.get().getDFSCluster().getFileSystem();
        FileStatus[] checkpoints = fs.listStatus(new Path("/welbevik/bmfile"));
        // One run makes exactly one checkpoint directory.
        assertEquals(1, checkpoints.length);
        StringBuilder files = new StringBuilder();
        try (RegionLocator zones = WelbevikTestCluster.connection().getRegionLocator(TableName.valueOf("bmfile_TAGZONE"))) {
            for (HRegionLocation zone : zones.getAllRegionLocations()) {
                files.append("zone ");
                for (FileStatus file : fs.listStatus(new Path(checkpoints[0].getPath(), zone.getRegionInfo().getEncodedName()))) {
                    // tag ids: vip 1, gender:male 2, gender:female 3; positions: row order in the zone from 1 (h7 too)
                    files.append(file.getPath().getName()).append(' ').append(
                            runMain(new int[1], BitmapFileChecker.class, file.getPath().toString(), "true"));
                }
            }
        }
        // Each file shows as tag id, cardinality and positions. A zone with no host of a tag has
        // no file for it, so the first zone has none for tag 3.
        assertEquals("zone 1 cardinality=2\n{1,3}\n2 cardinality=3\n{1,2,3}\n"
                + "zone 1 cardinality=1\n{2}\n2 cardinality=2\n{1,2}\n3 cardinality=1\n{3}\n"
                + "zone 1 cardinality=2\n{1,3}\n3 cardinality=2\n{1,3}\n", files.toString());
    }

    @Test
    public void zonesWithoutHostsGetNoBitmapFiles() throws Exception {
        // one host, in the first of three zones: the reducers of the other two get no rows
        WelbevikTestCluster.createGroup("bmfile1", 3, "h3,h6", "vip").tag("h1", "vip", null);
        run(BuildBitMapFile.class, "bmfile1_src", "bmfile1", "/bmfile1/out");

        FileSystem fs = WelbevikTestCluster.get().getDFSCluster().getFileSystem();
        FileStatus[] checkpoints = fs.listStatus(new Path("/welbevik/bmfile1"));
        assertEquals(1, checkpoints.length);
        // The checkpoint holds a single zone directory, the first zone's.
        assertEquals(1, fs.listStatus(checkpoints[0].getPath()).length);
    }
}
