/*
 * Resolves localized message text from properties resources on the class path. getMessage calls
 * getMessageString, which first loads, through getResourceBundle, the bundles that
 * availableBundlesFor builds from the names calculateBundleNames derives for the default locale.
 * The loaded bundles are kept in shared static fields, most specific first. A key is looked up in
 * them in that order, and the key itself is returned when no bundle has it.
 */
package com.fenrirel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

class PUtilities
{
  private static String RESOURCE_BASE_NAME = "com.ibm.mm.viewer.CMBViewerMessages";
  
  private static final int MAX_BUNDLE_NAMES = 4;
  
  /**
   * The most specific loaded bundle; it stays null when none was found, so the load is tried again
   * on the next lookup.
   */
  private static ResourceBundle viewerMessages = null;
  
  /**
   * Loaded bundles, most specific first; element 0 is the same bundle as viewerMessages.
   */
  private static Vector availableBundles = new Vector(4);
  
  private static String getMessageString(String key)
  {
        // Starting from the key means a key that is missing from every bundle is returned
        // unchanged.
        String value = key;
    try
    {
      value = getResourceBundle().getString(key);
    }
    catch (MissingResourceException mre)
    {
      // Index 0 was already tried, so the loop starts at 1 and moves from the more specific
      // bundles to the less specific ones.
      int n = availableBundles.size();
      for (int i = 1; i < n; i++) {
        try
        {
          return ((ResourceBundle)availableBundles.elementAt(i)).getString(key);
        }
        catch (MissingResourceException me) {}
      }
    }
    return value;
  }
  
  private static Vector availableBundlesFor(String baseName)
  {
    Vector bundleNames = new Vector(4);
    Vector returnBundles = new Vector(4);
    // Names run from least to most specific; for fr_CA they are base, base_fr and base_fr_CA.
    bundleNames = calculateBundleNames(baseName.replace('.', '/'), Locale.getDefault());

    InputStream stream = null;

    String resPathName = baseName.replace('.', '/');
    int size = bundleNames.size();
    for (int i = 0; i < size; i++)
    {
      resPathName = (String)bundleNames.elementAt(i) + ".properties";
      
      URL myurl = PUtilities.class.getClassLoader().getResource(resPathName);
      if (myurl !=  null)
        try
        {
          URLConnection myconn = myurl.openConnection();
          myconn.setUseCaches(true);
          stream = myconn.getInputStream();
        }
        catch (IOException e) {}
      if (stream != null)
      {
        stream = new BufferedInputStream(stream);
        try
        {
          PropertyResourceBundle bundle = new PropertyResourceBundle(stream);
          // Inserting at the front reverses the name order, so the most specific bundle ends up at
          // index 0.
          returnBundles.insertElementAt(bundle, 0);
        }
        catch (Exception e)
        {
          try
          {
            stream.close();
          }
          catch (Exception e1) {}
          // A resource that fails to parse is closed and skipped, and the load goes on with the
          // next name.
          continue;
        }
        catch (Throwable e)
        {
          try
          {
            stream.close();
          }
          catch (Exception e1) {}
          throw e;
        }
        try
        {
          stream.close();
        }
        catch (Exception e) {}
      }
    }
    return returnBundles;
  }
  
  private static ResourceBundle getResourceBundle()
  {
    if (viewerMessages == null)
    {
      availableBundles = availableBundlesFor(RESOURCE_BASE_NAME);
      if (!availableBundles.isEmpty()) {
        viewerMessages = (PropertyResourceBundle)availableBundles.elementAt(0);
      }
    }
    return viewerMessages;
  }
  
  private static Vector calculateBundleNames(String base, Locale locale)
  {
    Vector result = new Vector(4);
    
    String language = locale.getLanguage();
    int languageLength = language.length();
    String country = locale.getCountry();
    int countryLength = country.length();
    String variant = locale.getVariant();
    int variantLength = variant.length();
    
    result.addElement(base);
    
    if (languageLength + countryLength + variantLength == 0) {
      return result;
    }
    // English with no variant and a country of US or none uses only the base resource, so en_US
    // yields just the base name.
    if ((language.equals("en")) && ((country.equals("US")) || 
      (country.equals(""))) && (variant.equals("")))
    {
      return result;
    }
    StringBuffer temp = new StringBuffer(base);
    temp.append('_');
    temp.append(language);
    
    result.addElement(temp.toString());
    
    if (countryLength + variantLength == 0) {
      return result;
    }
    temp.append('_');
    temp.append(country);
    
    result.addElement(temp.toString());
    
    if (variantLength == 0) {
      return result;
    }
    temp.append('_');
    temp.append(variant);
    
    result.addElement(temp.toString());
    
    return result;
  }
  
  public static String getMessage(String key)
  {
    String result = null;
    try
    {
      // If no bundle could be loaded, getResourceBundle returns null and the resulting exception
      // is caught here, so callers get an empty string.
      result = getMessageString(key);
    }
    catch (Throwable e)
    {
      result = "";
    }
    return result;
  }
}
