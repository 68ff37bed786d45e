/*
 * Holds the host IDs of one tag in a plain list, then switches for good to a RoaringBitmap once
 * the list reaches THRESHOLD_SIZE entries. The class does no locking of its own.
 */
package org.welbevik.dynamictag;

import java.util.ArrayList;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;

public class DynamicTagContainer {

	public final static int THRESHOLD_SIZE = 100;
	private List<Integer> ids;
	private RoaringBitmap bitmap;
	private boolean storeAsBitmap;

	public DynamicTagContainer(int capacity) {
		// A capacity above 100 starts directly in bitmap form, and zero or a negative value gives
		// a list of default capacity.
		if (capacity > THRESHOLD_SIZE) {
			this.bitmap = new RoaringBitmap();
			storeAsBitmap = true;
		} else {
			if (capacity > 0) {
				this.ids = new ArrayList<Integer>(capacity);
			} else {
				this.ids = new ArrayList<Integer>();
			}
			storeAsBitmap = false;
		}
	}

	public void add(int tagHostID) {
		if (!storeAsBitmap) {
			this.ids.add(tagHostID);
			// The 100th add converts the list into a bitmap and sets ids to null, so getIds
			// returns null from then on. Duplicates count toward the 100, but the bitmap keeps
			// each value once.
			if (this.ids.size() >= THRESHOLD_SIZE) {
				Integer[] tagHostIDs = this.ids.toArray(new Integer[0]);
				this.bitmap = RoaringExt.bitmapFrom(tagHostIDs);
				storeAsBitmap = true;
				ids = null;
			}
		} else {
			this.bitmap.add(tagHostID);
		}
	}

	public boolean isStoredAsBitmap() {
		return storeAsBitmap;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}

	public RoaringBitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(RoaringBitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * In bitmap form this returns the stored bitmap itself, while in list form it builds a new one
	 * on each call.
	 */
	public RoaringBitmap bitmap() {
		if (storeAsBitmap) {
			return this.bitmap;
		}
		Integer[] tagHostArray = ids.toArray(new Integer[0]);
		return RoaringExt.bitmapFrom(tagHostArray);
	}

	/**
	 * In list form the count includes duplicate IDs, but in bitmap form it is the number of
	 * distinct IDs.
	 */
	public int size() {
		if (storeAsBitmap) {
			return this.bitmap.getCardinality();
		} else {
			return ids.size();
		}
	}
}
