/*
 * Carries the parameters for creating a tag source table: a required name fixed at construction,
 * plus the inherited split keys and optional descriptor.
 */
package org.welbevik.client;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.welbevik.annotation.ParamType;

public class CreateTagSource extends CreateTableAction<CreateTagSource>
        implements AdminRequest {
  private static final Log LOG = LogFactory.getLog(CreateTagSource.class);

  @ParamType.Required
  private String tagSource;

  public CreateTagSource(String tagSource) {
    this.tagSource = tagSource;
  }

  @Override
  protected CreateTagSource getThis() {
    return this;
  }

  public String getTagSource() {
    return tagSource;
  }

  /**
   * Fails when the name is empty, or when a descriptor was set without a data family; a missing
   * split key string only logs at debug level. Failures log at info, not error.
   */
  public boolean validateRequest() {
    if (StringUtils.isEmpty(tagSource)) {
      LOG.info("TagSource name can not be empty");
      return false;
    }

    if (LOG.isDebugEnabled() && splitKeys == null) {
      LOG.debug("Split keys was not specified. Using default region partitioning strategy.");
    }

    if (descriptor != null && StringUtils.isEmpty(dataFamily)) {
      LOG.info("Open family must be specified for user self-maintained table");
      return false;
    }
    return true;
  }
}
