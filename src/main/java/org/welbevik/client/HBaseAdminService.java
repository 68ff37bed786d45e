/*
 * Creates and drops the HBase tables behind tag sources and tag host groups over one shared
 * Connection. A tag host group needs its tag source table to exist. It yields a TagZone table, a
 * row written into the tag source table, and its own table unless only the zone table is wanted.
 * Each method opens an Admin and closes it in a finally block, logging close errors without
 * rethrowing.
 */
package org.welbevik.client;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.common.HBaseUtils;

/**
 * DDL operation on both TagSource table and TagHostGroup table.
 *
 */
public class HBaseAdminService implements AdminService {

  private static final Log LOG = LogFactory.getLog(HBaseAdminService.class);
  /**
   * Either opened here from a Configuration or supplied by the caller; no method in this class
   * closes it.
   */
  private Connection connection;

  public HBaseAdminService(Configuration conf) throws IOException {
    this.connection = ConnectionFactory.createConnection(conf);
  }

  public HBaseAdminService(Connection connection) throws IOException {
    this.connection = connection;
  }

  @Override
  public void addTagSource(CreateTagSource tagSource) throws IOException {
    HTableDescriptor descriptor = tagSource.getDescriptor();
    String tagSourceName = tagSource.getTagSource();
    // Without a caller descriptor, a default one is built from the name; otherwise the caller's
    // descriptor is handed to HBaseUtils with the data family before creation.
    if (descriptor == null) {
      descriptor = HBaseUtils.getDefaultDescriptor4TagSource(tagSourceName);
    } else {
      HBaseUtils.addFamilyTag4TagSource(descriptor, tagSource.getDataFamily());
    }

    Admin admin = null;
    try {
      // If getAdmin throws, the exception is rethrown before the try-finally, so close is never
      // called on a null admin.
      admin = connection.getAdmin();
    } catch (IOException e) {
      LOG.error("Initialize Admin instance failed", e);
      throw e;
    }

    try {
      admin.createTable(descriptor);
    } catch (IOException e) {
      LOG.error("Create tag source table " + tagSourceName + " failed", e);
      throw e;
    } finally {
      try {
        admin.close();
      } catch (IOException ioe) {
        LOG.warn("Close admin failed", ioe);
      }
    }
  }

  @Override
  public void addTagHostGroup(CreateTagHostGroup tagHostGroup) throws IOException {
    Admin admin = null;
    try {
      admin = connection.getAdmin();
    } catch (IOException e) {
      LOG.error("Initialize Admin  failed", e);
      throw e;
    }

    String tagHostGroupName = tagHostGroup.getTagHostGroup();
    String tagSource = tagHostGroup.getTagSource();
    try {
      // The tag source must already exist; otherwise nothing is created and an IOException is
      // thrown.
      boolean tagSourceExisted = admin.tableExists(TableName.valueOf(tagSource));
      if (!tagSourceExisted) {
        throw new IOException("Tag source table must be created firstly.");
      }

      // Raw split key bytes take precedence; the split key string is converted only when no bytes
      // were set.
      byte[][] tagHostGroupSplitKeys = tagHostGroup.getSplitKeyBytes();
      if (tagHostGroupSplitKeys == null) {
        tagHostGroupSplitKeys = HBaseUtils.convertSplitKeys(tagHostGroup.getSplitKeys());
      }

      HTableDescriptor tagZoneTable = HBaseUtils.getDescriptor4TagZone(tagHostGroup);
      // Zone table split keys are derived from the host group split keys and the requested zone
      // count.
      byte[][] bitmapSplitKeys = HBaseUtils.extractTagZoneSplitKeys(tagHostGroupSplitKeys,
                                                                    tagHostGroup.getTagZones());

      try {
        admin.createTable(tagZoneTable, bitmapSplitKeys);
        LOG.info("Create TagZone table success for tag host group " + tagHostGroupName);
      } catch (IOException e) {
        LOG.error("Create TagZone table for " + tagHostGroupName + " failed", e);
        throw e;
      }

      // add tagHostGroup tag for tagSource
      try (Table table = connection.getTable(TableName.valueOf(tagSource))) {
        Put putForTagSource = HBaseUtils.getPutForTagSource(tagZoneTable.getTableName().getQualifier());
        table.put(putForTagSource);
      }

      // With onlyTagZoneTable set, the host group table isn't created, and the method returns
      // after recording the zone table.
      if (tagHostGroup.isOnlyTagZoneTable()) {
        return;
      }

      HTableDescriptor descriptor = tagHostGroup.getDescriptor();
      if (descriptor == null) {
        descriptor = HBaseUtils.getDefaultDescriptor4TagHostGroup(tagHostGroup);
      } else {
        HBaseUtils.addTableAndFamilyTag4TagHostGroup(descriptor, tagHostGroup.getDataFamily(),
                                      tagHostGroup.getExtraFamily(), tagSource);
      }

      try {
        // The host group table reuses the same split keys that fed the zone split derivation.
        admin.createTable(descriptor, tagHostGroupSplitKeys);
        LOG.info("Create tag host group table " + tagHostGroupName + " ");
      } catch (IOException e) {
        LOG.error("Create tag host group table " + tagHostGroupName + " failed", e);
        throw e;
      }
    } finally {
      try {
        admin.close();
      } catch (IOException ioe) {
        LOG.warn("Close admin failed", ioe);
      }
    }
  }

  @Override
  public void removeTagHostGroup(String tagHostGroup) throws IOException {
    Admin admin = null;
    try {
      admin = connection.getAdmin();
    } catch (IOException e) {
      LOG.error("Initialize Admin  failed", e);
      throw e;
    }

    try {
      // The TagZone table name is derived from the host group name and looked up in the default
      // namespace.
      TableName tagZoneTable = TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME,
              Bytes.toBytes(HBaseUtils.getTagZoneTableName(tagHostGroup)));
      // Each table is disabled before deletion because HBase won't delete an enabled table; absent
      // tables are skipped, so removing an unknown group does nothing.
      if (admin.tableExists(tagZoneTable)) {
        admin.disableTable(tagZoneTable);
        if (LOG.isInfoEnabled()) {
          LOG.info("TagZone table for TagHostGroup " + tagHostGroup + " was disabled");
        }
        admin.deleteTable(tagZoneTable);
        if (LOG.isInfoEnabled()) {
          LOG.info("TagZone table for TagHostGroup " + tagHostGroup + " was deleted");
        }
      }

      TableName tagHostTable = TableName.valueOf(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME,
              Bytes.toBytes(tagHostGroup));
      if (admin.tableExists(tagHostTable)) {
        admin.disableTable(tagHostTable);
        if (LOG.isInfoEnabled()) {
          LOG.info("TagHostGroup table " + tagHostGroup + " was disabled");
        }
        admin.deleteTable(tagHostTable);
        if (LOG.isInfoEnabled()) {
          LOG.info("TagHostGroup table " + tagHostGroup + " was deleted");
        }
      }
    } finally {
      try {
        admin.close();
      } catch (IOException ioe) {
        LOG.warn("Close admin failed", ioe);
      }
    }
  }

  public Connection getConnection() {
    return connection;
  }
}
