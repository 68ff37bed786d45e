/*
 * The chunk key is the first prefixSize characters of the tag key, or null if the key is shorter.
 * Chunk keys compare lexicographically, so chunk "a" is earlier than chunk "b".
 */
package org.welbevik.dynamictag;

import org.apache.commons.lang.StringUtils;

public class PrefixBasedInfoProvider implements ChunkInfoProvider {
	
	public int prefixSize;
	
	public PrefixBasedInfoProvider(int prefixSize) {
		this.prefixSize = prefixSize;
	}

	@Override
	public String getChunkKey(String tagKey) {
		if (StringUtils.isEmpty(tagKey) || tagKey.length() < prefixSize) {
			return null;
		}
		return tagKey.substring(0, prefixSize);
	}

	@Override
	public int compare(String currentChunkKey, String newChunkKey) {
		return currentChunkKey.compareTo(newChunkKey);
	}

}
