package com.ibm.casemgmt.intgimpl.messages.cache;

import com.ibm.casemgmt.intgimpl.messages.Message;

/**
 * Base exception type for all cache-related exceptions.
 *
 */
public class CacheException extends ExtendedException 
{
	/**
	 * A fixed value keeps serialized instances compatible as long as the class shape is unchanged.
	 */
	private static final long serialVersionUID = -5907807973199637973L;

	/**
	 * Create a cache exception.
	 * 
	 * @param msg
	 *            Message associate with the exception.
	 * 
	 * @see Message
	 */
	public CacheException(Message msg)
	{
		super(msg);
	}

	/**
	 * Create a cache exception.
	 * 
	 * @param msg
	 *            Message associated with the exception.
	 * @param t
	 *            Throwable that caused this exception to be thrown.
	 * 
	 * @see Message
	 * @see java.lang.Throwable
	 */
	public CacheException(Message msg, Throwable t)
	{
		super(msg, t);
	}

	/**
	 * Create a cache exception.
	 * 
	 * @param msg
	 *            Message associated with the exception.
	 * @param t
	 *            Throwable that caused this exception to be thrown.
	 * 
	 * @see Message
	 * @see java.lang.Throwable
	 */
	public CacheException(String msg, Throwable t)
	{
		super(msg, t);
	}

	/**
	 * Create a cache exception.
	 * 
	 * @param messageStr
	 *            Message string associated with the exception.
	 * 
	 */
	public CacheException(String messageStr)
	{
		// Plain text is carried under the generic key A0006E.EXTERNAL_ERROR_MESSAGE by
		// ExtendedException.
		super(messageStr);
	}

	/**
	 * Create a cache exception.
	 * 
	 * @param cause
	 *            Throwable that caused this exception to be thrown.
	 * 
	 * @see java.lang.Throwable
	 */
	public CacheException(Throwable cause)
	{
		// The message text is cause.toString(); a null cause gives empty text.
		super(cause);
	}
}
