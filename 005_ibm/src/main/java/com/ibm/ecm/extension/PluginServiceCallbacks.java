package com.ibm.ecm.extension;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.jaxrs.action.ActionForm;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.json.JSONRequest;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMHitMediator;
import com.ibm.ecm.mediator.od.ODAnnotationMediator;
import com.ibm.ecm.mediator.od.ODHitMediator;
import com.ibm.ecm.mediator.p8.P8HitMediator;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.serviceability.MonitoringCounterFactory;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.DocumentContent;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISContentUtil;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODContentUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkXDO;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import filenet.vw.api.VWSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.struts.upload.FormFile;

/**
 * Wrapper around various utility functions used by plug-in services.
 */
public class PluginServiceCallbacks {
	private HttpServletRequest request;
	private Plugin plugin;
	private MessageResources navigatorResources;
	private MessageResources pluginResources;
	private PluginLogger pluginLogger = null;
	private BaseCancelListener baseCancelListener;
	
	/**
	 * Constructor.
	 * 
	 * @param request the HTTP servlet request
	 * @param plugin the plugin
	 */
	public PluginServiceCallbacks(HttpServletRequest request, Plugin plugin) {
		
		this.request = request;
		this.plugin = plugin;
		this.pluginLogger = new PluginLogger(plugin);
		
		// keep a reference to this object in the request
		if (request != null) {
			// Storing this instance under "PluginServiceCallbacks" lets other code handling the
			// same request find it. A later instance built for the same request replaces this one.
			request.setAttribute("PluginServiceCallbacks", this);
		}
		
		// retrieve the default resources
		this.navigatorResources = MessageResources.getGlobalMessageResources(request);
		
		// retrieve the plugin resources
		String messageResources = plugin.getPluginMessageResourcesName();
		// Plugin resources are loaded only when the plugin names a bundle. Otherwise
		// pluginResources stays null, and getPluginMessageResources and getPluginResources return
		// null.
		if (messageResources != null && !messageResources.isEmpty()) {
			// The plugin's own class loader is passed so that a bundle packaged with the plugin
			// can be resolved.
			this.pluginResources = MessageResources.getMessageResources(messageResources,
					request, plugin.getClass().getClassLoader());
		}
		
		// The cancel listener is resolved once, at construction; isCancelled reads this instance
		// rather than looking it up again.
		baseCancelListener = BaseCancelListener.get(request);
		
	}
	
	/**
	 * Retrieves the object that can be used by the plugin for logging messages
	 * 
	 * @return the plugin logger object
	 */
	public PluginLogger getLogger() {
		// If there is no logger set, just create a null one
		if (this.pluginLogger == null) {
			// A logger built with a null plugin is the fallback, so this method never returns
			// null.
			pluginLogger = new PluginLogger((Plugin)null);
		}

		return this.pluginLogger;
	}

	/**
	 * Gets a monitoring counter for a specific plugin and event action.
	 * @param eventAction the event action within the plugin
	 * @return the monitoring counter or null if monitoring is disabled
	 */
	public MonitoringCounter getMonitoringCounter(String eventAction) {
		return MonitoringCounterFactory.getPchUserMonitorCounter(
				plugin.getId(), eventAction);
	}

	/**
	 * Gets a monitoring counter for a specific plugin, event action and event subaction.
	 * @param eventAction the event action within the plugin
	 * @param eventSubaction the event subaction within the plugin
	 * @return the monitoring counter or null if monitoring is disabled
	 */
	public MonitoringCounter getMonitoringCounter(String eventAction,
			String eventSubaction) {
		return MonitoringCounterFactory.getPchUserMonitorCounter(
				plugin.getId(), eventAction, eventSubaction);
	}

	/**
	 * Retrieve the original HTTP servlet request
	 * 
	 * @param request the request that can be a wrapped version of the original
	 * @return the original request
	 */
	public HttpServletRequest getOriginalRequest(HttpServletRequest request) {
		// Works on the request passed in, not on the one this object holds.
		return Util.getOriginalRequest(request);
	}
	
	/**
	 * Load the configuration for the plugin.
	 * 
	 * @return the configuration value
	 * @throws Exception
	 */
	public String loadConfiguration() throws Exception {
		return PluginUtil.loadPluginConfig(getConfigInterface(), plugin);
	}
	
	/**
	 * Save the configuration for the plugin.
	 * 
	 * @param config the configuration
	 * @throws Exception
	 */
	public void saveConfiguration(String config) throws Exception {
		PluginUtil.savePluginConfig(getConfigInterface(), plugin, config);
	}
	
	/**
	 * Load values for a set of configuration keys.
	 * 
	 * @param keys the list of keys
	 * @return the values
	 * @throws Exception
	 */
	public String[] loadConfigurations(String[] keys) throws Exception {
		return PluginUtil.loadPluginConfig(getConfigInterface(), plugin, keys);
	}
	
	/**
	 * Save values for a set of configuration keys.
	 * 
	 * @param config key/value pairs
	 * @throws Exception
	 */
	public void saveConfiguration(Hashtable<String, String> config) throws Exception {
		PluginUtil.savePluginConfig(getConfigInterface(), plugin, config);
	}
	
	/**
	 * Returns the list of configuration keys for the plugin.
	 * 
	 * @return the configuration keys
	 * @throws Exception
	 */
	public String[] getConfigurationKeys() throws Exception {
		return PluginUtil.getPluginConfigKeys(getConfigInterface(), plugin);
	}
	
	/**
	 * Loads the configuration for a feature in the desktop.
	 * 
	 * @param featureId the feature id
	 * @return the feature configuration value
	 * @throws Exception
	 */
	public String loadFeatureConfiguration(String featureId) throws Exception {
		// Feature configuration is always looked up under the fixed application name "navigator",
		// whatever application the request belongs to.
		DesktopFeatureConfig desktopConfig = getConfigInterface().getDesktopFeatureConfig(
				"navigator", featureId);
		return desktopConfig.getFeatureConfiguration();
	}
	
	/**
	 * Saves the configuration for a feature in the desktop.
	 * 
	 * @param featureId the feature id
	 * @param config the feature configuration value
	 * @throws Exception
	 */
	public void saveFeatureConfiguration(String featureId, String config) throws Exception {
		DesktopFeatureConfig desktopConfig = getConfigInterface().getDesktopFeatureConfig(
				"navigator", featureId);
		desktopConfig.setFeatureConfiguration(config);
	}
	
	/**
	 * Load the user configuration for the plugin.
	 * 
	 * @param key the configuration key
	 * @return the configuration value
	 * @throws Exception
	 */
	public String loadUserConfiguration(String key) throws Exception {
		// User configuration is reached through the request, while the plugin-wide configuration
		// above goes through the config interface.
		return PluginUtil.loadPluginUserConfig(request, plugin, key);
	}
	
	/**
	 * Save the user configuration for the plugin.
	 * 
	 * @param key the configuration key
	 * @param value the configuration value
	 * @throws Exception
	 */
	public void saveUserConfiguration(String key, String value) throws Exception {
		PluginUtil.savePluginUserConfig(request, plugin, key, value);
	}
	
	/**
	 * Load values for a set of user configuration keys.
	 * 
	 * @param keys the list of keys
	 * @return the values
	 * @throws Exception
	 */
	public String[] loadUserConfiguration(String[] keys) throws Exception {
		return PluginUtil.loadPluginUserConfig(request, plugin, keys);
	}
	
	/**
	 * Returns the list of user configuration keys for the plugin.
	 * 
	 * @return the user configuration keys
	 * @throws Exception
	 */
	public String[] getUserConfigurationKeys() throws Exception {
		return PluginUtil.getPluginUserConfigKeys(request, plugin);
	}
	
	/**
	 * Save values for a set of user configuration keys.
	 * 
	 * @param config key/value pairs
	 * @throws Exception
	 */
	public void saveUserConfiguration(Hashtable<String, String> config) throws Exception {
		PluginUtil.savePluginUserConfig(request, plugin, config);
	}
		
	/**
	 * Retrieves the current repository ID.
	 * 
	 * @return the current repository ID or <code>null</code>
	 */
	public String getRepositoryId() {
		// A request parameter takes precedence. The attribute is read only when the parameter is
		// absent, which lets code that sets the attribute supply an ID for requests that carry no
		// parameter. The attribute must hold a String, or the cast fails.
		String repositoryId = request.getParameter("repositoryId");
		if (repositoryId == null && request.getAttribute("repositoryId") != null) {
			repositoryId = (String) request.getAttribute("repositoryId");
		}
		return repositoryId;
	}
	
