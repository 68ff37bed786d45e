/*
 * Converts RoaringBitmaps to and from a compact byte layout that holds only array and bitmap
 * containers, read back from byte arrays, buffers or the qualifier of an HBase Cell. encode
 * computes the exact buffer size in a first pass and writes the fields in a second. buildBitmap
 * reads the same fields in the same order and fills a RoaringArray directly. Counts are stored
 * minus one, so a full 65536 fits in an unsigned short. Deprecated raw helpers wrap the library's
 * own serialize and deserialize and return null on I/O failure.
 */
package org.roaringbitmap;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;

public class RoaringExt {

  private static final Log LOG = LogFactory.getLog(RoaringExt.class);

  /**
   * These are the bytes each container takes before its data: a two-byte key, a two-byte
   * cardinality minus one and a one-byte type.
   */
  static final int CONTAINER_OVERHEAD = 5;
  /**
   * The header is one type byte plus a two-byte container count minus one.
   */
  static final int POSTING_HEADER = 3;

  static final byte POSTING_BITMAP = 0x10;
  static final byte CONTAINER_ARRAY = 0x41;
  static final byte CONTAINER_BITMAP = 0x42;
  /**
   * POSTING_BITMAP [POSTING_SIZE-1: short] [ SHORT KEY [CARDINALITY-1:short]
   * (CONTAINER_ARRAY/CONTAINER_BITMAP) [LONGS or SHORTS]]
   */
  public static byte[] encode(RoaringBitmap bitmap) {
    RoaringArray ra = bitmap.highLowContainer;
    int containerSize = ra.size;
    Container[] containers = ra.values;
    // As a worked size, one array container of 3 values needs 3 + 5 + 3 * 2 = 14 bytes. A bitmap
    // container adds 8 bytes per long whatever its cardinality.
    int size = POSTING_HEADER + containerSize * CONTAINER_OVERHEAD;
    for (int i = 0; i < containerSize; i++) {
      Container container = containers[i];
      // Run containers have no type tag in this layout, so they are rejected with
      // IllegalStateException before anything is written.
      Preconditions.checkState(!(container instanceof RunContainer));
      if (container instanceof ArrayContainer) {
        int cardinality = container.getCardinality();
        // data portion
        size += cardinality * 2;
      } else {
        // BitmapContainer
        BitmapContainer bc = (BitmapContainer) container;
        long[] bm = bc.bitmap;
        // BITMAP portion
        size += bm.length * 8;
      }
    }
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.put(POSTING_BITMAP);
    // The count is stored minus one: 1 container is written as 0, and 65536 as the short -1.
    buffer.putShort((short) (containerSize - 1));
    for (int i = 0; i < containerSize; i++) {
      short key = ra.keys[i];
      Container container = containers[i];
      buffer.putShort(key);
      int cardinality = container.getCardinality();
      buffer.putShort((short) (cardinality - 1));
      if (container instanceof ArrayContainer) {
        ArrayContainer ac = (ArrayContainer) container;
        short[] content = ac.content;
        buffer.put(CONTAINER_ARRAY);
        for (int j = 0; j < cardinality; j++) {
          buffer.putShort(content[j]);
        }
      } else {
        // BitmapContainer
        BitmapContainer bc = (BitmapContainer) container;
        long[] bm = bc.bitmap;
        buffer.put(CONTAINER_BITMAP);
        for (long b : bm) {
          buffer.putLong(b);
        }
      }
    }
    // The buffer was allocated to the exact size, so the backing array holds only the encoded
    // bytes.
    return buffer.array();
  }

  public static RoaringBitmap buildBitmap(Cell cell) {
    // Decodes from the qualifier bytes of the cell, not from its value.
    return buildBitmap(ByteBuffer.wrap(cell.getQualifierArray(), cell.getQualifierOffset(),
      cell.getQualifierLength()));
  }

  public static RoaringBitmap buildBitmap(byte[] value) {
    return buildBitmap(ByteBuffer.wrap(value));
  }

