package com.ibm.ecm.jaxrs.util;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.util.EncodingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads message resources from properties files.
 */
public class MessageResources extends org.apache.struts.util.MessageResources {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared instance for the "com.ibm.ecm.nls.ServicesMessages" properties files.
	 */
	static MessageResources globalResources;

	private ClassLoader messagesClassLoader;

	/**
	 * MessageFormat instances keyed by messageKey. A NoEncodingMessageResources wrapper shares
	 * this table and the two below with the instance it wraps.
	 */
	private Hashtable<String, MessageFormat> formats = new Hashtable<String, MessageFormat>();

	/**
	 * Locale keys whose properties files were already attempted, whether or not a file was found.
	 */
	private Hashtable<String, String> locales = new Hashtable<String, String>();

	/**
	 * Message text keyed by messageKey. Holds loaded entries and also fallback results copied
	 * under the originally requested locale.
	 */
	private Hashtable<String, String> messages = new Hashtable<String, String>();

	private String resourceConfigFile;

	/**
	 * Gets the MessageResources instance associated with the supplied
	 * <code>String</code> of configuration information. The properties files
	 * are loaded using the context classloader. If there is no context
	 * classloader then the properties files are loaded using this classes
	 * classloader.
	 * 
	 * @param messageProperties
	 *            name of the properties files to load from the classpath
	 * @return MessageResources
	 * 
	 * @see Thread#getContextClassLoader()
	 * @see java.lang.ClassLoader#getResource(String)
	 */
	public static MessageResources getMessageResources(String messageProperties) {
		return getMessageResources(messageProperties, true, null);
	}

	/**
	 * Gets the MessageResources instance for the "com.ibm.ecm.nls.ServicesMessages" properties files
	 *
	 * @see #getMessageResources(String, HttpServletRequest)
	 */
	public static MessageResources getGlobalMessageResources(HttpServletRequest request) {
		return getMessageResources("com.ibm.ecm.nls.ServicesMessages", request);
	}

	/**
	 * Synchronized so concurrent first calls create a single shared instance.
	 */
	private static synchronized MessageResources getGlobalMessageResources() {
		if (globalResources == null){
			globalResources = new MessageResources("com.ibm.ecm.nls.ServicesMessages", null);
		}
		return globalResources;
	}

	/**
	 * Gets the MessageResources instance associated with the supplied
	 * <code>String</code> of configuration information. The properties files
	 * are loaded using the supplied classloader, or the context classloader
	 * when none is supplied. If there is no context classloader then the
	 * properties files are loaded using this classes classloader.
	 * 
	 * @param messageProperties
	 *            name of the properties files to load from the classpath
	 * @param request
	 *            HttpServletRequest used to determine whether message
	 *            arguments are HTML encoded; may be null
	 * @param messagesClassLoader
	 *            classloader for the properties files; may be null
	 * @return MessageResources
	 * 
	 * @see Thread#getContextClassLoader()
	 * @see java.lang.ClassLoader#getResource(String)
	 */
	public static MessageResources getMessageResources(String messageProperties, HttpServletRequest request, ClassLoader messagesClassLoader) {
		// by default encode the arguments of a message but check if we should
		// not encode if the request header is set
		// or if the user agent set
		boolean encodeArgs = true;
		if(request != null) {
			String encodeHtml = request.getHeader("Navigator-Messages-Encode-HTML");
			if(encodeHtml == null){
				final String agent = request.getHeader("User-Agent");
				// Without the header, encoding stays on unless the User-Agent matches that exact
				// client name, compared ignoring case.
				encodeArgs = (agent == null || !agent.equalsIgnoreCase("IBM Content Navigator .NET API"));
			}else{
				// Any value other than "true", ignoring case, turns argument encoding off.
				encodeArgs = Boolean.parseBoolean(encodeHtml);
			}
		}
		return getMessageResources(messageProperties, encodeArgs, messagesClassLoader);
	}

