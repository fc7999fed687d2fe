package com.ibm.mm.viewer;

import java.util.EventListener;

/**
 * CMBGenericDocHelpListener is implemented by classes that are interested in getting
 * notifications when a document view indicates the
 * user wants Help.
 * <p>
 *
 */
public interface CMBGenericDocHelpListener extends EventListener
{
	/**
	 * Interface fields are implicitly public static final, so this constant is inherited by every
	 * implementing class.
	 */
	String copyright =
		"Licensed Materials - Property of IBM\n" +
		"\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n" +
		"US Government Users Restricted Rights -\n" +
		"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
		"Contract with IBM Corporation\n";

	/**
	 * Invoked when the user wants help for the document view.
	 *
	 * @param e The help event.
	 */
	void onHelp(CMBGenericDocHelpEvent e);
}
