/*
 * Deletes a static tag, or one tag value, from a tag host group, then from either its tag source
 * or its tag zone table. doMain builds the tag zone table name from the host group name, reads the
 * tag source table name from the tag zone's descriptor, scans the tag source and keeps the tags
 * that match the delete element. It runs WelbevikStaticTagHostGroupDelete to write delete-marker
 * HFiles into a fresh temporary directory, then bulk-loads them into the host group table. The tag
 * source or tag zone step runs only after that succeeds. Bad input returns false, and a failed
 * step throws IOException.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.util.GenericOptionsParser;
import org.welbevik.client.TagSourceTable;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.Utils;
import org.welbevik.ipc.WelbevikClient;
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

public class WelbevikStaticTagDelete {

  private static final Log LOG = LogFactory.getLog(WelbevikStaticTagDelete.class.getName());

  /**
   * Each run writes under this prefix plus the current time in milliseconds (for example
   * /tmp/tagZoneDelete/<millis>), so runs started in different milliseconds get separate
   * directories.
   */
  private static final String HFILE_OUTPUT_PATH = "/tmp/tagZoneDelete/";
  /**
   * The sub-directory of the run directory that is handed to the bulk loader; the code treats its
   * absence as nothing to load.
   */
  private static final String HFILE_DIR_NAME = "/part";

  private static final int TAG_HOST_GROUP_ARGS_INDEX = 0;
  private static final int DELETE_TAG_INFO_ARGS_INDEX = 1;
  private static final int DELETE_TAGSOURCE_INFO_ARGS_INDEX = 2;
  private static final String DELETE_TAGSOURCE_INFO = "deleteTagSourceInfo";
  private static final String NO_DELETE_TAGSOURCE_INFO = "noDeleteTagSourceInfo";

  /**
   * Returns strings1 in its order with every occurrence of any string in strings2 removed; e.g.
   * {"-D","k=v","thg","tagA","mode"} minus {"thg","tagA","mode"} gives {"-D","k=v"}.
   */
  private static String[] stringsSubtraction(String[] strings1, String[] strings2) {
    List<String> list1 = new ArrayList<>(Arrays.asList(strings1));
    List<String> list2 = new ArrayList<>(Arrays.asList(strings2));
    list1.removeAll(list2);
    return list1.toArray(new String[list1.size()]);
  }

  private static String[] stringsUnion(String[] strings1, String[] strings2) {
    List<String> list1 = new ArrayList<>(Arrays.asList(strings1));
    List<String> list2 = new ArrayList<>(Arrays.asList(strings2));
    list1.addAll(list2);
    return list1.toArray(new String[list1.size()]);
  }

  /**
   * Delete static tag-value: generate the data of Hfile, load the Hfile to TagHostGroup
   */
  private static void deleteTagHostGroup(Configuration conf, String[] args)
      throws IOException, InterruptedException, ClassNotFoundException {
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    String tagHostGroupTable = otherArgs[TAG_HOST_GROUP_ARGS_INDEX];
    String deleteElement = otherArgs[DELETE_TAG_INFO_ARGS_INDEX];

    // generate data of Hfile
    String outputDir = HFILE_OUTPUT_PATH + System.currentTimeMillis();
    LOG.info("Delete HFile dir is " + outputDir);
    // Child argument list: Hadoop options first, then table, delete element and output directory;
    // the mode argument is dropped because the child reads its third positional argument as the
    // output directory. E.g. [-D, k=v, thg, tagA, deleteTagSourceInfo] becomes [-D, k=v, thg,
    // tagA, /tmp/tagZoneDelete/<millis>].
    String[] optionArgs = stringsSubtraction(args, otherArgs);
    String[] deleteHostGroupArgs = {tagHostGroupTable, deleteElement, outputDir};
    // The child blocks until its job ends and returns false on a usage error or a failed job; the
    // exception stops doMain before the tag zone or tag source is touched.
    if (!WelbevikStaticTagHostGroupDelete.doMain(stringsUnion(optionArgs, deleteHostGroupArgs))) {
      throw new IOException("Generate delete HFiles for tagHostGroup:" + tagHostGroupTable + " failed!");
    }

    // no host carries the tag: there are no HFiles to load
    if (!FileSystem.get(conf).exists(new Path(outputDir + HFILE_DIR_NAME))) {
      return;
    }
    // load the Hfile to TagHostGroup
    try {
      LoadIncrementalHFiles loadTool = new LoadIncrementalHFiles(conf);
      int ret = loadTool.run(new String[] {outputDir + HFILE_DIR_NAME, tagHostGroupTable});
      if (ret != 0) {
        throw new IOException("Load hfiles to usertable[" + tagHostGroupTable + "] failed!");
      }
    } catch (Exception e) {
      throw new IOException("Error in loading HFile for delete!", e);
    }
  }

  /**
   * Delete the TagZone data
   */
  private static void deleteTagZone(Connection connection, String tagZoneName,
      Map<Integer, String> deleteInfoMap)
      throws IOException, InterruptedException, ClassNotFoundException {
    WelbevikClient welbevikClient = new WelbevikClient(connection, TableName.valueOf(tagZoneName));
    try {
      // Each entry passes its string value and integer key to mutateStaticTag with true as the
      // first flag; a false result stops the loop, and entries already handled stay changed.
      for (Map.Entry<Integer, String> entry : deleteInfoMap.entrySet()) {
        // column is removed by HostgroupDelete
        if (!welbevikClient.mutateStaticTag(true, entry.getValue(), entry.getKey())) {
          throw new IOException("Delete static tag " + entry.getValue() + " in tag zone table " + tagZoneName + " failed!");
        }
      }
    } catch (Throwable throwable) {
      throw new IOException("Delete static tag in tag zone table " + tagZoneName + " error!", throwable);
    }
  }

  /**
   * Delete the TagZone and TagZone information in the corresponding TagSource
   */
  private static void deleteTagZoneAndTagSource(Connection connection, String tagSourceName,
      Map<Integer, String> deleteInfoMap)
      throws IOException, InterruptedException, ClassNotFoundException {
    TagSourceTable tagSourceTable = new TagSourceTable(connection, tagSourceName);
    // Entries are deleted one at a time in map iteration order; an exception from deleteStaticTag
    // leaves the earlier entries deleted.
    for (Map.Entry<Integer, String> entry : deleteInfoMap.entrySet()) {
      tagSourceTable.deleteStaticTag(entry.getValue());
    }
  }

  /**
   * Get _TAG_SOURCE_ of the tagZone
   */
  private static String getTagSourceName(Connection conn, String tagZoneName) throws IOException {
    try (Admin admin = conn.getAdmin()){
      HTableDescriptor tableDescriptor =
          admin.getTableDescriptor(TableName.valueOf(tagZoneName));
      // Null when the tag zone descriptor has no value under the TAG_SOURCE key.
      return tableDescriptor.getValue(WelbevikConstants.TAG_SOURCE);
    }
  }

  private static void printUsage(String errorMessage) {
    System.err.println("ERROR: " + errorMessage);
    printUsage();
  }

  private static void printUsage() {
    System.err.println(
        "Usage: WelbevikStaticTagDelete [options] <TagHostGroupName> <DeleteTagName/DeleteTagName:TagValue>  \"" + DELETE_TAGSOURCE_INFO
            + "\"/\"" + NO_DELETE_TAGSOURCE_INFO + "\"");
  }

  /**
   * Delete static tag-value
   */
  public static boolean doMain(String[] args)
      throws IOException, InterruptedException, ClassNotFoundException {
    LOG.info("Delete static tag");
    Configuration conf = HBaseConfiguration.create();

    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length < 3) {
      printUsage("Wrong number of parameters: " + otherArgs.length);
      return false;
    }

    // get params
    String tagHostGroupTable = otherArgs[TAG_HOST_GROUP_ARGS_INDEX];
    String deleteElement = otherArgs[DELETE_TAG_INFO_ARGS_INDEX];
    String tagZoneTable = HBaseUtils.getTagZoneTableName(tagHostGroupTable);
    String deleteTagSourceInfo = otherArgs[DELETE_TAGSOURCE_INFO_ARGS_INDEX];
    // One connection serves the descriptor lookup, the tag scan and the tag zone or tag source
    // step, and it is closed when this block exits.
    try (Connection connection = ConnectionFactory.createConnection(conf)) {
      String tagSourceTable = getTagSourceName(connection, tagZoneTable);
      TagSourceScanner scanner = new TagSourceScanner(connection, tagSourceTable);

      List<Tag> tags = scanner.scan();
      Map<Integer, String> deleteInfoMap = Utils.getTagInfoMap(tags, deleteElement);
      if (deleteInfoMap.size() == 0) {
        printUsage("The <DeleteTagName/DeleteTagName:TagValue>: " + deleteElement
            + " isn't existed! Please check <DeleteTagName/DeleteTagName:TagValue>!");
        return false;
      }
      // In both modes the host group deletion runs first. An invalid mode is rejected before any
      // deletion, though only after the tag source has been scanned.
      if (deleteTagSourceInfo.equals(DELETE_TAGSOURCE_INFO)) {
        // delete static tag of taghostgroup, tagzone and tagsource
        deleteTagHostGroup(conf, args);
        deleteTagZoneAndTagSource(connection, tagSourceTable, deleteInfoMap);
      } else if (deleteTagSourceInfo.equals(NO_DELETE_TAGSOURCE_INFO)) {
        // delete static tag of taghostgroup and tagzone
        deleteTagHostGroup(conf, args);
        deleteTagZone(connection, tagZoneTable, deleteInfoMap);
      } else {
        printUsage("The " + deleteTagSourceInfo + " is invalid, the argument must be \""
            + DELETE_TAGSOURCE_INFO + "\" or \"" + NO_DELETE_TAGSOURCE_INFO + "\"");
        return false;
      }
    }
    return true;
  }

  public static void main(String[] args) throws Exception {
    boolean success = doMain(args);
    // Exits with 0 on success and 1 on a usage or validation failure; exceptions escape main
    // instead.
    System.exit(success ? 0 : 1);
  }
}
