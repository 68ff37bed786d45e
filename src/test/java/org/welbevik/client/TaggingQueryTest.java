/*
 * Builds the tag group tq once and tags nine hosts with static tags and with dynamic $D tags. It
 * then checks listing, internal-ID lookups and each query option. Further tests check that dynamic
 * tags survive flush, compaction and reopen, that a zone failing inside a batch query is asked
 * again, and that a reload reads a static-tag checkpoint written straight to the file system. The
 * found helpers run a condition and map the result's internal IDs back to host names through
 * listTagHosts. The last three tests each make their own group (tf, tx or tr) and do not touch tq.
 */
package org.welbevik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.WelbevikTable;
import org.apache.hadoop.hbase.protobuf.generated.AdminProtos.GetRegionInfoResponse.CompactionState;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.WelbevikTestCluster;
import org.welbevik.filter.TFilter;
import org.welbevik.ipc.HBaseQueryExecutor;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.query.parser.ParseException;
import org.welbevik.zone.TagZone;

/**
 * C5-C10, H4, H5: tagging and querying hosts h0..h8 spread over the zones "", h3, h6 of group tq:
 * vip on even hosts, gender:male on h0-h4 (payload p<i>), gender:female on h5-h8, $D:hot on h1, h2, h7.
 */
public class TaggingQueryTest {

    /**
     * Built in tagHosts and read by the first two tests. The cold tags that
     * hostsAreTaggedListedAndFound adds to h3, h4 and h7 stay on it, so other queries on it must
     * not depend on their absence, since JUnit 4 does not promise an order of test methods.
     */
    private static TagHostTable hosts;

    @BeforeClass
    public static void tagHosts() throws Exception {
        AdminJobsTest.createGroup("tq");
        TagSourceTable source = new TagSourceTable(WelbevikTestCluster.connection(), "tq_src");
        for (String tag : new String[] {"vip", "gender:male", "gender:female"}) {
            source.addStaticTag(tag);
        }
        hosts = new TagHostTable("tq", WelbevikTestCluster.connection());
        // For i = 0..8, each even i gets vip and each i < 5 gets gender:male, the rest
        // gender:female. Each gender tag carries payload p<i>, so h2's gender:male holds p2, which
        // listAllTagById shows below.
        for (int i = 0; i < 9; i++) {
            if (i % 2 == 0) {
                hosts.tag("h" + i, "vip", null);
            }
            hosts.tag("h" + i, "gender", i < 5 ? "male" : "female", Bytes.toBytes("p" + i));
        }
        // Hot is tagged singly and in a batch, then torn from h8 and h3 singly and in a batch,
        // which leaves it on h1, h2 and h7 only.
        hosts.dynamicTag("h1", "hot", null);
        hosts.dynamicTag(new String[] {"h2", "h7", "h8", "h3"}, "hot", null);
        hosts.tearDynamicTag("h8", "hot");
        hosts.tearDynamicTag(new String[] {"h3"}, "hot");
        // These tags serve the range query in everyQueryOptionAnswers: d2024a TO d2024z takes
        // d2024a (h0, h4) and d2024b (h5) but not h8's d2025a.
        hosts.dynamicTag(new String[] {"h0", "h4"}, "d2024a", null);
        hosts.dynamicTag("h5", "d2024b", null);
        hosts.dynamicTag("h8", "d2025a", null);
    }

    /**
     * Turns each byte array into a string in list order, so the assertions compare hosts in the
     * order the call returned them.
     */
    private static List<String> names(List<byte[]> ids) {
        List<String> names = new ArrayList<>();
        ids.forEach(id -> names.add(Bytes.toString(id)));
        return names;
    }

    /**
     * An empty result yields an empty list without calling listTagHosts; otherwise the internal
     * IDs are mapped back to host names in result order.
     */
    private static List<String> found(TagHostTable table, QueryResult result) throws IOException {
        return result.listInternalIDs().isEmpty() ? list() : names(table.listTagHosts(result.listInternalIDs()));
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }

