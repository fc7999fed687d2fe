/*
 * Turns lists of CMIS property definitions, grouped by object type, into JSON label and value
 * pairs. setPropDescs stores one list per type key, and toJSONObject walks the types in the order
 * they were first added. Each type becomes one entry of an "objectTypes" array, holding the type
 * and an "items" array. Calling setPropDescs again with the same type replaces its list but keeps
 * the type's original place in the order.
 */
package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISPropertyDefinition;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.struts.util.MessageResources;

public class CMISPropertyDescsMediator extends CMISBaseMediator {

	private static final long serialVersionUID = 1L;

	/**
	 * A LinkedHashMap keeps the output order equal to insertion order; a HashMap would let the
	 * order of types change between runs.
	 */
	private Map<String, List<PropertyDefinition>> propDefs = new LinkedHashMap<String, List<PropertyDefinition>>();

	public void setPropDescs(String type, List<PropertyDefinition> ps) {
		propDefs.put(type, ps);
	}
	
	public CMISPropertyDescsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request,messageResources,locale);
	}
	
	/**
	 * Override the base class to implement the actual object data.
	 * This method will create a JSON object of the property descriptions
	 * of each object type.
	 * 
	 * @return a JSON data object with the property descriptions grouped
	 * 				by object type.
	 */
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		JSONObject object = super.toJSONObject();
		
		JSONArray objectTypes = new JSONArray();


		if (propDefs != null) {
			Set<Map.Entry<String,List<PropertyDefinition>>> entries = propDefs.entrySet();
			for (Map.Entry<String, List<PropertyDefinition>> entry : entries)
			{

				JSONArray propertyDescriptions = new JSONArray();
				List<PropertyDefinition> ps = entry.getValue();
				String type = entry.getKey();
				Logger.logDebug(this, methodName, request, type + " property description size: " + ps.size());

				for (PropertyDefinition p : ps)
				{
					CMISPropertyDefinition cmispropertyDefinition = new CMISPropertyDefinition(p);
					JSONObject description = new JSONObject();
					description.put("label", cmispropertyDefinition.getDisplayName());
					// The value is the query name rather than the display name, so the label can
					// be localized while the value stays a name that can go into a query.
					description.put("value", cmispropertyDefinition.getQueryName());
					propertyDescriptions.add(description);
				}

				JSONObject objectsObj = new JSONObject();
				objectsObj.put("items", propertyDescriptions);
				objectsObj.put("type", type);

				// For example, a type with two definitions becomes {"type": type, "items":
				// [{label, value}, {label, value}]}.
				objectTypes.add(objectsObj);			
			}
		}
		
		// The key is always written, so the result holds an empty array when no types were
		// registered.
		object.put("objectTypes", objectTypes);

		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + object.toString());
		Logger.logExit(this, methodName, request);
		return object;
	}
}
