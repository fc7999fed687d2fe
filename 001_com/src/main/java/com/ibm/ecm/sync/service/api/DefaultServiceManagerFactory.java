package com.ibm.ecm.sync.service.api;

import java.util.Properties;

/**
 * Hands out service managers for the sync service.
 */
public class DefaultServiceManagerFactory {

	private static final DefaultServiceManagerFactory INSTANCE = new DefaultServiceManagerFactory();

	public static DefaultServiceManagerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * A service manager for the sync service at the "url" property, signed on as "userId" when
	 * given. The "log" property names the log level of the service calls.
	 */
	public ServiceManager getServiceManager(Properties properties) {
		return new ServiceManager(properties.getProperty("url"), properties.getProperty("userId"), properties.getProperty("log"));
	}
}
