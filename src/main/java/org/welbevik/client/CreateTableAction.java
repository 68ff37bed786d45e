/*
 * Holds table-creation settings shared by admin requests: split keys as a string or as raw bytes,
 * and an optional caller-built HBase table descriptor with its data family. Setters return the
 * concrete subclass through getThis, so chained calls keep the subclass type.
 */
package org.welbevik.client;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.welbevik.annotation.ParamType;

public abstract class CreateTableAction<Request extends CreateTableAction<Request>> {

  @ParamType.Suggested
  protected String splitKeys;
  @ParamType.Suggested
  protected byte[][] splitKeyBytes;
  @ParamType.Optional
  protected HTableDescriptor descriptor;
  @ParamType.Accompanying(reliantParam = "descriptor")
  protected String dataFamily;

  public Request setTableDescriptor(HTableDescriptor descriptor, String dataFamily) {
    this.descriptor = descriptor;
    this.dataFamily = dataFamily;
    return getThis();
  }

  public Request setSplitKeys(String splitKeys) {
    this.splitKeys = splitKeys;
    return getThis();
  }

  public byte[][] getSplitKeyBytes() {
    return splitKeyBytes;
  }

  public Request setSplitKeyBytes(byte[][] splitKeyBytes) {
    this.splitKeyBytes = splitKeyBytes;
    return getThis();
  }

  public HTableDescriptor getDescriptor() {
    return descriptor;
  }

  public String getDataFamily() {
    return dataFamily;
  }

  public String getSplitKeys() {
    return splitKeys;
  }

  /**
   * Subclasses return themselves here; the self-referencing generic bound keeps the setter chain
   * typed.
   */
  protected abstract Request getThis();

}
