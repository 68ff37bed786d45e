/*
 * Integration tests on the shared mini cluster: they create tag sources and tag host groups
 * through HBaseAdminService, then check the HBase tables, coprocessors, region start keys, the tag
 * source's registry row, HDFS directories and the TagZones held by WelbevikZoneManager. Each test
 * uses its own group name on the one cluster. Tests poll until a group's three zones report ready
 * before reading zone state.
 */
package org.welbevik.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;
import org.welbevik.WelbevikTestCluster;
import org.welbevik.exceptions.IllegalTagNameException;
import org.welbevik.ipc.TagSourceCoprocessor;
import org.welbevik.ipc.WelbevikCoprocessor;
import org.welbevik.zone.TagZone;
import org.welbevik.zone.WelbevikZoneManager;

/**
 * C1-C4 and H1-H3: tag sources, tag host groups and static tag definitions through the client API.
 */
public class AdminJobsTest {

    /**
     * Row key of the tag source row that lists its registered TAGZONE tables, one column per table
     * under family I, as the assertions read it.
     */
    static final byte[] REGISTRY_ROW = {0};

    static final byte[] I = Bytes.toBytes("I");

    /** Creates tag source {@code <group>_src} and the group with zones "", h3, h6; waits until the zones are ready. */
    static Collection<TagZone> createGroup(String group) throws Exception {
        HBaseAdminService admin = new HBaseAdminService(WelbevikTestCluster.connection());
        admin.addTagSource(new CreateTagSource(group + "_src"));
        admin.addTagHostGroup(new CreateTagHostGroup().setTagSource(group + "_src").setTagHostGroup(group)
                .setTagZones(3).setSplitKeys("h3,h6"));
        // The zones are polled for readiness rather than used as soon as the create calls return.
        return readyZones(group);
    }

