package com.ibm.ecm.integration.common.nls;

import com.ibm.ecm.integration.common.logging.Logger;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resolves MessageIdEnum ids against DEFAULT_BUNDLE_NAME and caches loaded bundles in BUNDLES_MAP,
 * keyed by prefix and requested locale.
 */
public class BasicStringProvider implements LocalizedStringProvider
{
	public static final String DEFAULT_BUNDLE_NAME = "com.ibm.ecm.cmis.nls.messages.cmiscommon";
	
	private static Logger logger_ = new Logger(BasicStringProvider.class);
	
	/** Resource bundles for each loaded locale */
	private static final Map BUNDLES_MAP = Collections.synchronizedMap(new HashMap());
	
	@Override
	public String getLocalizedString(MessageIdEnum id)
	{
		Locale locale = getUsableLocale();
		return getLocalizedString(id, locale);
	}

	@Override
	public String getLocalizedString(MessageIdEnum id, Object argument)
	{
		Locale locale = getUsableLocale();
		return getLocalizedString(id, argument, locale);
	}

	@Override
	public String getLocalizedString(MessageIdEnum id, Object argument,
			Locale locale)
	{
		// Wraps the single argument so that all overloads share one format path; a null argument
		// becomes a one-element array holding null.
		Object[] arguments = new Object[] {
				argument
		};
		return getLocalizedString(id, arguments, locale);
	}

	@Override
	public String getLocalizedString(MessageIdEnum id, Object[] arguments)
	{
		Locale locale = getUsableLocale();
		return getLocalizedString(id, arguments, locale);
	}

	@Override
	public String getLocalizedString(MessageIdEnum id, Locale locale)
	{
		// With null arguments, MessageFormat leaves placeholders such as {0} in the text as
		// written.
		return getLocalizedString(id, null, locale);
	}

	/**
	 * The whole assembled text, including the explanation and action lines, goes through
	 * MessageFormat, so single quotes and braces in any of those entries act as format syntax.
	 */
	@Override
	public String getLocalizedString(MessageIdEnum id, Object[] arguments, Locale locale)
	{
		// Get the format string
		String fmtString = getResourceString(DEFAULT_BUNDLE_NAME, locale, id.getId());
		
		// Format the string
		return MessageFormat.format(fmtString, arguments);
	}

	/**
     * Returns which of the supported Locales is the best match for the request Locale. If no bundle can be loaded
     * for it, the default (English) is returned.
     * 
     * @param acceptLanguage :
     *            the request locale
     * 
     * @return Locale : A supported Locale that can be used to look up a resource bundle. If the acceptLanguage is not supported, the default
     *         language is English.
     */
    static Locale getSupportedLocale( Locale acceptLanguage ) {
        // Returns the locale of the bundle that was actually found, not the requested one, so an
        // unsupported request resolves to whatever ResourceBundle fell back to.
        Locale retLocale = acceptLanguage;

        // check first to see if we already have a resource bundle loaded for this locale to keep the work to a minimum
        ResourceBundle bundle = (ResourceBundle) BUNDLES_MAP.get(getCacheKey(BasicStringProvider.DEFAULT_BUNDLE_NAME, acceptLanguage));
        
        // A null acceptLanguage is looked up under the cache key ending in .en (see getCacheKey).
        if( null ==  bundle) {
            // not found so load it
            bundle = loadBundle( BasicStringProvider.DEFAULT_BUNDLE_NAME, acceptLanguage );
        }

        if(bundle == null){
            // default to English
            retLocale = Locale.ENGLISH;
        }
        else{
            // Locale.ROOT means only the base properties file matched, which is reported as
            // English.
            retLocale = bundle.getLocale();
            
            // fix up the locale for language support
            if(retLocale.equals(Locale.ROOT)){
                // we're using English
                retLocale = Locale.ENGLISH;
            }
        }
        
        return retLocale;
    }
    
