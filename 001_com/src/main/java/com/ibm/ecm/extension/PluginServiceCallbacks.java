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
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.MessageResources;

/**
 * Used to callback to an ICN service to perform supported callback functions to interact with this plugin. These
 * callback utility functions can be used to mimic an ICN request to interact with an ECM repository.
 * <p/>
 * An instance of this class is set on the <b>"PluginServiceCallbacks" request attribute</b> when it is created.
 * This can be used to perform various functions and interact with the underlying repositories.
 */
public class PluginServiceCallbacks {

	/**
	 * Also handed to the hit mediators built for the privilege-mask methods.
	 */
	private MessageResources navigatorResources;
	private MessageResources pluginResources;

	/**
	 * Held for the lifetime of this instance. Every method that takes no request argument works
	 * against it.
	 */
	private HttpServletRequest request;
	private Plugin plugin;
	private PluginLogger pluginLogger = null;
	private BaseCancelListener baseCancelListener;

    /**
     * Construct a PluginServiceCallbacks object with the specified parameters.
     *
     * @param request The javax.servlet.http.HttpServletRequest Object
     * @param plugin The Plugin object to perform the callbacks with.
     */
	public PluginServiceCallbacks(HttpServletRequest request, Plugin plugin) {
		this.request = request;
		this.plugin = plugin;
		// The logger is created before the null check on request, so every instance has one.
		// plugin is dereferenced here and below, so it must not be null even when request is.
		pluginLogger = new PluginLogger(plugin);

		// Plugin code can later fetch this instance from the request attribute named
		// PluginServiceCallbacks. With no request, nothing is published.
		if (request != null) {
			// make the callbacks available to the plug-in through the request.
			request.setAttribute("PluginServiceCallbacks", this);
		}

		this.navigatorResources = MessageResources.getGlobalMessageResources(request);
		String resourceBundle = plugin.getPluginMessageResourcesName();
		// A null or empty bundle name leaves pluginResources null, and getPluginResources then
		// returns null.
		if (resourceBundle != null && !resourceBundle.isEmpty())
			this.pluginResources = MessageResources.getMessageResources(resourceBundle, request, plugin.getClass()
					.getClassLoader());
		// The cancel listener is captured once per instance, and isCancelled always asks this one.
		this.baseCancelListener = BaseCancelListener.get(request);
	}

    /**
     * Retrieves the internal <b>PluginLogger</b> object.
     *
     * @return The PluginLogger object to log some information to.
     */
	public PluginLogger getLogger() {
		// Falls back to a logger bound to no plugin. The constructor otherwise supplies one tied
		// to this plugin.
		if (pluginLogger == null) {
			pluginLogger = new PluginLogger((Plugin) null);
		}
		return pluginLogger;
	}

    /**
     * Retrieves a new MonitoringCounter object for monitoring new calls to the specified event name.
     *
     * @param eventName The event name to mark as monitored.
     * @return The MonitoringCounter object that can be used to increment the previous eventName counter.
     */
	public MonitoringCounter getMonitoringCounter(String eventName) {
		// The lookup takes this plugin's id together with the event name, so plugin must be set.
		return MonitoringCounterFactory.getPchUserMonitorCounter(plugin.getId(), eventName);
	}

    /**
     * Retrieves a new MonitoringCounter object for monitoring new calls to the specified event name with the
     * specified sub-event name.
     *
     * @param eventName The event name to mark as monitored.
     * @param subEventName The sub-event name specific for this event name.
     * @return The MonitoringCounter object that can be used to increment the previous eventName counter.
     */
	public MonitoringCounter getMonitoringCounter(String eventName, String subEventName) {
		return MonitoringCounterFactory.getPchUserMonitorCounter(plugin.getId(), eventName, subEventName);
	}

    /**
     * Retrieves the plugin action original HttpRequest object before this <b>PluginServiceCallbacks</b> object
     * was created. Sometimes a plugin action service may get assigned to some dummy HttpRequest, while the
     * servlet processing the HttpRequest is passed through the servlet filters. This Util method cas be used
     * to obtain the original <b>HttpRequest</b> object that called the action.
     *
     * @param request The HttpServletRequest object that needs to be retrieved (Can be the current HttpRequest
     *                object assigned to the current servlet that is processing the request).
     * @return The actual HttpServletRequest object that was called and processed.
     */
	public HttpServletRequest getOriginalRequest(HttpServletRequest request) {
		// Resolves from the request passed in, not the one this instance was built with.
		return Util.getOriginalRequest(request);
	}

	/**
	 * Gets the plugin server side configuration
     *
     * @return The string version of the plugin configuration.
	 * @throws Exception
	 */
	public String loadConfiguration() throws Exception {
		// Server-side configuration goes through the config service resolved from the request. The
		// per-user methods below pass the request itself instead.
		return PluginUtil.loadPluginConfig(getConfigInterface(), plugin);
	}

	/**
	 * Save to the plugin server side configuration
     *
     * @param config The string version of the plugin configuration.
	 * @throws Exception
	 */
	public void saveConfiguration(String config) throws Exception {
		PluginUtil.savePluginConfig(getConfigInterface(), plugin, config);
	}

	/**
	 * Read plugin configuration values
     *
     * @param keys - Array of configuration keys to read
	 * @return
	 * @throws Exception
	 */
	public String[] loadConfigurations(String[] keys) throws Exception {
		return PluginUtil.loadPluginConfig(getConfigInterface(), plugin, keys);
	}

	/**
	 * Save plugin configuration values
     *
     * @param configs - Hashtable containing the configuration values to
     *    save, indexed by configuration key
	 * @throws Exception
	 */
	public void saveConfiguration(Hashtable<String, String> configs) throws Exception {
		PluginUtil.savePluginConfig(getConfigInterface(), plugin, configs);
	}

	/**
	 * Read plugin configuration keys.
     *
	 * @return The array of all configuration keys that belong to this plugin.
	 * @throws Exception
	 */
	public String[] getConfigurationKeys() throws Exception {
		return PluginUtil.getPluginConfigKeys(getConfigInterface(), plugin);
	}

	/**
	 * Gets the plugin desktop feature configuration associated to a feature.
	 *
     * @param featureId The unique ID of the feature to retrieve its configuration.
	 * @return The object that represents the desktop feature configuration settings.
	 */
    public String loadFeatureConfiguration(String featureId) throws Exception {
        // The application id is fixed to navigator, so the feature is looked up under that
        // application only.
        DesktopFeatureConfig desktopConfig = getConfigInterface().getDesktopFeatureConfig("navigator", featureId);
        return desktopConfig.getFeatureConfiguration();
    }

    /**
     * Sets the plugin desktop feature configuration associated to a feature.
     *
     * @param featureId The unique ID of the feature to set its configuration.
     * @param config The feature configuration settings.
     */
    public void saveFeatureConfiguration(String featureId, String config) throws Exception {
        // Same fixed navigator application as loadFeatureConfiguration, so both read and write the
        // same feature entry.
        DesktopFeatureConfig desktopConfig = getConfigInterface().getDesktopFeatureConfig("navigator", featureId);
        desktopConfig.setFeatureConfiguration(config);
    }

	/**
	 * Gets the per-user plugin configuration
     *
	 * @param key - configuration key
	 * @return the value of the configuration key
	 * @throws Exception
	 */
	public String loadUserConfiguration(String key) throws Exception {
		// Per-user values are resolved through the current request, so the result depends on the
		// user of that request.
		return PluginUtil.loadPluginUserConfig(request, plugin, key);
	}

	/**
	 * Save the per-user plugin configuration
	 * @param key - configuration key
     * @param config The string version of the plugin configuration.
	 * @throws Exception
	 */
	public void saveUserConfiguration(String key, String config) throws Exception {
		PluginUtil.savePluginUserConfig(request, plugin, key, config);
	}

