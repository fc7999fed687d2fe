/*
 * Resolves message strings from resource bundles per locale, keeping loaded bundles in static
 * concurrent maps so that repeated lookups reuse them. Each getter loads the i18n.DCStrings bundle
 * for the locale through loadResourceBundle, then reads the key plus a suffix such as ".text" or
 * ".id". The overloads that take inserts also trim the pattern and fill its placeholders with
 * MessageFormat. A locale whose bundle cannot be found falls back to the default locale's bundle,
 * which the static initializer loads when the class is first initialized.
 */
package com.ibm.ecm.datacap.web.resources;

import com.ibm.ecm.extension.PluginLogger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static access to message bundles. Bundles are cached in two maps: one per locale for
 * i18n.DCStrings and one per name and locale for the bundles of loadCustomizedResourceBundle.
 */
public class DCResources {
	
     private static final PluginLogger logger = new PluginLogger("IDC");
     
	 private final static String c_MessageFile = "i18n.DCStrings";
	 private DCResources(){}
	 
	 /**
	  * Captured once at class initialization, so later changes to Locale.getDefault() do not
	  * change which bundle serves null or missing locales.
	  */
	 private static Locale defaultLocale = Locale.getDefault();


	 /**
	  * Keyed by locale only, not by bundle name.
	  */
	 private static ConcurrentHashMap<Locale, ResourceBundle> msgcache = new ConcurrentHashMap<Locale, ResourceBundle>();
	    
	 private static ConcurrentHashMap<String, ResourceBundle> customizedResCache;
	 static{ // add the default locale .
		 // This block must follow the declarations of defaultLocale and msgcache, because static
		 // initialization runs in text order. If the default bundle cannot be found,
		 // loadResourceBundle returns null and ConcurrentHashMap.put rejects it with
		 // NullPointerException, so class initialization fails.
		 msgcache.put(defaultLocale, loadResourceBundle(c_MessageFile,defaultLocale)) ; 
		 customizedResCache = new ConcurrentHashMap<String,ResourceBundle>();
	 }
	 
	 	     
	 /**
	  * The cache is keyed by bundle name and locale, so each name keeps its own bundle. Load
	  * failures are logged and return null without caching, so the next call tries again.
	  */
	 public static ResourceBundle loadCustomizedResourceBundle( String in_messageFile, Locale in_locale )
	   {
	       // Look for the locale in cache
	       ResourceBundle resBundle = null;
	         
	       try
	       {
	           if ( in_locale == null )
	           {
	        	   // Keys join the name and the locale, as in "my.Msgs|fr_FR". A null locale is
	        	   // stored under the default locale's key.
	        	   resBundle = customizedResCache.get(in_messageFile + "|" + defaultLocale);
	        	   if(resBundle == null){
	        		  
	        		   try{
	        			   resBundle =      ResourceBundle.getBundle( in_messageFile, defaultLocale );
	        		   }catch(Exception e){
	        			   logger.logError(DCResources.class, "loadCustomizedResourceBundle", "Fail to load customized resource "+ in_messageFile);
	        		   }
	        		   if(resBundle != null){
	        			   customizedResCache.put(in_messageFile + "|" + defaultLocale, resBundle);
	        		   }
                       return resBundle;
	        	   }
	        	   else
	                  return resBundle;
	           }
	            
	           // We have a locale to search on
	           if ( customizedResCache.containsKey( in_messageFile + "|" + in_locale ) == true )
	            {
	               return customizedResCache.get( in_messageFile + "|" + in_locale );
	            }
	            else
	            {
	              // Load up specific locale bundle for given locale.
	            	try{
	                   resBundle =      ResourceBundle.getBundle( in_messageFile, in_locale );
	            	}catch(Exception e){
	            		 logger.logError(DCResources.class, "loadCustomizedResourceBundle", "Fail to load customized resource "+ in_messageFile);
	            	}
	            	if(resBundle != null){
	                     // getBundle may return a bundle for a fallback locale. That bundle is
	                     // still cached under the requested locale's key, so later calls for that
	                     // locale skip the lookup.
	                     customizedResCache.put( in_messageFile + "|" + in_locale, resBundle );
	            	}
	            }
	       }
	       catch ( MissingResourceException mre )
	       {
	    	    logger.logWarning(DCResources.class, "loadCustomizedResourceBundle", "Missing resource bundle for locale: "+in_locale);
	    	    logger.logWarning(DCResources.class, "loadCustomizedResourceBundle", "Use default locale: "+ defaultLocale);
	    	    resBundle = customizedResCache.get(in_messageFile + "|" + defaultLocale);
	       }
	         
	       // Return the locale specific bundle
	       return resBundle;
	   }
	 
