/*
 * Connection implementation that hands out WelbevikTable objects from getTable in place of the
 * parent's table type. Each table gets this connection's table configuration, retrying caller
 * factory and RPC controller factory, plus the pool the caller passes in.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.security.User;

public class WelbevikHConnectionImplementation extends ConnectionManager.HConnectionImplementation {

  WelbevikHConnectionImplementation(Configuration conf, boolean managed) throws IOException {
    super(conf, managed);
  }

  WelbevikHConnectionImplementation(Configuration conf, boolean managed, ExecutorService pool,
      User user) throws IOException {
    super(conf, managed, pool, user);
  }

  @Override
  public HTableInterface getTable(TableName tableName, ExecutorService pool) throws IOException {
    // A managed connection refuses to build tables here; the caller must use an unmanaged
    // connection instead.
    if (isManaged()) {
      throw new NeedUnmanagedConnectionException();
    }
    return new WelbevikTable(tableName, this, getConnectionConfiguration(), getRpcRetryingCallerFactory(),
      getRpcControllerFactory(), pool);
  }

}
