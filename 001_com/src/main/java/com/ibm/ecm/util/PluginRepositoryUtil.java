/*
 * Connects the desktop to repository types that plugins supply. Each method looks up the
 * PluginRepositoryType registered for a type string, resolves the Plugin that owns it, wraps both
 * in PluginServiceCallbacks and hands the work to the type, timing the call when perf logging is
 * on. logon stores the returned connection in the HTTP session in a "plugin_repositories" map
 * keyed by repository object ID, and logoff later walks that same map to disconnect every entry
 * and empty it. Refused logons signalled by PluginRepositoryLogonException become LogonMediator
 * errors instead of exceptions, while getPrivileges and performAction work on an existing
 * connection or a configured repository.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryLogonException;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.mediator.authentication.ContainerLogonMediator;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchRpcMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Utility methods for plugin Repositories
 * 
 */
public final class PluginRepositoryUtil {

	 	/**
	     * performs a logon to the repository
	     * 
	     * @param req Http request object
	     * @param response response object
	     * @param userID id of user
	     * @param password user password
	     * @param repositoryConfig repository configuration
	     * @param desktopConfig desktop configuration
	     * @param logonMediator mediator receiving logon errors
	     * @throws Exception
	     */
	    public static void logon( final HttpServletRequest  req, 
	    		HttpServletResponse response, String userID, 
	            String password, RepositoryConfig repositoryConfig,  DesktopConfig desktopConfig,
	            final LogonMediator logonMediator) throws Exception {
	        final String methodName = "logon";
	        Logger.logEntry(PluginRepositoryUtil.class, methodName, req);
	     
	    	
	        // Only PluginRepositoryLogonException is caught below. Any other exception propagates
	        // to the caller, including the one thrown when no type is registered for the config's
	        // type string and the lookup result is dereferenced.
	        try {
	        	final String type = repositoryConfig.getType();
	        	// The repository config's type string is the key into the map of registered plugin
	        	// repository types, and the matching type names the plugin that provides it.
	        	final PluginRepositoryType pluginRepositoryType = (PluginRepositoryType) PluginUtil.getPluginRepositoryTypes(req).get(type);
	        	final String pluginId = pluginRepositoryType.getPluginId();
	        	final Plugin plugin = PluginUtil.getPlugin(req, pluginId);
	        	// The same callbacks object is passed to every call on the type during this logon:
	        	// the logon itself, the group lookup and a possible logoff.
	        	final PluginServiceCallbacks callbacks = new PluginServiceCallbacks(req, plugin);

	            final Date startDate;
	            // startDate is set only when perf logging is on, and it is handed back to logPerf
	            // after the call so the second entry can report elapsed time against it.
	            if (Logger.isPerfLogged()) {
	                startDate = Logger.logPerf(PluginRepositoryUtil.class, "logon", req, "Performing logon for plugin repository type \"" + pluginRepositoryType.getId() + "\"");
	            } else {
	                startDate = null;
	            }
	        	
	        	// The plugin does the actual authentication. It signals a refused logon by
	        	// throwing PluginRepositoryLogonException, which the catch below handles, and
	        	// otherwise returns the connection that is stored in the session further down.
	        	final PluginRepositoryConnection connection = pluginRepositoryType.logon(callbacks, req, userID, password, repositoryConfig);
	            
	            if (Logger.isPerfLogged()) {
	                Logger.logPerf(PluginRepositoryUtil.class, "logon", req, startDate, "Plugin repository type logon complete");
	            }
	            
	            
	            // if this is the default repo, perform access control checks
	            boolean isDefaultRepo = false;
	            final String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
	            // The check compares the repository's object ID with the desktop's default
	            // repository ID. Logons to any other repository of the desktop skip access control
	            // entirely.
	            if (repositoryConfig.getObjectId().equals(defaultRepositoryId)) {
	                isDefaultRepo = true;
	            }
	            
	            if (isDefaultRepo && desktopConfig.isAccessControlEnabled()) {
	                // Group membership is read through the connection that was just opened, so the
	                // access check can only run after a successful plugin logon.
	                String[] groups = pluginRepositoryType.getGroupNamesForUser(callbacks, req,connection, userID);
	                boolean hasAccess = DesktopAccessUtil.hasAccessToDesktop(req, userID, groups);
	                String desktopDisplayName = desktopConfig.getName();
	                if (!hasAccess) {
	                    // no access, log off
	                    try {
	                        // logoff now
	                        final Date start;
	                        if (Logger.isPerfLogged()) {
	                            start = Logger.logPerf(PluginRepositoryUtil.class, "logon", req, "Performing logoff for plugin repository type \"" + pluginRepositoryType.getId() + "\"");
	                        } else {
	                            start = null;
	                        }
	                        // A denied user's new connection is closed at once and is never put in
	                        // the session map. An exception from this logoff is swallowed, so the
	                        // access-denied error below is still reported.
	                        pluginRepositoryType.logoff( callbacks, req.getSession(), connection );
	                        if (Logger.isPerfLogged()) {
	                            Logger.logPerf(PluginRepositoryUtil.class, "logon", req, start, "Plugin repository type logoff complete");
	                        }
	                    } catch (Exception e) {
	                        // ignore
	                    }
	                    // The denial goes to the mediator with the desktop name as its argument
	                    // and is also logged. The method then returns before the connection is
	                    // stored and before the mediator is marked connected.
	                    logonMediator.addError("error.desktop.no.access", desktopDisplayName);
	                    String error = "Access to the \"" + desktopDisplayName + "\" desktop is denied for user \"" + userID + "\"";
	                    Logger.logError(PluginRepositoryUtil.class, methodName, req, error); 
	                    return;
	                }
	            }
	            
	            // The session holds one map from repository object ID to live connection. It is
	            // created on the first plugin logon in the session and is the same attribute that
	            // logoff reads and empties.
	            final HttpSession session = req.getSession();
		          Map<String, PluginRepositoryConnection> pluginRepositoryConnectionList = 
		                  (Map<String, PluginRepositoryConnection>)session.getAttribute("plugin_repositories");
		          if(pluginRepositoryConnectionList == null) {
		        	  pluginRepositoryConnectionList = new HashMap<String, PluginRepositoryConnection>();
		        	  session.setAttribute("plugin_repositories",  pluginRepositoryConnectionList);
		          }
		          // HashMap.put replaces any earlier connection stored for the same repository ID,
		          // and that earlier connection is not logged off here.
		          pluginRepositoryConnectionList.put(repositoryConfig.getObjectId(), connection);
		          
		            //set logon status
				    if (logonMediator instanceof ContainerLogonMediator) {
				          ((ContainerLogonMediator) logonMediator).setConnected(true);
				    }
	            
				    
			          // The map is read from the session again only so its contents can be written
			          // to the debug log.
			          pluginRepositoryConnectionList = (Map<String, PluginRepositoryConnection>)session.getAttribute("plugin_repositories");
			          Logger.logDebug(PluginRepositoryUtil.class, methodName, req, String.valueOf(pluginRepositoryConnectionList));
				    
	        } catch (PluginRepositoryLogonException e) {
	        	
	            // Failure codes from the plugin map onto mediator message keys: 1 is server
	            // unavailable, 2 is bad user ID or password, 3 is expired password, 4 is locked
	            // user ID and 5 is missing permissions. Any other value is logged as an error and
	            // reported as server unavailable.
	            if (e.getLogonFailure() == 1) 
	            {
	                Logger.logInfo(PluginRepositoryUtil.class, methodName, req, "A connect failed  due to server unavailable");
	            	logonMediator.addError("error.server.unavailable");
	            } 
	            else if (e.getLogonFailure() == 2) 
	            {
	                Logger.logInfo(PluginRepositoryUtil.class, methodName, req, "A connect failed  due to invalid password");
	                logonMediator.addError("error.bad.userid.password");
	            } 
	            else if (e.getLogonFailure() == 3) 
	            {
	                Logger.logInfo(PluginRepositoryUtil.class, methodName, req, "A connect failed  due to password expired");
	                logonMediator.addError("error.password.expired");
	            } 
	            else if (e.getLogonFailure() == 4) 
	            {
	                Logger.logInfo(PluginRepositoryUtil.class, methodName, req, "User id is locked on server.  Userid=" + userID + " Repository=" + 
	                  repositoryConfig.getName());
	                // Codes 4 and 5 pass the repository display name as a message argument, and
	                // the other codes pass none.
	                logonMediator.addError("error.userid.locked", repositoryConfig.getName());
	            }
	            else if (e.getLogonFailure() == 5) 
		            {
		                Logger.logInfo(PluginRepositoryUtil.class, methodName, req, "User does not have the appropriate permissions to access the server.");
		                logonMediator.addError("repository.error.nopermissions", repositoryConfig.getName());
		            }
	            else
	            {
		                Logger.logError(PluginRepositoryUtil.class, methodName, req, "Invalid loginFailure code returned from plugin.  Interpreting as connect failed  due to server unavailable");
		                logonMediator.addError("error.server.unavailable");	            	
	            }
	        }
	        Logger.logExit(PluginRepositoryUtil.class, methodName, req);
	    }

