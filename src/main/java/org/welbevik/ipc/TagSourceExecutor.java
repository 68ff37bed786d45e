package org.welbevik.ipc;

import java.io.IOException;

/**
 * Tag source table operation service executor.
 *
 */
public interface TagSourceExecutor {
			
	/**
	 * Add new static tag.
	 * 
	 * @param tagName
	 * @throws IOException
	 */
	void addStaticTag(String tagName) throws IOException;

	/**
	 * Removes a static tag. Any IOException is returned to the client through the coprocessor's
	 * controller.
	 */
	void deleteStaticTag(String tagName) throws IOException;
}
