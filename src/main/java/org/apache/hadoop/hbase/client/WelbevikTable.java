package org.apache.hadoop.hbase.client;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.protobuf.Service;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.RegionCoprocessorRpcChannel;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.PairOfSameType;

public class WelbevikTable extends HTable {

  private static final Log LOG = LogFactory.getLog(WelbevikTable.class);

  public WelbevikTable(Configuration conf, final String tableName) throws IOException {
    super(conf, tableName);
  }

  public WelbevikTable(Configuration conf, final byte[] tableName) throws IOException {
    super(conf, tableName);
  }

  public WelbevikTable(Configuration conf, final TableName tableName) throws IOException {
    super(conf, tableName);
  }

  /**
   * Creates an object to access a HBase table.
   * Used by HBase internally.  DO NOT USE. See {@link ConnectionFactory} class comment for how to
   * get a {@link Table} instance.
   * @param tableName Name of the table.
   * @param connection Connection to be used.
   * @throws IOException if a remote or network exception occurs
   */
  public WelbevikTable(TableName tableName, final Connection connection)
      throws IOException {
    super(tableName, connection);
  }

  /**
   * Creates an object to access a HBase table.
   * Shares zookeeper connection and other resources with other HTable instances
   * created with the same <code>conf</code> instance.  Uses already-populated
   * region cache if one is available, populated by any other HTable instances
   * sharing this <code>conf</code> instance.  Recommended.
   * @param conf Configuration object to use.
   * @param tableName Name of the table.
   * @param pool ExecutorService to be used.
   * @throws IOException if a remote or network exception occurs
   */
  public WelbevikTable(Configuration conf, final byte[] tableName, final ExecutorService pool)
      throws IOException {
    super(conf, tableName, pool);
  }

  /**
   * Creates an object to access a HBase table.
   * Shares zookeeper connection and other resources with other HTable instances
   * created with the same <code>conf</code> instance.  Uses already-populated
   * region cache if one is available, populated by any other HTable instances
   * sharing this <code>conf</code> instance.  Recommended.
   * @param conf Configuration object to use.
   * @param tableName Name of the table.
   * @param pool ExecutorService to be used.
   * @throws IOException if a remote or network exception occurs
   */
  public WelbevikTable(Configuration conf, final TableName tableName, final ExecutorService pool)
      throws IOException {
    super(conf, tableName, pool);
  }

  /**
   * Creates an object to access a HBase table.
   * Used by HBase internally.  DO NOT USE. See {@link ConnectionFactory} class comment for how to
   * get a {@link Table} instance (use {@link Table} instead of {@link HTable}).
   * @param tableName Name of the table.
   * @param connection Connection to be used.
   * @param pool ExecutorService to be used.
   * @throws IOException if a remote or network exception occurs
   */
  public WelbevikTable(final byte [] tableName, final Connection connection,
      final ExecutorService pool) throws IOException {
    super(tableName, connection, pool);
  }

  /**
   * Creates an object to access a HBase table.
   * Used by HBase internally.  DO NOT USE. See {@link ConnectionFactory} class comment for how to
   * get a {@link Table} instance (use {@link Table} instead of {@link HTable}).
   * @param tableName table name pojo
   * @param connection Connection to be used.
   * @param pool ExecutorService to be used.
   * @throws IOException if a remote or network exception occurs
   */
  public WelbevikTable(TableName tableName, final Connection connection,
      final ExecutorService pool) throws IOException {
    super(tableName, connection, pool);
  }

  /**
   * Creates an object to access a HBase table.
   * Used by HBase internally.  DO NOT USE. See {@link ConnectionFactory} class comment for how to
   * get a {@link Table} instance (use {@link Table} instead of {@link HTable}).
   * @param tableName table name pojo
   * @param connection Connection to be used.
   * @param pool ExecutorService to be used.
   * @throws IOException if a remote or network exception occurs
   */
  public WelbevikTable(TableName tableName, final ClusterConnection connection,
      final ConnectionConfiguration tableConfig, final RpcRetryingCallerFactory rpcCallerFactory,
      final RpcControllerFactory rpcControllerFactory, final ExecutorService pool)
      throws IOException {
    super(tableName, connection, tableConfig, rpcCallerFactory, rpcControllerFactory, pool);
  }

