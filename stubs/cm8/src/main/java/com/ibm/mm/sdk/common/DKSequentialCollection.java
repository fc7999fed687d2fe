// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** A list-backed collection; the iterator works on the live list. */
public class DKSequentialCollection implements dkCollection {
	final List<Object> elements = new ArrayList<Object>();
	private String name;

	public DKSequentialCollection() {}

	public int cardinality() { return elements.size(); }
	public dkIterator createIterator() { return new DKSequentialIterator(this); }
	public void addElement(Object element) { elements.add(element); }
	public void removeAllElements() { elements.clear(); }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** Removes the element the iterator is positioned on; the iterator then stands before the following one. */
	public void removeElementAt(DKSequentialIterator iter) throws DKUsageError {
		if (iter.pos < 0 || iter.pos >= elements.size()) throw new DKUsageError("iterator is not positioned on an element");
		elements.remove(iter.pos);
		iter.pos--;
	}

	public String toString() { return getClass().getSimpleName() + elements; }
}