	 /**
	  * in_messageFile matters only when the locale is not cached. Because msgcache is keyed by
	  * locale alone, a cached entry is returned whatever name is passed. A null locale returns the
	  * default locale's entry without loading anything. When getBundle throws
	  * MissingResourceException, the default bundle is returned and nothing is cached, so the
	  * lookup is repeated on each later call.
	  */
	 public static ResourceBundle loadResourceBundle( String in_messageFile, Locale in_locale )
	   {
	       // Look for the locale in cache
	       ResourceBundle resBundle = null;
	         
	       try
	       {
	           if ( in_locale == null )
	           {
	        	   return msgcache.get(defaultLocale);
	           }
	            
	           // We have a locale to search on
	           if ( msgcache.containsKey( in_locale ) == true )
	            {
	               return msgcache.get( in_locale );
	            }
	            else
	            {
	              // Load up specific locale bundle for given locale.
	              resBundle = ResourceBundle.getBundle( in_messageFile, in_locale );
	              msgcache.put( in_locale, resBundle );
	            }
	       }
	       catch ( MissingResourceException mre )
	       {
	    	    logger.logWarning(DCResources.class, "loadResourceBundle", "Missing resource bundle for locale: "+in_locale);
	    	    logger.logWarning(DCResources.class, "loadResourceBundle", "Use default locale: "+ defaultLocale);
	    	    resBundle = msgcache.get(defaultLocale);
	       }
	         
	       // Return the locale specific bundle
	       return resBundle;
	   }

	 
	 /**
	  * Reads the key as given, with no suffix. For an absent key, ResourceBundle.getString throws
	  * MissingResourceException, and these getters pass it to the caller.
	  */
	 public static String getStringByKey(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 return resBundle.getString(keystring);
	 }
	 
	 public static String getText(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 return resBundle.getString(keystring +".text");
	 }
	 
	 /**
	  * The pattern is trimmed before formatting, so " Cannot save {0}. " with {"a.xml"} gives
	  * "Cannot save a.xml.". In MessageFormat a single apostrophe starts quoted text, so a literal
	  * apostrophe in a pattern must be written twice.
	  */
	 public static String getText(String keystring,Object[] inserts,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 String message = resBundle.getString(keystring+".text");
		 if(message == null)return null;
		 message = message.trim();
		 message = MessageFormat.format(message, inserts);
		 
		 return message; 
	 }
	 /**
	  * Returns the id as the bundle's String. DCMessage parses it with Integer.valueOf, so the
	  * entry must hold a decimal integer.
	  */
	 public static String getId(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		
		 return resBundle.getString(keystring +".id");
	 }
	 
	 /**
	  * The getters from here on follow the same pattern with the .explanation, .userResponse,
	  * .adminResponse and .moreInformation suffixes. DCMessage treats a missing entry for any of
	  * these four as optional.
	  */
	 public static String getExplanation(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 return resBundle.getString(keystring +".explanation");
	 }
	 public static String getExplanation(String keystring,Object[] inserts,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 String message = resBundle.getString(keystring +".explanation");
		 if(message == null)return null;
		 message = message.trim();
		 message = MessageFormat.format(message, inserts );

		 return message;
	 }

	 public static String getUserResponse(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		
		 return resBundle.getString(keystring +".userResponse");
	 }
	 public static String getUserResponse(String keystring,Object[] inserts,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 String message = resBundle.getString(keystring +".userResponse");
		 if(message == null)return null;
		 message = message.trim();
		 message = MessageFormat.format(message,inserts);
		 return message;
	 }
	 public static String getAdminResponse(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);

		 return resBundle.getString(keystring +".adminResponse");
	 }
	 public static String getAdminResponse(String keystring,Object[] inserts,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 String message = resBundle.getString(keystring +".adminResponse");
		 if(message == null)return null;
		 message = message.trim();

		 message = MessageFormat.format(message,inserts);
		 
		 return message;
	 }
	 
	 public static String getMoreInformation(String keystring,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);

		 return resBundle.getString(keystring +".moreInformation");
	 }
	 public static String getMoreInformation(String keystring,Object[] inserts,Locale locale){
		 ResourceBundle resBundle = loadResourceBundle(DCResources.c_MessageFile,locale);
		 String message = resBundle.getString(keystring +".moreInformation");
		 if(message == null)return null;
		 message = message.trim();
		 message = MessageFormat.format(message,inserts);
		 return message;
	 }
}
