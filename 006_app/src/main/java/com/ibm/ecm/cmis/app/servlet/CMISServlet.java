/*
 * Routes every HTTP request to a collection bean. service sets the client locale and lets
 * HttpServlet dispatch to doGet, doPost, doPut or doDelete. Each of those builds header and
 * parameter maps, resolves a BaseCollection from the "collection" parameter through BeanFactory,
 * and hands it a CMISRequestInfo plus the request and response streams. Failures go to the
 * configured exception handler, and BaseCMISExceptions that reach service become plain-text error
 * bodies. A per-thread debug flag, set only by doGet and cleared by service, decides whether stack
 * traces appear in those bodies. init must run first, because it sets the prefix, the filter, the
 * monitoring switch and the paging defaults.
 */
package com.ibm.ecm.cmis.app.servlet;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.factory.BeanFactory;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.exceptions.BaseCMISException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.CMISBootstrap;
import com.ibm.ecm.integration.common.authentication.exception.AuthenticationException;
import com.ibm.ecm.integration.common.logging.TraceUtil;
import com.ibm.ecm.integration.common.messageTrace.MessageTraceHandlerFactory;
import com.ibm.ecm.integration.common.monitoring.SystemMonitor;
import com.ibm.ecm.integration.common.nls.LocaleHandlerFactory;
import com.ibm.ecm.integration.common.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMISServlet extends HttpServlet
{
   private static final long serialVersionUID = -6361469649647240690L;
   public static final String PARAM_OBJECTSTORE = "objectstore";


   /**
    * Stays null unless init finds a paramFilterConfig parameter; getParams skips filtering while
    * it is null.
    */
   protected ParamFilter paramFilter = null;
   /**
    * Parameters whose names start with this prefix reach the collection bean as properties, with
    * the prefix removed. It also names the contentPath, rendererConfig and dataSourceConfig
    * entries that getParams adds.
    */
   protected String collectionParamPrefix = "c.";
   /**
    * Servlet-wide default for showing stack traces in error bodies; a per-request value in
    * requestDebugMode overrides it.
    */
   protected boolean debugMode = true;
   /**
    * Added to every parameter map under the collection prefix. When it is null, extractParams
    * drops the entry because it skips null values.
    */
   protected String rendererProperties = null;
   protected String dataSourceProperties = null;
   private static Log logger = LogFactory.getLog(CMISServlet.class);
   /**
    * Set from the CMIS config in init. When true, the finally blocks record trace details even
    * with debug logging off.
    */
   private boolean monitoring = true;
   /**
    * Null means "use debugMode". service removes it after each request, so a pooled thread does
    * not carry one request's flag into the next.
    */
   private static final ThreadLocal<Boolean> requestDebugMode = new ThreadLocal<Boolean>();
   

   /**
    * Deletes through the resolved collection; unlike POST and PUT, no request body stream is
    * handed over.
    */
   protected void doDelete(
         HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse)
         throws ServletException, IOException
   {
      long startTime = System.currentTimeMillis();
      if ( logger.isTraceEnabled() ) 
      {  logger.trace(TraceUtil.entry("doDelete")); }
      BaseCollection collection = null;
      try
      {
         if ( logger.isDebugEnabled() ) 
         {
            if ( httpServletRequest.getUserPrincipal() != null )
            {   logger.debug("User:"+httpServletRequest.getUserPrincipal().getName()+" ServletRoot:Recieved DELETE request: " + httpServletRequest.getRequestURL());}
            else
               logger.debug("ServletRoot:Recieved DELETE request: " + httpServletRequest.getRequestURL());
         }
                  
         Map headers = getHeaders(httpServletRequest);
         Map params = getParams(httpServletRequest);
         
         if ( logger.isDebugEnabled() ) {logger.debug("params: " + AppUtil.dumpParams(params));}
    
         // Set before any output stream is taken. handleException builds its PrintStream with this
         // same encoding, so error text matches normal output.
         httpServletResponse.setCharacterEncoding(AppUtil.getResponseEncoding(headers));
         collection = getCMISCollection(params);
         // getCMISCollection returns null when "collection" is absent or empty. The exception
         // propagates to service's catch, which passes it to the exception handler.
         if (collection == null)
         {
            throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
                  new Object[] { httpServletRequest.getRequestURL(), "[collection]"});
         }
          ServletOutputStream SoS = httpServletResponse.getOutputStream();
         CMISRequestInfo rs = new CMISRequestInfo(params,headers);
         collection.delete(rs,SoS,httpServletResponse);
        
      }
      finally
      {
    	  // Runs on success and failure alike. collection is still null if resolution threw, so
    	  // only the operation name is recorded then.
    	  if (logger.isDebugEnabled() || monitoring)
        	{
          if (collection!= null)
        	{ 
        	  if (collection.getCollectionURLBuilder() != null)
        	  {
        	    // Example: a base URL of ".../cmis" and a collection class named Children give
        	    // ".../cmis/Children".
        	    String nameUrl = collection.getCollectionURLBuilder().getServiceBaseUrl()+"/"+collection.getClass().getSimpleName();
        	    MessageTraceHandlerFactory.setTargetName(nameUrl);
        	  }
        	  if (collection.getDataSource() != null 
        	  	   &&  collection.getDataSource().getRepository() != null)
        	  {
        	      MessageTraceHandlerFactory.setRepositoryName(collection.getDataSource().getRepository().getName());
        	  }
        	}
        	MessageTraceHandlerFactory.setOperationName(httpServletRequest.getMethod());
        	}
         if ( logger.isTraceEnabled() ) 
         {  logger.trace(TraceUtil.exitWithPerf("doDelete", startTime," DELETE request: " + httpServletRequest.getRequestURL())); }
      }

    }  

   /**
    * The only handler that reads the "debug" parameter into the per-thread flag.
    */
   protected void doGet(
         HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse)
         throws ServletException, IOException
   {
      long startTime = System.currentTimeMillis();
      if ( logger.isTraceEnabled() ) 
      {  logger.trace(TraceUtil.entry("doGet")); }
      BaseCollection collection = null;
      try
      {
         if ( logger.isDebugEnabled() ) 
         {
            if ( httpServletRequest.getUserPrincipal() != null )
            {   logger.debug("User:"+httpServletRequest.getUserPrincipal().getName()+" ServletRoot:Recieved get request: " + httpServletRequest.getRequestURL());}
            else
               logger.debug("ServletRoot:Received get request: " + httpServletRequest.getRequestURL());
         }

         // The shared field is copied here and written back once collection.get returns. A change
         // made to debugMode during this GET therefore does not outlast a normal return.
         boolean myDebugMode = debugMode;
         
         Map<String,Object> headers = getHeaders(httpServletRequest);
         Map params = getParams(httpServletRequest);
         
         if ( logger.isDebugEnabled() ) {logger.debug("params: " + AppUtil.dumpParams(params));}
         
         String debugParm = "debug";
         // "debug=true" turns traces on for this request. Any other value, even an empty one,
         // turns them off despite debugMode. Without the parameter the thread value stays null.
         if ( params.containsKey(debugParm) ) {
            if ( "true".equals(AppUtil.getParam(debugParm, params)) ) {
               requestDebugMode.set(Boolean.TRUE);
            } else {
               requestDebugMode.set(Boolean.FALSE);
            }
         } 
    
         httpServletResponse.setCharacterEncoding(AppUtil.getResponseEncoding(headers));
         collection = getCMISCollection(params);

         if (collection == null)
         {
                
            throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
                  new Object[] { httpServletRequest.getRequestURL(), "[collection]"});

         }

        CMISRequestInfo rs = new CMISRequestInfo(params,headers);
        // The collection writes the response body directly to the servlet output stream.
        collection.get(rs,httpServletResponse.getOutputStream(),httpServletResponse);
         
         debugMode = myDebugMode;
         
      }
      finally
      {
    	  if (logger.isDebugEnabled() || monitoring)
      	  {
       		if (collection!= null)
        	{	
        	  if (collection.getCollectionURLBuilder() != null)
        	  {
        	    String nameUrl = collection.getCollectionURLBuilder().getServiceBaseUrl()+"/"+collection.getClass().getSimpleName();
        	    MessageTraceHandlerFactory.setTargetName(nameUrl);
        	  }
        	  if (collection.getDataSource() != null 
        	  	   &&  collection.getDataSource().getRepository() != null)
        	  {
        	      MessageTraceHandlerFactory.setRepositoryName(collection.getDataSource().getRepository().getName());
        	  }
        	}
        	MessageTraceHandlerFactory.setOperationName(httpServletRequest.getMethod());
        	}
         if ( logger.isTraceEnabled() ) 
         {  logger.trace(TraceUtil.exitWithPerf("doGet", startTime," GET request: " + httpServletRequest.getRequestURL())); }
      }

    }  

   /**
    * Same flow as GET, but the collection also receives the request body stream to read the posted
    * content.
    */
   protected void doPost(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse)
   throws ServletException, IOException
   {
      long startTime = System.currentTimeMillis();
      if ( logger.isTraceEnabled() ) 
      {  logger.trace(TraceUtil.entry("doPost")); }
      BaseCollection collection = null;
      try
      {
         if ( logger.isDebugEnabled() ) 
         {
            if ( httpServletRequest.getUserPrincipal() != null )
            {   logger.debug("User:"+httpServletRequest.getUserPrincipal().getName()+" ServletRoot:Recieved POST request: " + httpServletRequest.getRequestURL());}
            else
               logger.debug("ServletRoot:Recieved POST request: " + httpServletRequest.getRequestURL());
         }

  
         Map headers = getHeaders(httpServletRequest);
         Map params = getParams(httpServletRequest);

         if ( logger.isDebugEnabled() ) {logger.debug("params: " + AppUtil.dumpParams(params));}

         httpServletResponse.setCharacterEncoding(AppUtil.getResponseEncoding(headers));
         collection = getCMISCollection(params);
         if (collection == null)
         {
            throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
                  new Object[] { httpServletRequest.getRequestURL(), "[collection]"});
         }
         CMISRequestInfo rs = new CMISRequestInfo(params,headers);
         collection.post(rs,httpServletRequest.getInputStream(),
                               httpServletResponse.getOutputStream(),
                               httpServletResponse);
      }
      finally
      { 
    	if (logger.isDebugEnabled() || monitoring)
    	{
        	if (collection!= null)
      	{ 
      	  if (collection.getCollectionURLBuilder() != null)
      	  {
      	    String nameUrl = collection.getCollectionURLBuilder().getServiceBaseUrl()+"/"+collection.getClass().getSimpleName();
      	    MessageTraceHandlerFactory.setTargetName(nameUrl);
      	  }
      	  if (collection.getDataSource() != null 
      	  	   &&  collection.getDataSource().getRepository() != null)
      	  {
      	      MessageTraceHandlerFactory.setRepositoryName(collection.getDataSource().getRepository().getName());
      	  }
      	}
      	MessageTraceHandlerFactory.setOperationName(httpServletRequest.getMethod());
        }
         if ( logger.isTraceEnabled() ) 
         {  logger.trace(TraceUtil.exitWithPerf("doPost", startTime," POST request: " + httpServletRequest.getRequestURL())); }
      }
    }

   /**
    * Like POST, the collection gets both the request body and the response stream.
    */
   protected void doPut(HttpServletRequest httpServletRequest,
                        HttpServletResponse httpServletResponse)
   throws ServletException, IOException
   {
      long startTime = System.currentTimeMillis();
      if ( logger.isTraceEnabled() ) 
      {  logger.trace(TraceUtil.entry("doPut")); }
      BaseCollection collection = null;
      try
      {
         if ( logger.isDebugEnabled() ) 
         {
            if ( httpServletRequest.getUserPrincipal() != null )
            {   logger.debug("User:"+httpServletRequest.getUserPrincipal().getName()+" ServletRoot:Recieved PUT request: " + httpServletRequest.getRequestURL());}
            else
               logger.debug("ServletRoot:Recieved PUT request: " + httpServletRequest.getRequestURL());
         }               

         Map headers = getHeaders(httpServletRequest);
         Map params = getParams(httpServletRequest);
         
         if ( logger.isDebugEnabled() ) {logger.debug("params: " + AppUtil.dumpParams(params));}
               
         httpServletResponse.setCharacterEncoding(AppUtil.getResponseEncoding(headers));
         collection = getCMISCollection(params);
         if (collection == null)
         {
            throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
                  new Object[] { httpServletRequest.getRequestURL(), "[collection]"});
         }
         ServletInputStream sis = httpServletRequest.getInputStream();
         ServletOutputStream sos = httpServletResponse.getOutputStream();
         CMISRequestInfo rs = new CMISRequestInfo(params,headers);
         collection.put(rs,sis,sos,httpServletResponse);
      }
      finally
      {
		if (logger.isDebugEnabled() || monitoring)
		{
        	if (collection!= null)
      	{ 
      	  if (collection.getCollectionURLBuilder() != null)
      	  {
      	    String nameUrl = collection.getCollectionURLBuilder().getServiceBaseUrl()+"/"+collection.getClass().getSimpleName();
      	    MessageTraceHandlerFactory.setTargetName(nameUrl);
      	  }
      	  if (collection.getDataSource() != null 
      	  	   &&  collection.getDataSource().getRepository() != null)
      	  {
      	      MessageTraceHandlerFactory.setRepositoryName(collection.getDataSource().getRepository().getName());
      	  }
      	}
      	MessageTraceHandlerFactory.setOperationName(httpServletRequest.getMethod());
        }
         if ( logger.isTraceEnabled() ) 
         {  logger.trace(TraceUtil.exitWithPerf("doPut", startTime," PUT request: " + httpServletRequest.getRequestURL())); }
         
      }

    }

   /**
    * parseCollectionParam may already have replaced a path-style value with its context segment. A
    * name without a dot goes through Util.capitalize, while a dotted name is used as given.
    * Lookups that fail are rethrown tagged with the name. A null or empty name yields null rather
    * than an exception.
    */
   protected BaseCollection getCMISCollection(Map params)
      throws IOException
   {
      BaseCollection result = null;

      String name = AppUtil.getParam("collection", params);

      // Only parameters carrying the prefix become bean properties. For example, "c.contentPath"
      // arrives as "contentPath".
      Map cprops = extractParams(params, collectionParamPrefix, ";");

      if (name != null && !name.equalsIgnoreCase(""))
      {
         if (name.indexOf(".") < 0)
         {
            name = Util.capitalize(name);
         }

         try
         {
            result = (BaseCollection)BeanFactory.getInstance().getObject(name, "cmisCollection", cprops);
         }
         catch (ObjectNotFoundException onfe)
         {
            throw new ObjectNotFoundException(name, onfe);
         }

      }

      return result;
   }

   public String getCollectionParamPrefix()
   {
      return collectionParamPrefix;
   }

   /**
    * getHeader returns only the first value of a repeated header, so later values are dropped.
    */
   protected Map getHeaders(HttpServletRequest httpServletRequest)
   {
      Map result = new HttpHeaderMap();
      Enumeration iter = httpServletRequest.getHeaderNames();
      while (iter.hasMoreElements())
      {
        String headerName = (String)iter.nextElement();
        String headerValue = httpServletRequest.getHeader(headerName);
        result.put(headerName, headerValue);
      }
      return result;
    }

   /**
    * Always prints e.toString() to the body and the stack trace to standard error. The trace also
    * goes into the body when the thread flag is true, or when it is unset and debugMode is true.
    */
   protected void handleException(Exception e, int statusCode, HttpServletResponse response) throws IOException {

       response.setStatus(statusCode);
       response.setContentType("text/plain");
       OutputStream out = response.getOutputStream();
       PrintStream printer = new PrintStream(out, false, response.getCharacterEncoding());

       printer.println(e.toString());
       e.printStackTrace();
       Boolean requestDebug = requestDebugMode.get();
       if (requestDebug != null ? requestDebug.booleanValue() : debugMode) {
           printer.println("\n\n");
           e.printStackTrace(printer);
           if (e instanceof BaseCMISException) {
           }
       }
       printer.flush();
       // Closing the PrintStream also closes the response output stream, so nothing more can be
       // written afterwards.
       printer.close();

   }

   /**
    * Does nothing unless debug logging is on. Any Throwable is logged and swallowed, so init goes
    * on even if dumping fails.
    */
   public static void LogEnv()
   {
	   	if ( logger.isDebugEnabled() )
	   	{
	   		try
	   		{
	   			logger.debug("Environment Variables  ------- START ----------");
	   			Map envMap = System.getenv();
	   			// Each environment variable goes out as one "name = value" debug line.
	   			for (Object key : envMap.keySet())
	   				logger.debug(key.toString() + " = " + envMap.get(key).toString());
	   			logger.debug("Environment Variables  ----------  END  ----------");
	   			
	   			logger.debug("Environment Properties  ---------- START ----------");
	   		    Properties p = System.getProperties();
	   		    for (Object key : p.keySet())
	   		    	logger.debug(key.toString() + " = " + p.getProperty(key.toString()).toString());
	   		    logger.debug("Environment Properties ----------  END  ----------");
	   		    
	   		}
	   		catch(Throwable e)
	   		{
	   			logger.error(e.getMessage(), e);
	   		}
	   	}
   }
   
   public void init(ServletConfig servletConfig) throws ServletException
   {
      // Has to come first, because the filter loading below needs getServletContext.
      super.init(servletConfig);

   	   LogEnv();
	  
	  if ( logger.isDebugEnabled() ) {logger.debug("Initializing the Servlet.");}

      String t = servletConfig.getInitParameter("collectionParamPrefix");
      if (t != null)
      {
         collectionParamPrefix = t;
      }

      t = servletConfig.getInitParameter("debugMode");
      if (t != null)
      {
         // Any value other than "true", compared without case, turns debug mode off.
         debugMode = "true".equalsIgnoreCase(t);
      }

      t = servletConfig.getInitParameter("rendererProperties");
      if (t != null)
      {
         rendererProperties = t;
      }

      t = servletConfig.getInitParameter("dataSourceProperties");
      if (t != null)
      {
         dataSourceProperties = t;
      }

      t = servletConfig.getInitParameter("paramFilterConfig");
      if (t != null)
      {
         try
         {
        	 // The filter is loaded as a resource through the servlet context. A missing or
        	 // unreadable file fails init with a ServletException.
        	 Properties p = CMISBootstrap.getSingletonObject().getCmisConfig().loadPropertiesAsResource(t, getServletContext());
            paramFilter = new ParamFilter();
            paramFilter.configure(p);
         }
         catch (IOException e)
         {
            throw new ServletException("Could not load " + t, e);
         }
      }
      
      monitoring = CMISBootstrap.getSingletonObject().getCmisConfig().isMonitoringEnabled();
      // Registers the monitoring switch; service's error handling reads SystemMonitor.monitoring
      // to decide whether to flag error responses.
      SystemMonitor.instance(monitoring);

      
      // Static setters, so these paging defaults apply to every user of CMISPagingInfo, not just
      // this servlet.
      CMISPagingInfo.setDomain(CMISBootstrap.getSingletonObject().getDomain());
      CMISPagingInfo.setDefaultMaxItems(CMISBootstrap.getSingletonObject().getCmisConfig().getDefaultMaxItems());
      
   }

   /**
    * Expects the String[] form from getParameterMap and uses its first element. Only a value
    * starting with "/" is split. Example: "/repo1/children/folderA/doc" sets collection
    * "children", repositoryID "repo1", objectpath "/folderA/doc" and containmentname "/doc". The
    * full path is kept as prefix + "contentPath".
    */
   protected Map parseCollectionParam(Map params)
   {
      if (params.containsKey("collection"))
      {
         String[] val = (String[])(String[])params.get("collection");
         String fullpath = val[0];

         if (fullpath.startsWith("/"))
         {
            Map map = getPathParts(fullpath);
            // Replaces the array with a single String; for "/repo1" alone this is null, and the
            // request then fails as "no collection".
            params.put("collection",                        (String)map.get("context")); 
            params.put(collectionParamPrefix + "contentPath", fullpath);
            params.put("objectpath",                        (String)map.get("objectpath"));
            params.put("containmentname",                   (String)map.get("containmentname"));
            params.put("repositoryID",                      (String)map.get("repositoryID"));
            params.put("debug_pathbranch",                  (String)map.get("debug_pathbranch"));
         }

      }

      return params;
   }

   /**
    * Set before dispatch, so the response locale is fixed before any handler writes.
    */
   @Override
   protected void service(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse)
         throws ServletException, IOException
   {

	  Locale loc = LocaleHandlerFactory.getHandler().getClientLocale();
	  httpServletResponse.setLocale(loc);
   	   
      try
      {
         // Any exception from dispatch, including a BaseCMISException, is caught here first. The
         // outer catch therefore only sees what the configured handler throws.
         try
         {
            super.service(httpServletRequest, httpServletResponse);
         }
         catch (Exception e)
         {
         	if (SystemMonitor.monitoring) MessageTraceHandlerFactory.setErrorResponse(true);
            // the configured handler translates failures, possibly into a BaseCMISException
            CMISBootstrap.getSingletonObject().getExceptionHandler().handleException(e);
         }
      }
      catch (BaseCMISException e)
      {
    	if (SystemMonitor.monitoring) MessageTraceHandlerFactory.setErrorResponse(true);
    	// Authentication failures leave the servlet instead of becoming a plain-text body. The
    	// cast to Object keeps the instanceof check legal in Java whatever the two types'
    	// relation.
    	if ((Object) e instanceof AuthenticationException)
    	{
    	   throw e;
    	}
         handleException(e, e.getHttpErrorCode(), httpServletResponse);
      }
      finally
      {
         // Runs on every path, so the thread's debug flag never outlives the request.
         requestDebugMode.remove();
      }

   }

   public void setCollectionParamPrefix(String collectionParamPrefix)
   {
      this.collectionParamPrefix = collectionParamPrefix;
   }
   
   /**
    * Splits "/repo/context/rest". "/r/children" gives context "children" with an empty objectpath
    * and branch "collection". "/r/children/a/b" gives objectpath "/a/b", containment name "/b" and
    * branch "path". "/Service" gives context "Service" with no repository ID. "/r/Service" throws,
    * while "/r/Service/x" does not. A path without a leading slash only gets branch "noslash".
    */
   public static Map getPathParts(String contentPath)
   {
      Map map = new HashMap();
      String repositoryID = null;
      String context = null;
      String objectPath = null;
      String containmentName = null;
      String branch = null;
      
      if (contentPath.startsWith("/"))
      {
         contentPath = contentPath.substring(1);
         int nextSlash = contentPath.indexOf("/");
         repositoryID = (nextSlash >= 0) ? contentPath.substring(0,nextSlash) : contentPath;
         
         if (nextSlash > 0)
         {
            String tmp = contentPath.substring(nextSlash);
            tmp = tmp.substring(1);

            if (tmp.equalsIgnoreCase("Service"))
            {
               throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
                     new Object[] { contentPath, tmp });
            } 
            nextSlash = tmp.indexOf("/");
            if (nextSlash > 0)
            {
               objectPath = tmp.substring(nextSlash);
               context = tmp.substring(0,nextSlash);
               branch = "path";
            }
            else
            {
               context = tmp;
               objectPath = "";
               branch = "collection";
            }
         }
         else if (contentPath.equalsIgnoreCase("Service"))
         {
            context = "Service";
            repositoryID = null;
         }
      }
      else
      {
         branch = "noslash";
      }
      if (objectPath != null)
      {
    	 int nextSlash = objectPath.lastIndexOf("/");
         // A containment name appears only when the object path has two or more segments; "/doc"
         // has its last slash at index 0 and leaves it null.
         if (nextSlash > 0)
         {
           containmentName = objectPath.substring(objectPath.lastIndexOf("/"), objectPath.length());
           
         }
       }

      // When repositoryID is null, the key is left out rather than stored with a null value.
      if (repositoryID != null) map.put("repositoryID", repositoryID);
      map.put("context", context);
      map.put("collection", context);
      map.put("objectpath", objectPath);
      map.put("containmentname", containmentName);
      map.put("debug_pathbranch", branch);

      return map;
   }

   /**
    * Every non-null value is type-checked before the prefix test, so a value that is neither
    * String nor String[] throws even when unrelated. An array such as c.x=["a","b"] becomes key
    * "x" with the elements joined by delim.
    */
   protected Map extractParams(Map originalParams, String prefix, String delim)
   {
      // The shared immutable empty map is returned when nothing matches, so callers must not put
      // into the result. A real HashMap is created on the first match.
      Map result = Collections.EMPTY_MAP;
      
      Iterator paramNames = originalParams.keySet().iterator();
      while (paramNames.hasNext())
      {
         String param = (String)paramNames.next();
         Object paramValues = originalParams.get(param);
         if (paramValues != null)
         {
         
           if (!(paramValues instanceof String[]) && !(paramValues instanceof String))
           {
             throw new IllegalArgumentException(param + " paramValues must be String or String[]:  " + paramValues.getClass().getName());
           }
          if (param.startsWith(prefix))
          {
             if (result.isEmpty())
             {
               result = new HashMap();
             }
            String key = param.substring(prefix.length());
            String value = (paramValues instanceof String[]) ? Util.arrayToString((String[])paramValues, delim) : (String)paramValues;
            result.put(key, value);
          }
        }
      }
      return result;
   }

   /**
    * Strips one leading "amp;", which appears when a query string uses "&amp;" as separator:
    * "a=1&amp;b=2" yields key "amp;b". If both "b" and "amp;b" exist, whichever is iterated later
    * wins. A null input gives an empty map.
    */
   public static Map fixUpParmsWithAmp(Map sourceParms)
   {
      Map targetParams = new HashMap();
      if (sourceParms != null)
      {
         Iterator it = sourceParms.keySet().iterator();
         while (it.hasNext())
         {
            String keyTemp = (String)it.next();
            Object val  = sourceParms.get(keyTemp);
            if (keyTemp.startsWith("amp;"))
            {
               targetParams.put(keyTemp.replaceFirst("amp;",""), val);
            }
            else
            {
               targetParams.put(keyTemp,val);
            }
         }
      }
   return targetParams;
   }

   /**
    * Replaces the container's value with the raw text from the query string, as given by
    * getQueryString. Example: "a=1&NextCookie=abc%2Bd&b=2" stores "abc%2Bd". The +1 skips the "=".
    * Nothing is added if neither key is already present.
    */
   private void replaceNextPagingCookieInParams(Map params, HttpServletRequest request) 
   {
	   final String NEXTPAGECOOKIE = "NextCookie";
	   String qstring = request.getQueryString();
	   if (qstring == null) return;
	   int index = qstring.indexOf(NEXTPAGECOOKIE);
	   if (index != -1) {
		   String cookie = qstring.substring(index+ NEXTPAGECOOKIE.length()+1);
		   index = cookie.indexOf("&");
		   if (index != -1) {
			  cookie = cookie.substring(0,index); 
		   }
		   String[] values = new String[1];
		   values[0] = cookie;
		   String key = "NextCookie";
		   if (params.containsKey(key)) {
	         params.put(key,values);
		   }
		   else {
			  key = "amp;NextCookie";
			  if (params.containsKey(key)) {
		         params.put(key,values);
			  }
			  	
		   }
	   }
	   return;
   }
   /**
    * The parameter map is copied before any change. The cookie fix runs before the "amp;" cleanup,
    * because it looks for the "amp;NextCookie" key. The filter runs before the path split, and the
    * config entries are added after both, so the filter cannot remove them.
    */
   protected Map getParams(HttpServletRequest request)
   {
      Map params = new HashMap();
      params.putAll(request.getParameterMap());
      
      replaceNextPagingCookieInParams(params,request);

      params = fixUpParmsWithAmp(params);
      
      params.put("request.path",       request.getPathInfo());
      params.put("request.protocol",   request.getScheme());
      params.put("request.servername", request.getServerName());
      params.put("request.serverport", request.getServerPort());

      params.put("request.servletpath",  Util.urlDecode(request.getServletPath()));
      params.put("request.contextpath",  Util.urlDecode(request.getContextPath()));
      params.put("request.querystring",  Util.urlDecode(request.getQueryString()));
      params.put("request.method",       request.getMethod());
      
      Map result;
    
      if (paramFilter != null)
      {
         result = paramFilter.filter(params);
      }
      else
      {
         result = params;
      }

      result = parseCollectionParam(result);

      result.put(collectionParamPrefix + "rendererConfig", rendererProperties);
      result.put(collectionParamPrefix + "dataSourceConfig", dataSourceProperties);

      result.put("r.feedUrl", request.getRequestURI());

      // Checks the unmodified request map, so only a literal "debug" key counts, not "amp;debug".
      if (request.getParameterMap().containsKey("debug")) result.put("CMIS-debug", "true");

      return result;
   }

}