	/**
	 * Read plugin configuration values
	 * @param keys - Array of configuration keys to read
	 * @return
	 * @throws Exception
	 */
	public String[] loadUserConfiguration(String[] keys) throws Exception {
		return PluginUtil.loadPluginUserConfig(request, plugin, keys);
	}

	/**
	 * Read plugin configuration keys.
     *
	 * @return The array of all configuration keys that belong to this plugin.
	 * @throws Exception
	 */
	public String[] getUserConfigurationKeys() throws Exception {
		return PluginUtil.getPluginUserConfigKeys(request, plugin);
	}


	/**
	 * Save plugin configuration values
	 * @param configs - Hashtable containing the configuration values to
	 *    save, indexed by configuration key.
	 * @throws Exception
	 */
	public void saveUserConfiguration(Hashtable<String, String> configs) throws Exception {
		PluginUtil.savePluginUserConfig(request, plugin, configs);
	}

    /**
     * Retrieves the currently selected repository ID for this plugin action request.
     *
     * @return The repository id associated to this request.
     */
    public String getRepositoryId() {
        // Get the repository id
        String repositoryId = request.getParameter("repositoryId");
        // A request parameter takes precedence, and the attribute is read only when the parameter
        // is absent. The attribute must hold a String, or the cast throws ClassCastException.
        if (repositoryId == null && request.getAttribute("repositoryId") != null) {
            // check if an action set the HttpRequest object to manually provide the repository id
            repositoryId = (String)request.getAttribute("repositoryId");
        }
        return repositoryId;
    }

    /**
     * Retrieves the current ConfigService object that can be used to perform required interactions
     * with the ICN configuration service. Using the ConfigService, plugins can retrieve the
     * server-side repository configurations as well as application configurations and desktop preferences.
     *
     * @return The ConfigInterface to interact with.
     */
    public ConfigInterface getConfigInterface() {
		return GlobalConfigHelper.getConfigInterface(request);
	}

    /**
     * Retrieves the connected user ID associated to the input Repository ID.
     *
     * @return The User ID connected to this repository.
     */
    public String getUserId() {
	    // Determine the repository id
	    String repositoryId = getRepositoryId();

	    // getSession(false) does not create a session. Every lookup below reads attributes from
	    // the session that already exists.
	    HttpSession session = request.getSession(false);
    	String userId = null;

    	// Determine the repository id by searching all the possible servers.
        Map connectionList;
        Connection connection = null;
        // The session maps are searched in a fixed order: od, cm, p8, CMIS, box, then plugin
        // repositories. The first map that holds the id wins, so an id present under two types
        // resolves to the earlier one.
        connectionList = (Map)session.getAttribute("od_servers");
        if (connectionList != null) {
            connection = (Connection)connectionList.get(repositoryId);
            if (connection != null) {
            	userId = connection.getUserId();
                return userId;
            }
        }

        connectionList = (Map)session.getAttribute("cm_servers");
        if (connectionList != null) {
            connection = (Connection)connectionList.get(repositoryId);
            if (connection != null) {
            	userId = connection.getUserId();
                return userId;
            }
        }

        connectionList = (Map)session.getAttribute("p8_servers");
        if (connectionList != null) {
            connection = (Connection)connectionList.get(repositoryId);
            if (connection != null) {
            	userId = connection.getUserId();
                return userId;
            }
        }

        // search all repositories defined connected in CMIS_servers
        connectionList = (Map)session.getAttribute("CMIS_servers");
        if (connectionList != null) {
            connection = (Connection)connectionList.get(repositoryId);
            if (connection != null) {
            	userId = connection.getUserId();
                return userId;
            }
        }

		// search all repositories defined connected in box_servers
		connectionList = (Map)session.getAttribute("box_servers");
		if (connectionList != null) {
			// Box entries are cast to BoxConnection rather than Connection, and plugin
			// repositories to PluginRepositoryConnection below, so each map must hold its own
			// type.
			BoxConnection boxConnection = (BoxConnection)connectionList.get(repositoryId);
			if (boxConnection != null) {
				userId = boxConnection.getUserId();
				return userId;
			}
		}

        // search all repositories defined in plugin_repositories
        connectionList = (Map)session.getAttribute("plugin_repositories");
        if (connectionList != null) {
            PluginRepositoryConnection pluginConnection = (PluginRepositoryConnection)connectionList.get(repositoryId);
            if (pluginConnection != null) {
            	userId = pluginConnection.getUserId();
                return userId;
            }
        }
    	// Reached when no session map holds the id. The caller then gets null rather than an
    	// exception.
    	return null;
    }

    /**
     * Retrieves the current Locale object that is set for this current request.
     *
     * @return The Locale object assigned for this HttpRequest.
     */
	public Locale getLocale() {
		// Taken from the servlet request, which reflects the client's Accept-Language header or
		// else the server default.
		return request.getLocale();
	}

	/**
	 * Builds the scheme, host and (non-default) port of the current request.
	 *
	 * @return The server base URL, or null if it cannot be built.
	 */
	public URL getServerBaseUrl() {
		try {
			String scheme = request.getScheme();
			int port = request.getServerPort();
			String serverURL = scheme + "://" + request.getServerName();
			if ( (scheme.equals("http") && ( port != 80)) || ( scheme.equals("https") && (port != 443)) ) {
				serverURL += ":" + port;
			}
			// A malformed URL is reported as null, not thrown.
			return new URL(serverURL);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Builds the server base URL followed by the context path of the current request.
	 *
	 * @return The navigator base URL, or null if it cannot be built.
	 */
	public URL getNavigatorBaseUrl() {
		URL url = getServerBaseUrl();
		// A null server URL is returned as null without attempting the append.
		if(url != null)
			try {
				url = new URL(url + this.request.getContextPath());
			} catch (MalformedURLException e) {
				return null;
			}
		return url;
	}

    /**
     * Retrieves the <b>DKDatastoreICM</b> object from the CMConnection object for the specified repository id.
     * Note that this is the IBM Content Manager specific datastore object representing the connection.
     *
     * @param repositoryId The ECM repository Id to connect to.
     * @return DKDatastoreICM The representation of the underlying ECM repository defined in the CMConnection object.
     */
	public DKDatastoreICM getCMDatastore(String repositoryId) {
		// Null when the session holds no CM connection for the id.
		DKDatastoreICM cmDatastore = null;
		CMConnection cmConnection = PluginServiceUtil.getCMConnection(request, repositoryId);
		if (cmConnection != null) {
			cmDatastore = cmConnection.getDatastore();
		}
		return cmDatastore;
	}

	/**
	 * Retrieves the <b>ODServer</b> object from the ODConnection object for the specified repository id.
	 *
	 * @param repositoryId The ECM repository Id to connect to.
	 * @return ODServer The representation of the underlying OD server defined in the ODConnection object.
	 */
	public ODServer getODServer(String repositoryId) {
		// Null when no OD connection exists for the id.
		ODServer server = null;
		ODConnection connection = PluginServiceUtil.getODServer(request, repositoryId);
		if (connection != null) {
			server = connection.getODServer();
		}
		return server;
	}

    /**
     * Retrieves the <b>Connection</b> object from the P8Connection object for the specified repository id.
     * The P8 Connection object represents the IBM FileNet P8 specific data structure that you can use to
     * interact with the storage device. You can perform further actions on this object using
     * the IBM FileNet P8 (CE) Java API and retrieving the underlying Connection object for the specified repository.
     *
     * @param repositoryId The ECM repository Id to connect to.
     * @return The Connection representation of the underlying ECM repository by the P8Connection object.
     */
	public com.filenet.api.core.Connection getP8Connection(String repositoryId) {
		// Null when no P8 connection exists for the id.
		com.filenet.api.core.Connection ceConnection = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			ceConnection = p8Connection.getCEConnection();
		}
		return ceConnection;
	}

	/**
	 * Returns the P8 wrapper itself, or null when no connection exists for the id.
	 */
	public P8Connection getP8ConnectionObject(String repositoryId) {
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		return p8Connection;
	}

    /**
     * Retrieves the <b>Session</b> object from the CMISConnection object for the specified repository id.
     * The CMIS Connection object represents the OASIS CMIS specific data structure that you can use to
     * interact with the storage device. You can perform further actions on this object using
     * the Apache client (client.api) Java API and retrieving the underlying Session object for the specified repository.
     *
     * @param repositoryId The ECM repository Id to connect to.
     * @return The Session of the CMIS connection representation of the underlying ECM repository defined in the CMISConnection object.
     */
	public Session getCMISSession(String repositoryId) {
		// Null when no CMIS connection exists for the id.
		Session cmisSession = null;
		CMISConnection cmisConnection = PluginServiceUtil.getCMISConnection(request, repositoryId);
		if (cmisConnection != null) {
			cmisSession = cmisConnection.getCMISSession();
		}
		return cmisSession;
	}

	/**
	 * Retrieves the <b>BoxAPIConnection</b> object from the BoxConnection object for the specified repository id.
	 *
	 * @param repositoryId The ECM repository Id to connect to.
	 * @return The BoxAPIConnection of the Box connection representation of the underlying ECM repository defined in the BoxConnection object.
	 */
	public BoxAPIConnection getBoxConnection(String repositoryId) {
		// Box uses its own lookup in BoxContentUtil rather than PluginServiceUtil. A null
		// BoxConnection yields a null API connection.
		BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request, repositoryId);
		return (boxConnection != null) ? boxConnection.getConnection() : null;
	}