    /**
     * Runs a query with only the condition set and asserts that the count equals the number of
     * hosts listed, so every caller also checks that the two agree.
     */
    private static List<String> found(TagHostTable table, String condition) throws IOException {
        QueryResult result = table.query(new QueryRequest.Builder().setCondition(condition).build());
        List<String> names = found(table, result);
        assertEquals(names.size(), result.getCount());
        return names;
    }

    private static List<String> found(String condition) throws IOException {
        return found(hosts, condition);
    }

    @Test
    public void hostsAreTaggedListedAndFound() throws Exception {
        try (Table zones = WelbevikTestCluster.connection().getTable(TableName.valueOf("tq_TAGZONE"))) {
            assertTrue(zones instanceof WelbevikTable); // H5: queries take the batchQuery path
        }
        assertEquals(list("h0", "h2", "h4", "h6", "h8"), found("vip"));
        assertEquals(list("h0", "h1", "h2", "h3", "h4"), found("gender:male"));
        assertEquals(list("h1", "h2", "h7"), found("$D:hot"));

        // With true the values carry payloads (p2 on gender:male, empty elsewhere); with false, as
        // on the next line, gender:male's value is empty too. The dynamic tag appears as hot,
        // without the $D: prefix used in conditions, and the TreeMap fixes the key order of the
        // string.
        assertEquals("{gender:male=p2, hot=, vip=}", new TreeMap<>(hosts.listAllTagById("h2", true)).toString());
        assertEquals("{gender:male=, vip=}", new TreeMap<>(hosts.listStaticTagById("h2", false)).toString());
        assertEquals("{hot=}", hosts.listDynamicTagById("h2", true).toString());

        // Positions count from 1 in row order within a zone: the zone starting at h3 holds h3 at 1
        // and h4 at 2.
        assertEquals(2, hosts.getInternalTagHostID("h4"));
        // IDs read as zone index, #, position: 1#2 is the second host of the second zone (h4) and
        // 0#1 the first of the first (h0). Hosts come back in the order the IDs were asked for.
        assertEquals(list("h4", "h0"), names(hosts.listTagHosts(list("1#2", "0#1"))));

        // observer path: the zone's prePut tags; tearing is the endpoint's only
        Configuration conf = new Configuration(WelbevikTestCluster.connection().getConfiguration());
        conf.setBoolean(TagHostTable.CONF_WRITEBYENDPOINT, false);
        try (Connection observed = ConnectionFactory.createConnection(conf)) {
            TagHostTable byObserver = new TagHostTable("tq", observed);
            byObserver.dynamicTag("h3", "cold", null);
            byObserver.dynamicTag(new String[] {"h4", "h7"}, "cold", null);
            try {
                byObserver.tearDynamicTag("h4", "cold");
                fail("tear through the observer path");
            } catch (IOException expected) {
            }
        }
        // Tags written through the observer connection are seen by queries through the endpoint
        // one, and h4 stays cold because its tear failed.
        assertEquals(list("h3", "h4", "h7"), found("$D:cold"));
        // h3's hot was torn in tagHosts, so cold is its only dynamic tag.
        assertEquals("{cold=}", hosts.listDynamicTagById("h3", false).toString());
    }

