/*
 * Holds the host ids for one tag as a RoaringBitmap and gates access by state: reads need GREEN,
 * or YELLOW under SOFT consistency, and writes always need GREEN. Under STRONG, add and delete
 * change the base in place under BASE_LOCK. Under SOFT, they append to a pending delta list under
 * UPDATE_LOCK, and mergeChanges later swaps that list out, applies it to a copy of the base and
 * publishes the copy. The state starts out null, which blocks both reads and writes until restore
 * or restoreToEmpty sets it.
 */
package org.welbevik.bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.StampedLock;

import org.roaringbitmap.RoaringBitmap;

public class Bitmap {

    public enum State {
        RED,
        YELLOW,
        GREEN;

        /**
         * SOFT accepts YELLOW, the state restore leaves behind; STRONG reads need GREEN.
         */
        public static boolean isReadable(ConsistencyLevel consistencyLevel, State state) {
            if (ConsistencyLevel.SOFT.equals(consistencyLevel)) {
                return GREEN == state || YELLOW == state;
            }
            return GREEN == state;
        }
        
        public static boolean isWritable(State state) {
            return GREEN == state;
        }
    }
    
    public enum ConsistencyLevel {
        SOFT,
        STRONG;
    }

    private Integer tagID;

    // Cardinality is reported as an int
    private RoaringBitmap base;

    // Pending changes in SOFT mode: non-negative values are adds, complemented (~id) values are removals
    private List<Integer> delta;
    
    /**
     * Guards reads and swaps of base; mergeChanges holds it only to copy and to swap, so reads go
     * on while the delta is applied.
     */
    private final Lock BASE_LOCK = new ReentrantLock();
    /**
     * Guards delta; a SOFT add takes only this lock and does not wait on readers of base.
     */
    private final Lock UPDATE_LOCK = new ReentrantLock();
    private final StampedLock stampedLock = new StampedLock();
    
    /**
     * Volatile because the read and write checks read it without a lock.
     */
    private volatile State state;
    
    private ConsistencyLevel consistencyLevel;

    
    public Bitmap (Integer tagID, ConsistencyLevel consistencyLevel) {
        this.tagID = tagID;
        this.consistencyLevel = consistencyLevel;
    }
    
    public Integer getTagID() {
        return tagID;
    }

    public ConsistencyLevel getConsistencyLevel() {
        return consistencyLevel;
    }

    /**
     * Checks readability before locking, then returns -1 when no base is set, otherwise the base's
     * cardinality.
     */
    public int getCardinality() throws ReadDisabledException {
        if(!State.isReadable(consistencyLevel, state)) {
            throw new ReadDisabledException("Bitmap read is disabled currently");
        }
        
        BASE_LOCK.lock();
        try {
            if (base == null) {
                return -1;
            }
            
            return base.getCardinality();
        } finally {
            BASE_LOCK.unlock();
        }

    }

