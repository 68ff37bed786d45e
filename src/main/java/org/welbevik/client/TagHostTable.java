/*
 * Client-side tag storage over HBase. Each tag host is a row in the table named by the group, with
 * one column per tag. Each write is mirrored into a tag zone table whose name is derived from the
 * group. Writes always go to the host table first and then to the zone. Tears go to the zone
 * first, through the WelbevikClient endpoint, and then delete the host column. Queries, host
 * listings, internal-ID lookup and static-tag reload are passed to the same client. The client's
 * non-IO throwables come back as IOException with the original as cause. Table handles are opened
 * per call from the shared connection and closed by try-with-resources.
 */
package org.welbevik.client;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.ipc.WelbevikClient;

public class TagHostTable implements WelbevikDataService {
    /**
     * Read once in the constructor, with a default of true. When it is false, dynamic zone writes
     * use plain Puts and both tearDynamicTag overloads throw.
     */
    public static final String CONF_WRITEBYENDPOINT = "welbevik.tagzone.writebyendpoint";
    /**
     * Read once with a default of false and passed to the WelbevikClient constructor.
     */
    public static final String CONF_METRICSDUMP = "welbevik.client.metrics.dump";

    private String tagHostGroup;

    private TableName tagHostGroupTableName;

    private TableName tagZoneTableName;

    private Connection connection;

    private WelbevikClient client;

    private boolean writeByEndpoint;

    /**
     * The connection is kept for opening tables and building the client, and this class never
     * closes it. Configuration flags are read here only, so later changes to the Configuration are
     * not seen.
     */
    public TagHostTable(String tagHostGroup, Connection connection) {
        this.tagHostGroup = tagHostGroup;
        this.tagHostGroupTableName = TableName.valueOf(this.tagHostGroup);
        this.tagZoneTableName = TableName.valueOf(HBaseUtils.getTagZoneTableName(this.tagHostGroup));

        this.connection = connection;
        Configuration conf = connection.getConfiguration();

        this.writeByEndpoint = conf.getBoolean(TagHostTable.CONF_WRITEBYENDPOINT, true);

        this.client = new WelbevikClient(this.connection, this.tagZoneTableName, conf.getBoolean(TagHostTable.CONF_METRICSDUMP, false));
    }

    /**
     * Writes a static tag as two separate puts to two tables. If the zone put fails, the
     * host-table column from the first put stays written. An empty host ID or tag name is rejected
     * before anything is written.
     */
    @Override
    public void tag(String tagHostID, String tagName, byte[] payload) throws IOException {
        if (StringUtils.isEmpty(tagHostID) || StringUtils.isEmpty(tagName)) {
            throw new IOException("Illegal input for write static tag");
        }

        byte[] tagHostIdBytes = Bytes.toBytes(tagHostID);
        byte[] tagKeyBytes = Bytes.toBytes(tagName);

        // 1. write tagHostTable
        try (Table tagHostTable = this.connection.getTable(this.tagHostGroupTableName)) {
            // false selects the base family. A null payload is stored as the empty byte array.
            tagHostTable.put(WriteUtil.createTagHostPut(tagHostIdBytes, tagKeyBytes, payload, false));
        }

        // 2. write tagZoneTable, the observer tags the zone
        try (Table tagZoneTable = this.connection.getTable(this.tagZoneTableName)) {
            // Static tags always reach the zone through this plain Put, whatever writeByEndpoint
            // is set to.
            tagZoneTable.put(WriteUtil.createTagZonePut(tagHostIdBytes, tagKeyBytes, false));
        }
    }

    @Override
    public void tag(String tagHostID, String tagName, String tagValue, byte[] payload) throws IOException {
        // The name and value are folded into a single key by EnumTagItem.getNamedKey, then written
        // like any other static tag.
        tag(tagHostID, EnumTagItem.getNamedKey(tagName, tagValue), payload);
    }

    @Override
    public void dynamicTag(String tagHostId, String tagName, byte[] payload) throws IOException {
        if (StringUtils.isEmpty(tagHostId) || StringUtils.isEmpty(tagName)) {
            throw new IOException("Illegal input for write dynamic tag");
        }

        byte[] tagHostIdBytes = Bytes.toBytes(tagHostId);
        byte[] tagNameBytes = Bytes.toBytes(tagName);

        // true places the tag in the dynamic family of the host row.
        Put tagHostPut = WriteUtil.createTagHostPut(tagHostIdBytes, tagNameBytes, payload, true);

        // 1. write tagHostTable
        try (Table tagHostTable = this.connection.getTable(this.tagHostGroupTableName)) {
            tagHostTable.put(tagHostPut);
        }

        // 2. write tagZoneTable
        if (this.writeByEndpoint) {
            endpointBasedWrite(tagHostIdBytes, tagNameBytes);
        } else {
            observerBasedWrite(tagHostIdBytes, tagNameBytes);
        }

    }

