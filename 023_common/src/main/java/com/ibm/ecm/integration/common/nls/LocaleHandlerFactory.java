/*
 * Returns a fresh LocaleHandlerTLS per call; all instances share its static per-thread locale.
 */
package com.ibm.ecm.integration.common.nls;

public class LocaleHandlerFactory
{
	public static LocaleHandler getHandler()
	{
		return new LocaleHandlerTLS();
	}
}