	    /**
	     * disconnect from all repositories
	     * 
	     * @param session Http session
	     * @throws Exception
	     */
	    public static void logoff(HttpSession session) throws Exception {
	        final String methodName = "logoff";
	        Logger.logEntry(PluginRepositoryUtil.class, methodName, session);

	        
          // A session with no plugin logon has no map attribute, so nothing is logged off.
          Map<String, PluginRepositoryConnection> pluginRepositoryConnectionList = 
                  (Map<String, PluginRepositoryConnection>)session.getAttribute("plugin_repositories");
	        if ( pluginRepositoryConnectionList != null ) {
		       	 Collection<PluginRepositoryConnection> connections = pluginRepositoryConnectionList.values();
		         Iterator<PluginRepositoryConnection> it = connections.iterator();
		       	 while (it.hasNext()) {
		       		 final PluginRepositoryConnection connection = it.next();
		   			// No request is available here, so the type registry, the plugin and the
		   			// callbacks are resolved with a null request. Each connection's type is found
		   			// from the type string the connection itself carries.
		   			final PluginRepositoryType pluginRepositoryType = (PluginRepositoryType) PluginUtil.getPluginRepositoryTypes(null).get(connection.getType());
		        	final String pluginId = pluginRepositoryType.getPluginId();
		        	final Plugin plugin = PluginUtil.getPlugin(null, pluginId);
		        	final PluginServiceCallbacks callbacks = new PluginServiceCallbacks(null, plugin);
		         	// Perf logging uses a context taken from the session because there is no
		         	// request to log against.
		         	Logger.LoggingContext loggingContext = Logger.getLoggingContext(session);
	                final Date start;
	                if (Logger.isPerfLogged()) {
	                    start = Logger.logPerf(PluginRepositoryUtil.class, "logoff", loggingContext, "Performing logoff for plugin repository type \"" + pluginRepositoryType.getId() + "\"");
	                } else {
	                    start = null;
	                }
	                // An exception from any plugin logoff propagates out of the loop. When that
	                // happens, the connections after it are not logged off and the map is not
	                // cleared.
	                pluginRepositoryType.logoff( callbacks, session, connection );
	                if (Logger.isPerfLogged()) {
	                    Logger.logPerf(PluginRepositoryUtil.class, "logoff", loggingContext, start, "Plugin repository type logoff complete");
	                }
		         }
		       	 // The map is emptied but left in the session, so a later logon in the same
		       	 // session adds to the same map.
		       	 pluginRepositoryConnectionList.clear();
	        }
	        Logger.logExit(PluginRepositoryUtil.class, methodName, session);
	    }

