/*
 * Routes tag writes and reads to a DynamicTagStore. Without the chunk buffer every call goes
 * straight to the store. With the buffer, only single-host adds are accepted: each tag key is
 * mapped to a chunk key by a PrefixBasedInfoProvider, and a current and a previous chunk are held
 * under writeLock. When a later chunk key arrives, the older previous chunk is frozen and queued
 * for the ChunkFlusher thread, which writes it with flushChunk. close stops that thread and
 * flushes every chunk still queued or held.
 */
package org.welbevik.dynamictag;

import com.google.common.collect.Range;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.store.DynamicTagStore;

public class DynamicTagService implements Closeable {

	private static final Log LOG = LogFactory.getLog(DynamicTagService.class);
	/**
	 * This is the capacity of the flushing queue. When the queue is full, put in addDynamicTag
	 * blocks while holding writeLock, which stalls every buffered writer until the flusher takes a
	 * chunk.
	 */
	private static final int DEFAULT_MAX_CHUNKS = 5;
	/**
	 * This is the number of milliseconds for each join attempt in stopFlusher.
	 */
	private static final long JOIN_WAIT = 100;
	private static final int DEFAULT_CHUNK_PREFIX_SIZE = 1;

	/**
	 * The lock guards the current and previous references and the decisions made about them.
	 */
	private final Lock writeLock = new ReentrantLock();

	private final boolean chunkBufferEnabled;

	private LinkedBlockingQueue<DynamicTagChunk> flushingChunks;
	private DynamicTagChunk previous;
	private DynamicTagChunk current;

	private DynamicTagStore tagStorage;

	private ChunkFlusher flusher;
	private int maxInMemoryChunks = DEFAULT_MAX_CHUNKS;
	private ChunkInfoProvider provider;

	public DynamicTagService(String tagZone, DynamicTagStore tagStorage, boolean enableChunkBuffer) {
		this.tagStorage = tagStorage;
		this.chunkBufferEnabled = enableChunkBuffer;
		if (chunkBufferEnabled) {
			this.provider = new PrefixBasedInfoProvider(DEFAULT_CHUNK_PREFIX_SIZE);
			this.flushingChunks = new LinkedBlockingQueue<DynamicTagChunk>(maxInMemoryChunks);
			this.flusher = new ChunkFlusher(tagZone, flushingChunks, this.tagStorage);
			this.flusher.start();
		}
	}

	public void addDynamicTag(String tagKey, int[] tagHosts) throws IOException {
		if (!chunkBufferEnabled) {
			this.append(tagKey, tagHosts);
		} else {
			throw new IOException("Buffered write is unsupported for batch tagging");
		}

	}