    /**
     * A null payloads array means every host gets an empty payload. Otherwise its length must
     * equal tagHostIDs.length, so payloads[i] belongs to tagHostIDs[i]. An empty ID array passes
     * the checks and sends empty batches.
     */
    @Override
    public void dynamicTag(String[] tagHostIDs, String tagName, byte[][] payloads) throws IOException {
        if (tagHostIDs == null || StringUtils.isEmpty(tagName)) {
            throw new IOException("Illegal input for write dynamic tag");
        }
        if (payloads != null && payloads.length != tagHostIDs.length) {
            throw new IOException("Payloads number should equals to TagHost ID number");
        }

        byte[][] tagHostIDBytes = new byte[tagHostIDs.length][];
        byte[] tagNameBytes = Bytes.toBytes(tagName);
        int pos = 0;
        for (String tagHostID : tagHostIDs) {
            tagHostIDBytes[pos++] = Bytes.toBytes(tagHostID);
        }

        // 1. write tagHostTable
        pos = 0;
        List<Put> puts = new ArrayList<>(tagHostIDs.length);
        for (byte[] tagHostID : tagHostIDBytes) {
            // pos advances only when payloads is present, which keeps each payload paired with the
            // host at the same index.
            puts.add(WriteUtil.createTagHostPut(tagHostID, tagNameBytes, payloads == null ? null : payloads[pos++], true));
        }

        try (Table tagHostTable = this.connection.getTable(this.tagHostGroupTableName)) {
            // All host rows go in one batched put, followed by one zone call for the whole array.
            tagHostTable.put(puts);
        }

        // 2. write tagZoneTable
        if (this.writeByEndpoint) {
            endpointBasedWrite(tagHostIDBytes, tagNameBytes);
        } else {
            observerBasedWrite(tagHostIDBytes, tagNameBytes);
        }
    }

    /**
     * Removes a dynamic tag only in endpoint mode. The zone is torn first. If that throws, the
     * host table is left unchanged.
     */
    @Override
    public void tearDynamicTag(String tagHostId, String tagName) throws IOException {
        if (StringUtils.isEmpty(tagHostId) || StringUtils.isEmpty(tagName)) {
            throw new IOException("Illegal input for tear dynamic tag");
        }

        byte[] tagHostIdBytes = Bytes.toBytes(tagHostId);
        byte[] tagNameBytes = Bytes.toBytes(tagName);

        if (this.writeByEndpoint) {
            // 1. write tagZoneTable by endpoint
            endpointBasedTear(tagHostIdBytes, tagNameBytes);

            // 2. delete from tagHostTable
            Delete tagHostDel = WriteUtil.createTagHostDelete(tagHostIdBytes, tagNameBytes, true);
            try (Table tagHostTable = this.connection.getTable(this.tagHostGroupTableName)) {
                tagHostTable.delete(tagHostDel);
            }
        } else {
            throw new IOException("Don't support this method when " + TagHostTable.CONF_WRITEBYENDPOINT + " is false");
        }

    }

    /**
     * Batch form of the tear above. The same order applies: one endpoint tear for all IDs, then
     * one batched delete of the dynamic columns.
     */
    @Override
    public void tearDynamicTag(String[] tagHostIds, String tagName) throws IOException {
        if (tagHostIds == null || StringUtils.isEmpty(tagName)) {
            throw new IOException("Illegal input for tear dynamic tag");
        }

        byte[][] tagHostIDBytes = new byte[tagHostIds.length][];
        byte[] tagNameBytes = Bytes.toBytes(tagName);
        int pos = 0;
        for (String tagHostID : tagHostIds) {
            tagHostIDBytes[pos++] = Bytes.toBytes(tagHostID);
        }

        if (this.writeByEndpoint) {
            // 1. write tagZoneTable by endpoint
            endpointBasedTear(tagHostIDBytes, tagNameBytes);

            // 2. delete from tagHostTable
            pos = 0;
            List<Delete> deletes = new ArrayList<>(tagHostIds.length);
            for (byte[] tagHostID : tagHostIDBytes) {
                deletes.add(WriteUtil.createTagHostDelete(tagHostID, tagNameBytes, true));
            }

            try (Table tagHostTable = this.connection.getTable(this.tagHostGroupTableName)) {
                tagHostTable.delete(deletes);
            }
        } else {
            throw new IOException("Don't support this method when " + TagHostTable.CONF_WRITEBYENDPOINT + " is false");
        }
    }

    /**
     * IOExceptions from the client are rethrown unchanged. Any other Throwable, Errors included,
     * is wrapped with its message and kept as the cause. The same pattern repeats in every client
     * call below.
     */
    @Override
    public QueryResult query(QueryRequest request) throws IOException {
        try {
            return this.client.query(request);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Query failed due to " + e.getMessage(), e);
        }
    }

