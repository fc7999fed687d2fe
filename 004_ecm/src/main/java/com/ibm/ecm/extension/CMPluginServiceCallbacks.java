/*
 * Gives plugin code access to Content Manager data for one HTTP request: the datastore, documents
 * as CMItem or DKDDO, content, privilege masks, annotations and bookmarks. Most methods first
 * resolve the repository's CMConnection through CMPluginServiceUtil and then call CMContentUtil,
 * CMBaseUtil or a hit mediator with the stored request. The stored logger records entry and exit
 * for the annotation calls, and the stored resources are used only for the privilege mediator.
 * Only classes in this package can construct it.
 */
package com.ibm.ecm.extension;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.cm.CMHitMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkXDO;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CMPluginServiceCallbacks {
	private HttpServletRequest request = null;
	private PluginLogger pluginLogger = null;
	private MessageResources navigatorResources = null;

	CMPluginServiceCallbacks(HttpServletRequest request, PluginLogger pluginLogger,
			MessageResources navigatorResources) {
		this.request = request;
		this.pluginLogger = pluginLogger;
		this.navigatorResources = navigatorResources;
	}

	/**
	 * Returns null when no connection is registered for the repository id.
	 */
	public DKDatastoreICM getCMDatastore(String repositoryId) {
		CMConnection cmConnection;
		DKDatastoreICM cmDatastore = null;

		cmConnection = CMPluginServiceUtil.getCMConnection(request, repositoryId);
		if (cmConnection != null) {
			cmDatastore = cmConnection.getDatastore();
		}
		return cmDatastore;
	}

	public CMItem getCMDocument(String repositoryId, String documentId, DKRetrieveOptionsICM dkRetrieveOptions) throws Exception {
		return CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
	}

	/**
	 * Same as getCMDocumentDDO: the three flags choose what the retrieve options load.
	 */
	public DKDDO getCMDocument(String repositoryId, String documentId, boolean baseAttributes, boolean partsList,
			boolean partsAttributes) throws Exception {
		return getCMDocumentDDO(repositoryId, documentId, baseAttributes, partsList, partsAttributes);
	}

	/**
	 * Requires a registered connection, because the options are built from that connection's
	 * datastore. The method returns the DKDDO from the retrieved CMItem and discards the wrapper.
	 */
	public DKDDO getCMDocumentDDO(String repositoryId, String documentId, boolean baseAttributes, boolean partsList,
			boolean partsAttributes) throws Exception {
		DKRetrieveOptionsICM dkRetrieveOptions;
		CMConnection connection;
		CMItem item;

		connection = CMPluginServiceUtil.getCMConnection(request, repositoryId);
		dkRetrieveOptions = CMPluginServiceUtil.createDKRetrieveOptions(connection, baseAttributes, partsList,
				partsAttributes);
		item = CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
		return item.getDDO();
	}

	/**
	 * Wraps the given DKDDO in a CMItem to ask for its base content part. Any failure returns 0,
	 * and the error is logged only when debug logging is enabled.
	 */
	public int getBaseContentPartNumber(String repositoryId, DKDDO dkDdo) {
		int defaultContentPart = 0;
		CMItem item;

		CMConnection connection = CMPluginServiceUtil.getCMConnection(request, repositoryId);
		item = new CMItem(request, connection, dkDdo, null);
		try {
			defaultContentPart = item.getBaseContentPartNumber();
		}
		catch (Exception e) {
			if (pluginLogger.isDebugLogged()) {
				pluginLogger.logError(this, "getBaseContentPartNumber", e);
			}
		}
		return defaultContentPart;
	}
	
	/**
	 * The part number and the usePartFileName flag are passed through to
	 * CMContentUtil.retrieveContent along with the request's logging context.
	 */
	public PluginDocumentContent getCMDocumentContent(String repositoryId, DKDDO dkDdo, int partNum,
			boolean usePartFileName) throws Exception {
		Logger.LoggingContext loggingContext;
		CMConnection connection;
		CMItem item;

		loggingContext = Logger.getLoggingContext(request);
		connection = CMPluginServiceUtil.getCMConnection(request, repositoryId);
		item = new CMItem(request, connection, dkDdo, null);
		return CMContentUtil.retrieveContent(connection, item, loggingContext, partNum, usePartFileName);
	}

	/**
	 * Delegates directly to CMBaseUtil; the datastore is passed in by the caller and is not looked
	 * up by repository.
	 */
	public boolean CMApiAndServerVersionAtOrNewer(DKDatastoreICM datastore, int version, int release, int csd,
			int fixpack) {
		return CMBaseUtil.apiAndServerVersionAtOrNewer(datastore, version, release, csd, fixpack);
	}
	
	/**
	 * Returns null, not an empty map, for a blank repository id, an empty or null list, a missing
	 * connection or a missing datastore. Otherwise it fetches common privileges for all items in
	 * one datastore-extension call and turns each result into a mask with one reused
	 * CMHitMediator.
	 */
	public HashMap<DKDDO, Long> getCMPrivilegeMasks(String repositoryId, List<DKDDO> items) throws Exception {
		CMConnection connection;
		DKDatastoreExtICM datastoreExt;
		DKDatastoreICM datastore;
		DKSequentialCollection ddoColl;
		HashMap<DKDDO, DKCommonPrivilege> commonPrivs;
		CMHitMediator hitMediator;
		CMItem item;
		HashMap<DKDDO, Long> privMasks;
		
		if (repositoryId == null || repositoryId.isEmpty())
		{
			return null;
		}
		
		if (items == null || items.size() == 0)
		{
			return null;
		}
		
		connection = CMPluginServiceUtil.getCMConnection(request, repositoryId);
		if (connection == null)
		{
			return null;
		}
		
		datastore = connection.getDatastore();
		if (datastore == null)
		{
			return null;
		}
		
		ddoColl = new DKSequentialCollection();
		for (DKDDO d : items)
			ddoColl.addElement(d);
		
		// getExtension is cast through Object to reach the ICM extension type, and the result is
		// used without a null check.
		datastoreExt = (DKDatastoreExtICM) (Object) datastore.getExtension("DATASTORE_EXTENSION");
		commonPrivs = datastoreExt.getCommonItemPrivilege(ddoColl);	
		privMasks = new HashMap<DKDDO, Long>(commonPrivs.size());
		hitMediator = new CMHitMediator(request, navigatorResources, request.getLocale());
		// The loop walks the keys of the privilege result, not the input list, so an item the
		// datastore returns no privilege for gets no entry in the map.
		for (DKDDO keyItem : commonPrivs.keySet())
		{
			// Each result DDO is rewrapped and its item type is read before the mediator is
			// pointed at it and given that DDO's privilege.
			item = new CMItem(request, connection, keyItem, null, true, false, true);
			item.getItemType();
			hitMediator.setHit(item, false, false, true);
			hitMediator.setDKCommonPrivilege(commonPrivs.get(keyItem));
			privMasks.put(keyItem, hitMediator.getPrivileges());
		}
		
		return privMasks;
	}
	
	/**
	 * Logs entry and exit around the annotation lookup for an item the caller already holds; if
	 * the lookup throws, the exit is not logged.
	 */
	public CMObject getCMAnnotations(CMItem item, String repositoryId, int partNum) throws Exception {
		String methodName = "getCMAnnotations";
		CMObject annotations;
		
		pluginLogger.logEntry(this, methodName, request);
		annotations = CMContentUtil.retrieveNativeAnnotations(request, item, repositoryId, partNum);
		pluginLogger.logExit(this, methodName, request);
		return annotations;
	}
	
	public CMObject getCMAnnotations(CMItem item, String repositoryId) throws Exception {
		String methodName = "getCMAnnotations";
		CMObject annotations;
		
		pluginLogger.logEntry(this, methodName, request);
		annotations = CMContentUtil.retrieveNativeAnnotations(request, item, repositoryId);
		pluginLogger.logExit(this, methodName, request);
		return annotations;
	}
	
	public CMObject getCMBookmarks(CMItem item, String repositoryId) throws Exception {
		String methodName = "getCMBookmarks";
		CMObject bookmarks;
		
		pluginLogger.logEntry(this, methodName, request);
		bookmarks = CMContentUtil.retrieveNativeBookmarks(request, item, repositoryId);
		pluginLogger.logExit(this, methodName, request);
		return bookmarks;
	}
	
	/**
	 * This overload works from ids: it retrieves the document and returns the raw XDO rather than
	 * a CMObject.
	 */
	public dkXDO getCMAnnotations(String repositoryId, String documentId, int partNum) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, partNum);
	}
	
	/**
	 * Uses part number 0.
	 */
	public dkXDO getCMAnnotations(String repositoryId, String documentId) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, 0);
	}
	
	/**
	 * Goes through the annotation path with part number 1; it does not call
	 * retrieveNativeBookmarks as the CMItem overload does.
	 */
	public dkXDO getCMBookmarks(String repositoryId, String documentId) throws Exception {
		return getCMAnnotationsXDO(repositoryId, documentId, 1);
	}
	
	/**
	 * Retrieves the document with its parts list and part attributes but without base attributes,
	 * then reads the native annotations of partNum. The logged method name is "getCMAnnotations",
	 * and an exception skips the exit log.
	 */
	public dkXDO getCMAnnotationsXDO(String repositoryId, String documentId, int partNum) throws Exception {
		String methodName = "getCMAnnotations";
		DKRetrieveOptionsICM dkRetrieveOptions;
		CMConnection connection;
		CMItem item;
		CMObject annotations;
		
		pluginLogger.logEntry(this, methodName, request);
		connection = CMPluginServiceUtil.getCMConnection(request, repositoryId);
		dkRetrieveOptions = CMPluginServiceUtil.createDKRetrieveOptions(connection, false, true, true);
		item = CMContentUtil.retrieveDocument(request, repositoryId, documentId, dkRetrieveOptions);
		annotations = CMContentUtil.retrieveNativeAnnotations(request, item, repositoryId, partNum);
		pluginLogger.logExit(this, methodName, request);
		return annotations.getXDO();
	}
}
