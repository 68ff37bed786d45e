/*
 * Thrown when a tag is added to a chunk that has already been frozen.
 */
package org.welbevik.dynamictag;

import java.io.IOException;

public class ImmutableChunkException extends IOException {

	private static final long serialVersionUID = 9194719507763729915L;

	public ImmutableChunkException(String msg) {
		super(msg);
	}
}