  protected WelbevikTable(ClusterConnection conn, BufferedMutatorParams params) throws IOException {
    super(conn, params);
  }

  /**
   * A null connection fails with NullPointerException and a closed one with IOException. Managed
   * cluster connections get an HTable built directly instead of going through getTable, because
   * WelbevikHConnectionImplementation.getTable rejects managed connections.
   */
  static Table getMetaHTable(final Connection connection)
      throws IOException {
    if (connection == null) {
      throw new NullPointerException("No connection");
    } else if (connection.isClosed()) {
      throw new IOException("connection is closed");
    }
    if (connection instanceof ClusterConnection &&
        ((ClusterConnection) connection).isManaged()) {
      return new HTable(TableName.META_TABLE_NAME,
          (ClusterConnection) connection);
    } else {
      return connection.getTable(TableName.META_TABLE_NAME);
    }
  }

  /**
   * Reads each region name as a row key in the meta table. Returns null for null or empty input,
   * or when the meta read yields no results. Rows without region locations are skipped. The first
   * list holds start and end keys of regions that are not split parents. The second list holds the
   * names of those regions, plus both daughter names for every split parent. The two lists can
   * therefore differ in length.
   */
  public Pair<List<Pair<byte[], byte[]>>, List<String>> getRegionStartKeyEndKeys(
      List<String> regionNames) throws IOException {
    if (regionNames == null || regionNames.isEmpty()) {
      return null;
    }
    List<String> updateRegionNames = Lists.newArrayList();
    List<Get> gets = Lists.newArrayList();
    regionNames.stream().forEach((v) -> {
      Get get = new Get(Bytes.toBytes(v));
      gets.add(get);
    });
    Table metaTable = getMetaHTable(connection);
    Result[] results = null;
    try {
      results = metaTable.get(gets);
      if (results == null || results.length == 0) {
        return null;
      }
      List<Pair<byte[], byte[]>> result = Lists.newArrayList();
      RegionLocations current = null;
      for (Result r : results) {
        current = MetaTableAccessor.getRegionLocations(r);
        if (current != null) {
          HRegionInfo hri = current.getRegionLocation().getRegionInfo();
          if (!hri.isSplitParent()) {
            result.add(new Pair(hri.getStartKey(), hri.getEndKey()));
            // Forces a reload of this region's cached location, so later cache-based lookups in
            // this table see the current server.
            getRegionLocation(hri.getStartKey(), true);
            updateRegionNames.add(hri.getRegionNameAsString());
          } else {
            PairOfSameType<HRegionInfo> split = HRegionInfo.getDaughterRegions(r);
            updateRegionNames.add(split.getFirst().getRegionNameAsString());
            updateRegionNames.add(split.getSecond().getRegionNameAsString());
          }
        }
      }
      return new Pair<>(result, updateRegionNames);
    } finally {
      // The meta table is always closed, including on the early null return.
      metaTable.close();
    }
  }

  /**
   * Walks regions from startKey by following each region's end key. It records server, region name
   * and region start key into keysByRS, creating keysByRS if it is null and returning the same
   * table so calls can accumulate. An empty endKey means through the end of the table. At least
   * one region is always visited. Example with regions [,b), [b,d), [d,): the range a..d visits
   * the first two regions. With includeEndKey set, it also visits [d,), because a region ends
   * exactly at d.
   */
  private com.google.common.collect.Table<ServerName, String, byte[]> getRegionKeysByRS(byte[] startKey,
      byte[] endKey, boolean includeEndKey, boolean reload,
      com.google.common.collect.Table<ServerName, String, byte[]> keysByRS) throws IOException {
    boolean endKeyIsEndOfTable = Bytes.equals(endKey, HConstants.EMPTY_END_ROW);
    // The empty end-row marker compares lowest but means unbounded, so it is exempt from the
    // reversed-range check.
    if ((Bytes.compareTo(startKey, endKey) > 0) && !endKeyIsEndOfTable) {
      throw new IllegalArgumentException("Invalid range: " +
          Bytes.toStringBinary(startKey) + " > " + Bytes.toStringBinary(endKey));
    }
    com.google.common.collect.Table<ServerName, String, byte[]> result = keysByRS;
    if (result == null) {
      result = HashBasedTable.create();
    }
    byte[] currentKey = startKey;
    do {
      HRegionLocation regionLocation = getRegionLocation(currentKey, reload);
      result.put(regionLocation.getServerName(), regionLocation.getRegionInfo()
        .getRegionNameAsString(), regionLocation.getRegionInfo().getStartKey());
      currentKey = regionLocation.getRegionInfo().getEndKey();
    } while (!Bytes.equals(currentKey, HConstants.EMPTY_END_ROW) &&
        (endKeyIsEndOfTable || Bytes.compareTo(currentKey, endKey) < 0 ||
                (includeEndKey && Bytes.compareTo(currentKey, endKey) == 0)));
    return result;
  }

