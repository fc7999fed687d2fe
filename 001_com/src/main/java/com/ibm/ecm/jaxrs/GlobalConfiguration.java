package com.ibm.ecm.jaxrs;

import java.nio.file.Paths;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.crypto.CryptoHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

/**
 * State shared by all requests of the front controller: the request numbers, the one-time
 * initialization of the configuration, of the cipher and of logging, and the plug-in
 * initialization.
 */
public class GlobalConfiguration {

	private static final GlobalConfiguration instance = new GlobalConfiguration();

	/** The last request number given out. */
	private long requestCounter = 0;

	/** The request number of the request the current thread serves. */
	private final ThreadLocal<Long> localRequestNumber = new ThreadLocal<Long>();

	private volatile boolean configInitialized = false;

	/** The logging settings read from the configuration, applied to each request. */
	private volatile int logLevel = 1;
	private String logIncludes = null;
	private String logExcludes = null;
	private String logUsers = null;
	private String logHosts = null;

	private GlobalConfiguration() {
	}

	public static GlobalConfiguration getInstance() {
		return instance;
	}

	/**
	 * Gives the next request number and binds it to the current thread.
	 */
	public long getNextRequestNumber() {
		long number;
		synchronized (this) {
			number = ++requestCounter;
		}
		localRequestNumber.set(Long.valueOf(number));
		return number;
	}

	/**
	 * The request number bound to the current thread, or -1 when it has none.
	 */
	public long getRequestNumber() {
		Long number = localRequestNumber.get();
		return number == null ? -1 : number.longValue();
	}

	/**
	 * Sets the logging level applied to the following requests.
	 */
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Prepares a request: initializes the configuration and the logging settings on the first
	 * request, applies the logging settings, and initializes the plug-ins when they need it.
	 */
	public void process(ServletContext servletContext, ServletConfig servletConfig, HttpServletRequest request) throws ServletException {
		final String methodName = "process"; //$NON-NLS-1$
		// classes loaded by name (actions, plug-ins) come from the web application
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		initialize(servletContext, servletConfig, request);

		Logger.setLogLevel(logLevel);
		Logger.setLogIncludes(request, logIncludes);
		Logger.setLogExcludes(request, logExcludes);
		Logger.setLogUserIds(request, logUsers);
		Logger.setLogHostNames(request, logHosts);

		try {
			if (PluginUtil.isPluginInitializationNeeded())
				PluginUtil.initializePlugins(request);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		}
	}

	private synchronized void initialize(ServletContext servletContext, ServletConfig servletConfig, HttpServletRequest request) throws ServletException {
		if (configInitialized)
			return;

		GlobalConfigHelper.initialize(servletContext, servletConfig, request);

		try {
			SettingsConfig settingsConfig = Config.getSettingsConfig("navigator"); //$NON-NLS-1$
			if (settingsConfig != null) {
				logLevel = settingsConfig.getLoggingLevel();
				logIncludes = emptyToNull(settingsConfig.getLoggingClassIncludes());
				logExcludes = emptyToNull(settingsConfig.getLoggingClassExcludes());
				logUsers = emptyToNull(settingsConfig.getLoggingDebugUsers());
				logHosts = emptyToNull(settingsConfig.getLoggingDebugHosts());
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		configInitialized = true;

		// the key material lives under the crypto base path (system properties), unless the
		// settings name another one
		String cryptoBasePath = SystemProperties.singleton().cryptoBasePath();
		CryptoHelper.initialize(cryptoBasePath == null || cryptoBasePath.isEmpty() ? null : Paths.get(cryptoBasePath));

		Logger.setLogLevel(logLevel);
		Logger.logInfo(this, "initialize", request, "Server: " + servletContext.getServerInfo() + ", servlet API " + servletContext.getMajorVersion() + "." + servletContext.getMinorVersion()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String emptyToNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}
}