    /**
     * Polls the zone manager every 100 ms, at most 300 times (about 30 s), until the group's
     * _TAGZONE table has exactly three zones and each reports service ready; any other outcome
     * ends in AssertionError.
     */
    static Collection<TagZone> readyZones(String group) throws Exception {
        for (int i = 0; i < 300; i++) {
            Collection<TagZone> zones = WelbevikZoneManager.getInstance()
                    .getTagZones(TableName.valueOf(group + "_TAGZONE")).values();
            if (zones.size() == 3 && zones.stream().allMatch(TagZone::isServiceReady)) {
                return zones;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("tag zones of " + group + " not ready");
    }

    /**
     * Reads a tag source's registry row; an empty Result means no TAGZONE table is registered.
     */
    static Result registry(String tagSource) throws Exception {
        try (Table table = WelbevikTestCluster.connection().getTable(TableName.valueOf(tagSource))) {
            return table.get(new Get(REGISTRY_ROW));
        }
    }

    /**
     * Covers duplicate creation, a group whose tag source does not exist, the tables and
     * coprocessors a group gets, re-registration when the tag source reopens, and removal of the
     * group's tables, HDFS directory and registry entry.
     */
    @Test
    public void tagSourceAndGroupAreCreatedRegisteredAndRemoved() throws Exception {
        Connection connection = WelbevikTestCluster.connection();
        HBaseAdminService service = new HBaseAdminService(connection);
        createGroup("aj");
        try {
            // aj_src already exists from createGroup, so creating it a second time must throw
            // IOException.
            service.addTagSource(new CreateTagSource("aj_src"));
            fail("second create of a tag source");
        } catch (IOException expected) {
        }
        try {
            // aj_nosrc was never created; the failed call must also leave no ajx_TAGZONE table, as
            // asserted below.
            service.addTagHostGroup(new CreateTagHostGroup().setTagSource("aj_nosrc").setTagHostGroup("ajx")
                    .setTagZones(2).setSplitKeys("h5"));
            fail("group without its tag source");
        } catch (IOException expected) {
        }

        TableName zoneTable = TableName.valueOf("aj_TAGZONE");
        FileSystem fs = WelbevikTestCluster.get().getDFSCluster().getFileSystem();
        try (Admin admin = connection.getAdmin()) {
            assertFalse(admin.tableExists(TableName.valueOf("ajx_TAGZONE")));
            assertTrue(admin.getTableDescriptor(TableName.valueOf("aj_src")).hasCoprocessor(TagSourceCoprocessor.class.getName()));
            HTableDescriptor zones = admin.getTableDescriptor(zoneTable);
            assertTrue(zones.hasCoprocessor(WelbevikCoprocessor.class.getName()));
            // The zone table's descriptor records its tag source under the _TAG_SOURCE_ key.
            assertEquals("aj_src", zones.getValue("_TAG_SOURCE_"));
            // The zone table and the host table aj must have the same start keys: the empty key,
            // then h3 and h6 from setSplitKeys.
            byte[][] splits = {{}, Bytes.toBytes("h3"), Bytes.toBytes("h6")};
            assertArrayEquals(splits, connection.getRegionLocator(zoneTable).getStartKeys());
            assertArrayEquals(splits, connection.getRegionLocator(TableName.valueOf("aj")).getStartKeys());
            assertTrue(registry("aj_src").containsColumn(I, Bytes.toBytes("aj_TAGZONE")));

            // H2: an opening tag source registers the TAGZONE tables configured with it
            try (Table source = connection.getTable(TableName.valueOf("aj_src"))) {
                // Deleting the registry row, then disabling and enabling the table, shows that the
                // row is written again when the tag source opens, not only at group creation.
                source.delete(new Delete(REGISTRY_ROW));
            }
            assertTrue(registry("aj_src").isEmpty());
            admin.disableTable(TableName.valueOf("aj_src"));
            admin.enableTable(TableName.valueOf("aj_src"));
            assertTrue(registry("aj_src").containsColumn(I, Bytes.toBytes("aj_TAGZONE")));

            // C3, H3
            assertTrue(fs.exists(new Path("/welbevik/aj")));
            // Removing the group drops both of its tables and deletes its directory under
            // /welbevik.
            service.removeTagHostGroup("aj");
            assertFalse(admin.tableExists(zoneTable));
            assertFalse(admin.tableExists(TableName.valueOf("aj")));
        }
        assertFalse(fs.exists(new Path("/welbevik/aj")));
        // Removal also drops the group's column from the registry row, which ends up empty because
        // aj was the only group of aj_src.
        assertTrue(registry("aj_src").isEmpty());
    }

    @Test
    public void zonesLoadTheTagSourceAndRefuseToSplit() throws Exception {
        Connection connection = WelbevikTestCluster.connection();
        new HBaseAdminService(connection).addTagSource(new CreateTagSource("ah_src"));
        TagSourceTable source = new TagSourceTable(connection, "ah_src");
        source.addStaticTag("vip");
        source.addStaticTag("gender:male");
        new HBaseAdminService(connection).addTagHostGroup(new CreateTagHostGroup().setTagSource("ah_src")
                .setTagHostGroup("ah").setTagZones(3).setSplitKeys("h3,h6"));

        for (TagZone zone : readyZones("ah")) {
            // Each zone holds one bitmap per static tag, keyed by the full tag key, so an enum
            // value such as gender:male is a key of its own.
            assertEquals(new TreeSet<>(Arrays.asList("gender:male", "vip")), zone.getBitmaps().keySet());
        }
        TableName zoneTable = TableName.valueOf("ah_TAGZONE");
        try (Admin admin = connection.getAdmin()) {
            // h7 lies inside the last region; after 5 s the table must still have 3 regions,
            // though a fixed wait only shows that no split happened within that time.
            admin.split(zoneTable, Bytes.toBytes("h7"));
            Thread.sleep(5000);
            assertEquals(3, admin.getTableRegions(zoneTable).size());
        }
    }

    @Test
    public void staticTagsAreDefinedInTheSourceAndEveryZone() throws Exception {
        Collection<TagZone> zones = createGroup("ac");
        TagSourceTable source = new TagSourceTable(WelbevikTestCluster.connection(), "ac_src");
        source.addStaticTag("vip");
        source.addStaticTag("gender:male");
        source.addStaticTag("gender:female");
        // A name with a disallowed character, one with more than one colon, and the empty name
        // must each be rejected with IllegalTagNameException.
        for (String illegal : new String[] {"v!p", "a:b:c", ""}) {
            try {
                source.addStaticTag(illegal);
                fail(illegal);
            } catch (IllegalTagNameException expected) {
            }
        }

        try (Table table = WelbevikTestCluster.connection().getTable(TableName.valueOf("ac_src"))) {
            // A plain tag's row holds its ID under !ID and type B under !T; the enum tag gender
            // gets type E and one !_<value> column per value, and IDs 1, 2 and 3 follow the order
            // vip, male, female were added.
            assertEquals("{!ID=1, !T=B}", row(table, "vip"));
            assertEquals("{!T=E, !_female=3, !_male=2}", row(table, "gender"));
            assertZonesHave(zones, "gender:female", "gender:male", "vip");

            // tagged online only, so the zones have no checkpoint
            TagHostTable hosts = new TagHostTable("ac", WelbevikTestCluster.connection());
            // h4 is tagged first, so the tags deleted below have non-empty bitmaps when they are
            // removed.
            hosts.tag("h4", "vip", null);
            hosts.tag("h4", "gender", "female", null);
            // Deleting one enum value removes only that value's column and zone bitmap; the other
            // value keeps its ID.
            source.deleteStaticTag("gender:female");
            assertZonesHave(zones, "gender:male", "vip");
            assertEquals("{!T=E, !_male=2}", row(table, "gender"));
            source.deleteStaticTag("vip");
            assertZonesHave(zones, "gender:male");
            // Deleting vip removes every cell of its row, so row() returns an empty map.
            assertEquals("{}", row(table, "vip"));
        }
    }

    /**
     * Returns the row's qualifiers and values as a sorted map string, such as {!ID=1, !T=B}, so
     * the result does not depend on cell order; a missing row gives {}.
     */
    private static String row(Table table, String row) throws IOException {
        Map<String, String> cells = new TreeMap<>();
        Result result = table.get(new Get(Bytes.toBytes(row)));
        for (Cell cell : result.isEmpty() ? new Cell[0] : result.rawCells()) {
            cells.put(Bytes.toString(CellUtil.cloneQualifier(cell)), Bytes.toString(CellUtil.cloneValue(cell)));
        }
        return cells.toString();
    }

    /**
     * Each zone's bitmap key set must equal the given tag keys exactly, with no extra keys.
     */
    private static void assertZonesHave(Collection<TagZone> zones, String... tagKeys) throws IOException {
        Set<String> expected = new TreeSet<>(Arrays.asList(tagKeys));
        for (TagZone zone : zones) {
            assertEquals(expected, zone.getBitmaps().keySet());
        }
    }
}
