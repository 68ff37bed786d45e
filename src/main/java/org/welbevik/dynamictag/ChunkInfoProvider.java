package org.welbevik.dynamictag;

/**
 * Maps tag keys to chunk keys and orders those keys; the service buffers tags only for the current
 * and previous chunk.
 */
public interface ChunkInfoProvider {
	
    /**
     * Can return null; the prefix provider does so for keys shorter than its prefix.
     */
    public String getChunkKey(String tagKey);
    
    /**
     * @param currentChunkKey key of the chunk currently being filled
     * @param newChunkKey key of the chunk an incoming tag belongs to
     * 
     * @return <ul>
     * 			<li>negative integer if new chunk is later than current chunk</li>
     * 			<li>zero integer if new chunk is the same as current chunk</li>
     * 			<li>positive integer if new chunk is earlier than current chunk</li>
     * 			</ul>
     */
    public int compare(String currentChunkKey, String newChunkKey);

}