	/**
	 * Retrieves the current logged on user id.
	 * @return the current logged on user id or <code>null</code>
	 */
	public String getUserId() {
		// retrieve the repository id
		String repositoryId = getRepositoryId();
	
		// getSession(false) never creates a session, so a session must already exist when this is
		// called.
		HttpSession session = request.getSession(false);
		Map connectionList;
		
		// Connection maps are checked in a fixed order: OD, CM, P8, CMIS, Box, then plugin
		// repositories. The first map holding a connection under this repository ID wins, so
		// reordering these blocks changes the answer when one ID appears in more than one map.
		connectionList = (Map) session.getAttribute("od_servers");
		if (connectionList != null) {
			Connection server = (Connection) connectionList.get(repositoryId);
			if (server != null) {
				return server.getUserId();
			}
		}
		
		connectionList = (Map) session.getAttribute("cm_servers");
		if (connectionList != null) {
			Connection server = (Connection) connectionList.get(repositoryId);
			if (server != null) {
				return server.getUserId();
			}
		}
		
		connectionList = (Map) session.getAttribute("p8_servers");
		if (connectionList != null) {
			Connection server = (Connection) connectionList.get(repositoryId);
			if (server != null) {
				return server.getUserId();
			}
		}

		connectionList = (Map) session.getAttribute("CMIS_servers");
		if (connectionList != null) {
			Connection server = (Connection) connectionList.get(repositoryId);
			if (server != null) {
				return server.getUserId();
			}
		}
		
		connectionList = (Map) session.getAttribute("box_servers");
		if (connectionList != null) {
			BoxConnection server = (BoxConnection) connectionList.get(repositoryId);
			if (server != null) {
				return server.getUserId();
			}
		}
		
		connectionList = (Map) session.getAttribute("plugin_repositories");
		if (connectionList != null) {
			PluginRepositoryConnection server = (PluginRepositoryConnection)connectionList.get(repositoryId);
			if (server != null){
				return server.getUserId();
			}
			
		}
				
		// Reached when no map of any repository type holds a connection under this ID.
		return null;
	}

	/**
	 * Retrieves the config interface
	 * @return the config interface
	 */
	public ConfigInterface getConfigInterface() {
		// Resolved from the request on each call; this object caches no config interface.
		return GlobalConfigHelper.getConfigInterface(request);
	}

	/**
	 * Retrieves the current request locale
	 * @return the request locale
	 */
	public Locale getLocale() {
		return request.getLocale();
	}
	
	/**
	 * Retrieves the base URL for the server.
	 * 
	 * @return the base server URL
	 */
	public URL getServerBaseUrl() {
		try {
		    String scheme = request.getScheme();
		    int port = request.getServerPort();
		    String serverURL = scheme + "://" + request.getServerName();
		    // don't include the port if it is a default port
		    if ((scheme.equals("http") && (port != 80))
		            || (scheme.equals("https") && (port != 443))) {
		    	serverURL = serverURL + ":" + port;
		    }
			return new URL(serverURL);
		} catch (MalformedURLException e) {
			// A malformed URL is reported as null rather than as an exception, and
			// getNavigatorBaseUrl passes that null on.
			return null;
		}
	}
	
	/**
	 * Retrieves the base URL for IBM FileNet Content Navigator
	 * 
	 * @return the base navigator URL
	 */
	public URL getNavigatorBaseUrl() {
		URL url = getServerBaseUrl();
		if (url != null) {
			try {
				url = new URL(url + request.getContextPath());
			} catch (MalformedURLException e) {
				url = null;
			}
		}
		return url;
	}
	
	/**
	 * Retrieves the CM datastore.
	 * 
	 * @param repositoryId the repository ID
	 * @return the CM datastore or <code>null</code> if no datastore is connected.
	 */
	public DKDatastoreICM getCMDatastore(String repositoryId) {
		DKDatastoreICM cmDatastore = null;
		CMConnection cmConnection = PluginServiceUtil.getCMConnection(request, repositoryId);
		if (cmConnection != null) {
			cmDatastore = cmConnection.getDatastore();
		}
		return cmDatastore;
	}

	/**
	 * Retrieves the OD server.
	 * 
	 * @param repositoryId the repository ID
	 * @return the OD server or <code>null</code> if no server is connected.
	 */
	public ODServer getODServer(String repositoryId) {
		ODServer server = null;
		ODConnection connection = PluginServiceUtil.getODServer(request, repositoryId);
		if (connection != null) {
			server = connection.getODServer();
		}
		return server;
	}

