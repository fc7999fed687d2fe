/*
 * Connects requests to the Task Manager service. It checks the "navigator" settings to see whether
 * the service is configured, logs in and caches a ServiceManager in the HTTP session, and pings
 * the service to cache the user's task security roles in the session too. setSchedulingInformation
 * copies scheduling request parameters into a task request JSON object and sets its log level with
 * getLogLevel. Other helpers read LTPA tokens from cookies or the run-as subject, copy request
 * headers into a map, find a default P8 repository, and open a P8 connection with its subject
 * pushed onto the UserContext. The login and role methods need an existing session, because
 * getSession(false) does not create one.
 */
package com.ibm.ecm.util;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.icm.edc.api.DefaultServiceManagerFactory;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.webservices.engine.encoding.Base64;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Helper methods for interaction with the TaskManager Server and the Java
 * representation of the TM data structures.
 * 
 */
public class TaskManagerUtil
{

	public static final String DB_HANDLER_NAME = "handler_name";
	public static final String DB_STATUS = "status";
	public static final String DB_PARENT = "parent";

	public static final String DB_NAME = "name";
	public static final String DB_DESCRIPTION = "description";
	public static final String DB_REPEAT_PERIOD = "repeat_period";
	public static final String DB_TASK_MODE = "task_mode";
	public static final String DB_START_TIME = "start_time";
	public static final String DB_END_TIME = "end_time";
	public static final String DB_STOP_TIME = "stop_time";
	public static final String DB_CREATED_BY = "created_by";

	/**
	 * Session attribute key under which login caches the ServiceManager; getTaskManagerRoles sets
	 * it to null after a failed ping so the next login builds a new one.
	 */
	private static final String TASK_SERVICE_MANAGER = "taskManagerServiceManager";
	/**
	 * Session attribute key for the roles JSON, which getTaskManagerRoles writes once per session.
	 */
	private static final String TASK_MANAGER_SECURITY_ROLES = "taskManagerSecurityRoles";


	/**
	 * Passes no username or password, so a newly built manager gets only the url and log
	 * properties; forcedLogin true replaces any cached manager.
	 */
	public static ServiceManager login(HttpServletRequest request, boolean forcedLogin)
	{
		return login(request, forcedLogin, null, null);
	}
	
	public static ServiceManager login(HttpServletRequest request)
	{
		return login(request, false, null, null);
	}

	
	
	/**
	 * Returns null when Task Manager is disabled. Otherwise it returns the session-cached
	 * ServiceManager, building and storing a new one when none is cached or forcedLogin is true,
	 * so later calls in the same session reuse it. Credentials are added only when both username
	 * and password are non-null.
	 */
	public static ServiceManager login( HttpServletRequest request, boolean forcedLogin, String username, String password )
    {
	    if (isTaskManagerEnabled(request))
	    {
	    	final String method = "login";
    		Logger.logDebug(TaskManagerUtil.class, method, request, "Attempting to log into taskManger");
    	
    		ServiceManager serviceManager = null;
    		Object obj = request.getSession(false).getAttribute(TASK_SERVICE_MANAGER);
    		
	    	// forcedLogin bypasses the cache; the retry in getTaskManagerRoles passes true after
	    	// clearing the attribute.
	    	if (obj == null || forcedLogin)
		    {
	    		
	    		Logger.logDebug(TaskManagerUtil.class, "login", request, 
	    				"Task manager service object does not exist..attempting login");
	    		String url = null;
		    	try
	    		{
    				// isTaskManagerEnabled has already required this URL to be non-empty, so url
    				// stays null only if this second configuration read throws.
    				SettingsConfig settings = GlobalConfigHelper.getConfigInterface(request).getSettingsConfig("navigator");
    				url = settings.getTaskManagerServiceURL();
		    	}
		    	catch (Exception exp)
		    	{
		    		Logger.logError(TaskManagerUtil.class, "login", request, exp);
		    		url = null;
		    	}
		    	
	    		Logger.logDebug(TaskManagerUtil.class, "login", request, 
	    				"TaskManager service URL: " + url);
	    	
		    	Properties props = new Properties();
		    	props.setProperty("url", url);  
		    	// The service log level follows this server's logger level, turned into a level
		    	// name by getLogLevel.
		    	props.setProperty("log", getLogLevel());	
		    	if (username != null && password != null)
		    	{
		    		props.setProperty("userId", username);
		    		props.setProperty("password", password);
		    	}
		    	
		    	serviceManager = DefaultServiceManagerFactory.getInstance().getServiceManager(props);
		    		
		    	if (Logger.isDebugLogged())
		    		Logger.logDebug(TaskManagerUtil.class, "login", request, "Saving service manager");

		    	request.getSession(false).setAttribute(TASK_SERVICE_MANAGER, serviceManager);
		    	obj = serviceManager;
	    	}
	    	    	
	    	// The cast covers both the cached object and the manager just built.
	    	return (ServiceManager) obj;
	    }
	    else
	    	return null;
    }
	
