/*
 * Rebuilds a dropped zone table from its two mappings: WelbevikMapDataBuilder writes pos2id data
 * from the group's tag source, WelbevikMapDataBuilder2 writes id2pos data, and HBase's own
 * LoadIncrementalHFiles loads both into mapdata_TAGZONE. After reloadStaticTag the static answers
 * must match those recorded before the drop, and new dynamic tags must combine with the static
 * bitmaps.
 */
package org.welbevik.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.STATIC;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.answers;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.awaitAnswers;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.createGroup;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.dropAndRecreateZones;
import static org.welbevik.mapreduce.WelbevikDataRebuilderTest.run;

import java.util.List;

import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.junit.Test;
import org.welbevik.client.TagHostTable;

public class WelbevikMapDataBuilderTest {

    @Test
    public void positionIdMappingsAndBitmapsServeTheStaticTags() throws Exception {
        TagHostTable hosts = createGroup("mapdata");
        List<String> before = answers(hosts, STATIC);

        dropAndRecreateZones("mapdata");
        run(WelbevikMapDataBuilder.class, "mapdata_src", "mapdata", "/mapdata/pos2id");
        run(WelbevikMapDataBuilder2.class, "mapdata", "/mapdata/id2pos");
        // HBase's LoadIncrementalHFiles takes the table name, mapdata_TAGZONE, where
        // WelbevikLoadIncrementalHFiles takes the group.
        run(LoadIncrementalHFiles.class, "/mapdata/pos2id", "mapdata_TAGZONE");
        run(LoadIncrementalHFiles.class, "/mapdata/id2pos", "mapdata_TAGZONE");
        hosts.reloadStaticTag();

        awaitAnswers(before, hosts, STATIC);
        // a host's position (id2pos) is the one its static bitmaps and pos2id know
        hosts.dynamicTag(new String[] {"h7", "h8"}, "seen", null);
        // seen is on h7 and h8; vip is only on even hosts, so the AND leaves h8.
        assertEquals("[$D:seen=2[h7, h8], $D:seen AND vip=1[h8]]",
                answers(hosts, new String[] {"$D:seen", "$D:seen AND vip"}).toString());
    }
}
