/*
 * Builds and parses HBase row keys for tag-zone rows. Each key is a caller-supplied prefix, one
 * identifier byte that selects the row kind, and one or two members. Every public encoder funnels
 * into one of two private encodeRowKey helpers. decodeRowKeyOfPos2IDForPos and
 * decodeRowKeyOfDynamicTagPostingList invert that layout by skipping prefix length plus one byte.
 * Neither decoder compares the prefix or identifier bytes, so callers must pass keys of the
 * expected kind.
 */
package org.welbevik.common;

import java.io.IOException;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class WelbevikRowKeys {
  
  
  /**
   * Each identifier is an ASCII char cast to one byte, so it sits at index keyPrefix.length in the
   * encoded key.
   */
  public static final char TAGZONE_MAPPING_ID2POS = '#';
  public static final byte TAGZONE_MAPPING_ID2POS_BT = (byte) TAGZONE_MAPPING_ID2POS;
  
  public static final char TAGZONE_MAPPING_POS2ID = '$';
  public static final byte TAGZONE_MAPPING_POS2ID_BT = (byte) TAGZONE_MAPPING_POS2ID;
  
  public static final char TAGZONE_TAG_CHANGES = '%';
  public static final byte TAGZONE_TAG_CHANGES_BT = (byte) TAGZONE_TAG_CHANGES;
  
  public static final char TAGZONE_DYNAMIC_TAG_POSTINGLIST = '&';
  public static final byte TAGZONE_DYNAMIC_TAG_POSTINGLIST_BT = (byte) TAGZONE_DYNAMIC_TAG_POSTINGLIST;
  
  /**
   * Sits between the two members of a two-member key, such as a tag-changes row.
   */
  public static final char SEPARATOR = '^';
  public static final byte SEPARATOR_BT = (byte) WelbevikRowKeys.SEPARATOR;
  
  /**
   * Starts with the posting-list identifier '&', so prefix + "&!" has the same bytes as the
   * posting-list row for the tag key "!".
   */
  public static final byte[] TAGZONE_DYNAMIC_TAG_FLUSH_PROGRESS_SUFFIX = 
      new byte[]{WelbevikRowKeys.TAGZONE_DYNAMIC_TAG_POSTINGLIST_BT, '!'};
  
  /**
   * Four 0xFF bytes. In unsigned byte order they sort at or after every four-byte position value.
   */
  public static final byte[] TAGZONE_MAPPING_POS2ID_STOPROW_SUFFIX = {-1, -1, -1, -1};
  
  /**
   * Rowkey of the tag key to position mapping: prefix + '#' + tagKey.
   */
  public static byte[] encodeRowKeyOfID2Pos(byte[] keyPrefix, String tagKey) {
    return encodeRowKey(keyPrefix, TAGZONE_MAPPING_ID2POS_BT, Bytes.toBytes(tagKey));
  }

  public static byte[] encodeRowKeyOfID2Pos(byte[] keyPrefix, byte[] tagKey) {
    return encodeRowKey(keyPrefix, TAGZONE_MAPPING_ID2POS_BT, tagKey);
  }
  
  public static String decodeRowKeyOfID2Pos(byte[] rowKey, byte[] keyPrefix) {
    return null;
  }

  /**
   * Rowkey of the position to tag key mapping: prefix + '$' + position.
   */
  public static byte[] encodeRowKeyOfPos2ID(byte[] keyPrefix, int position) {
    return encodeRowKey(keyPrefix, TAGZONE_MAPPING_POS2ID_BT, Bytes.toBytes(position));
  }
  
  public static byte[] encodeRowKeyOfPos2ID(byte[] keyPrefix, byte[] position) {
    return encodeRowKey(keyPrefix, TAGZONE_MAPPING_POS2ID_BT, position);
  }
  
  /**
   * Result layout is prefix then '&' then '!'. For prefix {1, 2} the result is {1, 2, '&', '!'}. A
   * null prefix throws NullPointerException.
   */
  public static byte[] encodeRowKeyOfFlushProgress(byte[] keyPrefix) {
    int keyPrefixLen = keyPrefix.length;
    int suffixLen = TAGZONE_DYNAMIC_TAG_FLUSH_PROGRESS_SUFFIX.length;
    int totalLen = keyPrefixLen + suffixLen;
    byte[] finalKey = new byte[totalLen];
    System.arraycopy(keyPrefix, 0, finalKey, 0, keyPrefixLen);
    System.arraycopy(TAGZONE_DYNAMIC_TAG_FLUSH_PROGRESS_SUFFIX, 
        0, finalKey, keyPrefixLen, suffixLen);
    return finalKey;
  }
  
  /**
   * Produces prefix + '$' with nothing after it, which sorts before every position-to-ID key with
   * that prefix.
   */
  public static byte[] getStartRowOfPos2ID(byte[] keyPrefix) {
    return encodeRowKeyOfPos2ID(keyPrefix, HConstants.EMPTY_BYTE_ARRAY);
  }
  
  /**
   * Produces prefix + '$' + FF FF FF FF. Every four-byte position key with the prefix sorts below
   * it, except position -1, whose key is identical.
   */
  public static byte[] getStopRowOfPos2ID(byte[] keyPrefix) {
    return encodeRowKeyOfPos2ID(keyPrefix, TAGZONE_MAPPING_POS2ID_STOPROW_SUFFIX);
  }

  /**
   * Reads the four bytes after prefix and identifier as a big-endian int. Null input or any other
   * length yields -1. For example, with a 3-byte prefix, an 8-byte key gives the int at offsets 4
   * to 7. A 9-byte key leaves 5 bytes and returns -1. A stored position of -1 decodes to the same
   * value as an invalid key.
   */
  public static int decodeRowKeyOfPos2IDForPos(byte[] rowKey, byte[] keyPrefix) {
    if (rowKey == null || keyPrefix == null) {
      return WelbevikConstants.INVALID_POSITION_VALUE;
    }
    int posnOffset = keyPrefix.length + 1;
    // A key no longer than prefix + identifier has no position bytes at all.
    if (rowKey.length <= posnOffset) {
      return WelbevikConstants.INVALID_POSITION_VALUE;
    }
    byte[] posnRaw = Bytes.copy(rowKey, posnOffset, rowKey.length - posnOffset);
    if (posnRaw.length != Bytes.SIZEOF_INT) {
      return WelbevikConstants.INVALID_POSITION_VALUE;
    }
    return Bytes.toInt(posnRaw);
  }
  
  public static String decodeRowKeyOfPos2ID(byte[] rowKey, byte[] keyPrefix) {
    return null;
  }

  /**
   * Rowkey of tag changes: prefix + '%' + tagKey + '^' + tagHostID.
   */
  public static byte[] encodeRowKeyOfTagChanges(byte[] keyPrefix, String tagKey,
      int tagHostID) {
    return encodeRowKey(keyPrefix, TAGZONE_TAG_CHANGES_BT, Bytes.toBytes(tagKey)
        , Bytes.toBytes(tagHostID));
  }

  public static Pair<String, Integer> decodeRowKeyOfTagChanges(byte[] rowKey) {
    return null;
  }

  /**
   * Rowkey of a dynamic tag posting list: prefix + '&' + tagKey.
   */
  public static byte[] encodeRowKeyOfDynamicTagPostingList(byte[] keyPrefix,
      String tagKey) {
    // TagKey should not be empty.
    return encodeRowKey(keyPrefix, TAGZONE_DYNAMIC_TAG_POSTINGLIST_BT, Bytes.toBytes(tagKey));
  }
  
  /**
   * Returns the UTF-8 text after prefix and identifier. For a 2-byte prefix, {1, 2, '&', 'a', 'b'}
   * decodes to "ab". Null arguments, or a key with nothing after the identifier, throw IOException
   * instead of returning a sentinel.
   */
  public static String decodeRowKeyOfDynamicTagPostingList(byte[] key, byte[] keyPrefix) throws IOException {
    if (key == null || keyPrefix == null) {
      throw new IOException("input is invalid.");
    }
    int keyPosIndex = keyPrefix.length + 1;
    if (key.length <= keyPosIndex) {
      throw new IOException("dynamic key or prefix is invalid.");
    }
    byte[] tagValue = Bytes.copy(key, keyPosIndex, key.length - keyPosIndex);
    if (tagValue == null || tagValue.length == 0) {
      throw new IOException("dynamic key or prefix is invalid.");
    }
    return Bytes.toString(tagValue);
  }
  
  public static byte[] encodeRowKeyOfDynamicTagPostingList(byte[] keyPrefix,
      byte[] tagKey) {
    // TagKey should not be empty.
    return encodeRowKey(keyPrefix, 
         TAGZONE_DYNAMIC_TAG_POSTINGLIST_BT, tagKey);
  }

  public static String decodeRowKeyOfID2DynamicTagPostingList(byte[] rowKey) {
    return null;
  }
  
  /**
   * Layout: prefix, identifier, member, total length prefix + member + 1. For example, prefix {1,
   * 2}, '#', and member "ab" give {1, 2, '#', 'a', 'b'}. A null prefix or member throws
   * NullPointerException.
   */
  private static byte[] encodeRowKey(byte[] keyPrefix, byte prefixIdentifier, byte[] member) {
    int offset = 0;
    int prefixLength = keyPrefix.length;
    int length = member.length;
    byte[] finalKey = new byte[prefixLength + length + 1];
    System.arraycopy(keyPrefix, 0, finalKey, offset, prefixLength);
    offset += prefixLength;
    finalKey[offset] = prefixIdentifier;
    offset++;
    System.arraycopy(member, 0, finalKey, offset, length);
    return finalKey;
  }
  
  
  /**
   * Layout: prefix, identifier, first member, '^', second member, total length with two extra
   * bytes. A tag-changes key for prefix {1}, tag key "k" and host ID 7 becomes {1, '%', 'k', '^',
   * 0, 0, 0, 7}.
   */
  private static byte[] encodeRowKey(byte[] keyPrefix, byte prefixIdentifier, byte[] firstMember, byte[] seconedMember) {
    int offset = 0;
    int prefixLength = keyPrefix.length;
    int firstMemberLength = firstMember.length;
    int seconedMemberLength = seconedMember.length;
    byte[] finalKey =
        new byte[prefixLength + firstMemberLength + seconedMemberLength + 2];
    System.arraycopy(keyPrefix, 0, finalKey, offset, prefixLength);
    offset += prefixLength;
    finalKey[offset] = prefixIdentifier;
    offset ++;
    System.arraycopy(firstMember, 0, finalKey, offset, firstMemberLength);
    offset += firstMemberLength;
    finalKey[offset] = SEPARATOR_BT;
    offset ++;
    System.arraycopy(seconedMember, 0, finalKey, offset, seconedMemberLength);
    return finalKey;
  }
}
