/*
 * Reads the main attributes of one jar's META-INF/MANIFEST.MF, found by jar name or path among the
 * manifests a class loader can see. getManifestAttributes tries the class loader of the given
 * object's class, then the system class loader, then the current thread's context class loader,
 * stopping at the first that yields a non-null list. The last two are fetched inside doPrivileged
 * blocks, and a SecurityException there just moves on to the next. The result holds one value per
 * requested name in the same order; null means bad arguments or no matching jar.
 */
package com.ibm.ecm.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class JarManifest {

   /*======================================================================
    ** Attribute Constants
    **====================================================================*/

   public static final String IMPLEMENTATION_TITLE =
      "Implementation-Title";

   public static final String IMPLEMENTATION_VENDOR =
      "Implementation-Vendor";

   public static final String IMPLEMENTATION_VERSION =
      "Implementation-Version";

   public static final String SPECIFICATION_TITLE =
      "Specification-Title";

   public static final String SPECIFICATION_VENDOR =
      "Specification-Vendor";

   public static final String SPECIFICATION_VERSION =
      "Specification-Version";

   public static final String BUILD_DATE =
      "Build-Date";

   public static final String COPYRIGHT =
      "Copyright";

   /*======================================================================
    ** Methods
    **====================================================================*/

   public static List getManifestAttributes (
      Object logicalMemberOfUndetectedJar,  // e.g., "this", as in an inner class, or null
      String jarNameOrPath,                 // e.g., "xl.jar" or "/company/product/xl/imp.jar"
      String[] attributeNames               // e.g., new String[] { JarManifest.IMPLEMENTATION_VERSION
         )
   {
      // Either argument being null returns null before any class loader is searched.
      if (jarNameOrPath == null || attributeNames == null)
      {
         return null;
      }

      List results = null;
      ClassLoader classLoader = null;

      // With no object given, the search starts at the system class loader.
      if (logicalMemberOfUndetectedJar != null)
      {
         classLoader = logicalMemberOfUndetectedJar.getClass().getClassLoader();
         results = getManifestAttributesViaAClassLoader (
            jarNameOrPath,
            attributeNames,
            classLoader
            );
      }
      if (results != null)
      {
         return results;
      }

      try
      {
         // Java 2 System Classloader
         classLoader = getPrivilegedSystemClassLoader();
         results = getManifestAttributesViaAClassLoader (
            jarNameOrPath,
            attributeNames,
            classLoader
            );
      }
      catch (SecurityException ex) {}
      if (results != null)
      {
         return results;
      }

      try
      {
         classLoader = getPrivilegedThreadClassLoader();
         results = getManifestAttributesViaAClassLoader (
            jarNameOrPath,
            attributeNames,
            classLoader
            );
      }
      catch (SecurityException ex) {}

      // Still null when no loader found a matching jar.
      return results;
   }

   private static List getManifestAttributesViaAClassLoader (
      String jarNameOrPath,                 // e.g., "xl.jar" or "/company/product/xl/imp.jar"
      String[] attributeNames,              // e.g., new String[] { JarManifest.IMPLEMENTATION_VERSION
      ClassLoader classLoader               // e.g., logicalMemberOfUndetectedJar.getClass().getClassLoader()
      )
   {
      Enumeration urls;

      try
      {
         // Every manifest visible to this loader, one URL per jar or directory; an IOException
         // reports null so the caller tries the next loader.
         urls = classLoader.getResources ("META-INF/MANIFEST.MF");
      }
      catch (IOException ex)
      {
         return null;
      }

      String pathComponent = null;
      String jarWithoutSlash = null;
      String jarWithSlash = null;

      // A name containing '/' is matched as a path suffix: "/company/product/xl/imp.jar" becomes
      // "/company/product/xl/imp.jar!/meta-inf/manifest.mf", while a name ending in '/' is taken
      // as a directory and gets "meta-inf/manifest.mf" appended directly.
      if (jarNameOrPath.indexOf ('/') >= 0)
      {
         pathComponent =
            (jarNameOrPath +
            (jarNameOrPath.endsWith ("/") ? "" : "!/") +
            "META-INF/MANIFEST.MF").
            toLowerCase();
      }
      else
      {
         jarWithoutSlash =
            (jarNameOrPath +
            "!/" +
            "META-INF/MANIFEST.MF").
            toLowerCase();
         // For a bare "xl.jar", requiring the suffix "/xl.jar!/meta-inf/manifest.mf" keeps a jar
         // such as "myxl.jar" from matching, and the unslashed form covers a path that is exactly
         // the jar name.
         jarWithSlash = ("/" + jarWithoutSlash);
      }

      // Loop over all the jars detected by a classLoader
      // -- until one is found matching the name being searched for,
      //    whether fully or partially qualified it may be.
      while (urls.hasMoreElements())
      {
         URL url = (URL) urls.nextElement();
         // Both sides are lower-cased, so matching ignores case.
         String path = url.getPath().toLowerCase();

         // Skip this URL unless one of the patterns built above matches; patterns left null never
         // match.
         if ((jarWithSlash==null || !path.endsWith (jarWithSlash)) &&
             !path.equals (jarWithoutSlash)                        &&
             (pathComponent==null || !path.endsWith (pathComponent))
            )
         {
            continue;
         }

         List results = new ArrayList (attributeNames.length);
         Manifest mf;

         try (InputStream in = url.openStream())
         {
            // NOTE: The InputStream is closed once the manifest is read.
            mf = new Manifest (in);
         }
         catch (IOException ex)
         {
            // The first matching jar is final: an unreadable manifest gives an empty, non-null
            // list, which also ends the search across the remaining loaders.
            return results;
         }

         Attributes attributes = mf.getMainAttributes();

         for (int ii=0; ii < attributeNames.length; ii++)
         {
            String attributeName = attributeNames[ii];
            String attributeValue = attributes.getValue (attributeName);

            // Null is added for a missing attribute so positions stay aligned with attributeNames.
            results.add (attributeValue);
         }

         return results;
      } // end while jars to find

      // Null lets getManifestAttributes go on to the next loader.
      return null;
   } // end getManifestAttributesViaAClassLoader

   private static final ClassLoader getPrivilegedSystemClassLoader()
   {
      Object o =
         AccessController.doPrivileged
            (new PrivilegedAction() {
               @Override
               public Object run() { return ClassLoader.getSystemClassLoader(); }});

      return (ClassLoader) o;
   }

   private static final ClassLoader getPrivilegedThreadClassLoader()
   {
      Object o =
         AccessController.doPrivileged
            (new PrivilegedAction() {
               @Override
               public Object run() { return Thread.currentThread().getContextClassLoader(); }});

      return (ClassLoader) o;
   }

} // end class JarManifest
