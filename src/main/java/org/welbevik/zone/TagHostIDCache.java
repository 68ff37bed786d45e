/*
 * Keeps a two-way mapping between tag host ID strings and positive positions, split into shards of
 * 2^23 positions. Each shard has a String array indexed by offset within the shard, allocated on
 * first use, and a ShardedMap from ID to absolute position. Both shard arrays grow two shards at a
 * time when a position lands past the end. Reads start with an optimistic StampedLock stamp and
 * take the read lock only when a lookup misses and a write ran meanwhile, while adds take the
 * write lock. Creating a shard's map freezes the shard below it, so that lower shard then refuses
 * new IDs.
 */
package org.welbevik.zone;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.StampedLock;

/**
 * A TagHostIDCache is a mapping between tagHostId and its position, and a mapping between position and its tagHostId.
 */
public class TagHostIDCache {

    /**
     * Number of shards added by each resize call.
     */
    final static int EXPANSION = 2;
    // Shard shift: 2^23 = 8M positions per shard
    final static int SHARD_SHIFT = 23;
    // Shard size
    final static int SHARD_SIZE = 1 << SHARD_SHIFT;

    /**
     * PostionTHId[#POSITION -> String ID]
     */
    private String[][] pos2ID;

    /**
     * THIdPositon[ String ID -> #POSITION ]
     */
    private ShardedMap[] id2Pos;

    /**
     * Current length of both pos2ID and id2Pos; resize keeps the two equal.
     */
    private int shards;

    private final StampedLock stampedLock = new StampedLock();

    public TagHostIDCache(int capacity) {
        // The shard count rounds up: 20,000,000 >> 23 is 2 with remainder 3,222,784, so 3 shards
        // are made; capacity 0 gives 0 shards, and the first add then resizes.
        shards = capacity >> SHARD_SHIFT;

        if ((capacity % SHARD_SIZE) > 0) {
            shards++;
        }

        pos2ID = new String[shards][];
        id2Pos = new ShardedMap[shards];
    }

