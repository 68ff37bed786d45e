/*
 * Runs each tag loader program through its main on the shared test cluster, bulk-loads the
 * loader's output with WelbevikLoadIncrementalHFiles, then checks tags and hosts through the
 * group's TagHostTable. Each test keeps that order: createGroup, input to write a part-0 file, a
 * loader run, a load run, then lookups and queries. run turns a main's exit status into a return
 * value, while an exception thrown by a main reaches the test wrapped in
 * InvocationTargetException. assertQuery polls because loaded bitmaps reach the zones only after a
 * reload.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.welbevik.WelbevikTestCluster.runMain;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;
import org.welbevik.WelbevikTestCluster;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.client.TagHostTable;

/**
 * The loaders (P1-P3) through their main, then WelbevikLoadIncrementalHFiles (P9) through its main,
 * then queries as a user asks them. Groups have two tag zones split at "5".
 */
public class TagLoadersTest {

    private static TagHostTable createGroup(String group, String... staticTags) throws Exception {
        // Two zones split at "5": of the ids the tests expect, 00138 and 011101 sort below "5" and
        // 602202 above it, so a single query here gathers hosts from both sides of the split.
        return WelbevikTestCluster.createGroup(group, 2, "5", staticTags);
    }

    private static String input(String dir, String content) throws Exception {
        FileSystem fs = WelbevikTestCluster.get().getDFSCluster().getFileSystem();
        // The stream is closed before input returns, so the file is complete when a loader reads
        // it; the directory, not the file, is returned because the loaders take a directory as
        // input.
        try (FSDataOutputStream os = fs.create(new Path(dir, "part-0"))) {
            os.write(Bytes.toBytes(content));
        }
        return dir;
    }

    /** The program's exit status. */
    private static int run(Class<?> program, String... args) throws Exception {
        // runMain writes the exit status into status[0]; if it sets nothing, run returns the
        // preset -1.
        int[] status = {-1};
        runMain(status, program, args);
        return status[0];
    }

    /**
     * Asserts a query's answer, "count [hosts]": zones swap in a reloaded checkpoint asynchronously
     * (WelbevikContainer.reloadStaticBitmap), so the answer is awaited for a while.
     */
    private static void assertQuery(String expected, TagHostTable hosts, String condition) throws Exception {
        String answer = null;
        // At most 100 tries with 200 ms between them, so about 20 seconds; the loop stops as soon
        // as the answer matches, and the final assert shows the last answer with the condition as
        // its message.
        for (int i = 0; i < 100 && !expected.equals(answer); i++) {
            if (i > 0) {
                Thread.sleep(200);
            }
            // Internal IDs are mapped back to host ids and sorted so the answer does not depend on
            // zone order, e.g. "2 [011101, 602202]".
            QueryResult result = hosts.query(new QueryRequest.Builder().setCondition(condition).setFirstPageSize(10).build());
            List<String> ids = new ArrayList<>();
            for (byte[] id : hosts.listTagHosts(result.listInternalIDs())) {
                ids.add(Bytes.toString(id));
            }
            Collections.sort(ids);
            answer = result.getCount() + " " + ids;
        }
        assertEquals(condition, expected, answer);
    }

    @Test
    public void staticLoaderThenLoadFullCheckpoint() throws Exception {
        TagHostTable hosts = createGroup("ldr_full", "gender:male", "IDTYPE:SFZH", "IDTYPE:DHHM");
        // ids are reversed by two characters: 110101 -> 011101, 220260 -> 602202, 13800 -> 00138
        String in = input("/ldr_full/in", "SFZH;110101;L_2020_2021_src_1_gender_male_0_since2020\n"
                + "SFZH;220260;L_2020_2021_src_1_gender_male_0_since2021\n"
                + "DHHM;13800;L_2020_2021_src_1_gender_female_0_x\n");

        // The loader takes group, input directory and output directory; the load step takes that
        // output directory and the group.
        assertEquals(0, run(WelbevikStaticTagLoader.class, "ldr_full", in, "/ldr_full/out"));
        assertEquals(0, run(WelbevikLoadIncrementalHFiles.class, "/ldr_full/out", "ldr_full"));

        // Per the comment above, input id 220260 becomes host 602202: it gets IDTYPE:SFZH with an
        // empty value and gender:male with the value since2021.
        assertEquals("{IDTYPE:SFZH=, gender:male=since2021}", hosts.listStaticTagById("602202", true).toString());
        assertEquals("{IDTYPE:DHHM=, gender:female=x}", hosts.listStaticTagById("00138", true).toString());
        assertQuery("2 [011101, 602202]", hosts, "gender:male");
        // gender:male gives 011101 and 602202; the OR adds 00138 through IDTYPE:DHHM, so 3.
        assertQuery("3 [00138, 011101, 602202]", hosts, "gender:male OR IDTYPE:DHHM");
    }