	/**
	 * Gets the MessageResources instance associated with the supplied
	 * <code>String</code> of configuration information. The properties files
	 * are loaded using the context classloader. If there is no context
	 * classloader then the properties files are loaded using this classes
	 * classloader.
	 * 
	 * @param messageProperties
	 *            name of the properties files to load from the classpath
	 * @param request
	 *            HttpServletRequest used to determine whether message
	 *            arguments are HTML encoded; may be null
	 * @return MessageResources
	 * 
	 * @see Thread#getContextClassLoader()
	 * @see java.lang.ClassLoader#getResource(String)
	 */
	public static MessageResources getMessageResources(String messageProperties, HttpServletRequest request) {
		return getMessageResources(messageProperties, request, null);
	}

	private static MessageResources getMessageResources(String messageProperties, boolean encodeArgs, ClassLoader messagesClassLoader) {
		// A null name or the services bundle name returns the shared instance. Any other name
		// builds a new, empty instance on each call, which loads its files again on first use.
		MessageResources mr = ( (messageProperties != null && !messageProperties.equals("com.ibm.ecm.nls.ServicesMessages")) ? new MessageResources(messageProperties, messagesClassLoader) : getGlobalMessageResources() );
		// The wrapper takes references to this instance's tables, so both see the same loaded
		// messages and cached formats.
		return encodeArgs ? mr : new NoEncodingMessageResources(mr);
	}
	
	/**
	 * private constructor used to facilitate the NoEncodingMessageResources 
	 */
	private MessageResources(MessageResources messageResources){
		super(null, messageResources.resourceConfigFile);
		// References, not copies: messages loaded through either object are visible to both.
		this.formats = messageResources.formats;
		this.locales = messageResources.locales;
		this.messages = messageResources.messages;
		this.resourceConfigFile = messageResources.resourceConfigFile;
		this.messagesClassLoader = messageResources.messagesClassLoader;
	}
	
	/**
	 * Constructor for MessageResources.
	 */
	private MessageResources(String config, ClassLoader messagesClassLoader) {
		super(null, config);
		this.resourceConfigFile = config;
		this.messagesClassLoader=messagesClassLoader;
	}
	
	/**
	 * @return the resource name
	 */
	@Override
	public final String getConfig() {
		return resourceConfigFile;
	}

	/**
	 * Gets the resource property for the locale based on the passed in resource key, and returns
	 * either the resource if it exists in the resource bundle or null. Unlike
	 * the struts implementation, this method will return null if it is not
	 * found in the resource bundle instead of a string containing ???key???. The
	 * caller MUST check to determine if null was returned an handle as
	 * appropriate.
	 * 
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * 
	 * @return String - returns the resource property or null if not found
	 */
	@Override
	@SuppressSecurityTrace
	public final String getMessage(Locale locale, String key) {
		// Lookup falls back one locale segment at a time, then to the default file. For locale
		// en_US_POSIX the locale keys tried are "en_US_POSIX", "en_US", "en" and finally "".
		String localeKey = localeKey(locale);
		String originalKey = messageKey(localeKey, key);
		String messageKey = null;
		String message = null;
		int underscore = 0;
		boolean addMessage = false;

		while (true) {
			// Load the resource bundle for this localeKey (if needed)
			loadMessageResourceForLocale(localeKey);

			// Return a defined message (if any)
			messageKey = messageKey(localeKey, key);
			synchronized (messages) {
				message = messages.get(messageKey);
				if (message != null){
					// A message found through a fallback is also stored under the original key, so
					// the next request for the same locale hits on the first try.
					if (addMessage){
						messages.put(originalKey, message);
					}
					return (message);
				}
				addMessage=true;
			}

			// Strip trailing modifiers to try purer language locale
			underscore = localeKey.lastIndexOf("_");
			// No underscore left, so the default file is tried last. A null locale already starts
			// at "".
			if (underscore < 0) {
				localeKey = "";
				messageKey = messageKey(localeKey, key);
				loadMessageResourceForLocale(localeKey);
				synchronized (messages) {
					message = messages.get(messageKey);
					if (message != null){
						messages.put(originalKey, message);
						return (message);
					}
					// Misses are not cached; each later request for the same missing key repeats
					// the whole walk.
					return (null);
				}
			}
			localeKey = localeKey.substring(0, underscore);
		}

	}

