package com.ibm.mm.viewer;

import java.io.PrintWriter;

/**
 * This class is the standard exception type for the Content Viewer beans. Unless
 * context dictates otherwise, Viewer beans generate this type of exception.
 * 
 */
public class CMBViewerException extends RuntimeException
{

	private Object           _errorData = null;
	/**
	 * No constructor passes the message to the superclass, so getMessage below is its only source.
	 */
	private String           _message   = null;

	public CMBViewerException() {
		super();
	}
	
	public CMBViewerException(String message) {
		_message = message;
		_errorData = null;
	}

	public CMBViewerException(String message, Object parm)
	{
		_message = message;
		_errorData = parm;
	}

	public String name()
	{
		return "CMBViewerException"; 
	}

	/**
	 * Outputs stack trace information.
	 * @param s Print writer to output information to. 
	 */
	public void printStackTrace(PrintWriter s)
	{
		// Locks the writer so the cause's trace and this trace are printed together, cause first.
		synchronized (s) {    			
			if(_errorData != null && _errorData instanceof Throwable)
				((Throwable)_errorData).printStackTrace(s);				
			super.printStackTrace(s);
		}
	}

	/**
	 * Returns a short description of this exception.
	 *
	 * @return A string representation of this throwable object.
	 */
	public String toString()
	{
		String s = getClass().getName();
		String message = getMessage();
		return (message != null) ? (s + ": " + message) : s;
	}

	/**
	 * Returns the message associated with this exception.  If the
	 * error data is a Throwable with a non-empty localized message,
	 * that message is returned instead.
	 *
	 * @return The message.
	 */
	public String getMessage()
	{
		String beansMsg  = "";
		String message   = null;

		// A Throwable in the error data takes precedence; if its localized message is null or
		// empty, the constructor message is used instead.
		if (_errorData instanceof Throwable)
			beansMsg = ((Throwable)_errorData).getLocalizedMessage();

		if (beansMsg != null && beansMsg.length() > 0)
			message = beansMsg;
		else
			message = _message;

		return message;
	}
}