	    /**
	     * Asks the plugin type named by the connection's own type string for the repository
	     * privileges as JSON and returns the plugin's result unchanged. Exceptions from the lookup
	     * or the plugin propagate.
	     */
	    public static JSONObject getPrivileges(HttpServletRequest req, PluginRepositoryConnection connection) throws Exception {
	        final String methodName = "getPrivileges";
	        Logger.logEntry(PluginRepositoryUtil.class, methodName, req);
	        
	    	final PluginRepositoryType pluginRepositoryType = (PluginRepositoryType) PluginUtil.getPluginRepositoryTypes(req).get(connection.getType());
        	final String pluginId = pluginRepositoryType.getPluginId();
        	final Plugin plugin = PluginUtil.getPlugin(req, pluginId);
        	final PluginServiceCallbacks callbacks = new PluginServiceCallbacks(req, plugin);
            
            final Date startDate;
            if (Logger.isPerfLogged()) {
              startDate = Logger.logPerf(PluginRepositoryUtil.class, "getPrivileges", req, "Retrieving repository privileges from plugin repository type \"" + pluginRepositoryType.getId() + "\"");
            } else {
                startDate = null;
            }

        	JSONObject jsonObject = pluginRepositoryType.getRepositoryPrivileges(callbacks, req, connection);            
            if (Logger.isPerfLogged()) {
              Logger.logPerf(PluginRepositoryUtil.class, "getPrivileges", req, startDate, "Retrieved repository privileges from plugin repository type \"" + pluginRepositoryType.getId() + "\"");
            }            
	        Logger.logExit(PluginRepositoryUtil.class, methodName, req);
	        return jsonObject;
	    }

