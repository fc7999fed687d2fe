package com.ibm.ecm.jaxrs.util;

import com.hcl.security.annotation.SuppressSecurityTrace;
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
 * This class overrides the message resources class from Struts to use a particular class loader instead of the current
 * thread's context class loader and to escape the message string.
 */
public class MessageResources extends org.apache.struts.util.MessageResources {
  private static final long serialVersionUID = 1L;
  private static final String GLOBAL_RESOURCES = "com.ibm.ecm.nls.ServicesMessages";
  /**
   * This shared instance serves GLOBAL_RESOURCES and null names. Every other file name gets a new
   * instance with empty caches on each lookup.
   */
  private static MessageResources globalResources;

  private ClassLoader messagesClassLoader;
  /**
   * All three caches are keyed by locale key, a dot and the message key, e.g. "fr_CA.title". The
   * locales map records which locale files have already been tried.
   */
  private Hashtable<String, MessageFormat> formats = new Hashtable<String, MessageFormat>();
  private Hashtable<String, String> locales = new Hashtable<String, String>();
  private Hashtable<String, String> messages = new Hashtable<String, String>();
  private String resourceConfigFile;

  /**
   * Gets the message resources for the specified messages properties file. The message arguments are HTML encoded.
   *
   * @param messagePropFileName The fully-qualified name of the messages properties file.
   * @return The message resources object that can be used to get translated messages.
   */
  public static MessageResources getMessageResources(String messagePropFileName) {
    return getMessageResources(messagePropFileName, true, null);
  }

  public static MessageResources getGlobalMessageResources(HttpServletRequest request) {
    return getMessageResources(GLOBAL_RESOURCES, request);
  }

  /**
   * Synchronized so that concurrent first calls create only one global instance.
   */
  private static synchronized MessageResources getGlobalMessageResources() {
    if (globalResources == null) {
      globalResources = new MessageResources(GLOBAL_RESOURCES, null);
    }
    return globalResources;
  }

  /**
   * Gets the message resources for the specified messages properties file. Whether the message arguments are HTML encoded
   * is taken from the request's headers.
   *
   * @param messagePropFileName The fully-qualified name of the messages properties file.
   * @param request The request that needs translated messages, or null.
   * @param classLoader The class loader to use to load the message resource bundles, or null.
   * @return The message resources object that can be used to get translated messages.
   */
  public static MessageResources getMessageResources(String messagePropFileName, HttpServletRequest request,
      ClassLoader classLoader) {
    boolean encodeArgs = true;
    if (request != null) {
      // The explicit header wins, parsed with Boolean.parseBoolean, so any value other than "true"
      // (ignoring case) turns encoding off. Without the header, only that exact User-Agent turns
      // encoding off. A null request always encodes.
      String ecmval = request.getHeader("Navigator-Messages-Encode-HTML");
      if (ecmval == null) {
        String ua = request.getHeader("User-Agent");
        encodeArgs = ua == null || !ua.equalsIgnoreCase("IBM Content Navigator .NET API");
      } else {
        encodeArgs = Boolean.parseBoolean(ecmval);
      }
    }
    return getMessageResources(messagePropFileName, encodeArgs, classLoader);
  }

  public static MessageResources getMessageResources(String messageFileName, HttpServletRequest request) {
    return getMessageResources(messageFileName, request, null);
  }

  /**
   * Gets the shared global message resources or a new instance for the specified messages properties file.
   *
   * @param messagePropFileName The fully-qualified name of the messages properties file.
   * @param encodeArgs Whether the message arguments are HTML encoded.
   * @param classLoader The class loader to use to load the message resource bundles, or null.
   * @return The message resources object that can be used to get translated messages.
   */
  private static MessageResources getMessageResources(String messagePropFileName, boolean encodeArgs,
      ClassLoader classLoader) {
    // The global instance is built with a null class loader, so the classLoader argument is
    // ignored for it.
    MessageResources messageResources = messagePropFileName == null || messagePropFileName.equals(GLOBAL_RESOURCES)
        ? getGlobalMessageResources()
        : new MessageResources(messagePropFileName, classLoader);
    // The wrapper shares the wrapped instance's caches, so messages loaded through either one are
    // visible to both.
    return encodeArgs ? messageResources : new NoEncodingMessageResources(messageResources);
  }

  /**
   * Constructs an instance that shares the loaded messages of another instance.
   *
   * @param messageResources The instance whose messages are shared.
   */
  private MessageResources(MessageResources messageResources) {
    // These are reference assignments, so both instances read and fill the same maps.
    formats = messageResources.formats;
    locales = messageResources.locales;
    messages = messageResources.messages;
    resourceConfigFile = messageResources.resourceConfigFile;
    messagesClassLoader = messageResources.messagesClassLoader;
  }

  /**
   * Construct an instance based on the specified resources.
   *
   * @param config A string identifying the resources for this MessageResources instance.
   * @param messagesClassLoader the class loader to use to load the message resource bundles.
   */
  private MessageResources(String config, ClassLoader messagesClassLoader) {
    super();
    resourceConfigFile = config;
    this.messagesClassLoader = messagesClassLoader;
  }

