/*
 * Implements TagSourceDataService by passing each static-tag call to a TagSourceClient bound to
 * the table named by tagSourceName on the given connection. IOExceptions pass through unchanged.
 * Any other Throwable, Errors included, is wrapped in an IOException whose message names the
 * operation and keeps the cause. The connection is stored and used only to build the client.
 */
package org.welbevik.client;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.welbevik.ipc.TagSourceClient;

public class TagSourceTable implements TagSourceDataService {
    private String tagSourceName;

    private Connection connection;

    private TagSourceClient client;

    /**
     * The client is built once here, so the table name cannot change for the life of this object.
     */
    public TagSourceTable(Connection connection, String tagSourceName) {
        this.tagSourceName = tagSourceName;
        this.connection = connection;

        this.client = new TagSourceClient(this.connection, TableName.valueOf(this.tagSourceName));
    }

    @Override
    public void addStaticTag(String staticTag) throws IOException {
        try {
            this.client.addStaticTag(staticTag);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("AddStaticTag failed due to " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteStaticTag(String staticTag) throws IOException {
        try {
            this.client.deleteStaticTag(staticTag);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException("DeleteStaticTag failed due to " + e.getMessage(), e);
        }
    }
}
