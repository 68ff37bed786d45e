/*
 * Builds a nine-host group over three zones, records its answers to static and dynamic conditions,
 * drops and recreates the zone table, rebuilds the data with WelbevikDataRebuilder or
 * WelbevikDataRebuilder2, bulk-loads it and waits until the answers match the recorded ones. Its
 * package-level helpers and condition arrays are shared with WelbevikMapDataBuilderTest.
 * awaitAnswers relies on the expected list opening with the vip answer, so STATIC must keep "vip"
 * first.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.welbevik.WelbevikTestCluster.runMain;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;
import org.welbevik.WelbevikTestCluster;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.client.TagHostTable;
import org.welbevik.client.TagSourceTable;
import org.welbevik.tools.RecreateTagZoneTable;

public class WelbevikDataRebuilderTest {

    /**
     * Keep "vip" first: awaitAnswers compares expected.get(0) with a lone vip answer.
     */
    static final String[] STATIC = {"vip", "gender:male", "vip AND NOT gender:male"};

    static final String[] DYNAMIC = {"$D:hot", "$D:hot OR (vip AND gender:male)"};

    /** Count and hosts of each condition, e.g. "vip=5[h0, h2, h4, h6, h8]". */
    static List<String> answers(TagHostTable hosts, String[]... conditions) throws Exception {
        // A first page of 100 holds all nine hosts, so found lists every match; each entry reads
        // like "vip=5[h0, h2, h4, h6, h8]".
        List<String> answers = new ArrayList<>();
        for (String[] group : conditions) {
            for (String condition : group) {
                QueryResult result = hosts.query(new QueryRequest.Builder().setCondition(condition)
                        .setFirstPageSize(100).build());
                List<String> found = new ArrayList<>();
                for (byte[] host : result.getTagHostsOfFirstPage()) {
                    found.add(Bytes.toString(host));
                }
                Collections.sort(found);
                answers.add(condition + "=" + result.getCount() + found);
            }
        }
        return answers;
    }

    /**
     * Zones reload bitmap checkpoints in the background and keep compound answers for minutes: waits until
     * all zones serve vip (expected.get(0); a single tag is not cached), then asks the conditions.
     */
    static void awaitAnswers(List<String> expected, TagHostTable hosts, String[]... conditions) throws Exception {
        // Up to 60 tries 500 ms apart, about 30 seconds, waiting only on vip; the full list is
        // then compared once, with no retry.
        for (int i = 0; i < 60 && !expected.subList(0, 1).equals(answers(hosts, new String[] {"vip"})); i++) {
            Thread.sleep(500);
        }
        assertEquals(expected, answers(hosts, conditions));
    }

    /**
     * A tag source and a group of 3 zones: h0..h8, vip on even hosts, gender male below h5, female
     * above but h7, whose only tag is the dynamic $D:hot (as on h1, h2).
     */
    static TagHostTable createGroup(String group) throws Exception {
        // Hosts h0..h8 are tagged one at a time below; the split string "h3,h6" goes with the zone
        // count 3.
        TagHostTable hosts = WelbevikTestCluster.createGroup(group, 3, "h3,h6", "vip", "gender:male", "gender:female");
        // Even i gets vip: h0, h2, h4, h6, h8. Every i but 7 gets gender, male for i below 5
        // (h0..h4) and female for h5, h6, h8.
        for (int i = 0; i < 9; i++) {
            if (i % 2 == 0) {
                hosts.tag("h" + i, "vip", null);
            }
            if (i != 7) {
                hosts.tag("h" + i, "gender", i < 5 ? "male" : "female", null);
            }
        }
        // h8 gets hot and loses it at once, so $D:hot covers h1, h2, h7 and the tear path is part
        // of what a rebuild must reproduce.
        hosts.dynamicTag(new String[] {"h1", "h2", "h7", "h8"}, "hot", null);
        hosts.tearDynamicTag("h8", "hot");
        return hosts;
    }

    /** Drops the zone table as a user does (disable, delete), then P12 recreates it with 3 zones. */
    static void dropAndRecreateZones(String group) throws Exception {
        TableName zones = TableName.valueOf(group + "_TAGZONE");
        try (Admin admin = WelbevikTestCluster.connection().getAdmin()) {
            // HBase deletes only disabled tables, so disable must come first.
            admin.disableTable(zones);
            admin.deleteTable(zones);
            int[] status = {-1};
            runMain(status, RecreateTagZoneTable.class, group, "3");
            assertEquals(0, status[0]);
            assertEquals(3, admin.getTableRegions(zones).size());
        }
    }

    static void run(Class<?> program, String... args) throws Exception {
        int[] status = {-1};
        runMain(status, program, args);
        // The program's simple name is the assert message, so a failing step is named.
        assertEquals(program.getSimpleName(), 0, status[0]);
    }

    @Test
    public void rebuiltZonesAnswerAsBefore() throws Exception {
        TagHostTable hosts = createGroup("rebuild");
        List<String> before = answers(hosts, STATIC, DYNAMIC);
        // vip AND NOT gender:male is {h0, h2, h4, h6, h8} minus {h0..h4}, giving h6 and h8; the
        // last condition is {h1, h2, h7} joined with {h0, h2, h4}, giving five hosts.
        assertEquals("[vip=5[h0, h2, h4, h6, h8], gender:male=5[h0, h1, h2, h3, h4], "
                + "vip AND NOT gender:male=2[h6, h8], $D:hot=3[h1, h2, h7], "
                + "$D:hot OR (vip AND gender:male)=5[h0, h1, h2, h4, h7]]", before.toString());

        dropAndRecreateZones("rebuild");
        // Right after the recreate the zones hold no bitmaps, so vip counts 0 until the rebuild is
        // loaded.
        assertEquals(0, hosts.query(new QueryRequest.Builder().setCondition("vip").build()).getCount());
        run(WelbevikDataRebuilder.class, "rebuild", "/rebuild/all");
        run(WelbevikLoadIncrementalHFiles.class, "/rebuild/all", "rebuild");
        awaitAnswers(before, hosts, STATIC, DYNAMIC);

        // the recreated zone table is registered in the tag source: new static tags reach its zones
        new TagSourceTable(WelbevikTestCluster.connection(), "rebuild_src").addStaticTag("tall");
        hosts.tag("h1", "tall", null);
        assertEquals("[tall=1[h1]]", answers(hosts, new String[] {"tall"}).toString());

        try {
            // A second recreate of an existing zone table makes main throw; the message names the
            // table.
            runMain(new int[1], RecreateTagZoneTable.class, "rebuild", "3");
            fail("the zone table exists");
        } catch (InvocationTargetException e) {
            assertEquals("Tag zone table of rebuild_TAGZONE is existing.", e.getCause().getMessage());
        }
    }

    @Test
    public void rebuilder2InStaticThenDynamicMode() throws Exception {
        TagHostTable hosts = createGroup("rebuild2");
        List<String> before = answers(hosts, STATIC, DYNAMIC);

        dropAndRecreateZones("rebuild2");
        // STATIC mode restores only static tags: the static answers come back while $D:hot still
        // counts 0. The DYNAMIC run then brings back all five recorded answers.
        run(WelbevikDataRebuilder2.class, "-D", "welbevik.rebuilder.mode=STATIC", "rebuild2", "/rebuild2/static");
        run(WelbevikLoadIncrementalHFiles.class, "/rebuild2/static", "rebuild2");
        awaitAnswers(before.subList(0, STATIC.length), hosts, STATIC);
        assertEquals("[$D:hot=0[]]", answers(hosts, new String[] {"$D:hot"}).toString());

        run(WelbevikDataRebuilder2.class, "-D", "welbevik.rebuilder.mode=DYNAMIC", "rebuild2", "/rebuild2/dynamic");
        run(WelbevikLoadIncrementalHFiles.class, "/rebuild2/dynamic", "rebuild2");
        assertEquals(before, answers(hosts, STATIC, DYNAMIC));
    }
}