	/**
	 * Gets the resource property for the locale based on the passed in resource key, optional
	 * substitution arguments, and either returns the resource if it exists in
	 * the resource bundle or null. Unlike the struts implementation, this
	 * method will return null if it is not found in the resource bundle instead
	 * of a string containing ???key???. The caller MUST check to determine if
	 * null was returned an handle as appropriate.
	 *
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * @param args
	 *            Arguments to be substituted into the message
	 * 
	 * @return String - resource property or null
	 */
	@Override
	public final String getMessage(Locale locale, String key, Object args[]) {
		return getMessage(locale,key,args,true);
	}
	
	/**
	 * Gets the resource property for the locale based on the passed in resource key, optional
	 * substitution arguments, and either returns the resource if it exists in
	 * the resource bundle or null. Unlike the struts implementation, this
	 * method will return null if it is not found in the resource bundle instead
	 * of a string containing ???key???. The caller MUST check to determine if
	 * null was returned an handle as appropriate.
	 *
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * @param args
	 *            Arguments to be substituted into the message
	 * @param escape
	 *            whether the arguments are encoded before substitution
	 * 
	 * @return String - resource property or null
	 */
	@SuppressSecurityTrace
	public final String getMessage(Locale locale, String key, Object args[], boolean escape) {

		// Cache MessageFormat instances as they are accessed
		MessageFormat format = null;
		// The cache key ignores the escape flag, so one format serves both escaped and unescaped
		// calls; only argument encoding differs.
		String messageKey = messageKey(localeKey(locale), key);
		synchronized (formats) {
			format = formats.get(messageKey);
			if (format == null) {
				String formatString = getMessage(locale, key);
				if (formatString == null) {
					return null;
				}
				// For example, "it's {0}" becomes "it''s {0}", so the apostrophe prints and {0}
				// stays a placeholder.
				format = new MessageFormat(escape(formatString));
				formats.put(messageKey, format);
			}
		}

		// In NoEncodingMessageResources encodeArgs returns the arguments unchanged, so escape has
		// no effect there.
		if(escape){
			// escape the args
			args = encodeArgs(args);
		}
		 
		// Construct and return the message
		return (format.format(args));

	}
	
	/**
	 * Encode the arguments to the passed String, so that any html
	 * characters in the text will be properly encoded.
	 * 
	 * @param args
	 *            arguments to encode
	 * @return encoded arguments
	 */
	protected Object[] encodeArgs(Object[] args){	
		
		// Works on a copy so the caller's array is left as it was. Strings and Throwable messages
		// are HTML-encoded; other argument types reach MessageFormat untouched.
		Object[] encodedArgs = args;
		if (args != null){
			encodedArgs = new Object[args.length];
			try{
				System.arraycopy(args, 0, encodedArgs, 0, args.length);			
				for(int i=0;i<encodedArgs.length;i++){
					if (encodedArgs[i] instanceof String){
						encodedArgs[i] = EncodingUtil.encodeHTML(encodedArgs[i].toString());
					}
					if (encodedArgs[i] instanceof Throwable){
						encodedArgs[i]= EncodingUtil.encodeHTML(((Throwable)encodedArgs[i]).getMessage());
					}
				}
			}catch(Exception e){
				// Any failure during encoding falls back to the original, unencoded arguments.
				encodedArgs = args;			
			}
		}
		return encodedArgs;
	}

	/**
	 * Gets the resource property for the locale based on the passed in resource key, the
	 * substitution argument, and either returns the resource if it exists in
	 * the resource bundle or null. Unlike the struts implementation, this
	 * method will return null if it is not found in the resource bundle instead
	 * of a string containing ???key???. The caller MUST check to determine if
	 * null was returned an handle as appropriate.
	 *
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * @param arg0
	 *            Substitution argument for the message
	 * 
	 * @return String - resource property or null
	 */
	@Override
	public final String getMessage(Locale locale, String key, Object arg0) {
		// These fixed-argument overloads all go through getMessage(Locale, String, Object[]),
		// which passes escape as true.
		Object args[] = new Object[1];
		args[0] = arg0;
		return (getMessage(locale, key, args));
	}

