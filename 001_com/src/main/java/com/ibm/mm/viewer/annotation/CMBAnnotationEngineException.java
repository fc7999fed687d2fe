/*
 * Checked exception for annotation engine failures that keeps its own message and an optional
 * error object instead of using Throwable's fields. toString builds the text and getMessage
 * returns that same text. printStackTrace prints a wrapped Throwable's trace before this one.
 */
package com.ibm.mm.viewer.annotation;

import java.io.PrintWriter;

public class CMBAnnotationEngineException extends Exception {
	/*************************************************************************
	 *  Instance Variables
	 *************************************************************************/
	 private Object _errorData = null;
	 /**
	  * Neither field is passed to super, so Throwable's own message and cause stay null and all
	  * text comes from toString.
	  */
	 private String _message = null;
	 /*************************************************************************
	 * Copyright statement
	 ***********************************************************************/
	    private final static String copyright =
		        "Licensed Materials - Property of IBM\n"
		            + "IBM DB2 Content Manager Enterprise Edition V8"
		            + " (program number 5724-B19)\n"
		            + "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n"
		            + "US Government Users Restricted Rights -\n"
		            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
		            + "Contract with IBM Corporation\n";

	/*************************************************************************
	 * Class Constructor default constructor
	 ************************************************************************/
	 public 	CMBAnnotationEngineException() {
		    // Both fields stay null, so toString yields just the class name.
		    super();
	 }

	/************************************************************************
	 * Class Constructor with error message
	 ***********************************************************************/
	public CMBAnnotationEngineException (String message) {
		this._message = message;
		this._errorData = null;
	}

	/************************************************************************
	 *  Class Constructor with error message and error data
	 ***********************************************************************/
	public CMBAnnotationEngineException ( String message, Object errorData) {
        // errorData may be any object; only a Throwable changes the text and the printed trace.
        this._message = message;
		this._errorData = errorData;
	}

	/*************************************************************************
	 * Output stack trace of message to the given writer
	 *************************************************************************/
	public void printStackTrace (PrintWriter pw) {
	    // Locking the writer keeps the wrapped trace and this exception's trace together when
	    // other threads print to it under the same lock.
	    synchronized (pw) {
	        
		    if((this._errorData != null) 
		    		&& (this._errorData instanceof Throwable)) {
			        ((Throwable)this._errorData).printStackTrace(pw);
		    }
		    // The first line of this trace comes from the overridden toString.
		    super.printStackTrace(pw);
	    }
	    return;
	}
	
	
	/**************************************************************************
	 *  Returns the class name followed by the message, if any
	 **************************************************************************/
	public String toString () {
	    String s = this.getClass().getName();

	    String beansMsg = "";
	    // A wrapped Throwable's localized message wins when it is non-empty; otherwise _message is
	    // used. For example, message "save failed" with errorData new IOException("disk full")
	    // gives the class name followed by ": disk full", and with errorData null it gives ": save
	    // failed".
	    if(this._errorData instanceof Throwable) {
		    beansMsg = ((Throwable) _errorData).getLocalizedMessage();
	    }

	    String message = null;        
	    if((beansMsg != null) && (beansMsg.length() > 0)) {
		    message = beansMsg;   
	    } else {             
		    message = _message;
	    }
	    return message != null ? s + ": " + message : s;
	}


	/***************************************************************************
	 *  print the message field in the exception
	 ***************************************************************************/
	public String getMessage () {
		// Delegates to toString, so getMessage includes the class name. toString never calls
		// getMessage, so there is no loop.
		return toString();
	}
}
