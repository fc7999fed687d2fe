package com.ibm.ecm.util.p8;

import com.filenet.api.collection.PageIterator;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8SearchContinuationData;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.servlet.ServletRequest;

/**
 * Iterates search results one page at a time. When the first query's pages run out, it may run one
 * second query for the slots still left in the page size. It does not when only folders were
 * requested or queriedAll is already set.
 */
public abstract class P8PagingIterator extends P8Iterator {

	/**
	 * The search continuation data object for resuming search.
	 */
	protected P8SearchContinuationData searchContinuationData;

	/**
	 * The current paging iterator.
	 */
	protected PageIterator pageIterator;

	/**
	 * The count of items fetched.
	 */
	protected int fetchedItemsCount;

	/**
	 * The current iterator.
	 */
	protected Iterator<Object> iterator;

	/**
	 * Constructor
	 * @param req The servlet request.
	 * @param connection The P8 connection.
	 * @param searchContinuationData The search continuation data.
	 * @param pageSize The page size.
	 */
	public P8PagingIterator(ServletRequest req, P8Connection connection, P8SearchContinuationData searchContinuationData, int pageSize) {
		super(req, connection, searchContinuationData, pageSize);
		this.searchContinuationData = searchContinuationData;
	}

	public boolean hasNext() {
		// move to next page
		if (iterator == null || !iterator.hasNext()) {
			// retrieveNextPage can leave iterator null or empty when nothing remains, so the
			// result is checked again below.
			retrieveNextPage();
		}
		return (iterator != null && iterator.hasNext());
	}

	public Object next() {
		if (hasNext()) {
			return iterator.next();
		}
		throw new NoSuchElementException();
	}

	/**
	 * Retrieve the next page.
	 */
	protected void retrieveNextPage() {
		// start a new paging iterator
		if (pageIterator == null) {
			pageIterator = startPageIterator();
		}
		// get the next page
		if (pageIterator != null && pageIterator.nextPage()) {
			// Replaces the exhausted page iterator. fetchedItemsCount grows inside getCurrentPage.
			iterator = getCurrentPage();

		// paging iterator ended
		} else {
			// close the paging iterator
			reset();

			// Slots still open in this page. For example, pageSize 50 with 30 items already
			// fetched leaves 20 for the second query.
			int itemsRemaining = pageSize - fetchedItemsCount;
			// not retrieved all items yet and the client wants folders and documents
			if (!searchContinuationData.returnOnlyFolders && !searchContinuationData.queriedAll && itemsRemaining > 0) {

				// start second query, when there are documents to return after the folders
				pageIterator = getPageIterator(true, itemsRemaining);

				if (pageIterator != null && pageIterator.nextPage()) {
					iterator = getCurrentPage();
				}

				// Set even when the second query yields no page, so later calls never start it
				// again.
				searchContinuationData.queriedAll = true;
			}
		}
	}
	public void reset() {
		iterator = null;

		if (pageIterator != null) {
			pageIterator.reset();
		}

		pageIterator = null;
	}

	/**
	 * Get total count.
	 * @return The total count.
	 */
	public Integer getTotalCount() {
		// 0 when no paging iterator is open, for example after reset.
		Integer result = 0;
		if (pageIterator != null) {
			result = pageIterator.getTotalCount();
		}
		return result;
	}

	/**
	 * Get the current page.
	 * @return The current page items as an iterator.
	 */
	protected Iterator<Object> getCurrentPage() {
		if (pageIterator == null) {
			return null;
		}
		Object[] objects = (Object[])pageIterator.getCurrentPage();
		// Running total across every page of both queries. It feeds itemsRemaining in
		// retrieveNextPage.
		fetchedItemsCount += objects.length;
		return Arrays.asList(objects).iterator();
	}
	/**
	 * Start a new PageIterator
	 * @return The new or resumed PageIterator.
	 */
	protected PageIterator startPageIterator() {
		PageIterator pageIterator;

		// A checkpoint means continuing an earlier search instead of starting a new query.
		if (searchContinuationData.checkpoint == null) {
			pageIterator = getPageIterator(false);
		} else {
			pageIterator = resume();
		}

		return pageIterator;
	}

	/**
	 * Resume the paging iterator using a checkpoint from a previous search.
	 * @return The PageIterator for resuming.
	 */
	PageIterator resume() {
		if (searchContinuationData.checkpoint == null) {
			return null;
		}

		PageIterator pi = P8CeSearchUtilProxy.resumePageIterator(connection, searchContinuationData.checkpoint);
        pi.setPageSize(pageSize);

        return pi;
	}

	/**
	 * Get the checkpoint of the next page.
	 * @return The checkpoint.
	 */
	public byte[] getNextPageCheckpoint() {
		return P8CeSearchUtilProxy.getNextPageCheckpoint(pageIterator);
	}

	private PageIterator getPageIterator(boolean secondQuery) {
		return getPageIterator(secondQuery, pageSize);
	}

	protected abstract PageIterator getPageIterator(boolean secondQuery, int pageSize);
}
