/*
 * Finds each high 16-bit key that at least minNumShouldMatch of the given bitmaps contain, and
 * gathers the containers stored under that key. MsmState keeps the pending key of every bitmap
 * still in play in an unsigned sorted array, and maps each key to the bitmaps currently positioned
 * on it. The main loop pops the smallest key and records a candidate when enough bitmaps hold it.
 * It then moves each of those bitmaps forward and pushes its next key back into the state, so keys
 * come out in ascending unsigned order.
 */
package org.roaringbitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MinNumShouldMatch {

  /**
   * Utility used for bitmap OR aggregation processing.
   *
   * @param bitmaps matched bitmaps
   * @param minNumShouldMatch min num should match conditions
   */
  public static MsmCandidate[] minNumShouldMatch(RoaringBitmap[] bitmaps,
                                                 short minNumShouldMatch) {
    // Candidates come out in ascending unsigned key order, and each one lists its containers in
    // the order their bitmaps were queued for that key.
    List<MsmCandidate> candidates = new ArrayList<>();
    final int maps = bitmaps.length;
    int[] lengths = new int[maps];
    int[] positions = new int[maps];
    RoaringArray[] ras = new RoaringArray[maps];
    for (int i = 0; i < maps; i++) {
      positions[i] = 0;
      ras[i] = bitmaps[i].highLowContainer;
      lengths[i] = ras[i].size();
    }
    short finished = 0;
    short[] keys = new short[maps];
    for (int i = 0; i < maps; i++) {
      keys[i] = ras[i].getKeyAtIndex(positions[i]);
    }
    MsmState state = new MsmState(keys);
    // Once fewer than minNumShouldMatch bitmaps have containers left, no later key can reach the
    // threshold, so the scan stops.
    while (maps - finished >= minNumShouldMatch) {
      // a key: (unsigned) 0-65535, as the containers are ordered
      Key2Indexes key2indexes = state.popKey();
      // A null pop means no key is pending at all.
      if (key2indexes == null) break;
      List<Short> indexes = key2indexes.indexes;
      int size = indexes.size();
      // Read after the pop, this is the smallest key still pending in another bitmap, or NO_KEY
      // when there is none.
      int nextKey = state.peekNextKey();
      boolean possibly = size >= minNumShouldMatch;
      Container[] containers = null;
      if (possibly) {
        MsmCandidate candidate = new MsmCandidate();
        candidate.key = key2indexes.key;
        containers = new Container[size];
        candidate.containers = containers;
        // else discard? Or land back into MsmState?
        candidates.add(candidate);
      }
      int offset = 0;
      for (short id : indexes) {
        RoaringArray ra = ras[id];
        int pos = positions[id];
        if (possibly) {
          containers[offset++] = ra.getContainerAtIndex(pos);
        }
        // candidates step to the next container, the others skip ahead to the next key
        int npos = -1;
        // After a key fails the threshold, a bitmap may skip straight to nextKey. Any key below
        // nextKey can only be held by bitmaps in this group of fewer than minNumShouldMatch, so
        // that key cannot qualify either. NO_KEY does not fit in a short, so in that case each
        // bitmap steps by one instead.
        if (possibly || MsmState.NO_KEY == nextKey) {
          npos = pos + 1;
        } else {
          npos = ra.advanceUntil((short) nextKey, pos);
        }
        positions[id] = npos;
        // An exhausted bitmap is counted and not requeued, so it contributes no further key.
        if (npos >= lengths[id]) {
          finished++;
          continue;
        }
        state.addKey(ra.getKeyAtIndex(npos), id);
      }
    }
    return candidates.toArray(new MsmCandidate[0]);
  }

  public static class MsmCandidate {
    short key;
    Container[] containers;
  }

  public static class MsmState {
    // past the last key, beyond every unsigned key
    static final int NO_KEY = 1 << 16;
    /**
     * This is the number of bitmaps and the fixed length of sortedUniqueKeys. Each bitmap holds at
     * most one pending key, so the number of distinct keys never exceeds it.
     */
    int keys;
    // first => last, unsigned
    int[] sortedUniqueKeys;
    /**
     * The values are bitmap indexes, in the order they were added for that key.
     */
    Map<Short, List<Short>> key2MapIndexes;

    public MsmState(short[] startKeys) {
      keys = startKeys.length;
      fillInKeys(startKeys);
    }

    /**
     * For start keys {5, 2, 5}, the map becomes 5 -> [0, 2] and 2 -> [1], and the array becomes
     * [2, 5, NO_KEY].
     */
    private void fillInKeys(short[] startKeys) {
      sortedUniqueKeys = new int[keys];
      key2MapIndexes = new HashMap<>(keys);
      // map indexes refer to positions in the unsorted input
      for (int i = 0; i < startKeys.length; i++) {
        short k = startKeys[i];
        List<Short> indexes = key2MapIndexes.get(k);
        if (indexes == null) {
          indexes = new ArrayList<>();
          key2MapIndexes.put(k, indexes);
        }
        indexes.add((short) i);
      }
      int[] sortedKeys = new int[keys];
      for (int i = 0; i < keys; i++) {
        sortedKeys[i] = Short.toUnsignedInt(startKeys[i]);
      }
      Arrays.sort(sortedKeys);
      int pos = 0;
      int lastKey = -1;
      for (int i = 0; i < sortedKeys.length; i++) {
        int k = sortedKeys[i];
        // -1 works as the sentinel because unsigned keys are never negative; equal neighbours are
        // dropped, so each key is kept once.
        if (lastKey == -1) {
          sortedUniqueKeys[pos++] = k;
          lastKey = k;
        } else if (k > lastKey) {
          sortedUniqueKeys[pos++] = k;
          lastKey = k;
        }
      }
      if (pos < keys){
        Arrays.fill(sortedUniqueKeys, pos, keys, NO_KEY);
      }
    }

    public void addKey(short key, short index) {
      List<Short> indexes = key2MapIndexes.get(key);
      // Only a key that is not yet mapped is inserted into the sorted array, so no key appears
      // there twice.
      if (indexes == null) {
        indexes = new ArrayList<>();
        key2MapIndexes.put(key, indexes);
        insertKey(Short.toUnsignedInt(key));
      }
      indexes.add(index);
    }

    public Key2Indexes popKey() {
      Key2Indexes k2i = new Key2Indexes();
      int minKey = sortedUniqueKeys[0];
      if (NO_KEY == minKey) {
        return null;
      } else {
        // Shifting left keeps the smallest key at index 0, at a cost linear in the number of
        // bitmaps.
        System.arraycopy(sortedUniqueKeys, 1, sortedUniqueKeys, 0, (keys - 1));
        sortedUniqueKeys[keys - 1] = NO_KEY;
      }
      // Casting the unsigned int back to short restores the same map key that was stored.
      k2i.indexes = key2MapIndexes.remove((short) minKey);
      k2i.key = (short) minKey;
      return k2i;
    }

    public int peekNextKey() {
      return sortedUniqueKeys[0];
    }

    void insertKey(int key) {
      int pos = binarySearch(key);
      // The right shift drops the last slot. In the scan that slot is padding, because the bitmap
      // being added holds no other pending key.
      if (pos < keys - 1) {
        System.arraycopy(sortedUniqueKeys, pos, sortedUniqueKeys, pos + 1, keys - pos - 1);
      }
      sortedUniqueKeys[pos] = key;
    }

    /**
     * Returns the index of key if it is present, otherwise the insertion point. With [2, 5,
     * NO_KEY] and key 3 it returns 1, and insertKey then yields [2, 3, 5].
     */
    int binarySearch(int key) {
      int low = 0;
      int high = sortedUniqueKeys.length - 1;
      while (low <= high) {
        int mid = (low + high) >>> 1;
        int midVal = sortedUniqueKeys[mid];
        if (midVal < key) {
          low = mid + 1;
        } else if (midVal <= key) {
          return mid;
        } else {
          high = mid - 1;
        }
      }
      return low;
    }
  }

  /**
   * Pairs a popped key with the bitmaps that were on it; popKey removes the list from the map, so
   * the caller owns it.
   */
  static class Key2Indexes {
    List<Short> indexes;
    short key;
  }
}
