package com.ibm.ecm.extension;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.event.messages.MessageGenerator;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.json.JSONRequest;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODAnnotationMediator;
import com.ibm.ecm.notification.NotificationManager;
import com.ibm.ecm.notification.NotificationMessage;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.serviceability.MonitoringCounterFactory;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.ContainerSubjectUtil;
import com.ibm.ecm.util.DocumentContent;
import com.ibm.ecm.util.EventUtil;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cmis.CMISContentUtil;
import com.ibm.ecm.util.od.ODContentUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.dkXDO;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import filenet.vw.api.VWSession;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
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

/**
 * The PluginServiceCallbacks class contains the callback methods that a plugin can use.
 */

public class PluginServiceCallbacks {

	private MessageResources navigatorResources;
	private MessageResources pluginResources;
	private HttpServletRequest request;
	private Plugin plugin;
	private PluginLogger pluginLogger = null;
	private BaseCancelListener baseCancelListener;
	private P8PluginServiceCallbacks p8Callbacks;
	private CMPluginServiceCallbacks cmCallbacks;
	private CMISPluginServiceCallbacks cmisCallbacks;
	private ODPluginServiceCallbacks odCallbacks;
	private BoxPluginServiceCallbacks boxCallbacks;

	/**
	 * Constructor.
	 * 
	 * @param request
	 *            an HTTP servlet request
	 * @param plugin
	 *            the plug-in these callbacks belong to
	 **/
	public PluginServiceCallbacks(HttpServletRequest request, Plugin plugin)
	{
		this.request = request;
		this.plugin = plugin;
		pluginLogger = new PluginLogger(plugin);

		// Update request with current instance.
		if (request != null) {
			// Stores this instance under the "PluginServiceCallbacks" request attribute so later
			// code handling the same request can find it. A newer instance built for the same
			// request replaces the older one.
			request.setAttribute("PluginServiceCallbacks", this);
		}

		navigatorResources = MessageResources.getGlobalMessageResources(request);

		// The plug-in resource bundle is loaded only when the plug-in names one. Otherwise
		// pluginResources stays null and both getPluginResources variants return null. Because
		// plugin is dereferenced here, the constructor requires a non-null plug-in.
		String pluginMessageResourcesName = plugin.getPluginMessageResourcesName();
		if (pluginMessageResourcesName != null && !pluginMessageResourcesName.isEmpty()) {
			// Loaded through the plug-in's own class loader rather than the one that loaded this
			// class.
			pluginResources = MessageResources.getMessageResources(pluginMessageResourcesName,
				request, plugin.getClass().getClassLoader());
		}

		// The cancel listener is captured once, at construction. isCancelled reports on this
		// listener and not on any request seen later.
		baseCancelListener = BaseCancelListener.get(request);
	}

	// Plugin callbacks that are associated with P8 repositories
	private P8PluginServiceCallbacks p8PluginServiceCallbacks() {
		// Each repository-specific helper is created on first use and then reused for the rest of
		// this instance's life. All helpers share the same request, logger and navigator
		// resources.
		if (p8Callbacks == null)
			p8Callbacks = new P8PluginServiceCallbacks(request, pluginLogger, navigatorResources);
		return p8Callbacks;
	}

	// Plugin callbacks that are associated with CM repositories
	private CMPluginServiceCallbacks cmPluginServiceCallbacks() {
		if (cmCallbacks == null)
			cmCallbacks = new CMPluginServiceCallbacks(request, pluginLogger, navigatorResources);
		return cmCallbacks;
	}

	// Plugin callbacks that are associated with CMIS repositories
	private CMISPluginServiceCallbacks cmisPluginServiceCallbacks() {
		if (cmisCallbacks == null)
			cmisCallbacks = new CMISPluginServiceCallbacks(request, pluginLogger,
				navigatorResources);
		return cmisCallbacks;
	}

	// Plugin callbacks that are associated with OD repositories
	private ODPluginServiceCallbacks odPluginServiceCallbacks() {
		if (odCallbacks == null)
			odCallbacks = new ODPluginServiceCallbacks(request, pluginLogger, navigatorResources);
		return odCallbacks;
	}

	// Plugin callbacks that are associated with Box repositories
	private BoxPluginServiceCallbacks boxPluginServiceCallbacks() {
		if (boxCallbacks == null)
			boxCallbacks = new BoxPluginServiceCallbacks(request, pluginLogger, navigatorResources);
		return boxCallbacks;
	}

	/**
	 * Get the logger associated with the plug-in.
	 * 
	 * @return an instance of the PluginLogger
	 */
	public PluginLogger getLogger()
	{
		// The constructor always sets pluginLogger, so this fallback logger, which is not tied to
		// any plug-in, applies only if the field is cleared later.
		if (pluginLogger == null) {
			pluginLogger = new PluginLogger((Plugin) null);
		}
		return pluginLogger;
	}

	/**
	 * Get a monitoring counter tied to this plug-in and the event name passed in.
	 * 
	 * @param eventName
	 *            String name of the event to measure
	 * @return an instance of the MonitoringCounter
	 */
	public MonitoringCounter getMonitoringCounter(String eventName)
	{
		// Counters are keyed by this plug-in's id together with the event name, so the same event
		// name used in two plug-ins gives two separate counters.
		return MonitoringCounterFactory.getPchUserMonitorCounter(plugin.getId(), eventName);
	}

