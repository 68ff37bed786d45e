/*
 * Shared constants for HBase column families, qualifiers, row-key separators, file names and
 * sentinel values. Several family names reuse "I", so these tables rely on the key or qualifier,
 * not the family, to tell their cells apart. Each byte[] constant is the Bytes.toBytes encoding of
 * its String twin. Because interface fields are implicitly public static final, implementing or
 * importing the interface exposes every value.
 */
package org.welbevik.common;

import org.apache.hadoop.hbase.util.Bytes;

public interface WelbevikConstants {
  
  // TagHostType related
  public static final String DEFAULT_FAMILY = "I";
  /**
   * Bytes.toBytes encodes the string as UTF-8, so each one-letter family name here becomes a
   * single byte.
   */
  public static final byte[] DEFAULT_FAMILY_BYTES = Bytes.toBytes(DEFAULT_FAMILY);
  public static final String TAGSOURCE_FAMILY = "I";
  public static final byte[] TAGSOURCE_FAMILY_BYTES = Bytes.toBytes(TAGSOURCE_FAMILY);

  // TagHost related
  public static final String TAGHOST_BASE_FAMILY = "I";
  public static final byte[] TAGHOST_BASE_FAMILY_BT = Bytes.toBytes(TAGHOST_BASE_FAMILY);
  public static final String BITMAP_CHANGES_FAMILY = "I";
  
  /**
   * A one-byte array holding zero. TAGZONE_QUALIFIER refers to this same array object, so writing
   * into either array changes both.
   */
  public static final byte[] FIRST_QUALIFIER = new byte[]{0};
  public static final byte[] TAGZONE_QUALIFIER = FIRST_QUALIFIER;
  public static final byte[] TAGZONE_DYNAMIC_BITMAP_QUALIFIER = Bytes.toBytes("!BM_");
  /**
   * A two-byte array of zeros.
   */
  public static final byte[] TAGZONE_FIRST_REGION_PREFIX = new byte[]{0, 0};
  
  // TagZone related
  public static final String TAGHOST_DYNAMIC_FAMILY = "Z";
  public static final byte[] TAGHOST_DYNAMIC_FAMILY_BT = Bytes.toBytes(TAGHOST_DYNAMIC_FAMILY);
  public static final String CHANGELIST_FAMILY = "I";
  public static final String TAGZONE_BASE_FAMILY = "B";
  public static final byte[] TAGZONE_BASE_FAMILY_BT = Bytes.toBytes(TAGZONE_BASE_FAMILY);
  public static final String TAGZONE_DYNAMIC_FAMILY = "D";
  public static final byte[] TAGZONE_DYNAMIC_FAMILY_BT = Bytes.toBytes(TAGZONE_DYNAMIC_FAMILY);
  public static final String TAGZONE_LOG_FAMILY = "L";
  public static final byte[] TAGZONE_LOG_FAMILY_BT = Bytes.toBytes(TAGZONE_LOG_FAMILY);
  public static final byte[] DEFAULT_FAMILY_BT = Bytes.toBytes(DEFAULT_FAMILY);

  // TAGID value
  public static final int TAGID_INVALID_VALUE = -1;

  public static final int TAG_SOURCE_MAX_VERSIONS = 10;
  
  public static final char COMMON_SEPARATOR = ',';
  // TAGHOST ROWKEY related
  public static final String TAG_SOURCE = "_TAG_SOURCE_";
  public static final String DATA_FAMILY_TAG = "_WELBEVIK_DATA_";
  public static final String EXTRA_FAMILY_TAG = "_WELBEVIK_EXTRA_";
  public static final String TAGZONE_SUFFIX = "_TAGZONE";
  public static final String BITMAP_CHANGES_SUFFIX = "_CHANGES";
  
  // TABLE RELATED
  public static final String DEFAULT_NAMESPACE = "default";
  public static final int DEFAULT_CACHING = 500;

  // ROWKEY related
  public static final char PARAM_SEPA = ':';
  public static final char MEMBER_SEPA = ',';
  public static final char INTERNAL_ROWID_SEPA = '#';
  public static final char QUALIFIER_PREFIX = '!';
  // MSM BITMAP
  public static final String MSM_GROUPS_KEY_PREFIX = "$";
  public static final byte[] ROWKEY_TABLE_NAME_IN_SOURCE = new byte[]{0};

  public static final String QUA_TAG_TYPE = "!T";
  public static final byte[] QUA_TAG_TYPE_BT = Bytes.toBytes(QUA_TAG_TYPE);
  public static final String QUA_TAG_CONFIG = "!C";
  public static final String QUA_TAG_ID = "!ID";
  public static final byte[] QUA_TAG_ID_BT = Bytes.toBytes(QUA_TAG_ID);
  public static final String QUA_PREFIX_TAG_VALUE = "!_";

  /**
   * "#" also matches INTERNAL_ROWID_SEPA and WelbevikRowKeys.TAGZONE_MAPPING_ID2POS, so these
   * separators share one byte value.
   */
  public static final String BITMAP_PARTATIONS_POSITION_ROW_SEPARATOR = "#";
  public static final byte[] BITMAP_PARTATIONS_POSITION_ROW_SEPARATOR_BYTES = Bytes.toBytes(BITMAP_PARTATIONS_POSITION_ROW_SEPARATOR);
  public static final String BITMAP_PARTATIONS_IDENTIFICATION_ROW_SEPARATOR = "@";
  public static final byte[] BITMAP_PARTATIONS_IDENTIFICATION_ROW_SEPARATOR_BYTES = Bytes.toBytes(BITMAP_PARTATIONS_IDENTIFICATION_ROW_SEPARATOR);
  
  public static final String TMP_DIR_NAME_DEFAULT = ".tmp";
  public static final String TMP_DIR_NAME_WINDOS = "tmp";
  public static final Integer INITIAL_TAGID = -1;
  /**
   * Returned by WelbevikRowKeys.decodeRowKeyOfPos2IDForPos for malformed keys. It is auto-unboxed
   * there to the int -1.
   */
  public static final Integer INVALID_POSITION_VALUE = -1;
  /**
   * Bytes.toBytes(int) writes four big-endian bytes, so -1 becomes {-1, -1, -1, -1}. That is the
   * same content as WelbevikRowKeys.TAGZONE_MAPPING_POS2ID_STOPROW_SUFFIX.
   */
  public static final byte[] INITIAL_TAGID_BT = Bytes.toBytes(INITIAL_TAGID.intValue());
  public static final int DEFAULT_TAGZONES = 36;
  public static final String MAPPING_FILE = ".mapping";
  public static final String TMP_FILE_SUFIX = ".tmp";
  // max count of kept mapping files
  public static final int MAX_MAPPING_FILES = 3;
  public static final String POINT = ".";
  public static final String LINK = "_";
  
  /**
   * tag flush to mapping file related
   */
  // Invalid checkpoint.
  public static final long INVALID_CHECKPOINT = -1L;  
  // No checkpoint
  public static final long NO_CHECKPOINT = - 2L;
  
  // Tag do not exist.
  public static final int TAG_NOT_EXISTS = -1;
  
  public static final int TAG_WITH_ONE_VALUE = 1;
}
