package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMAttributeDef;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMInvalidItemTypeException;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMAnnotationsMediator;
import com.ibm.ecm.mediator.cm.CMLogonMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.authentication.LTPASSOLogon;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.viewone.ViewoneUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreAccessError;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDate;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeMgmtICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKParts;
import com.ibm.mm.sdk.common.DKPrivilegeICM;
import com.ibm.mm.sdk.common.DKProjectionListICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKSequentialIterator;
import com.ibm.mm.sdk.common.DKTime;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkAttrDef;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkResultSetCursor;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;
import com.ibm.mm.viewer.annotation.CMBViewOneAnnotationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;
import com.ibm.ecm.jaxrs.util.MessageResources;

/**
 * Base class for the CM action classes, providing connection handling,
 * configuration and common utility methods.
 */
public abstract class CMBaseAction extends BaseAction {

	/**
	 * Session attribute holding a Hashtable of CMConnection objects keyed by repository id.
	 */
	public static final String CM_SERVER_LIST = "cm_servers";

	private String languageCodes;
	/**
	 * These limits default to no limit and are overwritten by getConfigInfo whenever a repository
	 * config is found.
	 */
	protected int maxItemTypes = Integer.MAX_VALUE;
	protected int maxWorklists = Integer.MAX_VALUE;
	/**
	 * Replaced from the request in executeBaseAction for every action except logon,
	 * changePassword, logoff and getProfile.
	 */
	protected int pageSize = 200;
	protected int maxResults = Integer.MAX_VALUE;
	protected boolean directRetrieveEnabled = true;
	public boolean usePartFileName = true;
	protected boolean docModelOnlyEnabled = false;
	protected String rootFolderId;
	protected boolean supportEntryTemplates = false;
	protected boolean includeAttrGroupInAttrDisplayName = true;

	/*
	 * Privilege names for GetPriv action
	 */
	public final static String PRIV_ADD_ITEM = "privAddItem";
	public final static String PRIV_ADD_CONTENT = "privAddContent";
	public final static String PRIV_ADD_SEARCH = "privAddSearch";
	public final static String PRIV_ADD_UNIFIED_SEARCH = "privAddUnifiedSearch";
	public final static String PRIV_SEARCH_TEMPLATE = "setSearchTemplateSupported";
	public final static String PRIV_ADD_TEAMSPACE = "privAddTeamspace";
	public final static String PRIV_ADD_TEAMSPACE_TEMPLATE = "privAddTeamspaceTemplate";
	public final static String PRIV_FOLDERING = "privFoldering";
	public final static String PRIV_FIND_USERS_AND_GROUPS = "privFindUsersAndGroups";
	public final static String PRIV_ENTRY_TEMPLATE = "setEntryTemplateSupported";
	public final static String PRIV_ADD_ENTRY_TEMPLATE = "privAddEntryTemplate";

	protected WCDateFormat wcDateFormats;