    /**
     * Returns the live base, not a copy: under STRONG, later writes change it in place, while
     * under SOFT, mergeChanges replaces base and the caller keeps the pre-merge set.
     */
    public RoaringBitmap getBitmap() throws ReadDisabledException  {
        if(!State.isReadable(consistencyLevel, state)) {
            throw new ReadDisabledException("Bitmap read is disabled currently");
        }
        
        BASE_LOCK.lock();
        try {
            return base;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * Leaves the bitmap YELLOW: readable only under SOFT and not writable until green or
     * applyChangeList runs.
     */
    public void restore(RoaringBitmap bitmap) {
        BASE_LOCK.lock();
        try {
            this.base = bitmap;
            this.state = State.YELLOW;
        } finally {
            BASE_LOCK.unlock();
        }
    }
    
    /**
     * Unlike restore, goes straight to GREEN, which opens reads and writes at once.
     */
    public void restoreToEmpty() {
        BASE_LOCK.lock();
        try {
            this.base = new RoaringBitmap();
            this.state = State.GREEN;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * Only sets GREEN; pending delta entries stay queued until mergeChanges runs.
     */
    public void applyChangeList() {
        green();
    }
    
    public boolean isReadable() {
        return State.isReadable(consistencyLevel, state);
    }
    
    public boolean isWritable() {
        return State.isWritable(state);
    }
    
    public void green() {
        this.state = State.GREEN;
    }
    
    public void add(int tagHost) throws WriteDisabledException {
        if(!State.isWritable(state)) {
            throw new WriteDisabledException("Bitmap is not writable currently. Current state " + state);
        }
        
        if (ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            BASE_LOCK.lock();
            try {
                this.base.add(tagHost);
            } finally {
                BASE_LOCK.unlock();
            }
        } else {
            UPDATE_LOCK.lock();
            try {
                if (delta == null) {
                    delta = new ArrayList<Integer>();
                }
                delta.add(tagHost);
            } finally {
                UPDATE_LOCK.unlock();
            }
        }
    }
    
    /**
     * Under STRONG, an absent id is ignored. Under SOFT, ~tagHost is queued, so deleting 5 stores
     * -6, which mergeChanges turns back into 5.
     */
    public void delete(int tagHost) throws WriteDisabledException {
        if(!State.isWritable(state)) {
            throw new WriteDisabledException("Bitmap is not writable currently. Current state " + state);
        }

        boolean contains;
        BASE_LOCK.lock();
        try {
            // in SOFT mode the id may still be a pending add, so its removal is always queued
            contains = ConsistencyLevel.SOFT.equals(consistencyLevel) || this.base.contains(tagHost);
        } finally {
            BASE_LOCK.unlock();
        }
        if (!contains) {
            return;
        }
        
        if (ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            BASE_LOCK.lock();
            try {
                this.base.remove(tagHost);        
            } finally {
                BASE_LOCK.unlock();
            }
        } else {
            UPDATE_LOCK.lock();
            try {
                if (delta == null) {
                    delta = new ArrayList<Integer>();
                }
                delta.add(~tagHost);
            } finally {
                UPDATE_LOCK.unlock();
            }
        }
    }
    
    /**
     * Synchronized so two merges cannot each take a snapshot and overwrite each other's result.
     * Non-writable states return early and leave delta queued.
     */
    public synchronized void mergeChanges() {
        if (ConsistencyLevel.STRONG.equals(consistencyLevel)) {
            return;
        }
        
        if(!State.isWritable(state)) {
            return;
        }
        
        List<Integer> deltaSnapshot = null;
        UPDATE_LOCK.lock();
        try {
            if(delta != null) {
                // A fresh list replaces the old one, so writes that arrive during the merge go to
                // the next merge and are not lost.
                deltaSnapshot = this.delta;
                this.delta = new ArrayList<>();
            }
        } finally {
            UPDATE_LOCK.unlock();
        }
        
        if(deltaSnapshot == null || deltaSnapshot.size() == 0) {
            // nothing changed, just return
            return;
        }
        
        RoaringBitmap newBase;
        BASE_LOCK.lock();
        try {
            if (base == null) {
                newBase = new RoaringBitmap();
            } else {
                // Working on a copy keeps readers from seeing a half-applied delta; a null base
                // starts from an empty bitmap.
                newBase = base.clone();
            }
        } finally {
            BASE_LOCK.unlock();
        }
        
        // Entries apply in queue order, so [7, ~7] leaves 7 absent and [~7, 7] leaves it present.
        for (Integer i : deltaSnapshot) {
            if (i >= 0) {
                newBase.add(i);
            } else {
                int removed = ~i;
                newBase.remove(removed);
            }
        } 
        
        BASE_LOCK.lock();
        try {
            this.base = newBase;
        } finally {
            BASE_LOCK.unlock();
        }
    }

    /**
     * The optimistic stamp is zero while the write lock is held.
     */
    public long getReadStamp() {
        return stampedLock.tryOptimisticRead();
    }

    public void optimize() {
        // No-op
    }
    
    // for checkpoint and restore from checkpoint
    public void checkpoint() {
        // No-op
    }

    public void restoreFromLatestCheckpoint() {
        // No-op
    }
}
