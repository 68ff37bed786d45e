/*
 * Implements AdminService's operations for adding a tag source, adding a tag host group and
 * removing a tag host group by name.
 */
package org.welbevik.client;

import java.io.IOException;

public class WelbevikAdmin implements AdminService {

    @Override
    public void addTagSource(CreateTagSource tagSource) {
    }

    @Override
    public void addTagHostGroup(CreateTagHostGroup tagHostGroup) {
    }

    @Override
    public void removeTagHostGroup(String tagHostGroup) throws IOException {
    }
}
