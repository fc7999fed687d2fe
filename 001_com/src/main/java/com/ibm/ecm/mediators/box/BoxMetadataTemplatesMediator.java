package com.ibm.ecm.mediators.box;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxTemplateId;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for serializing a JSON object that contains information about the metadata
 * templates.  
 * 
 */ 
public class BoxMetadataTemplatesMediator extends BaseMediator {

	// The metadata templates that will be serialized to JSON.
	private Collection<JSONObject> metadataTemplates = null; 

	/**
	 * Constructor to use for building the list of metadata templates based
	 * off the request parms, etc.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public BoxMetadataTemplatesMediator( HttpServletRequest request, MessageResources messageResources, Locale locale ) { 
		super( request, messageResources, locale );
	}

	/**
	 * Set the metadata templates that will be serialized
	 * 
	 * @param metadataTemplates
	 */
	public void setMetadataTemplates(Collection<JSONObject> metadataTemplates) {		
		this.metadataTemplates = metadataTemplates;
	}

	/**
	 * Return information about the metadata templates. 
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject( ) {

		String methodName = "toJSONObject";
		Logger.logEntry( this, methodName, request );

		JSONObject jsonObj = super.toJSONObject( );

		JSONArray jsonTemplates = new JSONArray();
		
		// A null collection yields an empty "items" array, so the key is always present.
		if (metadataTemplates != null){
			
			for (JSONObject metadataTemplate : metadataTemplates){
			
				// Ignore metadata templates that have been hidden
				if ((Boolean) metadataTemplate.get("hidden")){
					continue;
				}
				
				JSONObject jsonTemplate = new JSONObject();
				
				// The id is built from templateKey and scope, the same way as in
				// BoxMetadataTemplateAttributesMediator, so the client can request attributes by
				// this id.
				BoxTemplateId id = new BoxTemplateId(((String) metadataTemplate.get("templateKey")), 
						 							 ((String) metadataTemplate.get("scope")));
				jsonTemplate.put("id", id.toString());
				jsonTemplate.put("name", metadataTemplate.get("displayName"));
				
				jsonTemplates.add(jsonTemplate);
			}			
		}
		
		jsonObj.put("items", jsonTemplates);

		Logger.logExit( this, methodName, request );
		return jsonObj;
	}
}
