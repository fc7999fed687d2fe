package com.ibm.mm.viewer;

import java.util.EventObject;

/**
 * CMBGenericDocHelpEvent is the object passed to the
 * <code>CMBGenericDocHelpListener</code> when help is requested.
 * <p>
 *
 */
public class CMBGenericDocHelpEvent extends EventObject {

	private static final String copyright = "Licensed Materials - Property of IBM\n"
									+ "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n"
									+ "US Government Users Restricted Rights -\n"
									+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
									+ "Contract with IBM Corporation\n";

	public CMBGenericDocHelpEvent(Object source)
	{
		// Carries only the source; EventObject rejects a null source.
		super(source);
	}
}
