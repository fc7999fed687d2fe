package com.ibm.ecm.mediator.p8;

import com.filenet.api.meta.PropertyDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for property descriptions
 */
public class P8PropertyDescsMediator extends BaseMediator
{

	/**
	 * A LinkedHashMap keeps the objectTypes array in the order the types were first set. Setting a
	 * type again replaces its list but keeps its place.
	 */
	private Map<String, List<PropertyDescription>> propDescs = new LinkedHashMap<String, List<PropertyDescription>>();

	/**
	 * sets a map of object type id to the List of PropertyDescription objects.
	 * to be merged in the JSON response.
	 * Only one list is input at a time
	 * 
	 * @param type
	 *            String
	 * @param list
	 *            - List of PropertyDescription mapped to the specified object type (see propDescs member)
	 */
	public void setPropDescs(String type, List<PropertyDescription> list)
	{
		propDescs.put(type, list);
	}

	/**
	 * Constructor
	 * 
	 * @param request
	 *            servlet request
	 * @param messageResources
	 *            message resources
	 * @param locale
	 *            locale
	 */
	public P8PropertyDescsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);
	}

	public JSONObject toJSONObject()
	{

		final String methodName = "toJSONObject";

		Logger.logEntry(this, methodName, request);

		JSONObject jso = super.toJSONObject();

		JSONArray jsObjTypes = new JSONArray();
		

		if (propDescs != null)
		{
			Set<Map.Entry<String, List<PropertyDescription>>> keys = propDescs.entrySet();

			for (Map.Entry<String, List<PropertyDescription>> entry : keys)
			{
				JSONArray jsonPropDesc = new JSONArray();
				List<PropertyDescription> meArray = entry.getValue();
				String oTypeName = entry.getKey();
				String dName = null;
				String defaultMessage = null;
				String pDefLabel = null;
				String messKey = null;
				String customLabelId = null;
				
				Logger.logDebug(this, methodName, request,
					oTypeName+" property description size: "+meArray.size());
				
					for (PropertyDescription propDesc : meArray) 
					{
						dName = propDesc.get_DisplayName();

						defaultMessage = null;

						// This is the message key for the system default label. A lookup result
						// equal to this key counts as no label.
						messKey = "systemp8."+propDesc.get_SymbolicName()+".label";
						if(P8Util.isDefaultLabel(propDesc.get_SymbolicName())) {
							defaultMessage = MessageUtil.getMessage(getLocale(), messKey); //default label of the system property
						}

						customLabelId = "sys_"+propDesc.get_SymbolicName();
						pDefLabel = BaseUtil.getCustomLabelValue(super.request, customLabelId);

						// A custom label is added after the repository name, so "Creator" with a
						// custom "Author" gives "Creator (Author)". The default message applies
						// only when there is no such custom label, and it replaces the name.
						if(pDefLabel != null && !pDefLabel.equalsIgnoreCase(messKey)) {
							dName += " ("+pDefLabel+")";
						} 
						else if(defaultMessage != null && !defaultMessage.equalsIgnoreCase(messKey)) {
							dName = defaultMessage;
						}
						
						// mark system generated properties
						if(propDesc.get_IsSystemGenerated()) {
							// The marker goes last, after any label, so the example above becomes
							// "Creator (Author)*".
							dName += "*";
						}
						JSONObject nameDesc = new JSONObject();
						nameDesc.put("label", dName);
							nameDesc.put("value", propDesc.get_SymbolicName());
							nameDesc.put("type", propDesc.get_DataType().toString());
							jsonPropDesc.add(nameDesc);
						}
					
					JSONObject meDesc = new JSONObject();
					meDesc.put("items", jsonPropDesc);
					meDesc.put("type", oTypeName);
					jsObjTypes.add(meDesc);
				}
		}
		
		jso.put("objectTypes", jsObjTypes);

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jso.toString());

		Logger.logExit(this, methodName, request);

		return jso;
	}

}
