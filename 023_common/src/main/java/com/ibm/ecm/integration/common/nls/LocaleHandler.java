/*
 * Contract for storing a client locale, set from a request or a Locale, read back, and cleared.
 */
package com.ibm.ecm.integration.common.nls;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public interface LocaleHandler
{
	public Locale getClientLocale();
	public void setClientLocale(HttpServletRequest request);
	public void setClientLocale(Locale locale);
	public void resetAllLocales();
}
