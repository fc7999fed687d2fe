package com.ibm.ecm.jaxrs;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.ibm.ecm.event.EventManager;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ApplicationStarted;
import com.ibm.ecm.util.ApplicationStopped;
import com.ibm.ecm.util.viewer.OutsideInDeployer;

/**
 * Starts and stops the web application: notes the start time, loads the system properties
 * (system.properties files and context parameters), unpacks the document export engine (WEB-INF/OI.zip),
 * registers the event handlers and tells them the
 * application started; at the end tells them it stops and drops the system properties.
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
		try {
			OutsideInDeployer.initialize(event.getServletContext());
		} catch (IOException e) {
			Logger.logError(this, "contextInitialized", "Failed to unpack the document export engine", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		EventHandlerRegistry.registerHandlers(event.getServletContext());
		EventManager.deliverMessage(event.getServletContext(), new ApplicationStarted() {
			public Class<? extends Annotation> annotationType() {
				return ApplicationStarted.class;
			}
		});
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		EventManager.deliverMessage(event.getServletContext(), new ApplicationStopped() {
			public Class<? extends Annotation> annotationType() {
				return ApplicationStopped.class;
			}
		});
		SystemProperties.destroy();
	}
}
