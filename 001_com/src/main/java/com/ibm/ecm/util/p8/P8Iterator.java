package com.ibm.ecm.util.p8;

import com.ibm.ecm.search.p8.P8QueryContinuationData;
import com.ibm.ecm.serviceability.Logger;

import java.util.Iterator;

import javax.servlet.ServletRequest;

/**
 * Base p8 returning cell iterator
 * 
 */
public abstract class P8Iterator implements Iterator<Object>
{
	/**
	 * State shared by subclasses; the values are stored as given, without null or range checks.
	 */
	protected P8Connection connection;
	protected P8QueryContinuationData continuationData;
	protected int pageSize;
	protected Logger.LoggingContext loggingContext;

	/**
	 * @param request
	 *            servlet request information
	 * @param connection
	 *            P8 connection
	 * @param continuationData
	 *            continuation data used when querying
	 * @param pageSize
	 *            page size to be used
	 */
	public P8Iterator(ServletRequest request, P8Connection connection, P8QueryContinuationData continuationData, int pageSize)
	{
		this.connection = connection;
		this.continuationData = continuationData;
		this.pageSize = pageSize;
		// The logging context is taken once from the request, so the iterator can log after the
		// request object is gone.
		loggingContext = Logger.getLoggingContext(request);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	public void remove()
	{
		// Iteration is read-only; elements are never removed through this iterator.
		throw new UnsupportedOperationException();
	}

	/**
	 * Reset the iterator to position zero. Only entities that support random access may support this.
	 */
	public abstract void reset();
}
