/*
 * Collects the HBase column family names and qualifier byte arrays used for tagzone and taghost
 * rows, most of them taken from WelbevikConstants.
 */
package org.welbevik.common;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * HBase表结构的KV Qualifier定义
 * 
 *
 * 
 */
public interface HBaseQualifiers {
  
  byte[] TAGZONE_BASE_FAMILY = WelbevikConstants.TAGZONE_BASE_FAMILY_BT;
  byte[] TAGZONE_DYNAMIC_FAMILY = WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT;
  byte[] TAGZONE_LOG_FAMILY = WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT;
  
  byte[] TAGHOST_BASE_FAMILY = WelbevikConstants.TAGHOST_BASE_FAMILY_BT;
  byte[] TAGHOST_DYNAMIC_FAMILY = WelbevikConstants.TAGHOST_DYNAMIC_FAMILY_BT;
  
  byte[] EMPTY_BYTES = new byte[0];
  
  /**
   * Bytes.toBytes encodes the string as UTF-8, giving the single byte of "-"; the !S and !D
   * markers below are built the same way.
   */
  byte[] TAGZONE_DYNAMIC_TEAR_VALUE = Bytes.toBytes("-");
  
  byte[] TAGZONE_QUALIFIER = WelbevikConstants.TAGZONE_QUALIFIER;
  
  byte[] TAGZONE_DYNAMIC_BITMAP_QUALIFIER = WelbevikConstants.TAGZONE_DYNAMIC_BITMAP_QUALIFIER;
  
  //S-静态、D-动态
  byte[] STATIC_TAG_QUALIFIER = Bytes.toBytes("!S");
  byte[] DYNAMIC_TAG_QUALIFIER = Bytes.toBytes("!D");
}
