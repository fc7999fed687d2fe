package com.ibm.mm.viewer;

import java.util.EventListener;

/**
 * CMBGenericDocClosedListener is implemented by classes that are interested in getting
 * notifications when a document is being <i>closed</i>.
 * <p>
 *
 */
public interface CMBGenericDocClosedListener extends EventListener {

	/**
	 * Invoked when the user has indicated they wish to close a document
	 * opened in this view.
	 *
	 * @param e The event detailing which document is being closed.
	 */
	void genericDocClosed(CMBGenericDocClosedEvent e);

}