  @Override
  public final String getConfig() {
    return (resourceConfigFile);
  }

  /**
   * Returns the message for the specified locale.
   *
   * @param locale The requested locale.
   * @param key The key for the localized message.
   * @return The localized message.
   */
  @Override
  @SuppressSecurityTrace
  public final String getMessage(Locale locale, String key) {
    // The lookup falls back one underscore segment at a time. For example, "fr_CA" tries "fr_CA",
    // then "fr", then "" (the base file). A hit found after falling back is also stored under the
    // original key, so the next lookup succeeds on the first pass. Misses are not cached.
    String localeKey = localeKey(locale);
    String originalKey = messageKey(localeKey, key);
    String messageKey = null;
    String message = null;
    int underscore = 0;
    boolean addMessage = false;
    while (true) {
      // Loading runs outside the messages lock because it synchronizes on the shared locales table.
      loadMessageResourceForLocale(localeKey);
      messageKey = messageKey(localeKey, key);
      synchronized (messages) {
        message = messages.get(messageKey);
        if (message != null) {
          // This is false only on the first pass, so a direct hit is not stored again.
          if (addMessage) {
            messages.put(originalKey, message);
          }
          return (message);
        }
        addMessage = true;
      }
      underscore = localeKey.lastIndexOf("_");
      if (underscore < 0) {
        localeKey = "";
        messageKey = messageKey(localeKey, key);
        loadMessageResourceForLocale(localeKey);
        synchronized (messages) {
          message = messages.get(messageKey);
          if (message != null) {
            messages.put(originalKey, message);
            return (message);
          }
          return (null);
        }
      }
      localeKey = localeKey.substring(0, underscore);
    }
  }

  /**
   * Returns the message with the specified key in the specified locale. If there is no message for that locale, but there
   * is one for the default locale, the latter will be returned.
   *
   * @param locale The requested Locale, or null for the default messages.
   * @param key The key of the desired message.
   * @param args The replacement parameters.
   * @return The localized message.
   */
  @Override
  public final String getMessage(Locale locale, String key, Object[] args) {
    // This always asks for encoding. NoEncodingMessageResources turns encoding off by overriding
    // encodeArgs instead.
    return getMessage(locale, key, args, true);
  }

  /**
   * Returns the message with the specified key in the specified locale. If there is no message for that locale, but there
   * is one for the default locale, the latter will be returned.
   *
   * @param locale The requested Locale, or null for the default messages.
   * @param key The key of the desired message.
   * @param args The replacement parameters.
   * @param encodeArgs Whether to encode the arguments.
   * @return The localized message.
   */
  @Override
  @SuppressSecurityTrace
  public final String getMessage(Locale locale, String key, Object[] args, boolean encodeArgs) {
    MessageFormat format = null;
    // Formats are cached under the requested locale, not the locale the text came from. A missing
    // message caches nothing, so it is looked up again each time.
    String messageKey = messageKey(localeKey(locale), key);
    // The locks are taken in this order: formats, then the locales table (loading), then the
    // messages table. Taking them in another order elsewhere risks deadlock.
    synchronized (formats) {
      format = formats.get(messageKey);
      if (format == null) {
        String formatString = getMessage(locale, key);
        if (formatString == null) {
          return (null);
        }
        // Apostrophes are doubled so MessageFormat prints them literally. For example, "don't {0}"
        // becomes "don''t {0}". As a result, resource strings cannot use MessageFormat quoting.
        format = new MessageFormat(escape(formatString));
        formats.put(messageKey, format);
      }
    }
    // The cached format is shared by encoded and unencoded calls; encoding touches only the
    // arguments.
    if (encodeArgs) {
      args = encodeArgs(args);
    }
    return (format.format(args));
  }

  @Override
  protected Object[] encodeArgs(Object[] args) {
    Object[] encodedArgs = args;
    if (args != null) {
      // The arguments are copied so the caller's array is not changed. Only Strings and Throwable
      // messages are encoded; other types reach MessageFormat as they are.
      encodedArgs = new Object[args.length];
      try {
        System.arraycopy(args, 0, encodedArgs, 0, args.length);
        for (int i = 0; i < encodedArgs.length; i++) {
          if (encodedArgs[i] instanceof String) {
            encodedArgs[i] = EncodingUtil.encodeHTML(encodedArgs[i].toString());
          }
          if (encodedArgs[i] instanceof Throwable) {
            encodedArgs[i] = EncodingUtil.encodeHTML(((Throwable) encodedArgs[i]).getMessage());
          }
        }
      } catch (Exception e) {
        // On any failure, the original unencoded arguments are used.
        encodedArgs = args;
      }
    }
    return encodedArgs;
  }

  /**
   * Returns the message with the specified key in the specified locale. If there is no message for that locale, but there
   * is one for the default locale, the latter will be returned.
   *
   * @param locale The requested Locale, or null for the default messages.
   * @param key The key of the desired message.
   * @param arg0 A replacement parameter.
   * @return The localized message.
   */
  @Override
  public final String getMessage(Locale locale, String key, Object arg0) {
    // The fixed-arity overloads wrap their arguments and go through the encoding path.
    Object[] args = new Object[1];
    args[0] = arg0;

    return (getMessage(locale, key, args));
  }

