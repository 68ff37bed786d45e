/*
 * Shared constants: one-character row prefixes, in string and byte form, for temporary tag host
 * and tag zone data, plus two bitmap directory names.
 */
package org.welbevik.mapreduce;

import org.apache.hadoop.hbase.util.Bytes;

public interface WelbevikToolConstants {

	String TAGHOST_TMPDATA_PREFIX = "1";
	
	String TAGZONE_TMPDATA_PREFIX = "2";

	byte[] TAGHOST_TMPDATA_PREFIX_BYTES = Bytes
			.toBytes(TAGHOST_TMPDATA_PREFIX);

	byte[] TAGZONE_TMPDATA_PREFIX_BYTES = Bytes
			.toBytes(TAGZONE_TMPDATA_PREFIX);

	String WELBEVIK_LOADER_BITMAP_DIR = "bitmap";

	String WELBEVIK_INC_LOADER_BITMAP_DIR = "incbitmap";

}
