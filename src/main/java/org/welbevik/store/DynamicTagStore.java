package org.welbevik.store;

import com.google.common.collect.Range;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.dynamictag.DynamicTagContainer;

/**
 * Store of per-tag posting lists of int IDs, returned as RoaringBitmaps.
 */
public interface DynamicTagStore {
  /**
   * read posting list of a tag
   * @param tag
   * @return
   * @throws IOException
   */
  RoaringBitmap read(String tag) throws IOException;

  /**
   * read posting list of a tag list
   * @param tags
   * @return
   * @throws IOException
   */
  Map<String, RoaringBitmap> read(List<String> tags) throws IOException;

  /**
   * read posting lists of tags in a range
   * @param tagRange
   * @return
   * @throws IOException
   */
  Map<String, RoaringBitmap> readRange(Range<String> tagRange)
      throws IOException;

  /**
   * write a map of dynamic tag containers into a tag chunk
   * @param chunk
   * @param dynamicTagContainers
   * @return
   * @throws IOException
   */
  boolean flushChunk(
      String chunk,
      Map<String, DynamicTagContainer> dynamicTagContainers)
      throws IOException;

  void append(String tag, int id) throws IOException;
  void append(String tag, int[] ids) throws IOException;
  void tear(String tag, int id) throws IOException;
  void tear(String tag, int[] ids) throws IOException;

  void logTag2TagHostID(String tag, Integer tagHostID) throws IOException;

  /**
   * In AbstractDynamicTagStore, decodePostingList(byte[]) reads the output of encodePostingList
   * and encodeBitmap, using the first byte to pick the format.
   */
  byte[] encodePostingList(DynamicTagContainer dynamicTagContainer);

  byte[] encodeBitmap(RoaringBitmap bitmap);

  RoaringBitmap decodePostingList(Cell cell, int offset, int length)
      throws IOException;

  RoaringBitmap decodePostingList(byte[] postingList);

  /**
   * Flush progress is kept as an opaque string.
   */
  void updateFlushProgress(String progress) throws IOException;

  String getFlushProgress() throws IOException;
}
