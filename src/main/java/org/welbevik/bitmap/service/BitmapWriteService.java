package org.welbevik.bitmap.service;

import java.io.IOException;

public interface BitmapWriteService {

	/**
	 * Tag a value with the given bitmap.
	 * 
	 * @param bitmapName Bitmap's name
	 * @param value Tagged value
	 */
	void tag(String bitmapName, int value) throws IOException;

	/**
	 * Array form of tag that applies the same bitmap to every value.
	 */
	void tag(String bitmapName, int[] values) throws IOException;

	/**
	 * Tear down a tag. That means, remove the tag from the tagged value.
	 * 
	 * @param bitmapName Bitmap's name
	 * @param value Tagged value
	 */
	void tearTag(String bitmapName, int value) throws IOException;

	void tearTag(String bitmapName, int[] values) throws IOException;

	/**
	 * The dynamic-tag methods mirror tag and tearTag, each with a single-value form and an array
	 * form.
	 */
	void dynamicTag(String bitmapName, int value) throws IOException;

	void dynamicTag(String bitmapName, int[] values) throws IOException;

	void tearDynamicTag(String bitmapName, int value) throws IOException;

	void tearDynamicTag(String bitmapName, int[] values) throws IOException;
}
