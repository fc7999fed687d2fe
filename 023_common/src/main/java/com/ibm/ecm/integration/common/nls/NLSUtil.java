package com.ibm.ecm.integration.common.nls;

import com.ibm.ecm.integration.common.logging.Logger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * NLSUtil convenience class for retrieving resource messages.
 */
public class NLSUtil
{
	private static Logger logger_ = new Logger(NLSUtil.class);
	/**
	 * Created once when the class loads; since LocaleHandlerTLS keeps its state in a static
	 * ThreadLocal, this still returns the calling thread's locale.
	 */
	private static LocaleHandler localeHandler_ = LocaleHandlerFactory.getHandler();

	/** Default resource bundle name. */
	private static final String DEFAULT_BUNDLE = "com.ibm.ecm.common.nls.messages.ecmcommon";
	
	/** Log detail message resource bundle name*/
	public static final String BUNDLE_LOG_DETAIL_MESSAGES = "com.ibm.ecm.common.nls.messages.logDetailMessages";

	// Set the default resourceBundle to the ECM bundle
	private static String resourceBundle = DEFAULT_BUNDLE;

	/**
	 * Convenience routine which gets message for specified message key using the resource bundle (see getResourceBundle())
	 * for the current client locale.
	 * 
	 * @param messageKey
	 *            for resource bundle (see getResourceBundle())
	 * 
	 * @return message as a string. @see getMessage
	 */
	public static String getMessage(int messageKey)
	{
		// Uses the settable resourceBundle and the current thread's client locale, which is the
		// JVM default locale when none was set.
		return getMessage(localeHandler_.getClientLocale(), resourceBundle, messageKey);
	}
	
	/**
	 * Convenience routine which gets message for specified message key using the specified resource bundle
	 * for the current client locale.
	 * 
	 * @param bundleName
	 *            resource bundle name
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string
	 */
	public static String getMessage(String bundleName, int messageKey)
	{
		return getMessage(localeHandler_.getClientLocale(), bundleName, messageKey);
	}

	/**
	 * Convenience routine which gets message for specified message key using the resource bundle (see getResourceBundle())
	 * for the specified locale.
	 * 
	 * @param locale
	 *            for which message is obtained
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string.
	 */
	public static String getMessage(Locale locale, int messageKey)
	{
		return getMessage(locale, resourceBundle, messageKey);
	}
	
	/**
	 * Convenience routine which gets message for specified message key using the specified resource bundle for the
	 * specified locale.
	 * 
	 * @param locale
	 *            for which message is obtained
	 *            
	 * @param bundleName
	 *            resource bundle name
	 * 
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string
	 */
	public static String getMessage(Locale locale, String bundleName, int messageKey)
	{
		// For example, key 1234 is looked up as the bundle key "1234".
		String messageKeyString = Integer.toString(messageKey);
		
		return getMessage(locale, bundleName, messageKeyString);	
	}
	
	/**
	 * Convenience routine which gets message for specified message key using the specified resource bundle for the
	 * specified locale.
	 * 
	 * @param locale
	 *            for which message is obtained
	 * 
	 * @param bundleName
	 *            resource bundle name
	 * 
	 * @param messageKeyString
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string
	 */
	public static String getMessage(Locale locale, String bundleName, String messageKeyString )
	{
		String result = null;
		
		try
		{
			ResourceBundle bundle;
			
			// A null locale or bundle name falls back to the client locale or DEFAULT_BUNDLE
			// instead of failing.
			if(null == locale)
			{
				LocaleHandler localeHandler = LocaleHandlerFactory.getHandler();
				locale = localeHandler.getClientLocale();
			}
			
			if(null == bundleName)
			{
				bundleName = DEFAULT_BUNDLE;
			}
			
			// For details on how the locale is resolved refer to the ResourceBundle class documentation
			bundle = ResourceBundle.getBundle( bundleName, locale );
			
			if(logger_.isDebugEnabled()){
			    logger_.debug("NLSUtil::getMessage", "Locale - " + locale + ", Display Name - " + locale.getDisplayName() + ", Language - " + locale.getLanguage());
			}
			
			if(logger_.isDebugEnabled()){
			    logger_.debug("NLSUtil::getMessage", "Locale from bundle - " + bundle.getLocale() + ", Display Name - " + bundle.getLocale().getDisplayName() + ", Language - " + bundle.getLocale().getLanguage());
			}

			// A missing bundle and a missing key both land in the catch below. The text is
			// returned as is, without MessageFormat, so quotes and braces stay literal.
			result = bundle.getString( messageKeyString );
		}
		catch ( MissingResourceException e )
		{
			// For example, a missing key 42 returns ???42???; the capacity is the key length plus
			// the six marker characters.
			result = new StringBuffer( messageKeyString.length() + 6 ).append( "???" ).append( messageKeyString ).append( "???" ).toString();

		}
		
		return result; 
	}

