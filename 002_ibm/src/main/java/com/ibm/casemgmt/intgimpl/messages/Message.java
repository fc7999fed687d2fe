package com.ibm.casemgmt.intgimpl.messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message identified by a key such as "A0092E.UNSPECIFIED_EXCEPTION_MESSAGE" plus the arguments
 * that fill its placeholders. The part before the first dot is the message number (A0092E); its
 * last letter gives the message type (E error, W warning, I information).
 * <p>
 * Texts come from the CaseMgmtMessages resource bundle of this package: the key itself holds the
 * text pattern, key + ".explanation" and key + ".userresponse" hold the explanation and the user
 * response. A key without an entry is rendered from its own name followed by its arguments.
 */
public class Message
{
	public enum MessageType { ERROR, WARNING, INFORMATION }

	private static final String BUNDLE_NAME = "com.ibm.casemgmt.intgimpl.messages.CaseMgmtMessages";
	private static final String DEFAULT_KEY = "A0006E.EXTERNAL_ERROR_MESSAGE";
	private static final String EXPLANATION_SUFFIX = ".explanation";
	private static final String USER_RESPONSE_SUFFIX = ".userresponse";

	private String key;
	private final List<Object> arguments = new ArrayList<Object>();

	public Message(String key, Object... args)
	{
		this.key = key;
		if (args != null)
			this.arguments.addAll(Arrays.asList(args));
	}

	/**
	 * Copy constructor; a null message gives a message with the generic external error key.
	 */
	public Message(Message other)
	{
		this.key = DEFAULT_KEY;
		setMessage(other);
	}

	public void setMessage(Message other)
	{
		if (other != null)
		{
			this.key = other.key;
			this.arguments.clear();
			this.arguments.addAll(other.arguments);
		}
	}

	public void addArgument(Object arg)
	{
		arguments.add(arg);
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * @return the message number, e.g. A0092E
	 */
	public String getMessageNumber()
	{
		int dot = key.indexOf('.');
		return dot < 0 ? key : key.substring(0, dot);
	}

	public String getMessageNumber(Locale locale)
	{
		return getMessageNumber();
	}

	public String getDisplayKey()
	{
		return getMessageNumber();
	}

	public MessageType getMessageType()
	{
		String number = getMessageNumber();
		char last = number.length() == 0 ? 'I' : number.charAt(number.length() - 1);
		if (last == 'E')
			return MessageType.ERROR;
		if (last == 'W')
			return MessageType.WARNING;
		return MessageType.INFORMATION;
	}

	/**
	 * @return the unformatted text of the message in the given locale
	 */
	public String getText(Locale locale)
	{
		String text = lookup(key, locale);
		return text != null ? text : fallbackText(key, null);
	}

	public String getFormattedText(Locale locale)
	{
		String pattern = lookup(key, locale);
		if (pattern == null)
			return fallbackText(key, arguments);
		return new MessageFormat(pattern, locale != null ? locale : Locale.getDefault()).format(arguments.toArray());
	}

	/**
	 * @return the formatted text without localization (root bundle)
	 */
	public String getFormattedText()
	{
		return getFormattedText(Locale.ROOT);
	}

	public String getFormattedTextWithDisplayKey(Locale locale)
	{
		return getDisplayKey() + ": " + getFormattedText(locale);
	}

	public String getFormattedTextWithDisplayKey()
	{
		return getFormattedTextWithDisplayKey(Locale.ROOT);
	}

	public String getExplanation(Locale locale)
	{
		String text = lookup(key + EXPLANATION_SUFFIX, locale);
		return text != null ? text : "";
	}

	public String getExplanation()
	{
		return getExplanation(Locale.ROOT);
	}

	public String getUserResponse(Locale locale)
	{
		String text = lookup(key + USER_RESPONSE_SUFFIX, locale);
		return text != null ? text : "";
	}

	public String getUserResponse()
	{
		return getUserResponse(Locale.ROOT);
	}

	/**
	 * @return the unformatted text of the key in the given locale
	 */
	public static String getText(String key, Locale locale)
	{
		return new Message(key).getText(locale);
	}

	/**
	 * @return the text of the key formatted with the parameters, in the default locale
	 */
	public static String getMessageFromKey(String key, Object... params)
	{
		return new Message(key, params).getFormattedText(Locale.getDefault());
	}

	public static String getMessageFromKey(String key, Locale locale, Object[] params)
	{
		return new Message(key, params).getFormattedText(locale);
	}

	@Override
	public String toString()
	{
		return getFormattedTextWithDisplayKey();
	}

	private static String lookup(String bundleKey, Locale locale)
	{
		if (bundleKey == null)
			return null;
		try
		{
			ResourceBundle rb;
			if (locale == null || Locale.ROOT.equals(locale))
				rb = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ROOT,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
			else
				rb = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			return rb.containsKey(bundleKey) ? rb.getString(bundleKey) : null;
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}

	/**
	 * Text for a key with no bundle entry: the name part of the key, then the arguments.
	 */
	private static String fallbackText(String key, List<Object> args)
	{
		String name = String.valueOf(key);
		int dot = name.indexOf('.');
		StringBuilder sb = new StringBuilder(dot < 0 ? name : name.substring(dot + 1));
		if (args != null && !args.isEmpty())
		{
			sb.append(':');
			for (Object arg : args)
				sb.append(' ').append(arg);
		}
		return sb.toString();
	}
}
