package com.ibm.mm.viewer;

/**
 * Listener for CMBDocument state change events.
 *
 * @see CMBDocument
 */
public interface CMBDocStateChangedListener
{

	/**
	 * Receives the document whose state has changed.
	 */
	public void handleDocStateChangedEvent(CMBDocument doc);

}
