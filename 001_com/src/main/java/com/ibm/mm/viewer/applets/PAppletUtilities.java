package com.ibm.mm.viewer.applets;

import java.awt.ComponentOrientation;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Loads applet messages from .properties files found by the class loader, building the locale
 * fallback chain itself rather than through ResourceBundle.getBundle.
 */
class PAppletUtilities
{
	static final String copyright = "Licensed Materials - Property of Acme\n"+
		"\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" +
		"US Government Users Restricted Rights -\n" +
		"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
		"Contract with Acme Corporation\n";

	// ***** Member Variables *****

	private static String RESOURCE_BASE_NAME = "com.ibm.mm.viewer.applets.CMBAppletMessages";

	private static final int MAX_BUNDLE_NAMES = 4;
	private static ResourceBundle appletMessages = null;
	/**
	 * Replaced on the first getResourceBundle call by the bundles found, closest locale first.
	 */
	private static Vector availableBundles = new Vector(MAX_BUNDLE_NAMES);
	private static int IO_BUFFER_LENGTH = 4096;

	/**
	 * Returns the key itself when no loaded bundle has it.
	 */
	private static String getMessageString (String messageKey)
	{
		String message = messageKey;
		try {
			// With no bundle found, getResourceBundle returns null and this call throws;
			// getMessage then returns an empty string.
			message = getResourceBundle ().getString (messageKey);
			return message;
		}
		catch (MissingResourceException mre) {
			; // fall through
		}
        
		// The key can't be found in the closest bundle for the system's default locale,
		// but it still could be in one of the other available bundles.
		int size = availableBundles.size ();
		// Index 0 is the bundle just tried, so it is skipped. The walk goes from the next closest
		// bundle toward the base one. Example: [de_DE, de, base] checks de, then base.
		for (int i = 1; i < size; i++) {
			try {
				return ((ResourceBundle)availableBundles.elementAt (i)).getString (messageKey);
			}
			catch (MissingResourceException me) {
				; // fall through.
			}
		}
        
		// We've failed to find the message.
		return messageKey;
	}
    
    
	/**
	* Returns a Vector of PropertyResourceBundle(s) that are associated with the passed in
	* name. If more than one are found they are returned in the proper search order within
	* the vector. The order is closest,...,furthest from the passed in name.
	**/
	private static Vector availableBundlesFor (String name)
	{
		Vector bundleNames = new Vector (MAX_BUNDLE_NAMES);
		Vector returnBundles = new Vector (MAX_BUNDLE_NAMES);

		bundleNames = calculateBundleNames (name.replace ('.', '/'), Locale.getDefault ());

		// Now search for each successive .properties file. The one in the last index of
		// the vector should be the system's default, and the one in the 0th should be the closest.
		InputStream stream = null;
		String resPathName = name.replace ('.', '/');
		int size = bundleNames.size ();
		for (int i=0; i < size; i++) {
			// Each candidate name gets ".properties" appended and is looked up through this
			// class's loader.
			resPathName = (String)bundleNames.elementAt (i)+".properties";

			URL myurl = PAppletUtilities.class.getClassLoader ().getResource (resPathName);
			if (myurl != null) {
				try {
					URLConnection myconn = myurl.openConnection ();
					myconn.setUseCaches (true);
					stream = myconn.getInputStream ();
				}
				catch (IOException e) { ;  /*fall through */ }
			}

			if (stream != null) {
				stream = new BufferedInputStream(stream);
				try {
					// Create a new resource bundle from the stream
					// and add it to the Vector. Place it on the front of the
					// vector if it is "closer" to the passed in name then
					// the previous bundles that we've found.
					PropertyResourceBundle bundle = new PropertyResourceBundle(stream);
					// Names arrive base first, most specific last, so inserting at the front
					// leaves the closest bundle at index 0.
					returnBundles.insertElementAt(bundle,0);
				}
				catch (Exception e) {
				}
				finally {
					try {
						stream.close ();
					}
					catch (Exception e1) {
					}
				}
			}
		} // end for

		return returnBundles;
	}


	// Returns the closest bundle found for the system's locale, in the order
	//  lang _country _variant;
	//  lang _country;
	//  lang;
	// or the base bundle, or null if no bundle was found.
	private static ResourceBundle getResourceBundle ()
	{
		// Get the properties file based on the system's locale.
		if (appletMessages == null) {
			// Searched only once if something is found; when nothing is found appletMessages stays
			// null and the search repeats on every call.
			availableBundles = availableBundlesFor (RESOURCE_BASE_NAME);
			if (!availableBundles.isEmpty ()) {
				appletMessages = (PropertyResourceBundle)availableBundles.elementAt (0);
			}
		}
		return appletMessages;
	}


	/**
	* Create an array of bundle names that may be appropriate for this locale,
	* based on the root bundle name.
	*/
	private static Vector calculateBundleNames (String baseName, Locale locale)
	{
		// Candidate names, base first. Example for fr_CA: [M, M_fr, M_fr_CA]. An empty locale, or
		// English with country US or none and no variant, gives only [M].
		Vector result = new Vector (MAX_BUNDLE_NAMES);

		String language = locale.getLanguage ();
		int languageLength = language.length ();
		String country = locale.getCountry ();
		int countryLength = country.length ();
		String variant = locale.getVariant ();
		int variantLength = variant.length ();

		result.addElement (baseName);

		if (languageLength + countryLength + variantLength == 0) {
			// The locale is "", "", "".
			return result;
		}

		// No bundle needed if it's English.
		if (language.equals ("en") && (country.equals ("US") || country.equals ("")) && variant.equals ("")) {
			return result;
		}

		// Each step adds one segment. With a variant but no country, the country segment is empty:
		// fr with variant V gives M_fr_ and M_fr__V.
		StringBuffer temp = new StringBuffer (baseName);
		temp.append ('_');
		temp.append (language);
		result.addElement (temp.toString ());

		if (countryLength + variantLength == 0) {
			return result;
		}

		temp.append ('_');
		temp.append (country);
		result.addElement (temp.toString ());

		if (variantLength == 0) {
			return result;
		}

		temp.append ('_');
		temp.append (variant);
		result.addElement (temp.toString ());

		return result;
	}


	/**
	 * Never throws; any failure yields an empty string.
	 */
	public static String getMessage (String messageKey)
	{
		try {
			return getMessageString (messageKey);
		}
		catch (Throwable e){}

		return "";
	}


	public static String getMessage (String messageKey, Object[] args)
	{
		try {
			String message = getMessageString (messageKey);

			// Placeholders are {0}, {1}, and so on, and single quotes follow MessageFormat quoting
			// rules.
			message = MessageFormat.format (message, args);

			return message;
		}
		catch (Throwable e) {}
		return "";
	}


	/**
	 * Falls back to left-to-right if the orientation lookup fails.
	 */
	public static boolean isLeftToRight ()
	{
		try {
			return java.awt.ComponentOrientation.getOrientation (java.util.Locale.getDefault ()).isLeftToRight ();
		}
		catch (Throwable t) { return true; }
	}
}