  /**
   * Returns the message with the specified key in the specified locale. If there is no message for that locale, but there
   * is one for the default locale, the latter will be returned.
   *
   * @param locale The requested Locale, or null for the default messages.
   * @param key The key of the desired message.
   * @param arg0 The first replacement parameter.
   * @param arg1 The second replacement parameter.
   * @return The localized message.
   */
  @Override
  public final String getMessage(Locale locale, String key, Object arg0, Object arg1) {
    Object[] args = new Object[2];
    args[0] = arg0;
    args[1] = arg1;

    return (getMessage(locale, key, args));
  }

  /**
   * Returns the message with the specified key in the specified locale. If there is no message for that locale, but there
   * is one for the default locale, the latter will be returned.
   *
   * @param locale The requested Locale, or null for the default messages.
   * @param key The key of the desired message.
   * @param arg0 The first replacement parameter.
   * @param arg1 The second replacement parameter.
   * @param arg2 The third replacement parameter.
   * @return The localized message.
   */
  @Override
  public final String getMessage(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
    Object[] args = new Object[3];
    args[0] = arg0;
    args[1] = arg1;
    args[2] = arg2;

    return (getMessage(locale, key, args));
  }

  /**
   * Returns the message with the specified key in the specified locale. If there is no message for that locale, but there
   * is one for the default locale, the latter will be returned.
   *
   * @param locale The requested Locale, or null for the default messages.
   * @param key The key of the desired message.
   * @param arg0 The first replacement parameter.
   * @param arg1 The second replacement parameter.
   * @param arg2 The third replacement parameter.
   * @param arg3 The fourth replacement parameter.
   * @return The localized message.
   */
  @Override
  public final String getMessage(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3) {
    Object[] args = new Object[4];
    args[0] = arg0;
    args[1] = arg1;
    args[2] = arg2;
    args[3] = arg3;

    return (getMessage(locale, key, args));
  }

  /**
   * Opens a resource using the messages class loader, the thread's context class loader or this class's class loader.
   *
   * @param resourceFileName The name of the resource.
   * @return The resource stream, or null if the resource was not found.
   */
  private final InputStream getResourceAsStreamFromClassLoader(String resourceFileName) {
    ClassLoader classLoader = null;
    // Loaders are tried in this order: the explicit loader, then the thread's context loader, then
    // this class's loader.
    if (messagesClassLoader != null) {
      classLoader = messagesClassLoader;
    } else {
      classLoader = Thread.currentThread().getContextClassLoader();
    }
    if (classLoader == null) {
      classLoader = getClass().getClassLoader();
    }

    return classLoader.getResourceAsStream(resourceFileName);
  }

  /**
   * Load the message resources for the specified locale.
   *
   * @param localeKey The string representation of the Locale.
   */
  @SuppressWarnings("deprecation")
  private final void loadMessageResourceForLocale(String localeKey) {
    // The lock is the locales table, which is shared with any wrapping instance.
    synchronized (locales) {
      String localeLookupKey = localeKey.isEmpty() ? "{default}" : localeKey;

      // A locale is marked before its file is read. Missing files, and files whose load throws, are
      // therefore never tried again by this instance.
      if (locales.get(localeKey) != null) {
        return;
      }

      locales.put(localeKey, localeKey);
      // For example, "com.ibm.ecm.nls.ServicesMessages" with "fr_CA" gives
      // "com/ibm/ecm/nls/ServicesMessages_fr_CA.properties". An empty locale key gives the base
      // file.
      String name = resourceConfigFile.replace('.', '/');
      if (localeKey.length() > 0) {
        name = name + "_" + localeKey;
      }
      name = name + ".properties";

      Properties props = new Properties();
      InputStream is = getResourceAsStreamFromClassLoader(name);

      if (is != null) {
        try {
          props.load(is);
          Iterator names = props.keySet().iterator();
          while (names.hasNext()) {
            String key = (String) names.next();
            // These puts rely on the Hashtable's own lock, not the messages block used by
            // getMessage.
            messages.put(messageKey(localeKey, key), props.getProperty(key));
          }
        } catch (IOException e) {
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
  }

  private final String localeKey(Locale locale) {
    // Locale.toString gives e.g. "fr_CA". A null locale maps to "", which selects the base file.
    return (locale == null ? "" : locale.toString());
  }

  private final String messageKey(String localeKey, String key) {
    // For example, "fr_CA" and "title" give "fr_CA.title". The base file's keys look like
    // ".title".
    return (localeKey + "." + key);
  }

  private final String escape(String string) {
    // Null and strings without apostrophes are returned as they are.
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

  @Override
  public boolean isEncodingArguments() {
    // Base instances always report encoding; NoEncodingMessageResources reports false.
    return true;
  }

  /**
   * This is a view over another instance's caches that differs only in leaving arguments
   * unencoded.
   */
  private static class NoEncodingMessageResources extends MessageResources {
    private static final long serialVersionUID = 1L;

    private NoEncodingMessageResources(MessageResources messageResources) {
      super(messageResources);
    }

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
