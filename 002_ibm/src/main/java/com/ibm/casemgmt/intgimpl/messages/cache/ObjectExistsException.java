package com.ibm.casemgmt.intgimpl.messages.cache;

import com.ibm.casemgmt.intgimpl.messages.Message;

/**
 * Exception that indicates that an attempt was made to store an object with an
 * already-existing name into the ObjectCache.
 * 
 * 
 */
public class ObjectExistsException extends CacheException
{

	/**
	 * Thrown by ObjectCache.put() when the name is already cached; to overwrite an entry, callers
	 * use replace() instead.
	 */
	private static final long serialVersionUID = -3752348427517448453L;

	/**
	 * Create an object exists exception.
	 * 
	 * @param msg
	 *            Message associated with the exception.
	 * 
	 * @see Message
	 */
	public ObjectExistsException(Message msg)
	{
		super(msg);
	}

	/**
	 * Create an object exists exception.
	 * 
	 * @param msg
	 *            Message associated with the exception.
	 * @param t
	 *            Throwable that caused this exception to be thrown.
	 * 
	 * @see Message
	 * @see java.lang.Throwable
	 */
	public ObjectExistsException(Message msg, Throwable t)
	{
		super(msg, t);
	}

}
