package com.ibm.ecm.util.p8;

import com.filenet.api.core.IndependentObject;
import com.ibm.ecm.serviceability.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Bean that contains the results of a P8 search.
 */
public class P8SearchResultsBean implements Serializable, Enumeration {
	private static final long serialVersionUID = 8731157793062169124L;

	/** hold a list of search hits */
	private List hits;

	/** hold an iterator over the hits list */
	private Iterator hitsIterator;

	/** the associated request */
	protected HttpServletRequest request;

	/**
	 * Indicates that results are a items in a folder as opposed to a search
	 * result
	 */
	private boolean hasFolderContents = false;

	/**
	 * Construct results bean with an empty set of results.
	 * 
	 * @param request
	 *            The {@link HttpServletRequest} associated with this instance
	 */
	public P8SearchResultsBean(HttpServletRequest request) {
		this.request = request;
		// Starting with an empty list and its iterator lets size() and the enumeration methods
		// work before any hits are set.
		hits = new ArrayList(0);
		hitsIterator = hits.iterator();
		Logger.logDebug(this, "WCSearchResultsBean()", request, "In constructor()");
	}

	/**
	 * Construct P8SearchResultsBean with an existing List of hits.
	 * 
	 * @param request
	 *            The associated {@link HttpServletRequest}
	 * @param newHits
	 *            The initial list of search hits
	 * @param hasFolderContents
	 *            True if the results represent folder contents versus search
	 *            hits
	 */
	public P8SearchResultsBean(HttpServletRequest request, List newHits, boolean hasFolderContents) {
		this.request = request;
		this.hasFolderContents = hasFolderContents;
		initialize(newHits);
	}

	/**
	 * Construct P8SearchResultsBean with an existing List of hits.
	 * 
	 * @param request
	 *            The associated {@link HttpServletRequest}
	 * @param newHits
	 *            The initial list of search hits
	 */
	public P8SearchResultsBean(HttpServletRequest request, List newHits) {
		this.request = request;
		initialize(newHits);
	}

	private void initialize(List newHits) {
		final String METHOD_NAME = "initialize";

		if (newHits != null) {
			// The caller's list is kept by reference, not copied, so later changes to it show
			// through here.
			hits = newHits;
			hitsIterator = newHits.iterator();
		} else {
			hits = new ArrayList(0);
			hitsIterator = hits.iterator();
		}

		Logger.logDebug(this, METHOD_NAME, request, "In constructor(Vector newHits)");

		if (newHits != null)
			Logger.logDebug(this, METHOD_NAME, request, "Number of items in Vector => " + newHits.size());
	}

	/**
	 * Reset the Iterator to the first element in the list
	 */
	public void reset() {
		// An iterator is bound to the list it came from, so call this after hits is replaced.
		hitsIterator = hits.iterator();
	}

	/**
	 * Return an boolean indicating if another hit exists in the list. Used as
	 * Enumeration interface.
	 */
	public boolean hasMoreElements() {
		return hitsIterator.hasNext();
	}

	/**
	 * Return the next hit. Used as Enumeration interface.
	 */
	public Object nextElement() {
		// Throws NoSuchElementException once the hits are used up; check hasMoreElements() first.
		return hitsIterator.next();
	}

	/**
	 * Returns the number of hits in the list.
	 */
	public int size() {
		return hits.size();
	}

	/**
	 * Sort the search hits
	 * 
	 * @param ascending
	 *            true if sorted in ascending order, otherwise false
	 * @param columnName
	 *            the property name to sort by
	 */
	public void sort(boolean ascending, String columnName) {
		// Every hit must be an IndependentObject or toArray throws ArrayStoreException. The sorted
		// array is copied into a new ArrayList because Arrays.asList is fixed-size. The caller's
		// original list stays unsorted and is no longer held. reset() then restarts the
		// enumeration in the new order.
		IndependentObject[] theHits = (IndependentObject[]) hits.toArray(new IndependentObject[0]);

		// sort the hit array
		Arrays.sort(theHits, new P8HitSorter(ascending, columnName));

		// create hits list
		hits = new ArrayList(Arrays.asList(theHits));

		// reset search iterator
		reset();
	}

	/**
	 * Get the search hits
	 * 
	 * @return the hits
	 */
	public List getHits() {
		return hits;
	}

	/**
	 * Set the search hits
	 * 
	 * @param hits
	 *            The hits to set
	 */
	public void setHits(List hits) {
		// The iterator is not reset here, so the enumeration keeps walking the old list until
		// reset() is called.
		this.hits = hits;
	}

	/**
	 * Set the hasFolderContents property
	 * 
	 * @param value
	 *            true if the results are folder contents
	 */
	public void setHasFolderContents(boolean value) {
		this.hasFolderContents = value;
	}

	/**
	 * Determine if results represent the contents of a folder
	 * 
	 * @return true if the results are folder contents versus search hits
	 */
	public boolean hasFolderContents() {
		return this.hasFolderContents;
	}
}