	/**
	 * Retrieves the VWSession object for a P8/BPM repository given the specified connection point name to connect to.
	 *
	 * @param repositoryId the repository to connect to.
	 * @param connectionPoint the workflow system connection point to connect with.
	 * @return the VWSession object for the specified connectionPoint, or null if no P8 connection exists.
	 * @throws Exception
	 */
    public VWSession getVWSession(String repositoryId, String connectionPoint) throws Exception {
    	String methodName = "getVWSession";
    	getLogger().logEntry(this, methodName, request);
        VWSession vwSession = null;
        try {
        	P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
        	if (p8Connection != null) {
        		vwSession = P8Workflow.getVWSessionUsingConnection(p8Connection, repositoryId, connectionPoint, true, request);
        	} else {
        		// A missing connection is not an error here. It is logged at debug level and null
        		// is returned.
        		getLogger().logDebug(this, methodName, request, "No P8Connection has been established with the repository.");
        	}
        } catch (Exception e) {
			// The error is logged and rethrown unchanged. logExit is skipped in that case, so an
			// exit is logged only on success or on the no-connection path.
			getLogger().logError(this, methodName, request, e);
			throw e;
		}
		getLogger().logExit(this, methodName, request);
        return vwSession;
    }


    /**
     * Retrieves the <b>ObjectStore</b> object from the P8Connection object for the specified repository id.
     * The ObjectStore object represents the IBM FileNet P8 specific data structure that you can use to
     * interact with the storage device. You can perform further actions on this object using
     * the IBM FileNet P8 (CE) Java API and retrieving the underlying ObjectStore object for the specified repository.
     *
     * @param repositoryId The ECM repository Id to connect to.
     * @return The ObjectStore of the P8 connection representation of the underlying ECM repository defined in the P8Connection object.
     */
	public ObjectStore getP8ObjectStore(String repositoryId) {
		// Null when no P8 connection exists for the id.
		ObjectStore objectStore = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			objectStore = p8Connection.getObjectStore();
		}
		return objectStore;
	}

    /**
     * Retrieves the <b>Domain</b> object from the P8Connection object for the specified repository id.
     * The Domain object represents the IBM FileNet P8 specific data structure that you can use to
     * interact with the storage device. You can perform further actions on this object using
     * the IBM FileNet P8 (CE) Java API and retrieving the underlying Domain object for the specified repository.
     *
     * @param repositoryId The ECM repository Id to connect to.
     * @return The Domain of the P8 connection representation of the underlying ECM repository defined in the P8Connection object.
     */
	public Domain getP8Domain(String repositoryId) {
		final String methodName = "getP8Domain";
		Domain domain = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			domain = p8Connection.getDomain();

			// Check if domain is loaded, if not, fault on its properties and objectstores properties
			try {

				// check that objectstores are loaded along with the rest of the properties
				if(domain.get_ObjectStores() == null) throw new NullPointerException();
				// Together with the object-store check above, a null from any of the three getters
				// is turned into an exception. That sends it into the same catch as any exception
				// the getters throw themselves, so every incomplete domain takes one reload path.
				if(domain.getProperties() == null) throw new NullPointerException();
				if(domain.get_PEConnectionPoints() == null) throw new NullPointerException();

				getLogger().logDebug(this, methodName, request, "using domain object from cache");

			} catch (Exception e) {
				getLogger().logDebug(this, methodName, request, "Loading the full domain object");
				// This refresh has no property filter and reloads the whole domain. An exception
				// thrown here is not caught and reaches the caller. A domain that passed all three
				// checks is returned without this round trip.
				domain.refresh();
			}
		}

		return domain;
	}


	/**
	 * Retrieves the <b>Domain</b> object from the P8Connection object for the specified repository id with a PropertyFilter.
	 * The Domain object represents the IBM FileNet P8 specific data structure that you can use to
	 * interact with the storage device. You can perform further actions on this object using
	 * the IBM FileNet P8 (CE) Java API and retrieving the underlying Domain object for the specified repository.
	 *
	 * @param repositoryId The ECM repository Id to connect to.
	 * @param propertyFilter The PropertyFilter used to filter the domain object properties to retrieve.
	 * @return The Domain of the P8 connection representation of the underlying ECM repository defined in the P8Connection object.
	 */
    public Domain getP8Domain(String repositoryId, PropertyFilter propertyFilter) {
		Domain domain = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			domain = p8Connection.getDomain();
			// Unlike the one-argument overload, this refreshes on every call using the caller's
			// filter, so what the returned domain holds depends on that filter.
			domain.refresh(propertyFilter);
		}
		return domain;
	}

	/**
	 * Retrieves the <b>Subject</b> object from the P8Connection object for the specified repository id.
	 * The Subject object represents the IBM FileNet P8 specific data structure that you can use to
	 * interact with the storage device. You can perform further actions on this object using
	 * the IBM FileNet P8 (CE) Java API and retrieving the underlying Subject object for the specified repository id.
	 *
	 * @param repositoryId The ECM repository Id to connect to.
	 * @return The Subject of the P8 connection representation of the underlying ECM repository defined in the P8Connection object.
	 */
	public Subject getP8Subject(String repositoryId) {
		// Null when no P8 connection exists for the id.
		Subject subject = null;
		P8Connection p8Connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (p8Connection != null) {
			subject = p8Connection.getSubject();
		}
		return subject;
	}


    /**
     * Retrieve the ICN message resources object that contains the string messages related to the
     * session locale.
     *
     * @return The ICN Message Resources object related to the session.
     */
	public MessageResources getResources() {
		return this.navigatorResources;
	}

	/**
	 * Retrieve the ICN message resources object that contains the string messages related to the plugin
	 * Resources for the session locale.
	 *
	 * @return The ICN Message Resources object related to the session
	 */
	public MessageResources getPluginResources() {
		return this.pluginResources;
	}

	/**
	 * Retrieve a ICN message resources object that contains the string messages related to the
	 * passed in parameter 'resourceBundle'. Resources for the session locale will be returned.
	 *
	 * @param resourceBundle string that represents the message resources.
	 * @return The ICN Message Resources object related to the session.
	 */
	public MessageResources getResources(String resourceBundle) {
		return MessageResources.getMessageResources(resourceBundle, request);
	}

    /**
     * Retrieves a SynchObject. When synchronizing access to the plugin API call from within the same request
     * to the plugin callback, this function will allow you to retrieve a synchronized Object that can be used
     * by the plugin callbacks to provide some serialization to a specific repository.
     *
     * @param repositoryId The repository ID to use when synchronizing.
     * @param repositoryType The repository type to use when synchronizing.
     * @return The SynchObject for the specified repository instance.
     */
    public Object getSynchObject(String repositoryId, String repositoryType) {
		Object synchObject = null;
		// The type match is case-insensitive. box and any other type give null, and a null type
		// throws NullPointerException.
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
	 * Retrieve a content of a specified document ID.
	 *
	 * @param repositoryId The repository ID to connect to.
	 * @param repositoryType The repository type (cm, od, p8, cmis, box) that is connected.
	 * @param documentId - document ID to retrieve
	 * @param partNum - part number (CM only)
	 * @param p8VsId - the Version Series Id of the document (P8 only)
	 * @param p8Version - the version property value of the document (P8 only)
	 * @param odFolderName - the folder name containing the document (OD only)
	 * @param odSegmentNum - segment number (OD only)
	 * @param odAsciiTransform - whether to retrieve ASCII instead of native content (OD only)
	 * @return PluginDocumentContent of the retrieved content
	 * @throws Exception
	 */
	public PluginDocumentContent retrieveDocumentContent(String repositoryId, String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, String odFolderName, int odSegmentNum, boolean odAsciiTransform) throws Exception {
		PluginDocumentContent documentContent = null;
		// Only OD turns the boolean into a transform, ASCII when true and NATIVE otherwise. Other
		// types ignore the flag and get an empty transform.
		if (repositoryType.equalsIgnoreCase("od")) {
			documentContent = retrieveContentInternal(repositoryId, repositoryType, documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum, odAsciiTransform ? ODConstant.ASCII : ODConstant.NATIVE);
		} else if (repositoryType.equalsIgnoreCase("box")) {
			// Box is handled here directly because the internal dispatcher has no box branch.
			documentContent = BoxContentUtil.retrieveContent(request, repositoryId, documentId);
		} else {
			documentContent = retrieveContentInternal(repositoryId, repositoryType, documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum, "");
		}
		return documentContent;
	}

	/**
	 * Retrieve a content of a specified document ID.
	 *
	 * @param repositoryId The repository ID to connect to.
	 * @param repositoryType The repository type (cm, od, p8, cmis, box) that is connected.
	 * @param documentId - document ID to retrieve
	 * @param partNum - part number (CM only)
	 * @param p8VsId - the Version Series Id of the document (P8 only)
	 * @param p8Version - the version property value of the document (P8 only)
	 * @param odFolderName - the folder name containing the document (OD only)
	 * @param odSegmentNum - segment number (OD only)
	 * @param odTransform - the document transformation (OD only)
	 * @return PluginDocumentContent of the retrieved content
	 * @throws Exception
	 */
	public PluginDocumentContent retrieveDocumentContent(String repositoryId, String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, String odFolderName, int odSegmentNum, String odTransform) throws Exception {
		PluginDocumentContent documentContent = null;
		// The transform string is forwarded for every non-box type, but only the OD branch of the
		// dispatcher reads it.
		if (repositoryType.equalsIgnoreCase("box")) {
			documentContent = BoxContentUtil.retrieveContent(request, repositoryId, documentId);
		} else {
			documentContent = retrieveContentInternal(repositoryId, repositoryType, documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum, odTransform);
		}
		return documentContent;
	}

    /**
     * Retrieves the content of the specified document within the specified repository. The repositoryType
     * values can be cm, od, p8, or cmis. This function is used to retrieves the DocumentContent object
     * for the specified content. The DocumentContent has information on how to retrieve the actual data stream
     * from the object.
     *
     * @param repositoryId The repository ID to connect to.
     * @param repositoryType The repository type (cm, od, p8, cmis) that is connected.
     * @param documentId The document id to retrieve the content for. This has to be an actual Document identifier
     *  string supported depending on the type of storage device being connected to.
     * @param partNum The document part number or page number to retrieve the contents for.
     * @param p8VsId The Version Series Id of the document (P8 only).
     * @param p8Version The Versioning property value of the document (P8 only).
     * @param odFolderName The folder name containing the document (OD only).
     * @param odSegmentNum The segment number (OD only).
     * @param odAsciiTransform Determine if transformation should be done when retrieving an OD object.
     * @return The DocumentContent representation of an object
     * @throws Exception
     */
    public DocumentContent retrieveContent(String repositoryId, String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, String odFolderName, int odSegmentNum, boolean odAsciiTransform) throws Exception {
        // This overload has no box branch, so box and any unknown type reach the dispatcher and
        // come back as null.
        if (repositoryType.equalsIgnoreCase("od")) {
            return retrieveContentInternal(repositoryId, repositoryType, documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum, odAsciiTransform ? ODConstant.ASCII : ODConstant.NATIVE);
        } else {
            return retrieveContentInternal(repositoryId, repositoryType, documentId, partNum, p8VsId, p8Version, odFolderName, odSegmentNum, "");
        }
    }

    /*
     * Internal method to retrieve the content based on a repository type.
     */
    private DocumentContent retrieveContentInternal(String repositoryId, String repositoryType, String documentId, int partNum, String p8VsId, String p8Version, String odFolderName, int odSegmentNum, String odTransform) throws Exception {
    	String methodName = "retrieveContent";
    	// Logged under the name retrieveContent for every public method that dispatches here.
    	// logExit is not reached when a branch throws.
    	getLogger().logEntry(this, methodName, request);
		DocumentContent documentContent = null;
		// The type match is case-insensitive. An unmatched type returns null rather than throwing,
		// and a null type throws NullPointerException. partNum is used by both the p8 and cm
		// branches.
		if (repositoryType.equalsIgnoreCase("p8")) {
			documentContent = P8ContentUtil.retrieveContent(this.request, repositoryId, documentId, p8VsId, p8Version, partNum);
		} else if (repositoryType.equalsIgnoreCase("cm")) {
			documentContent = CMContentUtil.retrieveContent(this.request, repositoryId, documentId, partNum);
		} else if (repositoryType.equalsIgnoreCase("od")) {
			documentContent = ODContentUtil.retrieveContent(this.request, repositoryId, documentId, odFolderName, odSegmentNum, odTransform);
		} else if (repositoryType.equalsIgnoreCase("cmis")) {
			documentContent = CMISContentUtil.retrieveContent(this.request, repositoryId, documentId);
		}
		getLogger().logExit(this, methodName, request);
        return documentContent;
    }

	/**
	 * Retrieves the annotations or bookmarks of a document(s).
	 *
	 * @param repositoryId - repository ID to connect to
	 * @param repositoryType - repository type (cm, od, or p8) that is connected
	 * @param documentId - current document Id is the one is open in viewer (P8/CM/OD)
	 * @param p8VsId - the Version Series Id of the current document that is open in viewer (applies only to P8)
	 * @param p8Version - the versioning property value of the current document  that is open in viewer (applies only to P8)
	 * @param odFolderName - the folder name containing the document (only valid for OD)
	 * @param cmBookmarks - whether to retrieve bookmarks instead of annotations (applies only to CM)
	 * @param cmAnnotationPosition - current document part currently in viewer
	 * @return
	 */
	public BaseMediator retrieveAnnotations(String repositoryId, String repositoryType, String documentId, String p8VsId, String p8Version, String odFolderName, boolean cmBookmarks, Integer cmAnnotationPosition) {
    	String methodName = "retrieveAnnotations";
    	getLogger().logEntry(this, methodName, request);
    	BaseMediator mediator = null;
    	// Only p8, cm and od are handled. Other types, including cmis and box, leave the mediator
    	// null. All branches use the ICN global resources rather than the plugin bundle.
    	if (repositoryType.equalsIgnoreCase("p8")) {
    		mediator = P8ContentUtil.retrieveAnnotations(this.request, getResources(), repositoryId, documentId, p8VsId, p8Version);
    	} else if (repositoryType.equalsIgnoreCase("cm")) {
    		// The bookmark flag and the annotation position are read only on the cm branch.
    		if(cmBookmarks) {
    			mediator = CMContentUtil.retrieveBookmarks(this.request, getResources(), repositoryId, documentId);
    		} else {
    			mediator = CMContentUtil.retrieveAnnotations(this.request, getResources(), repositoryId, documentId, cmAnnotationPosition);
    		}
    	} else if (repositoryType.equalsIgnoreCase("od")) {
    		mediator = ODContentUtil.retrieveAnnotations(this.request, getResources(), repositoryId, documentId, odFolderName);
    	}
    	getLogger().logExit(this, methodName, request);
    	return mediator;
	}

	/**
	 * Retrieves the annotations or bookmarks of a document(s) in JSON format.
	 *
	 * @param repositoryId - repository ID to connect to
	 * @param repositoryType - repository type (cm, od, or p8) that is connected
	 * @param documentId - current document Id is the one is open in viewer (P8/CM/OD)
	 * @param p8VsId - the Version Series Id of the current document that is open in viewer (applies only to P8)
	 * @param p8Version - the versioning property value of the current document  that is open in viewer (applies only to P8)
	 * @param odFolderName - the folder name containing the document (only valid for OD)
	 * @param cmBookmarks - whether to retrieve bookmarks instead of annotations (applies only to CM)
	 * @param cmAnnotationPosition - current document part currently in viewer
	 * @return JSONObject containing the annotations or bookmarks of source document
	 */
	public JSONObject retrieveJSONAnnotations(String repositoryId, String repositoryType, String documentId, String p8VsId, String p8Version, String odFolderName, boolean cmBookmarks, Integer cmAnnotationPosition) {
    	// The mediator is dereferenced, so only the p8, cm and od types are valid here.
    	BaseMediator mediator = retrieveAnnotations(repositoryId, repositoryType, documentId, p8VsId, p8Version, odFolderName, cmBookmarks, cmAnnotationPosition);
		return mediator.toJSONObject();
	}

	/**
	 * Retrieves the IBM FileNet P8 specific Document object instance.
	 *
	 * @param repositoryId The ECM repository ID to retrieve the document from.
	 * @param documentId The document UID from FileNet to retrieve.
	 * @param vsId The Version Series ID for this document to retrieve.
	 * @param objectId The specific version of the document to retrieve.
	 * @return The IBM FileNet P8 Document object for the specified document UID and Version Object UID with the repository connection.
	 */
	public Document getP8Document(String repositoryId, String documentId, String vsId, String objectId) {
		return P8ContentUtil.retrieveDocument(this.request, repositoryId, documentId, vsId, objectId);
	}

	/**
	 * Gets the IBM FileNet P8 PropertyFilter to retrieve all the required Document
	 * ICN search results properties.
	 *
	 * @return PropertyFilter to retrieve Document search results properties
	 */
	public PropertyFilter getP8DocumentResultsPropertyFilter() {
		return P8Query.getDocumentPropertyFilter();
	}

	/**
	 * Gets the IBM FileNet P8 PropertyFilter to retrieve all the required Folder ICN search results properties.
	 *
	 * @return the PropertyFilter object for Folder search results
	 */
	public PropertyFilter getP8FolderResultsPropertyFilter() {
		return P8Query.getFolderPropertyFilter();
	}
	
	/**
	 * Retrieves the P8 privileges mask for a list of P8 objects
	 * 
	 * @param repositoryId the P8 repository ID to connect to
	 * @param items a list of P8 objects for which the privileges masks is to be retrieved
	 * @return a HashMap with each input object as a key and the Long privileges mask as the value
	 */
	public HashMap<Object, Long> getP8PrivilegeMasks(String repositoryId, List<Object> items) throws Exception {
		// Null, not an empty map, is returned for a missing id, a null or empty item list, or no
		// P8 connection in the session.
		if (repositoryId == null || repositoryId.isEmpty() || items == null || items.size() == 0)
			return null;

		P8Connection connection = PluginServiceUtil.getP8Connection(request, repositoryId);
		if (connection == null)
			return null;

		// instantiate the P8HitMediator delegate
		String docNameProperty = P8Util.getNameProperty(request, false);
		// The boolean selects the folder name property (true) rather than the document name
		// property (false), matching the variable each result is stored in.
		String folderNameProperty = P8Util.getNameProperty(request, true);
		// One mediator is reused for every item. setHit replaces the current hit before each
		// privilege read, so items must be evaluated one at a time.
		P8HitMediator hitMediator = new P8HitMediator(request, navigatorResources, request.getLocale(), false, null, docNameProperty, folderNameProperty, true, null, null, null);
	    hitMediator.setConnection(connection);
	    
	    // Items are the map keys, so equal items collapse into one entry that holds the last
	    // computed mask.
	    HashMap<Object, Long> privMasks = new HashMap<Object, Long>(items.size());
		for (Object item : items) {
			hitMediator.setHit(item);
			privMasks.put(item, hitMediator.getPrivileges());
		}
		return privMasks;
	}

	/**
	 * Get content manager item from repository by given item id
	 *
	 * @param repositoryId
	 *            the repositoryId
	 * @param itemId
	 *            the itemId
	 * @param dkRetrieveOptions
	 *            the retrieve options to use
	 * @return CMItem
	 * @throws Exception
	 */
	public CMItem getCMDocument(String repositoryId, String itemId, DKRetrieveOptionsICM dkRetrieveOptions)
			throws Exception {
		return CMContentUtil.retrieveDocument(request, repositoryId, itemId, dkRetrieveOptions);
	}

	/**
	 * Get content manager item from repository by given item id
	 *
	 * @param repositoryId The repositoryId
	 * @param itemId The itemId
	 * @param returnBaseAttributes set to true if returned ddo should include base attributes
	 * @param returnPartsList set to true if returned ddo should include parts list
	 * @param returnPartsAttributes set to true if returned ddo should include parts attributes
	 * @return DKDDO the Document object
	 * @see #getCMDocumentDDO(String, String, boolean, boolean, boolean)
	 */
	public DKDDO getCMDocument(String repositoryId, String itemId, boolean returnBaseAttributes, boolean returnPartsList, boolean returnPartsAttributes)
		throws Exception
	{
		return getCMDocumentDDO(repositoryId, itemId, returnBaseAttributes, returnPartsList, returnPartsAttributes);
	}

	/**
	 * Get ddo for a content manager item from repository using the item id
	 * 
	 * @param repositoryId
	 *            the repositoryId
	 * @param itemId
	 *            the itemId
	 * @param returnBaseAttributes
	 *            if base attributes are required
	 * @param returnPartsList
	 *            if part list is required
	 * @param returnPartsAttributes
	 *            if attributes of each part is required
	 * @return DKDDO
	 * @throws Exception
	 */
	public DKDDO getCMDocumentDDO(String repositoryId, String itemId, boolean returnBaseAttributes, boolean returnPartsList,
			boolean returnPartsAttributes) throws Exception {

		CMConnection cmConnection = PluginServiceUtil.getCMConnection(request, repositoryId);
		// The three flags choose what the retrieve fetches: base attributes, the parts list and
		// part attributes.
		DKRetrieveOptionsICM dkRetrieveOptions = PluginServiceUtil.createDKRetrieveOptions(cmConnection, returnBaseAttributes, returnPartsList,
				returnPartsAttributes); 
		CMItem cmItem = CMContentUtil.retrieveDocument(request, repositoryId, itemId, dkRetrieveOptions);
		return cmItem.getDDO();
	}

	/**
	 * Get content manager part number for the given item.
	 *
	 * @param repositoryId
	 *            The repositoryId
	 * @param itemDDO
	 *            The base document DDO
	 * @return int The default content part, or 0 if it cannot be determined
	 */
	public int getBaseContentPartNumber(String repositoryId, DKDDO itemDDO) {
		// Starts at 0, which is what the caller gets when the CM lookup throws.
		int defaultContentPart = 0;
		CMItem cmItem;
		
		CMConnection cmConnection = PluginServiceUtil.getCMConnection(request, repositoryId);
		cmItem = new CMItem(request, cmConnection, itemDDO, null);
		try {
			defaultContentPart = cmItem.getBaseContentPartNumber();
		} catch (Exception e) {
			// The failure is logged only when debug logging is on. Otherwise it is dropped, and 0
			// is returned either way.
			if (pluginLogger.isDebugLogged()) {
				pluginLogger.logError(this, "getBaseContentPartNumber", e);		
			}			
		}
		
		return defaultContentPart;
	}

	/**
	 * Get content manager part for the given item.
	 *
	 * @param repositoryId
	 *            The repositoryId
	 * @param itemDDO
	 *            The base document DDO
	 * @param partNumber
	 *            The part number to retrieve
	 * @param partFileName
	 *            If true, the part's file name is used.
	 * @return PluginDocumentContent the document content
	 * @throws Exception
	 */
	public PluginDocumentContent getCMDocumentContent(String repositoryId, DKDDO itemDDO, int partNumber, boolean partFileName)
			throws Exception {
		Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);
		CMConnection cmConnection = PluginServiceUtil.getCMConnection(request, repositoryId);
		CMItem cmItem = new CMItem(request, cmConnection, itemDDO, null);
		// The logging context comes from the held request and is passed through, so the content
		// call logs under it.
		return CMContentUtil.retrieveContent(cmConnection, cmItem, loggingContext, partNumber, partFileName);
	}

	/**
	 * Evaluates whether both the connected CM server version and the connected API server version are at or newer than the specified required version.
	 * @param dkDatastoreICM
	 *            the datastore object representing the API connection
	 * @param requiredMajorVersion
	 *            the required version
	 * @param requiredMinorVersion
	 *            the required release
	 * @param requiredFarVersion
	 *            the required csd
	 * @param requiredYearVersion
	 *            the required fixpack
	 * @return true if actual version of connected server and API client is at or newer than the specified required version, false otherwise
	 */
	public boolean CMApiAndServerVersionAtOrNewer(DKDatastoreICM dkDatastoreICM, int requiredMajorVersion, int requiredMinorVersion, int requiredFarVersion,
			int requiredYearVersion) {
		// The four numbers are forwarded unchanged. Both the connected server and the client API
		// must meet the required version for the result to be true.
		return CMBaseUtil.apiAndServerVersionAtOrNewer(dkDatastoreICM, requiredMajorVersion, requiredMinorVersion, requiredFarVersion, requiredYearVersion);
	}

	/**
	 * Get content manager privileges mask for a list of DKDDO objects
	 *
	 * @param repositoryId the CM repository ID to connect to
	 * @param items a list of DKDDOs for which the privileges masks is to be retrieved
	 * @return a HashMap with each input object as a key and the Long privileges mask as the value
	 */
	public HashMap<DKDDO, Long> getCMPrivilegeMasks(String repositoryId, List<DKDDO> items) throws Exception {
		// Null, not an empty map, is returned for a missing id, a null or empty item list, no CM
		// connection, or a connection without a datastore.
		if (repositoryId == null || repositoryId.isEmpty() || items == null || items.size() == 0)
			return null;
		
		CMConnection connection = PluginServiceUtil.getCMConnection(request, repositoryId);
		if (connection == null)
			return null;

		DKDatastoreICM dsICM = connection.getDatastore();
		if (dsICM == null) 
			return null;
		
		// All items go into one collection so that privileges are fetched in a single
		// getCommonItemPrivilege call rather than one call per item.
		DKSequentialCollection ddoColl = new DKSequentialCollection();
		for (DKDDO item : items) {
			ddoColl.addElement(item);
		}
		
        DKDatastoreExtICM dkDatastoreExt = (DKDatastoreExtICM)dsICM.getExtension("DATASTORE_EXTENSION");
		// The extension is looked up by name and cast. It supplies the bulk privilege call used
		// below.
		HashMap<DKDDO, DKCommonPrivilege> commonPrivs = dkDatastoreExt.getCommonItemPrivilege(ddoColl);
		// The result follows the keys the datastore returned, not the input list. An input item
		// absent from commonPrivs is absent from the result.
		HashMap<DKDDO, Long> privMasks = new HashMap<DKDDO, Long>(commonPrivs.size());
	
	     // create CMHitMediator to evaluate and create the privileges mask
    	CMHitMediator hitMediator = new CMHitMediator(request, navigatorResources, request.getLocale());
	    
		for (DKDDO keyItem : commonPrivs.keySet()) {
			// instantiate a minimal CMItem object to evaluate the privileges
			CMItem item = new CMItem(request, connection, keyItem, null, true, false, true);
			item.getItemType();
			
			// set hit set into mediator to relate to connection CM server
	    	hitMediator.setHit(item, false, false, true);
		    hitMediator.setDKCommonPrivilege(commonPrivs.get(keyItem));
		    
		    privMasks.put(keyItem, Long.valueOf(hitMediator.getPrivileges()));
		}
		
		return privMasks;
	}

	/**
	 * Retrieves the OD document based on a specified documentId.
	 *
	 * @param repositoryId - repository ID to connect to
	 * @param documentId - document ID to retrieve
	 * @param templateName - the folder name containing the document to retrieve
	 * @return ODHit containing the retrieved document metadata titled documentId
	 * @throws Exception
	 */
	public ODHit getODDocument(String repositoryId, String documentId, String templateName) throws Exception {
		return ODContentUtil.retrieveDocument(this.request, repositoryId, documentId, templateName);
	}

	/**
	 * Retrieves the OD privileges mask for a list of ODHit objects
	 * 
	 * @param repositoryId the OD repository ID to connect to
	 * @param folder the ODFolder to retrieve privileges against
	 * @param items a list of ODHits for which the privileges masks is to be retrieved
	 * @return a HashMap with each input object as a key and the Long privileges mask as the value
	 */
	public HashMap<ODHit, Long> getODPrivilegeMasks(String repositoryId, ODFolder folder, List<ODHit> items) throws Exception {
		if (repositoryId == null || repositoryId.isEmpty() || items == null || items.size() == 0)
			return null;

		// The connection is only checked for presence and not used afterwards. A missing OD
		// connection therefore returns null even though the mediator needs only the request and
		// the folder.
		ODConnection connection = PluginServiceUtil.getODServer(request, repositoryId);
		if (connection == null)
			return null;

		// instantiate the ODHitMediator delegate
		ODHitMediator hitMediator = new ODHitMediator(request, navigatorResources, request.getLocale());
		// Every item is evaluated against this one folder.
		hitMediator.setFolder(folder);
	    
	    // Items are the map keys, so equal hits collapse into one entry.
	    HashMap<ODHit, Long> privMasks = new HashMap<ODHit, Long>(items.size());
		for (ODHit item : items) {
			hitMediator.setHit(item);
			privMasks.put(item, hitMediator.getPrivileges());
		}
		return privMasks;
	}

	/**
	 * Retrieves the CMIS document based on a specified documentId.
	 *
	 * @param repositoryId - repository ID to connect to
	 * @param documentId - document ID to retrieve
	 * @return the CMIS Document for the specified documentId
	 */
	public org.apache.chemistry.opencmis.client.api.Document getCMISDocument(String repositoryId, String documentId) {
		return CMISContentUtil.retrieveDocument(this.request, repositoryId, documentId);
	}

	/**
	 * Retrieves the Box document based on a specified documentId.
	 *
	 * @param repositoryId - repository ID to connect to
	 * @param documentId - document ID to retrieve
	 * @return BoxFile for the specified documentId
	 */
	public BoxFile getBoxDocument(String repositoryId, String documentId, boolean verify) {
		return BoxContentUtil.retrieveDocument(this.request, repositoryId, documentId, verify);
	}

	/**
	 * Adds a note to the specified document id. This is used when writing the note
	 * to the OD document open in the viewer.
	 *
	 * @param repositoryId - repository ID to connect to
	 * @param documentId - document ID to retrieve
	 * @param templateName - the folder containing the document to retrieve
	 * @param noteGroupName - the name of the note group used to create the note in
	 * @param noteText - the text of the note to create
	 * @param noteOKToCopy - whether the note may be copied
	 * @param noteIsPublic - designates the note to display to the public
	 * @return ODAnnotationMediator containing the added annotation
	 */
	public ODAnnotationMediator addODNote(String repositoryId, String documentId, String templateName, String noteGroupName, String noteText, boolean noteOKToCopy, boolean noteIsPublic) {
		String methodName = "addODNote";
    	getLogger().logEntry(this, methodName, request);
		// Uses the ICN global resources, not the plugin's own bundle.
		ODAnnotationMediator mediator = ODContentUtil.addNote(this.request, getResources(), repositoryId, documentId, templateName, noteGroupName, noteText, noteOKToCopy, noteIsPublic);
		getLogger().logExit(this, methodName, request);
		return mediator;
	}
	
	/**
	 * Retrieves the <b>AnnotationSet</b> collection from the FileNet P8 document. Note that this is just
	 * retrieving back the annotations collection from the document returned from FileNet, this will not
	 * parse the annotation object into its defined class type.
	 *
	 * @param p8Document P8 document to retrieve annotations from
	 * @param repositoryId The ECM repository Id to connect to.
	 * @param annotationProperties the set of properties for each annotation in the annotation set to retrieve
	 * @return AnnotationSet the P8 annotation set
	 */
	public AnnotationSet getP8Annotations(Document p8Document, String repositoryId, String[] annotationProperties) {
    	String methodName = "getP8Annotations";
    	getLogger().logEntry(this, methodName, request);
    	AnnotationSet annotations = P8ContentUtil.retrieveNativeAnnotations(this.request, repositoryId, p8Document, annotationProperties);
    	getLogger().logExit(this, methodName, request);
		return annotations;
	}

	/**
	 * Retrieves the <b>Annotations</b> string from the FileNet P8 document and returns an XML representation.
	 *
	 * @param p8Document the FileNet P8 document to retrieve annotations from
	 * @param repositoryId repository ID to connect to
	 * @return String XML representation of annotations
	 */
	public String getP8AnnotationsXML(Document p8Document, String repositoryId) throws Exception {
    	String methodName = "getP8AnnotationsXML";
    	getLogger().logEntry(this, methodName, request);
    	String annotationsXml = P8ContentUtil.retrieveAnnotationsXml(this.request, p8Document, repositoryId);
    	getLogger().logExit(this, methodName, request);
		return annotationsXml;
	}

	/**
	 * Retrieves the burn-in <b>Redactions</b> from the FileNet P8 document and returns an XML representation.
	 *
	 * @param p8Document the FileNet P8 document to retrieve redactions from
	 * @param repositoryId repository ID to connect to
	 * @return String XML representation of redactions
	 */
	public String getP8BurnInRedactionsXML(Document p8Document, String repositoryId) throws Exception {
    	String methodName = "getP8BurnInRedactionsXML";
    	getLogger().logEntry(this, methodName, request);
    	String redactionsXml = P8ContentUtil.retrieveBurnInRedactionsXml(this.request, p8Document, repositoryId);
    	getLogger().logExit(this, methodName, request);
		return redactionsXml;
	}	

	/**
	 * Retrieves the <b>CMObject</b> annotations object for the CMItem object for the
	 * specified part number. Note that this will return the CMObject, but if you want
	 * to parse the annotations, you will need to call the getXDO for the CMObject to
	 * return the XDO object defined to parse the annotations.
	 *
	 * @param cmItem the item to be used to search for its annotations.
	 * @param repositoryId repository ID to connect to
	 * @param partNum part number to search the annotations for.
	 * @return the CM Annotation object.
	 */
	public CMObject getCMAnnotations(CMItem cmItem, String repositoryId, int partNum) throws Exception {
    	String methodName = "getCMAnnotations";
    	getLogger().logEntry(this, methodName, request);
    	CMObject annotations = CMContentUtil.retrieveNativeAnnotations(this.request, cmItem, repositoryId, partNum);
    	getLogger().logExit(this, methodName, request);
		return annotations;
	}

	/**
	 * Retrieves the <b>CMObject</b> annotations object for the CMItem object. Note that this will
	 * return the CMObject, but if you want to parse the annotations, you will need to
	 * call the getXDO for the CMObject to return the XDO object defined to parse the
	 * annotations.
	 *
	 * @param cmItem the item to be used to search for its annotations.
	 * @param repositoryId repository ID to connect to
	 * @return the CM Annotation object.
	 */
	public CMObject getCMAnnotations(CMItem cmItem, String repositoryId) throws Exception {
    	String methodName = "getCMAnnotations";
    	getLogger().logEntry(this, methodName, request);
    	CMObject annotations = CMContentUtil.retrieveNativeAnnotations(this.request, cmItem, repositoryId);
    	getLogger().logExit(this, methodName, request);
		return annotations;
	}

	/**
	 * Retrieves the <b>CMObject</b> bookmarks object for the CMItem object.
	 *
	 * @param cmItem the item to be used to search for its bookmarks.
	 * @param repositoryId repository ID to connect to
	 * @return the CM bookmarks object.
	 */
	public CMObject getCMBookmarks(CMItem cmItem, String repositoryId) throws Exception {
    	String methodName = "getCMBookmarks";
    	getLogger().logEntry(this, methodName, request);
    	CMObject annotations = CMContentUtil.retrieveNativeBookmarks(this.request, cmItem, repositoryId);
    	getLogger().logExit(this, methodName, request);
		return annotations;
	}

	/**
	 * Retrieves the <b>XDO</b> annotations object for the document for the
	 * specified part number.
	 *
	 * @param repositoryId repository ID to connect to
	 * @param documentId document associated to this object.
	 * @param partNum the part number of the annotation to retrieve.
	 * @see #getCMAnnotationsXDO(String, String, int)
	 * @return the annotations XDO.
	 */
	public dkXDO getCMAnnotations(String repositoryId, String documentId, int partNum) throws Exception {
	    return getCMAnnotationsXDO(repositoryId, documentId, partNum);
	}

	/**
	 * Retrieves the <b>XDO</b> annotations object for the document for part number 0.
	 *
	 * @param repositoryId repository ID to connect to
	 * @param documentId document associated to this object.
	 * @see #getCMAnnotationsXDO(String, String)
	 * @return the annotations XDO.
	 */
	public dkXDO getCMAnnotations(String repositoryId, String documentId) throws Exception {
	    // Annotations requested without a part number use part 0.
	    return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}


	/**
	 * Retrieves the <b>XDO</b> bookmarks for the document (part number 1).
	 *
	 * @param repositoryId repository ID to connect to
	 * @param documentId document associated to this object.
	 * @see #getCMBookmarksXDO(String, String)
	 * @return the bookmarks XDO.
	 */
	public dkXDO getCMBookmarks(String repositoryId, String documentId) throws Exception {
	    // Bookmarks are read through the annotation path with part number 1.
	    return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}

	public dkXDO getCMAnnotationsXDO(String repositoryId, String documentId, int partNum) throws Exception {
    	// Logged as getCMAnnotations, the same name the CMItem overloads use.
    	String methodName = "getCMAnnotations";
    	getLogger().logEntry(this, methodName, request);

		CMConnection cmConnection = PluginServiceUtil.getCMConnection(request, repositoryId);
		// Fetches without base attributes but with the parts list and part attributes.
		DKRetrieveOptionsICM dkRetrieveOptions = PluginServiceUtil.createDKRetrieveOptions(cmConnection, false, true, true);

		CMItem cmItem = CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
		CMObject annotations = CMContentUtil.retrieveNativeAnnotations(this.request, cmItem, repositoryId, partNum);
    	getLogger().logExit(this, methodName, request);
		return annotations.getXDO();
	}

	public dkXDO getCMAnnotationsXDO(String repositoryId, String documentId) throws Exception {
	    // Part 0, as in the two-argument getCMAnnotations.
	    return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}

	/**
	 * Retrieves the <b>XDO</b> bookmarks for the document (part number 1).
	 *
	 * @param repositoryId repository ID to connect to
	 * @param documentId document associated to this object.
	 * @return the bookmarks XDO.
	 */
	public dkXDO getCMBookmarksXDO(String repositoryId, String documentId) throws Exception {
	    // Same part number 1 as getCMBookmarks, through the same annotation path.
	    return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}

	/**
	 * Retrieves the <b>Vector</b> contents of the native notes.
	 *
	 * @param repositoryId repository ID to connect to
	 * @param documentId document associated to this object.
	 * @param templateName the folder containing the document
	 * @return the Vector array containing the hit and its native notes.
	 */
	public Vector[] getODNotes(String repositoryId, String documentId, String templateName) throws Exception {
    	String methodName = "getODNotes";
    	getLogger().logEntry(this, methodName, request);
    	Vector[] hitAndNotes = ODContentUtil.retrieveNativeAnnotations(this.request, repositoryId, documentId, templateName);
    	getLogger().logExit(this, methodName, request);
    	return hitAndNotes;
	}

	/**
	 * Get the uploaded file for the current request. A FileUploadActionForm object is set
	 * on the HttpRequest object as an attribute containing the uploaded form and file.
	 *
	 * @return The uploaded FormFile, or null if no FileUploadActionForm is attached to the request.
	 */
	public FormFile getRequestUploadFile() {
		// The form is stored under its class's fully qualified name as the attribute key. Without
		// that attribute the method returns null.
		FileUploadActionForm form = (FileUploadActionForm)request.getAttribute(FileUploadActionForm.class.getName());
		if (form != null) {
			return form.getUploadFile();
		}
		return null;
	}

	/**
	 * Get a File Upload ActionForm object for the current request. A FileUploadActionForm object is set
	 * on the HttpRequest object as an attribute containing the uploaded form and file.
	 *
	 * @return A ActionForm object attached to this shared HttpRequest object.
	 */
	public ActionForm getRequestActionForm() {
		// Reads the same attribute as getRequestUploadFile. An attribute of another type fails the
		// cast with ClassCastException.
		return (FileUploadActionForm)request.getAttribute(FileUploadActionForm.class.getName());
	}

	public String getSystemPropertyLabel(String repositoryType,
			String propertyName, Locale locale) {
		// Uses the held request, but the locale is passed explicitly rather than taken from that
		// request.
		return PluginUtil.getSystemPropertyLabel(request, repositoryType, propertyName, locale);
	}

    /**
     * Retrieve the PluginRepositoryConnection object defined with the input repository ID.
     *
     * @param repositoryId The repository ID to retrieve.
     * @return The PluginRepositoryConnection defined with the ID.
     */
    public PluginRepositoryConnection getPluginRepositoryConnection(String repositoryId) {
        return PluginUtil.getPluginRepositoryConnection(request, repositoryId);
    }

	/**
	 * Reads a JSON-based request. It parses the input JSON in the input servlet request and returns
	 * a JSONRequest object initialized as an instance of the input class.
	 *
	 * @param request The servlet request with the incoming JSON
	 * @param response The servlet response for the request
	 * @param jsonRequestClass : The JSONRequest subclass to initialize
	 * @return The subclass object of the JSONRequest with the values.
	 * @throws Exception
	 */
	public JSONRequest readJSONRequest(HttpServletRequest request, HttpServletResponse response, Class jsonRequestClass) throws Exception {
		// Parses the request passed in, not the one held by this instance.
		return PluginUtil.readJSONRequest(request, response, jsonRequestClass);
	}

	/**
	 * Writes the input JSONResponse object into the output stream of the response.
	 *
	 * @param jsonResponse : The JSONResponse object to serialize and send as JSON.
	 * @param response : The HttpServletResponse object for the request
	 * @throws Exception
	 */
	public void writeJSONResponse(JSONResponse jsonResponse, HttpServletResponse response) throws Exception {
		// Unlike readJSONRequest, this uses the held request. Only the response comes from the
		// caller.
		PluginUtil.writeJSONResponse(request, response, jsonResponse);
	}

	/**
	 * Determines whether a plugin API exists.
	 *
	 * @param pluginID The ID of the plugin.
	 * @param pluginAPIID The ID of the plugin API.
	 * @return True if the plugin API exists, otherwise, false.
	 */
	public boolean pluginAPIExists(String pluginID, String pluginAPIID) {
		return PluginUtil.pluginAPIExists(request, pluginID, pluginAPIID);
	}

	/**
	 * Executes a plugin API.
	 *
	 * @param pluginID The ID of the plugin.
	 * @param pluginAPIID The ID of the plugin API.
	 * @param arguments The arguments of the function.
	 * @return The results of the execution. The type depends on the function.
	 * @throws Exception
	 */
	public Object executePluginAPI(String pluginID, String pluginAPIID, Object arguments[]) throws Exception {
		return PluginUtil.executePluginAPI(request, pluginID, pluginAPIID, arguments);
	}

	/**
	 * Refreshes the security token for the given service url.
	 *
	 * @param serviceUrl the service url of the repository to retrieve a security access token for.
	 * @return The new security access token
	 */
	public String refreshSecurityToken(String serviceUrl) {
	    // A new manager is created per call, so no token state is kept on this instance.
	    SecurityTokenManager  tokenMgr = new SecurityTokenManager();
	    return tokenMgr.refreshSecurityToken(request, serviceUrl);
	}

	/**
	 * Create a Content-Disposition header for a file
	 * @param filename
	 * @return
	 */
	public String getContentDispositionHeader(HttpServletRequest request, String filename){
		// Uses the request passed in, not the held one.
		return Util.getContentDispositionHeader(request, filename);
	}

    /**
     * Determines whether the in-progress request has been cancelled.
     *
     * @return <code>true</code> if the request is cancelled, otherwise <code>false</code>
     */
	public boolean isCancelled() {
		// Reflects the listener captured at construction for the request given then.
		return baseCancelListener.isCancelled();
	}
   
    /**
     * Get the ICN service exceptions for the current thread.
     *
     * @param request the servlet request from the service calling this method
     * @return the list of exceptions, or null if there are none
     */
    public LinkedList<Throwable> getCurrentServiceExceptions(HttpServletRequest request) {
    		LinkedList<Throwable> exceptions = null;
    		// getSession() creates a session when none exists, so the session here is never null.
    		HttpSession session = request.getSession();
    		if (session.getAttribute("session_exception_cache") != null) {
    			ConcurrentMap<String, LinkedList<Throwable>> exceptionCache = (ConcurrentMap<String, LinkedList<Throwable>>)session.getAttribute("session_exception_cache"); 
    			// Exceptions are cached per thread id within the session. Only the list for the
    			// calling thread is returned, or null when none was recorded.
    			exceptions = exceptionCache.get(Logger.getThreadId());
    		}
    		
    		return exceptions;
    }
	
	/**
	 * Checks if the current user is in the admin users list for the specified
	 * application and desktop.
	 * @param request - HttpServletRequest
	 * @param application - (optional) the value of the "application" request
	 *        parameter
	 * @param desktop - (optional) the value of the "desktop" request parameter
	 * @return true if the user is an admin user, false otherwise
	 */
	public boolean isApplicationAdminUser(HttpServletRequest request, String application, String desktop) {
	    // Application
	    if (application == null || application.isEmpty()) {
	        // A null or empty argument falls back to the request parameter, which may itself be
	        // null.
	        application = request.getParameter("application");
	    }
	    
	    // Desktop
	    if (desktop == null || desktop.isEmpty()) {
	        // Same fallback as for application: an explicit desktop argument wins over the request
	        // parameter.
	        desktop = request.getParameter("desktop");
	    }

	    // Check if the current user is an admin user for specific application
	    return Util.hasAdminUser(request, application, desktop, null);
	}
}
