// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

/** Sets of access rights; full control of a document is every right a document has. */
public final class AccessLevel {
	public static final int FULL_CONTROL_DOCUMENT_AS_INT = 0x1 | 0x2 | 0x4 | 0x10 | 0x20 | 0x40 | 0x80 | 0x400 | 0x800 | 0x10000 | 0x20000
			| 0x40000 | 0x80000;

	private AccessLevel() {
	}
}