	public void addDynamicTag(String tagKey, int tagHost) throws IOException {
		if (!chunkBufferEnabled) {
			this.append(tagKey, tagHost);
			return;
		}

		// With a prefix size of 1, the tag key "apple" maps to the chunk key "a".
		String chunkKey = provider.getChunkKey(tagKey);

		boolean directWrite = false;
		try {
			this.writeLock.lock();
			// The first buffered tag creates the current chunk from its own chunk key.
			if (current == null) {
				current = new DynamicTagChunk(chunkKey);
			}
			String currentChunk = current.getChunkKey();
			// With current chunk "b", a tag in "b" compares as zero and goes into current. A tag
			// in "a" compares positive, meaning earlier, and is tried against previous. A tag in
			// "c" compares negative, meaning later, and opens a new chunk.
			int compare = provider.compare(currentChunk, chunkKey);
			if (compare == 0) {
				current.addDynamicTag(chunkKey, tagKey, tagHost);
			} else if (compare > 0) {
				// An earlier key that matches no held chunk, either because there is no previous
				// or because it differs from previous, bypasses buffering and is appended straight
				// to the store.
				if (previous == null) {
					directWrite = true;
				} else {
					String previousChunk = previous.getChunkKey();
					int compareToPrevious = provider.compare(previousChunk, chunkKey);
					if (compareToPrevious == 0) {
						previous.addDynamicTag(chunkKey, tagKey, tagHost);
					} else if (compareToPrevious > 0) {
						directWrite = true;
					} else {
						directWrite = true;
					}
				}
			} else {
				// A later key slides the window: current becomes previous and a new current is
				// opened. Any old previous is first frozen, so further adds to it fail, and then
				// queued.
				if (previous == null) {
					previous = current;
					current = new DynamicTagChunk(chunkKey);
				} else {
					DynamicTagChunk stashedPrevious = previous;
					stashedPrevious.freeze();
					flushingChunks.put(stashedPrevious);
					previous = current;
					current = new DynamicTagChunk(chunkKey);
				}
				current.addDynamicTag(chunkKey, tagKey, tagHost);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while queueing chunk for flushing");
		} finally {
			writeLock.unlock();
		}
		// The store is called after the lock is released. Buffered tags are also passed to
		// logTag2TagHostID at once, while tags written directly go through append.
		if (directWrite) {
			this.append(tagKey, tagHost);
		} else {
			this.tagStorage.logTag2TagHostID(tagKey, tagHost);
		}
	}

	public void tearDynamicTag(String tagKey, int[] tagHosts) throws IOException {
		if (!chunkBufferEnabled) {
			this.tear(tagKey, tagHosts);
		} else {
			throw new IOException("Buffered write is unsupported for batch tagging");
		}

	}

	/**
	 * In buffered mode every removal, single or batch, is refused with an IOException.
	 */
	public void tearDynamicTag(String tagKey, int tagHost) throws IOException {
		if (!chunkBufferEnabled) {
			this.tear(tagKey, tagHost);
		} else {
			throw new IOException("Buffered write is unsupported for tagging");
		}
	}

	/**
	 * Reads ask the store only, and the in-memory chunks are not consulted.
	 */
	public RoaringBitmap read(String tagKey) throws IOException {
		ensureTagStorageAvailable();
		return this.tagStorage.read(tagKey);
	}

	public Map<String, RoaringBitmap> readRange(Range<String> tagKeys) throws IOException {
		ensureTagStorageAvailable();
		return this.tagStorage.readRange(tagKeys);
	}

	public Map<String, RoaringBitmap> read(List<String> tagKeys) throws IOException {
		ensureTagStorageAvailable();
		return this.tagStorage.read(tagKeys);
	}

	private void append(String tagKey, int tagHost) throws IOException {
		ensureTagStorageAvailable();
		this.tagStorage.append(tagKey, tagHost);
	}

	private void append(String tagKey, int[] tagHosts) throws IOException {
		ensureTagStorageAvailable();
		this.tagStorage.append(tagKey, tagHosts);
	}

	private void tear(String tagKey, int tagHost) throws IOException {
		ensureTagStorageAvailable();
		this.tagStorage.tear(tagKey, tagHost);
	}

	private void tear(String tagKey, int[] tagHosts) throws IOException {
		ensureTagStorageAvailable();
		this.tagStorage.tear(tagKey, tagHosts);
	}

	/**
	 * A daemon thread that takes chunks off the shared queue in order and writes each one with
	 * flushChunk. An IOException is logged, and that chunk is not retried.
	 */
	public class ChunkFlusher extends Thread {

		private volatile boolean stopped;

		private LinkedBlockingQueue<DynamicTagChunk> flushingChunks;

		private DynamicTagStore tagStorage;

		public ChunkFlusher(String tagZone, LinkedBlockingQueue<DynamicTagChunk> flushingChunks, DynamicTagStore tagStorage) {
			this.setDaemon(true);
			this.setName("ChunkFlusher-" + tagZone);
			this.flushingChunks = flushingChunks;
			this.tagStorage = tagStorage;
		}

		/**
		 * Sets stopped and interrupts the thread to wake a blocked take, then joins in 100 ms
		 * steps until the thread has ended. An interrupt of the calling thread is logged, and the
		 * waiting continues.
		 */
		public void stopFlusher() {
			stopped = true;
			// wake the flusher if it is blocked waiting for a chunk
			this.interrupt();
			while (this.isAlive()) {
				try {
					this.join(JOIN_WAIT);
				} catch (InterruptedException e) {
					LOG.warn(getName() + "; join wait=" + JOIN_WAIT, e);
				}
			}
		}

		@Override
		public void run() {
			while (!stopped) {
				DynamicTagChunk chunk = null;
				try {
					chunk = flushingChunks.take();
				} catch (InterruptedException e) {
					LOG.warn("Chunk flusher was interruped while taking chunk to flush");
				}
				if (chunk != null) {
					Map<String, DynamicTagContainer> dynamicTags = chunk.getDynamicTags();
					if (dynamicTags == null) {
						if (LOG.isInfoEnabled()) {
							LOG.info("Flushing chunk " + chunk.getChunkKey() + " but with none dynamic tags");
						}
					} else {
						if (LOG.isInfoEnabled()) {
							LOG.info("Flushing chunk " + chunk.getChunkKey() + " with " + dynamicTags.size() + " dynamic tags");
						}
					}
					try {
						this.tagStorage.flushChunk(chunk.getChunkKey(), dynamicTags);
					} catch (IOException e) {
						LOG.warn("Got IOException during flushing chunk", e);
					}
				}
			}
		}

	};

	private void ensureTagStorageAvailable() throws IOException {
		if (tagStorage == null) {
			throw new IOException("Dynamic tag storage service was not initialized");
		}
	}

	@Override
	public void close() throws IOException {
		// The flusher is stopped before the queue is drained, so the two do not compete for
		// chunks. The flush order is queued chunks first, then previous, then current. Those two
		// are frozen under writeLock, so any later add to them fails instead of being lost.
		if (chunkBufferEnabled) {
			flusher.stopFlusher();
			// flush the chunks still queued, then the previous and the current chunk
			List<DynamicTagChunk> chunks = new ArrayList<DynamicTagChunk>();
			flushingChunks.drainTo(chunks);
			try {
				this.writeLock.lock();
				if (previous != null) {
					previous.freeze();
					chunks.add(previous);
				}
				if (current != null) {
					current.freeze();
					chunks.add(current);
				}
			} finally {
				writeLock.unlock();
			}
			for (DynamicTagChunk chunk : chunks) {
				// These flushes run on the caller's thread, and an IOException ends the loop,
				// leaving the later chunks unflushed.
				this.tagStorage.flushChunk(chunk.getChunkKey(), chunk.getDynamicTags());
			}
		}
	}

}