    public int getPosition(String tagHostID) {
        long stamp = stampedLock.tryOptimisticRead();

        int pos = getPositionWithoutLock(tagHostID);

        // A found position is returned without validating the stamp; only a miss needs checking.
        if (pos > 0) {
            return pos;
        }

        // A miss under a still-valid stamp means no write ran during the scan, so -1 stands;
        // otherwise the scan is repeated under the read lock.
        if (!stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                return getPositionWithoutLock(tagHostID);
            } finally {
                stampedLock.unlock(stamp);
            }
        } else {
            return pos;
        }
    }

    public int[] getPositions(String[] tagHostIDs) {
        if (tagHostIDs == null) {
            return null;
        }

        int ids = tagHostIDs.length;
        int[] positions = new int[ids];

        long stamp = stampedLock.tryOptimisticRead();

        boolean foundNewID = false;

        for (int i = 0; i < ids; i++) {
            int pos = getPositionWithoutLock(tagHostIDs[i]);

            // One miss is enough to force the locked retry, and that retry rescans only the
            // entries still at -1.
            if (!foundNewID && pos <= 0) {
                foundNewID = true;
            }

            positions[i] = pos;
        }

        if (foundNewID && !stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                for (int i = 0; i < ids; i++) {
                    if (positions[i] <= 0) {
                        positions[i] = getPositionWithoutLock(tagHostIDs[i]);
                    }
                }

                return positions;
            } finally {
                stampedLock.unlock(stamp);
            }
        } else {
            return positions;
        }
    }

    public String getTagHostID(int position) {
        if (position <= 0) {
            return null;
        }

        // Example: position 10,000,000 falls in shard 1 (10,000,000 >> 23), at offset 1,611,392
        // within it.
        int shard = position >> SHARD_SHIFT;
        int relativePos = position % SHARD_SIZE;

        long stamp = stampedLock.tryOptimisticRead();

        // A shard beyond the arrays or not yet allocated reads as a miss rather than an error.
        String[] subPos2ID = shard < pos2ID.length ? pos2ID[shard] : null;
        String id = null;

        if (subPos2ID != null) {
            id = subPos2ID[relativePos];
        }

        if (id != null) {
            return id;
        }

        if (!stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                subPos2ID = shard < pos2ID.length ? pos2ID[shard] : null;

                if (subPos2ID != null) {
                    return subPos2ID[relativePos];
                }
            } finally {
                stampedLock.unlock(stamp);
            }
        }

        return null;
    }

    public String[] getTagHostIDs(int[] positions) {
        if (positions == null) {
            return null;
        }

        int poses = positions.length;
        String[] ids = new String[poses];

        boolean foundNewPos = false;

        long stamp = stampedLock.tryOptimisticRead();

        for (int i = 0; i < poses; i++) {
            int position = positions[i];
            // Non-positive positions stay null and never trigger the locked retry.
            if (position <= 0) {
                continue;
            }
            int shard = position >> SHARD_SHIFT;
            int relativePos = position % SHARD_SIZE;

            String[] subPos2ID = shard < pos2ID.length ? pos2ID[shard] : null;
            String id = null;

            if (subPos2ID != null) {
                id = subPos2ID[relativePos];
            }

            ids[i] = id;

            if (!foundNewPos && id == null) {
                foundNewPos = true;
            }
        }

        if (foundNewPos && !stampedLock.validate(stamp)) {
            stamp = stampedLock.readLock();
            try {
                for (int i = 0; i < poses; i++) {
                    if (ids[i] != null) {
                        continue;
                    }

                    int position = positions[i];
                    if (position <= 0) {
                        continue;
                    }

                    int shard = position >> SHARD_SHIFT;
                    int relativePos = position % SHARD_SIZE;

                    String[] subPos2ID = shard < pos2ID.length ? pos2ID[shard] : null;

                    if (subPos2ID != null) {
                        ids[i] = subPos2ID[relativePos];
                    }
                }

                return ids;
            } finally {
                stampedLock.unlock(stamp);
            }
        }

        return ids;
    }

    public boolean addPosition(String tagHostID, int position) {
        // A null ID or a non-positive position returns false without taking the lock.
        if (tagHostID != null && position > 0) {
            long stamp = stampedLock.writeLock();

            try {
                return addPositionWithoutLock(tagHostID, position);
            } finally {
                stampedLock.unlock(stamp);
            }
        } else {
            return false;
        }
    }

    public boolean[] addPositions(String[] tagHostIDs, int[] positions) {
        int size = 0;
        // Null arrays or arrays of different lengths give null; otherwise every pair is added
        // under one write lock, and each slot of the result reports its own success.
        if (tagHostIDs == null || positions == null || (size = tagHostIDs.length) != positions.length) {
            return null;
        }

        boolean[] result = new boolean[size];

        long stamp = stampedLock.writeLock();

        try {
            for (int i = 0; i < size; i++) {
                result[i] = addPositionWithoutLock(tagHostIDs[i], positions[i]);
            }
        } finally {
            stampedLock.unlock(stamp);
        }

        return result;
    }

    int getShardNumber() {
        return shards;
    }

    String[][] getPos2ID() {
        return pos2ID;
    }

    ShardedMap[] getId2Pos() {
        return id2Pos;
    }

    private int getPositionWithoutLock(String tagHostID) {
        if (tagHostID == null) {
            return -1;
        }

        // Shard maps are probed in shard order and the first map holding the ID wins, so one
        // lookup costs one probe per allocated shard.
        for (ShardedMap map : id2Pos) {
            if (map != null) {
                Integer p = map.getPosition(tagHostID);
                if (p != null) {
                    return p;
                }
            }
        }

        return -1;
    }

    private boolean addPositionWithoutLock(String tagHostID, int position) {
        int shard = position >> SHARD_SHIFT;

        // Example: with 3 shards, a position in shard 6 triggers two resizes, to 5 and then to 7
        // shards.
        while (shard >= shards) {
            resize();
        }

        String[] subPos2ID = pos2ID[shard];

        if (subPos2ID == null) {
            subPos2ID = new String[SHARD_SIZE];
            pos2ID[shard] = subPos2ID;
        }

        int shardPosition = position % SHARD_SIZE;

        // A frozen shard map refuses the add before the position slot is written, so the two
        // directions stay in step.
        if (id2Pos[shard] != null && id2Pos[shard].isImmutable()) {
            return false;
        }
        subPos2ID[shardPosition] = tagHostID;

        ShardedMap subId2Pos = id2Pos[shard];

        if (subId2Pos == null) {
            // This is a dynamical expending map
            Map<String, Integer> id2PosMap = new ConcurrentSkipListMap<>();
            subId2Pos = new ShardedMap(id2PosMap, false);
            id2Pos[shard] = subId2Pos;

            // Only the shard directly below is frozen; after this, additions into that shard
            // return false.
            if (shard > 0) {
                ShardedMap lastSubId2Pos = id2Pos[shard - 1];
                if (lastSubId2Pos != null) {
                    lastSubId2Pos.setMapImmutable();
                }
            }
        }

        // Re-adding an ID in this shard replaces its position here. An entry for it in a lower
        // shard is kept, and lookups return the lowest one.
        return subId2Pos.addPosition(tagHostID, position);
    }

    private void resize() {
        shards += EXPANSION;

        String[][] newPos2ID = new String[shards][];
        ShardedMap[] newId2Pos = new ShardedMap[shards];

        // Shard arrays and maps are carried over by reference, and the added slots start null.
        System.arraycopy(pos2ID, 0, newPos2ID, 0, pos2ID.length);
        System.arraycopy(id2Pos, 0, newId2Pos, 0, id2Pos.length);

        pos2ID = newPos2ID;
        id2Pos = newId2Pos;
    }

    /**
     * A ShardedMap is a mapping between tagHostId and its position for one shard.
     */
    public static class ShardedMap {
        private boolean immutable;

        private Map<String, Integer> id2Pos;

        /**
         * Private, so instances come only from buildMap and the enclosing cache.
         */
        private ShardedMap(Map<String, Integer> id2Pos, boolean immutable) {
            this.id2Pos = id2Pos;
            this.immutable = immutable;
        }

        public boolean isImmutable() {
            return immutable;
        }

        public Map<String, Integer> getId2Pos() {
            return id2Pos;
        }

        public Integer getPosition(String tagHostID) {
            return id2Pos.get(tagHostID);
        }

        public void setMapImmutable() {
            this.immutable = true;
        }

        public boolean addPosition(String tagHostID, Integer pos) {
            if (immutable) {
                return false;
            }

            // A put replaces any earlier position held for the same ID.
            id2Pos.put(tagHostID, pos);

            return true;
        }

        /**
         * Build a mapping between id and position. Begin from offset in the array, and add #length numbers.
         * If the range goes past the end of the array, the map is created mutable.
         *
         * @return new ShardedMap
         */
        public static ShardedMap buildMap(String[] pos2ID, int offset, int length) {
            boolean immutable;

            Map<String, Integer> id2Pos;

            // Example: for an array of 10, offset 4 and length 8 overrun it by 2, so a mutable
            // skip-list map is used.
            if (pos2ID.length >= (offset + length)) {
                immutable = true;
                id2Pos = new HashMap<>(length);
            } else {
                immutable = false;
                id2Pos = new ConcurrentSkipListMap<>();
            }

            for (int i = offset; i < offset + length && i < pos2ID.length; i++) {
                // Each ID maps to its absolute index i in pos2ID, not to i minus offset, and the
                // loop stops at the array end.
                id2Pos.put(pos2ID[i], i);
            }

            return new ShardedMap(id2Pos, immutable);
        }
    }
}
