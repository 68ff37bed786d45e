/*
 * Takes a day or hour unit at construction, but getChunkKey returns null and compare returns zero
 * for every input.
 */
package org.welbevik.dynamictag;

public class TimeBasedInfoProvider implements ChunkInfoProvider {
	
	public enum TimeUnit {
		DAY, HOUR
	}
	
	private TimeUnit timeUnit;
	
	public TimeBasedInfoProvider(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	@Override
	public String getChunkKey(String tagKey) {
		return null;
	}

	@Override
	public int compare(String chunkKeyA, String chunkKeyB) {
		
		return 0;
	}

}
