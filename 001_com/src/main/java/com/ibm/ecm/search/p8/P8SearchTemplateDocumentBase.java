package com.ibm.ecm.search.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.ibm.ecm.P8Constants;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A search kept as a document in a P8 object store: a stored search (class StoredSearch) or a
 * unified search (class IcnSearch). This class loads the document and saves a search as a new
 * document or as a new version of the document; the subclasses turn the search into the
 * document's content and back.
 */
public abstract class P8SearchTemplateDocumentBase {

	/** the MIME type of stored searches made here */
	protected static final String SEARCH_TEMPLATE_MIME_TYPE = "application/x-searchtemplate";

	/** the MIME type of unified searches made here */
	protected static final String UNIFIED_SEARCH_MIME_TYPE = "application/x-unifiedsearchtemplate";

	protected HttpServletRequest request;

	protected P8Connection connection;

	/** the item id of the search document, or null for a new search */
	protected String storedSearchId;

	/** the version series of the search document, or null */
	protected String storedSearchVsId;

	/** the teamspace the search belongs to, or null */
	protected String teamspaceId;

	/** the search as last read or built */
	protected SearchTemplateBase searchTemplate;

	/** the search document, once loaded or saved */
	protected Document document;

	public P8SearchTemplateDocumentBase(HttpServletRequest request, P8Connection connection, String storedSearchId, String storedSearchVsId,
			String teamspaceId) {
		this.request = request;
		this.connection = connection;
		this.storedSearchId = storedSearchId;
		this.storedSearchVsId = storedSearchVsId;
		this.teamspaceId = teamspaceId;
	}

	/**
	 * The search, read from the JSON the client sent, from the search document, or both.
	 * 
	 * @param searchJSONObject
	 *            the search as JSON; null to read it from the document only
	 * @param loadSearchDefinition
	 *            read the stored definition from the document
	 * @param autoResolve
	 *            repair what the stored search names that no longer exists
	 * @param version
	 *            the version of the document to read ("released", "current" or an id), or null
	 */
	public abstract SearchTemplateBase getSearchTemplate(JSONObject searchJSONObject, boolean loadSearchDefinition, boolean autoResolve,
			String version) throws Exception;

	/**
	 * Saves the search as a new version of its document.
	 */
	public abstract Document save(String name, String description, JSONObject searchTemplateJSON) throws Exception;

	/**
	 * Saves the search as a new document filed in the folder.
	 */
	public abstract Document saveAs(String templateName, String description, JSONObject searchTemplateJSON, String folderId,
			AccessPermissionList permissions) throws Exception;

	/**
	 * Adds the content of the search (as built last by getSearchTemplate) to the list.
	 */
	protected abstract ByteArrayInputStream createContentElements(ContentElementList contentList) throws Exception;

	/**
	 * True when the search has a document.
	 */
	protected boolean isSearchTemplateIdSet() {
		return (storedSearchId != null && storedSearchId.length() > 0) || (storedSearchVsId != null && storedSearchVsId.length() > 0);
	}

	/**
	 * Loads the search document: the requested version of the version series when a version
	 * series id is known and versions are resolved, otherwise the document with the search's id.
	 * 
	 * @param withContent
	 *            fetch the content elements with the document
	 * @param resolveVersion
	 *            use the version series and the version
	 */
	protected void loadSearchDefinitionDocument(boolean withContent, boolean resolveVersion, String version) throws Exception {
		P8DocID docId = (storedSearchId != null && storedSearchId.length() > 0) ? new P8DocID(storedSearchId) : null;
		String vsId = resolveVersion ? storedSearchVsId : null;
		document = P8Util.getDocument(request, connection, docId, vsId, resolveVersion ? version : null, null, null);
		if (withContent)
			document.fetchProperties(new String[] { "ContentElements" });
		Logger.logDebug(this, "loadSearchDefinitionDocument", request, "loaded search document " + document.getObjectReference());
	}

	/**
	 * The class of the search document.
	 */
	protected String getDocumentClassName() {
		return searchTemplate instanceof UnifiedSearch ? P8Constants.ICN_SEARCH : P8Constants.STORED_SEARCH;
	}

	/**
	 * The MIME type of the search document.
	 */
	protected String getDocumentMimeType() {
		return searchTemplate instanceof UnifiedSearch ? UNIFIED_SEARCH_MIME_TYPE : SEARCH_TEMPLATE_MIME_TYPE;
	}