  public static RoaringBitmap buildBitmap(ByteBuffer buffer) {
    // Reads start at the buffer's current position and advance it; a wrong leading tag fails with
    // IllegalStateException.
    Preconditions.checkState(buffer.get() == POSTING_BITMAP);
    // This undoes the minus-one count, so a stored -1 gives 65535 + 1 = 65536 containers.
    int containers = toUnsignedInt(buffer.getShort()) + 1;
    RoaringArray roaringArray = new RoaringArray(containers);
    roaringArray.size = containers;
    for (int i = 0; i < containers; i++) {
      roaringArray.keys[i] = buffer.getShort();
      int cardinality = toUnsignedInt(buffer.getShort()) + 1;
      byte type = buffer.get();
      if (RoaringExt.CONTAINER_ARRAY == type) {
        short[] shortArray = new short[cardinality];
        for (int l = 0; l < cardinality; l++) {
          shortArray[l] = buffer.getShort();
        }
        roaringArray.values[i] = new ArrayContainer(shortArray);
      } else if (RoaringExt.CONTAINER_BITMAP == type) {
        // BitmapContainer
        long[] bitmapArray = new long[1 << 10];
        // A bitmap container is always read as 1 << 10 longs. The stored cardinality is passed to
        // the container rather than recounted from the bits.
        for (int l = 0; l < bitmapArray.length; l++) {
          bitmapArray[l] = buffer.getLong();
        }
        roaringArray.values[i] = new BitmapContainer(bitmapArray, cardinality);
      } else {
        throw new IllegalStateException("Unknown container type");
      }
    }
    return new RoaringBitmap(roaringArray);
  }

  /**
   * Builds a bitmap of the given ids, which need not be sorted. The bitmap has array and
   * bitmap containers only, as {@link #encode(RoaringBitmap)} requires.
   */
  public static RoaringBitmap bitmapFrom(Integer[] ids) {
    int[] values = new int[ids.length];
    for (int i = 0; i < ids.length; i++) {
      // Unboxing each Integer means a null element throws NullPointerException.
      values[i] = ids[i];
    }
    RoaringBitmap bitmap = new RoaringBitmap();
    bitmap.add(values);
    return bitmap;
  }

  public static Integer[] toIntegers(RoaringBitmap bitmap) {
    // The iterator yields one id per set value, so an array sized by the cardinality is filled
    // exactly.
    Integer[] ids = new Integer[bitmap.getCardinality()];
    int i = 0;
    for (int id : bitmap) {
      ids[i++] = id;
    }
    return ids;
  }

  public static int toUnsignedInt(short value) {
    // Positive values pass through unchanged, while zero and negatives go through
    // Short.toUnsignedInt, so -1 becomes 65535.
    if (value > 0) return value;
    return Short.toUnsignedInt(value);
  }

  /**
   * Uses the library's own serialize format rather than the layout of encode, so its output is
   * read by rawDecode, not by buildBitmap.
   */
  @Deprecated
  public static byte[] rawEncode(RoaringBitmap bitmap) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try {
      bitmap.serialize(out);
      // Closing flushes the stream, and clearing out keeps the finally block from closing it a
      // second time.
      out.close();
      out = null;
      return byteStream.toByteArray();
    } catch (IOException e) {
      LOG.error("Serialize Bitmap failed");
      // Callers get null rather than an exception when serialization fails.
      return null;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          LOG.warn("Close stream failed");
        }
      }
    }
  }

  @Deprecated
  public static RoaringBitmap rawDecode(byte[] value) {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(value);
    DataInputStream in = new DataInputStream(byteStream);
    RoaringBitmap bitmap = new RoaringBitmap();
    try {
      // Reads the library's standard serialized form; any IOException is logged and turned into a
      // null result.
      bitmap.deserialize(in);
      return bitmap;
    } catch (IOException e) {
      LOG.error("Deserialize Bitmap failed");
      return null;
    }
  }

}
