package com.ibm.mm.viewer;

import java.util.EventObject;

/**
 * CMBGenericDocClosedEvent is the object that indicates
 * that the <code>CMBGenericDocClosedListener</code> is being notified of a
 * closing <code>CMBDocument</code> event.
 * <p>
 *
 */
public class CMBGenericDocClosedEvent extends EventObject {

	private static final String copyright = "Licensed Materials - Property of IBM\n"
									+ "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n"
									+ "US Government Users Restricted Rights -\n"
									+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
									+ "Contract with IBM Corporation\n";

	private CMBDocument document;

	/*
	 * Creates a new event for the closing document.
	 * @param source Object that originated the doc closing.
	 * @param doc Document to close.
	 */
  public CMBGenericDocClosedEvent(Object source, CMBDocument doc ) 
  {
  	// EventObject throws IllegalArgumentException for a null source.
  	super(source);
		// doc is not checked and may be null.
		this.document = doc;
  }

	/*
	 * Returns the document to be closed.
	 * @return Returns the document to be closed.
	 */
  public CMBDocument getDocument() 
  {
		return document;
  }

}
