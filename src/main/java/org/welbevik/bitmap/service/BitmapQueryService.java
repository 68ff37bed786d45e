/*
 * Declares read access to named bitmaps: a query given as a string or as a parsed TQuery returns a
 * RoaringBitmap, and the parser used for string queries can be created anew or replaced.
 */
package org.welbevik.bitmap.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.query.TQuery;
import org.welbevik.query.parser.TagQueryParser;

public interface BitmapQueryService {

	/**
	 * Get the RoaringBitmap matching the given query string.
	 * 
	 * @param query query string
	 */
	RoaringBitmap query(String query) throws IOException;

	RoaringBitmap query(TQuery query) throws IOException;

	Map<String, Bitmap> getBitmaps() throws IOException;

	void setQueryParser(TagQueryParser queryParser) throws IOException;

	TagQueryParser newQueryParser() throws IOException;

	List<Integer> countWithBaseBitmap(List<String> andTags, RoaringBitmap base) throws IOException;
}
