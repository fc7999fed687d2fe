// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKSequentialIterator implements dkIterator {
	private final DKSequentialCollection coll;
	int pos = -1;

	DKSequentialIterator(DKSequentialCollection coll) { this.coll = coll; }

	public boolean more() { return pos + 1 < coll.elements.size(); }
	public Object next() throws DKUsageError {
		if (!more()) throw new DKUsageError("the iterator is at the end");
		return coll.elements.get(++pos);
	}
	public void reset() { pos = -1; }
	public Object at() { return pos >= 0 && pos < coll.elements.size() ? coll.elements.get(pos) : null; }
	public boolean setToNext() { if (!more()) { pos = coll.elements.size(); return false; } pos++; return true; }
	public boolean setToPrevious() { if (pos <= 0) { pos = -1; return false; } pos--; return true; }
}