	/**
	 * Checks in the reservation of the search document with the search as its content. Returns
	 * null when the document is not checked out. A major version needs the right to make one;
	 * without it an IllegalAccessException is thrown.
	 */
	public Document save(String name, String description, JSONObject searchTemplateJSON, boolean majorVersion) throws Exception {
		final String methodName = "save";
		Logger.logEntry(this, methodName, request);

		loadSearchDefinitionDocument(false, false, null);
		if (!Boolean.TRUE.equals(document.get_IsReserved())) {
			Logger.logExit(this, methodName, request, "document is not checked out");
			return null;
		}
		Document reservation = (Document) document.get_Reservation();
		Integer access = reservation.getAccessAllowed();
		if (majorVersion && (access == null || (access.intValue() & AccessRight.MAJOR_VERSION.getValue()) == 0))
			throw new IllegalAccessException("The user may not check in a major version of " + storedSearchId);

		getSearchTemplate(searchTemplateJSON, true, false, null);
		setDocumentProperties(reservation, name, description);
		ContentElementList contentList = Factory.ContentElement.createList();
		createContentElements(contentList);
		reservation.set_ContentElements(contentList);
		reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, majorVersion ? CheckinType.MAJOR_VERSION : CheckinType.MINOR_VERSION);
		reservation.save(RefreshMode.REFRESH);
		document = reservation;

		Logger.logExit(this, methodName, request);
		return reservation;
	}

	/**
	 * Creates a search document with the search as its content, checks it in and files it in the
	 * folder (when given) under a unique name.
	 */
	public Document saveAs(String templateName, String description, JSONObject searchTemplateJSON, String folderId,
			AccessPermissionList permissions, boolean majorVersion) throws Exception {
		final String methodName = "saveAs";
		Logger.logEntry(this, methodName, request);

		getSearchTemplate(searchTemplateJSON, false, false, null);
		ObjectStore objectStore = P8Util.getObjectStore(request, connection, folderId);
		Document newDocument = Factory.Document.createInstance(objectStore, getDocumentClassName());
		setDocumentProperties(newDocument, templateName, description);
		newDocument.getProperties().putObjectValue("SearchType", Integer.valueOf(1)); // listed by getSearchTemplates (SearchType 1 or 2)
		newDocument.set_MimeType(getDocumentMimeType());
		if (permissions != null)
			newDocument.set_Permissions(permissions);
		ContentElementList contentList = Factory.ContentElement.createList();
		createContentElements(contentList);
		newDocument.set_ContentElements(contentList);
		newDocument.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, majorVersion ? CheckinType.MAJOR_VERSION : CheckinType.MINOR_VERSION);
		newDocument.save(RefreshMode.REFRESH);

		if (folderId != null && folderId.length() > 0) {
			Folder folder = P8Util.getFolder(request, connection, folderId);
			if (folder != null) {
				ReferentialContainmentRelationship rcr = folder.file(newDocument, AutoUniqueName.AUTO_UNIQUE, templateName,
						DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
				rcr.save(RefreshMode.NO_REFRESH);
			}
		}
		document = newDocument;
		storedSearchId = P8Util.getDocId(newDocument.getObjectReference());

		Logger.logExit(this, methodName, request);
		return newDocument;
	}

	/**
	 * The title and, where the class has them, the description and the automatic run and show in
	 * tree flags of the search.
	 */
	private void setDocumentProperties(Document doc, String name, String description) {
		Properties props = doc.getProperties();
		props.putObjectValue("DocumentTitle", name);
		ClassDescription cd = P8Util.getCachedCD(doc.getObjectStore(), getDocumentClassName());
		if (description != null && P8Util.getPropertyDescription(cd, "Description") != null)
			props.putObjectValue("Description", description);
		if (searchTemplate != null && P8Util.getPropertyDescription(cd, "IcnAutoRun") != null)
			props.putObjectValue("IcnAutoRun", Boolean.valueOf(searchTemplate.isAutoRun()));
		if (searchTemplate != null && P8Util.getPropertyDescription(cd, "IcnShowInTree") != null)
			props.putObjectValue("IcnShowInTree", Boolean.valueOf(searchTemplate.isShowInTree()));
	}
}
