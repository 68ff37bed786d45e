package org.welbevik.bitmap.service;

import java.io.IOException;

/**
 * Administrative operations that reload, add and delete bitmaps by name.
 */
public interface BitmapAdminService {

	/**
	 * Reload the static bitmaps.
	 *
	 * @return true if the act succeeds
	 */
	boolean reloadStaticBitmap() throws IOException;

	boolean addNewBitmap(String bitmapName, Integer bitmapUid) throws IOException;

	boolean deleteBitmap(String bitmapName) throws IOException;
}