	/**
	 * Get a monitoring counter tied to this plug-in and the event and sub-event names passed in.
	 * 
	 * @param eventName
	 *            String name of the event to measure
	 * @param subEventName
	 *            String name of the sub-event to measure
	 * @return an instance of the MonitoringCounter
	 */
	public MonitoringCounter getMonitoringCounter(String eventName, String subEventName)
	{
		return MonitoringCounterFactory.getPchUserMonitorCounter(plugin.getId(), eventName,
			subEventName);
	}

	/**
	 * Retrieve the original request (in case there is a wrapped request, for Filters, etc.)
	 * 
	 * @param orginalRequest
	 *            Http Servlet Request
	 * @return the original HTTP servlet request
	 **/
	public HttpServletRequest getOriginalRequest(HttpServletRequest orginalRequest)
	{
		return Util.getOriginalRequest(orginalRequest);
	}

	/**
	 * Retrieves the configuration associated with the current <code>Plugin</code>
	 * implementation.
	 * 
	 * @return the configuration
	 * @throws Exception
	 */
	public String loadConfiguration() throws Exception
	{
		return PluginUtil.loadPluginConfig(getConfigInterface(), plugin);
	}

	/**
	 * Save the configuration associated with the current <code>Plugin</code> implementation.
	 * 
	 * @param config
	 *            the configuration
	 */
	public void saveConfiguration(String config) throws Exception
	{
		PluginUtil.savePluginConfig(getConfigInterface(), plugin, config);
	}

	// get the values of multiple configuration items for the current Plugin
	public String[] loadConfigurations(String[] keys) throws Exception
	{
		return PluginUtil.loadPluginConfig(getConfigInterface(), plugin, keys);
	}

	// set the values of multiple configuration items for the current Plugin
	public void saveConfiguration(Hashtable<String, String> configItems) throws Exception
	{
		PluginUtil.savePluginConfig(getConfigInterface(), plugin, configItems);
	}

	public void deleteConfigurations() throws Exception
	{
		PluginUtil.deletePluginConfigs(request, plugin);
	}

	// delete all of the configuration settings for the current Plugin for the current user
	public void deleteUserConfigurations() throws Exception
	{
		PluginUtil.deletePluginUserConfigs(request, plugin);
	}

	// get all of the configuration keys for this Plugin
	public String[] getConfigurationKeys() throws Exception
	{
		return PluginUtil.getPluginConfigKeys(getConfigInterface(), plugin);
	}

	public String loadFeatureConfiguration(String featureId) throws Exception
	{
		// Feature configuration is read under the fixed "navigator" application name, not the
		// request's application parameter.
		DesktopFeatureConfig desktopConfig = getConfigInterface().getDesktopFeatureConfig(
			"navigator", featureId);
		return desktopConfig.getFeatureConfiguration();
	}

	public void saveFeatureConfiguration(String featureId, String configuration) throws Exception
	{
		// The new value is set on the feature configuration object obtained through the same
		// "navigator" lookup that loadFeatureConfiguration uses.
		DesktopFeatureConfig desktopConfig = getConfigInterface().getDesktopFeatureConfig(
			"navigator", featureId);
		desktopConfig.setFeatureConfiguration(configuration);
	}

	// get a custom configuration setting for the current Plugin and current user
	public String loadUserConfiguration(String itemName) throws Exception
	{
		return PluginUtil.loadPluginUserConfig(request, plugin, itemName);
	}

	// set a custom configuration setting for the current Plugin and current user
	public void saveUserConfiguration(String itemName, String itemValue) throws Exception
	{
		PluginUtil.savePluginUserConfig(request, plugin, itemName, itemValue);
	}

	// get the values of multiple custom configuration items for the current Plugin and current user
	public String[] loadUserConfiguration(String[] items) throws Exception
	{
		return PluginUtil.loadPluginUserConfig(request, plugin, items);
	}

	// get all of the custom configuration setting keys for the current Plugin
	public String[] getUserConfigurationKeys() throws Exception
	{
		return PluginUtil.getPluginUserConfigKeys(request, plugin);
	}

	// set the values of multiple configuration items for the current Plugin and current user
	public void saveUserConfiguration(Hashtable<String, String> settings) throws Exception
	{
		PluginUtil.savePluginUserConfig(request, plugin, settings);
	}

	// Get the id of the repository associated with the Plugin request
	public String getRepositoryId()
	{
		// A request parameter takes precedence over a request attribute of the same name. The
		// attribute must be a String, or the cast throws.
		String repositoryId = request.getParameter("repositoryId");
		if (repositoryId == null && request.getAttribute("repositoryId") != null)
			repositoryId = (String) request.getAttribute("repositoryId");

		return repositoryId;
	}

