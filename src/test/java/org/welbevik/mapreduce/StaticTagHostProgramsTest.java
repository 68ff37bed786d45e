/*
 * Builds a three-zone group through the client API and runs WelbevikTagHostsExporter,
 * WelbevikStaticTagHostGroupDelete and WelbevikStaticTagDelete through runMain. fs.defaultFS
 * points at the local disk, so outputs land in a TemporaryFolder. The exporter's part files are
 * read and sorted, and the group-delete HFiles are scanned for DeleteColumn cells. The tag delete
 * is checked in the group table, in the tag source table and by query counts. Each test makes its
 * own group.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.welbevik.WelbevikTestCluster.runMain;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welbevik.WelbevikTestCluster;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.TagHostTable;
import org.welbevik.client.TagSourceTable;

/**
 * P10 WelbevikTagHostsExporter, P5 WelbevikStaticTagHostGroupDelete and P4 WelbevikStaticTagDelete through their
 * main, on a group of three tag zones tagged through the client API: hosts 000i_ui (i = 1..9), t_101_20240101 on
 * the odd ones, t_102_20240102:gold on u1, u2 and :silver on u3, u4, u5.
 */
public class StaticTagHostProgramsTest {

    /**
     * B is a tag without value; E takes the values gold and silver.
     */
    private static final String B = "t_101_20240101", E = "t_102_20240102";

    // the programs' outputs go to the local disk, where the test reads them
    private static final String[] LOCAL_FS = {"-D", "fs.defaultFS=file:///"};

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder out = new TemporaryFolder();

    private static TagHostTable createGroup(String group) throws Exception {
        TagHostTable hosts = WelbevikTestCluster.createGroup(group, 3, "0004,0007", B, E + ":gold", E + ":silver");
        for (int i = 1; i <= 9; i++) {
            if (i % 2 == 1) {
                hosts.tag("000" + i + "_u" + i, B, null);
            }
            if (i <= 5) {
                hosts.tag("000" + i + "_u" + i, E, i < 3 ? "gold" : "silver", null);
            }
        }
        return hosts;
    }

    private static String[] args(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(LOCAL_FS));
        all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    private static List<String> exported(String dir) throws Exception {
        List<String> lines = new ArrayList<>();
        // Only part-* files are read, so other files the job writes are skipped; lines are sorted
        // because their order across parts is not fixed.
        for (File part : new File(dir).listFiles((d, name) -> name.startsWith("part-"))) {
            lines.addAll(Files.readAllLines(part.toPath()));
        }
        Collections.sort(lines);
        return lines;
    }

    private static long count(TagHostTable hosts, String condition) throws Exception {
        return hosts.query(new QueryRequest.Builder().setCondition(condition).build()).getCount();
    }

    @Test
    public void exportsEveryMatchingHostOnceInTheDefaultAndTheArcherFormat() throws Exception {
        createGroup("pexp");
        // Starts at -1, so a 0 read afterwards was set by runMain.
        int[] status = {-1};
        runMain(status, WelbevikTagHostsExporter.class, args("pexp", B, out.getRoot() + "/default"));
        assertEquals(0, status[0]);
        // Lines hold the name after the row key's prefix, so row 0001_u1 is written as u1.
        assertEquals(Arrays.asList("u1", "u3", "u5", "u7", "u9"), exported(out.getRoot() + "/default"));

        // the argument keeps the tag ids listed; hosts left with none (u7, u9) are not written
        runMain(status, WelbevikTagHostsExporter.class, args("-D", "welbevik.data.export.format.class="
                + WelbevikDataOutputArcherFormat.class.getName(), "pexp", B + " OR " + E + ":gold", out.getRoot() + "/archer",
                "102"));
        assertEquals(0, status[0]);
        assertEquals(Arrays.asList("u1,102|gold|20240102", "u2,102|gold|20240102", "u3,102|silver|20240102",
                "u5,102|silver|20240102"), exported(out.getRoot() + "/archer"));
    }

