package com.ibm.ecm.util.p8;

import com.filenet.api.collection.EngineSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.search.p8.P8QueryContinuationData;
import com.ibm.ecm.search.p8.P8RelatedContinuationData;
import com.ibm.ecm.serviceability.Logger;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * This class wraps paging utilities.
 * <p>
 * This is used to get the content engine object iterator,
 * for paging through large number of document result sets. The objects can be
 * document, folder, or a combination of the two.
 */
public class P8SimpleIterator extends P8Iterator {

	// Returned when no objects or iteration is complete
	private static final Object[] EMPTY_LIST = new Object[0];
	// Related query info
	protected P8RelatedContinuationData relatedQueryData = null;
	protected PageIterator pageIterator = null;

	private Iterator<Object> iterator = null;
	private int pageOffset;
	/**
	 * Tells getIterator how to position the first page. It is set by retrieveRelated and becomes
	 * ITERATOR_CURRENT once a page iterator has been built.
	 */
	private int iteratorState = ITERATOR_NEW;
	private static final int ITERATOR_NEW = 0;
	private static final int ITERATOR_CURRENT = 1;
	private static final int ITERATOR_RECOVERED = 2;

	/**
	 * Class constructor
	 * 
	 * @param request
	 *            A servlet request.
	 * @param connection
	 *            Connection.
	 * @param continuationData
	 *            The continuation data for a repository query
	 * @param pageSize
	 *            Maximum number of rows in a single page of items
	 */
	public P8SimpleIterator(ServletRequest request, P8Connection connection,
			P8QueryContinuationData continuationData, int pageSize) {
		super(request, connection, continuationData, pageSize);

		if (continuationData instanceof P8RelatedContinuationData) {
			relatedQueryData = (P8RelatedContinuationData) continuationData;
			pageIterator = retrieveRelated(request);
		}
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {

		if (iterator == null)
			iterator = getIterator();

		boolean hasNext = iterator.hasNext();
		if (!hasNext) {
			Logger.logDebug(this, "hasNext", loggingContext,
					"Getting the next page.");
			iterator = getNextPage();
		}

		// Only one page is advanced per call, so a fetched page with no items ends iteration here.
		return iterator != null ? iterator.hasNext() : false;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override
	public Object next() {

		if (iterator == null)
			iterator = getIterator();

		// Past the last page this gives an empty iterator, so the next() call below throws
		// NoSuchElementException as the Iterator contract requires.
		if (!iterator.hasNext()) {
			Logger.logDebug(this, "next", loggingContext,
					"Getting the next page.");
			iterator = getNextPage();
		}

		Object nextObject = iterator.next();
		// Counts only non-null objects, so pageOffset is the number of items consumed from the
		// current page, including any skipped on resume.
		if (nextObject != null)
			pageOffset++;

		return nextObject;
	}

	/**
	 * Reset the iterator. This causes the current page iterator to be rebuilt
	 * on the next call to hasNext() or next().
	 */
	@Override
	public void reset() {
		// pageIterator and iteratorState are kept, so the rebuild stays on the current engine page
		// rather than restarting the result set.
		iterator = null;
	}

	/**
	 * Return a variable-length array of bytes indicating the current page's
	 * "check point" state. The current page is the page that was last
	 * retrieved.
	 * 
	 * @return Page checkpoint data, or null.
	 */
	public byte[] getCurrentPageCheckpoint() {

		byte[] currentPageCheckpoint = null;

		try {
			// Returns null when checkpointing fails. API_CHECKPOINT_UNSUPPORTED is an expected
			// outcome and is logged at debug level only.
			currentPageCheckpoint = pageIterator.getCurrentPageCheckpoint();
		} catch (EngineRuntimeException ere) {
			currentPageCheckpoint = null;

			Logger.logDebug(this, "getCurrentPageCheckpoint", loggingContext,
					"Page checkpointing is not supported for this page iterator.");

			// If the error code is not that of checkpoint not supported, log
			// it.
			if (ere.getExceptionCode() != ExceptionCode.API_CHECKPOINT_UNSUPPORTED)
				Logger.logError(this, "getCurrentPageCheckpoint",
						loggingContext, ere);

		}

		return currentPageCheckpoint;
	}

	/**
	 * Return the offset within the current page.
	 * 
	 * @return The offset within the current page.
	 */
	public int getPageOffset() {
		return pageOffset;
	}

	/**
	 * Get the iterator for the first page
	 * 
	 * @return Iterator over the page
	 */
	private Iterator<Object> getIterator() {
		Iterator<Object> iterator = null;

		if (pageIterator != null) {
			boolean hasNext = false;
			int itemsToSkip = 0;

			// If this is a restart, then we do not want to move to the next
			// page
			if (iteratorState != ITERATOR_NEW) {
				if (iteratorState == ITERATOR_CURRENT)
					Logger.logDebug(this, "getIterator", loggingContext,
							"Continuing pageIterator with iteratorState: ITERATOR_CURRENT");
				else if (iteratorState == ITERATOR_RECOVERED)
					Logger.logDebug(this, "getIterator", loggingContext,
							"Continuing pageIterator with iteratorState: ITERATOR_RECOVERED");

				// Recovered
				if (iteratorState == ITERATOR_RECOVERED)
					hasNext = pageIterator.nextPage();
				else
					hasNext = true;

				// Resuming mid-page skips the items already consumed before the checkpoint.
				itemsToSkip = relatedQueryData.pageOffset;

			} else {

				pageIterator.reset();
				itemsToSkip = relatedQueryData.itemsToSkip;
				hasNext = pageIterator.nextPage();
				// Skips whole pages while more than a page remains to skip. For example,
				// itemsToSkip 25 and page size 10 moves 15, then 5, and lands on the third page
				// with 5 items to drop. Exactly 10 stays on the first page and drops all of it.
				while (hasNext
						&& itemsToSkip - pageIterator.getPageSize() > 0) {
					itemsToSkip -= pageIterator.getPageSize();
					hasNext = pageIterator.nextPage();
				}
			}

			if (hasNext == true) {
				pageOffset = itemsToSkip;
				Object[] currentPage = pageIterator.getCurrentPage();
				// A skip reaching past the current page length leaves an empty page.
				if (itemsToSkip > 0)
					currentPage = Arrays.copyOfRange(currentPage,
							Math.min(itemsToSkip, currentPage.length),
							currentPage.length);

				iterator = Arrays.asList(currentPage).iterator();
			} else {
				pageOffset = 0;
				iterator = Arrays.asList(EMPTY_LIST).iterator();
			}
		}

		iteratorState = ITERATOR_CURRENT;

		return iterator;
	}

	/**
	 * Get the next page.
	 * 
	 * @return iterator The next page iterator, empty when there are no more
	 *         pages
	 */
	private Iterator<Object> getNextPage() {
		Iterator<Object> iterator = null;

		if (pageIterator != null) {
			if (pageIterator.nextPage()) {
				Object[] currentPage = pageIterator.getCurrentPage();
				iterator = Arrays.asList(currentPage).iterator();
			} else
				iterator = Arrays.asList(EMPTY_LIST).iterator();
		} else
			iterator = Arrays.asList(EMPTY_LIST).iterator();

		// A fresh page is read from its first item.
		pageOffset = 0;
		iteratorState = ITERATOR_CURRENT;

		return iterator;
	}

	/**
	 * Retrieve a related objects
	 * 
	 * @param request
	 *            A servlet request.
	 * 
	 * @return pageIterator The related objects page iterator
	 */
	private PageIterator retrieveRelated(ServletRequest request) {
		PageIterator pageIterator = null;

		// A stored checkpoint takes precedence over re-running the related-objects query.
		if (relatedQueryData.currentPageCheckpoint != null) {
			Logger.logDebug(this, "retrieveRelated", loggingContext,
					"Recovering from page checkpoint.");

			// Recover the page iterator from the checkpoint data.
			pageIterator = Factory.PageIterator.resumeInstance(
					connection.getCEConnection(),
					relatedQueryData.currentPageCheckpoint);
			iteratorState = ITERATOR_RECOVERED;
		} else {
			Logger.logDebug(this, "retrieveRelated", loggingContext,
					"Retrieving new pageIterator.");

			// The request must be an HttpServletRequest, or this cast throws ClassCastException.
			EngineSet engineSet = P8CompoundDocumentUtil.getRelated(
					(HttpServletRequest) request, connection,
					relatedQueryData.objectStoreId, relatedQueryData.docVerId,
					relatedQueryData.vsId, relatedQueryData.version,
					relatedQueryData.relationship, relatedQueryData.resultType);

			pageIterator = engineSet.pageIterator();

			iteratorState = ITERATOR_NEW;
		}

		return pageIterator;
	}
}
