package org.welbevik.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Tagging, untagging and querying for a single tag host group.
 */
public interface WelbevikDataService {
    public QueryResult query(QueryRequest request) throws IOException;

    public QueryResult query(QueryRequest request, byte[] startKey, byte[] endKey) throws IOException;

    /**
     * rowIDs are internal IDs of the kind returned by QueryResult.listInternalIDs.
     */
    public List<byte[]> listTagHosts(List<String> rowIDs) throws IOException;

    /**
     * Dynamic tags can be removed with tearDynamicTag. Static tags written by tag() have no
     * removal call here.
     */
    public void dynamicTag(String tagHostId, String tagName, byte[] payload) throws IOException;

    public void dynamicTag(String[] tagHostIDs, String tagName, byte[][] payloads) throws IOException;

    public void tearDynamicTag(String tagHostId, String tagName) throws IOException;

    public void tearDynamicTag(String[] tagHostIds, String tagName) throws IOException;

    public void tag(String tagHostID, String tagName, byte[] payload) throws IOException;

    /**
     * The name and value are combined into one static tag key.
     */
    public void tag(String tagHostID, String tagName, String tagValue, byte[] payload) throws IOException;

    public int getInternalTagHostID(String tagHostID) throws IOException;

    /**
     * Asks the tag zone to reload its static tags
     * @return true - success, false - fail
     */
    public boolean reloadStaticTag() throws IOException;

    /**
     * List the static tags of one tag host
     * @param hostId tag host id
     * @param payload if output payloads value
     * @return Map<tagName, payload/value>
     * @throws IOException
     */
    public Map<String, String> listStaticTagById(String hostId, boolean payload) throws IOException;

    /**
     * List the dynamic tags of one tag host
     * @param hostId tag host id
     * @param payload if output payloads value
     * @return Map<tagName, payload/value>
     * @throws IOException
     */
    public Map<String, String> listDynamicTagById(String hostId, boolean payload) throws IOException;

    /**
     * List all tags of one tag host
     * @param hostId tag host id
     * @param payload if output payloads value
     * @return Map<tagName, payload/value>
     * @throws IOException
     */
    public Map<String, String> listAllTagById(String hostId, boolean payload) throws IOException;
}