	/**
	 * Will obtain the Task Manager Security Role information for the current logged in user. This
	 * information will then be attached the provided JSON object.
	 * 
	 * @param jsonObject
	 * @param request
	 * @throws Exception
	 */
	public static void setTaskManagerRoles( JSONObject jsonObject, HttpServletRequest request, String username, String password ) throws Exception
	{
	    // Does nothing when Task Manager is disabled or no roles come back. A failure is logged
	    // and rethrown so the caller sees it.
	    if (isTaskManagerEnabled(request))
	    {
	    	JSONObject taskSecurityRoles = null;
		    try
		    {
		    	taskSecurityRoles = getTaskManagerRoles(request, username, password);
		    }
		    catch( Exception e )
		    {
		    	Logger.logError(TaskManagerUtil.class, "getTaskManagerRoles", request, e);
		    	throw e;		    	
		    }
		    
		    if (taskSecurityRoles != null)
		    	jsonObject.put("taskSecurityRoles", taskSecurityRoles);
	    }
    }
	
	/**
	 * Will not use username/password and call the desired TM Ping utility providing the current
	 * user's subject/credentials in the HTTP headers.
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getTaskManagerRoles( HttpServletRequest request ) throws Exception
    {
		// With null credentials, login builds the manager without userId or password, and the ping
		// gets only the forwarded request headers.
		return getTaskManagerRoles(request, null, null);
    }

	/**
	 * Attempts to obtain the information on the current user's Task Manager roles. This
	 * can be done two ways. If a Subject is provided in the HTTP headers, then that Subject
	 * will be acted on. If a username/password is provided, the Ping will be made with credentials
	 * using the Subject.
	 * 
	 * @param request
	 * @param username	username to use for initial login
	 * @param password	password to use for initial login
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getTaskManagerRoles( HttpServletRequest request, String username, String password ) throws Exception
    {
	    if (isTaskManagerEnabled(request))
	    {
    		ServiceManager serviceManager = null;
    		JSONObject pingResponse = null;
    		JSONObject taskSecurityRolesInfo = null;
	    	
	    	// Headers are collected once and passed to both ping attempts.
	    	HashMap<String, String> requestHeaders = getRequestHeaders(request);
		    
		    Object obj = request.getSession(false).getAttribute(TASK_MANAGER_SECURITY_ROLES);
		    // Roles are fetched once per session; after that the cached object is returned without
		    // contacting the service, whatever credentials are passed.
		    if (obj == null)
		    {
		    	try
		    	{
			    	// The first attempt may use a cached manager. On any failure the cached
			    	// manager is dropped and a forced login retries once; a second failure goes to
			    	// the outer catch.
			    	try
			    	{
			    		serviceManager = login(request, false, username, password);
			    		pingResponse = serviceManager.getTaskService().ping(requestHeaders);
			    	}
			    	catch (Exception exp)
			    	{
			    		//If it fails, remove saved service manager and try logging again
			    		request.getSession(false).setAttribute(TASK_SERVICE_MANAGER, null);
			    		Logger.logDebug(TaskManagerUtil.class, "getTaskSecurityRoles", request, 
			    				"Making second attempt to login");
			    		
			    		serviceManager = login(request, true, username, password);
			    		pingResponse = serviceManager.getTaskService().ping(requestHeaders);
			    	}
			    	
			    	if (Logger.isDebugLogged())
			    	{
			    		Logger.logDebug(TaskManagerUtil.class, "getTaskSecurityRoles", request, 
			    				"Task Manager Ping Response: " + pingResponse.serialize());
			    	}

			    	// Expects the ping response to carry a content object with Boolean flags; only
			    	// these three are copied into the roles object.
			    	JSONObject content = (JSONObject) pingResponse.get("content");
				    taskSecurityRolesInfo = new JSONObject();
				    
				    Boolean isTaskAdmin = (Boolean)content.get("isTaskAdmin");
				    Boolean isTaskUser = (Boolean)content.get("isTaskUser");
				    Boolean isTaskAuditor = (Boolean)content.get("isTaskAuditor");
				    
				    taskSecurityRolesInfo.put("isTaskAdmin", isTaskAdmin );
				    taskSecurityRolesInfo.put("isTaskUser", isTaskUser );
				    taskSecurityRolesInfo.put("isTaskAuditor", isTaskAuditor );
				    
				    // Roles are cached only after all three flags are read, so a response that
				    // fails to parse leaves nothing cached and the next call tries again.
				    request.getSession(false).setAttribute(TASK_MANAGER_SECURITY_ROLES, taskSecurityRolesInfo);
				    
				    obj = taskSecurityRolesInfo;
                }
                catch ( Exception exp )
                {
            		// Any failure clears the cached manager so the next login builds a new one,
            		// then rethrows the original exception.
            		request.getSession(false).setAttribute(TASK_SERVICE_MANAGER, null);

	    			if (Logger.isDebugLogged())
	    			{
                		Logger.logError(TaskManagerUtil.class, "getTaskSecurityRoles", request, exp);		    			
	    			}
	    			
	    			throw exp;
                }
		    }
		    
		    return (JSONObject)obj;
	    }
	    else
	    	return null;
    }
	
	
	/**
	 * Returns true only when there is a non-empty service URL and the enabled setting is an empty
	 * string or exactly "true". A null setting, any other value such as "TRUE", or a configuration
	 * error returns false; for example, a URL with enabled "" returns true.
	 */
	public static boolean isTaskManagerEnabled(HttpServletRequest request)
    {
		try
		{
			SettingsConfig settings = GlobalConfigHelper.getConfigInterface(request).getSettingsConfig("navigator");
			String url = settings.getTaskManagerServiceURL();
			String isEnabled = settings.getTaskManagerServiceEnabled();
			
			if (url != null && !url.isEmpty() && isEnabled != null && (isEnabled.isEmpty() || isEnabled.equals("true")))
			{
				return true;
			}
			else
				return false;
		}
		catch (Exception exp)
		{
			Logger.logError(TaskManagerUtil.class, "isTaskManagerEnabled", request, exp);
			return false;
		}
    }
	
