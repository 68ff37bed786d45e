/*
 * Carries the parameters for creating a tag host group: its name, the tag source it belongs to, a
 * zone count, an optional caller-built descriptor with data and extra families, a TTL for dynamic
 * tags, and arbitrary byte key/value pairs. Values are set through chained setters.
 * validateRequest checks them before use and returns false on the first rule that fails, logging
 * the reason.
 */
package org.welbevik.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.welbevik.annotation.ParamType;

public class CreateTagHostGroup extends CreateTableAction<CreateTagHostGroup>
                           implements AdminRequest {
  private static final Log LOG = LogFactory.getLog(CreateTagHostGroup.class);

  @ParamType.Required
  private String tagSource;
  @ParamType.Required
  private String tagHostGroup;
  @ParamType.Suggested
  private int tagZones;
  @ParamType.Optional
  private boolean onlyTagZoneTable = false;
  /**
   * Keys and values are wrapped in ImmutableBytesWritable, so byte arrays compare by content in
   * the map; setting the same key bytes twice keeps the later value.
   */
  private final Map<ImmutableBytesWritable, ImmutableBytesWritable> dynamicColumnValues =
           new HashMap<>();
  @ParamType.Accompanying(reliantParam = "descriptor")
  private String extraFamily;
  /**
   * Defaults to Integer.MAX_VALUE; validateRequest rejects zero or negative values.
   */
  @ParamType.Optional
  private int dynamicTagTTL = Integer.MAX_VALUE;

  public String getTagSource() {
    return tagSource;
  }

  public String getTagHostGroup() {
    return tagHostGroup;
  }

  public int getTagZones() {
    return tagZones;
  }

  public String getExtraFamily() {
    return extraFamily;
  }

  public int getDynamicTagTTL() {
    return dynamicTagTTL;
  }

  public boolean isOnlyTagZoneTable() {
    return onlyTagZoneTable;
  }

  /**
   * Unlike the other setters, this one returns void, so it can't be chained.
   */
  public void setOnlyTagZoneTable(boolean onlyTagZoneTable) {
    this.onlyTagZoneTable = onlyTagZoneTable;
  }

  public CreateTagHostGroup setTagSource(String tagSource) {
    this.tagSource = tagSource;
    return this;
  }

  public CreateTagHostGroup setTagHostGroup(String tagHostGroup) {
    this.tagHostGroup = tagHostGroup;
    return this;
  }

  public CreateTagHostGroup setTagZones(int tagZones) {
    this.tagZones = tagZones;
    return this;
  }

  public CreateTagHostGroup setExtraFamily(String extraFamily) {
    this.extraFamily = extraFamily;
    return this;
  }

  public CreateTagHostGroup setDynamicTagTTL(int dynamicTagTTL) {
    this.dynamicTagTTL = dynamicTagTTL;
    return this;
  }

  /**
   * Returns a read-only view, so later setValue calls still show through it.
   */
  public Map<ImmutableBytesWritable, ImmutableBytesWritable> getValues() {
    return Collections.unmodifiableMap(dynamicColumnValues);
  }

  public CreateTagHostGroup setValue(byte[] key, byte[] value) {
    dynamicColumnValues.put(new ImmutableBytesWritable(key), new ImmutableBytesWritable(value));
    return this;
  }

  @Override
  protected CreateTagHostGroup getThis() {
    return this;
  }

  public boolean validateRequest() {
    if (StringUtils.isEmpty(tagSource) || StringUtils.isEmpty(tagHostGroup)) {
      LOG.error("TagSource name or TagHostGroup name can not be empty");
      return false;
    }

    // The split key and zone count checks only log at debug level and never fail the request; a
    // tagZones of zero or less falls back to default sharding.
    if (LOG.isDebugEnabled()) {
      if (StringUtils.isEmpty(splitKeys)) {
        LOG.debug("Split keys for TagHostGroup table was not specified. Using " +
                "default region partitioning strategy");
      }
      if (tagZones <= 0) {
        LOG.debug("TagZone number was not specified. Using default sharding strategy");
      }
    }
    // fast fail when trying to build descriptor
    if (descriptor != null && (StringUtils.isEmpty(dataFamily) || StringUtils.isEmpty(extraFamily))) {
      // Reached when a caller-built descriptor was set but dataFamily or extraFamily is empty;
      // with no descriptor, the families aren't checked.
      LOG.error("Data family and extra family must be specified for user self-maintained table");
      return false;
    }

    if (dynamicTagTTL <= 0) {
      LOG.error("TTL for dynamic family must more than 0");
      return false;
    }
    return true;
  }
}
