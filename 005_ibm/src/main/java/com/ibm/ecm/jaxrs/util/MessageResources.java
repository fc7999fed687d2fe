package com.ibm.ecm.jaxrs.util;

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
 * This is a class that can be used to load message resources from properties
 * files. Message arguments are encoded to HTML unless encoding is turned off.
 */
public class MessageResources extends org.apache.struts.util.MessageResources {

    private static final long serialVersionUID = 1L;

    /**
     * The base name becomes a resource path by turning dots into slashes, giving
     * com/ibm/ecm/nls/ServicesMessages.properties and its locale variants.
     */
    private static final String GLOBAL_RESOURCES = "com.ibm.ecm.nls.ServicesMessages";

    /**
     * The set of previously created <code>MessageFormat</code> objects, keyed
     * by the key returned by <code>messageKey</code>
     */
    private Hashtable<String, MessageFormat> formats = new Hashtable<String, MessageFormat>();

    /**
     * Indicates message resources that have been loaded.
     */
    private Hashtable<String, String> locales = new Hashtable<String, String>();

    /**
     * The cache of messages we have accumulated over time, keyed by the value
     * returned from <code>messageKey()</code>.
     */
    private Hashtable<String, String> messages = new Hashtable<String, String>();

    /**
     * The configuration parameter used to initialize this MessageResources
     * instance.
     */
    private String resourceConfigFile;

    /**
     * The class loader to use for loading messages resources.
     */
    private ClassLoader messagesClassLoader;

    /**
     * Created lazily, and only under the class lock taken by getGlobalMessageResources().
     */
    private static MessageResources globalResources;

    /**
     * Retrieve and return a <code>MessageResources</code> instance for the
     * specified properties resource. Message arguments are encoded to HTML.
     * 
     * @param messageProperties
     *            The properties name for which configuration information is
     *            returned. If this value is null, the global message resources
     *            are returned.
     */
    public static MessageResources getMessageResources(String messageProperties) {
        return getMessageResources(messageProperties, true, null);
    }

    /**
     * Return the global message resources instance.
     * 
     * @param request
     *            The request. The messages are not encoded if the caller is
     *            IBM Content Navigator .NET API.
     */
    public static MessageResources getGlobalMessageResources(HttpServletRequest request) {
        return getMessageResources(GLOBAL_RESOURCES, request);
    }
    
    /**
     * Return the global message resources instance.
     */
    private static synchronized MessageResources getGlobalMessageResources() {
        // The class-level lock makes concurrent first calls share one instance and one set of
        // caches.
        if (globalResources == null) {
            globalResources = new MessageResources(GLOBAL_RESOURCES, null);
        }
        return globalResources;
    }

    /**
     * Return the message resources instance for the specified properties.
     * 
     * @param messageProperties
     *            The properties name for which configuration information is
     *            returned. If this value is null, the global message resources
     *            are returned.
     * @param request
     *            The request. The messages are not encoded if the caller is
     *            IBM Content Navigator .NET API. The caller can also set a
     *            special header to control this.
     * @param messagesClassLoader
     *            the class loader that can load the message resources
     */
    public static MessageResources getMessageResources(String messageProperties,
            HttpServletRequest request, ClassLoader messagesClassLoader) {
        boolean encodeArgs = true; // default
        if (request != null) {
            // encoding on by default
            String encodeHtml = request.getHeader("Navigator-Messages-Encode-HTML");
            if (encodeHtml == null) { // If not set on request
                // Look if the user agent is .net API
                String agent = request.getHeader("User-Agent");
                // The User-Agent is consulted only when the encoding header is absent; the header
                // always wins.
                if (agent != null && agent.equalsIgnoreCase("IBM Content Navigator .NET API"))
                    encodeArgs = false;
            }
            else {
                // Boolean.parseBoolean treats any value other than "true", in any case, as false,
                // so an empty or misspelled header turns encoding off.
                encodeArgs = Boolean.parseBoolean(encodeHtml);
            }
        }
        return getMessageResources(messageProperties, encodeArgs, messagesClassLoader);
    }

    /**
     * Return the message resources instance for the specified properties.
     * 
     * @param messageProperties
     *            The properties name for which configuration information is
     *            returned. If this value is null, the global message resources
     *            are returned.
     * @param request
     *            The request. The messages are not encoded if the caller is
     *            IBM Content Navigator .NET API. The caller can also set a
     *            special header to control this.
     */
    public static MessageResources getMessageResources(String messageProperties,
            HttpServletRequest request) {
        return getMessageResources(messageProperties, request, null);
    }