	@SuppressWarnings("unchecked")
	public static void setSchedulingInformation(JSONObject taskRequest, HttpServletRequest request) throws Exception
	{
        // Reads scheduling fields from request parameters and writes them into taskRequest. Mode 0
        // writes only taskMode 0, mode 4 adds time, timezone and calendar fields, and mode 1 adds
        // a period taken from repeatCycle. A missing mode (-1) or any other value writes no
        // taskMode.
        String isRecurring = request.getParameter("isRecurring");
        String repeatCycle = request.getParameter("repeatCycle");
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        String emailAddress = request.getParameter("emailAddress");
        String parent = request.getParameter("parent");
        
        String second = request.getParameter("second");
        String minute = request.getParameter("minute");
        String hour = request.getParameter("hour");
        String dayOfWeek = request.getParameter("dayOfWeek");
        String dayOfMonth = request.getParameter("dayOfMonth");
        String month = request.getParameter("month");
        String mode = request.getParameter("mode");
        String timezone = request.getParameter("timezone");
        
        // A non-numeric mode, startTime or endTime throws NumberFormatException out of the method.
        long modeValue = (mode != null) ? Long.parseLong(mode) : -1;
        
        Logger.logDebug(TaskManagerUtil.class, "setSchedulingInformation", request, 
        		"isRecurring:" + isRecurring + " repeatCycle:" + repeatCycle + " startTime:" + startTime + " endTime:" + endTime +
        		" emailAddress: " + emailAddress + " parent:" + parent);
                
        long scheduledStartTime = 0;
        // startTime is in milliseconds, the unit of currentTimeMillis; when it is absent the
        // current time is used, so startDateTime is always set.
        if (startTime != null)
        	scheduledStartTime = Long.parseLong(startTime);
        else
        	scheduledStartTime = System.currentTimeMillis(); /* Use current time if startTime argument was not supplied */    
        taskRequest.put("startDateTime", scheduledStartTime);
        
        if (modeValue == 0)
        {
        	taskRequest.put("taskMode", new Long(0));
        }
        else if (modeValue == 4)
        {
             taskRequest.put("taskMode", new Long(4));
             
             // second, minute, hour and timezone are sent only when the client supplied startTime,
             // while dayOfWeek, month and dayOfMonth are put for mode 4 even when they are null.
             if (startTime != null) 
             {
            	 taskRequest.put("second", second);
                 taskRequest.put("minute", minute);
                 taskRequest.put("hour", hour);
                 
                 if(timezone == null || timezone.isEmpty()) {
                	 // if the client does not pass the timezone, pass the desktop (or server default) timezone to TM.
                	TimeZone tz = DateUtil.getDesktopTimeZone(request);
                 	if (tz == null) {
                 		tz = TimeZone.getDefault();
                 		Logger.logDebug(TaskManagerUtil.class, "setSchedulingInformation", request, "Unable to load desktop timezone. Use default " + (tz != null ? tz.getID() : ""));
                 	}

	                 if (tz != null) {
	                	 timezone = tz.getID();
	                 }
                 }

                 if (timezone != null) {
                 	taskRequest.put("timezone", timezone);
                 }
             }
             
             taskRequest.put("dayOfWeek", dayOfWeek);
             taskRequest.put("month", month);
             taskRequest.put("dayOfMonth", dayOfMonth);
        }
        else if (modeValue == 1)
        {
               
        	taskRequest.put("taskMode", 1L);
        	// new Long(String) parses the text, so mode 1 without a numeric repeatCycle, including
        	// a missing one, throws NumberFormatException.
        	taskRequest.put("period", new Long(repeatCycle));
        }
        
        // endDateTime is written for any mode when the parameter is present.
        if (endTime != null) {
              taskRequest.put("endDateTime", Long.parseLong(endTime));
        }
              
        if (emailAddress != null && !emailAddress.isEmpty()) {
              taskRequest.put("notifyInfo", emailAddress);
        }
              
        // autoResume and logLevel are put for every mode.
        taskRequest.put("autoResume", true);

        if (parent != null)
              taskRequest.put("parent", parent);		
        
        taskRequest.put("logLevel", getLogLevel());
	}
	   
   
   /**
    * Maps the logger's numeric levels 1 to 6 to the names SEVERE through FINEST, so 4 gives FINE;
    * any other value falls back to SEVERE.
    */
   public static String getLogLevel()
	{
		switch (Logger.getLogLevel())
		{
		case 1:
			return "SEVERE";
			
		case 2:
			return "WARNING";
		
		case 3:
			return "INFO";
			
		case 4:
			return "FINE";
		
		case 5:
			return "FINER";
		
		case 6:
			return "FINEST";	
			
		default:
			return "SEVERE";
		}
	}
   
