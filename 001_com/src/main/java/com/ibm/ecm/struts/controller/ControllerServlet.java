package com.ibm.ecm.struts.controller;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.struts.action.ActionServlet;

/**
 * Controller Servlet to handle the requests from the
 * navigator application.
 * This main servlet extends the Struts ActionServlet
 * to provide customized initialization and process functionality
 * specific to the navigator application.
 */
public class ControllerServlet extends ActionServlet 
	implements Constants
{
    /*
     * The global request counter
     */
    protected final static transient Counter _counter = new Counter();
    public static final String CHARSET = "UTF-8";
    
    /** 
     * The request number for this thread.
     */
    protected final static transient ThreadLocal _localCounter = new ThreadLocal();
    
    
    /**
     * The global logger level
     */
	private int logLevel = 1;
    
    /**
     * The classes that should be logged 
     */
	private static String logIncludes = null;
    
    /**
     * The classes that should not be logged 
     */
	private static String logExcludes = null;
    
    /**
     * The users that will have extra debugging
     */
	private static String logUsers = null;
    
    /**
     * The client hosts that will have extra debugging
     */
	private static String logHosts = null;

	/**
	 * boolean indicating whether the Config class has
	 * been initialized already.
	 */
	private boolean configInitialized = false;
	
	/**
	 * The current request.
	 * saved for the destroy method
	 */
	private HttpServletRequest request = null;

	public static String startupTime = new Date().toString();

    /**
	 * initialize Config and the navigator Logger
	 */
	protected synchronized void initOther(HttpServletRequest request) throws ServletException {
		
		final String methodName = "initOther";
		
		// initialize only once
		if (configInitialized)
			return;
		
		String userid = request != null ? request.getParameter("userid") : null;
		HttpSession session = request != null ? request.getSession() : null;
		if(session != null && userid != null)
			session.setAttribute("session_userid", userid);  // save the userid to the session

		
		// Initialize the Configuration class
		try {
			Config.initialize(getServletConfig().getInitParameter("enablePropertiesConfig"), getServletConfig().getInitParameter("propertiesFileName"));
			configInitialized = true;
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
		// grab the logging parms from the configuration
		try {
			SettingsConfig settingsConfig = Config.getSettingsConfig("navigator");
			logLevel = settingsConfig.getLoggingLevel();
		} catch(Exception e) {
			throw new ServletException(e);
		}
		
		// Initialize the global logging level
		Logger.setLogLevel(logLevel);
		Logger.logEntry(this, methodName, request);

		// set defaut includes
		setIncludeExcludeLogging(request);
		
		// call the super method now that logging has been set appropriately
		super.initOther();
		
		logContextInformation( request );
		
		Logger.logExit(this, methodName, request);
	}


	/**
	 * set internal class variables for logging from config parms.
	 * set the internal classes for logging globally.
	 */
	private void setIncludeExcludeLogging(HttpServletRequest request) {
		
		final String methodName = "setIncludeExcludeLogging";
		
		SettingsConfig har = null;
		try {
			har = Config.getSettingsConfig("navigator");
		} catch (ConfigurationException e1) {
			Logger.logError(this, methodName, request, e1);
		} catch (MissingValueException e1) {
			Logger.logError(this, methodName, request, e1);
		}
		
		if(har != null) {

			String s = har.getLoggingClassIncludes();
			if(s != null && s.length() > 0) {
				logIncludes = s;
				Logger.setLogIncludes(request, logIncludes);
			}
			s = har.getLoggingClassExcludes();
			if(s != null && s.length() > 0) {
				logExcludes = s;
				Logger.setLogExcludes(request, logExcludes);
			}
			s = har.getLoggingDebugUsers();
			if(s != null && s.length() > 0) {
				logUsers = s;
				Logger.setLogUserIds(request, logUsers);
			}
			s = har.getLoggingDebugHosts();
			if(s != null && s.length() > 0) {
				logHosts = s;
				Logger.setLogHostNames(request, logHosts);
			}
		} else {
			Logger.logDebug(this, methodName, request, "additional properties: ''");
		}
	}
	
	private void logContextInformation( HttpServletRequest request )
	{
		final String methodName = "logContextInformation";
		Logger.logEntry(this, methodName, request);
		Logger.logDebug(this, methodName, request,
			"Server Info: " + getServletContext().getServerInfo() );
		Logger.logDebug(this, methodName, request,
			"Major Version: " + getServletContext().getMajorVersion() );
		Logger.logDebug(this, methodName, request,
			"Minor Version: " + getServletContext().getMinorVersion() );
		Logger.logDebug(this, methodName, request,
			"ServletContextName: " + getServletContext().getServletContextName() );
		Logger.logExit(this, methodName, request);
	}
    
	/**
	 * adds logging check for client hosts when this request processor is invoked.
	 * @throws IOException , ServletException
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		// save the request that is currently being processed in the class
		// for use at destroy time.
		this.request = request;

		final String methodName = "process";
		
		try {
			request.setCharacterEncoding(CHARSET);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		String userid = request != null ? request.getParameter("userid") : null;
		Logger.logDebug(this, methodName, request, "Requested Sessionid = "+request.getRequestedSessionId()+"  isRequestedSessionIdValid="+request.isRequestedSessionIdValid());
		HttpSession session = request != null ? request.getSession() : null;
		if(session != null && userid != null)
			session.setAttribute("session_userid", userid);  // save the userid to the session

        // set the context class loader on this thread to the class loader of this servlet
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		
		long reqNo = 0;
		// ensure that the request number inc and local assignment are mutually exclusive
		synchronized( this ) {
			reqNo = nextRequestNumber();
		}

		Logger.logDebug(this, methodName, request, "-------- BEGIN REQUEST "+reqNo+" ---------");
		
		String qstr = request.getQueryString() != null ? "?"+request.getQueryString() : "";
		
		Logger.logInfo(this, methodName, request, request.getServletPath()+qstr);
		

		if (session == null) 
			Logger.logDebug(this, methodName, request, "Request does not have a session yet");
		else
			Logger.logDebug(this, methodName, request, "Request has a session with an id of : "+session.getId());
		
		Logger.logDebug(this, methodName, request, "Request Locale: "+request.getLocale());
		
		initOther(request);
		
		// Initialize the global logging level
		Logger.setLogLevel(logLevel);
		// add the list of requests and exceptions to be logged
		Logger.setLogIncludes(request, logIncludes);
		Logger.setLogExcludes(request, logExcludes);
		Logger.setLogUserIds(request, logUsers);
		Logger.setLogHostNames(request, logHosts);
		
		try
		{
			if(PluginUtil.isPluginInitializationNeeded())
				PluginUtil.initializePlugins( request );

		} 
		catch (Exception e) 
		{
			throw new ServletException(e);
		}
		
		if (session != null) 
		{
			 Enumeration<?> e = session.getAttributeNames();
			 while (e.hasMoreElements()) {
				 Object o = e.nextElement();
				 String key = null;
				 if(o instanceof String)
					 key = (String)o;
				 else
					 continue;
				 
				 if(key.startsWith("initString"))
					 Logger.logInfo(this, methodName, request, "found in session: "+key+" = "+session.getAttribute(key));
			 }
			 
			 String localHost = request.getLocalName();
			 String oldHost = (String)session.getAttribute("session_remote_host");
			 String remoteHost = request.getRemoteHost();
			 String remoteAddr = request.getRemoteAddr();
			 
			 if (remoteAddr != null && (remoteAddr.equals("127.0.0.1") || remoteAddr.equals("0:0:0:0:0:0:0:1")))	// IPv4 or IPv6 loopback address
			 {
				 Logger.logDebug(this, methodName, request, "Localhost originated request detected.  Remote host: "+remoteHost+", Session host: "+oldHost);
			 }
			 // ensure that the host name is not different from the session host. this could be hijacking!
			 else if (!localHost.equals(remoteHost)) {
				 if(oldHost != null && !oldHost.equals(remoteHost)) {
					 Logger.logWarning(this, methodName, request, "Session may have been hijacked! original connection by: "+oldHost+" does not match request: "+remoteHost);
					 session.setAttribute("session_remote_host", "hijacked");
				 } else {
					 session.setAttribute("session_remote_host", remoteHost);
				 }
			 }
		}
		
		super.process( request, response );
		
		Logger.logDebug(this, methodName, request, "-------- END REQUEST "+reqNo+" ---------");
	}


    /**
     * This is the custom destroy method
     */
    @Override
    public void destroy()
    {
    	final String methodName = "destroy";
        
        // drop all application scope plugins
        PluginUtil.dropPlugins( request );
        
        // do super's cleanup
		super.destroy();
    }
    
	/**
	 * return the request number associated with the current thread.
	 */
	public long getRequestNumber() {
		Long num	= (Long)_localCounter.get();
		return num == null ? -1 : num.longValue();
	}

	/**
	 * generate, return and bind a request number to the current thread.
	 */
	protected long nextRequestNumber() {
		long l = _counter.next();
		_localCounter.set( new Long( l ) );
		return l;
	}

	protected static class Counter {
		protected long _num		= 0;
	
		/**
		 * return the request count
		 */
		public synchronized long getCount() {
			return _num;
		}
		
		/**
		 * get the next request number
		 */
		public synchronized long next() {
			return ++_num;
		}
	}

	/** provide a LRU list based on the access order and cache size
	 */
	protected class ServerCache {
		private LinkedHashMap cache;
		private int MAX_ENTRIES;
		private HttpServletRequest request = null;
		
		public ServerCache(HttpServletRequest request, int cacheSize) {
			super();

			String methodName = "ServerCache";
			this.request = request;
			Logger.logEntry(this, methodName, request);
			
			MAX_ENTRIES = cacheSize;
			
			// create a link hash map with access order rules.
			cache = new LinkedHashMap(cacheSize, 1.0f, true) {
				protected boolean removeEldestEntry(Map.Entry eldest) {
					return ServerCache.this.removeEldestEntry(eldest);
				}
			};
			
			Logger.logExit(this, methodName, request);
		}
		
		protected void put(Object key, Object object) {
			cache.put(key, object);
		}
		protected void remove(Object key) {
			cache.remove(key);
		}
		protected Object get(Object key) {
			return cache.get(key);
		}

		/** returns whether the cache has grown beyond its maximum size.
		 */
		protected boolean removeEldestEntry(Map.Entry eldest) {
			Logger.logDebug(this, "removeEldestEntry", request, "cache size: "+cache.size());
			return cache.size() > MAX_ENTRIES;
		}
	}

}