	/**
	 * Gets the resource property for the locale based on the passed in resource key, the
	 * substitution argument, and either returns the resource if it exists in
	 * the resource bundle or null. Unlike the struts implementation, this
	 * method will return null if it is not found in the resource bundle instead
	 * of a string containing ???key???. The caller MUST check to determine if
	 * null was returned an handle as appropriate.
	 *
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * @param arg0
	 *            Substitution argument for the message
	 * @param arg1
	 *            Substitution argument for the message
	 * 
	 * @return String - resource property or null
	 */
	@Override
	public final String getMessage(Locale locale, String key, Object arg0, Object arg1) {
		Object args[] = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		return (getMessage(locale, key, args));
	}

	/**
	 * Gets the resource property for the locale based on the passed in resource key, the
	 * substitution argument, and either returns the resource if it exists in
	 * the resource bundle or null. Unlike the struts implementation, this
	 * method will return null if it is not found in the resource bundle instead
	 * of a string containing ???key???. The caller MUST check to determine if
	 * null was returned an handle as appropriate.
	 *
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * @param arg0
	 *            Substitution argument for the message
	 * @param arg1
	 *            Substitution argument for the message
	 * @param arg2
	 *            Substitution argument for the message
	 * 
	 * @return String - resource property or null
	 */
	@Override
	public final String getMessage(Locale locale, String key, Object arg0, Object arg1, Object arg2) {

		Object args[] = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		return (getMessage(locale, key, args));

	}

	/**
	 * Gets the resource property for the locale based on the passed in resource key, the
	 * substitution argument, and either returns the resource if it exists in
	 * the resource bundle or null. Unlike the struts implementation, this
	 * method will return null if it is not found in the resource bundle instead
	 * of a string containing ???key???. The caller MUST check to determine if
	 * null was returned an handle as appropriate.
	 *
	 * @param locale
	 *            Locale we are looking up this data for. May be null, in which
	 *            case the default properties file is used.
	 * @param key
	 *            Lookup key for the requested string
	 * @param arg0
	 *            Substitution argument for the message
	 * @param arg1
	 *            Substitution argument for the message
	 * @param arg2
	 *            Substitution argument for the message
	 * @param arg3
	 *            Substitution argument for the message
	 * 
	 * @return String - resource property or null
	 */
	@Override
	public final String getMessage(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3) {
		Object args[] = new Object[4];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		args[3] = arg3;
		return (getMessage(locale, key, args));

	}

