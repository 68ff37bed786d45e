/*
 * Master-side hooks that clean up after tag zone tables are deleted or truncated, acting only on
 * tables that HBaseUtils.isTagZoneTable accepts by qualifier. Deletion is split over two calls.
 * preDeleteTable saves the table's _TAG_SOURCE_ setting while its descriptor still exists.
 * postDeleteTable removes the tag host table's bitmap directory and, using the saved value,
 * deletes the table's row from its tag source table. Truncation removes the bitmap directory and
 * then sets it up again.
 */
package org.welbevik.ipc;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.welbevik.common.HBaseUtils;
import org.welbevik.store.WelbevikFileSystem;

/**
 * This class is the master Coprocessor. Implements the following interface.
 * 1. Delete the bitmap directory of table when the table was deleted.
 */
public class WelbevikMasterObserver extends BaseMasterObserver {

    private static final Log LOG = LogFactory.getLog(WelbevikMasterObserver.class);
    /**
     * Static and concurrent so the value saved in preDeleteTable is found by postDeleteTable for
     * the same table; each entry is removed when postDeleteTable reads it.
     */
    private static Map<TableName,String> tagSourceTables = Maps.newConcurrentMap();


    @Override
    public void preDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName) throws IOException {
        if (!HBaseUtils.isTagZoneTable(tableName.getQualifierAsString())) {
            return;
        }
        HTableDescriptor hTableDescriptor = ctx.getEnvironment().getMasterServices().getTableDescriptors().get(tableName);
        // Read in the pre hook because the descriptor no longer exists once the table has been
        // deleted.
        String configTagSource = hTableDescriptor.getValue("_TAG_SOURCE_");
        // Tables without a tag source leave no entry, so postDeleteTable skips the tag source row
        // delete for them.
        if(StringUtils.isNotEmpty(configTagSource)) {
            tagSourceTables.put(tableName,configTagSource);
        }
    }

    @Override
    public void postDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName) throws IOException {
        if (!HBaseUtils.isTagZoneTable(tableName.getQualifierAsString())) {
            return;
        }
        String tagHostTableName = HBaseUtils.getTagHostTableName(tableName.getQualifierAsString());
        WelbevikFileSystem tfs = WelbevikFileSystem.newInstance(ctx.getEnvironment().getConfiguration());
        // The bitmap directory sits under the Welbevik file system root and is named after the tag
        // host table, not the tag zone table.
        Path bitmapPath = new Path(tfs.getRoot(), tagHostTableName);
        LOG.info("Delete the bitmap directory of table : " +  tableName);
        tfs.delete(bitmapPath.toString());

        String tagSourceName = tagSourceTables.remove(tableName);
        if(!StringUtils.isEmpty(tagSourceName)) {
            // The tag source row is keyed by the tag zone table's qualifier.
            Delete delete = HBaseUtils.getDeleteForTagSource(tableName.getQualifier());
            try(Table table = ctx.getEnvironment().getMasterServices().getConnection().getTable(TableName.valueOf(tagSourceName))) {
                table.delete(delete);
            } catch (IOException e) {
                // A failed row delete is only logged, so the table deletion itself still
                // completes.
                LOG.warn("Delete record in tag source table filed.TagSourceTable="+tagSourceName+", TagZoneTable="+tableName.getQualifierAsString(),e);
            }
        }
    }

    @Override
    public void postTruncateTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName) throws IOException {
        if (!HBaseUtils.isTagZoneTable(tableName.getQualifierAsString())) {
            return;
        }
        String tagHostTableName = HBaseUtils.getTagHostTableName(tableName.getQualifierAsString());
        WelbevikFileSystem tfs = WelbevikFileSystem.newInstance(ctx.getEnvironment().getConfiguration());
        Path bitmapPath = new Path(tfs.getRoot(), tagHostTableName);
        LOG.info("Truncate the bitmap directory of table : " +  tableName);
        tfs.delete(bitmapPath.toString());
        // Called after the delete so the tag host table's bitmap directory is set up again for the
        // emptied table.
        HBaseUtils.checkAndCreateBitmapDir(ctx.getEnvironment().getConfiguration(),tagHostTableName);
    }

}
