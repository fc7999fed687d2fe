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
	 * the iterator ran out before the page was full, and {@link #isMaxResultsReached()} whether the
	 * page was filled (more items may follow).
	 */
	public List<T> loadNextPage() {
		List<T> page = new ArrayList<T>(pageSize > 0 ? pageSize : 16);
		if (iterator != null) {
			while ((pageSize <= 0 || page.size() < pageSize) && iterator.hasNext()) {
				page.add(iterator.next());
			}
		}
		numberOfItemsRetrieved += page.size();
		// no look-ahead once the page is full: it would read the next engine page and move the
		// iterator's next-page checkpoint past it
		endReached = iterator == null || pageSize <= 0 || page.size() < pageSize;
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
	 * Whether the last page was filled, so more items may follow.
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
