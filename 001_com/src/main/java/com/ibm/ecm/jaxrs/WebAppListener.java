package com.ibm.ecm.jaxrs;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.ibm.ecm.serviceability.Logger;

/**
 * Starts and stops the web application: notes the start time and loads the system properties
 * (system.properties files and context parameters) at start, and drops them at the end.
 */
public class WebAppListener implements ServletContextListener {

	/** When the web application was started (or this class loaded, before the start event). */
	public static String startupTime = new Date().toString();

	@Override
	public void contextInitialized(ServletContextEvent event) {
		startupTime = new Date().toString();
		try {
			SystemProperties.load(event.getServletContext());
		} catch (IOException e) {
			Logger.logError(this, "contextInitialized", "Failed to load the system properties", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		SystemProperties.destroy();
	}
}
