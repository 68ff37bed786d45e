/*
 * Sets up a tag source and a tag host group on a running HBase cluster, defines two static tags
 * and tags nine hosts with them. It then adds dynamic tags, tears one off again and runs five
 * query conditions. For each condition it prints the count, the internal ids, the interest-tag
 * counts and the host keys behind those ids. It ends with the tags of h2.
 */
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.CreateTagSource;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.client.TagHostTable;
import org.welbevik.client.TagSourceTable;

/**
 * Welbevik as a user meets it, against the README's local cluster: a tag source and a tag host
 * group, static and dynamic tags, and queries.
 * Run: java $JAVA_OPTS -cp "$CP" examples/QuickStart.java [group]
 */
public class QuickStart {

    public static void main(String[] args) throws Exception {
        // The group name comes from the first argument and falls back to members; the tag source
        // takes the same name with the _src suffix.
        String group = args.length > 0 ? args[0] : "members";
        // Reads the HBase settings from the classpath, such as hbase-site.xml, to find the
        // cluster.
        Configuration conf = HBaseConfiguration.create();
        // Try-with-resources closes the one connection shared by the admin service and both tables
        // when main ends or throws.
        try (Connection connection = ConnectionFactory.createConnection(conf)) {
            HBaseAdminService admin = new HBaseAdminService(connection);
            admin.addTagSource(new CreateTagSource(group + "_src"));
            // Three tag zones with the two split keys h3 and h6, which fall among the host keys h0
            // to h8 written below.
            admin.addTagHostGroup(new CreateTagHostGroup().setTagSource(group + "_src")
                    .setTagHostGroup(group).setTagZones(3).setSplitKeys("h3,h6"));

            TagSourceTable tagSource = new TagSourceTable(connection, group + "_src");
            tagSource.addStaticTag("vip");
            tagSource.addStaticTag("gender:male");

            TagHostTable hosts = new TagHostTable(group, connection);
            // Even hosts get vip (h0, h2, h4, h6, h8) and hosts below h5 get gender:male with the
            // payload since-2020 (h0 to h4), so h0, h2 and h4 carry both.
            for (int i = 0; i < 9; i++) {
                String host = "h" + i;
                if (i % 2 == 0) {
                    hosts.tag(host, "vip", null);
                }
                if (i < 5) {
                    hosts.tag(host, "gender", "male", Bytes.toBytes("since-2020"));
                }
            }
            // h1 is tagged hot alone, then h2, h7 and h8 in one call, then h8 has hot torn off, so
            // h1, h2 and h7 are the hosts left tagged hot.
            hosts.dynamicTag("h1", "hot", null);
            hosts.dynamicTag(new String[] {"h2", "h7", "h8"}, "hot", null);
            hosts.tearDynamicTag("h8", "hot");

            // The conditions mix a boolean tag, an enum item, AND, OR, NOT, parentheses and the
            // $D: prefix used for the dynamic hot tag.
            for (String condition : new String[] {"vip", "gender:male", "vip AND gender:male",
                    "$D:hot", "$D:hot OR (vip AND NOT gender:male)"}) {
                // The same two interest tags are requested for every condition, so their counts
                // can be compared across the five results.
                QueryRequest.Builder builder = new QueryRequest.Builder().setCondition(condition)
                        .setFirstPageSize(10).setInterestTags(Arrays.asList("vip", "gender:male"));
                QueryResult result = hosts.query(builder.build());
                // listTagHosts maps the internal ids back to host row keys, which are printed as
                // strings.
                System.out.println(condition + " -> count=" + result.getCount() + " ids="
                        + result.listInternalIDs() + " interest=" + result.getCountOfInterestTags()
                        + " hosts=" + hosts.listTagHosts(result.listInternalIDs()).stream()
                        .map(Bytes::toString).collect(java.util.stream.Collectors.toList()));
            }
            System.out.println("h2 tags: " + hosts.listAllTagById("h2", true));
        }
    }
}
