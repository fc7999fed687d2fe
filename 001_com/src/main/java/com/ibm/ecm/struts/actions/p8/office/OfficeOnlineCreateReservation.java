/*
 * Handles a request to create a new reservation document for online Office editing. executeAction
 * fills the template table from three built-in definitions, reads the folder, title, template and
 * class parameters from the request, and derives a document name, MIME type and template path from
 * the template type. It then passes everything to OfficeOnlineUtil.createNewReservation while
 * holding the connection's monitor. It records the created object, its reservation id and any
 * security policy on a NewReservationMediator and writes that mediator as JSON. A creation failure
 * becomes a mediator error, not a thrown exception.
 */
package com.ibm.ecm.struts.actions.p8.office;

import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.security.SecurityPolicy;
import com.ibm.ecm.actions.office.NewReservationMediator;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlineCreateReservation extends P8BaseAction {
    /**
     * Template definitions keyed by numeric type, each a JSON object with extension, mimeType and
     * templatePath; it is refilled on every executeAction call, and the same keys are overwritten
     * each time.
     */
    private Map<Integer, JSONObject> templateMap = new HashMap<Integer, JSONObject>();
    /**
     * Class used when the request carries no className parameter; loadConfiguration replaces it
     * with the configured defaultDocumentClass.
     */
    private String defaultClassName = "Document";
    
    /**
     * A null argument leaves both fields unchanged. Each template's type is cast to Integer, so it
     * must be an Integer to match the key parsed from the request; a later template with the same
     * type replaces the earlier one.
     */
    private void loadConfiguration (JSONObject json){
    	if (json != null) {
    		defaultClassName = (String) json.get("defaultDocumentClass");
    		JSONArray jsonArray = (JSONArray) json.get("templates");
    		for (int i=0; i<jsonArray.size(); i++) {
    			JSONObject jsonObj = (JSONObject)jsonArray.get(i);
				Integer type = (Integer)jsonObj.get("type");
    			templateMap.put(type, jsonObj);
    		}
    	}
    }
    
    //hard coded configuration
    private void loadDonfiguration (){
    	// Builds the fixed configuration: default class Document and templates type 1 docx, type 2
    	// pptx and type 3 xlsx, each with a MIME type and a template resource path. It is then fed
    	// through loadConfiguration, the same parsing path a JSON configuration would take.
    	JSONObject jsonDef = new JSONObject();    	
    	jsonDef.put("defaultDocumentClass", "Document");
    	//Add templates
    	JSONArray templates = new JSONArray();
    	jsonDef.put("templates", templates);
    	JSONObject jsonDoc = new JSONObject();
    	jsonDoc.put("type", 1);
    	jsonDoc.put("extension", "docx");
    	jsonDoc.put("mimeType","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    	jsonDoc.put("templatePath", "/template-document.docx");
    	templates.add(jsonDoc);
    	
    	JSONObject jsonPresentation = new JSONObject();
    	jsonPresentation.put("type", 2);
    	jsonPresentation.put("extension", "pptx");
    	jsonPresentation.put("mimeType","application/vnd.openxmlformats-officedocument.presentationml.presentation");
    	jsonPresentation.put("templatePath", "/template-presentation.pptx");
    	templates.add(jsonPresentation);
    	
    	JSONObject jsonSpreadsheet = new JSONObject();
    	jsonSpreadsheet.put("type", 3);
    	jsonSpreadsheet.put("extension", "xlsx");
    	jsonSpreadsheet.put("mimeType","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    	jsonSpreadsheet.put("templatePath", "/template-spreadsheet.xlsx");
    	templates.add(jsonSpreadsheet);
    	
    	//load configuration
    	loadConfiguration(jsonDef);
    }
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Accepts every request, so no parameter is checked before executeAction runs.
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is both returned and stored under the "mediator" request attribute.
		NewReservationMediator itemMediator = new NewReservationMediator(request,
				getResources(request), request.getLocale() );
		request.setAttribute("mediator", itemMediator);
		return itemMediator;
	}
	
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		final P8Connection connection = getConnection(request);
		Object synchObject = new Object();
		final RepositoryConfig repositoryConfig = GlobalConfigHelper
				.getConfigInterface(request).getRepositoryConfig(request);
		//create mediator to store the result
		final NewReservationMediator mediator = (NewReservationMediator) createMediator(request);
		mediator.setRepositoryConfig(repositoryConfig);
		mediator.setObjectStore(connection.getObjectStore());
		mediator.setConnection(connection);
		// Must run before the template lookup below, since templateMap is empty until it is filled
		// here.
		loadDonfiguration();
		
		//get the folder ID and the template ID
		final P8DocID p8Id = new P8DocID(request.getParameter("folderId"));
		// The folderId parameter is wrapped in P8DocID, and only its object id part is passed on.
		final String folderId = p8Id.getObjectID();
		String documentTitle = request.getParameter("documentTitle");
		String templateId = request.getParameter("officeTemplateId");
		String vsId = request.getParameter("vsId");

		String templateTypeStr = request.getParameter("templateType");
		String documentName = documentTitle;
		JSONObject templateDef = null;
		// Without templateType no template is used: mimeType and templatePath stay null and the
		// title is used as given.
		if (templateTypeStr != null){
			final Integer templateType = Integer.parseInt(templateTypeStr);
			templateDef = templateMap.get(templateType);
			String extension = (String)templateDef.get("extension");
			if (documentTitle==null || documentTitle.isEmpty()){
				//create the document title
				StringBuffer sb = new StringBuffer();
				// The extension follows the number directly; for example, templateType "2" with no
				// title gives the name "New2pptx".
				sb.append("New").append(templateType).append(extension);
				documentName =  sb.toString();
			}
		}

	
		String data = request.getParameter("json_post");

		// The json_post parameter is parsed and passed to createNewReservation with the other
		// values.
		JSONObject jsonobj = JSONObject.parse(data);

		String className = defaultClassName;
		
		if (request.getParameter("className") != null)
			className = request.getParameter("className");				
				
		String securityPolicyId = request
				.getParameter("securityPolicyId");
		String setSecurityParent = request
				.getParameter("set_security_parent");
		
		// Serializes creation across requests that share one P8Connection; with no connection a
		// fresh object is locked, which excludes no other request.
		synchObject = connection == null ? new Object() : connection;		
		String mimeType = templateDef!=null?(String)templateDef.get("mimeType"):null;
		String templatePath = templateDef!=null?(String)templateDef.get("templatePath"):null;
		
		synchronized (synchObject) { 			
			try {
			final IndependentlyPersistableObject item = 
					OfficeOnlineUtil.createNewReservation(request, connection, className, mimeType, documentName,
					folderId, securityPolicyId, setSecurityParent, jsonobj, templateId, vsId, templatePath);
			mediator.setHit(item);
			mediator.setReservationId(item.getObjectReference().getObjectIdentity());
			// Only a Document result is checked for a security policy; any other persistable
			// object leaves the mediator's policy unset.
			if (item instanceof Document){
				Document document = (Document) item;
				SecurityPolicy secPolicy = document.get_SecurityPolicy();
		        if (secPolicy != null) {
			          P8SecurityPolicy sp = new P8SecurityPolicy(connection, secPolicy);
		        		mediator.setSecurityPolicy(sp);
		        		
		        }					
			}
		
			} catch (Exception e) {
				// Any failure is logged and reported as the additem.error.failed message, and the
				// response is still written below.
				final String msg = "Error creating reservation object";
				Logger.logError(this, methodName, request, msg, e);
				mediator.addError("additem.error.failed");
			
			}
		}
		writeJSONMediator(request, response);
	}


}
