// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.util;

import java.io.ByteArrayInputStream;

/** The stream of a content element; it can be positioned. */
public class ExtendedInputStream extends ByteArrayInputStream {

	public ExtendedInputStream(byte[] content) {
		super(content);
	}

	/** Moves to a byte offset of the content. */
	public void position(long offset) {
		pos = (int) Math.max(0, Math.min(offset, count));
	}
}