  /**
   * Submits one call per region server, not one per region. The channel is opened at the first
   * start key listed for that server, and the callback receives that key. Futures are awaited in
   * ServerName order. The first failure is logged and its cause rethrown, and any later futures
   * are not waited on.
   */
  private <T extends Service, R> void submitCoprocessorJob(
      final Class<T> service, final Batch.Call<T, R> callable,
      final Batch.Callback<R> callback, com.google.common.collect.Table<ServerName, String, byte[]> keysByRS)
      throws Throwable {
    Map<ServerName, Future<R>> futures =
        new TreeMap<ServerName, Future<R>>();
    for (Map.Entry<ServerName, Map<String, byte[]>> e : keysByRS.rowMap().entrySet()) {
      if (e.getValue() != null && !e.getValue().isEmpty()) {
        final byte[] startKey = e.getValue().values().iterator().next();
        final RegionCoprocessorRpcChannel channel =
            new RegionCoprocessorRpcChannel(connection, getName(), startKey);
        Future<R> future = this.getPool().submit(
            new Callable<R>() {
              @Override
              public R call() throws Exception {
                T instance = ProtobufUtil.newServiceStub(service, channel);
                R result = callable.call(instance);
                byte[] region = channel.getLastRegion();
                if (callback != null) {
                  callback.update(region, startKey, result);
                }
                return result;
              }
            });
        futures.put(e.getKey(), future);
      }
    }
    for (Map.Entry<ServerName, Future<R>> e : futures.entrySet()) {
      try {
        e.getValue().get();
      } catch (ExecutionException ee) {
        LOG.warn("Error calling coprocessor service " + service.getName() + " for row "
            + keysByRS.row(e.getKey()).values().stream()
            .map((v) -> Bytes.toString(v)).collect(Collectors.toList()), ee);
        // Unwraps so the caller sees the exception raised inside the coprocessor call itself.
        throw ee.getCause();
      } catch (InterruptedException ie) {
        throw new InterruptedIOException("Interrupted calling coprocessor service " + service.getName()
            + " for row " + keysByRS.row(e.getKey()).values().stream()
            .map((v) -> Bytes.toString(v)).collect(Collectors.toList()))
            .initCause(ie);
      }
    }
  }

  /**
   * Runs the coprocessor call over the regions covering each range, with end keys exclusive. A
   * null or empty list covers the whole table with includeEndKey set. Ranges that land on the same
   * server share a single call. Locations come from the cache without reload;
   * getRegionStartKeyEndKeys refreshes them for the regions it returns.
   */
  public <T extends Service, R> void retryCoprocessorService(final Class<T> service,
      List<Pair<byte[], byte[]>> startKeyEndKeys, final Batch.Call<T, R> callable,
      final Batch.Callback<R> callback) throws Throwable {
    com.google.common.collect.Table<ServerName, String, byte[]> keysByRS = HashBasedTable.create();
    if (startKeyEndKeys != null && !startKeyEndKeys.isEmpty()) {
      for (Pair<byte[], byte[]> entry : startKeyEndKeys) {
        keysByRS = getRegionKeysByRS(entry.getFirst(), entry.getSecond(), false, false, keysByRS);
      }
    } else {
      keysByRS = getRegionKeysByRS(HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW, true, false,
          keysByRS);
    }
    submitCoprocessorJob(service, callable, callback, keysByRS);
  }

}