	    /**
	     * Runs a named action of a plugin repository type against a configured repository, and the
	     * plugin writes its result directly to the response. The call is wrapped in an RPC
	     * monitoring counter and in perf logging.
	     */
	    public static void performAction(HttpServletRequest req, HttpServletResponse resp,final String repositoryType,
                final String repositoryId, final String action) throws Exception {
            final String methodName = "performAction";
            Logger.logEntry(PluginRepositoryUtil.class, methodName, req, "repositoryType: " + repositoryType + " repositoryId: " + repositoryId + " action: " + action);
            
    	    
        final PluginRepositoryType pluginRepositoryType = (PluginRepositoryType) PluginUtil.getPluginRepositoryTypes(req).get(repositoryType);
    		final Plugin plugin = PluginUtil.getPlugin(req, pluginRepositoryType.getPluginId());
    		final PluginServiceCallbacks callbacks = new PluginServiceCallbacks(req, plugin);        	
        	// repositoryId may hold either a repository ID or a server name, because the lookup
        	// accepts both.
        	final RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(req).getRepositoryConfigUsingIdOrServerName(req, repositoryId);

	        // The counter name is "/" + PCH_PLUGINS + "/" + plugin ID + "/" + action. For example,
	        // plugin ID p1 with action list gives a name ending in "/p1/list".
	        StringBuilder pluginActionName = new StringBuilder("/");
	        pluginActionName.append(PCHCounters.PCH_PLUGINS);
	        pluginActionName.append("/");
	        pluginActionName.append(plugin.getId());
	        pluginActionName.append("/");
	        pluginActionName.append(action);
	        
	        // The counter starts before the perf timing begins and stops after the timing ends, so
	        // it covers the whole plugin call.
	        MonitoringCounter counter = new PchRpcMonitoringCounter(pluginActionName.toString());

	        // start monitoring this rpc.
	        counter.start();
            
            final Date startDate;
            if (Logger.isPerfLogged()) {
              startDate = Logger.logPerf(PluginRepositoryUtil.class, "performAction", req, "Performing "
              		+ "Plugin repository type action \"" + action + "\" for plugin repository \"" + repositoryId + "\"");
            } else {
                startDate = null;
            }        
            
    		pluginRepositoryType.performAction(callbacks, repositoryConfig, action, req, resp);         
            
            if (Logger.isPerfLogged()) {
              Logger.logPerf(PluginRepositoryUtil.class, "performAction", req, startDate, "Plugin repository type action \"" + action + "\" complete");
            }

	        // stop is reached only when the plugin's performAction returns normally. An exception
	        // from the plugin leaves the method before this line.
	        counter.stop();
                    
            Logger.logExit(PluginRepositoryUtil.class, methodName, req);
        }

}
