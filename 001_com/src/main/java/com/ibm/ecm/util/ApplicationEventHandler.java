/*
 * Sets up shared application services when the application starts and releases plugins and caches
 * when it stops. Each handler receives the servlet context through an asynchronous observer
 * parameter. Startup runs its steps in a fixed order, so once one step throws, the later ones
 * never run. Shutdown wraps each release step on its own, so a failure in one still lets the next
 * run.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.event.annotations.ObservesAsync;
import com.ibm.ecm.jaxrs.actionsconfig.ActionMappings;
import com.ibm.ecm.serviceability.AuditLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cache.CacheFactory;

import javax.servlet.ServletContext;

/**
 * Observes application start and stop events to initialize and release application resources.
 */
public class ApplicationEventHandler
{

	public void applicationStarted(
			@ObservesAsync @ApplicationStarted ServletContext servletContext
	)
	{
		final Logger.LoggingContext loggingContext = Logger.getLoggingContext(servletContext);
		try
		{

			Logger.logEntry(this, "applicationStarted", loggingContext);

			ActionMappings.getInstance(servletContext);

			OAuthClient.initialize(servletContext);

			// The temp root name is the fixed prefix ECMClient. followed by an identifier taken
			// from this servlet context.
			FileUtil.setTempRoot(this.getUniqueWebappContext(servletContext), true);

			J2EEServerUtil.initialize(servletContext);

			// the audit settings (system properties audit.*)
			AuditLogger.initialize();

			Logger.logExit(this, "applicationStarted", loggingContext);

		}
		catch (final RuntimeException e)
		{

			Logger.logError(this, "applicationStarted", loggingContext, e);
			// The exception is logged here and then rethrown, so the start event still ends in
			// failure.
			throw e;

		}

	}

	public void applicationStopped(
			@ObservesAsync @ApplicationStopped ServletContext servletContext
	)
	{
		final Logger.LoggingContext loggingContext = Logger.getLoggingContext(servletContext);
		Logger.logEntry(this, "applicationStopped", loggingContext);

		// drop plugins
		tryRunning(() -> PluginUtil.dropPlugins(null), loggingContext);
		// release cache objects
		tryRunning(CacheFactory::destroy, loggingContext);

		Logger.logExit(this, "applicationStopped", loggingContext);
	}

	private void tryRunning(
			final Runnable code, final Logger.LoggingContext loggingContext
	)

	{
		try
		{
			// Any exception from the step is logged and swallowed, so applicationStopped always
			// goes on to its next step and logs its exit.
			code.run();
		}
		catch (final Exception e)
		{
			Logger.logError(this, "tryRunning", loggingContext, e);
		}
	}

	private String getUniqueWebappContext(
			final ServletContext servletContext
	)
	{
		return "ECMClient." + Util.getUniqueIdentifier(servletContext, true);
	}

}
