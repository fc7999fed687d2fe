package com.ibm.ecm.integration.common.nls;

import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.util.Locale;

/**
 * In BasicStringProvider, overloads without a Locale use the current thread's client locale. A
 * single argument fills {0}, and an array fills {0}, {1} and so on, in order.
 */
public interface LocalizedStringProvider
{
	/**
	 * Get a localized string based on the message ID.
	 * @param id
	 * @return localized string
	 */
	public String getLocalizedString(MessageIdEnum id);

	/**
	 * Get a localized string based on the message ID and argument.
	 * @param id
	 * @param argument
	 * @return localized string
	 */
	public String getLocalizedString(MessageIdEnum id, Object argument);

	/**
	 * Get a localized string based on the message ID and argument.
	 * @param id
	 * @param argument
	 * @param locale
	 * @return localized string
	 */
	public String getLocalizedString(MessageIdEnum id, Object argument, Locale locale);

	/**
	 * Get a localized string based on the message ID and arguments.
	 * @param id
	 * @param arguments
	 * @return localized string
	 */
	public String getLocalizedString(MessageIdEnum id, Object[] arguments);

	/**
	 * Get a localized string based on the message ID and locale.
	 * @param id
	 * @param locale
	 * @return localized string
	 */
	public String getLocalizedString(MessageIdEnum id, Locale locale);

	/**
	 * Get a localized string based on the message ID, arguments, and locale.
	 * @param id
	 * @param arguments
	 * @param locale
	 * @return localized string
	 */
	public String getLocalizedString(MessageIdEnum id, Object[] arguments, Locale locale);
}