    /**
     * Return the message resources instance for the specified properties.
     * 
     * @param messageProperties
     *            The properties name for which configuration information is
     *            returned. If this value is null, the global message resources
     *            are returned.
     * @param encodeArgs
     *            true to encode message arguments to HTML
     * @param messagesClassLoader
     *            the class loader that can load the message resources
     */
    private static MessageResources getMessageResources(String messageProperties, boolean encodeArgs,
            ClassLoader messagesClassLoader) {
        // Only the global resources are shared. Any other name builds a fresh instance with empty
        // caches on every call, so its properties files are read again each time.
        MessageResources mr = (messageProperties == null || messageProperties
                .equals(GLOBAL_RESOURCES)) ? getGlobalMessageResources() : new MessageResources(
                messageProperties, messagesClassLoader);
        // The wrapper reuses the caches of mr, so the encoded and unencoded views of the global
        // resources share one loaded set of messages.
        return (encodeArgs) ? mr : new NoEncodingMessageResources(mr);
    }

    /**
     * Construct a MessageResources as a copy of an existing MessageResources.
     */
    private MessageResources(MessageResources messageResources) {
        // The tables are shared by reference, not copied, so entries cached through either object
        // are visible through both.
        this.formats = messageResources.formats;
        this.locales = messageResources.locales;
        this.messages = messageResources.messages;
        this.resourceConfigFile = messageResources.resourceConfigFile;
        this.messagesClassLoader = messageResources.messagesClassLoader;
    }

    /**
     * Construct a MessageResources from the specified configuration
     * information.
     * 
     * @param config
     *            The configuration parameter for these resources
     * @param messagesClassLoader
     *            the class loader that can load the message resources
     */
    private MessageResources(String config, ClassLoader messagesClassLoader) {
        this.resourceConfigFile = config;
        this.messagesClassLoader = messagesClassLoader;
    }

    /**
     * Return the configuration parameter used to identify this set of message
     * resources.
     */
    @Override
    public final String getConfig() {
        return (this.resourceConfigFile);
    }

    /**
     * Return the specified message string, for the specified <code>Locale</code>
     * .
     * 
     * @param locale
     *            Locale for which to return a message
     * @param key
     *            Message key to be retrieved
     */
    @Override
    public final String getMessage(Locale locale, String key) {
        // Cycle through locales ..
        String localeKey = localeKey(locale);
        // A message found by fallback is also cached under this key, the one for the locale
        // actually asked for, so the next lookup finds it on the first pass.
        String originalKey = messageKey(localeKey, key);
        String messageKey = null;
        String message = null;
        int underscore = 0;
        boolean addMessage = false;

        // Walks the locale chain from most to least specific, for example "fr_CA" and then "fr",
        // loading each level's file once on first use.
        while (true) {
            // Load the message for this locale.
            loadMessageResourceForLocale(localeKey);

            // Check the cache again for the message
            messageKey = messageKey(localeKey, key);
            synchronized (this.messages) {
                message = (String) this.messages.get(messageKey);
                if (message != null) {
                    // True only after the first level missed, so a message found at the requested
                    // locale is not stored twice.
                    if (addMessage == true) {
                        // Add the message to the cache before returning the
                        // value
                        this.messages.put(originalKey, message);
                    }
                    return message;
                }
                addMessage = true;
            }

            // Try the next level down the locale hierarchy
            underscore = localeKey.lastIndexOf("_");
            if (underscore < 0)
                break;
            localeKey = localeKey.substring(0, underscore);
        }

        // At this point we have checked every locale for this project.
        // Return the localized message from the default locale, if any
        localeKey = "";
        // The empty locale key selects the base file with no suffix; its messages are cached as
        // ".key".
        messageKey = messageKey(localeKey, key);
        loadMessageResourceForLocale(localeKey);
        synchronized (this.messages) {
            message = (String) this.messages.get(messageKey);
            if (message != null) {
                this.messages.put(originalKey, message);
                return message;
            }
        }

        // Return null to indicate this message is not found
        return null;
    }

    /**
     * Return the specified message string, for the specified <code>Locale</code>,
     * formatted with the specified arguments.
     * 
     * @param locale
     *            The requested message locale
     * @param key
     *            The message key to be retrieved
     * @param args
     *            The message replacement values (replaces all {0}, {1}, etc. in
     *            the template message).
     */
    @Override
    public final String getMessage(Locale locale, String key, Object args[]) {
        // This always asks for encoding; NoEncodingMessageResources still skips it because it
        // overrides encodeArgs(Object[]).
        return getMessage(locale, key, args, true);
    }

