/*
 * Collects icon mapping settings through setters and, in toJSONObject, adds each one that has been
 * set to the JSON built by the base mediator. Each list becomes a JSON array of its entries'
 * toJSON output, and the string array is copied element by element. Any setting left null is left
 * out of the result entirely, so callers must set values before calling toJSONObject, which reads
 * the fields only at that time.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.IconConfig;
import com.ibm.ecm.configuration.IconStatusConfig;
import com.ibm.ecm.configuration.IdLabelConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
* IconMediator returns information about mapping objects to class names
*/
public class IconMediator extends BaseMediator {

	/**
	 * Default serial object id
	 */
	static final long serialVersionUID = 1L;
	
	// icon settings
	private List<IconConfig> iconConfigs = null;

	/**
	 * Written to the JSON under the key "iconStatus".
	 */
	private List<IconStatusConfig> iconStatusConfigs = null;

	// default icon settings
	private String[] defaultContentTypes = null;

	/**
	 * Written under "defaultContentTypeClasses", each entry as its own toJSON object.
	 */
	private List<IdLabelConfig> defaultContentTypeClasses = null;

	/**
	 * Written under the key "iconStatusClasses", not under a key named after this field.
	 */
	private List<IdLabelConfig> defaultStatusClasses = null;

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public IconMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected IconMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public void setIconConfigs(List<IconConfig> iconConfigs) {
		this.iconConfigs = iconConfigs;
	}

	public void setIconStatusConfigs(List<IconStatusConfig> iconStatusConfigs) {
		this.iconStatusConfigs = iconStatusConfigs;
	}

	public void setDefaultContentTypes(String[] defaultContentTypes) {
		this.defaultContentTypes = defaultContentTypes;
	}

	public void setDefaultContentTypeClasses(List<IdLabelConfig> defaultContentTypeClasses) {
		this.defaultContentTypeClasses = defaultContentTypeClasses;
	}

	public void setDefaultStatusClasses(List<IdLabelConfig> defaultStatusClasses) {
		this.defaultStatusClasses = defaultStatusClasses;
	}

	@Override
	public JSONObject toJSONObject() {

		final String methodName = "toJSONObject";

		// Begins with the JSON built by the base class; every section below is put into that same
		// object.
		JSONObject jsonObject = super.toJSONObject();
		
		// A failure in any entry's toJSON skips the remaining sections, but keys already put stay
		// in the returned object, and the exception is only logged.
		try{
			// default content types
			if (defaultContentTypes != null) {
				JSONArray defaultContentTypeClassesJson = new JSONArray();
				// Array order follows defaultContentTypes; an empty array still produces an empty
				// "defaultContentTypes" entry, unlike null, which produces none.
				for (int i = 0; i < defaultContentTypes.length; i++) {
					defaultContentTypeClassesJson.add(defaultContentTypes[i]);
				}
				jsonObject.put("defaultContentTypes", defaultContentTypeClassesJson);
			}
	
			// add options for content type classes
			if (defaultContentTypeClasses != null) {
				JSONArray defaultContentTypeClassesJson = new JSONArray();
				for (IdLabelConfig item : defaultContentTypeClasses) {
					defaultContentTypeClassesJson.add(item.toJSON());
				}
				jsonObject.put("defaultContentTypeClasses", defaultContentTypeClassesJson);
			}
	
			// Each IconConfig becomes one element of "iconMappings", in list order.
			if (iconConfigs != null) {
				JSONArray iconClassesArray = new JSONArray();
				for (IconConfig item : iconConfigs) {
					iconClassesArray.add(item.toJSON());
				}
				jsonObject.put("iconMappings", iconClassesArray);
			}
	
			// default status classes
			if (defaultStatusClasses != null) {
				JSONArray defaultStatusClassesJson = new JSONArray();
				for (IdLabelConfig item : defaultStatusClasses) {
					defaultStatusClassesJson.add(item.toJSON());
				}
				jsonObject.put("iconStatusClasses", defaultStatusClassesJson);
			}
			
			if (iconStatusConfigs != null) {
				JSONArray statusClassesArray = new JSONArray();
				for (IconStatusConfig item : iconStatusConfigs) {
					statusClassesArray.add(item.toJSON());
				}
				jsonObject.put("iconStatus", statusClassesArray);
			}
		}
		catch(Exception e){
			Logger.logError(IconMediator.this, methodName, request, e);	
		}
		
		// Logged whether or not an exception was caught above.
		Logger.logDebug(IconMediator.this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}

}
