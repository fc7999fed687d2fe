/*
 * Holds the settings needed to fetch one document's parts: the cookie value, the URLs, the content
 * type, the charset, the server type and the page counts. All values are fixed at construction and
 * exposed read-only. DocServicesCallbacks reads them for each request, choosing the part query
 * parameter from the server type and the page count from the part counts.
 */
package com.ibm.ecm.applets.viewer;

import java.net.URL;

public class DocLoadInfo
{
   private String cookieProperty;
   private URL contextURL;
   private String docURLString;
   private String contentType;
   private String charset;
   private String serverType;
   private int partCount;
   /**
    * Page count reported for every part except the last; with a partCount of 3, parts 0 and 1
    * report this value.
    */
   private int partPageCount;
   /**
    * Page count reported only for the final part, whose index is partCount - 1.
    */
   private int lastPartPageCount;

   public DocLoadInfo(String cookieProperty, URL contextURL,
      String docURLString, String contentType, String charset,
      String serverType, int partCount, int partPageCount,
      int lastPartPageCount)
   {
      this.cookieProperty = cookieProperty;
      this.contextURL = contextURL;
      this.docURLString = docURLString;
      this.contentType = contentType;
      this.charset = charset;
      this.serverType = serverType;
      this.partCount = partCount;
      this.partPageCount = partPageCount;
      this.lastPartPageCount = lastPartPageCount;
   }

   public String getCookieProperty()
   {
      return cookieProperty;
   }

   public URL getContextURL()
   {
      return contextURL;
   }

   public String getDocURLString()
   {
      return docURLString;
   }

   public String getContentType()
   {
      return contentType;
   }

   public String getCharset()
   {
      return charset;
   }

   public String getServerType()
   {
      return serverType;
   }

   public int getPartCount()
   {
      return partCount;
   }

   public int getPartPageCount()
   {
      return partPageCount;
   }

   public int getLastPartPageCount()
   {
      return lastPartPageCount;
   }
}