	/**
	 * Gets the property file as a stream using the messages classloader, or
	 * the context classloader when none was supplied. If there is no context
	 * classloader the method uses this classes classloader.
	 * 
	 * @param resourceFileName
	 *            name of the property file
	 * @return property file as an input stream
	 */
	private final InputStream getResourceAsStreamFromClassLoader(final String resourceFileName) {
		// An explicit classloader wins over the context classloader, and this class's loader is
		// the last resort.
		ClassLoader classLoader = messagesClassLoader != null ? messagesClassLoader : Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = getClass().getClassLoader();
		}
		return classLoader.getResourceAsStream(resourceFileName);
	}

	/**
	 * Load the resource bundles for the specified locale key
	 * 
	 * @param localeKey
	 *            the key for the locale to load the properties for
	 */
	private final void loadMessageResourceForLocale(String localeKey) {	
		// The lock is the locales table, which a NoEncodingMessageResources wrapper shares with the
		// instance it wraps, so both load a locale once and neither reads it half loaded.
		synchronized (locales) {
			String localeLookupKey = ( localeKey.isEmpty() ? "{default}" : localeKey );
		
			// A locale is marked before its files are read, so one with no properties file is not
			// looked for again.
			if (locales.get(localeKey) != null){
				return;
			}
		
			locales.put(localeKey, localeKey);
			
			loadMessages(resourceConfigFile, localeKey);
		 
			// For the services bundle only, the multi-tenancy file loads after the base file, so its
			// keys replace base keys with the same name.
			if( SystemProperties.singleton().multiTenancyEnabled() && resourceConfigFile.equals("com.ibm.ecm.nls.ServicesMessages")) {

				loadMessages("com.ibm.ecm.nls.ServicesMessagesMT", localeKey);
			 }
				
		
		
		}
	}
	
	private final void loadMessages(String resourceName, String localeKey){
		// Example: "com.ibm.ecm.nls.ServicesMessages" with locale key "fr_CA" becomes
		// "com/ibm/ecm/nls/ServicesMessages_fr_CA.properties". An empty locale key gives the file
		// with no suffix.
		String name = resourceName.replace('.', '/');
		if (localeKey.length() > 0) {
			name += ("_" + localeKey);
		}
		name += ".properties";

		Properties props = new Properties();
        InputStream is = getResourceAsStreamFromClassLoader(name);
		// A missing file is skipped; that locale simply contributes no messages.
		if (is != null) {
			try {
				props.load(is);
				Iterator names = props.keySet().iterator();
				while (names.hasNext()) {
					String key = (String) names.next();
					messages.put(messageKey(localeKey, key), props.getProperty(key));
				}
			} catch (IOException e) {
				// Read and close failures are rethrown unchecked.
				throw new RuntimeException(e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Construct and return a String representing a locale key formed from
	 * the locale argument.
	 * 
	 * @param locale
	 *            the locale
	 * @return locale key formed from the locale argument, or an empty string
	 *         when the locale is null
	 */
	protected final String localeKey(Locale locale) {
		// Locale.toString gives forms such as "fr_CA"; null maps to the default file.
		return (locale == null ? "" : locale.toString());
	}

	/**
	 * Construct and return a String for the hash key to use in caching
	 * messages and FormatStrings.
	 * 
	 * @param localeKey
	 *            the locale key from localeKey()
	 * @param key
	 *            the resource lookup key provided by caller
	 * @see #localeKey(Locale)
	 */
	protected final String messageKey(String localeKey, String key) {
		// Example: "fr_CA" and "title" give "fr_CA.title"; the default locale gives ".title".
		return (localeKey + "." + key);
	}

	/**
	 * Doubles single quotes so that MessageFormat treats them literally.
	 * 
	 * @param string
	 *            to be escaped
	 * @return escaped string
	 */
	protected final String escape(String string) {

		// Strings without a single quote are returned as they are, and so is null.
		if ((string == null) || (string.indexOf('\'') < 0)) {
			return (string);
		}

		int n = string.length();
		StringBuffer sb = new StringBuffer(n);
		for (int i = 0; i < n; i++) {
			char ch = string.charAt(i);
			if (ch == '\'') {
				sb.append('\'');
			}
			sb.append(ch);
		}
		return (sb.toString());
	}
	
	/**
	 * Indicates whether this <code>MessageResources</code> encodes arguments
	 * when creating messages.  
	 * 
	 * @return <code>true<code> when this <code>MessageResources</code> encodes 
	 * arguments, <code>false<code> otherwise.
	 */
	public boolean isEncodingArguments() {
		// NoEncodingMessageResources overrides this to false.
		return true;
	}

	/**
	 * Extends MessageResources not to encode the message arguments when creating a message.
	 */
	private static class NoEncodingMessageResources extends MessageResources {
		private static final long serialVersionUID = 1L;
		
		private NoEncodingMessageResources(MessageResources messageResources) {
			super(messageResources);
		}

		@Override
		protected Object[] encodeArgs(Object[] args) {
			// Arguments are passed to MessageFormat exactly as given.
			return args;
		}

		@Override
		public boolean isEncodingArguments() {
			return false;
		}
	}
}
