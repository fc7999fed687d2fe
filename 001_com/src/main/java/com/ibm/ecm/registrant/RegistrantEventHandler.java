package com.ibm.ecm.registrant;

import com.ibm.ecm.event.annotations.ObservesAsync;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ApplicationStarted;
import com.ibm.ecm.util.ApplicationStopped;

import javax.servlet.ServletContext;

/**
 * Class to handle the <code>ApplicationStarted</code> and <code>ApplicationStopped</code> events.
 */
public class RegistrantEventHandler {
	
	/**
	 * One shared LocalRegistry is obtained when the class loads.
	 */
	private static LocalRegistry reg = LocalRegistry.getInstance();
	
	/**
	 * Called when the <code>ApplicationStarted</code> event is fired.
	 * 
	 * @param servletContext
	 *            The <code>ServletContext</code>.
	 */
	public void applicationStarted(@ObservesAsync @ApplicationStarted ServletContext servletContext) {
		Logger.LoggingContext lc = Logger.getLoggingContext(servletContext);
		String methodName = "applicationStarted";
		Logger.logEntry(this, methodName, lc);
		// init must precede registration, and registration must precede discovery. An exception
		// skips the remaining steps and is logged, not rethrown.
		try {
			reg.init();
			reg.registerServer();
			reg.discoverCapabilities(true);
		} catch (Exception e) {
			Logger.logError(this, methodName, lc, e);
		}
		Logger.logExit(this, methodName, lc);
	}

	/**
	 * Called when the <code>ApplicationStopped</code> event is fired.
	 * 
	 * @param servletContext
	 *            The <code>ServletContext</code>.
	 */
	public void applicationStopped(@ObservesAsync @ApplicationStopped ServletContext servletContext) {
		Logger.LoggingContext lc = Logger.getLoggingContext(servletContext);
		String methodName = "applicationStopped";
		Logger.logEntry(this, methodName, lc);
		// Deregistration runs before close. If it throws, the error is logged and close still runs.
		try {
			reg.deregisterServer();
		} catch (Exception e) {
			Logger.logError(this, methodName, lc, e);
		}
		try {
			reg.close();
		} catch (Exception e) {
			Logger.logError(this, methodName, lc, e);
		}
		Logger.logExit(this, methodName, lc);
	}
}
