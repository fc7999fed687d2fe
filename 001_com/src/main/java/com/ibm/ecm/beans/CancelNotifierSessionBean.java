/*
 * Tracks, per session, which CancelListener objects belong to each request sequence id taken from
 * the Navigator-seqId header. Handlers register through addListener, sendCancel removes an id's
 * set and cancels each listener, and unregister drops the set without cancelling. Once a 101st id
 * is registered, the LRUMap evicts the least recently used one, and its listeners then get no
 * cancel from this bean.
 */
package com.ibm.ecm.beans;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.CancelListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.LRUMap;

public class CancelNotifierSessionBean {

	private static final String CANCEL_NOTIFIER_SESSION_BEAN_KEY = "NavigatorCancelNotifierSessionBean";
	
	// Keeps listeners for at most 100 sequence ids per session
	private Map<String, Set<CancelListener>> listenerMap = Collections.synchronizedMap(new LRUMap(100));
	
	private Logger.LoggingContext loggingContext;
	
	private CancelNotifierSessionBean() {
	}
	
	/**
	 * Locking the session makes a concurrent first call share one bean. The logging context is set
	 * only when the bean is created.
	 */
	public static CancelNotifierSessionBean get(HttpServletRequest request) {
		HttpSession session = request.getSession();
	
	    CancelNotifierSessionBean cnsb = null;
	    synchronized(session) {
		    cnsb = (CancelNotifierSessionBean)session.getAttribute(CANCEL_NOTIFIER_SESSION_BEAN_KEY);
			if (cnsb == null) {
			      cnsb = new CancelNotifierSessionBean();
			      session.setAttribute(CANCEL_NOTIFIER_SESSION_BEAN_KEY, cnsb);
			      cnsb.loggingContext = Logger.getLoggingContext(session);
		    }
	    }
	    return cnsb;
	}
	
	public static String getSeqId(HttpServletRequest request) {
		return request.getHeader("Navigator-seqId");
	}
	
	/**
	 * Without the header, nothing is registered and false is returned.
	 */
	public boolean addListener(HttpServletRequest request, CancelListener listener) {
		String seqId = getSeqId(request);
		boolean seqIdFound = seqId != null;
		if(seqIdFound) {
			addListener(seqId, listener);
		}
		return seqIdFound;
	}
	
	public void addListener(String seqId, CancelListener listener) {
		Set<CancelListener> listeners;
		// synchronizedMap locks on itself, so holding it makes get-then-put one step; two threads
		// with the same id share a single set.
		synchronized(listenerMap) {
			listeners = listenerMap.get(seqId);
			if(listeners == null) {
				listeners = Collections.synchronizedSet(new HashSet<CancelListener>());
				listenerMap.put(seqId, listeners);
			}
		}
		Logger.logDebug(this, "addListener", loggingContext, "Adding listener for " + seqId);
		listeners.add(listener);
	}
	
	public int sendCancel(String seqId) {
		// Removing first means a second sendCancel for the same id finds nothing and returns 0.
		Set<CancelListener> listeners = listenerMap.remove(seqId);
		int count = 0;
		if(listeners != null) {
			for(CancelListener listener : listeners) {
				listener.cancel();
				count++;
			}
		}
		Logger.logDebug(this, "sendCancel", loggingContext, "Sent cancel signal to " + count + " listener(s) for " + seqId);
		return count;
	}
	
	public void unregister(HttpServletRequest request) {
		String seqId = request.getHeader("Navigator-seqId");
		unregister(seqId);
	}
	
	/**
	 * Listeners are dropped without cancel being called. A null or unknown id does nothing.
	 */
	public void unregister(String seqId) {
		if(seqId != null && listenerMap.containsKey(seqId)) {
			Logger.logDebug(this, "unregister", loggingContext, "Unregistering listeners for " + seqId);
			listenerMap.remove(seqId);
		}
	}
}
