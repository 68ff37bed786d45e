/*
 * Declares table-level admin calls: add a tag source, add or remove a tag host group.
 */
package org.welbevik.client;

import java.io.IOException;

public interface AdminService {
  void addTagSource(CreateTagSource tagSource) throws IOException;

  void addTagHostGroup(CreateTagHostGroup tagHostGroup) throws IOException;

  void removeTagHostGroup(String tagHostGroup) throws IOException;
}
