/*
 * Rebuilds only the tag zone table of an existing tag host group. It derives the zone table name
 * from the group name and requires the group's host table to exist and the zone table to be
 * absent. It then copies the host table's tag source name and start keys into a CreateTagHostGroup
 * request marked zone-table-only, and hands that request to HBaseAdminService. A failed
 * precondition throws IOException out of doMain instead of returning false.
 */
package org.welbevik.tools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.util.GenericOptionsParser;
import org.welbevik.client.AdminService;
import org.welbevik.client.CreateTagHostGroup;
import org.welbevik.client.HBaseAdminService;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.Utils;

public class RecreateTagZoneTable {

    public static void main(String[] args) throws Exception {
        boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }

    public static boolean doMain(String[] args) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 2) {
            printUsage("Wrong number of parameters: " + args.length);
            return false;
        }

        String tagHostGroup = otherArgs[0];
        // Integer.valueOf throws NumberFormatException for non-numeric text, and that exception
        // leaves doMain uncaught.
        int tagZoneNumber = Integer.valueOf(otherArgs[1]);

        String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroup);

        // Resources close in reverse order, so the admin closes before the connection it came
        // from, including when an exception is thrown inside.
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            if (!admin.tableExists(TableName.valueOf(tagHostGroup))) {
                throw new IOException("Tag host table of " + tagHostGroup + " is not existing.");
            }

            if (admin.tableExists(TableName.valueOf(tagZoneTable))) {
                throw new IOException("Tag zone table of " + tagZoneTable + " is existing.");
            }

            String tagSourceName = Utils.getTagSourceName(connection, tagHostGroup);

            // The host table's start keys, minus the empty first key, are passed as split keys for
            // the new table.
            byte[][] splitKeys = Utils.getTableStartKeysWithoutEmpty(connection, TableName.valueOf(tagHostGroup));

            CreateTagHostGroup request = new CreateTagHostGroup();
            request.setOnlyTagZoneTable(true);
            request.setTagHostGroup(tagHostGroup)
                    .setSplitKeyBytes(splitKeys)
                    .setTagSource(tagSourceName)
                    .setTagZones(tagZoneNumber);

            AdminService adminService = new HBaseAdminService(connection);

            // Any error from the service propagates only after the admin and connection have been
            // closed.
            adminService.addTagHostGroup(request);
        }

        return true;
    }

    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    private static void printUsage() {
        System.err.println("Usage: RecreateTagZoneTable [options] <TagHostGroupName> <TagZoneNumber>");
    }
}