    @Test
    public void writesDeleteHFilesForExactlyTheHostsCarryingTheTag() throws Exception {
        createGroup("phgd");
        int[] status = {-1};
        runMain(status, WelbevikStaticTagHostGroupDelete.class, args("phgd", E, out.getRoot() + "/hgd"));
        assertEquals(0, status[0]);

        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.getLocal(conf);
        List<String> deletes = new ArrayList<>();
        // The directory for column family I.
        for (FileStatus file : fs.listStatus(new org.apache.hadoop.fs.Path(out.getRoot() + "/hgd/part/I"))) {
            HFile.Reader reader = HFile.createReader(fs, file.getPath(), new CacheConfig(conf), conf);
            HFileScanner scanner = reader.getScanner(false, false);
            // seekTo returns false on an empty file, so the loop then reads nothing.
            for (boolean more = scanner.seekTo(); more; more = scanner.next()) {
                Cell cell = scanner.getKeyValue();
                assertEquals(KeyValue.Type.DeleteColumn.getCode(), cell.getTypeByte());
                deletes.add(Bytes.toString(CellUtil.cloneRow(cell)) + "/" + Bytes.toString(CellUtil.cloneQualifier(cell)));
            }
            reader.close();
        }
        Collections.sort(deletes);
        List<String> expected = new ArrayList<>();
        // Each of u1 to u5 gets deletes for both gold and silver, not only the value it carries;
        // u6 to u9 have no E and get none.
        for (int i = 1; i <= 5; i++) {
            expected.add("000" + i + "_u" + i + "/" + E + ":gold");
            expected.add("000" + i + "_u" + i + "/" + E + ":silver");
        }
        assertEquals(expected, deletes);
    }

    @Test
    public void deletesTheTagFromHostsZonesAndOnRequestTheTagSource() throws Exception {
        TagHostTable hosts = createGroup("pdel");
        Connection connection = WelbevikTestCluster.connection();
        int[] status = {-1};
        // gold is deleted from hosts but its source info is kept; B is deleted along with its
        // source info.
        runMain(status, WelbevikStaticTagDelete.class, args("pdel", E + ":gold", "noDeleteTagSourceInfo"));
        assertEquals(0, status[0]);
        runMain(status, WelbevikStaticTagDelete.class, args("pdel", B, "deleteTagSourceInfo"));
        assertEquals(0, status[0]);
        // a tag that no host carries: no delete HFiles, the tag source still loses it
        new TagSourceTable(connection, "pdel_src").addStaticTag("t_103_20240103");
        runMain(status, WelbevikStaticTagDelete.class, args("pdel", "t_103_20240103", "deleteTagSourceInfo"));
        assertEquals(0, status[0]);

        try (Table group = connection.getTable(TableName.valueOf("pdel"));
                Table source = connection.getTable(TableName.valueOf("pdel_src"))) {
            for (int i = 1; i <= 9; i++) {
                List<String> tags = new ArrayList<>();
                for (Cell cell : group.get(new Get(Bytes.toBytes("000" + i + "_u" + i))).rawCells()) {
                    tags.add(Bytes.toString(CellUtil.cloneQualifier(cell)));
                }
                // Only u3 to u5 keep a tag, E:silver: B is gone from the odd hosts and gold from
                // u1 and u2.
                assertEquals(i >= 3 && i <= 5 ? Arrays.asList(E + ":silver") : Arrays.asList(), tags);
            }
            // B's source row is gone, and so is t_103's, though no host carried it.
            assertFalse(source.exists(new Get(Bytes.toBytes(B))));
            assertFalse(source.exists(new Get(Bytes.toBytes("t_103_20240103"))));
            // E's source row survives with its !_gold column, because gold was deleted with
            // noDeleteTagSourceInfo.
            assertTrue(source.get(new Get(Bytes.toBytes(E))).containsColumn(Bytes.toBytes("I"), Bytes.toBytes("!_gold")));
        }
        // Queries through the zones agree: no host for B or gold, three for silver.
        assertEquals(0, count(hosts, B));
        assertEquals(0, count(hosts, E + ":gold"));
        assertEquals(3, count(hosts, E + ":silver"));
    }
}
