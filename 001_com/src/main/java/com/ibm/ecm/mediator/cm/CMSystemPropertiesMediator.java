package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Lists the system properties offered for document and folder searches, each with its value,
 * display label and searchable flag.
 */
public class CMSystemPropertiesMediator extends BaseMediator{

	/**
	 * Serial number to ensure serializability of the data structure.
	 */
	private static final long serialVersionUID = 3496039375197416613L;
	
	/**
	 * MessageResource object for system properties.
	 */
	public MessageResources messageResources = null;
	
	/**
	 * Constructor
	 * 
	 * @param request servlet request object
	 * @param resources message resources
	 * @param locale request locale
	 */
	public CMSystemPropertiesMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Protected constructor
	 * 
	 * @param request servlet request object
	 * @param baseMediator parent mediator
	 */
	protected CMSystemPropertiesMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}
	
	/**
	 * Overridden method to convert this mediator object to JSON.
	 */
	@Override
	public JSONObject toJSONObject(){
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		JSONObject jsonObject = super.toJSONObject();
		
		// Document properties are always first and folder properties second in objectTypes.
		JSONArray jsonObjectTypes = new JSONArray();
		JSONObject jsonObjectType = new JSONObject();
		JSONArray documentSysProperties = addSystemProperties("document",request);
		jsonObjectType.put("type","document");
		jsonObjectType.put("items", documentSysProperties);
		jsonObjectTypes.add(jsonObjectType);
		
		jsonObjectType = new JSONObject();
		JSONArray folderSysProperties = addSystemProperties("folder",request);
		jsonObjectType.put("type","folder");
		jsonObjectType.put("items", folderSysProperties);
		jsonObjectTypes.add(jsonObjectType);
		
		jsonObject.put("objectTypes", jsonObjectTypes);
		
		// The full JSON is logged at info level on every call, not only when debugging.
		Logger.logInfo(this, methodName, request, "Returning JSON:"+ jsonObject.toString());
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
	
	/**
	 * Creates a JSONArray object of system properties
	 * Note: Folder doesn't have a content size so we don't include it in the JSONArray
	 * 
	 * @param objectType Object type for search (document/folder)
	 * @param request servlet request object
	 * @return JSONArray object of system properties
	 */
	private JSONArray addSystemProperties(String objectType, HttpServletRequest request){
		
		JSONArray jsonPropertyDescriptions = new JSONArray();
		
		// Property order follows CMSearchConstants.SYSTEM_ATTRIBUTES; both object types share that
		// order.
		for (CMSearchConstants.SystemAttribute sa:CMSearchConstants.SYSTEM_ATTRIBUTES) {
			String propertyName = sa.toString();
			// Folder doesn't have a content size.
			if (objectType.equals("folder") && propertyName.equals(CMSearchConstants.SystemAttribute.contentSize.toString())) {
				continue;
			}
			
			// get standard property description
			String label = MessageUtil.getMessage(getLocale(), sa.getMessageKey());
			
			JSONObject jsonSystemProperty = new JSONObject();
			jsonSystemProperty.put("value", propertyName);
			
			// use the custom label, if one is defined
			String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
			// A configured custom label replaces the standard message. A null result keeps the
			// standard message.
			if(customLabel != null) {
				label = customLabel;
			}
			jsonSystemProperty.put("label", label);
			jsonSystemProperty.put("searchable", sa.getSearchable());
			jsonPropertyDescriptions.add(jsonSystemProperty);
		}
		
		return jsonPropertyDescriptions;
	}
}