    /**
     * Return the specified message string, for either the default or a specified <code>Locale</code>,
     * formatted with the specified arguments.
     * 
     * Check to see if the arguments should be encoded.
     * 
     * @param locale
     *            The requested message locale, or if null indicates to use the default message locale
     * @param key
     *            The message key to be retrieved
     * @param args
     *            The message replacement values (replaces all {0}, {1}, etc. in
     *            the template message).
     */
    @Override
    public final String getMessage(Locale locale, String key, Object args[], boolean encodeArgs) {
        // Create a cache entry key for this message and locale
        String localeKey = localeKey(locale);
        String messageKey = messageKey(localeKey, key);

        // Retrieve the message format object for this locale
        MessageFormat format = null;
        // The formats lock is held across the lookup below, which then takes the locales lock
        // and the messages lock. Keep that order in new code.
        synchronized (this.formats) {
            // Keyed by the requested locale, so each locale keeps its own compiled pattern even
            // when several fall back to the same text.
            format = (MessageFormat) formats.get(messageKey);
            if (format == null) {
                String formatString = this.getMessage(locale, key);

                // A missing key caches nothing, so every later call looks it up again and still
                // returns null.
                if (formatString == null)
                    return (null);
                // escape() doubles every apostrophe, so MessageFormat treats none of them as
                // quoting. For example, "can't {0}" becomes "can''t {0}" and prints "can't"
                // followed by the argument. Quotes therefore cannot be used to print literal
                // braces.
                format = new MessageFormat(escape(formatString));
                formats.put(messageKey, format);
            }
        }

        // Format and return the message
        if (encodeArgs)
            args = encodeArgs(args);

        return (format.format(args));
    }

    /**
     * Encode message arguments.
     * 
     * The default implementation encodes the arguments to HTML.
     * 
     * @param args The arguments to encode
     * @return the encoded arguments
     */
    @Override
    protected Object[] encodeArgs(Object[] args) {
        // Works on a copy so the caller's array is never changed; a null array is returned as
        // null.
        Object[] encodedArgs = args;
        if (args != null)
            try {
                encodedArgs = new Object[args.length];
                System.arraycopy(args, 0, encodedArgs, 0, args.length);
                for (int i = 0; i < encodedArgs.length; i++) {
                    if (encodedArgs[i] instanceof String) {
                        // Only String values and Throwable messages are encoded; numbers, dates
                        // and other objects reach MessageFormat untouched.
                        encodedArgs[i] = EncodingUtil.encodeHTML(encodedArgs[i].toString());
                    }
                    if (encodedArgs[i] instanceof Throwable) {
                        encodedArgs[i] = EncodingUtil.encodeHTML(((Throwable) encodedArgs[i])
                                .getMessage());
                    }
                }
            } catch (Exception e) {
                // Any failure while encoding falls back to the original, unencoded arguments
                // instead of failing the message.
                encodedArgs = args;
            }
        return encodedArgs;
    }

    /**
     * Return the specified message string, for the specified <code>Locale</code>,
     * formatted with the specified arguments.
     * 
     * @param locale
     *            The requested message locale
     * @param key
     *            The message key to be retrieved
     * @param arg0
     *            The replacement for {0}
     */
    @Override
    public final String getMessage(Locale locale, String key, Object arg0) {
        Object args[] = new Object[1];
        args[0] = arg0;
        return getMessage(locale, key, args);
    }

    /**
     * Return the specified message string, for the specified <code>Locale</code>,
     * formatted with the specified arguments.
     * 
     * @param locale
     *            The requested message locale
     * @param key
     *            The message key to be retrieved
     * @param arg0
     *            The replacement for {0}
     * @param arg1
     *            The replacement for {1}
     */
    @Override
    public final String getMessage(Locale locale, String key, Object arg0, Object arg1) {
        Object args[] = new Object[2];
        args[0] = arg0;
        args[1] = arg1;
        return getMessage(locale, key, args);
    }

    /**
     * Return the specified message string, for the specified <code>Locale</code>,
     * formatted with the specified arguments.
     * 
     * @param locale
     *            The requested message locale
     * @param key
     *            The message key to be retrieved
     * @param arg0
     *            The replacement for {0}
     * @param arg1
     *            The replacement for {1}
     * @param arg2
     *            The replacement for {2}
     */
    @Override
    public final String getMessage(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
        Object args[] = new Object[3];
        args[0] = arg0;
        args[1] = arg1;
        args[2] = arg2;
        return getMessage(locale, key, args);
    }

    /**
     * Return the specified message string, for the specified <code>Locale</code>,
     * formatted with the specified arguments.
     * 
     * @param locale
     *            The requested message locale
     * @param key
     *            The message key to be retrieved
     * @param arg0
     *            The replacement for {0}
     * @param arg1
     *            The replacement for {1}
     * @param arg2
     *            The replacement for {2}
     * @param arg3
     *            The replacement for {3}
     */
    @Override
    public final String getMessage(Locale locale, String key, Object arg0, Object arg1, Object arg2,
            Object arg3) {
        Object args[] = new Object[4];
        args[0] = arg0;
        args[1] = arg1;
        args[2] = arg2;
        args[3] = arg3;
        return getMessage(locale, key, args);
    }