	/**
	 * Convenience routine which gets message for specified message key using the default resource bundle
	 * for the current client locale. The message is formatted with the specified additional
	 * inserts. The message text was originally written as a MessageFormat string. Refer to the API docs on MessageFormat for syntax.
	 * 
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string. @see getMessage
	 */
	public static String getMessage(int messageKey, String[] parameters)
	{
		// Uses DEFAULT_BUNDLE, not the settable resourceBundle used by getMessage(int).
		return getMessage(localeHandler_.getClientLocale(), DEFAULT_BUNDLE, messageKey, parameters);
	}
	
	/**
	 * Convenience routine which gets message for specified message key using the specified resource bundle
	 * for the current client locale. The message is formatted with the specified additional
	 * inserts. The message text was originally written as a MessageFormat string. Refer to the API docs on MessageFormat for syntax.
	 * 
	 * @param bundleName
	 *            resource bundle name
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string
	 */
	public static String getMessage(String bundleName, int messageKey, String[] parameters)
	{
		return getMessage(localeHandler_.getClientLocale(), bundleName, messageKey, parameters);
	}

	/**
	 * Convenience routine which gets message for specified message key using the default resource bundle
	 * for the specified locale. The message is formatted with the specified additional inserts. The message text was originally
	 * written as a MessageFormat string. Refer to the API docs on MessageFormat for syntax.
	 * 
	 * @param locale
	 *            for which message is obtained
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string
	 */
	public static String getMessage(Locale locale, int messageKey, String[] parameters)
	{
		// Also uses DEFAULT_BUNDLE, regardless of setResourceBundle.
		return getMessage(locale, DEFAULT_BUNDLE, messageKey, parameters);
	}
	
	/**
	 * Convenience routine which gets message for specified message key using the specified resource bundle
	 * for the specified locale. The message is formatted with the specified additional
	 * inserts. The message text was originally written as a MessageFormat string. Refer to the API docs on MessageFormat for syntax.
	 * 
	 * @param locale
	 *            for which message is obtained
	 * @param bundleName
	 *            resource bundle name
	 * @param messageKey
	 *            for resource bundle (see resourceBundle)
	 * @return message as a string
	 */
	public static String getMessage(Locale locale, String bundleName, int messageKey, String[] parameters)
	{
		String messageKeyString = Integer.toString(messageKey);
		
		return getMessage(locale, bundleName, messageKeyString, parameters);	
	}
	
