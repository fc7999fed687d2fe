/*
 * Lazily created singleton that remaps only locales with no language (null or empty language)
 * through BasicStringProvider's bundle lookup and passes all others through unchanged.
 */
package com.ibm.ecm.integration.common.nls;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocaleMapper {
    private static final Log logger = LogFactory.getLog(LocaleMapper.class);

    private static LocaleMapper instance_ = null;

    /**
     * Synchronized so concurrent first calls create one instance.
     */
    public synchronized static LocaleMapper getInstance() {
        if( null == instance_ ) {
            if(logger.isDebugEnabled())
                logger.debug( "Creating instance of LocaleMapper" );
            instance_ = new LocaleMapper();
        }
        return instance_;
    }

    public Locale getSupportedLocale(Locale locale) {
        Locale supportedLocale = locale;
        // Without a language, map to a supported locale (English by default)
        if ( (null == supportedLocale) || (supportedLocale.getLanguage().isEmpty()) ) {
            // Do Mapping
            supportedLocale = BasicStringProvider.getSupportedLocale(supportedLocale);
            // For null, the lookup uses the English cache key; if no bundle loads, or the loaded
            // bundle's locale is ROOT, the result is Locale.ENGLISH.
            logger.debug("(getSupportedLocale) Changing passed in locale: " + supportedLocale.toString());
        }
        else {
        	// Pass it through
        	logger.debug("(getSupportedLocale) Passing through locale: " + supportedLocale.toString());
        }
        return supportedLocale;
    }

}