    @Test
    public void incLoaderAddsAndRemovesInTheLatestCheckpoint() throws Exception {
        TagHostTable hosts = createGroup("ldr_inc", "vip", "gender:male");
        // ids are prefixed with their ELF hash: tom -> 1581_tom, ann -> 6702_ann, bob -> 6962_bob
        // first load: no checkpoint yet, so the first zone makes one of the incbitmap dir
        String in = input("/ldr_inc/in1", "tom,A|vip&A|gender:male\nann,A|vip\nbob,A|gender:male\n");
        // Input lines are "id,op|tag&op|tag": A adds a tag, D removes it. After this load vip
        // holds tom and ann, and gender:male holds tom and bob.
        assertEquals(0, run(WelbevikStaticTagIncLoader.class, "ldr_inc", in, "/ldr_inc/out1"));
        assertEquals(0, run(WelbevikLoadIncrementalHFiles.class, "/ldr_inc/out1", "ldr_inc"));
        assertQuery("2 [1581_tom, 6702_ann]", hosts, "vip");
        assertQuery("2 [1581_tom, 6962_bob]", hosts, "gender:male");

        // second load: its incbitmap files move into that checkpoint
        in = input("/ldr_inc/in2", "tom,D|vip\nbob,A|vip&D|gender:male\n");
        // Second batch: tom loses vip, bob gains vip and loses gender:male, so vip becomes ann and
        // bob, and gender:male only tom.
        assertEquals(0, run(WelbevikStaticTagIncLoader.class, "ldr_inc", in, "/ldr_inc/out2"));
        assertEquals(0, run(WelbevikLoadIncrementalHFiles.class, "/ldr_inc/out2", "ldr_inc"));
        assertQuery("2 [6702_ann, 6962_bob]", hosts, "vip");
        assertQuery("1 [1581_tom]", hosts, "gender:male");
        assertEquals("{gender:male=}", hosts.listStaticTagById("1581_tom", true).toString());
        assertEquals("{vip=}", hosts.listStaticTagById("6962_bob", true).toString());
    }

    @Test
    public void dynamicLoaderWritesHostTagsAndZonePostings() throws Exception {
        TagHostTable hosts = createGroup("ldr_dyn", "vip");
        // Host 011101 gets a static and a dynamic tag before the load, so the test can show which
        // of them the delete option removes.
        hosts.tag("011101", "vip", null);
        hosts.dynamicTag("011101", "old", null);
        String in = input("/ldr_dyn/in", "SFZH;110101;L_2020_2021_src_1_gender_male_0_since2020\n"
                + "SFZH;220260;L_2020_2021_src_1_gender_male_0_since2021\n"
                + "DHHM;13800;L_2020_2021_src_1_gender_female_0_x\n");

        // the host's old dynamic tags go, its static tags stay
        assertEquals(0, run(WelbevikDynamicTagLoader.class, "-D", "welbevik.loader.delete.old.host.info=true",
                "ldr_dyn", in, "/ldr_dyn/out"));
        assertEquals(0, run(WelbevikLoadIncrementalHFiles.class, "/ldr_dyn/out", "ldr_dyn"));

        assertEquals("{IDTYPE:SFZH=, gender:male=since2020}", hosts.listDynamicTagById("011101", true).toString());
        assertEquals("{vip=}", hosts.listStaticTagById("011101", true).toString());
        // The escaped colon keeps gender:male as one dynamic tag name after the $D: prefix.
        assertQuery("2 [011101, 602202]", hosts, "$D:gender\\:male");
        assertQuery("3 [00138, 011101, 602202]", hosts, "$D:IDTYPE\\:SFZH OR $D:gender\\:female");
        // Only 011101 has both the static vip and the dynamic gender:male.
        assertQuery("1 [011101]", hosts, "vip AND $D:gender\\:male");
    }

    @Test
    public void programsRefuseWrongArgumentsAndMissingTables() throws Exception {
        Class<?>[] loaders = {WelbevikStaticTagLoader.class, WelbevikStaticTagIncLoader.class, WelbevikDynamicTagLoader.class};
        String in = input("/ldr_err/in", "tom,A|vip\n");
        for (Class<?> loader : loaders) {
            // With only two arguments each loader returns -1; with the output directory added it
            // reaches the tables of ldr_none, a group never created, and main throws
            // TableNotFoundException.
            assertEquals(loader.getName(), -1, run(loader, "ldr_none", in));
            try {
                run(loader, "ldr_none", in, "/ldr_err/out");
                fail(loader.getName() + " ran without its tables");
            } catch (InvocationTargetException e) {
                assertEquals(TableNotFoundException.class, e.getCause().getClass());
            }
        }

        // A single argument is refused with -1.
        assertEquals(-1, run(WelbevikLoadIncrementalHFiles.class, "/ldr_err/in"));
        // An empty bitmap directory in the output makes the load step try the static bitmap files
        // against ldr_none_TAGZONE, which does not exist.
        WelbevikTestCluster.get().getDFSCluster().getFileSystem().mkdirs(new Path("/ldr_err/out/bitmap"));
        try {
            run(WelbevikLoadIncrementalHFiles.class, "/ldr_err/out", "ldr_none");
            fail("bitmap files loaded without a tag zone table");
        } catch (InvocationTargetException e) {
            assertEquals("Failed to load static bitmap files to table ldr_none_TAGZONE", e.getCause().getMessage());
        }
    }
}
