/*
 * Chains the given iterators into one, returning every element of each in the collection's order
 * before moving to the next; iterators already empty at construction are skipped.
 */
package com.ibm.ecm.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class IteratorWrapper<T> implements Iterator<T> {

	private Iterator<T> current;
	private LinkedList<Iterator<T>> iterators = new LinkedList<Iterator<T>>();
	
	public IteratorWrapper(Collection<Iterator<T>> iters) {
		for (Iterator<T> it : iters) {
			// Dropping empty iterators here lets hasNext treat any queued iterator as having at
			// least one element.
			if (it.hasNext()) {
				if (current == null) {
					current = it;
				} else {
					iterators.addLast(it);
				}
			}
		}
	}
	
	@Override
	public boolean hasNext() {
		if (current != null && current.hasNext()) {
			return true; 
		} else {
			return !iterators.isEmpty();
		}
	}

	@Override
	public T next() {
		if (current != null && current.hasNext()) {
			return current.next();
		}
		
		// Once everything is consumed, returns null rather than throwing.
		if (iterators.isEmpty()) return null;
		
		current = iterators.removeFirst();
		return current.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