    private Locale getUsableLocale()
	{
		LocaleHandler localeHandler = LocaleHandlerFactory.getHandler();
		Locale clientLocale = localeHandler.getClientLocale();
		return clientLocale;
	}
    
    private String getResourceString(String resourceFilePrefix, Locale locale, String key) {
        String result = null;
            ResourceBundle bundle = (ResourceBundle) BUNDLES_MAP.get(getCacheKey(resourceFilePrefix, locale));
            
            // On a cache miss, the requested locale is tried first and then the bundle with no
            // locale; each successful load is cached, so later calls skip the load.
            if(null == bundle){
                // not found so load it
                bundle = loadBundle( resourceFilePrefix, locale);
                if (null == bundle)
                {
                    if (logger_.isDebugEnabled())
                    {
                        logger_.debug("getResourceString(String,Locale,String)", MessageFormat.format("Can't load resource bundle for {0}_{1}, try to get default one.", resourceFilePrefix, locale));
                    }
                    bundle = loadBundle( resourceFilePrefix, null );
                }
            }

            if ( null != bundle ) {
                try {
                    StringBuilder buf = new StringBuilder();
                    // A missing main key throws to the outer catch, while the _E and _A entries
                    // are optional.
                    buf.append( bundle.getString( key ) );
                    try {
                        // For example, key K also reads K_E and K_A. Each one found adds a new
                        // line prefixed by the bundle's EXPLANATION or ACTION label. If that label
                        // is missing, the whole line is dropped.
                        String expl = bundle.getString( key + "_E" );
                        buf.append( "\n" ).append( bundle.getString( MessageIdEnum.EXPLANATION.toString() ) ).append( expl );
                    }
                    catch ( MissingResourceException e ) {
                        // no explanation is available
                    }
                    try {
                        String action = bundle.getString( key + "_A" );
                        buf.append( "\n" ).append( bundle.getString( MessageIdEnum.ACTION.toString() ) ).append( action );
                    }
                    catch ( MissingResourceException e ) {
                        // no action is available
                    }
                    result = buf.toString();
                }
                catch ( MissingResourceException consume ){
                    result = MessageFormat.format( "The message '{0}' can not be found in resource bundle '{1}_{2}'", key, resourceFilePrefix, locale );
                    if(logger_.isErrorEnabled()){
                        logger_.error("getResourceString(String,Locale,String)", result);
                    }
                }
            }
            else {
                result = MessageFormat.format( "The resource bundle '{0}' can not be found for '{1}'.", resourceFilePrefix, locale );
            }
        
        
        return result;
    }
    
    private static ResourceBundle loadBundle( String prefix, Locale locale ) {
        ResourceBundle bundle = null;
        
        try{
            // with no locale specified, use the properties in the base bundle name
            if ( null != locale ) {
                // Only properties-file bundles are accepted here; a class-based bundle raises
                // ClassCastException, which this method does not catch.
                bundle = (PropertyResourceBundle) ResourceBundle.getBundle( prefix, locale );
            }
            else {
                bundle = (PropertyResourceBundle) ResourceBundle.getBundle( prefix, Locale.ROOT );
            }
            
            if(null != bundle){
                // The cache key uses the requested locale, not the resolved one, so requested
                // locales that share one bundle each get their own entry.
                BUNDLES_MAP.put(getCacheKey(prefix, locale), bundle);
            }
        }
        catch ( MissingResourceException consume){
            // A missing bundle yields null rather than an exception, and nothing is cached, so the
            // next call tries the load again.
            if(logger_.isWarnEnabled()){
                logger_.warn("loadBundle(String,Locale)", "Missing resource bundle for " + prefix + locale );
            }
        }
        
        return bundle;
    }

    private static String getCacheKey( String resourceFilePrefix, Locale locale )
    {
        // For example, prefix p with Locale.FRANCE gives p.fr_FR, and a null locale gives p.en.
        String localePart = Locale.ENGLISH.toString();
        
        if(locale != null)
        {
            localePart = locale.toString();
        }
        
        return resourceFilePrefix + "." + localePart;
    }
    
}
