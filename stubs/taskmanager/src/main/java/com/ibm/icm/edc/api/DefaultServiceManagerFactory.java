// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): it hands each call on,
// in-process, to the Task Manager service stand-in (taskmanager.TaskManagerService) at the URL it is given.
package com.ibm.icm.edc.api;

import java.util.Properties;

public class DefaultServiceManagerFactory {

	private static final DefaultServiceManagerFactory INSTANCE = new DefaultServiceManagerFactory();

	public static DefaultServiceManagerFactory getInstance() {
		return INSTANCE;
	}

	/** A service manager for the service at the "url" property, signed in as "userId" if given. */
	public ServiceManager getServiceManager(Properties properties) {
		return new ServiceManager(properties == null ? null : properties.getProperty("url"), properties == null ? null : properties.getProperty("userId"));
	}
}
