// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** An ordered collection of API objects. */
public interface dkCollection {
	int cardinality();
	dkIterator createIterator();
	void addElement(Object element);
	String getName();
}
