/*
 * Static helpers for the viewer: localized message lookup, typed reads and writes of Properties
 * entries, an input check, HTML tag stripping, stream copying and small debug strings. Messages
 * come from .properties files found through the class loader for the default locale. The bundle
 * list is built on the first lookup that finds a file and is kept in static fields, most specific
 * first; a key missing from every bundle comes back as the key itself. The validating property
 * getters return the caller's default on a bad value and print a localized warning. The boolean
 * and valid-values string getters also write that default back.
 */
package com.ibm.mm.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PViewerUtilities
{
	static final String copyright =
		"Licensed Materials - Property of Sample Vendor\n" +
		"\ufffd Copyright Sample Vendor  1998, 2006.  All Rights Reserved.\n" +
		"US Government Users Restricted Rights -\n" +
		"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
		"Contract with Sample Vendor\n";
	
	/**
	 * Dotted base name of the message files; the dots become slashes to form the class-loader
	 * path.
	 */
	private static String RESOURCE_BASE_NAME = "com.ibm.mm.viewer.CMBViewerMessages";
	private static String VIEWER_CONFIG_FILE = "com.ibm.mm.viewer.CMBViewerConfiguration";
	
	/**
	 * Base, language, country and variant give at most four candidate names per lookup.
	 */
	private static final int MAX_BUNDLE_NAMES = 4;
	/**
	 * Holds the most specific message bundle found. It is set once, but stays null while no bundle
	 * loads, so each call searches again.
	 */
	private static ResourceBundle viewerMessages = null;
	private static Vector availableBundles = new Vector(MAX_BUNDLE_NAMES);
	private static PropertyResourceBundle propertyBundle = null;
	private static Vector availablePropertyBundles = new Vector(MAX_BUNDLE_NAMES);

	private static int IO_BUFFER_LENGTH = 4096;

	/**
	 * Tries the most specific bundle first, then the less specific ones in order. If no bundle has
	 * the key, the key itself is returned.
	 */
	private static String getMessageString(String messageKey) {
		String message = messageKey;
		try {
			message = getResourceBundle().getString(messageKey);
		} catch (MissingResourceException mre) {
			int size = availableBundles.size();
			// fall back to the less specific bundles; index 0 is the bundle already searched
			for(int i = 1; i < size; i++ ) {
				try {
					message = ((ResourceBundle)availableBundles.elementAt(i)).getString(messageKey);
					return message;
				} catch (MissingResourceException me) {
				}
			}
		}
		return message;	
	}

	/**
	 * Loads each candidate name as a .properties resource and inserts each success at the front,
	 * so the result runs from most to least specific. For fr_CA with only base and base_fr
	 * present, the result is [base_fr, base]. Missing or unreadable files are skipped.
	 */
	private static Vector availableBundlesFor(String name) {

		Vector bundleNames = new Vector(MAX_BUNDLE_NAMES);
		Vector returnBundles = new Vector(MAX_BUNDLE_NAMES);
		bundleNames = calculateBundleNames(name.replace('.', '/'), Locale.getDefault());
		InputStream stream = null;
		String resPathName = name.replace('.', '/');

		int size = bundleNames.size();
		for(int i = 0; i < size; i++) {
			resPathName = (String)bundleNames.elementAt(i) + ".properties";
			PropertyResourceBundle bundle = null;
			URL myurl = PViewerUtilities.class.getClassLoader().getResource(resPathName);
			if ( myurl != null ) {
				try {
					URLConnection myconn = myurl.openConnection();
					myconn.setUseCaches(true);
					stream = myconn.getInputStream();
				} catch (IOException e) { }
			}
			
			if ( stream != null ) {
				stream = new BufferedInputStream(stream);
				try {
					bundle = new PropertyResourceBundle(stream);
					returnBundles.insertElementAt(bundle, 0);
				} catch (Exception e) {
				} finally {
					try {
						stream.close();
					} catch (Exception e) { };
				}
				
			}
		}
		return returnBundles;
	}

	private static ResourceBundle getResourceBundle() {
		if ( viewerMessages == null ) {
			availableBundles = availableBundlesFor(RESOURCE_BASE_NAME);
			if ( !availableBundles.isEmpty() ) {
				viewerMessages = (PropertyResourceBundle)availableBundles.elementAt(0);
			}
		}
		return viewerMessages;
	}

	/**
	 * Builds candidate names from least to most specific. An empty locale, en or en_US yields only
	 * the base name, so English is read from the base file. de_DE yields base, base_de and
	 * base_de_DE.
	 */
	private static Vector calculateBundleNames(String baseName, Locale locale) {

		Vector result = new Vector(MAX_BUNDLE_NAMES);
		String language = locale.getLanguage();
		int languageLength = language.length();
		String country = locale.getCountry();
		int countryLength = country.length();
		String variant = locale.getVariant();
		int variantLength = variant.length();

		result.addElement(baseName);

		if ((languageLength + countryLength + variantLength) == 0) return result;

		if ((language.equals("en")) && ((country.equals("US")) || (country.equals("")) ) && variant.equals("")) return result;
		
		StringBuffer temp = new StringBuffer(baseName);
		temp.append('_');
		temp.append(language);
		result.addElement(temp.toString());

		if (countryLength + variantLength == 0) return result;

		temp.append('_');
		temp.append(country);
		result.addElement(temp.toString());

		if (variantLength == 0) return result;

		temp.append('_');
		temp.append(variant);
		result.addElement(temp.toString());
		return result;
	}
	
	/**
	 * If no bundle could be loaded, the lookup throws, and the catch turns that into an empty
	 * string rather than the key.
	 */
	public static String getMessage(String messageKey) {
		String message = "";
		try {
			message = getMessageString(messageKey);
		} catch (Throwable e) {
		}
		return message;
	}
	
	public static String getMessage(String messageKey, Object [] args) {
		String message = "";
		try {
			message = getMessageString(messageKey);
			// MessageFormat fills {0}, {1} and so on from args. Any failure, including a malformed
			// pattern, yields an empty string.
			message = MessageFormat.format(message, args);
		} catch (Throwable e) {
			message = "";
		}
		return message;
	}
	
	/**
	 * Falls back to left-to-right if the orientation lookup throws.
	 */
	public static boolean isLeftToRight() {
		try {
			return ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
		} catch (Throwable t) {
		}
		return true;
	}

	public static boolean getBooleanProperty(String key,Properties properties,boolean defaultValue) {
		
		String prop = properties.getProperty(key);
		if(prop == null)
			return defaultValue;
			
		// Only true or false, in any case, is accepted. Anything else, such as yes, is overwritten
		// in properties with the default, and a warning is printed.
		if(prop.equalsIgnoreCase("true") || prop.equalsIgnoreCase("false")){
			boolean value = (new Boolean(prop)).booleanValue();
			return value;
		}
		else{
			properties.put(key, Boolean.toString(defaultValue));
			System.out.println(getMessage("preference.InvalidValue",new Object[]{key}));
			
			return defaultValue;
		}
	}
	
	public static void setBooleanProperty(String key,Properties properties, boolean value) {
		String prop = Boolean.toString(value);
		properties.setProperty(key, prop);
	}
	
	/**
	 * A non-numeric value is not caught here, so NumberFormatException reaches the caller; the
	 * ranged overload below catches it instead.
	 */
	public static int getIntegerProperty(String key, Properties properties, int defaultValue) {
	
		String prop = properties.getProperty(key);
		if(prop == null)
			return defaultValue;
		
		int value = Integer.parseInt(prop);
		return value;
	}
	
	public static int getIntegerProperty(	String key, Properties properties, 
											int defaultValue, int minValue, int maxValue) {
	
		String prop = properties.getProperty(key);
		if(prop == null)
			return defaultValue;
		
		try{
			int value = Integer.parseInt(prop);
			// Bounds are inclusive. An out-of-range or non-numeric value returns the default with
			// a warning and leaves the stored value as it was.
			if((value > maxValue) || (value < minValue)){
				System.out.println(getMessage("preference.InvalidValue",new Object[]{key}));
				return defaultValue;
			}
			
			return value;
		}
		catch(NumberFormatException e){
			System.out.println(getMessage("preference.InvalidValue",new Object[]{key}));
			return defaultValue;
		}
	}
	
	public static void setIntegerProperty(String key,Properties properties, int value) {
		String prop = Integer.toString(value);
		properties.setProperty(key, prop);
	}
	
	public static String getColorProperty(String key,Properties properties,String defaultValue) {
	
		String o = properties.getProperty(key);
		if(o == null){
			return defaultValue;
		}
		
		// Color.decode only checks the value; the stored string is returned unchanged, so both
		// 0xFF0000 and #FF0000 pass as written.
		try{
			Color.decode(o);
			return o;
		}
		catch(NumberFormatException e){
			System.out.println(getMessage("preference.InvalidValue",new Object[]{key}));
			return defaultValue;
		}
	}
	
	public static String getColorProperty(	String key, Properties properties, 
											java.awt.Color defaultValue) {
		
		// Drops alpha and formats as unpadded hex. Color.RED (0xFFFF0000) becomes #ff0000, while
		// blue becomes #ff, which still decodes to 0x0000FF.
		String c = "#" + Integer.toHexString(defaultValue.getRGB() & 0xFFFFFF);
		return getColorProperty(key, properties, c);
	}

	public static void setColorProperty(String key,Properties properties, String value) {
		properties.put(key,value);
	}
	
	public static void setStringProperty(String key,Properties properties, String value) {
		properties.setProperty(key,value);
	}
	
	public static String getStringProperty(	String key,Properties properties, String defaultValue) {
		
		String prop = properties.getProperty(key);
		if(prop == null)
			return defaultValue;
		else
			return prop;
	}
	
	/**
	 * Matching ignores case and returns the stored spelling. With no match, or an empty
	 * validValues, the default is written back and returned with a warning.
	 */
	public static String getStringProperty(String key,Properties properties,String defaultValue, String[] validValues) {
		
		String prop = properties.getProperty(key);
		if(prop == null)
			return defaultValue;
			
		for(int i=0; i<validValues.length; i++){
			if(validValues[i].equalsIgnoreCase(prop)){
				return prop;
			}
		}
		
		System.out.println(getMessage("preference.InvalidValue",new Object[]{key}));
		properties.put(key, defaultValue);
			
		return defaultValue;
	}
	
	/**
	 * Returns the input unchanged when it holds no control characters; a NUL, line break or other
	 * control character makes it invalid and throws IllegalArgumentException.
	 */
	public static String validateInput(String input) {
		// null is rejected too, with no message; a rejected string is carried whole as the
		// exception message.
		if (input == null)
			throw new IllegalArgumentException();
		for (int i = 0; i < input.length(); i++) {
			if (Character.isISOControl(input.charAt(i)))
				throw new IllegalArgumentException(input);
		}
		return input;
	}

	public static String stripHtml(String sourceString) {
	
		// Removes each span from < to the next >: a<b>c</b> becomes ac, while an unmatched < as in
		// 1 < 2 stays.
		Pattern pattern = Pattern.compile("<[^>]*>", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sourceString);
		String newString = matcher.replaceAll("");
		return newString; 
	}

	/**
	 * Closes only the file stream it opens; outStream is neither flushed nor closed here.
	 */
	public static void writeFileToStream(File inFile, OutputStream outStream) throws IOException
	{
		BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
		try {
			writeStreamToStream(inStream, outStream);
		} finally {
			inStream.close();
		}
	}

	/**
	 * Closing the file stream flushes its buffer; inStream stays open for the caller.
	 */
	public static void writeStreamToFile(InputStream inStream, File outFile) throws IOException
	{
		BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
		try {
			writeStreamToStream(inStream, outStream);
		} finally {
			outStream.close();
		}
	}

	public static void writeStreamToStream(InputStream inStream, OutputStream outStream) throws IOException
	{
		byte [] buf = new byte[IO_BUFFER_LENGTH];
		int len = 0;
		// Copies until read returns -1. A read of zero bytes writes nothing and loops again.
		// Neither stream is flushed or closed.
		do {
			len = inStream.read(buf);
			if (0 < len)				 
				outStream.write(buf, 0, len);
		} while (0 <= len);
	}

	/**
	 * The overload is chosen by the argument's static type, so a Component passed as Object gets
	 * the form without the name.
	 */
	public static String showName(Component c) {
		if(c==null) return "component is null";
		String s = c.getClass().getName() + "@" + c.hashCode()+":"+ c.getName();
		return s;
	}

	public static String showName(Object c) {
		if(c==null) return "component is null";
		String s = c.getClass().getName() + "@" + c.hashCode();
		return s;
	}
	
	public static String howLong(long startTime, long endTime, String msg) {
		// Treats the times as milliseconds: a difference of 1500 gives msg:1.5 seconds.
		String s = msg+":"+((endTime - startTime)/1000.0)+" seconds";
		return s;
	}
    
    
}