	/**
	 * Convenience routine which gets message for specified message key using the specified resource bundle for the
	 * specified locale. The message is formatted with the specified additional inserts. The message text was originally
	 * written as a MessageFormat string. Refer to the API docs on MessageFormat for syntax.
	 * 
	 * @param locale
	 *            for which message is obtained
	 * 
	 * @param bundleName
	 *            resource bundle name
	 * 
	 * @param messageKeyString
	 *            for resource bundle (see resourceBundle)
	 * 
	 * @return message as a string
	 */
	public static String getMessage(Locale locale, String bundleName, String messageKeyString, String[] parameters )
	{
		String result = null;
		
		try
		{
			ResourceBundle bundle;
			
			// Same null fallbacks as the variant without parameters.
			if(null == locale)
			{
				LocaleHandler localeHandler = LocaleHandlerFactory.getHandler();
				locale = localeHandler.getClientLocale();
			}
			
			if(null == bundleName)
			{
				bundleName = DEFAULT_BUNDLE;
			}
			
			// For details on how the locale is resolved refer to the ResourceBundle class documentation
			bundle = ResourceBundle.getBundle( bundleName, locale );
			
			if(logger_.isDebugEnabled()){
			    logger_.debug("NLSUtil::getMessage", "Locale - " + locale + ", Display Name - " + locale.getDisplayName() + ", Language - " + locale.getLanguage());
			}

			if(logger_.isDebugEnabled()){
			    logger_.debug("NLSUtil::getMessage", "Locale from bundle - " + bundle.getLocale() + ", Display Name - " + bundle.getLocale().getDisplayName() + ", Language - " + bundle.getLocale().getLanguage());
			}

			// The String[] is cast to Object[] so that its elements fill {0}, {1} and so on one by
			// one; for example, pattern "{1} of {0}" with ["a","b"] gives "b of a".
			result = MessageFormat.format( bundle.getString( messageKeyString ),  (Object[]) parameters );
		}
		catch ( MissingResourceException e )
		{
			// No exception leaves this catch: every path ends with the string built below, made
			// from the fallback message or the ??? marker plus the parameters.
			String useMessage = null;
			
			// Only try to look up the message in the base bundle(s) if it is not the log detail messages
			if(0 != bundleName.compareTo(BUNDLE_LOG_DETAIL_MESSAGES)) {
                
                // For the log detail bundle, nothing is logged and no fallback is tried; the
                // result is the ??? form with the parameters.
                if(logger_.isErrorEnabled())
                {
                    logger_.error("NLSUtil", 
                            new StringBuilder().append("getMessage(Locale='").append(locale).append("',")
                            .append("bundleName='").append(bundleName).append("',")
                            .append("messageKeyString='").append(messageKeyString).append("',")
                            .append("String[] inserts): MISSING RESOURCE: Message ID '").append(messageKeyString)
                            .append("' not found.  The actual problem is not the missing message.  ")
                            .append("Lookup the message by ID in online documentation for message details for your actual problem.  ")
                            .append("Regarding the missing message: ")
                            .append("If all errors report no message found rather than the actual error text, then either ")
                            .append("(1) the locale ('").append(locale.toString()).append("') of the client application is not supported or ")
                            .append("(2) the services application is not installed or configured correctly because the message files for bundle '")
                            .append(bundleName).append("' are not found.  ")
                            .append("For (1), verify that the client application local '").append(locale.toString()).append("' is supported.  ")
                            .append("For (2), an administrator must verify that IBM Content Manager Services for Lotus Quickr is installed and configured correctly.  ")
                            .append("The message files are either missing or the classpath is not set to locate the files.  ")
                            .append("However, if only this message is missing, then ")
                            .append("(3) the problem of the missing message is an internal error in IBM Content Manager Services for Lotus Quickr.  ")
                            .append("This individual message is missing in the particular locale '").append(locale).append("' or missing from all locales for bundle '")
                            .append(bundleName).append("'.").toString());
                }
	
                
                // We did not find the message, so it is probably missing in the specified bundle.  Unless this already is
                // the lookup of message 1 in the base bundle, format the "missing message" message 1 from the base bundle
                // with the inserts [missing message ID, bundle, locale].
                if(DEFAULT_BUNDLE.compareTo(bundleName) != 0 || messageKeyString.compareTo( String.valueOf( 1 ) ) != 0) {
                    // Message 1 of DEFAULT_BUNDLE is the missing-message text, formatted with the
                    // missing key, the bundle and the locale. The guard above stops the lookup of
                    // message 1 itself from recursing back into this branch.
                    try
                    {
                        // We didn't find the message in the specified bundle, so try again in the base bundle
                        useMessage = getMessage( locale, DEFAULT_BUNDLE, 1, new String[]{ messageKeyString, bundleName, locale.toString() } );
                    }
                    catch ( MissingResourceException e2 )
                    {
                        // We did not find the message in the DEFAULT_BUNDLE, which probably means the locale is not supported
                        if(logger_.isErrorEnabled())
                        {
                            logger_.error("NLSUtil", 
                                    new StringBuilder().append("getMessage(Locale='").append(locale).append("',")
                                    .append("bundleName='").append(bundleName).append("',")
                                    .append("messageKeyString='").append(messageKeyString).append("',")
                                    .append("String[] inserts): FAILED TO FIND BUNDLE '")
                                    .append(DEFAULT_BUNDLE).append("' in Locale '").append(locale.toString()).append("'").toString());
                        }
                    }
                    
                    
                    // When message 1 is missing, the recursive call returns a ??? string instead
                    // of throwing, hence the prefix check. The retry uses English, but the inserts
                    // still report the original locale.
                    if(useMessage == null || useMessage.startsWith("???") )
                    {
                        try
                        {
                            // Still not found, so try the base bundle in English
                            useMessage = getMessage( Locale.ENGLISH, DEFAULT_BUNDLE, 1, new String[]{ messageKeyString, bundleName, locale.toString() } );
                        }
                        catch ( MissingResourceException e2 )
                        {
                            // We did not find the message in the DEFAULT_BUNDLE in English either
                            if(logger_.isErrorEnabled())
                            {
                                logger_.error("NLSUtil", 
                                        new StringBuilder().append("getMessage(Locale='").append(locale).append("',")
                                        .append("bundleName='").append(bundleName).append("',")
                                        .append("messageKeyString='").append(messageKeyString).append("',")
                                        .append("String[] inserts): FAILED TO FIND BUNDLE '")
                                        .append(DEFAULT_BUNDLE).append("' in Locale '").append(Locale.ENGLISH).append("'").toString());
                            }
                        }
                    }
                }
			}

			// Build the final result with and without the found useMessage or an original missing resource message id
			StringBuffer msg = new StringBuffer();	
			// For example, a missing key 500 with parameters ["x","y"] and no fallback gives "???
			// 500 ???, [0] = x, [1] = y". The startsWith("???") checks match both this form and
			// the ???500??? form.
			if(useMessage == null || useMessage.startsWith("???"))
			{
				msg.append("??? ").append(messageKeyString).append(" ???");
			}
			else
			{
				msg.append(useMessage);
			}
			
			// Every insert is appended after the message, so the values stay visible even when the
			// fallback text does not use them.
			for(int i = 0; i < parameters.length; i++)
			{
				msg.append(", [").append(i).append("] = ").append(parameters[i]);
			}
			
			result = msg.toString();
		}
		
		return result; 
	}

	/**
	 * This is the bundle used by the overloads that take neither a bundle name nor parameters.
	 */
	public static String getResourceBundle()
	{
		return resourceBundle;
	}
	
	/**
	 * Changes the bundle for every caller in the JVM that uses those overloads; the overloads that
	 * take a String[] but no bundle name keep using DEFAULT_BUNDLE.
	 */
	public static void setResourceBundle(String resourceBundle)
	{
		NLSUtil.resourceBundle = resourceBundle;
	}
}
