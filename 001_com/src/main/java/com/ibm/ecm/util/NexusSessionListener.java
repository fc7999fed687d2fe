package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listener for HTTP session events
 * 
 */
public class NexusSessionListener implements HttpSessionListener {
	/**
	 * Session created event listener
	 * 
	 * @param se
	 *            the session event
	 */
	public void sessionCreated(HttpSessionEvent se) {
		String methodName = "sessionCreated";

		// get the session
		HttpSession session = se.getSession();

		// debug level logging only
		Logger.logDebug( this, methodName, session,
				" Session created: " + session.getId() //$NON-NLS-1$
						+ " MaxInactiveInterval=" //$NON-NLS-1$
						+ session.getMaxInactiveInterval()
						+ " session.isNew=" //$NON-NLS-1$
						+ session.isNew() );
	}

	/**
	 * Session destroyed event listener
	 * 
	 * @param se
	 *            the session event
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
		String methodName = "sessionDestroyed";

		// get the session
		HttpSession session = se.getSession();
		
		// The container calls this before the session is invalidated, so its id and timeout can
		// still be read for the log after Util has handled the event.
		Util.sessionDestroyed(se);

		Logger.logInfo( this, methodName, session,
				" Session destroyed: " + session.getId() //$NON-NLS-1$
						+ " MaxInactiveInterval=" //$NON-NLS-1$
						+ session.getMaxInactiveInterval() );
	}

	/**
	 * HTTP session value bound listener
	 * 
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		String methodName = "valueBound";

		// get the session
		HttpSession session = event.getSession();
		Logger.logInfo( this, "valueBound", session, "session value bound" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * HTTP session value unbound listener
	 * 
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		String methodName = "valueUnbound";

		// get the session
		HttpSession session = event.getSession();
		// Util receives the unbound event first, then the unbind is logged.
		Util.valueUnbound(event);
		Logger.logInfo( this, "valueUnbound", session, "session value unbound" ); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
