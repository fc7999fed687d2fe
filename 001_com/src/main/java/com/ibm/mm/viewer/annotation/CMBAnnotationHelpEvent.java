/*
 * Event that carries nothing but its source; handlers learn who raised it only through getSource.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

public class CMBAnnotationHelpEvent extends EventObject {
	
	private final static String copyright =
			"Licensed Materials - Property of IBM\n"
			+ "IBM DB2 Content Manager Enterprise Edition V8"
			+ " (program number 5724-B19)\n"
			+ "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n"
			+ "US Government Users Restricted Rights -\n"
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
			+ "Contract with IBM Corporation\n";

	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public CMBAnnotationHelpEvent(Object source) {
		super(source);
	}
}