    @Test
    public void everyQueryOptionAnswers() throws Exception {
        // h0 to h4 minus the even hosts leaves h1 and h3; dropping the hot hosts on the next line
        // removes h1.
        assertEquals(list("h1", "h3"), found("NOT vip AND gender:male"));
        assertEquals(list("h3"), found("NOT vip AND NOT $D:hot AND gender:male"));
        // vip OR hot covers h0, h1, h2, h4, h6, h7 and h8; of those, only h6, h7 and h8 are
        // female.
        assertEquals(list("h6", "h7", "h8"), found("(vip OR $D:hot) AND gender:female"));
        assertEquals(list("h0", "h4", "h5"), found("$D:[d2024a TO d2024z]"));
        // A tag no host carries gives an empty result with count 0, not an error.
        assertEquals(list(), found("nosuchtag"));
        for (byte[] key : new byte[][] {null, Bytes.toBytes("h6")}) {
            try {
                hosts.query(new QueryRequest.Builder().setCondition("vip AND (").build(), key, key);
                fail("bad condition");
            } catch (ParseException expected) {
            }
        }

        QueryRequest.Builder builder = new QueryRequest.Builder().setCondition("gender:female");
        QueryResult result = hosts.query(builder.setCountOnly(true).build());
        assertEquals(4, result.getCount());
        assertTrue(result.listInternalIDs().isEmpty());
        // The builder keeps its settings, so count-only must be switched off again. Among h5 to
        // h8, hot is on h7 only and vip is on h6 and h8.
        result = hosts.query(builder.setCountOnly(false).setInterestTags(list("vip", "$D:hot")).build());
        assertEquals("{$D:hot=1, vip=2}", new TreeMap<>(result.getCountOfInterestTags()).toString());
        // With h6 as both start and stop key only the zone starting at h6 is asked, so h5 drops
        // out.
        result = hosts.query(builder.build(), Bytes.toBytes("h6"), Bytes.toBytes("h6"));
        assertEquals(3, result.getCount());
        assertEquals(list("h6", "h7", "h8"), found(hosts, result));

        // limit is per zone, the first page spans the zones
        result = hosts.query(new QueryRequest.Builder().setCondition("vip").setLimit(1).setFirstPageSize(2).build());
        assertEquals(5, result.getCount());
        // Each entry is its zone's first vip host: h0 at 0#1, h4 at 1#2 (h3 at 1 lacks vip), and
        // h6 at 2#1.
        assertEquals(list("0#1", "1#2", "2#1"), result.listInternalIDs());
        assertEquals(list("h0", "h4"), names(result.getTagHostsOfFirstPage()));

        // Matches per host of vip, gender:male and hot: h2 has 3; h0, h1 and h4 have 2; h3, h6, h7
        // and h8 have 1 and fall below the minimum.
        builder = new QueryRequest.Builder().setCondition("vip OR gender:male OR $D:hot").setMinimumNumberShouldMatch(2);
        builder.setCountOfGroups(true);
        result = hosts.query(builder.build());
        // More matches come first (h2), then the two-match hosts in row order.
        assertEquals(list("h2", "h0", "h1", "h4"), found(hosts, result));
        assertEquals("{3=1, 2=3}", result.getMatchNumberCounts().toString());
        // With countOfGroups the counts are per clause over the four matches: $0 vip on h0, h2,
        // h4; $1 gender:male on all four; $2 hot on h1, h2.
        assertEquals("{$0=3, $1=4, $2=2}", new TreeMap<>(result.getCountOfInterestTags()).toString());

        // vip weighs 3 and gender:male 1, and hot adds nothing by default. So h0, h2 and h4 score
        // 4, h6 and h8 score 3, and h1 and h3 score 1.
        builder = new QueryRequest.Builder().setCondition("vip^3 OR gender:male OR $D:hot");
        builder.setMinimumScoreShouldMatch(3);
        assertEquals("{4.0=3, 3.0=2}", hosts.query(builder.build()).getMatchScoreCounts().toString());
        // Scoring dynamic tags adds 1 for hot: h2 reaches 5, while h1 reaches only 2 and stays
        // out.
        builder.setScoreDynamicTag(true);
        result = hosts.query(builder.build());
        assertEquals("{5.0=1, 4.0=2, 3.0=2}", result.getMatchScoreCounts().toString());
        assertEquals(list("h2", "h0", "h4", "h6", "h8"), found(hosts, result));

        builder = new QueryRequest.Builder().setCondition("marco(city, beijing) AND vip");
        // The key city,beijing stands for the sub-query $D:hot, so the condition becomes hot AND
        // vip, which only h2 meets.
        builder.addMarcoTag("city,beijing", new QueryRequest.Builder().setCondition("$D:hot").build());
        assertEquals(list("h2"), found(hosts, hosts.query(builder.build())));
        // a marco sub-query asking more matches than it has clauses matches no host
        builder = new QueryRequest.Builder().setCondition("marco(city, shanghai) OR vip");
        builder.addMarcoTag("city,shanghai", new QueryRequest.Builder().setCondition("$D:hot OR gender:female")
                .setMinimumNumberShouldMatch(3).build());
        assertEquals(list("h0", "h2", "h4", "h6", "h8"), found(hosts, hosts.query(builder.build())));
        // gender:male OR hot gives h0 to h4 and h7; the global NOT, given host names, removes h0
        // and h7.
        result = hosts.query(new QueryRequest.Builder().setCondition("gender:male OR $D:hot")
                .setFilter(new TFilter().setGlobalNot(list(Bytes.toBytes("h0"), Bytes.toBytes("h7")))).build());
        assertEquals(list("h1", "h2", "h3", "h4"), found(hosts, result));
    }

