/*
 * Exception type whose constructors each pass the cause, message, message key and parameters, in
 * whatever mix a constructor takes, unchanged to BaseException.
 */
package com.ibm.ecm.util.p8;

import com.ibm.ecm.util.BaseException;

public class P8Exception extends BaseException
{
	public P8Exception(Throwable cause, String messageKey)
	{
		super(cause, messageKey);
	}
	
	public P8Exception(String message, String messageKey)
	{
		super(message, messageKey);
	}

	public P8Exception(String message, Throwable cause, String messageKey)
	{
		super(message, cause, messageKey);
	}
	
	public P8Exception(Throwable cause, String message, String messageKey, Object[] parameters)
	{
		super(cause, message, messageKey, parameters);
	}
	
	public P8Exception(String messageKey, Object[] parameters)
	{
		super(messageKey, parameters);
	}

	public P8Exception(String messageKey)
	{
		super(messageKey);
	}

}