	// Get the directory under the temp root where the plugin can write runtime resources
	// path is created if it does not already exist
	public Path getRuntimeResourceRoot() throws IOException
	{
		// Resolves to <temp root>/PluginRuntimeResources/<plugin id>. createDirectories also
		// creates missing parents and does not fail when the directory already exists, so repeated
		// calls are harmless.
		Path contentRoot = FileUtil.getTempRoot().toPath().resolve("PluginRuntimeResources")
			.resolve(plugin.getId());
		return Files.createDirectories(contentRoot);
	}

	// Get the ConfigInterface object that can be used to get or set a plugin's configuration
	public ConfigInterface getConfigInterface()
	{
		return GlobalConfigHelper.getConfigInterface(request);
	}

	// Get the container subject of the current session
	public Subject getContainerSubject()
	{
		// getSession() with no argument creates a session if the request has none.
		return ContainerSubjectUtil.findContainerSubject(request.getSession());
	}

	// Get the user id of the Connection associated with the current repository
	public String getUserId()
	{
		String repositoryId = getRepositoryId();
		// a request of no repository has no connection (the session's connection maps hold no null key)
		if (repositoryId == null)
			return null;

		// getSession(false) does not create a session, so this method expects one to exist
		// already.
		HttpSession session = request.getSession(false);
		Connection server;

		// The session lookups run in a fixed order (od, cm, p8, CMIS, box, then plug-in
		// repositories) and the first map holding the repository id wins, so an id present in two
		// maps resolves to the earlier type. Returns null when no map holds it.
		Map connectionList = (Map) session.getAttribute("od_servers");
		if (connectionList != null) {
			server = (Connection) connectionList.get(repositoryId);
			if (server != null)
				return server.getUserId();
		}

		connectionList = (Map) session.getAttribute("cm_servers");
		if (connectionList != null) {
			server = (Connection) connectionList.get(repositoryId);
			if (server != null)
				return server.getUserId();
		}

		connectionList = (Map) session.getAttribute("p8_servers");
		if (connectionList != null) {
			server = (Connection) connectionList.get(repositoryId);
			if (server != null)
				return server.getUserId();
		}

		connectionList = (Map) session.getAttribute("CMIS_servers");
		if (connectionList != null) {
			server = (Connection) connectionList.get(repositoryId);
			if (server != null)
				return server.getUserId();
		}

		connectionList = (Map) session.getAttribute("box_servers");
		if (connectionList != null) {
			BoxConnection server2 = (BoxConnection) connectionList.get(repositoryId);
			if (server2 != null)
				return server2.getUserId();
		}

		connectionList = (Map) session.getAttribute("plugin_repositories");
		if (connectionList != null) {
			PluginRepositoryConnection server3 = (PluginRepositoryConnection) connectionList
				.get(repositoryId);
			if (server3 != null)
				return server3.getUserId();
		}

		return null;
	}

	// get the Locale associated with the current request
	public Locale getLocale()
	{
		return request.getLocale();
	}

	// Get a URL associated with the root path of the server without the context path
	public URL getServerBaseUrl()
	{
		try {
			String scheme = request.getScheme();
			int port = request.getServerPort();

			String serverURL = scheme + "://" + request.getServerName();
			if ((scheme.equals("http") && port != 80) || (scheme.equals("https") && port != 443))
				serverURL = serverURL + ":" + port;

			return new URL(serverURL);

		} catch (MalformedURLException e) {
			// A malformed URL yields null rather than an exception, so callers must check for
			// null.
			return null;
		}
	}

