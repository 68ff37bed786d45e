package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Connection;

/**
 * Output format writing data through a Connection for Welbevik.
 */
public abstract class WelbevikDataOutputFormat {
    /**
     * The connection comes from the caller. This class only stores it and never opens or closes
     * it, so its lifetime belongs to whoever constructs the subclass.
     */
    protected Connection connection;
    protected String tagHostGroup;

    /**
     * Instantiates a new Welbevik data output format.
     *
     * @param connection   the connection
     * @param tagHostGroup the tag host group name
     */
    public WelbevikDataOutputFormat(Connection connection, String tagHostGroup) {
        this.connection = connection;
        this.tagHostGroup = tagHostGroup;
    }

    /**
     * Generate output values form input, and return.
     *
     * @param rowKeys the row keys
     * @param argument the export format argument, or null
     * @return the list
     * @throws IOException the io exception
     */
    abstract List<String> formatOutput(List<byte[]> rowKeys, String argument) throws IOException;
}
