/*
 * Holds the headers and cookies sent with a request and exposes them two ways: as read-only lists
 * in their given order, and through name lookups for the Authorization header and the LtpaToken2
 * and JSESSIONID cookies. The constructor fills two hash maps from the lists once, so the lookups
 * do no searching; the maps are not refreshed afterwards.
 */
package com.ibm.casemgmt.intgimpl.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the set of authentication headers and cookies to be submitted with an IBM Case Manager request. 
 *
 */
public final class CaseMgmtAuthentication
{
   public static final String HTTP_HEADER_NAME_AUTHORIZATION = "Authorization";   
   public static final String HTTP_COOKIE_NAME_LTPA_TOKEN2 = "LtpaToken2";
   public static final String HTTP_COOKIE_NAME_JSESSIONID = "JSESSIONID";

 
   
   /**
    * Representing an HTTP header name-value pair.
    *
    */
   public static final class Header
   {
      private final String name;
      private final String value;
      
      public Header(String headerName, String headerValue)
      {
         this.name = headerName;
         this.value = headerValue;
      }
      
      public String getName()
      {
         return this.name;
      }
      
      public String getValue()
      {
         return this.value;
      }
   }
   
   
   /**
    * Representing an HTTP cookie name-value pair.
    *
    */
   public static final class Cookie
   {
      private final String name;
      private final String value;
      
      public Cookie(String cookieName, String cookieValue)
      {
         this.name = cookieName;
         this.value = cookieValue;
      }
      
      public String getName()
      {
         return this.name;
      }
      
      public String getValue()
      {
         return this.value;
      }
   }

   
   private final List<Header> headers;
   private final List<Cookie> cookies;
   
   // Maps for fast header and cookie lookup by name.
   private final Map<String, String> headerNamesToValues = new HashMap<String, String>();
   private final Map<String, String> cookieNamesToValues = new HashMap<String, String>();
   
   /**
    * A null list becomes an empty one. The stored lists are unmodifiable views over the caller's
    * lists, not copies, so later changes by the caller show through getHeaders and getCookies but
    * not through the name lookups filled here.
    */
   public CaseMgmtAuthentication(List<Header> headers, List<Cookie> cookies)
   {
      List<Header> tempHeaders = headers;
      if (tempHeaders == null)
      {
         tempHeaders = new ArrayList<Header>();
      }      
      this.headers = Collections.unmodifiableList(tempHeaders);
      Iterator<Header> headersIt = tempHeaders.iterator();
      while (headersIt.hasNext())
      {
         Header header = headersIt.next();
         // With duplicate names the later entry wins in the map: for example, two Authorization
         // headers "A" then "B" make getAuthorization return "B", while getHeaders still lists
         // both.
         this.headerNamesToValues.put(header.getName(), header.getValue());
      }
      

      List<Cookie> tempCookies = cookies;
      if (tempCookies == null)
      {
         tempCookies = new ArrayList<Cookie>();
      }
      this.cookies = Collections.unmodifiableList(tempCookies);
      Iterator<Cookie> cookiesIt = tempCookies.iterator();
      while (cookiesIt.hasNext())
      {
         Cookie cookie = cookiesIt.next();
         this.cookieNamesToValues.put(cookie.getName(), cookie.getValue());
      }
   }
   
   public List<Header> getHeaders()
   {
      return this.headers;
   }   
   
   public List<Cookie> getCookies()
   {
      return this.cookies;
   }
   
   
   /**
    * Returns null when no Authorization header was supplied.
    */
   public String getAuthorization()
   {
      return this.headerNamesToValues.get(HTTP_HEADER_NAME_AUTHORIZATION);
   }

   
   /**
    * Returns null when the cookie is absent; getJSessionID below behaves the same way.
    */
   public String getLtpaToken2()
   {
      return this.cookieNamesToValues.get(HTTP_COOKIE_NAME_LTPA_TOKEN2);
   }
   
   public String getJSessionID()
   {
      return this.cookieNamesToValues.get(HTTP_COOKIE_NAME_JSESSIONID);
   }
   
}