   /**
    * Returns the value of the LtpaToken2 cookie if there is one, otherwise the LtpaToken cookie,
    * otherwise null. A null or empty cookie array returns null at once, before logExit.
    */
   public static String getLtpaToken(HttpServletRequest request)
   {
       final String methodName = "getLtpaToken";
		Logger.logEntry(TaskManagerUtil.class, methodName, request);
              
       Cookie[] cookies = request.getCookies();     
       String ltpaCookieValue = null;

       if (cookies == null || cookies.length == 0)
        return ltpaCookieValue;
       
       //For LTPA2
       for (int i = 0; i < cookies.length; i++) {
    	   Logger.logDebug(TaskManagerUtil.class, methodName, request, "cookies Name = " + cookies[i].getName());
           if (cookies[i].getName().equals("LtpaToken2")) {
        	   ltpaCookieValue = cookies[i].getValue();
        	   break;
           }
       }
       
       //For LTPA1
       if ( ltpaCookieValue == null ) {
	       for (int i = 0; i < cookies.length; i++) {
	           if (cookies[i].getName().equals("LtpaToken")) {
	        	   ltpaCookieValue = cookies[i].getValue();
	        	   break;	     
	           }
	       }
       }
       
       Logger.logExit(TaskManagerUtil.class, methodName, request);
       Logger.logDebug(TaskManagerUtil.class, methodName, request, " LTPA Token Cookie found=" + (ltpaCookieValue != null));
       return ltpaCookieValue;
   }
   
