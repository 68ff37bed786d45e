/*
 * Declares adding and deleting a static tag by name, either of which can throw IOException.
 */
package org.welbevik.client;

import java.io.IOException;

public interface TagSourceDataService {
    public void addStaticTag(String staticTag) throws IOException;

    public void deleteStaticTag(String staticTag) throws IOException;
}
