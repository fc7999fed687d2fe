/*
 * Keeps the client locale per thread: setters normalize the locale through LocaleMapper and store
 * it in a static ThreadLocal, and the getter reads it back or falls back to the JVM default.
 */
package com.ibm.ecm.integration.common.nls;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocaleHandlerTLS implements LocaleHandler
{
	private static Log logger_ = LogFactory.getLog(LocaleHandlerTLS.class);
	
	/**
	 * Static, so every handler on the same thread sees one value, which persists until set again
	 * or reset.
	 */
	private static ThreadLocal<Locale> clientLocale_ = new ThreadLocal<Locale>();

	public Locale getClientLocale()
	{
		Locale clientLocale = clientLocale_.get();
		
		if(null == clientLocale)
		{
			// If not set yet, fall back to the JVM locale
			clientLocale = Locale.getDefault();
			if(logger_.isDebugEnabled())
				logger_.debug("Client locale has not been set previously. Returning the JVM locale");

		}
		return clientLocale;
	}

	public void setClientLocale(HttpServletRequest request)
	{
		Locale locale = request.getLocale();
		// A missing request locale becomes the JVM default before mapping.
		if (locale == null) {
			locale = Locale.getDefault();
			if (logger_.isDebugEnabled())
				logger_.debug("Client locale missing. Defaulting to the JVM locale");
		}
		locale = LocaleMapper.getInstance().getSupportedLocale(locale);
		if (logger_.isDebugEnabled())
			logger_.debug("Client locale is set to " + locale);
		clientLocale_.set(locale);
	}

	public void setClientLocale(Locale locale)
	{
		// Unlike the request variant, a null locale goes straight to the mapper, which resolves it
		// to English or a bundle locale.
		locale = LocaleMapper.getInstance().getSupportedLocale(locale);
		if (logger_.isDebugEnabled())
			logger_.debug("Client locale is set to " + locale);
		clientLocale_.set(locale);
	}

	public void resetAllLocales()
	{
		// Clears only the calling thread's value; later reads return the JVM default.
		clientLocale_.set(null);
	}
}