	/**
	 * Returns the Base64 text of the credential token from the run-as subject. It returns null
	 * when there is no subject, the security name is UNAUTHENTICATED, the token is null, or any
	 * step throws, in which case the error is logged.
	 */
	public static String getLTPASecurityToken(HttpServletRequest request)
	{
    	final String method = "getLTPASecurityToken";
		Logger.logEntry(TaskManagerUtil.class, method, request);
		
		String user, ltpaToken;
		byte[] token = null;
		
		try
		{
			Subject subject = WSSubject.getRunAsSubject();
		
			if( subject == null )
				return null;
			
			Set<WSCredential> security_credentials = subject.getPublicCredentials(WSCredential.class);
			
			// Only the first credential in the set is used; an empty set makes next() throw
			// NoSuchElementException, which the catch turns into a null result.
			WSCredential credential = (WSCredential)security_credentials.iterator().next();
			
			user = credential.getSecurityName();
			Logger.logDebug(TaskManagerUtil.class, method, request, "Subject for ltpaToken: " + user);
			
			if( user.equalsIgnoreCase("UNAUTHENTICATED") )
				return null;
			
			token = credential.getCredentialToken();
			if( token == null )
				return null;
			
		    ltpaToken = Base64.encode(token);

			Logger.logDebug(TaskManagerUtil.class, method, request, "ltpaToken obtained");
	
			return ltpaToken;
		}
		catch(Exception e)
		{
    		Logger.logError(TaskManagerUtil.class, method, request, e);
		}
		
		return null;
	}
	
	/**
	 * Obtains the HTTP Request headers and places them in a HashMap
	 * 
	 * @param request
	 * @return
	 */
	public static HashMap<String, String> getRequestHeaders(HttpServletRequest request)
	{
		// One entry per header name: for a repeated header only the value getHeader returns is
		// kept. Only the names are logged, not the values.
		HashMap<String, String> map = new HashMap<String, String>();
		
		Enumeration headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) 
		{
			String key = (String) headerNames.nextElement();
			String value = request.getHeader(key);

			Logger.logDebug(TaskManagerUtil.class, "getRequestHeaders", request, "Taskmanager request key: " + key);
			map.put(key, value);
		}
		
		return map;
	}
	
	/**
	 * Will attempt to find a configured default P8 repository.
	 * 
	 * @param request
	 * @return
	 */
	public static String getP8DefaultRepository(HttpServletRequest request)
	{
		// Returns the desktop's default repository id only when that repository's type is exactly
		// "p8"; a missing desktop, id or repository config, or any other type, returns null.
		String defaultRepositoryId;
		RepositoryConfig repoConfig;
		String type;
		
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);		
		if( desktopConfig == null )
			return null;
		
		defaultRepositoryId = desktopConfig.getDefaultRepositoryId();	
		if( defaultRepositoryId == null )
			return null;
		
		repoConfig = desktopConfig.getRepository( defaultRepositoryId );
		if( repoConfig == null )
			return null;
		
		type = repoConfig.getType();
		if( type == null || !type.equals("p8") )
			return null;
		
		return defaultRepositoryId;
	}
	
	/*
	 * Gets the connection for the specified server name and sets the task manager service user context.
	 */
	public static P8Connection getConnection(HttpServletRequest request, String serverName)
	{
		// When a connection is returned, its subject is pushed onto the UserContext and the
		// request locale is set, so later content engine calls run as that subject. A null
		// connection is returned without touching the context, and this method never pops the
		// subject.
		P8Connection connection = P8Util.getConnection(request, serverName);
		if (connection != null)
		{
			if( Logger.isDebugLogged() )
	        {
	            Logger.logDebug(TaskManagerUtil.class, "executeBaseAction", request, "Pushing Subject onto the UserContext. Subject=" + connection.getSubject());
	        }

	        UserContext.get().pushSubject(connection.getSubject());
	        UserContext.get().setLocale(request.getLocale());
		}
		return connection;
	}
}
