package com.ibm.mm.viewer;

import java.io.PrintWriter;

/**
 * An exception used by a document engine to report an error in its internal processing.
 */
public class CMBDocumentEngineException extends RuntimeException
{

	private static final String copyright = "Licensed Materials - Property of IBM\n"
									+ "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n"
									+ "US Government Users Restricted Rights -\n"
									+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
									+ "Contract with IBM Corporation\n";

	/**
	 * Exception without message. 
	 */
	public CMBDocumentEngineException()
  {
  	super();
    _message = null;
    _errorData = null;
  }	
	
	/**
	 * Just a message. 
	 *
   * @param message Message for the exception.
	 */
	public CMBDocumentEngineException(
    	String message )
  {
  	// Throwable's own detail message stays null; getMessage below returns _message instead.
  	super();
    _message = message;
    _errorData = null;
  }	
	
	/**
	 * Constructor by message and the error data; the latter may be a java.lang.Throwable object. 
	 *
   * @param message Message for the exception.
   * @param errorData Error data.
	 */
	public CMBDocumentEngineException(
    	String message, 
    	Object errorData )
  {
  	// errorData is not passed to super as the cause, so getCause() stays null. It shows only
  	// through printStackTrace(PrintWriter), toString and getErrorData.
  	super();
    _message = message;
    _errorData = errorData;
  }	
  
  //**************************************************************************************
  // Use to identify class 
  //**************************************************************************************
  static public String name()
  {
    // Fixed name, inherited unchanged by subclasses.
    return "CMBDocumentEngineException";
  }
  
  //**************************************************************************************
  // Extended printStackTrace to include information about error data
  public void printStackTrace(
  	PrintWriter writer )
  {
  	// Locking the writer keeps the two traces together when other threads print to it. Only this
  	// PrintWriter form is extended; Throwable's PrintStream forms do not pass through it.
  	synchronized(writer)
    {
	    // First try to display stackTrace for ErrorData (if present, if a Throwable)
	    if (_errorData != null && _errorData instanceof Throwable)
	      ((Throwable)_errorData).printStackTrace(writer);
	    // Now display stackTrace for this exception 
	    super.printStackTrace(writer);
	  }
  }
  
  public String toString()
  {
		String s = getClass().getName();
		String beansMsg = "";
		// errorData's localized message wins when it is non-empty. For example, _message "load
		// failed" with an IOException "disk full" gives the class name followed by ": disk full".
		if (_errorData instanceof Throwable)
      beansMsg = ((Throwable)_errorData).getLocalizedMessage();
		String message = null;
		// If errorData generate a non-null and non-empty message, use it
		// it has presedence over _message
		if (beansMsg != null && beansMsg.length()>0)
      message = beansMsg;
		else
      message = _message;
		return (message != null) ? (s + ": " + message) : s;
	}

  public String getMessage()
  {
		// Returns only _message, so it can differ from the text toString shows.
		return _message;
	}

  public Object getErrorData()
  {
		return _errorData;
	}

  /**
   * Additional error data; if it is a <code>Throwable</code>, its message and
   * stack trace are used by this exception. May be null.
   */
  private Object _errorData = null;

  /**
   * This is the specific message for this exception, if given.
   */
  private String _message = null;

}