	// Get a URL associated with the Navigator root path on the server with the context
	// path
	public URL getNavigatorBaseUrl()
	{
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

	// Get the DKDatastoreICM object for a CM repository that can be used to access the object store
	// through the CM API
	public DKDatastoreICM getCMDatastore(String repositoryId)
	{
		return cmPluginServiceCallbacks().getCMDatastore(repositoryId);
	}

	// Get the ODServer that can be used to access the object store
	// through the OD API
	public ODServer getODServer(String repositoryId)
	{
		return odPluginServiceCallbacks().getODServer(repositoryId);
	}

	// Get the Connection object for a P8 repository that can be used to access the object store
	// through the FileNet P8 API
	public com.filenet.api.core.Connection getP8Connection(String repositoryId)
	{
		return p8PluginServiceCallbacks().getP8Connection(repositoryId);
	}

	// Get the Connection object for a P8 repository that can be used to access the object store
	// through the FileNet P8 API
	public P8Connection getP8ConnectionObject(String repositoryId)
	{
		return p8PluginServiceCallbacks().getP8ConnectionObject(repositoryId);
	}

	// Get the CMIS Session object for a CMIS repository that can be used to access the object store
	// through the Apache Chemistry API
	public Session getCMISSession(String repositoryId)
	{
		return cmisPluginServiceCallbacks().getCMISSession(repositoryId);
	}

	// Get the Box connection object for the Box REST API
	public BoxAPIConnection getBoxConnection(String repositoryId)
	{
		return boxPluginServiceCallbacks().getBoxConnection(repositoryId);
	}

	// Get the VWSession object that is used to access a process engine for the current
	// object store
	public VWSession getVWSession(String repositoryId, String connectionPoint) throws Exception
	{
		return p8PluginServiceCallbacks().getVWSession(repositoryId, connectionPoint);
	}

	// Get the ObjectStore object for a P8 repository that can be used to access the object store
	// through the FileNet P8 API
	public ObjectStore getP8ObjectStore(String repositoryId)
	{
		return p8PluginServiceCallbacks().getP8ObjectStore(repositoryId);
	}

	public Domain getP8Domain(String repositoryId)
	{
		return p8PluginServiceCallbacks().getP8Domain(repositoryId);
	}

	public Domain getP8Domain(String repositoryId, PropertyFilter filter)
	{
		return p8PluginServiceCallbacks().getP8Domain(repositoryId, filter);
	}

	public Subject getP8Subject(String repositoryId)
	{
		return p8PluginServiceCallbacks().getP8Subject(repositoryId);
	}

	// get the navigator MessageResources for the global navigator resource file
	@Deprecated
	public org.apache.struts.util.MessageResources getResources()
	{
		return navigatorResources;
	}

	// get the navigator MessageResources for the global navigator resource file
	public MessageResources getMessageResources()
	{
		return navigatorResources;
	}

	// getPluginResources if MessageResources had been initialized by this plugin
	// If no name was provided during Plugin instantiation, this resource file
	// will not be available
	@Deprecated
	public org.apache.struts.util.MessageResources getPluginResources()
	{
		return pluginResources;
	}

	// getPluginResources if MessageResources had been initialized by this plugin
	// If no name was provided during Plugin instantiation, this resource file
	// will not be available
	public MessageResources getPluginMessageResources()
	{
		return pluginResources;
	}

	// getMessageResources for a specific named resource
	@Deprecated
	public org.apache.struts.util.MessageResources getResources(String path)
	{
		return MessageResources.getMessageResources(path, request);
	}

	// getMessageResources for a specific named resource
	public MessageResources getMessageResources(String path)
	{
		return MessageResources.getMessageResources(path, request);
	}

	// get a repository specific object that can be used for synchronizing threads.
	public Object getSynchObject(String repositoryId, String repositoryType)
	{
		Object synchObject = null;

		// Matching is case-insensitive, and repositoryType must not be null. Any type other than
		// cm, od, p8 or cmis, box included, returns null.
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

	public PluginDocumentContent retrieveDocumentContent(String repositoryId,
														 String repositoryType, String documentId, int partNum, String p8VsId, String p8Version,
														 String odFolderName, int odSegmentNum, boolean odAsciiTransform) throws Exception
	{
		PluginDocumentContent documentContent = null;

		// For od, the boolean picks the ASCII or the native transform. Box ignores partNum, the
		// version arguments and the od arguments. All other types pass an empty transform.
		if (repositoryType.equalsIgnoreCase("od")) {
			// The cast goes through Object so it compiles whatever the declared return type is. It
			// still throws ClassCastException at run time if the object is not a
			// PluginDocumentContent.
			documentContent = (PluginDocumentContent) (Object) retrieveContentInternal(repositoryId,
				repositoryType,
				documentId,
				partNum,
				p8VsId,
				p8Version,
				odFolderName,
				odSegmentNum,
				odAsciiTransform ? ODConstant.ASCII : ODConstant.NATIVE);
		} else if (repositoryType.equalsIgnoreCase("box")) {
			documentContent = (PluginDocumentContent) (Object) BoxContentUtil.retrieveContent(request, repositoryId, documentId);
		} else {
			documentContent = (PluginDocumentContent) (Object) retrieveContentInternal(repositoryId,
				repositoryType,
				documentId,
				partNum,
				p8VsId,
				p8Version,
				odFolderName,
				odSegmentNum,
				"");
		}

		return documentContent;
	}

	public PluginDocumentContent retrieveDocumentContent(String repositoryId,
														 String repositoryType, String documentId, int partNum, String p8VsId, String p8Version,
														 String odFolderName, int odSegmentNum, String odTransform) throws Exception
	{
		PluginDocumentContent documentContent = null;

		// Unlike the boolean overload, the transform string is passed through unchanged for every
		// non-Box type, od included.
		if (repositoryType.equalsIgnoreCase("box")) {
			documentContent = (PluginDocumentContent) (Object) BoxContentUtil.retrieveContent(request, repositoryId, documentId);
		} else {
			documentContent = (PluginDocumentContent) (Object) retrieveContentInternal(repositoryId,
				repositoryType,
				documentId,
				partNum,
				p8VsId,
				p8Version,
				odFolderName,
				odSegmentNum,
				odTransform);
		}

		return documentContent;
	}

	public PluginDocumentContent retrieveDocumentContent(String repositoryId,
														 String repositoryType, String documentId, int partNum, String p8VsId, String p8Version,
														 boolean fullBurnIn) throws Exception
	{
		DocumentContent content = null;

		// When the flag is true, this delegates with no od folder, segment 0 and a null transform,
		// so p8 content is fetched with the redaction flag set to true. When it is false, p8 is
		// fetched with that flag false and cm with a plain retrieve. Every other type then returns
		// null.
		if (fullBurnIn == true) {
			return retrieveDocumentContent(repositoryId,
				repositoryType,
				documentId,
				partNum,
				p8VsId,
				p8Version,
				null,
				0,
				null);
		} else {
			if (repositoryType.equalsIgnoreCase("p8")) {
				content = P8ContentUtil.retrieveContent(request,
					repositoryId,
					documentId,
					p8VsId,
					p8Version,
					partNum);
			} else if (repositoryType.equalsIgnoreCase("cm")) {
				content = CMContentUtil.retrieveContent(request, repositoryId, documentId, partNum);
			}
		}
		return (PluginDocumentContent) (Object) content;
	}

	// retrieve the content of a repository document associated with the request
	// repositoryType specifies whether the repository is Content Manager, FileNet P8, OD or CMIS
	public DocumentContent retrieveContent(String repositoryId, String repositoryType,
		String documentId, int partNum, String p8VsId, String p8Version,
		String odFolderName, int odSegmentNum, boolean odAsciiTransform) throws Exception
	{
		// Same dispatch as retrieveDocumentContent with a boolean, except there is no Box branch.
		// A Box id reaches retrieveContentInternal and returns null.
		if (repositoryType.equalsIgnoreCase("od")) {
			return retrieveContentInternal(repositoryId,
				repositoryType,
				documentId,
				partNum,
				p8VsId,
				p8Version,
				odFolderName,
				odSegmentNum,
				odAsciiTransform ? ODConstant.ASCII : ODConstant.NATIVE);
		} else {
			return retrieveContentInternal(repositoryId,
				repositoryType,
				documentId,
				partNum,
				p8VsId,
				p8Version,
				odFolderName,
				odSegmentNum,
				"");
		}
	}

	private DocumentContent retrieveContentInternal(String repositoryId, String repositoryType,
		String documentId, int partNum, String p8VsId, String p8Version,
		String odFolderName, int odSegmentNum, String odTransform) throws Exception
	{
		// The name is logged as "retrieveContent" because the public entry points share this
		// implementation.
		final String methodName = "retrieveContent";
		getLogger().logEntry(this, methodName, request);
		DocumentContent documentContent = null;

		// Only p8, cm, od and cmis are handled, case-insensitively. Any other type returns null.
		// The p8 branch always passes true as the last argument to retrieveRedactedContent.
		if (repositoryType.equalsIgnoreCase("p8")) {
			documentContent = (DocumentContent) (Object) P8ContentUtil.retrieveRedactedContent(request,
				repositoryId,
				documentId,
				p8VsId,
				p8Version,
				partNum);
		} else if (repositoryType.equalsIgnoreCase("cm")) {
			documentContent = CMContentUtil
				.retrieveContent(request, repositoryId, documentId, partNum);
		} else if (repositoryType.equalsIgnoreCase("od")) {
			documentContent = ODContentUtil.retrieveContent(request,
				repositoryId,
				documentId,
				odFolderName,
				odSegmentNum,
				odTransform);
		} else if (repositoryType.equalsIgnoreCase("cmis")) {
			documentContent = CMISContentUtil.retrieveContent(request, repositoryId, documentId);
		}
		getLogger().logExit(this, methodName, request);
		return documentContent;
	}

	// retrieve the annotations of a repository document associated with the request
	// repositoryType specifies whether the repository is Content Manager, FileNet P8 or OD
	public BaseMediator retrieveAnnotations(String repositoryId, String repositoryType,
		String documentId, String p8VsId, String p8Version, String odFolderName,
		boolean cmBookmarks, Integer cmAnnotationPosition)
	{
		final String methodName = "retrieveAnnotations";
		getLogger().logEntry(this, methodName, request);
		Object annotationList = null;

		if (repositoryType.equalsIgnoreCase("p8")) {
			annotationList = P8ContentUtil
				.retrieveAnnotations(request,
					getMessageResources(),
					repositoryId,
					documentId,
					p8VsId,
					p8Version);
		} else if (repositoryType.equalsIgnoreCase("cm")) {
			// For cm repositories, cmBookmarks chooses bookmarks over annotations, and
			// cmAnnotationPosition is used only for annotations.
			if (cmBookmarks)
				annotationList = CMContentUtil
					.retrieveBookmarks(request, getMessageResources(), repositoryId, documentId);
			else
				annotationList = CMContentUtil.retrieveAnnotations(request,
					getMessageResources(),
					repositoryId,
					documentId,
					cmAnnotationPosition);
		} else if (repositoryType.equalsIgnoreCase("od")) {
			annotationList = ODContentUtil
				.retrieveAnnotations(request, getMessageResources(), repositoryId, documentId, odFolderName);
		}

		getLogger().logExit(this, methodName, request);
		// Unsupported repository types, cmis and box included, leave annotationList null and
		// return null.
		return (BaseMediator) annotationList;
	}

	// retrieve the JSON object that contains the annotation details associated with a CM,
	// FileNet P8 or OD document
	public JSONObject retrieveJSONAnnotations(String repositoryId, String repositoryType,
			String documentId, String p8VsId, String p8Version, String odFolderName,
			boolean cmBookmarks, Integer cmAnnotationPosition)
	{
		BaseMediator mediator = retrieveAnnotations(repositoryId, repositoryType, documentId,
				p8VsId, p8Version, odFolderName, cmBookmarks, cmAnnotationPosition);

		// The mediator is dereferenced without a check, so repositoryType must be p8, cm or od
		// here, or this line throws NullPointerException.
		return mediator.toJSONObject();
	}

	// get the P8 document object associated with a document
	public Document getP8Document(String repositoryId, String documentId, String vsId,
		String version)
	{
		return p8PluginServiceCallbacks().getP8Document(repositoryId,
			documentId,
			vsId,
			version);
	}

	// Get the PropertyFilter that is used to return the properties of P8 documents returned by
	// search results
	public PropertyFilter getP8DocumentResultsPropertyFilter()
	{
		return p8PluginServiceCallbacks().getP8DocumentResultsPropertyFilter();
	}

	// get the PropertyFilter that is used to return the properties of P8 folders returned by search
	// results
	public PropertyFilter getP8FolderResultsPropertyFilter()
	{
		return p8PluginServiceCallbacks().getP8FolderResultsPropertyFilter();
	}

	// get the privilege masks of the given P8 items
	public HashMap<Object, Long> getP8PrivilegeMasks(String repositoryId, List<Object> items)
		throws Exception
	{
		return p8PluginServiceCallbacks().getP8PrivilegeMasks(repositoryId, items);
	}

	public CMItem getCMDocument(String repositoryId, String documentId, DKRetrieveOptionsICM dkRetrieveOptions)
		throws Exception
	{
		return cmPluginServiceCallbacks().getCMDocument(repositoryId, documentId, dkRetrieveOptions);
	}

	// get details of a Content Manager document
	public DKDDO getCMDocument(String repositoryId, String documentId, boolean baseAttributes,
		boolean partsList, boolean partsAttributes) throws Exception
	{
		// Identical to getCMDocumentDDO and delegates to it.
		return getCMDocumentDDO(repositoryId, documentId, baseAttributes, partsList, partsAttributes);
	}

	public DKDDO getCMDocumentDDO(String repositoryId, String documentId, boolean baseAttributes,
		boolean partsList, boolean partsAttributes) throws Exception
	{
		return cmPluginServiceCallbacks()
			.getCMDocumentDDO(repositoryId, documentId, baseAttributes, partsList, partsAttributes);
	}

	public int getBaseContentPartNumber(String repositoryId, DKDDO dkDdo)
	{
		return cmPluginServiceCallbacks().getBaseContentPartNumber(repositoryId, dkDdo);
	}

	public PluginDocumentContent getCMDocumentContent(String repositoryId, DKDDO dkDdo, int partNum,
		boolean usePartFileName) throws Exception
	{
		return cmPluginServiceCallbacks().getCMDocumentContent(repositoryId, dkDdo, partNum, usePartFileName);
	}

	public boolean CMApiAndServerVersionAtOrNewer(DKDatastoreICM datastore, int version,
		int release, int csd, int fixpack)
	{
		return cmPluginServiceCallbacks()
			.CMApiAndServerVersionAtOrNewer(datastore, version, release, csd, fixpack);
	}

	public HashMap<DKDDO, Long> getCMPrivilegeMasks(String repositoryId, List<DKDDO> items)
		throws Exception
	{
		return cmPluginServiceCallbacks().getCMPrivilegeMasks(repositoryId, items);
	}

	public ODHit getODDocument(String repositoryId, String documentId, String templateName) throws Exception
	{
		return odPluginServiceCallbacks().getODDocument(repositoryId, documentId, templateName);
	}

	public HashMap<ODHit, Long> getODPrivilegeMasks(String repositoryId, ODFolder folder,
		List<ODHit> items) throws Exception
	{
		return odPluginServiceCallbacks().getODPrivilegeMasks(repositoryId, folder, items);
	}

	public org.apache.chemistry.opencmis.client.api.Document getCMISDocument(String repositoryId, String documentId)
	{
		return cmisPluginServiceCallbacks().getCMISDocument(repositoryId, documentId);
	}

	public BoxFile getBoxDocument(String repositoryId, String documentId, boolean verify)
	{
		return boxPluginServiceCallbacks().getBoxDocument(repositoryId, documentId, verify);
	}

	public ODAnnotationMediator addODNote(String repositoryId, String documentId, String templateName,
		String noteGroupName, String noteText, boolean noteIsOKToCopy, boolean noteIsPublic)
	{
		return odPluginServiceCallbacks()
			.addODNote(repositoryId, documentId, templateName, noteGroupName, noteText, noteIsOKToCopy, noteIsPublic);
	}

	// get the list of annotations of a P8 document
	public AnnotationSet getP8Annotations(Document document, String repositoryId, String[] properties)
	{
		return p8PluginServiceCallbacks().getP8Annotations(document, repositoryId, properties);
	}

	// get the annotations of a P8 document as XML
	public String getP8AnnotationsXML(Document document, String repositoryId) throws Exception
	{
		return p8PluginServiceCallbacks().getP8AnnotationsXML(document, repositoryId);
	}

	public String getP8BurnInRedactionsXML(Document document, String repositoryId) throws Exception
	{
		return p8PluginServiceCallbacks().getP8BurnInRedactionsXML(document, repositoryId);
	}

	// retrieve the annotations/bookmarks of a Content Manager document
	public CMObject getCMAnnotations(CMItem item, String repositoryId, int partNum)
		throws Exception
	{
		return cmPluginServiceCallbacks().getCMAnnotations(item, repositoryId, partNum);
	}

	public CMObject getCMAnnotations(CMItem item, String repositoryId) throws Exception
	{
		return cmPluginServiceCallbacks().getCMAnnotations(item, repositoryId);
	}

	public CMObject getCMBookmarks(CMItem item, String repositoryId) throws Exception
	{
		return cmPluginServiceCallbacks().getCMBookmarks(item, repositoryId);
	}

	public dkXDO getCMAnnotations(String repositoryId, String documentId, int partNum) throws Exception
	{
		// All XDO annotation overloads end in getCMAnnotationsXDO. Annotations use part number 0
		// and bookmarks use part number 1.
		return getCMAnnotationsXDO(repositoryId, documentId, partNum);
	}

	public dkXDO getCMAnnotations(String repositoryId, String documentId) throws Exception
	{
		// Part number 0, the same value getCMAnnotationsXDO with two arguments uses.
		return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}

	public dkXDO getCMBookmarks(String repositoryId, String documentId) throws Exception
	{
		return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}

	// retrieve the annotations/bookmarks of a Content Manager document
	public dkXDO getCMAnnotationsXDO(String repositoryId, String documentId, int partNum) throws Exception
	{
		return cmPluginServiceCallbacks().getCMAnnotationsXDO(repositoryId, documentId, partNum);
	}

	public dkXDO getCMAnnotationsXDO(String repositoryId, String documentId) throws Exception
	{
		// Two-argument form of getCMAnnotationsXDO, fixed to part number 0.
		return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}

	public dkXDO getCMBookmarksXDO(String repositoryId, String documentId) throws Exception
	{
		// Bookmarks use part number 1, matching getCMBookmarks.
		return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}

	public Vector[] getODNotes(String repositoryId, String documentId, String templateName)
		throws Exception
	{
		return odPluginServiceCallbacks().getODNotes(repositoryId, documentId, templateName);
	}

	// retrieve the FormFile associated with a document upload request
	// this API is deprecated - should use getRequestUploadFormFile() API
	@Deprecated
	public FormFile getRequestUploadFile()
	{
		// The upload form is found under the FileUploadActionForm class name attribute. Requests
		// without an upload have no such attribute, so the result is null.
		FileUploadActionForm fileUploadActionForm = (FileUploadActionForm) request
			.getAttribute(FileUploadActionForm.class.getName());
		if (fileUploadActionForm != null)
			return fileUploadActionForm.getUploadFile();
		else
			return null;
	}

	// retrieve the FormFile associated with a document upload request
	public com.ibm.ecm.jaxrs.upload.FormFile getRequestUploadFormFile()
	{
		FileUploadActionForm fileUploadActionForm = (FileUploadActionForm) request
			.getAttribute(FileUploadActionForm.class.getName());
		if (fileUploadActionForm != null)
			return fileUploadActionForm.getUploadFile();
		else
			return null;
	}

	// retrieve the ActionForm associated with the current request
	@Deprecated
	public ActionForm getRequestActionForm()
	{
		// Reads the same attribute as the upload accessors, so it returns null on requests that
		// carry no upload form.
		return (com.ibm.ecm.jaxrs.action.ActionForm) request
			.getAttribute(FileUploadActionForm.class.getName());
	}

	// retrieve the ActionForm associated with the current request
	public com.ibm.ecm.jaxrs.action.ActionForm getRequestUploadActionForm()
	{
		return (com.ibm.ecm.jaxrs.action.ActionForm) request
			.getAttribute(FileUploadActionForm.class.getName());
	}

	// get the label value associated with a system property identifier
	public String getSystemPropertyLabel(String repositoryType, String id, Locale locale)
	{
		return PluginUtil.getSystemPropertyLabel(request, repositoryType, id, locale);
	}

	public PluginRepositoryConnection getPluginRepositoryConnection(String repositoryId)
	{
		return PluginUtil.getPluginRepositoryConnection(request, repositoryId);
	}

	/**
	 * Uses the request and response passed in, not the request this instance was built with.
	 */
	public JSONRequest readJSONRequest(HttpServletRequest request, HttpServletResponse response,
		Class cls) throws Exception
	{
		return PluginUtil.readJSONRequest(request, response, cls);
	}

	public void writeJSONResponse(JSONResponse jsonResponse, HttpServletResponse response)
		throws Exception
	{
		// Unlike readJSONRequest, this uses the stored request, and only the response comes from
		// the caller.
		PluginUtil.writeJSONResponse(request, response, jsonResponse);
	}

	// returns true if a plugin with the specified id is enabled, otherwise false
	public boolean isPluginEnabled(String pluginId)
	{
		return PluginUtil.isPluginEnabled(request, pluginId);
	}

	// returns true if an API with the specified id exists within a plugin with the specified id
	public boolean pluginAPIExists(String pluginId, String apiId)
	{
		return PluginUtil.pluginAPIExists(request, pluginId, apiId);
	}

	// returns the value that was returned from the public API with the specified id within a plugin
	// with the specified id
	public Object executePluginAPI(String pluginId, String apiId, Object[] arguments)
		throws Exception
	{
		return PluginUtil.executePluginAPI(request, pluginId, apiId, arguments);
	}

	// refresh the security token for the specified URL
	public String refreshSecurityToken(String triggerUrl)
	{
		// A new token manager is created for every call. No manager state is kept between
		// refreshes.
		SecurityTokenManager tokenManager = new SecurityTokenManager();
		return tokenManager.refreshSecurityToken(request, triggerUrl);
	}

	// returns the text to be used for the Content-Disposition header
	public String getContentDispositionHeader(HttpServletRequest request, String fileName)
	{
		// Uses the request passed in, which shadows the stored field.
		return Util.getContentDispositionHeader(request, fileName);
	}

	// returns true when the request has been cancelled
	public boolean isCancelled()
	{
		return baseCancelListener.isCancelled();
	}

	// return the list of service exceptions cached in the session for the current thread
	public LinkedList<Throwable> getCurrentServiceExceptions(HttpServletRequest request)
	{
		LinkedList<Throwable> exceptionList = null;

		// getSession() creates a session when none exists. The exception cache is keyed by thread
		// id, so only this thread's exceptions are returned.
		HttpSession session = request.getSession();
		if (session.getAttribute("session_exception_cache") != null) {
			@SuppressWarnings(
			{ "unchecked" })
			ConcurrentMap<String, LinkedList<Throwable>> exceptionMap = (ConcurrentMap<String, LinkedList<Throwable>>) session
				.getAttribute("session_exception_cache");
			exceptionList = exceptionMap.get(Logger.getThreadId());
		}

		// Null when the session has no exception cache or this thread has no entry, so callers
		// must check for null.
		return exceptionList;
	}

	// return true if the user is an administrative user for the designated application and desktop
	// names
	// passing in null or empty for either or both parameter values causes the appropriate parameter
	// value to be accessed from the HTTP request
	public boolean isApplicationAdminUser(HttpServletRequest request, String applicationName,
		String desktopId)
	{
		// A null or empty argument falls back to the "application" or "desktop" request parameter.
		// That parameter may itself be absent, so null can still be passed on.
		if (applicationName == null || applicationName.isEmpty())
			applicationName = request.getParameter("application");
		if (desktopId == null || desktopId.isEmpty())
			desktopId = request.getParameter("desktop");

		return Util.hasAdminUser(request, applicationName, desktopId, null);
	}

	// retrieve the list of plugin features that are enabled on the desktop associated with the
	// current request
	public List<PluginFeature> getDesktopPluginFeatures()
	{
		// Features come back in the order the desktop lists them. A feature id with no entry in
		// the plug-in feature map adds a null element to the list.
		ConfigInterface configInterface = getConfigInterface();
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		String[] features = desktopConfig.getFeatures();
		List<PluginFeature> plugins = new LinkedList<PluginFeature>();
		HashSet<String> pluginIds = new HashSet<String>();
		if (features != null) {
			Map<String, PluginFeature> pluginFeatures = PluginUtil.getPluginFeatures(request);
			for (String featureId : features) {
				plugins.add(pluginFeatures.get(featureId));
				pluginIds.add(featureId);
			}
		}
		// A desktop with no features yields an empty list, never null.
		return plugins;
	}

	// retrieve the list of plugin runtime features
	public List<PluginFeature> getDesktopPluginRuntimeFeatures()
	{
		@SuppressWarnings("unchecked")
		Map<String, PluginFeature> pluginRuntimeFeaturesMap = PluginUtil
			.getPluginRuntimeFeatures(request);
		// The runtime features are copied into a new Vector, so changing the returned list leaves
		// the map unchanged. The element order is whatever the map's values() iteration gives.
		List<PluginFeature> pluginRuntimeFeatures = new Vector<PluginFeature>();
		pluginRuntimeFeatures.addAll(pluginRuntimeFeaturesMap.values());

		return pluginRuntimeFeatures;
	}

	// encrypt text
	public String encrypt(String text)
	{
		return PluginUtil.encrypt(request, text);
	}

	// decrypt text
	public String decrypt(String encryptedText)
	{
		return PluginUtil.decrypt(request, encryptedText);
	}

	// send a CDI event message
	public <T> void sendMessage(T message, Annotation... qualifiers)
	{
		// Passes the stored request to EventUtil along with the message and its qualifiers.
		EventUtil.sendMessage(request, message, qualifiers);
	}

	// send a CDI event message produced by a message generator
	public <T> void sendMessage(MessageGenerator<T> generator,
		Annotation... qualifiers)
	{
		// Unlike the other sendMessage overload, this one does not pass the request to EventUtil.
		EventUtil.sendMessage(generator, qualifiers);
	}

	// send a Navigator notification message
	public void sendNotificationMessage(NotificationMessage message)
	{
		NotificationManager.sendMessage(message);
	}
}
