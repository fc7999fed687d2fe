// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): plain stand-in. The Task
// Manager service is a separate server that is not part of this installation, so every call reports that.
package com.ibm.icm.edc.api;

import java.util.Properties;

public class DefaultServiceManagerFactory {

	private static final DefaultServiceManagerFactory INSTANCE = new DefaultServiceManagerFactory();

	public static DefaultServiceManagerFactory getInstance() {
		return INSTANCE;
	}

	/** A service manager for the service at the "url" property (with "userId"/"password" if given). */
	public ServiceManager getServiceManager(Properties properties) {
		return new ServiceManager(properties == null ? null : properties.getProperty("url"));
	}
}