	/**
	 * Retrieves the P8 connection.
	 * 
	 * @param repositoryId the repository ID
	 * @return the <code>com.filenet.api.core.Connection</code> object or <code>null</code> if the connection does not exist.
	 */
	public com.filenet.api.core.Connection getP8Connection(String repositoryId) {
		com.filenet.api.core.Connection ceConnection = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			ceConnection = p8Connection.getCEConnection();
		}
		return ceConnection;
	}
	
	/**
	 * Retrieves the P8Connection object used by the plugin
	 * @param repositoryId the repository ID
	 * @return the <code>P8Connection</code> object
	 */
	
	public P8Connection getP8ConnectionObject(String repositoryId) {
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		return p8Connection;
	}
	
	/**
	 * Retrieves the Chemistry CMIS connection.
	 * 
	 * @param repositoryId the repository ID
	 * @return the <code>org.apache.chemistry.opencmis.client.api.Session</code> or <code>null</code> if the connection does not exist.
	 */
	public Session getCMISSession(String repositoryId) {
		Session cmisSession = null;
		CMISConnection cmisConnection = PluginServiceUtil.getCMISConnection(request, repositoryId);
		if (cmisConnection != null) {
			cmisSession = cmisConnection.getCMISSession();
		}
		return cmisSession;
	}
		
    /**
     * Retrieves the Box connection.
     * 
     * @param repositoryId the repository ID
     * @return the <code>BoxAPIConnection</code> or <code>null</code> if the connection does not exist.
     */
    public BoxAPIConnection getBoxConnection(String repositoryId) {
        BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request, repositoryId);
        return (boxConnection != null) ? boxConnection.getConnection() : null;
    }

	/**
	 * Retrieves a VWSession object using the existing P8 connection
	 * for the repository.
	 * 
	 * @param repositoryId
	 *            the P8 repository ID
	 * @param connectionPoint
	 *            the connection point
	 * @return the <code>filenet.vw.api.VWSession</code> object or
	 *         <code>null</code> if the connection does not exist.
	 */
	public VWSession getVWSession(String repositoryId, String connectionPoint)
			throws Exception {
		String methodName = "getVWSession";
		getLogger().logEntry(this, methodName, request);

		VWSession vwSession = null;
		try {
			P8Connection p8Connection = PluginServiceUtil.getP8Connection(
					request, repositoryId);

			if (p8Connection != null) {
				vwSession = P8Workflow.getVWSessionUsingConnection(
						p8Connection, repositoryId, connectionPoint, true,
						request);
			} else {
				// Without a P8 connection this logs at debug level and returns null rather than
				// throwing.
				getLogger()
						.logDebug(this, methodName, request,
								"No P8Connection has been established with the repository.");
			}
		} catch (Exception e) {
			// Failures are logged and rethrown unchanged, so callers still receive the original
			// exception.
			getLogger().logError(this, methodName, request, e);
			throw e;
		}

		getLogger().logExit(this, methodName, request);
		return vwSession;
	}
	
	/**
	 * Retrieves the P8 object store.
	 * 
	 * @param repositoryId the repository ID
	 * @return the <code>com.filenet.api.core.ObjectStore</code> object or <code>null</code> if the connection does not exist.
	 */
	public ObjectStore getP8ObjectStore(String repositoryId) {
		ObjectStore objectStore = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			objectStore = p8Connection.getObjectStore();
		}
		return objectStore;
	}
	
	/**
	 * Retrieves the P8 domain.  If the domain was previously loaded to the cache with all
	 * of its properties, those values are used.  Otherwise the domain is reloaded with all
	 * of its properties.
	 * 
	 * @param repositoryId the repository ID
	 * @return the <code>com.filenet.api.core.Domain</code> object or <code>null</code> if the connection does not exist.
	 */
	public Domain getP8Domain(String repositoryId) {
		String methodName = "getP8Domain";
		Domain domain = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			domain = p8Connection.getDomain();
			try {
				// The domain is refreshed in full when any of the object stores, the properties or
				// the PE connection points is absent. This way a domain that was cached with only
				// some properties is never handed back without the values plug-ins most often
				// read.
				if ((domain.get_ObjectStores() == null) || (domain.getProperties() == null)
						|| (domain.get_PEConnectionPoints() == null) ) {
					getLogger().logDebug(this, methodName, request, "Loading the full domain object");
					domain.refresh();
				} else {
					getLogger().logDebug(this, methodName, request, "using domain object from cache");
				}				
			} catch ( Exception e ) {
				// Any exception while probing the cached values is treated like a missing value
				// and leads to the same full refresh. An exception from refresh itself is not
				// caught here and reaches the caller.
				getLogger().logDebug(this, methodName, request, "Loading the full domain object");
				domain.refresh();
			}
		}
		return domain;
	}

	/**
	 * Retrieves the P8 domain with the properties specified in the filter.
	 * 
	 * @param repositoryId the repository ID
	 * @param propertyFilter the property filter to apply to the domain object properties
	 * @return the <code>com.filenet.api.core.Domain</code> object or <code>null</code> if the connection does not exist.
	 */
	public Domain getP8Domain(String repositoryId, PropertyFilter propertyFilter) {
		Domain domain = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			domain = p8Connection.getDomain();
			// Unlike the single-argument overload, this refreshes on every call, so each call
			// costs a server round trip even when the cached domain already holds the wanted
			// properties.
			domain.refresh(propertyFilter);
		}
		return domain;
	}
	
	/**
	 * Retrieves the P8 subject object
	 * 
	 * @param repositoryId the repository ID
	 * @return the <code>javax.security.auth.Subject</code> object or null if the subject does not exist
	 */
	public Subject getP8Subject(String repositoryId) {
		Subject subject = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if(p8Connection != null) {
			subject = p8Connection.getSubject();
		}
		return subject;
	}
	
	/**
	 * Retrieves the navigator resources
	 * @return the navigator resources
	 * @deprecated use <code>#getMessageResources</code>
	 */
	@Deprecated
	public org.apache.struts.util.MessageResources getResources() {
		// The same object as getMessageResources, typed as the Struts class.
		return navigatorResources;
	}

	/**
	 * Retrieves the navigator resources
	 * @return the navigator resources
	 */
	public MessageResources getMessageResources() {
		return navigatorResources;
	}

	/**
	 * Retrieves the plugin resources
	 * @return the plugin resources
	 * @deprecated use <code>#getPluginMessageResources</code>
	 */
	@Deprecated
	public org.apache.struts.util.MessageResources getPluginResources() {
		// The same object as getPluginMessageResources, typed as the Struts class, and null when
		// the plugin names no bundle.
		return pluginResources;
	}

	/**
	 * Retrieves the plugin resources
	 * @return the plugin resources
	 */
	public MessageResources getPluginMessageResources() {
		return pluginResources;
	}

	/**
	 * Retrieves the resources from the fully-qualified class name specified
	 * @param resources the name of the resources to retrieve (an empty
	 *        string will return the application resources)
	 * @return the message resources
	 * @deprecated use <code>#getMessageResources</code>
	 */
	@Deprecated
	public MessageResources getResources(String resources) {
		return MessageResources.getMessageResources(resources, request);
	}

	/**
	 * Retrieves the resources from the fully-qualified class name specified
	 * @param resources the name of the resources to retrieve (an empty
	 *        string will return the application resources)
	 * @return the message resources
	 */
	public MessageResources getMessageResources(String resources) {
		return MessageResources.getMessageResources(resources, request);
	}

	/**
	 * Gets a synchronization object that can be used to control synchronized
	 * retrieval of content for multiple content objects using the same
	 * datastore or server connection.
	 * <p>
	 * Use the <code>#retrieveDocumentContent</code> method to use the object 
	 * when retrieving document content.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type (<code>cm</code>, <code>od</code>,
	 * <code>p8</code> or <code>cmis</code>)
	 * @return the synchronization object or <code>null</code> if the connection does not exist.
	 * @see #retrieveDocumentContent
	 */
	public Object getSynchObject(String repositoryId, String repositoryType) {
		Object synchObject = null;
		// repositoryType is compared without regard to case and must not be null. Any type other
		// than cm, od, p8 or cmis, Box included, yields null.
		if (repositoryType.equalsIgnoreCase("cm")) {
			synchObject = CMContentUtil.getSynchObject(request, repositoryId);
		} else if (repositoryType.equalsIgnoreCase("od")) {
			synchObject = ODContentUtil.getSynchObject(request, repositoryId);
		} else if (repositoryType.equalsIgnoreCase("p8")) {
			synchObject = P8ContentUtil.getSynchObject(request, repositoryId);
		} else if (repositoryType.equalsIgnoreCase("cmis")) {
			synchObject = CMISContentUtil.getSynchObject(request, repositoryId);
		}
		return synchObject;
	}
	
	/**
	 * Retrieves the content for the document, folder, or part specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type
	 * @param documentId the document ID (CM), CE, folder ID (OD), or Box (box)
	 * @param partNum the part number (1-based) (CM) or version part number (CMIS)
	 *   (use a value less than 1 to retrieve the base or default part)
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD; <code>PropertyNames.CURRENT_VERSION</code>;
	 *   <code>VersionConstants.VersionStates.releasedString</code>, or
	 *   <code>VersionConstants.VersionStates.reservationString</code> <i>(null
	 *   should be used if this parameter is not specified so the property
	 *   may be excluded from the data retrieved from the server)</i>)
	 * @param odFolderName the folder name to use (OD only)
	 * @param odSegmentNum 1-based index of the segment to retrieve (OD only)
	 * @param odAsciiTransform whether to transform the content to only include ASCII text (OD only)
	 * @return the document content
	 * @throws Exception
	 */
	public PluginDocumentContent retrieveDocumentContent(String repositoryId,
			String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, 
			String odFolderName, int odSegmentNum, boolean odAsciiTransform) throws Exception
	{
		PluginDocumentContent documentContent = null;
		// Box content bypasses retrieveContentInternal, which has no Box branch. For OD the
		// boolean is mapped to the ASCII or the native transform.
		if (repositoryType.equalsIgnoreCase("od")) {
			documentContent = (PluginDocumentContent) retrieveContentInternal(repositoryId, repositoryType,
					documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum,
					odAsciiTransform ? ODConstant.ASCII : ODConstant.NATIVE);
		} else if (repositoryType.equalsIgnoreCase("box")) {
			documentContent = (PluginDocumentContent) BoxContentUtil.retrieveContent(request, repositoryId, documentId);
		} else {
			// The empty transform is only read by the OD branch, and OD never reaches this branch,
			// so it has no effect here.
			documentContent = (PluginDocumentContent) retrieveContentInternal(repositoryId, repositoryType,
					documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum,
					"");
		}
		return documentContent;
	}
	
	/**
	 * Retrieves the content for the document, folder, or part specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type
	 * @param documentId the document ID (CM), CE, folder ID (OD), or Box (box)
	 * @param partNum the part number (1-based) (CM) or version part number (CMIS)
	 *   (use a value less than 1 to retrieve the base or default part)
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD; <code>PropertyNames.CURRENT_VERSION</code>;
	 *   <code>VersionConstants.VersionStates.releasedString</code>, or
	 *   <code>VersionConstants.VersionStates.reservationString</code> <i>(null
	 *   should be used if this parameter is not specified so the property
	 *   may be excluded from the data retrieved from the server)</i>)
	 * @param odFolderName the folder name to use (OD only)
	 * @param odSegmentNum 1-based index of the segment to retrieve (OD only)
	 * @param odTransform the transformation to use for OD, or null to use the default.
	 * @return the document content 
	 * @throws Exception
	 */
	public PluginDocumentContent retrieveDocumentContent(String repositoryId,
			String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, 
			String odFolderName, int odSegmentNum, String odTransform) throws Exception
	{
		PluginDocumentContent documentContent = null;
		// Here the transform string, including null, is passed straight through to OD. Only the
		// boolean overload maps to ASCII or NATIVE.
		if (repositoryType.equalsIgnoreCase("box")) {
			documentContent = (PluginDocumentContent) BoxContentUtil.retrieveContent(request, repositoryId, documentId);
		} else {
			documentContent = (PluginDocumentContent) retrieveContentInternal(repositoryId, repositoryType,
					documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum, odTransform);
		}
		return documentContent;
	}

	/**
	 * Retrieves the content for the document, folder, or part specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type
	 * @param documentId the document ID (CM), CE, folder ID (OD), or Box (box)
	 * @param partNum the part number (1-based) (CM) (use a value less than 1 
	 *   to retrieve the base or default part)
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD; <code>PropertyNames.CURRENT_VERSION</code>;
	 *   <code>VersionConstants.VersionStates.releasedString</code>, or
	 *   <code>VersionConstants.VersionStates.reservationString</code> <i>(null
	 *   should be used if this parameter is not specified so the property
	 *   may be excluded from the data retrieved from the server)</i>)
	 * @param fullBurnIn If {@code true} redactions should be fully burned in, if {@code false} then the 
	 *   redactions are partially applied in the client.
	 * @return the document content
	 * @throws Exception
	 */
	public PluginDocumentContent retrieveDocumentContent(String repositoryId,
			String repositoryType, String documentId, int partNum, String p8VsId, String p8Version,
			boolean fullBurnIn) throws Exception
	{
		DocumentContent content = null;
		// With full burn-in every type goes through the general retrieval, which asks P8 for
		// redacted content with the flag set to true. The OD folder name, segment and transform
		// are passed as null, 0 and null, so OD gets its default transform.
		if (fullBurnIn) {
			content = (DocumentContent) retrieveDocumentContent(repositoryId, repositoryType,
					documentId, partNum, p8VsId, p8Version, null, 0,
					null);
		} else if (repositoryType.equalsIgnoreCase("p8")) {
			// Without full burn-in only P8 asks for redacted content, with the flag false so
			// redactions are left to the client. CM returns its plain content, and every other
			// type, including OD, CMIS and Box, returns null.
			content = (DocumentContent) P8ContentUtil.retrieveRedactedContent(request, repositoryId,
					documentId, p8VsId, p8Version, partNum, false);			
		} else if (repositoryType.equalsIgnoreCase("cm")) {
			content = CMContentUtil.retrieveContent(request, repositoryId, documentId, partNum);
		}
		// The result is null for any repository type that none of the branches above handles.
		return (PluginDocumentContent) content;		
	}

	/**
	 * Retrieves the content for the document, folder, or part specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type (<code>cm</code>, <code>od</code>,
	 * <code>p8</code> or <code>cmis</code>)
	 * @param documentId the document ID (CM or CE) or folder ID (OD)
	 * @param partNum the part number (1-based) (CM only) (use a value less than 1 
	 *   to retrieve the base or default part) 
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD)
	 * @param odFolderName the folder name to use (OD only)
	 * @param odSegmentNum 1-based index of the segment to retrieve (OD only)
	 * @param odAsciiTransform whether to transform the content to only include ASCII text (OD only)
	 * @return the document content data
	 * @throws Exception
	 */
	public DocumentContent retrieveContent(String repositoryId,
			String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, 
			String odFolderName, int odSegmentNum, boolean odAsciiTransform) throws Exception
	{
		// Unlike retrieveDocumentContent, this method has no Box branch, so a box repository type
		// yields null.
		if (repositoryType.equalsIgnoreCase("od")) {
			return retrieveContentInternal(repositoryId, repositoryType,
					documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum,
					odAsciiTransform ? ODConstant.ASCII : ODConstant.NATIVE);
		}
		return retrieveContentInternal(repositoryId, repositoryType,
				documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum,
				"");
	}

	/**
	 * Retrieves the content for the document, folder, or part specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type (<code>cm</code>, <code>od</code>,
	 * <code>p8</code> or <code>cmis</code>)
	 * @param documentId the document ID (CM or CE) or folder ID (OD)
	 * @param partNum the part number (1-based) (CM only) (use a value less than 1 
	 *   to retrieve the base or default part) 
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD)
	 * @param odFolderName the folder name to use (OD only)
	 * @param odSegmentNum 1-based index of the segment to retrieve (OD only)
	 * @param odTransform the transformation to use for OD, or null to use the default.
	 * @return the document content data
	 * @throws Exception
	 */
	private DocumentContent retrieveContentInternal(String repositoryId,
			String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, 
			String odFolderName, int odSegmentNum, String odTransform) throws Exception
	{
		String methodName = "retrieveContent";
		getLogger().logEntry(this, methodName, request);
		
		DocumentContent documentContent = null;
		// P8 content always goes through the redaction path with the flag true, the same call the
		// full burn-in option relies on.
		if (repositoryType.equalsIgnoreCase("p8")) {
			documentContent = (DocumentContent) P8ContentUtil.retrieveRedactedContent(request, 
					repositoryId, documentId, p8VsId, p8Version, partNum, true);
		} else if (repositoryType.equalsIgnoreCase("cm")) {
			documentContent = CMContentUtil.retrieveContent(
					request, repositoryId, documentId, partNum);
		} else if (repositoryType.equalsIgnoreCase("od")) {
			documentContent = ODContentUtil.retrieveContent(
					request, repositoryId, documentId, odFolderName, odSegmentNum, odTransform);
		} else if (repositoryType.equalsIgnoreCase("cmis")) {
			documentContent = CMISContentUtil.retrieveContent(
					request, repositoryId, documentId);
		}
		
		// An unknown repository type falls through to here with a null result, and the exit is
		// still logged.
		getLogger().logExit(this, methodName, request);
		return documentContent;
	}

	/**
	 * Retrieves the annotations for the document, folder, or annotation ID specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type
	 * @param documentId the document ID (CM), CE, folder ID (OD), or annotation ID (P8)
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD; <code>PropertyNames.CURRENT_VERSION</code>;
	 *   <code>VersionConstants.VersionStates.releasedString</code>, or
	 *   <code>VersionConstants.VersionStates.reservationString</code> <i>(null
	 *   should be used if this parameter is not specified so the property
	 *   may be excluded from the data retrieved from the server)</i>)
	 * @param odFolderName the folder name to use (OD only)
	 * @param cmBookmarks indicates whether to get the CM bookmarks (CM only)
	 * @param cmAnnotationPosition the annotation position (1-based) (CM only) (0 retrieves
	 *   all annotations)
	 * @return the mediator containing all of the annotation data
	 */
	@SuppressWarnings("deprecation")
	public BaseMediator retrieveAnnotations(String repositoryId,
			String repositoryType, String documentId, String p8VsId, String p8Version,
			String odFolderName, boolean cmBookmarks, Integer cmAnnotationPosition)
	{
		String methodName = "retrieveAnnotations";
		getLogger().logEntry(this, methodName, request);
		
		Object o = null;
		// CMIS and Box have no branch here, so for them the result is null.
		if (repositoryType.equalsIgnoreCase("p8")) {
			o = P8ContentUtil.retrieveAnnotations(request, getMessageResources(), 
					repositoryId, documentId, p8VsId, p8Version);
		} else if (repositoryType.equalsIgnoreCase("cm")) {
			// When bookmarks are requested, the annotation position is ignored.
			if (cmBookmarks) {
				o = CMContentUtil.retrieveBookmarks(
						request, getMessageResources(), repositoryId, documentId);
			} else {
				o = CMContentUtil.retrieveAnnotations(
						request, getMessageResources(), 
						repositoryId, documentId, cmAnnotationPosition);
			}
		} else if (repositoryType.equalsIgnoreCase("od")) {
			o = ODContentUtil.retrieveAnnotations(
					request, getMessageResources(), 
					repositoryId, documentId, odFolderName);
		}
		
		getLogger().logExit(this, methodName, request);
		return (BaseMediator) o;
	}
	
	/**
	 * Retrieves the annotations for the document, folder, or annotation ID specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param repositoryType the repository type
	 * @param documentId the document ID (CM), CE, folder ID (OD), or annotation ID (P8)
	 * @param p8VsId the version series ID (not required for CM or OD)
	 * @param p8Version the version (not required for CM or OD; <code>PropertyNames.CURRENT_VERSION</code>;
	 *   <code>VersionConstants.VersionStates.releasedString</code>, or
	 *   <code>VersionConstants.VersionStates.reservationString</code> <i>(null
	 *   should be used if this parameter is not specified so the property
	 *   may be excluded from the data retrieved from the server)</i>)
	 * @param odFolderName the folder name to use (OD only)
	 * @param cmBookmarks indicates whether to get the CM bookmarks (CM only)
	 * @param cmAnnotationPosition the annotation position (1-based) (CM only) (0 retrieves
	 *   all annotations)
	 * @return the JSON object containing all of the annotation data
	 */
	public JSONObject retrieveJSONAnnotations(String repositoryId,
			String repositoryType, String documentId, String p8VsId, String p8Version,
			String odFolderName, boolean cmBookmarks, Integer cmAnnotationPosition)
	{
		BaseMediator mediator = retrieveAnnotations(repositoryId, repositoryType,
				documentId, p8VsId, p8Version, odFolderName, cmBookmarks, cmAnnotationPosition);
		// repositoryType must be p8, cm or od, because any other type leaves the mediator null
		// before toJSONObject is called.
		return mediator.toJSONObject();
	}
	
	/**
	 * Retrieves the P8 document object associated with for the repository,
	 * document ID and version information specified.
	 * <p>
	 * The retrieved object will not be saved anywhere, and will remain
	 * active for the duration of the servlet request.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @param vsId the version series ID
	 * @param version <code>VersionConstants.VersionStates.releasedString</code>, or
	 *   <code>VersionConstants.VersionStates.reservationString</code>
	 * @return the document object
	 */
	public Document getP8Document(String repositoryId, String documentId,
			String vsId, String version) {
		return P8ContentUtil.retrieveDocument(request, repositoryId, documentId,
				vsId, version);
	}
	
	/**
	 * Retrieves the resultant <code>PropertyFilter</code> used for P8 document search results.
	 * 
	 * @return document results property filter
	 */
	public PropertyFilter getP8DocumentResultsPropertyFilter() {
		return P8Query.getDocumentPropertyFilter();
	}
	
	/**
	 * Retrieves the resultant <code>PropertyFilter</code> used for P8 folder search results.
	 * 
	 * @return folder results property filter
	 */
	public PropertyFilter getP8FolderResultsPropertyFilter() {
		return P8Query.getFolderPropertyFilter();
	}
	
	/**
	 * Retrieves the resultant <code>PrivilegeMasks</code> used for P8 document and folder search results.
	 * 
	 * @param repositoryId the repository ID
	 * @param items the list of P8 document and folder objects
	 * @return document and folder results privilege masks or <code>null</code> if the connection does not exist
	 */
	public HashMap<Object, Long> getP8PrivilegeMasks(String repositoryId, List<Object> items) throws Exception {
		// A null or empty repository ID, a null or empty item list, or a missing connection all
		// yield null rather than an empty map, so callers must check for null.
		if ((repositoryId == null) || repositoryId.isEmpty() || (items == null) || (items.size() == 0)) {
			return null;
		}
		
		P8Connection connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (connection == null) {
			return null;
		}
		
		// Name properties are resolved separately for documents (false) and folders (true), since
		// the item list may mix both kinds of object.
		String docNameProperty = P8Util.getNameProperty(request, false);
		String folderNameProperty = P8Util.getNameProperty(request, true);
		P8HitMediator hitMediator = new P8HitMediator(request, getMessageResources(), request.getLocale(), false, null,
				docNameProperty, folderNameProperty, true, null, null, null);
		
		hitMediator.setConnection(connection);
		
		HashMap<Object, Long> privMasks = new HashMap<Object, Long>(items.size());
		// set a hit on the hit mediator and add it to the hash map (along with the hit object as key)
		for (Object item : items) {
			// One mediator serves every item, so each mask is read right after its hit is set and
			// before the next setHit. Items that are equal as map keys collapse into a single
			// entry, the last one read.
			hitMediator.setHit(item);
			privMasks.put(item, hitMediator.getPrivileges());
		}
		return privMasks;
	}
	
	/**
	 * Retrieves the <code>CMItem</code> object associated with the repository,
	 * document ID and retrieve options specified.
	 * <p>
	 * The retrieved object will not be saved anywhere, and will remain
	 * active for the duration of the servlet request.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @param dkRetrieveOptions the retrieve options to use to retrieve the document
	 * @return the document object
	 * @throws Exception indicates an error occurred.
	 */
	public CMItem getCMDocument(String repositoryId, String documentId,
		DKRetrieveOptionsICM dkRetrieveOptions) throws Exception {
		return CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
	}
	
	/**
	 * Retrieves the <code>DKDDO</code> object associated with the repository
	 * and document ID specified; same as <code>getCMDocumentDDO</code>.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @param baseAttributes whether to retrieve the base attributes
	 * @param partsList whether to retrieve the parts list
	 * @param partsAttributes whether to retrieve the parts attributes
	 * @return the <code>DKDDO</code> document object
	 * @throws Exception
	 */
	public DKDDO getCMDocument(String repositoryId, String documentId, boolean baseAttributes,
			boolean partsList, boolean partsAttributes) throws Exception {
		return getCMDocumentDDO(repositoryId, documentId, baseAttributes, partsList, partsAttributes);
	}
	
	/**
	 * Retrieves the <code>DKDDO</code> object associated with the repository,
	 * document ID and base part specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @param baseAttributes <code>true</code> if you want to retrieve the base attributes, <code>false</code> otherwise
	 * @param partsList <code>true</code> if you want to retrieve the parts list, <code>false</code> otherwise
	 * @param partsAttributes <code>true</code> if you want to retrieve the parts attributes, <code>false</code> otherwise (when <code>true</code> you must also have <code>true</code> value for <code>partsList</code>)
	 * @return the <code>DKDDO</code> document object
	 * @throws Exception indicates an error occurred.
	 */
	public DKDDO getCMDocumentDDO(String repositoryId, String documentId, boolean baseAttributes,
			boolean partsList, boolean partsAttributes) throws Exception {
		CMConnection connection = PluginServiceUtil.getCMConnection(request, repositoryId);
		DKRetrieveOptionsICM dkRetrieveOptions = PluginServiceUtil.createDKRetrieveOptions(connection, baseAttributes, partsList, partsAttributes);
		
		// retrieve the document; an exception is thrown is there is an error
		CMItem item = CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
		return item.getDDO();
	}
	
	/**
	 * Utility to return the default content part number for the document object.
	 * 
	 * @param repositoryId the repository ID
	 * @param dkDdo the DKDDO document object
	 * @return the default part number for the document object, 0 if not available or error
	 */
	public int getBaseContentPartNumber(String repositoryId, DKDDO dkDdo) {
		// 0 is both the start value and the result on failure, so a caller cannot tell a missing
		// base part from an error.
		int defaultContentPart = 0;
		CMConnection connection = PluginServiceUtil.getCMConnection(request, repositoryId);
		// Create a CMItem and pass a null DocInfo.
		CMItem item = new CMItem(request, connection, dkDdo, null);
		
		try {
			defaultContentPart = item.getBaseContentPartNumber();
		} catch (Exception e) {
			if(pluginLogger.isDebugLogged()) {
				// The error is logged only when debug logging is enabled; in either case 0 is
				// returned.
				pluginLogger.logError(this, "getBaseContentPartNumber", e);
			} 
		}
		return defaultContentPart;
	}
	
	/**
	 * Utility to return the content object for a document specified via the
	 * <code>DKDDO</code> object. The <code>DKDDO</code> must have been retrieved with
	 * part list and part attributes, otherwise it will fail to retrieve the 
	 * CM part file.
	 * 
	 * @param repositoryId the repository ID
	 * @param dkDdo the DKDDO document objec (DKDDO must have been retrieved with part list and part attributes, otherwise it will fail to retrieve the CM part file)
	 * @param partNum the part number
	 * @param usePartFileName indicates whether to try using the part file name for the content name
	 * @return the content object
	 * @throws Exception indicates an error occurred
	 */
	public PluginDocumentContent getCMDocumentContent(String repositoryId, DKDDO dkDdo, int partNum,
			boolean usePartFileName) throws Exception {
		// The logging context is taken from the request up front, because the content call below
		// receives the connection and item instead of the request.
		Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);
		CMConnection connection = PluginServiceUtil.getCMConnection(request, repositoryId);
		// Create a CMItem and pass a null DocInfo.  The document should have been retrieved
		// with the part list and part attributes, otherwise it will fail to retrieve the CM part file.
		CMItem item = new CMItem(request, connection, dkDdo, null);
		return (PluginDocumentContent) CMContentUtil.retrieveContent(connection, item, loggingContext,
				partNum, usePartFileName);
	}
		
	
	/**
	 * Utility to check if the CM API Version is at or newer than the passed in version levels.
	 * 
	 * @param datastore the DKDatastoreICM that is currently connected
	 * @param version the major version of the CM API
	 * @param release the release of the CM API
	 * @param csd the fix pack of the CM API
	 * @param fixpack the external fix pack of the CM API
	 * @return <code>true</code> if CM API version is at or newer than the passed in version levels
	 */
	public boolean CMApiAndServerVersionAtOrNewer(DKDatastoreICM datastore, int version, int release, int csd, int fixpack) {
		return CMBaseUtil.apiAndServerVersionAtOrNewer(datastore, version, release, csd, fixpack);
	}

	/**
	 * Utility to return the privilege masks for a list of IBM Content Manager documents.
	 * If the user does not have a privilege, then the bit for the privilege in the mask will be 0.
	 * 
	 * @param repositoryId the repository ID
	 * @param items the list of IBM Content Manager DKDDO objects
	 * @return the <code>HashMap</code> object of <DKDDO, Long> key-value pairs that represent the privilege masks or <code>null</code> if the connection does not exist.
	 * @throws Exception 
	 */
	public HashMap<DKDDO, Long> getCMPrivilegeMasks(String repositoryId, List<DKDDO> items) throws Exception {
		// A blank repository ID, no items, no connection or no datastore all return null rather
		// than an empty map.
		if ((repositoryId == null) || repositoryId.isEmpty() || (items == null) || (items.size() == 0)) {
			return null;
		}
		CMConnection connection = PluginServiceUtil.getCMConnection(request, repositoryId);
		if (connection == null) {
			return null;
		}
		DKDatastoreICM datastore = connection.getDatastore();
		if (datastore == null ) {
			return null;
		}
		// Create a DKSequentialCollection of DKDDO objects.
		DKSequentialCollection ddoColl = new DKSequentialCollection();
		// The datastore extension takes a DKSequentialCollection, so the list is copied into one
		// in its original order.
		for (DKDDO item : items) {
			ddoColl.addElement(item);
		}
		// Use the datastore extension CM API to get the DKCommonPrivilege objects
		@SuppressWarnings("unchecked")
		HashMap<DKDDO, DKCommonPrivilege> commonPrivs = ((DKDatastoreExtICM)
				datastore.getExtension("DATASTORE_EXTENSION")).getCommonItemPrivilege(ddoColl);
		HashMap<DKDDO, Long> privMasks = new HashMap<DKDDO, Long>(commonPrivs.size());
		// Create a CMHitMediator and pass in the CMItem and DKCommonPrivilege to determine the privilege mask.
		CMHitMediator hitMediator = new CMHitMediator(request, getMessageResources(), request.getLocale());
		// Keys come from the privilege map returned by the datastore, not from the input list. A
		// DKDDO that gets no privilege entry back has no mask in the result.
		for( DKDDO keyItem : commonPrivs.keySet()) {
			// Create the CMItem via the constructor to prevent retrieval of attributes, parts, and part attributes.
			CMItem item = new CMItem(request, connection, keyItem, null, true, false, true);
			item.getItemType();
			// One mediator is reused for every item. For each key the hit is set, then its
			// privilege object, and the mask is read before the next item replaces them;
			// reordering these calls would pair a mask with the wrong item.
			hitMediator.setHit(item, false, false, true);
			hitMediator.setDKCommonPrivilege(commonPrivs.get(keyItem));
			privMasks.put(keyItem, hitMediator.getPrivileges());
		}
		return privMasks;
	}	
	
	/**
	 * Retrieves the <code>ODHit</code> object associated with the repository,
	 * document ID, and template name specified.
	 * <p>
	 * The retrieved object will not be saved anywhere, and will remain
	 * active for the duration of the servlet request.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @param templateName the template name
	 * @return the document object
	 * @throws Exception indicates an error occurred.
	 */
	public ODHit getODDocument(String repositoryId, String documentId,
		String templateName) throws Exception {
		return ODContentUtil.retrieveDocument(request, repositoryId, documentId, templateName);
	}
	
	/**
	 * Retrieves the resultant <code>PrivilegeMasks</code> used for OD folder search results.
	 * 
	 * @param repositoryId the repository id
	 * @param folder the <code>ODFolder</code> object
	 * @param items the list of <code>ODHit</code> items
	 * 
	 * @return folder results privilege masks
	 * @throws Exception
	 */
	public HashMap<ODHit, Long> getODPrivilegeMasks(String repositoryId, ODFolder folder, List<ODHit> items) throws Exception {
		// The same null rules as the P8 and CM variants apply: blank ID, no items or no connection
		// give null, not an empty map.
		if ((repositoryId == null) || repositoryId.isEmpty() || (items == null) || (items.size() == 0)) {
			return null;
		}
		
		ODConnection connection = PluginServiceUtil.getODServer(request, repositoryId);
		if (connection == null) {
			return null;
		}
		
		// The folder is set once, before the loop, so every hit in the list is evaluated against
		// this one folder; hits from different folders need separate calls.
		ODHitMediator hitMediator = new ODHitMediator(request, getMessageResources(), request.getLocale());
		
		// set the folder object
		hitMediator.setFolder(folder);
		
		HashMap<ODHit, Long> privMasks = new HashMap<ODHit, Long>(items.size());
		
		// set a hit on the hit mediator and add it to the hash map (along with the hit object as key)
		for (ODHit item : items) {
			// As with P8, each mask is read before the next setHit, and hits that are equal as map
			// keys share one entry.
			hitMediator.setHit(item);
			privMasks.put(item, hitMediator.getPrivileges());
		}
		return privMasks;
	}
	
	/**
	 * Retrieves the <code>Document</code> object from the CMIS document ID specified.
	 * <p>
	 * The retrieved object will not be saved anywhere, and will remain
	 * active for the duration of the servlet request.
	 * <p>
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @return the document object
	 */
	public org.apache.chemistry.opencmis.client.api.Document getCMISDocument(String repositoryId,
			String documentId) {
		return CMISContentUtil.retrieveDocument(request, repositoryId, documentId);
	}
	
    /**
     * Retrieves the <code>BoxFile</code> object from the Box document ID specified.
     * <p>
     * The retrieved object will not be saved anywhere, and will remain
     * active for the duration of the servlet request.
     * <p>
     * This method should be called on the same thread as the service callback method.
     * 
     * @param repositoryId the repository ID
     * @param documentId the document ID
     * @param verify verify the document exists before returning it 
     * @return the document file object
     */
    public BoxFile getBoxDocument(String repositoryId, String documentId, boolean verify) {
        return BoxContentUtil.retrieveDocument(request, repositoryId, documentId, verify);
    }
 
	/**
	 * Adds the note with the parameters specified to the OD document specified.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the OD document ID
	 * @param templateName the template name
	 * @param noteGroupName the name of the note group
	 * @param noteText the note text
	 * @param noteIsOKToCopy indicates whether it is okay to copy the note
	 * @param noteIsPublic indicates whether the note is public
	 * @return the annotations mediator object
	 */
	@SuppressWarnings("deprecation")
	public ODAnnotationMediator addODNote(String repositoryId,
			String documentId, String templateName, String noteGroupName,
			String noteText, boolean noteIsOKToCopy, boolean noteIsPublic) {
		String methodName = "addODNote";
		getLogger().logEntry(this, methodName, request);
		
		ODAnnotationMediator mediator = ODContentUtil.addNote(
				request, getMessageResources(), 
				repositoryId, documentId, templateName, noteGroupName, noteText,
				noteIsOKToCopy, noteIsPublic);
		
		getLogger().logExit(this, methodName, request);
		return mediator;
	}
	
	/**
	 * Retrieves only the P8 annotations associated with the reference
	 * <code>Document</code> object specified, for the repository ID specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param document the document object
	 * @param repositoryID the repository ID
	 * @param properties an array of properties to retrieve, if any
	 * @return the annotation list
	 */
	public AnnotationSet getP8Annotations(Document document, String repositoryID, String[] properties) {
		String methodName = "getP8Annotations";
		getLogger().logEntry(this, methodName, request);
		
		AnnotationSet annotations = P8ContentUtil.retrieveNativeAnnotations(request, 
				repositoryID, document, properties);
		
		getLogger().logExit(this, methodName, request);
		return annotations;
	}
	
	/**
	 * Retrieves the native XML representation of the annotations
	 * associated with the <code>Document</code> object specified, for
	 * the repository ID specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param document the document object
	 * @param repositoryId the repository ID
	 * @return the XML
	 * @throws Exception
	 */
	public String getP8AnnotationsXML(Document document, String repositoryId)
			throws Exception {
		String methodName = "getP8AnnotationsXML";
		getLogger().logEntry(this, methodName, request);
		
		String annotationsXml = P8ContentUtil.retrieveAnnotationsXml(request, 
				document, repositoryId);
		
		getLogger().logExit(this, methodName, request);
		return annotationsXml;
	}
	
	/**
	 * Retrieves the native XML representation of the 'burn in' redactions
	 * but NOT the other annotations, associated with the 
	 * <code>Document</code> object specified, for the repository ID specified.
	 * 
	 * @param document the document object
	 * @param repositoryId the repository ID
	 * @return the XML
	 * @throws Exception
	 */
	public String getP8BurnInRedactionsXML(Document document, String repositoryId)
			throws Exception {
		String methodName = "getP8BurnInRedactionsXML";
		getLogger().logEntry(this, methodName, request);

		String annotationsXml = P8ContentUtil.retrieveBurnInRedactionsXml(request, 
				document, repositoryId, false);
		
		getLogger().logExit(this, methodName, request);
		return annotationsXml;		
	}
	
	/**
	 * Retrieves only the native annotations (not bookmarks) associated
	 * with the <code>CMItem</code> object specified, for the
	 * repository ID and page number specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param item the document object
	 * @param repositoryId the repository ID
	 * @param partNum the annotation part number (1-based) to
	 *        retrieve
	 * @return the annotations object
	 * @throws Exception
	 */
	public CMObject getCMAnnotations(CMItem item, String repositoryId, int partNum)
			throws Exception {
		String methodName = "getCMAnnotations";
		getLogger().logEntry(this, methodName, request);
		
		CMObject annotations = CMContentUtil.retrieveNativeAnnotations(request, 
				item, repositoryId, partNum);
		
		getLogger().logExit(this, methodName, request);
		return annotations;
	}
	
	/**
	 * Retrieves only the native annotations (not bookmarks) associated
	 * with the <code>CMItem</code> object specified, for the repository
	 * ID specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param item the document object
	 * @param repositoryId the repository ID
	 * @return the annotations object
	 * @throws Exception
	 */
	public CMObject getCMAnnotations(CMItem item, String repositoryId)
			throws Exception {
		String methodName = "getCMAnnotations";
		getLogger().logEntry(this, methodName, request);
		
		CMObject annotations = CMContentUtil.retrieveNativeAnnotations(request, 
				item, repositoryId);
		
		getLogger().logExit(this, methodName, request);
		return annotations;
	}
	
	/**
	 * Retrieves only the native bookmarks (not annotations) associated
	 * with the <code>CMItem</code> object specified, for the repository
	 * ID specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param item the document object
	 * @param repositoryId the repository ID
	 * @return the bookmarks object
	 * @throws Exception
	 */
	public CMObject getCMBookmarks(CMItem item, String repositoryId)
			throws Exception {
		String methodName = "getCMBookmarks";
		getLogger().logEntry(this, methodName, request);
		
		CMObject bookmarks = CMContentUtil.retrieveNativeBookmarks(request, 
				item, repositoryId);
		
		getLogger().logExit(this, methodName, request);
		return bookmarks;
	}
	
	/**
	 * Retrieves only the native annotations (not bookmarks) associated
	 * with the document id specified, for the repository ID and page
	 * number specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document id
	 * @param partNum the annotation part number (1-based) to
	 *        retrieve
	 * @return the annotations object
	 * @throws Exception
	 */
	public dkXDO getCMAnnotations(String repositoryId, String documentId, int partNum)
			throws Exception {		
		return getCMAnnotationsXDO(repositoryId, documentId, partNum);
	}
	
	/**
	 * Retrieves only the native annotations (not bookmarks) associated
	 * with the document id specified, for the repository id specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the documennt id
	 * 
	 * @return the annotation list
	 * @throws Exception
	 */
	public dkXDO getCMAnnotations(String repositoryId, String documentId) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}
	
	/**
	 * Retrieves only the native bookmarks (not annotations) associated
	 * with the document id specified, for the repository id specified.
	 * This method should be called on the same thread as the service callback method
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document id
	 * 
	 * @return the bookmark list
	 * @throws Exception
	 */
	public dkXDO getCMBookmarks(String repositoryId, String documentId) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}
	
	/**
	 * Retrieves only the native annotations or bookmarks associated
	 * with the document id specified, for the repository ID and specified partNum.
	 * If partNum is a 1 then retrieve the bookmarks, for any other number it should be 
	 * greater than 1 (default is 0) represents the annotations Attachment Part number. 
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document id
	 * @param partNum the annotation part number (1-based) to
	 *        retrieve
	 * @return the annotations object
	 * @throws Exception
	 */
	public dkXDO  getCMAnnotationsXDO(String repositoryId, String documentId, int partNum) throws Exception {	
		String methodName = "getCMAnnotations";
		getLogger().logEntry(this, methodName, request);
		
		CMConnection connection = PluginServiceUtil.getCMConnection(request,
				repositoryId);
		
		// retrieve the parts list and the part attributes
		DKRetrieveOptionsICM dkRetrieveOptions = PluginServiceUtil
				.createDKRetrieveOptions(connection, false, true, true);
	
		// retrieve the document; an exception is thrown is there is an error
		CMItem item = CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
		// A partNum of 1 selects the bookmarks and 0 the default annotations, which is how the
		// bookmark and annotation wrappers call this method.
		CMObject annotations = CMContentUtil.retrieveNativeAnnotations(request, item, repositoryId,partNum);
		
		getLogger().logExit(this, methodName, request);
		return annotations.getXDO();
	}
	
	/**
	 * Retrieves only the native annotations (not bookmarks) associated
	 * with the document id specified, for the repository id specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the documennt id
	 * 
	 * @return the annotation list
	 * @throws Exception
	 */
	public dkXDO getCMAnnotationsXDO(String repositoryId, String documentId) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}

	/**
	 * Retrieves only the native bookmarks (not annotations) associated
	 * with the document id specified, for the repository id specified.
	 * This method should be called on the same thread as the service callback method
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document id
	 * @return the bookmark list
	 * @throws Exception
	 */
	public dkXDO getCMBookmarksXDO(String repositoryId, String documentId) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}
	
	/**
	 * Retrieves only the OD annotations associated with the OD document
	 * ID specified, for the repository ID specified.
	 * This method should be called on the same thread as the service callback method.
	 * 
	 * @param repositoryId the repository ID
	 * @param documentId the document ID
	 * @param templateName the template name
	 * @return array of vectors: first element is the ODHit, then the ODNotes
	 * @throws Exception
	 */
	public Vector[] getODNotes(String repositoryId, String documentId,
			String templateName) throws Exception {
		String methodName = "getODNotes";
		getLogger().logEntry(this, methodName, request);
		
		Vector[] hitAndNotes = ODContentUtil.retrieveNativeAnnotations(
				request, repositoryId, documentId, templateName);
		
		getLogger().logExit(this, methodName, request);
		return hitAndNotes;
	}
	
	/**
	 * Returns the upload file used when creating or updating a document.
	 * The data is only present if a POST request is sent that
	 * causes the request to be wrapped as a Struts multi-part request.
	 * 
	 * @return the <code>FormFile</code> object, or <code>null</code>
	 * @deprecated use <code>getRequestUploadFormFile</code>
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	public FormFile getRequestUploadFile() {
		// Both upload-file getters and both action-form getters read the same attribute, keyed by
		// the form's class name.
		FileUploadActionForm form = (FileUploadActionForm) request
				.getAttribute(FileUploadActionForm.class.getName());
		if (form != null) {
			return form.getUploadFile();
		}

		return null;
	}
	
	/**
	 * Returns the upload file used when creating or updating a document.
	 * The data is only present if a POST request is sent that
	 * causes the request to be wrapped as a Struts multi-part request.
	 * 
	 * @return the <code>FormFile</code> object, or <code>null</code>
	 */
	public com.ibm.ecm.jaxrs.upload.FormFile getRequestUploadFormFile() {
		FileUploadActionForm form = (FileUploadActionForm) request
				.getAttribute(FileUploadActionForm.class.getName());
		if (form != null) {
			return form.getUploadFile();
		}

		return null;
	}

	/**
	 * Returns the request's Struts action form, if available.
	 * 
	 * @return the action form object
	 * @deprecated use <code>#getRequestUploadActionForm</code>
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	public ActionForm getRequestActionForm(){
		return (FileUploadActionForm) request.getAttribute(FileUploadActionForm.class.getName());
	}
	
	/**
	 * Returns the request's Struts action form, if available.
	 * 
	 * @return the action form object
	 */
	public ActionForm getRequestUploadActionForm(){
		return (FileUploadActionForm) request.getAttribute(FileUploadActionForm.class.getName());
	}
	
	/**
	 * Returns the localized label for the system property ID.
	 * These IDs are for the pre-defined system properties,
	 * but the server property name for partial property
	 * templates are the same as the IDs.
	 * <p>
	 * For CMIS repositories, the id must be a qualified id, i.e., V:id, A:id or F:id.
	 * @param repositoryType the repository type (<code>cm</code>, <code>od</code>,
	 * <code>p8</code> or <code>cmis</code>)
	 * @param id the system property ID
	 * @param locale the locale
	 * @return the localized label (<code>null</code> is returned if an invalid ID is specified)
	 */
	public String getSystemPropertyLabel(String repositoryType, String id,
			Locale locale) {
		return PluginUtil.getSystemPropertyLabel(request, repositoryType, id, locale);
	}
	
	/**
	 * Retrieves a repository connection object.
	 * 
	 * @param connectionId the connection ID
	 * @return the repository connection object
	 */
	public PluginRepositoryConnection getPluginRepositoryConnection(String connectionId) {
		return PluginUtil.getPluginRepositoryConnection(request, connectionId);
	}
	
	/**
	 * Read a JSON request object from the client
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param requestClass the class to use for the JSON request
	 * @return the JSON request object
	 * @throws Exception
	 */
	public JSONRequest readJSONRequest(HttpServletRequest request,
			HttpServletResponse response, Class requestClass) throws Exception {
		// Uses the request passed in, not the one this object was built with.
		return PluginUtil.readJSONRequest(request, response, requestClass);
	}
	
	/**
	 * Write a JSON response object to the client
	 * 
	 * @param response the JSON response object
	 * @param servletResponse the servlet response object
	 * @throws Exception
	 */
	public void writeJSONResponse(JSONResponse response,
			HttpServletResponse servletResponse) throws Exception {
		// The servlet response comes from the caller, but the request is the one this object
		// holds.
		PluginUtil.writeJSONResponse(request, servletResponse, response);
	}
	
	/**
	 * Determines if the specified plug-in API extension exists
	 * 
	 * @param pluginId the plug-in ID
	 * @param apiId the API ID
	 * @return <code>true</code> if the plug-in API exists; <code>false</code> otherwise
	 */
	public boolean pluginAPIExists(String pluginId, String apiId) {
		return PluginUtil.pluginAPIExists(request, pluginId, apiId);
	}
	
	/**
	 * Executes the specified plug-in API extension
	 * 
	 * @param pluginId the plug-in ID
	 * @param apiId the API ID
	 * @param arguments the API arguments
	 * @return the return value of the plug-in API
	 * @throws Exception
	 */
	public Object executePluginAPI(String pluginId, String apiId, Object[] arguments)
			throws Exception {
		return PluginUtil.executePluginAPI(request, pluginId, apiId, arguments);
	}
	
	/**
	 * Refreshes the security token for the specified URL, if it exists
	 * in the URL string.
	 * 
	 * @param url the URL to use
	 * @return if found, the URL with the security token updated
	 */
	public String refreshSecurityToken(String url) {
		SecurityTokenManager manager = new SecurityTokenManager();
		return manager.refreshSecurityToken(request, url);
	}
	
	/**
	 * Returns the Content-Disposition header value to be used for a download being 
	 * streamed to the client, e.g., for downloading document content or exporting a
	 * search.
	 * 
	 * @param request the request object
	 * @param filename the downloaded file's name
	 * @return the Content-Disposition header value to be used for a download
	 */
	public String getContentDispositionHeader(HttpServletRequest request,
			String filename) {
		// Uses the request passed in, not the one this object holds.
		return Util.getContentDispositionHeader(request, filename);
	}
	
	/**
	 * Determines whether the current request has been cancelled by the user
	 * @return <code>true</code> if the request has been cancelled; <code>false</code> otherwise
	 */
	public boolean isCancelled() {
		return baseCancelListener.isCancelled();
	}
	
	/**
	 * Returns all currently logged exceptions for the current service request
	 * @param request the request object
	 */
	public LinkedList<Throwable> getCurrentServiceExceptions(HttpServletRequest request){
		LinkedList<Throwable> exceptions = null;
		// Unlike getUserId, this uses getSession(), which creates a session if none exists.
		HttpSession session = request.getSession();
		if (session.getAttribute("session_exception_cache") != null) {
			@SuppressWarnings("unchecked")
			ConcurrentMap<String, LinkedList<Throwable>> exceptionCache = 
					(ConcurrentMap<String, LinkedList<Throwable>>)session.getAttribute("session_exception_cache");
				// Exceptions are keyed by the logger's thread ID, so this must run on the thread
				// that handled the service request. The list returned is the one held in the
				// cache, not a copy. The result is null when there is no cache or no entry for
				// this thread.
				exceptions = exceptionCache.get(Logger.getThreadId());
		}
		
		return exceptions;
	}

	/**
	 * Checks a desktop for whether a user is an admin user
	 * @param request the HttpServletRequest
	 * @param appName The application name. If <code>appName</code> is <code>null</code> or empty then
	 * the <code>application</code> parameter of the <code>request</code> will be used.
	 * @param desktopName The desktop name. If <code>desktopName</code> is <code>null</code> or empty then
	 * the <code>desktop</code> parameter of the <code>request</code> will be used.
	 * @return boolean - whether the current user is an admin user on that desktop
	 */
	public boolean isApplicationAdminUser(HttpServletRequest request, String appName, String desktopName){
		
		//if we don't supply an app name or desktopname we should try one from the request
		if (appName == null || appName.isEmpty()) {
			// The request parameters are used only when the argument is null or empty. A parameter
			// can itself be absent, in which case null is passed on.
			appName = request.getParameter("application");				
		}
		
		if (desktopName == null || desktopName.isEmpty()) {
			desktopName = request.getParameter("desktop");
		}
		
		return Util.hasAdminUser(request, appName, desktopName, null);
	}
	
	/**
	 * Get the list of Desktop Plugin Features
	 * @return List<PluginFeature> Plugin Features that have been configured for this Desktop
	 */
	public List<PluginFeature> getDesktopPluginFeatures(){
		ConfigInterface config = getConfigInterface();
		DesktopConfig desktopConfig = config.getDesktopConfig(request);
		String features[] = desktopConfig.getFeatures();
		List<PluginFeature> desktopPluginFeatures = new LinkedList<PluginFeature>();
		
		// A null feature array yields an empty list.
		if (features != null) {
			Map<String, PluginFeature> pluginFeatures = PluginUtil.getPluginFeatures(request);
			for (String feature : features) {
				// Entries follow the desktop's order. A feature ID with no registered plugin
				// feature adds a null entry rather than being skipped.
				desktopPluginFeatures.add(pluginFeatures.get(feature));
			}
		}
		return desktopPluginFeatures;
	}
}
