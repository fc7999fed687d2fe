/*
 * Creates a new document from a template for an edit service and returns the created item and its
 * security policy in a JSON mediator. The constructor fills two tables keyed by categoryId: one
 * gives the built-in Word, PowerPoint or Excel template path, and the other gives the MIME type
 * used when the request supplies none. executeAction gathers the request parameters and derives a
 * default title. It then calls P8EditServiceUtil.createNewDocument inside a block synchronized on
 * the connection. validateRequest accepts every request, and logFDC logs nothing.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.security.SecurityPolicy;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8ItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8EditServiceUtil;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8EditServiceCreateDocumentAction extends P8BaseAction {

	/**
	 * Maps categoryId to a bundled template resource path; a categoryId with no entry gives a null
	 * template path.
	 */
	private Map<String, String> defaultTemplatePathMap = new HashMap<String, String>();
	/**
	 * Maps categoryId to the Office Open XML MIME type used when the request omits mimetype.
	 */
	private Map<String, String> defaultTemplateMimeTypeMap = new HashMap<String, String>();
	/**
	 * Class used unless the request supplies a className parameter.
	 */
	private String defaultClassName = "Document";
	
	/**
	 * Keys must match categoryId values exactly, because HashMap lookup is case-sensitive.
	 */
	public P8EditServiceCreateDocumentAction() {
	    defaultTemplatePathMap.put("Word", "/template-document.docx");
	    defaultTemplatePathMap.put("PowerPoint", "/template-presentation.pptx");
	    defaultTemplatePathMap.put("Excel", "/template-spreadsheet.xlsx");

	    defaultTemplateMimeTypeMap.put("Word", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
	    defaultTemplateMimeTypeMap.put("PowerPoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
	    defaultTemplateMimeTypeMap.put("Excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	}
	

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		P8Connection connection = getConnection(request);
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		
		P8ItemMediator mediator = (P8ItemMediator) createMediator(request);
		
		mediator.setRepositoryConfig(repositoryConfig);
		mediator.setObjectStore(connection.getObjectStore());
		mediator.setConnection(connection);
		
        P8DocID p8Id = new P8DocID(request.getParameter("folderId"));
        String folderId = p8Id.getObjectID();
        
        String templateId = request.getParameter("editServiceTemplateId");
        String templateName = request.getParameter("editServiceTemplateName");
        String vsId = request.getParameter("vsId");
        
        String categoryId = request.getParameter("categoryId");
        // A missing or unknown categoryId gives null here, since HashMap.get(null) returns null
        // when no null key was put.
        String templatePath = defaultTemplatePathMap.get(categoryId);
        
        String mimeType = request.getParameter("mimetype");
        // An empty mimetype is treated the same as an absent one.
        if (mimeType == null || mimeType.length() == 0) {
        	mimeType = defaultTemplateMimeTypeMap.get(categoryId);
        }
        
        String className = defaultClassName;
        // Only a null className falls back to the default; an empty value is used as given.
        if (request.getParameter("className") != null) {
        	className = request.getParameter("className");
        }
        
        String documentTitle = request.getParameter("documentTitle");
        
        // categoryId might be null; if this is the case,
        // do not try to construct the default document title
        if (categoryId != null && (documentTitle == null || documentTitle.length() == 0)) {
        	// The extension is the text after the last dot of templateName. For example,
        	// categoryId "Word" and templateName "report.v2.docx" split into three parts, giving
        	// "NewWordDocument.docx". A templateName without a dot adds no extension.
        	String[] strs = new String[0];
        	if (templateName != null) {
        		strs = templateName.split("\\.");
        	}
        	
        	StringBuffer extension = new StringBuffer("");
        	if (strs.length > 1) {
        		extension.append(".").append(strs[strs.length -1]);
        	}
        	
        	StringBuffer name = new StringBuffer();
        	name.append("New").append(categoryId).append("Document").append(extension);
        	
        	documentTitle = name.toString();
        }
        
        String data = request.getParameter("json_post");
        JSONObject jsonobj = JSONObject.parse(data);
        
        String securityPolicyId = request.getParameter("securityPolicyId");
        
        String setSecurityParent = request.getParameter("set_security_parent");
        
        // With a null connection a fresh lock object is used, which no other thread can share, so
        // only calls on the same P8Connection are serialized.
        Object syncObject = connection == null ? new Object() : connection;
        synchronized(syncObject)
        {
        	try {
				IndependentlyPersistableObject item = null;
				item = P8EditServiceUtil.createNewDocument(request, connection, className, mimeType, documentTitle, folderId, securityPolicyId, setSecurityParent, jsonobj, templateId, vsId, templatePath, templateName);
				// The hit is recorded before the policy is read, so an exception while reading the
				// policy leaves the item in the mediator next to the error.
				mediator.setHit(item);
				// A security policy is attached only for Document results; other persistable types
				// return just the hit.
				if(item instanceof Document){
					Document document = (Document) item;
					SecurityPolicy secPolicy = document.get_SecurityPolicy();
					if(secPolicy != null){
						P8SecurityPolicy sp = new P8SecurityPolicy(connection,secPolicy);
						mediator.setSecurityPolicy(sp);
					}
				}				
			} catch (Exception e) {
				// Any failure, including in createNewDocument, becomes additem.error.failed
				// without being rethrown, so the response below is still written.
				Logger.logError(this, methodName, request, "Error creating reservation object",e);//$NON-NLS-1$
				mediator.addError("additem.error.failed");//$NON-NLS-1$
			}
        }
        
        writeJSONMediator(request, response);
	}
	
	/**
	 * The mediator is also stored under the request attribute "mediator".
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8ItemMediator itemMediator = new P8ItemMediator(request,
				getResources(request), request.getLocale());

		request.setAttribute("mediator", itemMediator); //$NON-NLS-1$

		return itemMediator;
	}

	/**
	 * Returns true for every request, so missing parameters surface only in executeAction, for
	 * example as null defaults from the category tables.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}
}