    @Test
    public void dynamicTagsSurviveFlushCompactionAndReopen() throws Exception {
        AdminJobsTest.createGroup("tf");
        TagHostTable table = new TagHostTable("tf", WelbevikTestCluster.connection());
        // The first flush writes these three tags to a store file. The tag, tear and tag that
        // follow land in a second file, so the query must merge both, with h4's tear hiding its
        // earlier tag.
        table.dynamicTag(new String[] {"h1", "h4", "h7"}, "warm", null);
        TableName zones = TableName.valueOf("tf_TAGZONE");
        try (Admin admin = WelbevikTestCluster.connection().getAdmin()) {
            admin.flush(zones);
            table.dynamicTag("h2", "warm", null);
            table.tearDynamicTag("h4", "warm");
            table.dynamicTag("h5", "warm", null);
            admin.flush(zones);
            assertEquals(list("h1", "h2", "h5", "h7"), found(table, "$D:warm"));
            // majorCompact returns once the compaction is requested. The pause keeps the poll from
            // reading NONE before it starts; the loop then polls every 200 ms, at most 300 times.
            admin.majorCompact(zones);
            Thread.sleep(1000);
            for (int i = 0; i < 300 && admin.getCompactionState(zones) != CompactionState.NONE; i++) {
                Thread.sleep(200);
            }
            assertEquals(list("h1", "h2", "h5", "h7"), found(table, "$D:warm"));

            admin.disableTable(zones);
            admin.enableTable(zones);
            AdminJobsTest.readyZones("tf");
        }
        // a new host of a reopened zone takes the next position: h4 has 1, h5 2
        table.dynamicTag("h4b", "warm", null);
        assertEquals(3, table.getInternalTagHostID("h4b"));
        // Results follow position within a zone, not key order: h4b at 3 comes after h5 at 2.
        assertEquals(list("h1", "h2", "h5", "h4b", "h7"), found(table, "$D:warm"));

        // a row wider than the flush batch limit (3600), then tears of it far apart in position:
        // a flush of two, a major compaction of over 50 (merge threshold) cells
        String[] more = new String[3601];
        for (int i = 0; i < more.length; i++) {
            more[i] = String.format("h4_%04d", i);
        }
        table.dynamicTag(more, "warm", null);
        // The new hosts continue h4b's zone after its position 3, so more[i] gets 4 + i: more[12]
        // is 16 and more[129] is 133.
        assertEquals(16, table.getInternalTagHostID(more[12]));
        assertEquals(133, table.getInternalTagHostID(more[129]));
        // subList(13, 62) is more[13] to more[61], 49 hosts; with more[129] the second tear covers
        // 50.
        List<String> torn = new ArrayList<>(Arrays.asList(more).subList(13, 62));
        torn.add(more[129]);
        try (Admin admin = WelbevikTestCluster.connection().getAdmin()) {
            admin.flush(zones);
            table.tearDynamicTag(new String[] {"h4b", more[12]}, "warm");
            admin.flush(zones);
            table.tearDynamicTag(torn.toArray(new String[0]), "warm");
            admin.flush(zones);
            admin.majorCompact(zones);
            Thread.sleep(1000);
            for (int i = 0; i < 300 && admin.getCompactionState(zones) != CompactionState.NONE; i++) {
                Thread.sleep(200);
            }
        }
        // After the compaction each zone's D family must hold a single store file, so the query
        // below reads only what the merge kept.
        for (HRegion zone : WelbevikTestCluster.get().getHBaseCluster().getRegions(zones)) {
            assertEquals(1, zone.getStore(Bytes.toBytes("D")).getStorefilesCount());
        }
        // Expected: h1, h2, h5, then the h4_ hosts left after removing more[12] and the torn ones,
        // by position from 4 up, then h7.
        List<String> warm = new ArrayList<>(list("h1", "h2", "h5"));
        warm.addAll(Arrays.asList(more));
        warm.remove(more[12]);
        warm.removeAll(torn);
        warm.add("h7");
        assertEquals(warm, found(table, "$D:warm"));
    }

