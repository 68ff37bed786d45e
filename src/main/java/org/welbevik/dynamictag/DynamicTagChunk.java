/*
 * Collects, for one chunk key, the host IDs added under each tag key, with each tag's IDs kept in
 * its own DynamicTagContainer inside a concurrent sorted map. Writers add through addDynamicTag
 * until freeze is called; after that every add fails, so readers can use the containers without
 * locking.
 */
package org.welbevik.dynamictag;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.roaringbitmap.RoaringBitmap;
import org.roaringbitmap.RoaringExt;

public class DynamicTagChunk {

	private String chunkKey;
	private Map<String, DynamicTagContainer> dynamicTags = new ConcurrentSkipListMap<String, DynamicTagContainer>();
	private volatile boolean freezed = false;

	public DynamicTagChunk(String chunkKey) {
		this.chunkKey = chunkKey;
	}

	/**
	 * A tag whose chunk key differs from this chunk's is rejected with WrongChunkException first,
	 * and only then is a frozen chunk rejected with ImmutableChunkException.
	 */
	public void addDynamicTag(String chunkKey, String tagKey, int tagHost) throws IOException {
		if (!this.chunkKey.equals(chunkKey)) {
			String msg = "Stream tag " + tagKey + " with chunk key "
					+ chunkKey + " does not belong to current chunk "
					+ this.chunkKey;
			throw new WrongChunkException(msg);
		}
		if (freezed) {
			throw new ImmutableChunkException("Chunk " + chunkKey + " is immutable since it has been freezed for flushing");
		}
		DynamicTagContainer container = dynamicTags.get(tagKey);
		if (container == null) {
			container = new DynamicTagContainer(0);
			// When two threads create a container for the same new tag at once, putIfAbsent keeps
			// one, and the loser adopts it so neither thread's ID is lost.
			DynamicTagContainer existContainer = this.dynamicTags.putIfAbsent(tagKey, container);
			if (existContainer != null) {
				container = existContainer;
			}
		}
		// The container itself does no locking, so every access to it, here and in bitmap, locks
		// on the container.
		synchronized (container) {
			container.add(tagHost);
		}
	}

	public void freeze() {
		this.freezed = true;
	}

	public Map<String, DynamicTagContainer> getDynamicTags() {
		return dynamicTags;
	}

	public RoaringBitmap bitmap(String tagKey) {
		DynamicTagContainer container = dynamicTags.get(tagKey);
		if (container == null) {
			return null;
		}
		// A frozen chunk gets no more adds, so no lock is taken, and the result may be the
		// container's own bitmap rather than a copy.
		if (freezed) {
			return container.bitmap();
		}
		// The IDs are copied under the lock and the bitmap is built after it is released.
		Integer[] ids = null;
		synchronized (container) {
			if (container.isStoredAsBitmap()) {
				return container.getBitmap().clone();
			} else {
				ids = container.getIds().toArray(new Integer[0]);
			}
		}
		return RoaringExt.bitmapFrom(ids);
	}

	public String getChunkKey() {
		return chunkKey;
	}

}
