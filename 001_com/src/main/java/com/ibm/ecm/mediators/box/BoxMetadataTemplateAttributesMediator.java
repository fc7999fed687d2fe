package com.ibm.ecm.mediators.box;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxTemplateId;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for serializing a JSON object that contains the metadata template attribute information
 * 
 * JSON Schema for a metadata template:
 * {	
 *	    id: the ID of the object
 *		name: the displayName of the object
 *		criterias: an array of property objects
 * }
 * 
 */ 
public class BoxMetadataTemplateAttributesMediator extends BaseMediator {

	// The metadata template for which the attributes are part of
	private JSONObject metadataTemplate = null;
	
	// Map of current attribute values
	private Map<String,Object> currentValues = null;
        
	/**
	 * Constructor to use for building the attributes of a metadata template based
	 * off the request parms, etc.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public BoxMetadataTemplateAttributesMediator( HttpServletRequest request, MessageResources messageResources, Locale locale ) { 
		super( request, messageResources, locale );
	}

	/**
	 * Set the metadata template whose attributes are serialized
	 * 
	 * @param metadataTemplate
	 */
	public void setMetadataTemplate(JSONObject metadataTemplate) {		
		this.metadataTemplate = metadataTemplate;
	}
	
	/**
	 * Set a current value for a given attribute
	 * 
	 * @param attributeName
	 * @param value
	 */
	public void addCurrentValue(String attributeName, Object value){
		// Created on first use. A repeated attribute name keeps the last value.
		if (currentValues == null){
			currentValues = new HashMap<String,Object>();
		}
		currentValues.put(attributeName, value);
	}

	/**
	 * Convert to JSONObject
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject( ) {

		String methodName = "toJSONObject";
		Logger.logEntry( this, methodName, request );

		JSONObject jsonObj = super.toJSONObject( );
		
		if (metadataTemplate != null){

			// The id is built from templateKey and scope, the same way as in
			// BoxMetadataTemplatesMediator, so ids from both match.
			BoxTemplateId id = new BoxTemplateId(((String) metadataTemplate.get("templateKey")), 
												 ((String) metadataTemplate.get("scope")));
			jsonObj.put("id", id.toString());
			jsonObj.put("name", metadataTemplate.get("displayName"));
			
			JSONArray jsonCriteria = new JSONArray();
			
			// The template must contain "fields", or iteration throws NullPointerException.
			Collection<JSONObject> fields = (Collection<JSONObject>) metadataTemplate.get("fields");
			for (JSONObject field : fields){
				addPropertyToJSON(jsonCriteria, field);
			}
			
			jsonObj.put("criterias", jsonCriteria);
		}

		Logger.logExit( this, methodName, request );
		return jsonObj;
	}

	/**
	 * Translate a metadata template attribute into a property for the client
	 * 
	 * @param jsonCriteria
	 * @param field
	 */
	@SuppressWarnings("unchecked")
	private void addPropertyToJSON(JSONArray jsonCriteria, JSONObject field) {
		
		JSONObject jsonProp = new JSONObject();

		String name = (String) field.get("key");
		jsonProp.put("name", name);
		
		String dataType = (String) field.get("type");
		// "type" must be present. Anything other than date or float, such as enum, is sent as
		// xs:string.
		if (dataType.equals("date")){
			dataType = "xs:date";
		} else if (dataType.equals("float")){
			dataType = "xs:double";
		} else {
			dataType = "xs:string";
		}
		jsonProp.put("dataType", dataType);
				
		jsonProp.put("label", (String) field.get("displayName"));		
		jsonProp.put("description", (String) field.get("description"));
		jsonProp.put("cardinality", "SINGLE");		
		jsonProp.put("readOnly", false);
		jsonProp.put("required", false);		
		
		Collection<JSONObject> options = (Collection<JSONObject>) field.get("options");
		if (options != null){
			JSONObject jsonChoiceList = new JSONObject();
			JSONArray jsonChoices = new JSONArray();
			// The option key serves as both the shown text and the stored value.
			for (JSONObject option : options){
				JSONObject jsonChoice = new JSONObject();
				jsonChoice.put("displayName", (String) option.get("key"));
				jsonChoice.put("value", (String) option.get("key"));				
				jsonChoices.add(jsonChoice);
			}
			jsonChoiceList.put("choices", jsonChoices);
			jsonProp.put("choiceList", jsonChoiceList);
		}
		
		// Every type allows EQUAL. Dates also get strict LESS and GREATER, doubles only the
		// inclusive comparisons plus BETWEEN, and strings nothing more.
		JSONArray jsonOperators = new JSONArray();
		jsonOperators.add("EQUAL");
		if (dataType.equals("xs:date")){
			jsonOperators.add("LESS");
			jsonOperators.add("LESSOREQUAL");
			jsonOperators.add("GREATER");
			jsonOperators.add("GREATEROREQUAL");
			jsonOperators.add("BETWEEN");
		} else if (dataType.equals("xs:double")){
			jsonOperators.add("LESSOREQUAL");
			jsonOperators.add("GREATEROREQUAL");
			jsonOperators.add("BETWEEN");			
		}
		jsonProp.put("availableOperators", jsonOperators);
		
		// Add the current value, if present
		if ((currentValues != null) && currentValues.containsKey(name)){
			Object value = currentValues.get(name);
			if ((value != null) &&
				(value.getClass().isArray())){
				// Arrays must be object arrays. A primitive array throws ClassCastException on
				// this cast.
				putValueArrayInJSONObject(jsonProp, "values", (Object[]) value);
			} else {
				jsonProp.put("value", value);
			}
		}
		
		jsonCriteria.add(jsonProp);
	}
}