    /** Fails the next query of zone h3 once, as a zone that is still opening does. */
    public static class OnceFailingQueryExecutor extends HBaseQueryExecutor {

        /**
         * Set by the test thread and read by the zone's query calls, hence static and atomic.
         */
        static final AtomicBoolean FAIL_NEXT = new AtomicBoolean();

        public OnceFailingQueryExecutor(HRegion region, TagZone tagZone, Boolean dumpTracingLogs) {
            super(region, tagZone, dumpTracingLogs);
        }

        /**
         * Only the zone whose start key is h3 fails, and only while the flag is set.
         * getAndSet(false) clears it in the same step, so a single call throws even under
         * concurrent queries.
         */
        @Override
        public WelbevikServiceProtos.QueryResponseInRegion query(WelbevikServiceProtos.QueryRequest request)
                throws IOException {
            if (Bytes.equals(startKey, Bytes.toBytes("h3")) && FAIL_NEXT.getAndSet(false)) {
                throw new IOException("zone h3 is not ready");
            }
            return super.query(request);
        }
    }

    @Test
    public void aZoneThatFailsInABatchIsAskedAgain() throws Exception {
        AdminJobsTest.createGroup("tx");
        TagHostTable table = new TagHostTable("tx", WelbevikTestCluster.connection());
        table.dynamicTag(new String[] {"h1", "h4", "h7"}, "warm", null);
        TableName zones = TableName.valueOf("tx_TAGZONE");
        try (Admin admin = WelbevikTestCluster.connection().getAdmin()) {
            HTableDescriptor descriptor = admin.getTableDescriptor(zones);
            descriptor.setConfiguration("welbevik.query.executor.class", OnceFailingQueryExecutor.class.getName());
            admin.disableTable(zones);
            admin.modifyTable(zones, descriptor);
            admin.enableTable(zones);
            AdminJobsTest.readyZones("tx");
        }
        // Armed only after the zones are ready again, so the query below is the one that meets the
        // failure.
        OnceFailingQueryExecutor.FAIL_NEXT.set(true);
        // h4 from zone h3 still comes back, so the failed zone was asked again; the next assertion
        // shows the failure did happen.
        assertEquals(list("h1", "h4", "h7"), found(table, "$D:warm"));
        assertFalse(OnceFailingQueryExecutor.FAIL_NEXT.get());
    }

    @Test
    public void reloadServesTheLatestCheckpoint() throws Exception {
        AdminJobsTest.createGroup("tr");
        new TagSourceTable(WelbevikTestCluster.connection(), "tr_src").addStaticTag("vip");
        TagHostTable table = new TagHostTable("tr", WelbevikTestCluster.connection());
        for (String host : new String[] {"h1", "h3", "h4", "h5"}) {
            table.tag(host, "vip", null);
        }
        // The encoded name of the zone holding h4 names that zone's subdirectory in the
        // checkpoint.
        String zone = WelbevikTestCluster.connection().getRegionLocator(TableName.valueOf("tr_TAGZONE"))
                .getRegionLocation(Bytes.toBytes("h4")).getRegionInfo().getEncodedName();
        // checkpoint 1700000000000 holds vip (tag id 1) for h3 and h5 of zone h3 only
        try (FSDataOutputStream out = WelbevikTestCluster.get().getDFSCluster().getFileSystem()
                .create(new org.apache.hadoop.fs.Path("/welbevik/tr/1700000000000/" + zone + "/1"))) {
            // The bitmap holds the internal positions of h3 and h5, written in RoaringBitmap's
            // serialized form.
            RoaringBitmap.bitmapOf(table.getInternalTagHostID("h3"), table.getInternalTagHostID("h5")).serialize(out);
        }
        assertTrue(table.reloadStaticTag());
        // h4, left out of the bitmap, and h1, whose zone has no file in the checkpoint, no longer
        // match, so vip is answered from the checkpoint alone.
        assertEquals(list("h3", "h5"), found(table, "vip"));
    }
}
