package com.ibm.ecm.search.p8;

import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Iterator;
import com.ibm.ecm.util.p8.P8SearchIterator;
import com.ibm.ecm.util.p8.P8SimpleIterator;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A P8SearchPager is a helper class for the retrieval of further pages of
 * search or related content results, with support for query continuation data.
 * <br><br>
 * Each time a page request is serviced, an attempt is made to find a
 * <i>ForwardPager</i> object (see ForwardPager in the utilities package) in the
 * session under the session key of the continuation data. If one is not found,
 * a P8Iterator is created based on the continuation data and wrapped in a new
 * pager. The pager's job is to manage the paging of data from the iterator.
 * <br><br>
 * The P8SearchPager object's job is to manage the pager consistent with the
 * specified page size, and to keep the query continuation data up to date.
 */
public class P8SearchPager {

	protected P8QueryContinuationData queryData = null;
	protected HttpServletRequest request = null;
	protected P8Connection connection = null;

	@SuppressWarnings("unused")
	private P8SearchPager() {
	}

	/**
	 * A P8SearchPager must be created with the HttpRequest, a P8Connection, and an
	 * instance of P8QueryContinuationData which holds the query continuation data
	 * of the request.
	 */
	public P8SearchPager(HttpServletRequest request, P8Connection connection, P8QueryContinuationData queryData) {
		this.request = request;
		this.queryData = queryData;
		this.connection = connection;
	}

	/**
	 * returns the query continuation data, which represents the data needed to query
	 * for a result set starting after the query which was run for the current page.
	 * Returns null if there is no continuation data or it has no session key.
	 */
	public String getQueryContinuationData() throws UnsupportedEncodingException {
		return queryData != null && queryData.sessionKey != null ? queryData.saveToString() : null;
	}

	/**
	 * This method returns the list of items in the next page. If "itemsNeeded" is
	 * greater than zero, further pages are loaded and appended until the number of
	 * items retrieved reaches "itemsNeeded" less "itemsToSkip", or until the end of
	 * the results is reached. Returns null if there is no continuation data.
	 */
	public List<Object> retrieveNextPage(int pageSize, int itemsNeeded, int itemsToSkip) throws Exception {
		if (queryData == null)
			return null;
		P8Iterator itr = null;
		HttpSession session = request.getSession();
		// The pager is looked up under the continuation data's session key. When none is present,
		// a fresh iterator is built from the continuation data for the current page size.
		ForwardPager<Object> pager = (ForwardPager<Object>) session.getAttribute(queryData.sessionKey);
		if (pager == null) {
			if (queryData instanceof P8SearchContinuationData) {
				itr = new P8SearchIterator(request, connection, (P8SearchContinuationData) queryData, pageSize);
			}
			else if (queryData instanceof P8RelatedContinuationData) {
				itr = new P8SimpleIterator(request, connection, queryData, pageSize);
			}
			if (itr != null)
				pager = new ForwardPager<Object>(itr, pageSize);
		}
		List<Object> hits = pager.loadNextPage();
		// The loop counts items retrieved over the pager's lifetime. For example, itemsNeeded 100
		// and itemsToSkip 40 keep loading pages until 60 items are retrieved or the results end.
		if (itemsNeeded > 0) {
			// items to skip are taken off the number needed
			if (itemsToSkip > 0) {
				itemsNeeded -= itemsToSkip;
			}
			while (itemsNeeded > pager.getNumberOfItemsRetrieved()
					&& !pager.isEndReached()) {
				List<Object> nextPage = pager.loadNextPage();
				hits.addAll(nextPage);
			}
		}

		// At the end of the results the session entry is dropped and queryData is cleared. Later
		// calls to getQueryContinuationData and retrieveNextPage then return null.
		if (pager.isEndReached()) {
			session.removeAttribute(queryData.sessionKey);
			queryData = null;
		}
		else if (queryData instanceof P8SearchContinuationData) {
			P8SearchContinuationData searchData = (P8SearchContinuationData) queryData;
			// itemsToSkip records everything retrieved so far, so a later request resumes after
			// these items.
			searchData.itemsToSkip = pager.getNumberOfItemsRetrieved();
			// The checkpoint is only refreshed when the iterator was built in this call. A pager
			// taken from the session leaves the stored checkpoint as it was.
			if (itr != null && itr instanceof P8SearchIterator)
				searchData.checkpoint = ((P8SearchIterator) itr).getNextPageCheckpoint();
		}
		else if (queryData instanceof P8RelatedContinuationData) {
			P8RelatedContinuationData relatedData = (P8RelatedContinuationData) queryData;
			relatedData.itemsToSkip = pager.getNumberOfItemsRetrieved();
			// A pager taken from the session has no local iterator, so the pager's own iterator is
			// used.
			Iterator<Object> itr_t = itr != null ? itr : pager.getIterator();
			if (itr_t != null && itr_t instanceof P8SimpleIterator) {
				relatedData.currentPageCheckpoint = ((P8SimpleIterator) itr_t).getCurrentPageCheckpoint();
				relatedData.pageOffset = ((P8SimpleIterator) itr_t).getPageOffset();
			}
			else {
				relatedData.currentPageCheckpoint = null;
				relatedData.pageOffset = 0;
			}
		}
		// Only an iterator built in this call is reset, and only at the end of the results or when
		// cascade is supported.
		if (itr != null
				&& (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported()))
			itr.reset();
		return hits;
	}
}
