package com.ibm.ecm.integration.common.nls;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.util.Locale;

/**
 * This class provides a shorthand notation for localized strings.
 * 
 * Calls are forwarded to a localized messages provider.
 */
public class NLSStrings
{
	/**
	 * One provider is shared by all callers; it has no instance fields, and its bundle cache is a
	 * static synchronized map.
	 */
	private static LocalizedStringProvider provider = new BasicStringProvider();

	/**
	 * Shorthand for getting a localized message.
	 * @param id
	 * @return
	 */
	public static String getLocalizedString(MessageIdEnum id)
	{
		return provider.getLocalizedString(id);
	}

	/**
	 * Shorthand for getting a localized message in a given locale.
	 * @param id
	 * @param locale
	 * @return
	 */
	public static String getLocalizedString(MessageIdEnum id, Locale locale) 
	{
		return provider.getLocalizedString(id, locale);
	}

	/**
	 * Shorthand for getting a localized message including a 2nd string as a msg parameter.
	 * @param id
	 * @param argument
	 * @return
	 */
	public static String getLocalizedString(MessageIdEnum id, Object argument) 
	{
		// A String[] passed here selects the Object[] overload, not this one, so each element
		// fills its own placeholder.
		return provider.getLocalizedString(id, argument);
	}

	/**
	 * Shorthand for getting a localized message including a 2nd string as a msg parameter in a specific locale.
	 * @param id
	 * @param argument
	 * @param locale
	 * @return
	 */
	public static String getLocalizedString(MessageIdEnum id, Object argument, Locale locale) 
	{
		return provider.getLocalizedString(id, argument, locale);
	}

	/**
	 * Shorthand for getting a localized message including a array of strings as message parameters.
	 * @param id
	 * @param arguments
	 * @return
	 */
	public static String getLocalizedString(MessageIdEnum id, Object[] arguments) 
	{
		return provider.getLocalizedString(id, arguments);
	}

	/**
	 * Shorthand for getting a localized message including a array of strings as message parameters in a specific locale.
	 * @param id
	 * @param arguments
	 * @param locale
	 * @return
	 */
	public static String getLocalizedString(MessageIdEnum id, Object[] arguments, Locale locale) 
	{
		return provider.getLocalizedString(id, arguments, locale);
	}

}
