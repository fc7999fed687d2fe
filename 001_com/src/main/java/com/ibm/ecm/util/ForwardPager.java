package com.ibm.ecm.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads an iterator one page at a time, forward only. The pager is kept in the session between
 * the requests for the pages of one result set.
 */
public class ForwardPager<T> {

	private final Iterator<T> iterator;
	private final int pageSize;
	private int numberOfItemsRetrieved = 0;
	private boolean endReached = false;
	private boolean maxResultsReached = false;

	/**
	 * @param pageSize
	 *            items per page; 0 or less reads everything in one page
	 */
	public ForwardPager(Iterator<T> iterator, int pageSize) {
		this.iterator = iterator;
		this.pageSize = pageSize;
	}

	/**
	 * Reads the next page: up to page size items. Afterwards {@link #isEndReached()} tells whether
	 * the iterator has nothing more, and {@link #isMaxResultsReached()} whether more items were
	 * there than this page could hold.
	 */
	public List<T> loadNextPage() {
		List<T> page = new ArrayList<T>(pageSize > 0 ? pageSize : 16);
		if (iterator != null) {
			while ((pageSize <= 0 || page.size() < pageSize) && iterator.hasNext()) {
				page.add(iterator.next());
			}
		}
		numberOfItemsRetrieved += page.size();
		endReached = iterator == null || !iterator.hasNext();
		maxResultsReached = !endReached;
		return page;
	}

	/**
	 * Whether the last page read was the last one.
	 */
	public boolean isEndReached() {
		return endReached;
	}

	/**
	 * Whether more items were found than the last page could hold.
	 */
	public boolean isMaxResultsReached() {
		return maxResultsReached;
	}

	/**
	 * The number of items read so far, over all pages.
	 */
	public int getNumberOfItemsRetrieved() {
		return numberOfItemsRetrieved;
	}

	public Iterator<T> getIterator() {
		return iterator;
	}
}