    /**
     * Replace single quotes with double single quotes, so that MessageFormat
     * doesn't eat them.
     * 
     * @param string
     */
    private final String escape(String string) {
        // Null or quote-free text is returned as the same object.
        if ((string == null) || (string.indexOf('\'') < 0))
            return (string);

        int n = string.length();
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            char ch = string.charAt(i);
            if (ch == '\'')
                sb.append('\'');
            sb.append(ch);
        }
        return (sb.toString());
    }

    /**
     * Get a resource (e.g. a properties file) by its name from the class loader
     * given to the constructor. If no class loader was specified, use the
     * context class loader, or else the class loader of this class.
     */
    private final InputStream getResourceAsStreamFromClassLoader(String resourceFileName) {
        // An explicit loader wins. Otherwise the current thread's context loader is read at load
        // time, so which loader finds a locale's file depends on the thread that first asks for
        // that locale.
        ClassLoader classLoader = (messagesClassLoader != null) ? messagesClassLoader : Thread
                .currentThread().getContextClassLoader();
        if (classLoader == null) {
            // Used when the thread has no context class loader.
            classLoader = this.getClass().getClassLoader();
        }
        return classLoader.getResourceAsStream(resourceFileName);
    }

    /**
     * Load the message resources for the specified Locale.
     * 
     * @param localeKey
     *            The locale key for which to load the resources
     */
    private final void loadMessageResourceForLocale(String localeKey) {
        // The locales table is shared with any wrapper, so locking it covers both views.
        synchronized (this.locales) {
            // Have we already loaded resources for this locale?
            String localeLookupKey = localeKey;
            //Empty locale key represent default locale, so replace with curly brackets
            if (localeKey.isEmpty()) {
                localeLookupKey = "{default}";
            }
            // The locale is recorded before its file is read. A missing file is therefore never looked
            // for again, and a read that throws is not retried.
            if (this.locales.get(localeKey) != null)
                return;
            this.locales.put(localeKey, localeKey);

            // Load the appropriate resource file for this localeKey, if any
            String name = this.resourceConfigFile.replace('.', '/');
            // For example, config "a.b.Msgs" with locale key "fr_CA" gives
            // "a/b/Msgs_fr_CA.properties", and the empty key gives "a/b/Msgs.properties".
            if (localeKey.length() > 0)
                name += "_" + localeKey;
            name += ".properties";

            Properties props = new Properties();
            InputStream is = getResourceAsStreamFromClassLoader(name);
            if (is != null)
                try {
                    props.load(is);
                    Iterator names = props.keySet().iterator();
                    while (names.hasNext()) {
                        String key = (String) names.next();
                        // Stored under "<localeKey>.<key>", for example "fr_CA.title", so files for
                        // different locales share one table without clashing.
                        this.messages.put(messageKey(localeKey, key), props.getProperty(key));
                    }
                } catch (IOException e) {
                    // I/O failures surface as unchecked exceptions through getMessage.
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
     * Return the Locale-specific cache key component for the specified Locale.
     * 
     * @param locale
     *            The Locale for which to construct a key
     */
    private final String localeKey(Locale locale) {
        // For example, Locale.CANADA_FRENCH gives "fr_CA"; a null locale uses only the base file.
        return (locale == null ? "" : locale.toString());
    }

    /**
     * Return the Locale-specific cache key for looking up cached messages.
     * 
     * @param localeKey
     *            The cache key for the Locale that is being used
     * @param key
     *            The message key being requested
     */
    private final String messageKey(String localeKey, String key) {
        // A locale key of "" gives keys that start with a dot, for example ".title".
        return (localeKey + "." + key);
    }

    @Override
    public boolean isEncodingArguments() {
        // Reports the default behaviour; the no-encoding wrapper overrides this to return false.
        return true;
    }

    /**
     * A MessageResources wrapper that does not encode arguments.
     */
    private static class NoEncodingMessageResources extends MessageResources {

        private static final long serialVersionUID = 1L;

        private NoEncodingMessageResources(MessageResources messageResources) {
            super(messageResources);
        }

        /**
         * Returning the array unchanged disables HTML encoding for every getMessage overload of
         * this instance.
         */
        @Override
        protected Object[] encodeArgs(Object[] args) {
            return args;
        }

        @Override
        public boolean isEncodingArguments() {
            return false;
        }
    }
}