    /**
     * The start and end keys are passed to the client unchanged to bound the query.
     */
    @Override
    public QueryResult query(QueryRequest request, byte[] startKey, byte[] endKey) throws IOException {
        try {
            return this.client.query(request, startKey, endKey);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Query failed due to " + e.getMessage(), e);
        }
    }

    /**
     * This is the call QueryResult.listTagHosts makes with one page of internal IDs.
     */
    @Override
    public List<byte[]> listTagHosts(List<String> rowIDs) throws IOException {
        try {
            return this.client.listTagHosts(rowIDs);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Query failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Plain Put path used when writeByEndpoint is false. Any server-side handling of the zone row
     * is left to the zone table.
     */
    private void observerBasedWrite(byte[] tagHostID, byte[] tagName) throws IOException {
        Put tagZonePut = WriteUtil.createTagZonePut(tagHostID, tagName, true);

        try (Table tagZoneTable = this.connection.getTable(this.tagZoneTableName)) {
            tagZoneTable.put(tagZonePut);
        }
    }

    private void observerBasedWrite(byte[][] tagHostIDs, byte[] tagName) throws IOException {
        List<Put> puts = new ArrayList<>(tagHostIDs.length);
        for (byte[] tagHostID : tagHostIDs) {
            puts.add(WriteUtil.createTagZonePut(tagHostID, tagName, true));
        }

        try (Table tagZoneTable = this.connection.getTable(this.tagZoneTableName)) {
            tagZoneTable.put(puts);
        }
    }

    /**
     * Wraps the single ID in a one-element array so that both overloads share client.tag.
     */
    private void endpointBasedWrite(byte[] tagHostID, byte[] tagName) throws IOException {
        try {
            this.client.tag(new byte[][] {tagHostID}, tagName);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Write by endpoint failed due to " + e.getMessage(), e);
        }
    }

    private void endpointBasedWrite(byte[][] tagHostIDs, byte[] tagName) throws IOException {
        try {
            this.client.tag(tagHostIDs, tagName);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Write by endpoint failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the single ID in a one-element array so that both overloads share client.tearTag.
     */
    private void endpointBasedTear(byte[] tagHostID, byte[] tagName) throws IOException {
        try {
            this.client.tearTag(new byte[][] {tagHostID}, tagName);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Tear by endpoint failed due to " + e.getMessage(), e);
        }
    }

    private void endpointBasedTear(byte[][] tagHostIDs, byte[] tagName) throws IOException {
        try {
            this.client.tearTag(tagHostIDs, tagName);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Tear by endpoint failed due to " + e.getMessage(), e);
        }
    }

    @Override
    public int getInternalTagHostID(String tagHostID) throws IOException {
        try {
            return this.client.getInternalTagHostID(tagHostID);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Get internal tag host ID failed due to " + e.getMessage(), e);
        }
    }

    @Override
    public boolean reloadStaticTag() throws IOException {
        try {
            return this.client.reloadStaticTag();
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("Reload static tag failed due to " + e.getMessage(), e);
        }
    }

    /**
     * Restricts the Get to the base family, the same family static tags are written to.
     */
    @Override
    public Map<String, String> listStaticTagById(String hostId, boolean payload) throws IOException {
        return listTagsById(hostId, payload, WelbevikConstants.TAGHOST_BASE_FAMILY_BT);
    }

    @Override
    public Map<String, String> listDynamicTagById(String hostId, boolean payload) throws IOException {
        // Restricts the Get to the dynamic family that dynamicTag writes to.
        return listTagsById(hostId, payload, WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT);
    }

    @Override
    public Map<String, String> listAllTagById(String hostId, boolean payload) throws IOException {
        // A null family reads every family of the row.
        return listTagsById(hostId, payload, null);
    }

    /**
     * Returns null for an empty host ID and for a row that is missing or has no cells. Keys are
     * column qualifiers, which are the tag names. Values are the stored payloads, or empty strings
     * when payload is false. If two families share a qualifier, the cell later in the Result's
     * order overwrites the earlier entry.
     */
    private Map<String, String> listTagsById(String hostId, boolean payload, byte[] family) throws IOException {
        if (StringUtils.isEmpty(hostId)) {
            return null;
        }

        try (Table table = connection.getTable(tagHostGroupTableName)) {
            Get get = new Get(Bytes.toBytes(hostId));
            if (family != null) {
                get.addFamily(family);
            }

            Result result = table.get(get);
            if (result == null || result.isEmpty()) {
                return null;
            }

            Map<String, String> tagValues = Maps.newHashMap();
            for (Cell cell : result.rawCells()) {
                tagValues.put(Bytes.toString(CellUtil.cloneQualifier(cell)), payload ? Bytes.toString(CellUtil.cloneValue(cell)) : "");
            }

            return tagValues;
        }
    }
}
