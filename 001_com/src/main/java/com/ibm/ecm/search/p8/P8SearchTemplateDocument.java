package com.ibm.ecm.search.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.Properties;
import com.ibm.ecm.P8Constants;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A stored search document (class StoredSearch). Its first content element is the search
 * definition as XML; this reads it into a P8SearchTemplate and writes a template back as a new
 * document or version.
 */
public class P8SearchTemplateDocument extends P8SearchTemplateDocumentBase {

	/** the magazine view columns of folders found by a search */
	public static final String[] FOLDER_MAGAZINE_COLUMNS = { "Creator", "DateCreated", "LastModifier" };

	private static final String DEFINITION_CONTENT_TYPE = "text/xml";

	public P8SearchTemplateDocument(HttpServletRequest request, P8Connection connection, String storedSearchId, String storedSearchVsId,
			String teamspaceId) {
		super(request, connection, storedSearchId, storedSearchVsId, teamspaceId);
	}

	/**
	 * The search as the client sent it, with the definition stored in the document when
	 * loadSearchDefinition is set and the search has a document.
	 */
	public SearchTemplateBase getSearchTemplate(JSONObject searchJSONObject, boolean loadSearchDefinition) throws Exception {
		return getSearchTemplate(searchJSONObject, loadSearchDefinition, false, null);
	}

	/**
	 * The search stored in the document, in the given version.
	 */
	public SearchTemplateBase getSearchTemplate(boolean autoResolve, String version) throws Exception {
		return getSearchTemplate(null, true, autoResolve, version);
	}

	@Override
	public SearchTemplateBase getSearchTemplate(JSONObject searchJSONObject, boolean loadSearchDefinition, boolean autoResolve,
			String version) throws Exception {
		P8SearchTemplate template = new P8SearchTemplate();
		searchTemplate = template;

		if (loadSearchDefinition && isSearchTemplateIdSet()) {
			loadSearchDefinitionDocument(true, true, version);
			ObjectReference objRef = document.getObjectReference();
			template.setId(P8Util.getDocId(P8Constants.STORED_SEARCH, objRef.getObjectStoreIdentity(), objRef.getObjectIdentity()));
			template.setDisplayName(document.get_Name());
			Properties props = document.getProperties();
			if (props.isPropertyPresent("Description"))
				template.setDescription(props.getStringValue("Description"));
			if (props.isPropertyPresent("IcnAutoRun"))
				template.setAutoRun(Boolean.TRUE.equals(props.getBooleanValue("IcnAutoRun")));
			if (props.isPropertyPresent("IcnShowInTree"))
				template.setShowInTree(Boolean.TRUE.equals(props.getBooleanValue("IcnShowInTree")));

			P8SearchDefinition definition = readDefinition();
			if (definition != null) {
				if (searchJSONObject == null)
					template.fromSearchDefinition(definition);
				else
					template.setSearchDefinition(definition);
			}
			if (searchJSONObject == null)
				validate(template, autoResolve);
		}

		if (searchJSONObject != null)
			template.fromJSON(searchJSONObject);
		return template;
	}

	/**
	 * The definition in the document's first content element; null without content.
	 */
	private P8SearchDefinition readDefinition() throws Exception {
		ContentElementList contentList = document.get_ContentElements();
		if (contentList == null || contentList.isEmpty())
			return null;
		InputStream in = ((ContentTransfer) contentList.get(0)).accessContentStream();
		try {
			return P8SearchDefinition.parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Marks the object stores, classes and folders the search names that do not exist (any
	 * more). With autoResolve the missing classes and folders are taken out of the search.
	 */
	private void validate(P8SearchTemplate template, boolean autoResolve) {
		ObjectStore objectStore;
		List<P8SearchDefinition.SearchInObjectStore> stores = template.getObjectStores();
		try {
			objectStore = (stores == null || stores.isEmpty()) ? connection.getObjectStore() : P8Util.getObjectStore(connection, stores
					.get(0).getId());
		} catch (Exception e) {
			Logger.logDebug(this, "validate", request, "object store not found: " + e.getMessage());
			template.setInvalidRepository(true);
			return;
		}

		boolean resolved = false;
		for (Iterator<SearchTemplate.SearchClass> i = template.getClasses().iterator(); i.hasNext();) {
			SearchTemplate.SearchClass searchClass = i.next();
			try {
				P8Util.getCachedCD(objectStore, searchClass.getName());
			} catch (Exception e) {
				template.setInvalidClass(true);
				if (autoResolve) {
					i.remove();
					resolved = true;
				}
			}
		}
		for (Iterator<SearchTemplate.SearchFolder> i = template.getFolders().iterator(); i.hasNext();) {
			SearchTemplate.SearchFolder folder = i.next();
			if (SearchTemplate.THIS_TEAMSPACE_ID.equals(folder.getId()))
				continue;
			if (P8Util.getFolder(request, connection, folder.getId()) == null) {
				template.setInvalidFolder(true);
				if (autoResolve) {
					i.remove();
					resolved = true;
				}
			}
		}
		template.setAutoResolved(resolved);
	}

	@Override
	public Document save(String name, String description, JSONObject searchTemplateJSON) throws Exception {
		return save(name, description, searchTemplateJSON, true);
	}

	@Override
	public Document saveAs(String templateName, String description, JSONObject searchTemplateJSON, String folderId,
			AccessPermissionList permissions) throws Exception {
		return saveAs(templateName, description, searchTemplateJSON, folderId, permissions, true);
	}

	/**
	 * The search definition of the template (with the template's classes, folders, criteria and
	 * columns applied by the search runner) as XML.
	 */
	@Override
	protected ByteArrayInputStream createContentElements(ContentElementList contentList) throws Exception {
		P8SearchTemplate template = (P8SearchTemplate) searchTemplate;
		P8SearchRunner runner = new P8SearchRunner(request, connection, template, storedSearchId, teamspaceId);
		runner.convertToP8SearchDefinition();
		P8SearchDefinition definition = template.getSearchDefinition();
		if (template.getObjectStores() != null && definition.getObjectStores().isEmpty()) {
			for (P8SearchDefinition.SearchInObjectStore store : template.getObjectStores())
				definition.addObjectStore(store);
		}

		ContentTransfer ct = Factory.ContentTransfer.createInstance();
		ByteArrayInputStream stream = new ByteArrayInputStream(definition.toXml());
		ct.setCaptureSource(stream);
		ct.set_ContentType(DEFINITION_CONTENT_TYPE);
		ct.set_RetrievalName("searchdefinition.xml");
		contentList.add(ct);
		return stream;
	}
}
