/*
 * JAX-RS application that registers APIActions as its only resource class and, when Jersey's
 * servlet WebComponent class is present, filters one warning out of that class's logger.
 */
package com.ibm.ecm.jaxrs;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ws.rs.core.Application;

public class RestAPIApplication extends Application {
	
	static {
		try {
			Logger jerseyLogger = Logger.getLogger(Class.forName("com.sun.jersey.spi.container.servlet.WebComponent").getName());
			jerseyLogger.setFilter(new Filter() {
				@Override
				public boolean isLoggable(LogRecord record) {
					boolean isLoggable = true;
					// Drops only records whose message mentions @FormParam resource methods;
					// without that Jersey class, the exception is swallowed and logging is
					// unchanged.
					if (record.getMessage().contains("Only resource methods using @FormParam")) {
						isLoggable = false;
					}
					return isLoggable;
				}
			});
		} catch (ClassNotFoundException e) {
			// ignore
		}
	}

	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> classes = null;
		classes = new HashSet<Class<?>>();
		classes.add(APIActions.class);
		return classes;
	}
}