	/**
	 * Replaced with a collator for the request locale at the start of each sort; the comparators
	 * read it while Collections.sort runs.
	 */
	private Collator nlsCollator;

	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);

		// Configuration is loaded for every action before the login check. logon, changePassword,
		// logoff and getProfile skip the connection check and do not refresh pageSize from the
		// request.
		try {
			// call user-exit for pre-processing
			preUserExit(request);

			Logger.logDebug(this, methodName, request, "action mapping: "
					+ getActionPath());

			// Config information is required for all actions
			initConfigInfo(request);

			/*** validate that user is logged in ***/
			CMConnection connection = null;
			// Don't check login status for login, changePassword, logoff or getProfile
			if (!getActionPath().endsWith("/logon")
					&& !getActionPath().endsWith("/changePassword")
					&& !getActionPath().endsWith("/logoff")
					&& !getActionPath().endsWith("/getProfile")) {

				// page size is required for most actions
				pageSize = Util.getPageSize(request);

				// connection is required for all actions
				connection = getConnection(request);
				// A logon is attempted only when the session has no live connection, the
				// repository uses SSO and an LTPA token is present. Any failure is swallowed, and
				// the check below reports the expired connection.
				if (!(connection != null && connection.isConnected())) {
					// attempt to establish LTPA SSO connection with CM
					RepositoryConfig repoCfg = GlobalConfigHelper
							.getConfigInterface(request).getRepositoryConfig(
									request);
					if (repoCfg != null && repoCfg.getUseSSO()) {
						if (LTPASSOLogon.doesLTPATokenExist(request)) {
							try {
								CMLogonMediator logonMediator = new CMLogonMediator(
										request, getResources(request),
										request.getLocale());
								CMLogonAction cmLogonAction = new CMLogonAction();
								cmLogonAction.initialize(getServletContext(),
										getServletConfig(),
										MessageResources
												.getGlobalMessageResources(request),
										null);

								cmLogonAction.createCMConnection(request,
										response, null, null, logonMediator,
										repoCfg.getObjectId());
								// The connection is looked up again after the logon; if nothing
								// was stored, it stays null and the error path below runs.
								connection = getConnection(request);
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}
				if (connection == null || !connection.isConnected()) {
					Logger
							.logDebug(this, methodName, request,
									"The session does not have a valid connection to the server.");
					BaseMediator mediator = new BaseMediator(request,
							getResources(request), request.getLocale());
					mediator.addError("error.repository.connection.expired");

					// if the request is to get document, return the string for
					// js to parse;
					if (getActionPath().endsWith("/getDocument")) {
						String altOutput = request.getParameter("alt_output");
						// For getDocument, JSON and ErrorsAsJSON callers fall through to the JSON
						// error below. Any other alt_output, or none, gets the mediator's plain
						// error response.
						if (altOutput != null
								&& (altOutput.equalsIgnoreCase("JSON") || altOutput
										.equalsIgnoreCase("ErrorsAsJSON"))) {
						} else {
							// Not handled by js, return a plain error response
							mediator.sendErrorResponse(response);
							return;
						}
					}

					request.setAttribute("mediator", mediator);
					writeJSONMediator(request, response);
					return;
				}

				RepositoryConfig repoCfg = GlobalConfigHelper
						.getConfigInterface(request).getRepositoryConfig(request);

				// get the user's language supported by the repository
				if (repoCfg != null) {
					// The language is changed only when the request locale's code is listed in the
					// repository's languageCodes; otherwise the connection keeps its current
					// language.
					String lang = getLanguageCodeFromRequest(request, repoCfg);
					if (lang != null) {
						Logger.logDebug(this, methodName, request,
								"Using language " + lang);
						// Requests of one session share this connection. The datastore lock keeps
						// the language change from running alongside other code that locks the
						// same datastore.
						synchronized (connection.getDatastore()) {
							connection.setLanguageCode(lang);
						}
					}
				}
			}

			// call the implementation for the action
			executeAction(request, response);

			// call user-exit for post-processing
			postUserExit(request);
		} catch (Exception e) {
			// Failures are logged here and rethrown unchanged, so postUserExit does not run for a
			// failed action.
			Logger.logError(this, methodName, request, e);
			// log the error but throw the exception to be handled by action
			// performer
			throw e;
		}

		Logger.logExit(this, methodName, request);
	}

	protected abstract void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	protected void preUserExit(HttpServletRequest request) {

		/*****************************************************
		 * TODO: Add pre-processing user exit here
		 *****************************************************/
	}

	protected void postUserExit(HttpServletRequest request) {

		/*****************************************************
		 * TODO: Add post-processing user exit here
		 *****************************************************/
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.
	 * http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return null;
	}

	/**
	 * This method validates the request.
	 * 
	 * @param req
	 *            The servlet request object from the client
	 * @param resp
	 *            The servlet response to the client
	 * @return always false
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest req,
			HttpServletResponse resp) {
		return false;
	}

	/**
	 * Retrieves the connection object in connection with the current user's
	 * server connection
	 * 
	 * @param request
	 *            The servlet request object from the client
	 * @param repositoryId
	 *            repositoryId IF SPECIFIED, it cannot be null
	 * @return The CMConnection object for the user's current session.
	 */
	public static CMConnection getConnection(HttpServletRequest request,
			String repositoryId) {
		String methodName = "getConnection";
		CMConnection connection = null;
		// get the open session, but don't create a new one if it doesn't exist
		HttpSession session = request.getSession(false);

		// Without a session, no connection is created or stored; only the cm_server request
		// attribute below is consulted.
		if (session != null) {
			Logger.logDebug(CMBaseAction.class, methodName, request,
					"repositoryId: " + repositoryId);
			// Get the list of connections made to servers
			@SuppressWarnings("unchecked")
			Hashtable<String, CMConnection> connectionList = (Hashtable<String, CMConnection>) session
					.getAttribute(CM_SERVER_LIST);
			// Hashtable rejects null keys in get and put, so repositoryId must not be null once a
			// session exists.
			if (connectionList != null)
				connection = connectionList.get(repositoryId);
			else {
				connectionList = new Hashtable<String, CMConnection>();
				request.getSession(true).setAttribute(CM_SERVER_LIST,
						connectionList);
			}
			// A stored connection that is no longer connected is replaced by a trusted login. That
			// succeeds only for repositories configured for SSO.
			if (connection == null || !connection.isConnected()) {

				connection = establishCM8Connection(request, repositoryId);
				Logger.logDebug(CMBaseAction.class, methodName, request,
						"repositoryId: " + repositoryId + "   connection="
								+ connection + "  connectionList="
								+ connectionList.size());
				if (connection != null)
					connectionList.put(repositoryId, connection);
			}

			if (connection == null || !connection.isConnected()) {
				Logger.logDebug(CMBaseAction.class, methodName, request,
						"The connection object is not connected.");
				removeConnection(request, repositoryId);
				connection = null;
			}
		}

		/*
		 * NOTE: This step is for Content Manager proxy access. If no
		 * connection is found in the session, the proxy connection supplied
		 * in the request is used instead.
		 */
		if (connection == null) {
			connection = (CMConnection) request.getAttribute("cm_server");
		}

		Logger.logDebug(CMBaseAction.class, methodName, request,
				"connection: " + connection);

		return connection;
	}

	/**
	 * Gets the language code of the request locale, and checks if the code
	 * can be used as datastore language.
	 */
	public static String getLanguageCodeFromRequest(
			HttpServletRequest request, RepositoryConfig repositoryConfig) {
		String methodName = "getLanguageCodeFromRequest";
		String langCode = null;
		
		// Check if the request in a supported language
		String reqLangCode = CMUtil.getLanguageCode(request.getLocale());
		Logger.logDebug(CMBaseAction.class, methodName, request,
				"Request language is: " + reqLangCode);

		if (repositoryConfig != null) {
			// If a repository is configured, check it supports the request
			// language
			String strLangCodes = repositoryConfig.getLanguageCodes();
			Logger.logDebug(CMBaseAction.class, methodName, request,
					"Languages selected for CM repository Id "
							+ repositoryConfig.getObjectId() + ": "
							+ strLangCodes);

			if (strLangCodes != null) {
				// Codes are matched exactly after splitting on commas, with no trimming. With
				// "en,fr" a French request gets "fr"; with "en, fr" it gets null because the entry
				// is " fr".
				String[] langCodes = strLangCodes.split(",");

				for (String code : langCodes) {
					if (code.equals(reqLangCode)) {
						// Yes it's supported
						langCode = reqLangCode;
						Logger.logDebug(CMBaseAction.class, methodName,
								request, "The request language "
								+ reqLangCode + " is supported for this "
								+ "repoitory");
						break;
					}
				}
			}
		}

		return langCode;
	}

	/**
	 * Retieves the string we should put at the end of the connection String,
	 * here is the format [language_code].
	 */
	public static String getLanguageConnectString(HttpServletRequest request,
			RepositoryConfig repositoryConfig) {
		String connectString = null;
		String langCode = getLanguageCodeFromRequest(request, repositoryConfig);

		if (langCode != null) {
			// Example: a language code of fr gives "LANG=fr"; the result is null when the request
			// language is not configured.
			connectString = "LANG=" + langCode;
		}

		return connectString;
	}

	/**
	 * TrustedLogin to CM
	 * 
	 * @param request
	 * @param repositoryId
	 * @return CMConnection
	 */
	private static CMConnection establishCM8Connection(
			HttpServletRequest request, String repositoryId) {
		String methodName = "establishCM8Connection";
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
				.getRepositoryConfigUsingIdOrServerName(request, repositoryId);
		if (repositoryConfig != null) {

			// check if SSO is enabled
			boolean useSSO = repositoryConfig.getUseSSO();
			// Only SSO repositories are reconnected here. Otherwise, or when the trusted login
			// throws, null is returned and the caller treats the session as not connected.
			if (useSSO) {
				try {

					String connectString = getLanguageConnectString(request,
							repositoryConfig);

					// establish connection to server
					CMConnection connection = CMConnection.trustedLogin(
							repositoryConfig.getServerName(), request,
							connectString);

					return connection;
				} catch (Exception e) {
					Logger.logError(CMBaseAction.class, methodName, request, e);
				}
			}

		}
		return null;
	}

	public String initConfigInfo(HttpServletRequest request) throws Exception {
		String methodName = "initConfigInfo";

		String languageCodes = null;

		RepositoryConfig repositoryConfig = GlobalConfigHelper
				.getConfigInterface(request).getRepositoryConfig(request);
		if (repositoryConfig != null) {
			languageCodes = repositoryConfig.getLanguageCodes();
		}

		Logger.logDebug(this, methodName, request, "languageCodes = "
				+ languageCodes);

		request.setAttribute("languages", languageCodes);
		setLanguageCodes(languageCodes);

		// get the values from the repository configuration
		getConfigInfo(request);

		return languageCodes;
	}

	public void getConfigInfo(HttpServletRequest request) throws Exception {
		String methodName = "getConfigInfo";

		RepositoryConfig repositoryConfig = GlobalConfigHelper
				.getConfigInterface(request).getRepositoryConfig(request);
		// Without a repository config, the fields keep their previous values, including
		// wcDateFormats. setCriteriaValue depends on that field for date, time and timestamp
		// attributes.
		if (repositoryConfig != null) {
			maxItemTypes = repositoryConfig.getMaxItemTypes();
			maxWorklists = repositoryConfig.getMaxWorklists();
			directRetrieveEnabled = repositoryConfig.isDirectRetrieveEnabled();
			docModelOnlyEnabled = repositoryConfig.isDocModelOnlyEnabled();

			// whether the part file names should be used
			usePartFileName = repositoryConfig.isUsePartFileName();

			// get the rootFolderId
			rootFolderId = repositoryConfig.getRootFolderId();

			supportEntryTemplates = repositoryConfig.isEntryTemplatesEnabled();

			// get added date formats configuration
			setDateFormats(WCDateFormat
					.getDateFormats(request, repositoryConfig));

			// get the name attribute
			String nameAttribute = repositoryConfig.getDocNameProperty();
			CMBaseUtil.setNameAttribute(nameAttribute);

			// get the include attribute group configuration
			includeAttrGroupInAttrDisplayName = repositoryConfig
					.getIncludeAttrGroupInAttrDisplayName();
		}

		setMaxItemTypes(maxItemTypes);
		setMaxWorklists(maxWorklists);

		// Log the values that we're using.
		StringBuffer sb = new StringBuffer();
		sb.append("pageSize:").append(pageSize).append(", maxItemTypes:")
				.append(maxItemTypes).append(", maxWorklists:").append(
						maxWorklists);
		sb.append(", directRetrieveEnabled:").append(directRetrieveEnabled);
		Logger.logDebug(this, methodName, request, "config: " + sb.toString());
		Logger.logDebug(this, methodName, request, "rootFolderId: "
				+ rootFolderId);

	}

	public void setDateFormats(WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
	}

	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	/**
	 * Return the datastore object
	 * 
	 * @param request
	 * @return DKDatastoreICM connected to the appropriate CM server
	 */
	protected DKDatastoreICM getDataStore(HttpServletRequest request) {

		CMConnection connection = null;

		connection = getConnection(request);

		if (connection != null) {
			HttpSession session = request.getSession(false);

			// ensure that the connection is synchronized with the session so
			// that concurrent users don't compete for the same object
			if (session != null) {
				// The lock is held only while the datastore is fetched, not while the caller uses
				// it.
				synchronized (session) {
					return connection.getDatastore();
				}
			} else
				return connection.getDatastore();
		}

		return null;
	}

	/**
	 * @param request
	 * @return DKDatastoreExtICM extended datastore object to perform
	 *         getCommonPrivileges
	 * @throws Exception
	 */
	protected DKDatastoreExtICM getDataStoreExt(HttpServletRequest request)
			throws Exception {
		DKDatastoreICM ds = getDataStore(request);

		if (ds != null)
			return (DKDatastoreExtICM) ds.getExtension("DATASTORE_EXTENSION");
		else
			return null;
	}

	/**
	 * @param request
	 * @return DKDocRoutingServiceICM document routing service object
	 * @throws Exception
	 */
	protected DKDocRoutingServiceICM getDKDocRoutingServiceICM(
			HttpServletRequest request) throws Exception {
		String methodName = "getDKDocRoutingServiceICM";
		Logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId");

		// Requires a live connection for repositoryId or a cm_server request attribute; the result
		// is used without a null check.
		CMConnection connection = getConnection(request, repositoryId);

		// delegate to CMConnection to create DKDocRoutingServiceICM
		DKDocRoutingServiceICM dkDocRoutingServiceICM = connection
				.getDKDocRoutingServiceICM(request);

		Logger.logExit(this, methodName, request);

		return dkDocRoutingServiceICM;
	}

	/**
	 * @param request
	 * @return DKDocRoutingServiceMgmtICM document routing service management
	 *         object
	 * @throws Exception
	 */
	protected DKDocRoutingServiceMgmtICM getDKDocRoutingServiceMgmtICM(
			HttpServletRequest request) throws Exception {
		String methodName = "getDKDocRoutingServiceMgmtICM";
		Logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId");

		// Requires a live connection for repositoryId or a cm_server request attribute; the result
		// is used without a null check.
		CMConnection connection = getConnection(request, repositoryId);

		// delegate to CMConnection to create DKDocRoutingServiceMgmtICM
		DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = connection
				.getDKDocRoutingServiceMgmtICM(request);

		Logger.logExit(this, methodName, request);

		return dkDocRoutingServiceMgmtICM;
	}

	/**
	 * Retrieves the connection object in connection with the current user's
	 * server connection. This method takes the selected repository from the
	 * repositoryId request parameter.
	 * 
	 * @param request
	 *            The servlet request object from the client
	 * @return The CMConnection object for the user's current session.
	 */
	protected CMConnection getConnection(HttpServletRequest request) {
		String methodName = "getConnection";
		String repositoryId = request.getParameter("repositoryId");
		CMConnection connection = getConnection(request, repositoryId);
		return connection;
	}

	/**
	 * Delete the connection object by repositoryId from the session list.
	 * 
	 * @param request
	 *            The servlet request object from the client
	 * @param repositoryId
	 *            repositoryId
	 */
	protected static void removeConnection(HttpServletRequest request,
			String repositoryId) {
		// A null or empty id falls back to the repositoryId request parameter.
		if (repositoryId == null || repositoryId.isEmpty()) {
			repositoryId = request.getParameter("repositoryId");
		}

		// Get the list of connections made to servers
		@SuppressWarnings("unchecked")
		Hashtable<String, CMConnection> connectionList = (Hashtable<String, CMConnection>) request
				.getSession(true).getAttribute(CM_SERVER_LIST);

		// getSession(true) above creates a session if none exists; when no list is stored, nothing
		// is removed.
		if (connectionList != null && connectionList.size() > 0) {
			connectionList.remove(repositoryId);
		}

	}

	/**
	 * Store the connection object to the user's session
	 * 
	 * @param request
	 *            The servlet request object from the client
	 * @param connection
	 *            the connection object to be stored into the session store
	 * @param repositoryId
	 *            repositoryId IF SPECIFIED, it cannot be null
	 */

	public static void setConnection(HttpServletRequest request,
			CMConnection connection, String repositoryId) {
		String methodName = "setConnection";
		Logger.logEntry(CMBaseAction.class, methodName, request);

		// always keep a connection object in the session
		HttpSession session = request.getSession(true);

		// Get the list of connections made to servers
		@SuppressWarnings("unchecked")
		Hashtable<String, CMConnection> connectionList = (Hashtable<String, CMConnection>) session
				.getAttribute(CM_SERVER_LIST);
		if (connectionList == null)
			connectionList = new Hashtable<String, CMConnection>();
		Logger.logDebug(CMBaseAction.class, methodName, request,
				"repositoryId: " + repositoryId);
		// destroy the old connection and remove it from the list
		CMConnection oldConnection = connectionList
				.get(repositoryId);
		// The previous connection for the same id is destroyed before it is replaced, so it is not
		// left open; errors from destroy are ignored.
		if (oldConnection != null) {
			connectionList.remove(repositoryId);
			try {
				oldConnection.destroy();
			} catch (Exception e) {
			}
		}

		// store the connection in the connection list
		connectionList.put(repositoryId, connection);
		// The list is stored back because it may have just been created. connection must not be
		// null: Hashtable.put rejects null values, and its user id is read next.
		session.setAttribute(CM_SERVER_LIST, connectionList);
		request.setAttribute("userid", connection.getUserId());

		Logger.logExit(CMBaseAction.class, methodName, request);
	}

	/**
	 * @return Returns the Language Codes.
	 */
	public String getLanguageCodes() {
		return languageCodes;
	}

	/**
	 * @param languageCodes
	 */
	public void setLanguageCodes(String languageCodes) {
		this.languageCodes = languageCodes;
	}

	/**
	 * @return Returns the maxItemTypes.
	 */
	public int getMaxItemTypes() {
		return maxItemTypes;
	}

	/**
	 * @param maxItemTypes
	 */
	public void setMaxItemTypes(int maxItemTypes) {
		this.maxItemTypes = maxItemTypes;
	}

	/**
	 * @return Returns the maxWorklists.
	 */
	public int getMaxWorklists() {
		return maxWorklists;
	}

	/**
	 * @param maxWorklists
	 */
	public void setMaxWorklists(int maxWorklists) {
		this.maxWorklists = maxWorklists;
	}

	/**
	 * @return directRetrieveEnabled
	 */
	public boolean isDirectRetrieveEnabled() {
		return directRetrieveEnabled;
	}

	/**
	 * @param enabled
	 */
	public void setDirectRetrieveEnabled(boolean enabled) {
		this.directRetrieveEnabled = enabled;
	}

	public boolean isDocModelOnlyEnabled() {
		return this.docModelOnlyEnabled;
	}

	public void setDocModelOnlyEnabled(boolean enabled) {
		this.docModelOnlyEnabled = enabled;
	}

	/**
	 * @return rootFolderId
	 */
	public String getRootFolderId() {
		return rootFolderId;
	}

	/**
	 * @param rootFolderId
	 */
	public void setRootFolderId(String rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	/**
	 * @return Returns the pageSize.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return Returns the maxResults.
	 */
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * @param maxResults
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * check entry templates enabled or not
	 * 
	 * @return supportEntryTemplates
	 */
	public boolean isEntryTemplatesEnabled() {
		return this.supportEntryTemplates;
	}

	/*******************************************************************************************
	 * Utility Methods to simplify coding
	 * ******************************************************************************************
	 */

	/*
	 * Finds the entry in the CMMimeTypeDefs that matches the specified mime
	 * type. If no match is found, it takes the extension of the file name
	 * parameter and searches the suffixes of the CM mime types, then an
	 * internal mime type table. If still no match is found, the octet stream
	 * mime type is used.
	 * 
	 * @param request HttpServletRequest
	 * request parameters for the current web page
	 * 
	 * @param mimeType String
	 * The mime type specified in the web page
	 * 
	 * @return DKMimeTypeDefICM the matching mime type definition
	 * 
	 */
	protected DKMimeTypeDefICM getCMMimeTypeDef(HttpServletRequest request,
			String mimeType) throws Exception {

		DKMimeTypeDefICM mimeTypeDef = null;

		// The requested type is looked up lower-cased, e.g. "Application/PDF" as
		// "application/pdf".
		DKDatastoreICM ds = getDataStore(request);
		DKMimeTypeMgmtICM mimeTypeMgmt = CMUtil.getMimeTypeMgmt(ds);

		// Try match the mimetype passed in
		if (mimeType != null && mimeType.length() > 0)
			mimeTypeDef = mimeTypeMgmt
					.retrieveMimeType(mimeType.toLowerCase());

		// Found null, try to get file name and extract extension
		if (mimeTypeDef == null) {
			// The file-name fallback runs only when the requested type is missing or unknown. The
			// name comes from parm_part_filename, and only its last path element is used.
			String filename = (String) getAttribute(request,
					"parm_part_filename");
			if (filename != null && filename.length() > 0) {
				String extension = null;
				File file = new File(filename);
				filename = file.getName();
				// Example: "/scans/report.final.PDF" gives the extension "pdf". A name without a
				// dot gives no extension and ends at the octet-stream default.
				int index = filename.lastIndexOf("."); // Search for the file
														// extension in file
														// name
				if (index != -1)
					extension = filename.substring(index + 1, filename.length())
							.toLowerCase();

				if (extension != null && extension.length() >= 0) {

					// Exhaustively search through all mime types
					dkCollection mimeTypeDefs = mimeTypeMgmt.listMimeTypes();
					dkIterator iterator = mimeTypeDefs.createIterator();
					while (iterator.more() && mimeTypeDef == null) {
						DKMimeTypeDefICM cmMimeTypeDef = (DKMimeTypeDefICM) iterator
								.next();
						String mimeSuffixes = cmMimeTypeDef.getSuffixes();

						if (mimeSuffixes != null && mimeSuffixes.length() > 0) {

							// Suffix lists are split on single spaces and compared without case,
							// so "tif tiff" matches both extensions.
							String[] mimeExtensions = mimeSuffixes.split(" ");

							for (String mimeExtension : mimeExtensions) {
								if (extension.equalsIgnoreCase(mimeExtension)) {
									mimeTypeDef = cmMimeTypeDef;
									break;
								}
							}
						}
					}

					// Didn't find it: lookup in our internal table for an
					// extension match
					if (mimeTypeDef == null) {
						String[] extMimeTypes = MimeTypeUtil
								.getMimeTypes(extension);
						// Only the first non-empty type from the internal table is looked up. If
						// the repository does not define it, the octet-stream default below
						// applies.
						for (String extMimeType : extMimeTypes) {
							if (extMimeType != null && extMimeType.length() > 0) {
								mimeTypeDef = mimeTypeMgmt
										.retrieveMimeType(extMimeType);
								break;
							}
						}
					}
				}
			}
			// After all this searching, if we still don't have a mime type, use
			// octet stream.
			if (mimeTypeDef == null) {
				mimeTypeDef = mimeTypeMgmt
						.retrieveMimeType("application/octet-stream");
			}
		}

		return mimeTypeDef;
	}

	/**
	 * @param request
	 * @param itemTypeDescription
	 * @param entityClassification
	 * @param contentType
	 * @param searchResultsMediator
	 * @param itemTypeName
	 * @param itemTypeId
	 * @return <code>true</code> if the classification is supported,
	 *         <code>false</code> otherwise
	 */
	protected boolean validateItemType(HttpServletRequest request,
			String itemTypeDescription, short entityClassification,
			String contentType, CMSearchResultsMediator searchResultsMediator,
			String itemTypeName, String itemTypeId) {

		String methodName = "validateItemType";
		Logger.logEntry(this, methodName, request);

		boolean isValid = true;

		// Classifications 1 and 2 are always accepted. 0 accepts anything but Document content,
		// and any other value adds an error to the mediator and returns false. A null contentType
		// is an item without content.
		if (entityClassification == 1) {
			Logger
					.logDebug(this, methodName, request,
							"item type classification is resource item");

		} else if (entityClassification == 2) {
			Logger
					.logDebug(this, methodName, request,
							"item type classification is doc model");

		} else if (entityClassification == 0) {
			Logger
					.logDebug(this, methodName, request,
							"item type classification is item (metadata only)");
			if ("Document".equalsIgnoreCase(contentType)) {
				Logger
						.logDebug(this, methodName, request,
								"item type classification item (metadata only) does not support storing content");

				searchResultsMediator.addError(
						"import.itemtype.classification.content.notsupported",
						itemTypeDescription, itemTypeName, itemTypeId);
				isValid = false;
			} else if ("Folder".equalsIgnoreCase(contentType)) {
				Logger.logDebug(this, methodName, request, "adding a folder");
			} else {
				Logger.logDebug(this, methodName, request,
						"adding an item without content (metadata only)");
			}
		} else { // other classifications are not supported
			Logger.logDebug(this, methodName, request,
					"item type classification not supported");
			searchResultsMediator.addError(
					"import.itemtype.classification.notsupported",
					itemTypeDescription, itemTypeName, itemTypeId);
			isValid = false;
		}
		Logger.logExit(this, methodName, request);
		return isValid;
	}

	/**
	 * @param request
	 * @param dsDefICM
	 * @param entityDef
	 * @param criteriasJsonArray
	 * @return <code>false</code> if a criteria uses an attribute type that is
	 *         not supported in search, otherwise <code>true</code>
	 * @throws Exception
	 */
	protected boolean validateItemTypeAttributes(HttpServletRequest request,
			DKDatastoreDefICM dsDefICM, DKComponentTypeDefICM entityDef,
			JSONArray criteriasJsonArray) throws Exception {

		String methodName = "validateItemTypeAttributes";
		Logger.logEntry(this, methodName, request);
		JSONObject criteria = null;

		boolean returnValue = true;
		try {
			Logger.logDebug(this, methodName, request,
					"criteriasJsonArray.length()" + criteriasJsonArray.size());
			for (int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray
					.size(); iCriteriaCounter++) {
				criteria = (JSONObject) criteriasJsonArray
						.get(iCriteriaCounter);
				String criteriaName = criteria.get("name").toString();

				short attrType = 0;

				// determine the type of attribute being handled.
				dkAttrDef attrDef = entityDef.getAttr(criteriaName);
				// A name not defined on the entity is read as "group.attr", split at the first
				// dot. Names without a dot are skipped and count as valid.
				if (attrDef != null) {
					// System attributes and regular attributes could be
					// identified
					attrType = attrDef.getType();

					Logger.logDebug(this, methodName, request,
							"attribute type = " + attrType);

					int attrTypeInt = attrType;
					Logger.logDebug(this, methodName, request,
							"attribute type Int= " + attrTypeInt);

					// these attribute types are not supported in search
					if ((attrType == 19)
							|| (attrType == 18)
							|| (attrType == 25)) {
						returnValue = false;
					}
				} else {
					int index = criteriaName.indexOf('.');
					if (index != -1) {
						String attrGroupName = criteriaName.substring(0, index);
						String attrName = criteriaName.substring(index + 1);

						DKAttrGroupDefICM attrGroupDef = dsDefICM
								.retrieveAttrGroup(attrGroupName);
						// get the attributes in this attribute group
						DKSequentialCollection attrs = (DKSequentialCollection) attrGroupDef
								.listAttrs();
						dkIterator iter = attrs.createIterator();
						while (iter.more()) {
							DKAttrDefICM attr = (DKAttrDefICM) iter.next();
							if (attrName.equals(attr.getName())) {
								Logger.logInfo(this, methodName, request,
										"     - " + attr.getName() + ":  "
												+ CMUtil.getDisplayName(attr,
														includeAttrGroupInAttrDisplayName));
								attrType = attr.getType();
								Logger.logDebug(this, methodName, request,
										"attribute type = " + attrType);

								// these attribute types are not supported in
								// search
								switch (attrType) {
								case 18:
								case 19:
								case 25:
									returnValue = false;
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception during the checks makes the result false.
			Logger.logError(this, methodName, request, e);
			returnValue = false;
		}

		Logger.logExit(this, methodName, request);

		return returnValue;
	}

	private Object getAttributeValue(short attrType, String criteriaValue) {
		Object dataObj = null;

		// Null or empty input yields null for every type; callers rely on this to clear or skip
		// the attribute.
		if (criteriaValue != null && criteriaValue.length() > 0) {
			switch (attrType) {
			case 0:
			case 1:
				dataObj = criteriaValue;
				break;

			case 3:
				// Numeric parsing throws NumberFormatException on non-numeric input, and nothing
				// here catches it.
				dataObj = Short.valueOf(criteriaValue);
				break;

			case 4:
				dataObj = Integer.valueOf(criteriaValue);
				break;

			case 5:
				dataObj = Float.valueOf(criteriaValue);
				break;

			case 6:
				dataObj = new BigDecimal(criteriaValue);
				break;
			case 7:
				dataObj = DKDate.valueOf(criteriaValue);
				break;

			case 8:
				dataObj = DKTime.valueOf(criteriaValue);
				break;

			case 9:
				// Values containing a colon must be in the form yyyy-[m]m-[d]d hh:mm:ss[.f...]
				// that Timestamp.valueOf requires; others go to DKTimestamp.valueOf.
				if (criteriaValue.indexOf(':') != -1) {
					dataObj = new DKTimestamp(Timestamp
							.valueOf(criteriaValue));
				} else {
					dataObj = DKTimestamp.valueOf(criteriaValue);
				}

				break;

			case 10:
				dataObj = Double.valueOf(criteriaValue);
				break;

			case 11:
				// getBytes encodes with the platform default charset.
				dataObj = criteriaValue.getBytes();
				break;

			case 13:
				dataObj = Integer.valueOf(criteriaValue);
				break;

			// Type 1024 always yields null.
			case 1024:
				break;

			default:
				dataObj = criteriaValue;
			}
		}
		return dataObj;
	}

	/**
	 * This method converts the criteria value and returns the attribute
	 * criteria value in the correct format
	 * 
	 * @param request
	 * @param criteriaValue
	 * @param attrType
	 * @return Object value of the criteria attribute
	 * @throws Exception
	 */
	private Object setCriteriaValue(HttpServletRequest request,
			String criteriaValue, short attrType) throws Exception {

		SimpleDateFormat dfClient = null;
		SimpleDateFormat dfRepo = null;

		switch (attrType) {
		case 7:
			dfClient = (SimpleDateFormat) getDateFormats().getDateFormat();
			dfRepo = (SimpleDateFormat) WCDateFormat.getDefaultDateFormats(
					request).getDateFormat();
			break;
		case 8:
			dfClient = (SimpleDateFormat) getDateFormats().getTimeFormat();
			dfRepo = (SimpleDateFormat) WCDateFormat.getDefaultDateFormats(
					request).getTimeFormat();
			break;
		case 9:
			dfClient = (SimpleDateFormat) getDateFormats()
					.getTimestampFormat();
			dfRepo = (SimpleDateFormat) WCDateFormat.getDefaultDateFormats(
					request).getTimestampFormat();
			break;
		case 18:
		case 19:
		case 25:
			// no formatting needed
			break;
		default:
			dfClient = null;
			break;
		}

		// get data attribute value
		Date tempDate;
		// Types 7, 8 and 9 arrive as ISO strings and are reformatted into the repository's default
		// date, time or timestamp format before getAttributeValue parses them. getDateFormats must
		// be set for these types.
		if (dfClient != null && criteriaValue != null
				&& criteriaValue.trim().length() > 0) {
			if ((attrType == 7)
					|| (attrType == 8))
				tempDate = DateUtil.parseISODate(criteriaValue, false);
			else
				tempDate = DateUtil.parseISODate(criteriaValue, request);
			criteriaValue = dfRepo.format(tempDate);
		}

		// create an object of concrete class
		Object dataObj = getAttributeValue(attrType, criteriaValue);

		return dataObj;
	}

	/**
	 * This method searches entityName in the passed-in "subEntities"
	 * collection, and return selectedSubEntity
	 * 
	 * @param subEntities
	 *            dkCollection of DKComponentTypeDefICM
	 * @param childCompName
	 *            selected child component type name
	 * @return selectedSubEntity The selected child component in
	 *         DKComponentTypeDefICM
	 * @throws DKUsageError
	 */
	private DKComponentTypeDefICM getSubEntity(dkCollection subEntities,
			String childCompName) throws DKUsageError {

		DKComponentTypeDefICM selectedSubEntity = null;

		dkIterator entityIterator = subEntities.createIterator();
		while (entityIterator.more()) {
			selectedSubEntity = (DKComponentTypeDefICM) entityIterator.next();
			if (selectedSubEntity.getName().equalsIgnoreCase(childCompName)) {
				break;
			}
		}
		return selectedSubEntity;
	}

	/**
	 * Set item root level attributes, acl-code, and child-components with
	 * canonical name attributes based on the search criterias values.
	 * 
	 * @param request
	 * @param compTypeDef
	 * @param criteriasJsonArray
	 * @param childCompValuesJsonArray
	 * @param ds
	 * @param ddo
	 * @param aclName
	 * @throws Exception
	 */
	public void setItemAttributesFromCriterias(HttpServletRequest request,
			DKComponentTypeDefICM compTypeDef, JSONArray criteriasJsonArray,
			JSONArray childCompValuesJsonArray, DKDatastoreICM ds, DKDDO ddo,
			String aclName)
			throws Exception {
		// Root attributes and the ACL are set before the child components are rebuilt.
		String methodName = "setItemAttributesFromCriterias";
		Logger.logEntry(this, methodName, request);

		// set single attributes
		setSingleItemAttributesFromCriterias(request, compTypeDef,
				criteriasJsonArray, ds, ddo, aclName);
		// set child attributes
		setChildComponentAtributesFromCriterias(request, compTypeDef,
				childCompValuesJsonArray, ds, ddo);
	}

	/**
	 * Set single item root level attributes, acl-code, based on the search
	 * criterias values.
	 * 
	 * @param request
	 * @param compTypeDef
	 * @param criteriasJsonArray
	 * @param ds
	 * @param ddo
	 * @param aclName
	 * @throws Exception
	 */
	protected void setSingleItemAttributesFromCriterias(
			HttpServletRequest request, DKComponentTypeDefICM compTypeDef,
			JSONArray criteriasJsonArray, DKDatastoreICM ds, DKDDO ddo,
			String aclName)
			throws Exception {
		String methodName = "setSingleItemAttributesFromCriterias";
		Logger.logEntry(this, methodName, request);

		JSONObject criteria = null;

		Logger.logDebug(this, methodName, request,
				"criteriasJsonArray.length()" + criteriasJsonArray.size());

		// loop through and set the attributes for the item
		Logger.logDebug(this, methodName, request,
				"adding the attribute values for the newly created item");

		// set the aclName, if passed into this method
		if (aclName != null) {
			// The ACL goes into SYSROOTATTRS.ACLCODE before any attribute values; a null aclName
			// leaves it unchanged.
			Logger.logDebug(this, methodName, request,
					"about to set aclName (" + aclName + ") on ddo: ");
			short propertyID = ddo
					.propertyId("SYSROOTATTRS.ACLCODE");
			ddo.setProperty(propertyID, aclName);
		}

		for (int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray
				.size(); iCriteriaCounter++) {
			criteria = (JSONObject) criteriasJsonArray.get(iCriteriaCounter);
			String criteriaName = criteria.get("name").toString();
			String criteriaValue = CMUtil.getCriteriaValue(criteria);

			Logger.logDebug(this, methodName, request, "update Item: "
					+ "attrName=" + criteriaName + " attrValue=" + criteriaValue);

			short attrType = 0;
			Object dataObj = null;

			// determine the type of attribute being handled.
			dkAttrDef attrDef = compTypeDef.getAttr(criteriaName);

			if (attrDef != null) {
				// System attributes and regular attributes could be identified
				attrType = attrDef.getType();

				Logger.logDebug(this, methodName, request,
						"attribute type = " + attrType);

				// prepare data object based on attribute type
				dataObj = setCriteriaValue(request, criteriaValue, attrType);
				short dataId = ddo.dataId(criteriaName);
				// A null value is written only when the DDO already holds a value. An empty
				// criterion therefore clears an existing value but leaves an unset one untouched.
				if (dataObj != null || ddo.getData(dataId) != null)
					ddo.setData(dataId, dataObj);
			}

			else {
				// Names not defined on the component type are read as "group.attr" and resolved
				// through the attribute group definitions.
				int index = criteriaName.indexOf('.');
				if (index != -1) {
					String attrGroupName = criteriaName.substring(0, index);
					Logger.logInfo(this, methodName, request, "     - "
							+ attrGroupName);

					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds
							.datastoreDef();
					DKAttrGroupDefICM attrGroupDef = dsDefICM
							.retrieveAttrGroup(attrGroupName);
					// get the attributes in this attribute group
					DKSequentialCollection attrs = (DKSequentialCollection) attrGroupDef
							.listAttrs();
					dkIterator iter = attrs.createIterator();
					while (iter.more()) {
						DKAttrDefICM attr = (DKAttrDefICM) iter.next();
						Logger.logInfo(this, methodName, request, "     - "
								+ attr.getName() + ":  "
								+ CMUtil.getDisplayName(attr,
										includeAttrGroupInAttrDisplayName));
						// set the attribute value only for the searched
						// attribute
						if (attr.getName().equals(criteriaName.substring(index + 1))) {
							attrType = attr.getType();
							Logger.logDebug(this, methodName, request,
									"attribute type = " + attrType);
							// prepare data object based on attribut type
							dataObj = setCriteriaValue(request, criteriaValue,
									attrType);
							short dataId = ddo.dataId(criteriaName);
							if (dataObj != null || ddo.getData(dataId) != null)
								ddo.setData(dataId, dataObj);
						}
					}
				}
			}
		}
	}

	/**
	 * Set child component attributes in a single item with canonical name based
	 * on the child component search criterias values.
	 * 
	 * @param request
	 * @param compTypeDef
	 * @param childCompValuesJsonArray
	 * @param ds
	 * @param ddo
	 * @throws Exception
	 */
	private void setChildComponentAtributesFromCriterias(
			HttpServletRequest request, DKComponentTypeDefICM compTypeDef,
			JSONArray childCompValuesJsonArray,
			DKDatastoreICM ds,
			DKDDO ddo)
			throws Exception {
		String methodName = "setChildComponentAtributesFromCriterias";
		Logger.logEntry(this, methodName, request);

		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();

		dkCollection subEntities = compTypeDef.listSubEntities(111);

		JSONObject criteria = null;

		Logger.logDebug(this, methodName, request, "There are  - "
				+ childCompValuesJsonArray.size() + " child components");
		for (int iChildCompCounter = 0; iChildCompCounter < childCompValuesJsonArray
				.size(); iChildCompCounter++) {

			JSONObject childComponent = (JSONObject) childCompValuesJsonArray
					.get(iChildCompCounter);

			String childCompName = childComponent.get("name").toString();
			JSONArray childCompCriteriasJsonArray = (JSONArray) childComponent
					.get("values");

			Logger.logDebug(this, methodName, request, "There are  - "
					+ childCompCriteriasJsonArray.size() + " instances for - "
					+ childCompName);

			// Get the child component type definition
			DKComponentTypeDefICM selectedSubEntity = getSubEntity(subEntities,
					childCompName);

			DKDDO childItem = null;

			JSONObject childJSON = null;
			boolean allValuesAreNull = true;
			// prepare child item collection
			DKChildCollection children = new DKChildCollection();
			for (int iRowCounter = 0; iRowCounter < childCompCriteriasJsonArray
					.size(); iRowCounter++) {

				childJSON = (JSONObject) childCompCriteriasJsonArray
						.get(iRowCounter);

				allValuesAreNull = true;
				// Each row becomes a new child DDO created under the parent type and child
				// component name.
				childItem = ds.createChildDDO(compTypeDef.getName(),
						childCompName);

				JSONArray valuesJsonArray = (JSONArray) childJSON.get("values");

				for (int valueIndex = 0; valueIndex < valuesJsonArray.size(); valueIndex++) {
					criteria = (JSONObject) valuesJsonArray.get(valueIndex);
					String criteriaName = criteria.get("name").toString();

					// Criterion names carry the child component name as a prefix: for child Addr,
					// "Addr.Street" becomes "Street".
					criteriaName = criteriaName.substring(childCompName
							.length() + 1);
					String criteriaValue = CMUtil.getCriteriaValue(criteria);
					criteriaValue = criteriaValue.trim();

					Logger.logDebug(this, methodName, request, "ADD Item: "
							+ "attrName=" + criteriaName + " attrValue="
							+ criteriaValue + " attrValueLength="
							+ criteriaValue.length());

					if (criteriaValue != null && criteriaValue.length() > 0) {
						allValuesAreNull = false;

						dkAttrDef attrDef = selectedSubEntity
								.getAttr(criteriaName);
						Logger.logDebug(this, methodName, request,
								"attrDef =" + attrDef);

						short attrType = 0;

						Object dataObj = null;

						if (attrDef != null) {
							attrType = attrDef.getType();

							Logger.logDebug(this, methodName, request,
									"child attribute type = " + attrType);
							// prepare data object based on attribute type
							dataObj = setCriteriaValue(request, criteriaValue
									.trim(), attrType);

							// child attributes are in the "ATTR" category
							short childDataId = childItem.dataId("ATTR",
									criteriaName);

							if (dataObj != null
									|| childItem.getData(childDataId) != null)
								childItem.setData(childDataId, dataObj);
						}

						else {
							// check in the attribute groups

							int index = criteriaName.indexOf('.');
							if (index != -1) {
								String attrGroupName = criteriaName.substring(0,
										index);
								Logger.logInfo(this, methodName, request, "     - "
										+ attrGroupName);

								DKAttrGroupDefICM attrGroupDef = dsDefICM
										.retrieveAttrGroup(attrGroupName);
								// get the attributes in this attribute group
								DKSequentialCollection attrs = (DKSequentialCollection) attrGroupDef
										.listAttrs();
								dkIterator iter = attrs.createIterator();
								while (iter.more()) {
									DKAttrDefICM attr = (DKAttrDefICM) iter
											.next();
									Logger.logInfo(this, methodName, request,
											"     - "
													+ attr.getName()
													+ ":  "
													+ CMUtil.getDisplayName(attr,
															includeAttrGroupInAttrDisplayName));
									// set the attribute value only for the
									// searched attribute
									if (attr.getName().equals(criteriaName.substring(index + 1))) {

										attrType = attr.getType();
										Logger.logDebug(this, methodName,
												request, "attribute type = "
														+ attrType);
										// prepare data object based on attribut
										// type
										dataObj = setCriteriaValue(request,
												criteriaValue, attrType);
										short childDataId = childItem.dataId(
												"ATTR", criteriaName);

										if (dataObj != null
												|| childItem.getData(childDataId) != null)
											childItem.setData(childDataId,
													dataObj);
									}
								}
							}
						}
					}
				}
				// if all values are blank then don't add the childitem to the
				// collection
				if (!allValuesAreNull) {
					children.addElement(childItem);
				}
			}
			// The CHILD data is replaced with the rebuilt collection for each listed component, so
			// existing children not present in the request are not kept.
			ddo.setData(ddo.dataId("CHILD", childCompName), children);
		}
	}

	/**
	 * Update the child components based on the collection of attribute criteria
	 * sent in by the client.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected void updateChildComponents(JSONArray childCompValuesJsonArray,
			HttpServletRequest request, boolean reIndex, CMItem updatedItem,
			DKRetrieveOptionsICM dkRetrieveOptions) throws Exception {

		String methodName = "updateChildComponents";
		Logger.logEntry(this, methodName, request);

		// get a handle on our connection object
		CMConnection connection = getConnection(request);

		CMEntity entity = connection.getEntity(updatedItem.getEntityName());

		CMEntity[] subEntities = entity.getSubEntities();

		JSONObject criteria = null;

		Logger.logDebug(this, methodName, request,
				"childCompValuesJsonArray: " + childCompValuesJsonArray);
		if (childCompValuesJsonArray != null) {
			Logger.logDebug(this, methodName, request,
					"There are  - " + childCompValuesJsonArray.size()
							+ " child components");

			for (int iChildCompCounter = 0; iChildCompCounter < childCompValuesJsonArray
					.size(); iChildCompCounter++) {
				JSONObject childComponent = (JSONObject) childCompValuesJsonArray
						.get(iChildCompCounter);
				String childCompName = childComponent.get("name").toString();
				JSONArray childCompCriteriasJsonArray = (JSONArray) childComponent
						.get("values");

				Logger.logDebug(this, methodName, request, "There are  - "
						+ childCompCriteriasJsonArray.size()
						+ " instances for - " + childCompName);

				CMEntity selectedSubEntity = getSubEntity(subEntities,
						childCompName);

				CMAttributeDef[] attributes = selectedSubEntity.getAttributes();

				ArrayList<CMItem> childComponentInstances = null;

				if (attributes != null && attributes.length > 0) {
					childComponentInstances = new ArrayList<CMItem>();

					CMItem childItem = null;

					JSONObject childJSON = null;

					for (int iRowCounter = 0; iRowCounter < childCompCriteriasJsonArray
							.size(); iRowCounter++) {
						boolean allValuesAreNull = true;

						childJSON = (JSONObject) childCompCriteriasJsonArray
								.get(iRowCounter);

						// Each row becomes a CMItem carrying the parent's server name and type,
						// with the child component name as entity.
						childItem = new CMItem(request, connection);

						childItem.setServerName(updatedItem.getServerName());
						childItem.setServerType(updatedItem.getServerType());

						// Set entity name using the child component name
						childItem.setEntityName(childCompName);

						JSONArray valuesJsonArray = (JSONArray) childJSON
								.get("values");
						for (int valueIndex = 0; valueIndex < valuesJsonArray
								.size(); valueIndex++) {
							criteria = (JSONObject) valuesJsonArray
									.get(valueIndex);
							String criteriaName = criteria.get("name")
									.toString();
							criteriaName = criteriaName.substring(childCompName
									.length() + 1);

							String dataType = criteria.get("dataType")
									.toString();
							String criteriaValue = CMUtil.getCriteriaValue(criteria);
							criteriaValue = criteriaValue.trim();

							// Handle special case on reference
							if (dataType.equals("xs:reference")) {
								if (criteriaValue != null
										&& criteriaValue.length() > 0) {
									allValuesAreNull = false;
									// Get the referenced item and populate the
									// array
									CMItem refItem = connection
											.retrieveItem(criteriaValue,
													request, dkRetrieveOptions);
									CMItem[] refitems = new CMItem[1];
									refitems[0] = refItem;
									childItem.addAttr(criteriaName, refitems,
											getSubAttribute(attributes,
													criteriaName).getType());
								}
							} else {
								Logger.logDebug(this, methodName, request,
										"update Item: " + "attrName="
												+ criteriaName + " attrValue="
												+ criteriaValue
												+ " attrValueLength="
												+ criteriaValue.length());

								// Perform addAttr only if the criteria value is
								// not null or empty.
								if ((criteriaValue != null && criteriaValue
										.length() > 0)) {
									allValuesAreNull = false;
									// Add the new criteria to the child item
									CMAttributeDef subAttribute = getSubAttribute(
											attributes, criteriaName);
									childItem.addAttr(criteriaName,
											criteriaValue, subAttribute
													.getType());
								}
							}
						}
						// if all values are blank then don't add the childitem
						// to the collection
						if (!allValuesAreNull) {
							childComponentInstances.add(childItem);
						}
					}
				}

				if (childComponentInstances.size() > 0) {
					// Prepare child item collection
					CMItem[] collection = new CMItem[childComponentInstances
							.size()];

					// Loop through and add the items in the list
					for (int sibling = 0; sibling < collection.length; sibling++) {
						collection[sibling] = childComponentInstances
								.get(sibling);
					}

					// Add to the parent Item.
					if (collection.length > 0) {
						// With reIndex, the children are added under the CHILD data id of the
						// parent DDO; otherwise they replace the attribute's item list.
						if (reIndex) {
							DKDDO ddoItem = updatedItem.getDDO();
							short id = ddoItem.dataId(
									"CHILD",
									childCompName);
							updatedItem.addAttr(childCompName, collection, id);
						} else {
							updatedItem.setAttrItems(childCompName, collection);
						}
					}
				} else {
					// there was no data given for the child component,
					// must remove children components (if there are any)
					if (!reIndex) {
						// remove the children from the item
						CMItem[] subitems = updatedItem
								.getAttrItems(childCompName);
						// With no non-blank rows and reIndex false, every existing child of this
						// component is removed. With reIndex true, existing children are left as
						// they are.
						for (int k = 0; k < subitems.length; k++)
							updatedItem.removeAttrItem(childCompName,
									subitems[k]);
					}
				}
			}
		}

	}

	/**
	 * This method searches entityName in the passed-in "subEntities"
	 * collection, and return selectedSubEntity
	 * 
	 * @param subEntities
	 * @param childCompName
	 * @return selectedSubEntity
	 */
	private CMEntity getSubEntity(CMEntity[] subEntities, String childCompName) {

		CMEntity selectedSubEntity = null;

		// Names match without regard to case; null when no sub-entity has the name.
		for (int i = 0; i < subEntities.length; i++) {
			if (subEntities[i].getName().equalsIgnoreCase(childCompName)) {
				selectedSubEntity = subEntities[i];
				break;
			}
		}
		return selectedSubEntity;
	}

	/**
	 * This method searches criteriaName in the passed-in "attributes" array,
	 * and return a selectedSubAttribute
	 * 
	 * @param attributes
	 * @param criteriaName
	 * @return selectedSubAttribute
	 */
	private CMAttributeDef getSubAttribute(CMAttributeDef[] attributes,
			String criteriaName) {

		CMAttributeDef selectedSubAttribute = null;

		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].getName().equalsIgnoreCase(criteriaName)) {
				selectedSubAttribute = attributes[i];
				break;
			}
		}
		return selectedSubAttribute;
	}

	/**
	 * Set input data stream to the DKLob object
	 * 
	 * @param _xdoObj
	 * @param data
	 * @param length
	 * @param bNewPart
	 *            the flag, which indicates if to create new part or update
	 *            existing part
	 * @throws Exception
	 */
	private void setDataStream(DKLobICM _xdoObj, InputStream data, long length,
			boolean bNewPart)
			throws Exception {

		// A null LOB is ignored without error.
		if (_xdoObj != null) {
			DKNVPair[] dknv = new DKNVPair[2];
			dknv[0] = new DKNVPair("STREAM", data);
			dknv[1] = new DKNVPair("LENGTH", new Long(
					length));

			// New parts take the stream through an add location, existing parts through an update
			// location; both pass the stream with its length.
			if (bNewPart) {
				// set only stream and length
				_xdoObj.setAddLocation(dknv);
			} else {
				// set only stream and length
				_xdoObj.setUpdateLocation(dknv);
			}
		}
	}

	/**
	 * This method inserts document content into the CM
	 * 
	 * @param request
	 *            the request including parameters
	 * @param ddo
	 *            the document data to be updated
	 * @param ds
	 *            current data store
	 * @param itemTypeDef
	 *            the item type of the document
	 * @param form
	 *            the form holding the uploaded file
	 * @param newDocument
	 *            flag indicates whether the document is new
	 * @param createNewVersion
	 *            flag indicates whether or not to create a new version
	 * @return InputStream A reference to the part content input stream
	 * @throws Exception
	 */
	public InputStream setContent(HttpServletRequest request, DKDDO ddo,
			DKDatastoreICM ds, DKItemTypeDefICM itemTypeDef, ActionForm form,
			boolean newDocument, boolean createNewVersion) throws Exception {

		String methodName = "setContent";
		Logger.logEntry(this, methodName, request);

		InputStream is = null;

		// "redactioncontent" identifies redacted content to be stored
		ViewoneUtil.RedactionContentInfo redactionContentInfo = null;
		String redactionContentStr = request.getParameter("redactioncontent");
		File contentTempFile = null;

		try {
			// Redacted content is copied to a temp file first. Its MIME type can then stand in for
			// a missing mimetype parameter, and its length is known exactly.
			if (redactionContentStr != null) {

				/* Obtain the content through the redaction key */
				redactionContentInfo = ViewoneUtil.retrieveRedactionContent(request,
						redactionContentStr);

				contentTempFile = CMEditServiceUtil.retrieveRedactionContentToTempFile(redactionContentInfo.getInputStream());
			}

			//get the mime type for this content
			String partMimeType = request.getParameter("mimetype");

			if (redactionContentInfo != null && partMimeType == null) {
				partMimeType = redactionContentInfo.getMimeType();
			}

			Logger.logDebug(this, methodName, request, "request mime type = "
					+ (partMimeType != null ? partMimeType : ""));

			// determine the correct mime type to use. Use the one that is specified and if no
			// match is found use the mime type based on the file suffix. If still no match found use 'application/octet-stream'
			DKMimeTypeDefICM mimeTypeDef = getCMMimeTypeDef(request, partMimeType);

			// the resolved mime type to use; the file suffix of redacted content is based on it.
			partMimeType = mimeTypeDef.getMimeType();

			Logger.logDebug(this, methodName, request, "resolved mime type = "
					+ partMimeType);

			FormFile ff = null;
			// The uploaded form file is ignored when redacted content is present.
			if ( contentTempFile == null && form != null ) {
				ff = getFormFile(form);
			}

			/*
			 * get the file name to use for the uploaded content
			 * for redacted content the file suffix of the resolved mime type is applied
			 */
			String partFileName = null;

			String partFilePath = request
					.getParameter("parm_part_filename");

			// For redacted content, the path from parm_part_filename is kept and only the suffix
			// is replaced or appended. For example, "scan.tif" with an extension of pdf or ".pdf"
			// becomes "scan.pdf".
			if ( redactionContentInfo != null && partFilePath != null) {
				// add the file suffix for this content type
				if (partMimeType != null) {
					String ext = MimeTypeUtil.getExtFromMimeType(partMimeType);
					if (ext != null && ext.length() > 0) {
						int index = partFilePath.lastIndexOf("."); // Search for
																	// the file
																	// extension
																	// in file
																	// name
						if (index != -1)
							partFileName = partFilePath.substring(0, index)
									+ (ext.startsWith(".") ? ext : "." + ext);
						else
							partFileName = partFilePath
									+ (ext.startsWith(".") ? ext : "." + ext);
					}
				}
				else {
					partFileName = partFilePath;
				}

			} else {
				// All other content takes its name through Util.getFileNameFromPath.
				partFileName = Util.getFileNameFromPath(request, partFilePath);
			}
			Logger.logDebug(this, methodName, request, "file name = "
					+ (partFileName != null ? partFileName : ""));

			// get the content length for this part
			long contentLen = 0;

			// get a stream for the content
			if (contentTempFile != null) {
				// Stream sources are tried in order: the redaction temp file, the
				// contentSourceInputStream request attribute, the uploaded form file, then the raw
				// request body.
				contentLen = contentTempFile.length();
				is = new FileInputStream(contentTempFile);
			} else {

				// check for an inputStream set in a previous step
				is = (InputStream) request
						.getAttribute("contentSourceInputStream");
				if (is != null) {
					Logger
							.logDebug(
									this,
									methodName,
									request,
									"Getting the content input stream from the request attribute contentSourceInputStream");

					// The size attribute is a Double; when it is missing, the length stays 0.
					Double sourceSize = (Double) request
							.getAttribute("contentSourceInputStreamSize");
					// in case the sourceSize can't be obtained
					if (sourceSize != null)
						contentLen = sourceSize.longValue();
				} else if (ff != null) {
					is = ff.getInputStream();
					contentLen = ff.getFileSize();
				} else {
					// content from the request body
					is = request.getInputStream();

					// getContentLength returns -1 when the request does not state a length.
					contentLen = request.getContentLength();
				}
			}

			// setting flag, which indicates new part addition
			// to be used for compound document only
			boolean newPart = false;

			// Classification 2 stores the content as a part in DKParts. Classification 1 stores it
			// in the DDO itself when that is a DKLobICM. Other classifications store nothing.
			if (itemTypeDef.getClassification() == 2) {
				DKParts partColl = null;

				short data_id = ddo.dataId("ATTR",
						"DKParts");
				// A data id of 0 means the DDO has no DKParts attribute yet, so one is added with
				// its type property before the collection is set.
				if (data_id == 0) {

					// create a new attribute data property for DKParts
					data_id = ddo.addData("ATTR",
							"DKParts");
					ddo.addDataProperty(data_id, "type",
							new Short((short) 1073));

					partColl = new DKParts();
					ddo.setData(data_id, partColl);
				} else {
					Object dataObj = ddo.getData(data_id);
					partColl = (DKParts) dataObj;

					// part collection can be empty, just need to add another
					// entry
					if (partColl == null) {
						partColl = new DKParts();
						ddo.setData(data_id, partColl);
					}
				}

				// determine if this content should be stored under a specific
				// content part type (something other than ICMBASE)
				String partType = "ICMBASE"; // use ICMBASE, if not provided
				String requestedPartType = request
						.getParameter("parm_part_type");

				Logger
						.logDebug(this, methodName, request,
								"requested part type = " + requestedPartType);

				// get the content part for the part type that is associated
				// with this mime type
				DKItemTypeRelationDefICM partTypeDef = CMUtil.getContentPart(
						itemTypeDef, mimeTypeDef.getMimeTypeFlag(),
						requestedPartType);
				// When no content part matches the MIME type and parm_part_type, the part type
				// stays ICMBASE.
				if (partTypeDef != null)
					partType = partTypeDef.getTargetItemTypeName();

				DKLobICM contentXdo = null;

				// get the content xdo for this part.
				// 1. if one exists in the parts collection for that part
				// type then store the content in that part.
				// 2. else if one exists in the parts collection with type
				// ICMBASE, ICMBASETEXT, ICMBASECS or ICMBASETEXTCS (in that
				// order) then store the content in that part.
				// 3. else if a non-ICM part with semantic type 128 exists then
				// store the content in that part.
				// 4. else use the first part.
				// 5. otherwise create a new part of type partType
				if (partColl.cardinality() > 0) {
					// keep tabs of parts we see
					DKLobICM expectedPart = null;
					DKLobICM firstPart = null;
					DKLobICM icmbasePart = null;
					DKLobICM icmbasetextPart = null;
					DKLobICM icmbasecsPart = null;
					DKLobICM icmbasetextcsPart = null;
					DKLobICM firstCustomBasePart = null;

					DKSequentialIterator seqIterator = (DKSequentialIterator) partColl
							.createIterator();
					while (seqIterator.more()) {
						DKLobICM partXdo = (DKLobICM) seqIterator.next();
						String objectType = partXdo.getObjectType();
						if (firstPart == null)
							firstPart = partXdo;

						// check if this is the specified part type
						if (objectType.equalsIgnoreCase(partType)) {
							expectedPart = partXdo;
						}

						// check if we have the base item type
						if (objectType
								.equalsIgnoreCase("ICMBASE"))
							icmbasePart = partXdo;
						else if (objectType
								.equalsIgnoreCase("ICMBASETEXT"))
							icmbasetextPart = partXdo;
						else if (objectType
								.equalsIgnoreCase("ICMBASECS"))
							icmbasecsPart = partXdo;
						else if (objectType
								.equalsIgnoreCase("ICMBASETEXTCS"))
							icmbasetextcsPart = partXdo;
						else {
							// keep track of the first custom base item type for
							// possible use below, but only if we haven't yet
							// found one
							if (objectType.startsWith("ICM") == false
									&& firstCustomBasePart == null) {

								// find out if it's a base type
								Integer semanticType = null;
								short propID = partXdo
										.propertyId("semantic-type");
								if (propID != 0) {
									Object obj = partXdo.getProperty(propID);
									semanticType = (Integer) obj;
								}
								if (semanticType != null
										&& semanticType.intValue() == 128)
									firstCustomBasePart = partXdo;
							}
						}
					}

					// if we got an expected part type use it, otherwise use
					// fall back order
					if (expectedPart != null)
						contentXdo = expectedPart;
					else if (icmbasePart != null)
						contentXdo = icmbasePart;
					else if (icmbasetextPart != null)
						contentXdo = icmbasetextPart;
					else if (icmbasecsPart != null)
						contentXdo = icmbasecsPart;
					else if (icmbasetextcsPart != null)
						contentXdo = icmbasetextcsPart;
					else if (firstCustomBasePart != null)
						contentXdo = firstCustomBasePart;
					else if (firstPart != null)
						contentXdo = firstPart;
				}

				if (contentXdo == null) {
					// This is reached only with an empty collection, since any existing part is
					// picked above, so the new part always gets part number 1.
					contentXdo = (DKLobICM) ds.createDDO(partType,
							128);
					// set part number to next available number
					contentXdo.setPartNumber(partColl.cardinality() + 1);

					// add contentXdo into DKParts
					partColl.addElement(contentXdo);
					newPart = true;

				}
				Logger.logDebug(this, methodName, request, "actual part type = "
						+ contentXdo.getObjectType());
				Logger.logDebug(this, methodName, request,
						"number of parts = " + partColl.cardinality());

				// request for the part type
				if (partMimeType != null) {
					contentXdo.setMimeType(partMimeType);
				}

				if (partFileName != null) {
					contentXdo.setOrgFileName(partFileName);
				}

				// apply the new version setting only for existing parts
				if (!newPart && createNewVersion) {
					// A new version is requested only for an existing part, since a new part has
					// no earlier version.
					contentXdo.setNewVersion(true);
				}

				// Set the data stream to the proper part (add of update)
				setDataStream(contentXdo, is, contentLen, newPart);

				Logger.logDebug(this, methodName, request,
						"parts cardinality is = " + partColl.cardinality());

			} // compound document

			else if (itemTypeDef.getClassification() == 1) {
				// content for a document that is not a compound document
				if (ddo instanceof DKLobICM) {

					setDataStream((DKLobICM) ddo, is, contentLen, newDocument);

					// apply the mime type for this content if specified
					if (partMimeType != null)
						((DKLobICM) ddo).setMimeType(partMimeType);

					if (partFileName != null)
						((DKLobICM) ddo).setOrgFileName(partFileName);

				}
			}
		} catch (Exception e) {
			// the stream opened on the temp file is not handed to the caller when storing fails
			if (contentTempFile != null && is != null) {
				is.close();
			}
			throw e;
		} finally {
			// The temp file is deleted whether or not storing succeeded.
			if ( contentTempFile != null ) {
				contentTempFile.delete();
			}
		}

		Logger.logExit(this, methodName, request);

		// The returned stream is not closed here; the caller must close it.
		return is;
	}

	/**
	 * Sets the content of the document from the given stream, MIME type and file name; where one
	 * is not given it is taken from the request (see CMEditServiceUtil.setContent).
	 * 
	 * @return InputStream A reference to the part content input stream
	 * @throws Exception
	 */
	public InputStream setContent(HttpServletRequest request, DKDDO ddo,
			DKDatastoreICM ds, DKItemTypeDefICM itemTypeDef, com.ibm.ecm.jaxrs.action.ActionForm form,
			boolean newDocument, boolean createNewVersion, String partMimeType,
			String partFileName, InputStream contentStream, long contentLen) throws Exception {
		return CMEditServiceUtil.setContent(request, ddo, ds, itemTypeDef, form, newDocument,
				createNewVersion, partMimeType, partFileName, contentStream, contentLen);
	}

	/**
	 * Keeps a content stream on the request for setContent (attribute contentSourceInputStream).
	 */
	protected void storeContentSourceInputStream(HttpServletRequest request, InputStream inputStream) {
		request.setAttribute("contentSourceInputStream", inputStream);
	}

	/**
	 * Sets the value of a data item of the DDO.
	 */
	protected void setDDOData(DKDDO ddo, short dataId, Object value) throws DKUsageError {
		ddo.setData(dataId, value);
	}

	/**
	 * Stores the changes of the DDO in the datastore with the given options.
	 */
	protected void updateDatastoreObject(DKDatastoreICM ds, DKDDO ddo, int options) throws Exception {
		ds.updateObject(ddo, options);
	}

	/**
	 * Stores the annotations that the viewer sent along with the content (numdata and data01...,
	 * see convertViewOneAnnotations) in the annotation part of the item: the first ICMANNOTATION
	 * part is replaced, as a new version when createNewVersion is set, or a new one is added. The
	 * caller saves the item. Nothing is done when the request carries no annotations or the item
	 * has no parts.
	 */
	protected void addDaejaAnnotations(HttpServletRequest request, CMConnection connection,
			DKDDO ddo, boolean createNewVersion) throws Exception {
		String methodName = "addDaejaAnnotations";
		short dataId = ddo.dataId("ATTR", "DKParts");
		if (request.getParameter("numdata") == null || dataId == 0) {
			return;
		}
		Logger.logEntry(this, methodName, request);

		DKDatastoreICM ds = connection.getDatastore();
		String annotationPositionString = request.getParameter("annotation_position");
		int annotationPosition = annotationPositionString == null ? 1400
				: getAnnotationPosition(request, ds, annotationPositionString);
		CMAnnotationsMediator annotationsMediator = new CMAnnotationsMediator(request, getResources(request), request.getLocale());
		convertViewOneAnnotations(request, annotationsMediator, annotationPosition);
		CMObject annotation = annotationsMediator.getAnnotation();

		DKParts partColl = (DKParts) ddo.getData(dataId);
		DKLobICM annotationXdo = null;
		DKSequentialIterator seqIterator = (DKSequentialIterator) partColl.createIterator();
		while (annotationXdo == null && seqIterator.more()) {
			DKLobICM partXdo = (DKLobICM) seqIterator.next();
			if (partXdo.getObjectType().equalsIgnoreCase("ICMANNOTATION"))
				annotationXdo = partXdo;
		}
		if (annotationXdo == null) {
			annotationXdo = (DKLobICM) ds.createDDO("ICMANNOTATION", 13);
			annotationXdo.setPartNumber(partColl.cardinality() + 1);
			annotationXdo.setAffiliatedType(8);
			partColl.addElement(annotationXdo);
		} else {
			annotationXdo.setContentChanged(true);
			annotationXdo.setNewVersion(createNewVersion);
		}
		annotationXdo.setContent(annotation.getByteArrayData());
		annotationXdo.setMimeType(annotation.getMimeType());
		Logger.logDebug(this, methodName, request, "annotation part set, number of parts = " + partColl.cardinality());

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Returns the annotation position that the viewer sent (annotation_position), with the high
	 * byte masked out for the CM API versions that do not keep it.
	 */
	protected int getAnnotationPosition(HttpServletRequest request, DKDatastoreICM dsICM, String annotationPositionString) {
		String methodName = "getAnnotationPosition";
		int annotationPosition = Integer.parseInt(annotationPositionString);

		String apiVersion = dsICM.getAPIVersion();
		Logger.logDebug(this, methodName, request, "CM API Version: " + apiVersion);
		if (apiVersion.startsWith("8.3") && apiVersion.compareTo("8.3.0.950") < 0){
			annotationPosition = annotationPosition & 0x00FFFFFF;
		} else if (apiVersion.startsWith("8.4.0")){
			annotationPosition = annotationPosition & 0x00FFFFFF;
		} else if (apiVersion.startsWith("8.4.1") && apiVersion.compareTo("8.4.1.100") < 0){
			annotationPosition = annotationPosition & 0x00FFFFFF;
		}
		Logger.logDebug(this, methodName, request, "adjusted annotation position: " + annotationPosition);
		return annotationPosition;
	}

	/**
	 * Converts the ViewONE annotations that the viewer sent in the request (numdata and data01,
	 * data02...) into the annotation of the mediator: as ViewONE JSON when the repository has that
	 * MIME type, otherwise as MODCAP.
	 */
	protected void convertViewOneAnnotations(HttpServletRequest request, CMAnnotationsMediator annotationsMediator, int annotationPosition) throws Exception {
		String methodName = "convertViewOneAnnotations";
		StringBuilder sb = new StringBuilder();
		int numdata = new Integer(request.getParameter("numdata"));
		String s;

		for (int i=1; i<=numdata; ++i)
		{
			s = request.getParameter((i < 10 ? "data0" : "data") + i);
			sb.append(s);
		}

		if( isViewoneAnnotationJsonMimetypeAvailable( request ) ){
			Logger.logInfo(this, methodName, request, "Save as ViewONE JSON");
			JSONObject annotationSet = CMBViewOneAnnotationUtil.getInboundAnnotationJSON( request );
			annotationsMediator.saveAsViewOneJSON( annotationSet.toString().getBytes("UTF-8"), annotationPosition );
		}else{
			Logger.logInfo(this, methodName, request, "Save as MODCAP");
			annotationsMediator.fromViewOneObject(sb.toString().getBytes("UTF-8"), annotationPosition);
		}
	}

	private boolean isViewoneAnnotationJsonMimetypeAvailable( HttpServletRequest request ) throws DKException, Exception {

		String mimeType = "application/vnd.ibm.v1json";
		DKMimeTypeDefICM mimeTypeDef = null;		
		DKDatastoreICM ds = this.getDataStore( request );
		DKMimeTypeMgmtICM mimeTypeMgmt = com.ibm.ecm.util.cm.CMUtil.getMimeTypeMgmt( ds );
		if( mimeType != null && mimeType.length() > 0 ){
			mimeTypeDef = mimeTypeMgmt.retrieveMimeType( mimeType.toLowerCase() );
		}		
		return mimeTypeDef != null;

	}

	/**
	 * This method inserts the ICM error in the searchResultsMediator
	 * @param request the request including parameters
	 * @param methodName the name of the method where this method is called
	 * @param de Exception caught for ex:DKException
	 * @param itemTypeDescription description of the item type
	 * @param contentType content type like 'Folder' or 'Document'
	 * @param searchResultsMediator 
	 * @param itemTypeName name of the item type
	 * @param itemTypeId id of the item type
	 */
	protected void handleCMItemError(HttpServletRequest request, String methodName, DKException de, 
			String itemTypeDescription, String contentType,CMSearchResultsMediator searchResultsMediator,
			String itemTypeName, String itemTypeId){

		Logger.logError(this, methodName, request, de);

		// the default error message
		String errorMsg = "error.exception.general";
		Object[] errObjects = new Object[3];
		Logger.logError(this, methodName, request,"The specific errorId = "+de.getErrorId());

		// Error ids select a message key, and errorCode refines id 3601. Unlisted ids get the
		// general message with the exception text, except CMInvalidItemTypeException, which gets
		// error.class.notfound with no arguments.
		switch (de.getErrorId()) {
		
		
		case 3601:
			// the specific err msg for de.errorCode()
			if (de.errorCode() == 7097) {
				errorMsg = "additem.error.document.nocontentpart";
				errObjects[0] = itemTypeDescription;
				errObjects[1] = itemTypeName;
				errObjects[2] = itemTypeId;
			} else if (de.errorCode() == 7089) 
			{
				if (contentType != null && contentType.equalsIgnoreCase("Folder")) {
					errorMsg = "additem.error.folder.longattribute";
					errObjects[0] = itemTypeDescription;
					errObjects[1] = itemTypeName;
					errObjects[2] = itemTypeId;
				} else {
					errorMsg = "additem.error.document.longattribute";
					errObjects[0] = itemTypeDescription;
					errObjects[1] = itemTypeName;
					errObjects[2] = itemTypeId;
				}
			} else if (de.errorCode() == 7382) {
				errorMsg = "changeClass.error.nonHierarchicalParentFolder";
				errObjects[0] = itemTypeDescription;
				errObjects[1] = itemTypeName;
				errObjects[2] = itemTypeId;
			} else if (de.errorCode() == 7383) {
				if (contentType != null && contentType.equalsIgnoreCase("Folder")) {
					errorMsg = "additem.error.folder.parentFolder";
				} else {
					errorMsg = "additem.error.document.parentFolder";
				}
				errObjects[0] = itemTypeDescription;
				errObjects[1] = itemTypeName;
				errObjects[2] = itemTypeId;
			} else if (de.errorCode() == 7388) {
				if (contentType != null && contentType.equalsIgnoreCase("Folder")) {
					errorMsg = "additem.error.folder.uniqueName";
				} else {
					errorMsg = "additem.error.document.uniqueName";
				}
				// The unique-name message receives only the item type description.
				errObjects[0] = itemTypeDescription;
			} else {
				if (contentType != null && contentType.equalsIgnoreCase("Folder")) {
					errorMsg = "additem.error.folder.uniqueattribute";
					errObjects[0] = itemTypeDescription;
					errObjects[1] = itemTypeName;
					errObjects[2] = itemTypeId;
				} else {
					errorMsg = "additem.error.document.uniqueattribute";
					errObjects[0] = itemTypeDescription;
					errObjects[1] = itemTypeName;
					errObjects[2] = itemTypeId;
				}
			}
			break;
		case 3616:
			errorMsg = "additem.error.foreignkeymissing.explanation";
			errObjects[0] = itemTypeDescription;
			errObjects[1] = itemTypeName;
			errObjects[2] = itemTypeId;
			break;
		case 3624:
			errorMsg = "additem.error.folder.lockbyother";
			errObjects[0] = itemTypeDescription;
			errObjects[1] = itemTypeName;
			errObjects[2] = itemTypeId;
			break;
		case 5160:
		case 5161:
		case 5162:
		case 5163:
		case 5164:
		case 5165:
		case 5410:
			errorMsg = "error.rmserver.exception.explanation";
			errObjects[0] = de.getMessage();
			break;
			
		case 5218: 
			errorMsg = "additem.error.requiredattributemissing";
			errObjects[0] = itemTypeDescription;
			errObjects[1] = itemTypeName;
			errObjects[2] = itemTypeId;
			break;
		case 5247:
			errorMsg = "error.cardinality";
			errObjects[0] = de.getMessage();
			break;
		default:
			if( de instanceof CMInvalidItemTypeException ) {
				errorMsg = "error.class.notfound";
			}
			else {
				errorMsg = "error.exception.general";
				errObjects[0] = de.getMessage();
			}
		}
		searchResultsMediator.addError(errorMsg, errObjects);

	}

	/**
	 * Convert a list of DDO's into CMItem objects and populate the first level
	 * attributes (including their attributes).
	 * 
	 * @param request
	 * @param connection
	 * @param ddoList
	 * @param retrieveChildren
	 *            true if the children should also be retrieved
	 * 
	 * @return List<CMItem> list of CMItems converted from the list of DDO's
	 * @throws Exception
	 */
	protected List<CMItem> convertToListOfCMItems(HttpServletRequest request,
			CMConnection connection, List<DKDDO> ddoList,
			boolean retrieveChildren)
			throws Exception {
		String methodName = "convertToListOfCMItems";
		int listSize = ddoList.size();
		// create our return object (ArrayList to store our list of CMItems)
		List<CMItem> items = new ArrayList<CMItem>(listSize);
		if (listSize != 0) {

			// All DDOs go into one collection, so their attributes, ACL name, checkout details and
			// parts list come back in a single retrieveObjects call rather than one call per item.
			try {
				// collect the DDOs to retrieve them together
				dkCollection collection = new DKSequentialCollection();
				for (DKDDO ddo : ddoList) {
					collection.addElement(ddo);
				}

				// now retrieve the properties we need on the CMItem
				DKRetrieveOptionsICM options = DKRetrieveOptionsICM
						.createInstance(connection.getDatastore());
				options.baseAttributes(true);
				options.basePropertyAclName(true);
				options.resourceContent(false);
				options.basePropertyCheckedOutDetails(true);
				options.partsList(true);
				options.partsAttributes(true);
				if (CMBaseUtil.apiAndServerVersionAtOrNewer(connection
						.getDatastore(), 8, 4, 2, 2)) {
					options.behaviorPartsAttributesCoreOnly(true);
				}
				if (retrieveChildren) {
					options.childListOneLevel(true);
				}
				DKNVPair[] pairs = options.dkNVPair();
				connection.getDatastore().retrieveObjects(collection, pairs);

				for (DKDDO ddo : ddoList) {
					// don't find just load attributes since that is why we
					// called retrieveObjects above
					CMItem item = new CMItem(request, connection, ddo, null,
							true, false, true);
					item.getItemType();

					items.add(item);
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed. The caller gets the items converted so far,
				// possibly an empty list, and no exception.
				Logger.logError(this, methodName, request, e);
			}
		}
		return items;
	}

	/**
	 * A static class that can be used as the return value of runQuery(). This
	 * class returns extra information that is needed by callers of runQuery()
	 * but can't be calculated from the parameters provided.
	 */
	protected static class QueryOutput {
		/**
		 * position is the offset of the next chunk of search results, assuming
		 * that itemsToSkip < maxResults This can be used as the itemsToSkip
		 * param for the next call to runQuery()
		 */
		public int position;

		/** true if the maximum number of results has been reached */
		public boolean maxResultsReached;

		/**
		 * true if chunk of search results possibly exists beyond itemsToRetrieve
		 */
		public boolean hasMore;

		/** the number of search results */
		public int count;

		/** the converted CMItems */
		public List<CMItem> items;
	}

	/**
	 * Run a query and convert the results to a List of CMItem objects with all
	 * required attributes loaded.
	 * 
	 * @param itemsToSkip
	 *            the number of items to skip
	 * @param itemsToRetrieve
	 *            the number of items to retrieve
	 * @param retrieveChildren
	 *            true if children should also be retrieved
	 * 
	 * @return QueryOutput the CMItems for the search results
	 * 
	 * @throws Exception
	 */
	protected QueryOutput runQuery(HttpServletRequest request,
			CMConnection connection, String queryString, int itemsToSkip,
			int itemsToRetrieve, boolean retrieveLatestVersion,
			boolean useMaxResults, boolean retrieveChildren) throws Exception {
		String methodName = "runQuery";

		CMQueryService query = new CMQueryService(request, connection);

		// latest version?
		DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM
				.createInstance(connection.getDatastore());
		retrieveOptions.functionVersionLatest(retrieveLatestVersion);

		// max results?
		DKNVPair[] options = null;

		// Both option arrays end with an End pair. MAX_RESULTS is passed as a string, and only
		// when useMaxResults is set.
		if (useMaxResults) {
			options = new DKNVPair[3];
			options[0] = new DKNVPair("MAX_RESULTS", String
					.valueOf(maxResults));
			options[1] = new DKNVPair("RETRIEVE_OPTION",
					retrieveOptions);
			options[2] = new DKNVPair("End", null);
		} else {
			options = new DKNVPair[2];
			options[0] = new DKNVPair("RETRIEVE_OPTION",
					retrieveOptions);
			options[1] = new DKNVPair("End", null);
		}

		// execute the query
		dkResultSetCursor cursor = query.execute(queryString, options);

		return loadCursor(request, connection, itemsToSkip, itemsToRetrieve,
				cursor, retrieveChildren);
	}

	/**
	 * Runs a query and sort the results by the <code>orderBy</code> if the
	 * <code>orderBy</code> property isn't in sort order supported by Content
	 * Manager.
	 */
	protected QueryOutput runSortAfterQuery(HttpServletRequest request,
			CMConnection connection, String queryString, int itemsToSkip,
			int itemsToRetrieve, boolean retrieveLatestVersion,
			boolean retrieveChildren, boolean sortAscending, String orderBy)
			throws Exception {
		String methodName = "runSortAfterQuery";

		CMQueryService query = new CMQueryService(request, connection);

		DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM
				.createInstance(connection.getDatastore());
		retrieveOptions.functionVersionLatest(retrieveLatestVersion);
		// need the base attributes to do sorting
		retrieveOptions.baseAttributes(true);

		String nameAttr = CMBaseUtil.getNameAttribute();

		// system attributes and other non-persisted attributes can not be used
		// by the search filter for property attributes
		CMSearchConstants.SystemAttribute sa = null;
		boolean sortByEntityName = false;
		boolean sortByPropertyIsName = false;
		String sortByAttr = null;
		short sortAttrType = 0;

		// Both "name" and "{NAME}" select the display-name sort. If a name attribute is
		// configured, items sort by that attribute; otherwise they sort by the item name through
		// sortByEntityName.
		if (orderBy.equals("name") || orderBy.equals("{NAME}")) {
			/*
			 * the sort by option was "name" which is the "display name" which
			 * is:
			 * 
			 * 1) if mapped attribute on item type, then sort by that attribute
			 * value
			 * 
			 * 2) if no attribute mapped, then sort by entity name
			 */
			sortByPropertyIsName = true;

			if (nameAttr != null && !nameAttr.isEmpty()) {
				sortByAttr = nameAttr;
			} else {
				/*
				 * if the display name attribute is not mapped in the property
				 * then use the entity name which is the item type name
				 */
				sortByEntityName = true;
			}
		} else {
			/*
			 * if the sort by property wasn't the "display name" then sort by
			 * the given property
			 */
			sortByAttr = orderBy;
		}

		DKProjectionListICM propList = null;
		if (sortByAttr != null) {

			// finish by adding all the property filters and then setting them
			// back into retrieve options
			String[] properties = null;
			try {
				// valueOf throws for any name that is not a SystemAttribute constant. The catch
				// block then treats the name as a regular attribute and reads its type from the
				// datastore definition.
				sa = CMSearchConstants.SystemAttribute.valueOf(sortByAttr);
				// this attribute is a system attribute
				properties = new String[2];
				// ICM$NAME is always projected along with the system attributes, whether the sort
				// key is a system attribute, ICM$NAME itself or another attribute.
				properties[0] = "DK_ICM_SYSTEM_ATTRS";
				properties[1] = "ICM$NAME";
				sortAttrType = sa.getCMDataType();
			} catch (Exception e) {
				/* check the attribute type */
				DKDatastoreDefICM dsDef = (DKDatastoreDefICM) connection
						.getDatastore().datastoreDef();
				DKAttrDefICM attrDef = dsDef
						.retrieveAttr(sortByAttr);

				sortAttrType = attrDef.getType();
				if (sortByAttr.equals("ICM$NAME")) {
					properties = new String[2];
					properties[0] = "DK_ICM_SYSTEM_ATTRS";
					properties[1] = sortByAttr;
				} else {
					properties = new String[3];
					properties[0] = "DK_ICM_SYSTEM_ATTRS";
					properties[1] = "ICM$NAME";
					properties[2] = sortByAttr;
				}
			}

			propList = DKProjectionListICM.createInstance(connection
					.getDatastore());
			// The projection narrows the first retrieve to the values needed for sorting. The page
			// is retrieved again in full further down, which is why baseAttributes is restored
			// there only when a projection was applied.
			propList.addProjection("*", properties);

			retrieveOptions.attributeFilters(propList);
		}

		DKNVPair[] options = new DKNVPair[3];
		// MAX_RESULTS is always applied here. The whole result set up to maxResults is fetched and
		// sorted in memory before the requested page is cut out, so this limit bounds that work.
		options[0] = new DKNVPair("MAX_RESULTS", String
				.valueOf(maxResults));
		options[1] = new DKNVPair("RETRIEVE_OPTION",
				retrieveOptions);
		options[2] = new DKNVPair("End", null);

		DKResults results = query.evaluate(queryString, options);

		QueryOutput out = new QueryOutput();
		List<CMItem> items = new ArrayList<CMItem>(results.cardinality());
		if (results != null && results.cardinality() != 0) {
			dkIterator iterator = results.createIterator();
			while (iterator.more()) {
				// This first pass builds CMItems from the projected DDOs only to sort them; only
				// the returned page is loaded fully afterwards.
				CMItem item = new CMItem(request, connection, (DKDDO) iterator
						.next(), null, true, false, false);
				item.getItemType();
				items.add(item);
			}
		}

		// now sort the results
		if (items.isEmpty()) {
			out.items = items;
		} else {
			int numFound = items.size();
			// When itemsToSkip is at or past the number of results, nothing is sorted or
			// re-retrieved. The output then keeps its defaults: items null, count 0, position 0,
			// hasMore and maxResultsReached false.
			if (itemsToSkip >= numFound) {
				// weird edge case for really large skip values (or small result
				// counts)
			} else {
				sortCMItemsByProperty(request, items, sortByEntityName, sa,
						sortByAttr, sortAttrType, sortByPropertyIsName,
						sortAscending);

				/* Snip off the number of items requested */
				out.hasMore = numFound > itemsToSkip + itemsToRetrieve;
				// Example: with 250 results, itemsToSkip 200 and itemsToRetrieve 100, remainder is
				// 50, count 50, position 250 and hasMore false. With itemsToRetrieve 30 it gives
				// count 30, position 230 and hasMore true, since 250 > 230.
				int remainder = numFound - itemsToSkip;
				out.count = itemsToRetrieve < remainder ? itemsToRetrieve
						: remainder;
				out.position = itemsToSkip + out.count;
				// subList is a view backed by items, so the replacement loop below writes through
				// it into items. maxResultsReached compares the end of this page with maxResults.
				out.items = items.subList(itemsToSkip, out.position);
				out.maxResultsReached = out.position >= maxResults;

				// collect the DDOs of the returned chunk
				dkCollection collection = new DKSequentialCollection();
				for (CMItem item : out.items) {
					collection.addElement(item.getDDO());
				}

				// now retrieve the properties we need on the CMItem
				retrieveOptions = DKRetrieveOptionsICM
						.createInstance(connection.getDatastore());
				// restore the base attributes if they were filtered
				if (propList != null) {
					retrieveOptions.baseAttributes(true);
				}
				retrieveOptions.basePropertyAclName(true);
				retrieveOptions.resourceContent(false);
				retrieveOptions.basePropertyCheckedOutDetails(true);
				retrieveOptions.partsList(true);
				retrieveOptions.partsAttributes(true);

				if (CMBaseUtil.apiAndServerVersionAtOrNewer(connection
						.getDatastore(), 8, 4, 2, 2)) {
					retrieveOptions.behaviorPartsAttributesCoreOnly(true);
				}
				if (retrieveChildren) {
					retrieveOptions.childListOneLevel(true);
				}

				connection.getDatastore().retrieveObjects(collection,
						retrieveOptions.dkNVPair());
				for (int item = 0; item < out.items.size(); item++) {
					// Each item of the page is replaced by a new CMItem built from the now fully
					// retrieved DDO. The replacements carry no cached compare value from the sort.
					out.items.set(item, new CMItem(request, connection, out.items
							.get(item).getDDO(), null, true, false, true));
				}
			}
		}
		return out;
	}

	/**
	 * Takes a DKCursor and creates and converts the returned DDOs to a
	 * java.util.List of CMItems with the required attributes loaded.
	 * 
	 * @param request
	 * @param connection
	 * @param itemsToSkip
	 *            the number of items to ignore on return from the query
	 * @param itemsToRetrieve
	 *            the number of items the client wants back in this particular
	 *            call
	 * @param cursor
	 *            the dkCursor object
	 * @param retrieveChildren
	 * 
	 * @return
	 * @throws DKException
	 * @throws Exception
	 */
	protected QueryOutput loadCursor(HttpServletRequest request,
			CMConnection connection, int itemsToSkip, int itemsToRetrieve,
			dkResultSetCursor cursor, boolean retrieveChildren)
			throws DKException, Exception {
		String methodName = "loadCursor";
		QueryOutput out = new QueryOutput();

		// Starting values
		int skipped = 0; // number of items that have been skipped
		DKDDO ddo = null; // current DDO from cursor

		// An itemsToRetrieve of zero or less sets no page limit, and only maxResults stops the
		// loop. hasMore becomes true only when one row beyond the page has actually been fetched.
		List<DKDDO> searchResults = new ArrayList<DKDDO>(itemsToRetrieve);

		try {
		while ((ddo = cursor.fetchNext()) != null) {
			// skip value specified by caller
			if (skipped < itemsToSkip) {
				skipped++;
			} else {

				// we have all the items that the caller said they wanted, so
				// break
				if (itemsToRetrieve > 0 && out.count >= itemsToRetrieve) {
					// there is at least 1 more result left
					out.hasMore = true;
					break;
				}

				// add the ddo to our list of results
				searchResults.add(ddo);

				// keep track of how many we have stored so far
				out.count++;

				// check if we've hit the global maximum
				if (skipped + out.count >= maxResults) {
					// Example: with maxResults 500 and itemsToSkip 450, the loop stops after the
					// 50th kept row. It sets maxResultsReached true and hasMore false even if the
					// cursor holds more rows.
					out.hasMore = false;
					out.maxResultsReached = true;
					break;
				}
			}
		}

		} finally {
			// close the cursor
			cursor.close();
			cursor.destroy();
		}

		Logger.logDebug(this, methodName, request, "Skipped " + skipped
				+ " rows, returned " + out.count + " items");

		// The cursor is closed before conversion; the kept DDOs are loaded by the batch retrieve
		// in convertToListOfCMItems.
		out.items = convertToListOfCMItems(request, connection, searchResults,
				retrieveChildren);

		// position is the absolute offset of the next page, e.g. 200 skipped plus 50 returned
		// gives 250. Callers pass it back as itemsToSkip.
		out.position = out.count + skipped;
		return out;
	}

	/**
	 * Get the unique item types of the CMItems passed to us.
	 * 
	 * @param request
	 * @param results
	 *            results returned from a custom search
	 * @param dsDefICM
	 *            current data store definition
	 * 
	 * @return Collection of unique item type DKComponentTypeDefICM from the
	 *         CMItems passed into this method.
	 */
	protected Collection<DKComponentTypeDefICM> getUniqueItemTypes(
			HttpServletRequest request, List<CMItem> results,
			DKDatastoreDefICM dsDefICM)
			throws DKException, Exception {
		Set<DKComponentTypeDefICM> entities = new HashSet<DKComponentTypeDefICM>();
		for (CMItem cmItem : results) {
			String fromListItemTypeName = cmItem.getEntityName();
			Logger.logDebug(this, "getUniqueItemTypes", request,
					"resultList entity: " + fromListItemTypeName);
			// One retrieveEntity call is made per result item; the set drops repeated entries.
			DKComponentTypeDefICM key = (DKComponentTypeDefICM) dsDefICM
					.retrieveEntity(fromListItemTypeName);
			entities.add(key);
		}
		return entities;
	}

	/**
	 * Retrieve current privileges
	 * 
	 * @param request
	 * @param connection
	 *            CM connection
	 * @param repoConfig
	 *            repository config
	 * @return Hashtable<String, String> returns the current privileges
	 */
	public static Hashtable<String, String> getPrivilegesTable(
			HttpServletRequest request, CMConnection connection,
			RepositoryConfig repoConfig) {
		// Returns null rather than a table when there is no live connection.
		if (connection == null || !connection.isConnected())
			return null;
		DKDatastoreICM dataStore = connection.getDatastore();

		Hashtable<String, String> results = null;

		try {
			// The cache key is the config object id, else the repositoryId parameter, else
			// serverName, else the empty string.
			String repositoryId = null;
			if (repoConfig != null)
				repositoryId = repoConfig.getObjectId();
			else {
				repositoryId = request.getParameter("repositoryId");
				if (repositoryId == null || repositoryId.isEmpty()) {
					repositoryId = request.getParameter("serverName");
					if (repositoryId == null)
						repositoryId = "";
				}
			}

			HttpSession session = request.getSession(true);

			// Get the list of privileges per repository
			@SuppressWarnings("unchecked")
			Hashtable<String, Hashtable<String, String>> aclConnectionList = (Hashtable<String, Hashtable<String, String>>) session
					.getAttribute("cm_servers_permissions");

			// get results from the list using the repository as the key
			if (aclConnectionList == null
					|| !aclConnectionList.containsKey(repositoryId)) {

				// Privileges are computed once per repository key and session and cached under
				// cm_servers_permissions. Later calls return the cached table without asking the
				// server again.
				results = getPriv(request, dataStore, repoConfig);

				// save to the list
				if (aclConnectionList == null)
					aclConnectionList = new Hashtable<String, Hashtable<String, String>>();
				aclConnectionList.put(repositoryId, results);
				session
						.setAttribute("cm_servers_permissions", aclConnectionList);
			} else
				results = aclConnectionList.get(repositoryId);
		} catch (Exception e) {
			// ignore all exceptions
			results = new Hashtable<String, String>();
			// When computing fails, the listed privileges are all reported as false. This fallback
			// is not cached, so the next call tries again.
			results.put(PRIV_ADD_ITEM, "false");
			results.put(PRIV_ADD_CONTENT, "false");
			results.put(PRIV_SEARCH_TEMPLATE, "false");
			results.put(PRIV_ADD_SEARCH, "false");
			results.put(PRIV_ADD_UNIFIED_SEARCH, "false");
			results.put(PRIV_ADD_TEAMSPACE, "false");
			results.put(PRIV_ADD_TEAMSPACE_TEMPLATE, "false");
			results.put(PRIV_FOLDERING, "false");
			results.put(PRIV_ENTRY_TEMPLATE, "false");
			results.put(PRIV_ADD_ENTRY_TEMPLATE, "false");
		}
		return results;
	}

	/**
	 * Retrieve current privileges
	 * 
	 * @param request
	 * @param connection
	 *            CM connection
	 * @param response
	 * @param repoConfig
	 * @return Hashtable<String, String> returns the current privileges
	 * @throws Exception
	 */
	protected Hashtable<String, String> getPriv(HttpServletRequest request,
			CMConnection connection, HttpServletResponse response,
			RepositoryConfig repoConfig)
			throws Exception {

		String methodName = "getPriv";

		if (connection == null || !connection.isConnected())
			return null;

		Hashtable<String, String> results = new Hashtable<String, String>();

		try {
			// Only runtime exceptions are turned into the all-false table; checked exceptions from
			// the lookup reach the caller.
			results = getPriv(request, connection.getDatastore(),
					repoConfig);
		} catch (RuntimeException e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e.getMessage());
			// ignore all exceptions
			results.put(PRIV_ADD_ITEM, "false");
			results.put(PRIV_ADD_CONTENT, "false");
			results.put(PRIV_SEARCH_TEMPLATE, "false");
			results.put(PRIV_ADD_SEARCH, "false");
			results.put(PRIV_ADD_UNIFIED_SEARCH, "false");
			results.put(PRIV_ADD_TEAMSPACE, "false");
			results.put(PRIV_ADD_TEAMSPACE_TEMPLATE, "false");
			results.put(PRIV_FOLDERING, "false");
			results.put(PRIV_ENTRY_TEMPLATE, "false");
			results.put(PRIV_ADD_ENTRY_TEMPLATE, "false");
		}
		return results;
	}

	protected static DKCommonPrivilege getCommonPrivilege(
			HttpServletRequest request, DKDDO privDDO, DKDatastoreICM dsICM)
			throws Exception {
		String methodName = "getCommonPrivilege";

		DKCommonPrivilege commonPrivilege = null;

		dkDatastoreExt dsExt = (dkDatastoreExt) dsICM
				.getExtension("DATASTORE_EXTENSION");
		// A null privDDO gives null; runtime failures of the privilege lookup are logged and also
		// give null.
		if (privDDO != null) {
			try {
				commonPrivilege = dsExt.getCommonItemPrivilege(privDDO);
			} catch (RuntimeException e) {
				// ignore all exceptions
				Logger.logError(CMBaseAction.class, methodName, request, e);
			}
		}
		return commonPrivilege;
	}

	/**
	 * @return including
	 *         <code>setSearchTemplateSupported, privAddSearch, privAddTeamspace, privAddTeamspaceTemplate, privFoldering, setEntryTemplateSupported and privAddEntryTemplate</code>
	 * @throws Exception
	 * @throws DKUsageError
	 * @throws DKDatastoreAccessError
	 */
	private static Hashtable<String, String> getPriv(
			HttpServletRequest request, DKDatastoreICM dataStore,
			RepositoryConfig repoConfig) throws DKException,
			Exception, DKUsageError, DKDatastoreAccessError {
		String methodName = "getPriv";

		// if no repo config was specified, then get the repository config
		// from the request parameters
		if (repoConfig == null) {

			// Without a config, the repository is looked up from repositoryId, then serverName. If
			// both are missing, repoConfig stays null; teamspaces are then treated as disabled and
			// no configured root folder is checked.
			String serverName = request.getParameter("repositoryId");
			if (serverName == null || serverName.isEmpty()) {
				serverName = request.getParameter("serverName");
			}

			if (serverName != null && !serverName.isEmpty()) {
				repoConfig = GlobalConfigHelper.getConfigInterface(request)
						.getRepositoryConfigUsingIdOrServerName(request,
								serverName);
			}
		}

		Hashtable<String, String> results = new Hashtable<String, String>();

		dkDatastoreExt dsExt = (dkDatastoreExt) dataStore
				.getExtension("DATASTORE_EXTENSION");
		DKCommonPrivilege _priv = dsExt.getCommonPrivilege();

		// BOOLEAN VALUES

		// teamspace privileges are only checked if teamspaces are enabled
		boolean teamspaceEnabled = false;
		if (repoConfig != null)
			teamspaceEnabled = repoConfig.isTeamspacesEnabled();

		boolean privAddItem = CMBaseUtil.checkAuthorization(_priv,
				28);
		boolean privAddLink = CMBaseUtil.checkAuthorization(_priv,
				80);

		// privAddContent always ends up equal to privAddItem; it is set again after the
		// users-and-groups check.
		boolean privAddContent = privAddItem; // can add content?
		boolean privFindUsersAndGroups = false; // can find users and groups?

		// Find users and groups requires the UserACLOwner
		// general privilege.
		try {

			// get the UserACLOwner general privilege
			DKAuthorizationMgmtICM authMgmt = CMUtil
					.getAuthorizationMgmt(dataStore);
			DKPrivilegeICM userAclOwnerPriv = (DKPrivilegeICM) authMgmt
					.retrievePrivilege("UserACLOwner");
			if (userAclOwnerPriv != null) {

				// now list the privileges that this user has
				dkCollection privileges = authMgmt
						.listGeneralPrivileges();
				if (privileges.cardinality() > 0) {
					dkIterator iterator = privileges.createIterator();
					while (iterator.more()) {
						Integer privilegeId = (Integer) iterator.next();

						if (privilegeId.intValue() == userAclOwnerPriv.getID()) {
							privFindUsersAndGroups = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore all exceptions
			Logger.logError(CMBaseAction.class, methodName, request, e);
		}

		// content can be added only if items can be added
		if (privAddItem) {
			privAddContent = true;
		} else {
			privAddContent = false;
		}

		// get all the DDOs for item types to get authorization later
		DKSequentialCollection ddoColl = new DKSequentialCollection();

		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore
				.datastoreDef();

		// Search Template privilege
		boolean searchAddOnInstalled = false;
		DKComponentTypeDefICM searchItemType = null;
		DKDDO searchItemTypePrivDDO = null;
		try {
			searchItemType = (DKComponentTypeDefICM) dsDefICM
					.retrieveEntity("ICMSearch");
			if (searchItemType != null) {
				// The search add-on counts as installed only when ICMSearch exists and defines
				// clbShowInTree. Only then is its privilege DDO queued for the batch check.
				searchAddOnInstalled = searchItemType
						.getAttr("clbShowInTree") != null;
				if (searchAddOnInstalled) {
					searchItemTypePrivDDO = CMBaseUtil
							.getDDO4ICMItemTypePrivilege(searchItemType);
					ddoColl.addElement(searchItemTypePrivDDO);
				}
			}
		} catch (Exception e) {
			// ignore all exceptions
		}
		results.put(PRIV_SEARCH_TEMPLATE, searchAddOnInstalled + "");

		// Entry Template privilege
		boolean entryTemplateAddOnInstalled = false;
		DKComponentTypeDefICM entryTemplateItemType = null;
		DKDDO entryTemplateItemTypePrivDDO = null;
		try {
			entryTemplateItemType = (DKComponentTypeDefICM) dsDefICM
					.retrieveEntity("ICMEntryTemplate");
			if (entryTemplateItemType != null) {
				// The entry template add-on counts as installed only when ICMEntryTemplate defines
				// clbETClassId.
				entryTemplateAddOnInstalled = entryTemplateItemType
						.getAttr("clbETClassId") != null;
				if (entryTemplateAddOnInstalled) {
					entryTemplateItemTypePrivDDO = CMBaseUtil
							.getDDO4ICMItemTypePrivilege(entryTemplateItemType);
					ddoColl.addElement(entryTemplateItemTypePrivDDO);
				}
			}
		} catch (Exception e) {
			// ignore all exceptions
		}
		results.put(PRIV_ENTRY_TEMPLATE, entryTemplateAddOnInstalled + "");

		// Teamspace and Teamspace template privilege
		DKComponentTypeDefICM teamspaceItemType = null;
		DKDDO teamspaceItemTypePrivDDO = null;
		DKComponentTypeDefICM teamspaceTemplateItemType = null;
		DKDDO teamspaceTemplateItemTypePrivDDO = null;
		// Teamspace item types are looked up only when the user holds both general privileges
		// checked above and teamspaces are enabled; otherwise both teamspace results stay false.
		if (privAddItem && privAddLink
				&& teamspaceEnabled) {

			try {
				teamspaceItemType = (DKComponentTypeDefICM) dsDefICM
						.retrieveEntity("ICMTeamspace");
				if (teamspaceItemType != null) {
					teamspaceItemTypePrivDDO = CMBaseUtil
							.getDDO4ICMItemTypePrivilege(teamspaceItemType);
					ddoColl.addElement(teamspaceItemTypePrivDDO);
				}

			} catch (Exception e) {
				// ignore all exceptions
				Logger.logError(CMBaseAction.class, methodName, request, e);
			}

			try {
				teamspaceTemplateItemType = (DKComponentTypeDefICM) dsDefICM
						.retrieveEntity("ICMTeamspaceTemplate");
				if (teamspaceTemplateItemType != null) {
					teamspaceTemplateItemTypePrivDDO = CMBaseUtil
							.getDDO4ICMItemTypePrivilege(teamspaceTemplateItemType);
					ddoColl.addElement(teamspaceTemplateItemTypePrivDDO);
				}
			} catch (Exception e) {
				// ignore all exceptions
				Logger.logError(CMBaseAction.class, methodName, request, e);
			}
		}

		HashMap<DKDDO, DKCommonPrivilege> privilegeMap;
		// All queued item-type DDOs are checked in one getCommonItemPrivilege call. The map is
		// read back with the same DDO objects as keys, so a DDO that was not queued yields no
		// privilege below.
		if (ddoColl.cardinality() != 0) {

			privilegeMap = ((DKDatastoreExtICM) dataStore
					.getExtension("DATASTORE_EXTENSION"))
					.getCommonItemPrivilege(ddoColl);

		} else {
			privilegeMap = new HashMap<DKDDO, DKCommonPrivilege>();
		}

		// Put enable result in Hashtable for next usage
		// Search Add-On
		boolean canAddSearch = false;
		boolean canAddUnifiedSearch = false;
		if (searchItemType != null) {
			try {
				boolean privAddItemSearch = false;
				// check the privileges on the search item type
				if (searchAddOnInstalled && searchItemTypePrivDDO != null
						&& privilegeMap.containsKey(searchItemTypePrivDDO)) {
					DKCommonPrivilege privilege = privilegeMap
							.get(searchItemTypePrivDDO);
					privAddItemSearch = CMBaseUtil
							.checkAuthorization(
									privilege,
									28)
							&& CMBaseUtil
									.checkAuthorization(
											privilege,
											83);

				}

				// Adding searches needs the add-on, privAddItem and both checks on the ICMSearch
				// privilege. Unified search further needs the attribute clbSearchingRepositories.
				canAddSearch = searchAddOnInstalled && privAddItem
						&& privAddItemSearch;
				canAddUnifiedSearch = canAddSearch
						&& searchItemType
								.getAttr("clbSearchingRepositories") != null;
			} catch (Exception e) {
				// ignore all exceptions
			}
		}
		results.put(PRIV_ADD_SEARCH, canAddSearch + "");
		results.put(PRIV_ADD_UNIFIED_SEARCH, canAddUnifiedSearch + "");

		// Entry Template Add-On
		boolean canAddEntryTemplate = false;
		if (entryTemplateItemType != null) {
			try {
				boolean privAddItemEntryTemplate = false;
				// check the privileges on the entry template item type
				if (entryTemplateAddOnInstalled
						&& entryTemplateItemTypePrivDDO != null
						&& privilegeMap.containsKey(entryTemplateItemTypePrivDDO)) {
					DKCommonPrivilege privilege = privilegeMap
							.get(entryTemplateItemTypePrivDDO);
					privAddItemEntryTemplate = CMBaseUtil
							.checkAuthorization(
									privilege,
									28)
							&& CMBaseUtil
									.checkAuthorization(
											privilege,
											83);

				}

				canAddEntryTemplate = entryTemplateAddOnInstalled
						&& privAddItem && privAddItemEntryTemplate;
			} catch (Exception e) {
				// ignore all exceptions
			}
		}
		results.put(PRIV_ADD_ENTRY_TEMPLATE, canAddEntryTemplate + "");

		// Teamspaces Add-On
		boolean privAddTeamspace = false;
		if (teamspaceItemType != null) {
			try {
				if (teamspaceItemTypePrivDDO != null
						&& privilegeMap.containsKey(teamspaceItemTypePrivDDO)) {
					DKCommonPrivilege privilege = privilegeMap
							.get(teamspaceItemTypePrivDDO);
					boolean privAddItemTeamspace = CMBaseUtil
							.checkAuthorization(
									privilege,
									28);
					boolean privAddLinkTeamspace = CMBaseUtil
							.checkAuthorization(
									privilege,
									80);

					privAddTeamspace = privAddItemTeamspace
							&& privAddLinkTeamspace;
				}
			} catch (Exception e) {
				// ignore all exceptions
				Logger.logError(CMBaseAction.class, methodName, request, e);
			}
		}
		results.put(PRIV_ADD_TEAMSPACE, privAddTeamspace + "");

		// Teamspace template Add-On
		boolean privAddTeamspaceTemplate = false;
		if (teamspaceTemplateItemType != null) {
			try {
				if (teamspaceTemplateItemTypePrivDDO != null
						&& privilegeMap
								.containsKey(teamspaceTemplateItemTypePrivDDO)) {
					DKCommonPrivilege privilege = privilegeMap
							.get(teamspaceTemplateItemTypePrivDDO);
					boolean privAddItemTeamspaceTemplate = CMBaseUtil
							.checkAuthorization(
									privilege,
									28);
					boolean privAddLinkTeamspaceTemplate = CMBaseUtil
							.checkAuthorization(
									privilege,
									80);
					privAddTeamspaceTemplate = privAddItemTeamspaceTemplate
							&& privAddLinkTeamspaceTemplate;
				}
			} catch (Exception e) {
				// ignore all exceptions
				Logger.logError(CMBaseAction.class, methodName, request, e);
			}
		}
		results.put(PRIV_ADD_TEAMSPACE_TEMPLATE, privAddTeamspaceTemplate + "");

		Logger.logInfo(CMBaseAction.class, methodName, request,
				"library server version: " + dataStore.getLSVersion());

		// foldering privilege: the root folder must be retrievable to
		// enable the folder tree
		boolean privFoldering = false;
		try {
			// If the configuration property rootFolderId is specified for a
			// server, then we make sure we can access this folder; otherwise
			// the server root folder is used if the server version supports it.
			String rootFolderId = null;
			if (repoConfig != null)
				rootFolderId = repoConfig.getRootFolderId();

			DKDDO ddoItem = null;
			if (rootFolderId != null && rootFolderId.length() > 0) {
				// in case the user does not have access we need to catch the
				// exception
				try {
					ddoItem = dataStore.createDDOFromPID(rootFolderId);
				} catch (Exception e) {
					// ignore all exceptions
					Logger
							.logDebug(
									CMBaseAction.class,
									methodName,
									request,
									"Attempting to retrieve root folder "
											+ rootFolderId
											+ " for user failed, assuming no root folder privilege: "
											+ e.getMessage());
				}
			} else { // no rootFolderId was specified in the configuration
				// attempt to get the root folder for the server
				try {
					Boolean supportsRootFoldering = CMBaseUtil
							.serverVersionAtOrNewer(dataStore, 8, 4, 3, 0);
					if (supportsRootFoldering)
						ddoItem = dataStore.getRootFolder();
				} catch (DKException de) {
					if (de.getErrorId() == 7255) {
						// ignore this error as it just means that there is no
						// root folder configured on the server
					} else {
						// ignore all other exceptions
						Logger.logError(CMBaseAction.class, methodName, request,
								de);
					}
				}
			}

			if (ddoItem != null) {
				try {
					DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM
							.createInstance(dataStore);
					// Items that are not found do not throw here. The outcome is read from
					// last_operation instead, and privFoldering is true only for a RETRIEVE that
					// reports SUCCESS.
					retrieveOptions.behaviorIgnoreNoneFoundError(true);
					retrieveOptions.baseAttributes(true);

					ddoItem.retrieve(retrieveOptions.dkNVPair());

					DKNVPair opr = (DKNVPair) ddoItem
							.getPropertyByName("last_operation");

					privFoldering = opr.getName().equals(
							"RETRIEVE")
							&& opr.getValue().equals(
									"SUCCESS");
				} catch (Exception e) {
					// ignore all exceptions
					Logger
							.logDebug(
									CMBaseAction.class,
									methodName,
									request,
									"Attempting to retrieve root folder "
											+ rootFolderId
											+ " for user failed, assuming no root folder privilege: "
											+ e.getMessage());
				}
			}
		} catch (Exception e) {
			Logger.logError(CMBaseAction.class, methodName, request, e);
		}

		// Put enable result in Hashtable for next usage
		// Content Add privilege
		results.put(PRIV_ADD_ITEM, privAddItem + "");
		results.put(PRIV_ADD_CONTENT, privAddContent + "");
		results.put(PRIV_FOLDERING, privFoldering + "");
		results.put(PRIV_FIND_USERS_AND_GROUPS, privFindUsersAndGroups + "");

		return results;
	}

	/**
	 * Returns the value used to compare the item when sorting. The value is
	 * computed once and cached on the item.
	 * 
	 * @param item
	 * @param sortByEntityName
	 * @param sa
	 * @param property
	 * @param propertyIsName
	 * @return the compare value, or null if none
	 */
	private Object getCompareValue(CMItem item, boolean sortByEntityName,
			CMSearchConstants.SystemAttribute sa, String property,
			boolean propertyIsName) {
		Object value = null;
		// The compare value is computed once and cached on the item, whatever sort arguments are
		// passed. A second sort of the same item by another property would reuse the first value.
		if (item.isCompareValueSet()) {
			value = item.getCompareValue();
		} else {
			if (sortByEntityName) {
				try {
					value = item.getName();
				} catch (Exception e) {
					// ignore
				}
			} else {
				String entityName = item.getEntityName();

				/*
				 * if we are sorting by the name attribute for the entity
				 * ICMSearch or Entry Template then use the attribute ICM$NAME
				 */
				if (propertyIsName
						&& (entityName.equals("ICMSearch") || entityName
								.equals("ICMEntryTemplate"))) {
					try {
						value = item.getAttrValue("ICM$NAME");
					} catch (Exception e) {
						// ignore
					}
				} else if (sa != null) {
					// if we are sorting by a system attribute
					switch (sa) {
					case itemID:
					case idValue:
						value = item.getPidString();
						break;

					case icn_sys_version:
						// Numbers are zero-padded so that string comparison follows numeric order:
						// version 7 becomes "00007" and sorts before "00012".
						value = String.format("%05d", Integer.valueOf(Integer
								.parseInt(item.getVersion())));
						break;

					case modifiedTimestamp:
						// Timestamps are turned into ISO strings and then compared as strings
						// through the collator.
						value = "" + DateUtil.getISODateString(item
								.getLastChangedTimestamp(), true);
						break;

					case modifiedBy:
						value = item.getLastChangedUserid();
						break;

					case createdTimestamp:
						value = "" + DateUtil.getISODateString(item
								.getCreateTimestamp(), true);
						break;

					case createdBy:
						value = item.getCreateUserid();
						break;

					case aclName:
						value = item.getAclName();
						break;

					case semanticType:
						value = String.format("%05d", Integer.valueOf(item
								.getSemanticType().intValue()));
						break;

					case mimeType:
						try {
							value = item.getMimeType();
						} catch (Exception e) {
							// ignore
						}
						break;

					case contentSize:
						try {
							// The content size is cast to int and padded to ten digits, e.g. 2048
							// becomes "0000002048", so sizes compare correctly as strings.
							value = String.format("%010d", Integer
									.valueOf((int) item.getContentSize()));
						} catch (Exception e) {
							// ignore
						}
						break;

					default:
						break;
					}
				} else {
					// a general property attribute
					try {
						Object valueObject = null;
						valueObject = item.getAttrValue(property);
						if (valueObject != null) {
							// For a multi-valued attribute only the first element takes part in
							// the sort. For an empty array, Array.get throws, and the catch below
							// leaves the value null.
							if (valueObject.getClass().isArray()) {
								// if this is an array then we can only sort by
								// the first entry
								valueObject = Array.get(valueObject, 0);
							}
							if (valueObject != null) {
								// The numeric types listed here keep their own objects so the
								// comparator can use compareTo; every other type becomes a string
								// for the collator. This list must match the numeric cases in
								// sortCMItemsByProperty.
								Short attrType = item.getAttrType(property);
								// numeric values are compared as they are,
								// all others as strings
								if (attrType.shortValue() != 3
										&& attrType.shortValue() != 4
										&& attrType.shortValue() != 5
										&& attrType.shortValue() != 10
										&& attrType.shortValue() != 6) {
									if (valueObject instanceof String) {
										value = (String) valueObject;
									} else {
										value = valueObject.toString();
									}
								} else {
									value = valueObject;
								}
							}
						}
					} catch (Exception e2) {
						// ignore
					}
				}
			}
			item.setCompareValue(value);
		}
		return value;
	}

	/**
	 * @param request
	 * @param items -
	 *            items to sort
	 * @param sortByEntityName -
	 *            used for sorting by name, i.e. item type name
	 * @param sa -
	 *            system attribute used to sort by
	 * @param property -
	 *            property name used to sort by
	 * @param sortAttrType -
	 *            type of property used to sort by
	 * @param propertyIsName -
	 *            true if we want to sort by the display name.
	 * @param ascending -
	 *            true if we want to sort by ascending values, false if we want
	 *            to sort by descending values.
	 */
	private void sortCMItemsByProperty(HttpServletRequest request,
			List<CMItem> items, final boolean sortByEntityName,
			final CMSearchConstants.SystemAttribute sa, final String property,
			short sortAttrType, final boolean propertyIsName,
			final boolean ascending) {

		// The collator comes from the request locale at every sort, so string order follows the
		// user's language rules.
		nlsCollator = Collator.getInstance(request.getLocale());

		final Comparator comparator;

		/*
		 * compares numeric values by their natural order and string values
		 * with the collator; items without a value are sorted last
		 */
		final class PropertyTypeComparator<T extends Comparable<T>> implements
				Comparator<CMItem> {

			@Override
			@SuppressWarnings("unchecked")
			public int compare(CMItem item1, CMItem item2) {
				Object valObj1 = getCompareValue(item1, sortByEntityName, sa,
						property, propertyIsName);
				Object valObj2 = getCompareValue(item2, sortByEntityName, sa,
						property, propertyIsName);
				// If either value is a string, both are compared as strings; a non-string value on
				// the other side is converted with toString.
				if ((valObj1 != null && String.class.isInstance(valObj1))
						|| (valObj2 != null && String.class.isInstance(valObj2))) {
					String value1 = valObj1 != null ? valObj1.toString() : null;
					String value2 = valObj2 != null ? valObj2.toString() : null;
					boolean value1Set = (value1 != null) && (!value1.isEmpty());
					boolean value2Set = (value2 != null) && (!value2.isEmpty());

					if (value1Set && value2Set) {
						return ascending ? nlsCollator.compare(value1, value2)
								: nlsCollator.compare(value2, value1);
					}
					// In ascending order a set value compares as -1 against an unset one, so items
					// without a value come last. In descending order the same expression puts
					// items without a value first.
					if (value1Set || value2Set) {
						return (ascending && value1Set)
								|| (!ascending && value2Set) ? -1 : 1;
					}
				} else {
					T value1 = (T) valObj1;
					T value2 = (T) valObj2;
					boolean value1Set = value1 != null;
					boolean value2Set = value2 != null;

					if (value1Set && value2Set) {
						return ascending ? value1.compareTo(value2) : value2
								.compareTo(value1);
					}
					if (value1Set || value2Set) {
						return (ascending && value1Set)
								|| (!ascending && value2Set) ? -1 : 1;
					}
				}
				return 0;
			}
		}

		// Only these numeric attribute types use the Comparable-based comparator. All other types
		// are compared as strings, which relies on getCompareValue returning strings for them.
		switch (sortAttrType) {
		case 3:
		case 4:
		case 6:
		case 5:
		case 10:
			comparator = new PropertyTypeComparator();
			break;
		default:
			comparator = new Comparator<CMItem>() {

				@Override
				public int compare(CMItem item1, CMItem item2) {
					String value1 = (String) getCompareValue(item1,
							sortByEntityName, sa, property, propertyIsName);
					String value2 = (String) getCompareValue(item2,
							sortByEntityName, sa, property, propertyIsName);
					// Null and empty strings both count as unset. Unset values are placed by the
					// same rule as in PropertyTypeComparator.
					boolean value1Set = (value1 != null) && (!value1.isEmpty());
					boolean value2Set = (value2 != null) && (!value2.isEmpty());

					if (value1Set && value2Set) {
						return ascending ? nlsCollator.compare(value1, value2)
								: nlsCollator.compare(value2, value1);
					}
					if (!value1Set && !value2Set) {
						return 0;
					}
					return (ascending && value1Set)
							|| (!ascending && value2Set) ? -1 : 1;
				}
			};
			break;
		}

		// Collections.sort is stable, so items with equal compare values keep the order in which
		// they were retrieved.
		Collections.sort(items, new Comparator<CMItem>() {

			@Override
			@SuppressWarnings("unchecked")
			public int compare(CMItem item1, CMItem item2) {
				int rc = comparator.compare(item1, item2);
				return rc;
			}
		});
	}
}
