package com.ibm.ecm.search.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.property.Properties;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This class extends the P8SearchTemplateDocumentBase class to provide utilities for loading Unified Search templates 
 * from FileNet P8, and saving templates to FileNet P8.
 */
public class P8UnifiedSearchDocument extends P8SearchTemplateDocumentBase{
	/**
	 * Constructs a unified search document in the FileNet P8 object store.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param conn
	 *            the P8 connection
	 * @param storedSearchId
	 *            the document id for the stored search
	 * @param storedSearchVsId
	 *            the version series id for the stored search
	 * @param teamspaceId
	 * 			  the id for a teamspace, may be null if this is not teamspace search
	 */
	public P8UnifiedSearchDocument(HttpServletRequest request, P8Connection conn, String storedSearchId, String storedSearchVsId, String teamspaceId) {
		super(request, conn, storedSearchId, storedSearchVsId, teamspaceId);
		this.request = request;
		this.connection = conn;
		this.storedSearchId = storedSearchId;
		this.storedSearchVsId = storedSearchVsId;
		this.teamspaceId = teamspaceId;
	}

	/**
	 * Gets the search template
	 * 
	 * @param searchJSONObject
	 *            if null then load from FileNet P8, otherwise build from this JSONObject
	 * @param loadSearchDefinition
	 *            if loadDefinition is true then retrieve search definition from
	 *            search document
	 * @param autoResolve
	 *            the auto resolve flag
	 * @param version
	 *            the version of the search document to load
	 * 
	 * @return the search template
	 * @throws exception if it cannot retrieve the search template
	 */
	@Override
	public SearchTemplateBase getSearchTemplate(JSONObject searchJSONObject, boolean loadSearchDefinition, boolean autoResolve, String version) throws Exception {
		// A new UnifiedSearch is created on every call, and the casts to UnifiedSearch here and in
		// createContentElements rely on this type.
		searchTemplate = new UnifiedSearch();
		// Without a stored search id no document is loaded, and the template is built only from
		// the given JSON.
		if (isSearchTemplateIdSet()) {
			// Load saved search/template definition into template
			loadSearchDefinitionDocument(loadSearchDefinition, true, version);

			// get the FileNet P8 object reference
			ObjectReference objRef = document.getObjectReference();

			// build the id of the search document
			String documentId = P8Util.getDocId("IcnSearch", objRef
					.getObjectStoreIdentity(), objRef.getObjectIdentity());

			// initialize the search template
			searchTemplate.setId(documentId);
			// Header fields are set before the definition below is applied, so the definition is
			// always applied last.
			searchTemplate.setDisplayName(document.get_Name());
			
			// retrieve the document properties
			Properties props = document.getProperties();

			// Description is optional, and the template's description is left untouched when the
			// property is absent.
			if (props.isPropertyPresent("Description")) {
				searchTemplate.setDescription(props
						.getStringValue("Description"));
			}
			
			// getBooleanValue can return null for a present property, so both an absent and a null
			// value give false.
			Boolean autoRun = false;
			if (props.isPropertyPresent("IcnAutoRun"))
				autoRun = props.getBooleanValue("IcnAutoRun");
			searchTemplate.setAutoRun( autoRun != null ? autoRun.booleanValue() : false );

			// Same rule as IcnAutoRun: absent or null means false.
			Boolean showInTree = false;
			if (props.isPropertyPresent("IcnShowInTree"))
				showInTree = props.getBooleanValue("IcnShowInTree");
			searchTemplate.setShowInTree( showInTree != null ? showInTree.booleanValue() : false );
		}

		// construct the P8 search
		if (searchJSONObject != null)
		{
			((UnifiedSearch)searchTemplate).fromJSON(searchJSONObject);
		}
		else
		{
			// With no JSON given, the definition comes from the stored document, and nothing is
			// loaded when that document is null.
			loadSearchDefinition((UnifiedSearch)searchTemplate);
		}

		return searchTemplate;
	}

	/**
	 * Saves the P8 search in the object store.
	 * 
	 * @param name
	 *            the name of the template to be saved.
	 * @param description
	 *            the description of the template.
	 * @param searchTemplateJSON
	 *            the search definition.
	 * 
	 * @return the FileNet search document
	 * @throws exception if it cannot save the search template
	 */
	@Override
	public Document save(String name, String description, JSONObject searchTemplateJSON) throws Exception 
	{
		return save(name, description, searchTemplateJSON, true);
	}

	/**
	 * Saves the P8 search into the provided folder in the object store.
	 * 
	 * @param templateName
	 *            the name of the template to be saved.
	 * @param description
	 *            the description of the template.
	 * @param searchTemplateJSON
	 *            the search definition.
	 * @param folderId
	 *            the id of the folder
	 * @param permissions
	 *            Access Permission List
	 * 
	 * @return the FileNet search document
	 * @throws exception if it cannot save the search template
	 */
	@Override
	public Document saveAs(String templateName, String description, JSONObject searchTemplateJSON, String folderId, AccessPermissionList permissions) throws Exception {
		return saveAs(templateName, description, searchTemplateJSON, folderId, permissions, true);
	}

	/**
	 * Creates the content list for the search document. Sub-classes can
	 * override to modify.
	 * 
	 * @param contentList
	 *            the empty content list
	 * @return an array buffer with the search data
	 * 
	 */
	@Override
	protected ByteArrayInputStream createContentElements(ContentElementList contentList) throws Exception 
	{
		// create the transfer element for the search definition
		ContentTransfer ct = Factory.ContentTransfer.createInstance();

		// get the search definition in byte array format and
		// create an input stream from the buffer
		ByteArrayInputStream stream = new ByteArrayInputStream(((UnifiedSearch)searchTemplate).toJSON().toString().getBytes("UTF-8"));
		ct.setCaptureSource(stream);
		// Only element 0 is read back by loadSearchDefinition, so the JSON definition must be the
		// first element added to the list.
		ct.set_ContentType("application/json");

		// add the search definition to the content list
		contentList.add(ct);

		return stream;
	}
	
	/**
	 * Populates the given searchTemplate based on the searchDocument in the repository
	 */
	private void loadSearchDefinition(UnifiedSearch searchTemplate) throws Exception
	{
		final String methodName = "loadSearchDefinition";

		if (this.document != null)
		{
			Logger.logDebug(P8UnifiedSearchDocument.class,
					methodName, request, "loading search definition document: "
							+ this.document.getObjectReference());

			// get the search definition content element (first element in the
			// document)
			ContentElementList contentList = this.document.get_ContentElements();
			// A document with no content elements leaves the template with only the header fields
			// set above, and no error is raised.
			if (contentList.size() > 0) {
				ContentElement contentElement = (ContentElement) contentList.get(0);

				// parse the search definition JSON into the template
				InputStream is = null;
				try {
					is = ((ContentTransfer) contentElement).accessContentStream();
					// The parsed JSON is cast to JSONObject, so content whose top level is an
					// array or a scalar throws ClassCastException instead of loading.
					searchTemplate.fromJSON((JSONObject)JSON.parse(is));
				}
				finally {
					// The stream stays null when accessContentStream throws, so the close runs
					// only on a stream that was opened, including when parsing fails.
					if (is != null) {
						is.close();
					}
				}
			}
		}
	}
}
