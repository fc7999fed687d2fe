package com.ibm.ecm.extension;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.edms.od.ODServer;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Helper methods for plug-in services to look up repository connections and data sources
 */
public class PluginServiceUtil {
	
	/**
	 * Get a P8 connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return P8 connection
	 */
	public static P8Connection getP8Connection(HttpServletRequest request, String repositoryId) {
		// Each typed lookup casts the raw session value. An entry of another type under the same
		// key throws ClassCastException.
		return (P8Connection)getConnection(request, "p8_servers", repositoryId);
	}
	
	/**
	 * Get a CM connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return CM connection
	 */
	public static CMConnection getCMConnection(HttpServletRequest request, String repositoryId) {
		return (CMConnection)getConnection(request, "cm_servers", repositoryId);
	}
	
	/**
	 * Get an OD server from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return OD server
	 */
	public static ODServer getODServer(HttpServletRequest request, String repositoryId) {
		return (ODServer)getConnection(request, "od_servers", repositoryId);
	}
	
	/**
	 * Get a plug-in data source object
	 * 
	 * @param request HTTP servlet request
	 * @param dataSourceId The ID of the data source
	 * @return plug-in data source object
	 */
	public static PluginDataSource getPluginDataSource(HttpServletRequest request,
			String dataSourceId) {
		
		// Get the data source map
		Map<String, PluginDataSource> pluginDatasources = PluginUtil.getPluginDataSources(request);
		
		// Get the data source object
		if ((pluginDatasources != null) && pluginDatasources.containsKey(dataSourceId)) {
			// An absent ID or a missing map both return null.
			return pluginDatasources.get(dataSourceId);
		}
		
		return null;
	}
	
	/**
	 * Get a CMIS connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return CMIS connection
	 */
	public static CMISConnection getCMISConnection(HttpServletRequest request, String repositoryId) {
		// Session attribute names match exactly, including case, so this key must equal the name
		// under which CMIS connections are stored.
		return (CMISConnection)getConnection(request, "CMIS_servers", repositoryId);
	}
	
	/**
	 * Create a DK retrieve options object used to retrieve a part from a CM repository
	 * 
	 * @param connection the CM connection
	 * @param baseAttributes base attributes should be retrieved
	 * @param partsList parts should be retrieved
	 * @param partsAttributes part attributes should be retrieved
	 * @return the retrieve options
	 */
	static DKRetrieveOptionsICM createDKRetrieveOptions(CMConnection connection,
			boolean baseAttributes, boolean partsList, boolean partsAttributes)
			throws Exception {
		
		// Create the DK retrieve options
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		// connection must not be null, since the datastore is taken from it. Each flag sets the
		// retrieve option of the same name.
		dkRetrieveOptions.baseAttributes(baseAttributes);
		dkRetrieveOptions.partsList(partsList);
		dkRetrieveOptions.partsAttributes(partsAttributes);
    	
    	// Finished
		return dkRetrieveOptions;
	}

	/**
	 * Get an object for the specified session key and repository ID
	 * 
	 * @param request The servlet request
	 * @param connectionListKey The session key for the list of connections (P8, CM, OD or CMIS)
	 * @param repositoryId the repository ID
	 * @return An object with the specified key or null
	 */
	private static Object getConnection(HttpServletRequest request, String connectionListKey, String repositoryId) {
		final String methodName = "getConnection";
		
		// Requires the PluginServiceCallbacks constructor to have run for this request. Without
		// that attribute, the logging call below throws NullPointerException.
		PluginServiceCallbacks callbacks = (PluginServiceCallbacks)request.getAttribute("PluginServiceCallbacks");

		callbacks.getLogger().logEntry(PluginServiceUtil.class,methodName,request);
		
		// Get the connection from the HTTP session
		Object connection = null;
		// getSession(false) never creates a session. With none, the result is null.
		HttpSession session = request.getSession(false);
		if (session != null) {
			callbacks.getLogger().logDebug(PluginServiceUtil.class,methodName,request,"HttpSession found.");
			
			callbacks.getLogger().logDebug(PluginServiceUtil.class,methodName,request,"serverName: "+repositoryId);
			// Get the session attribute containing a list of connections
			Hashtable connectionList = (Hashtable)session.getAttribute(connectionListKey);
			// The null check keeps Hashtable.get from throwing on a null key. A missing map or ID
			// yields null.
			if ((connectionList != null) && (repositoryId != null)) {
				connection = connectionList.get(repositoryId);
			}
		}
		
	    callbacks.getLogger().logDebug(PluginServiceUtil.class,methodName,request,"Returning connection: "+connection);
	    
	    callbacks.getLogger().logExit(PluginServiceUtil.class,methodName,request);
        // Finished
		return connection;
	}
	
}
