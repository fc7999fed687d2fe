/*
 * Turns three maps of layouts, plugin features and common action handlers into JSON lists for the
 * client, adding each list to the base mediator's JSON only when its map has been set. Layouts and
 * action handlers are wrapped in an object whose "identifier" names "value" as the field that
 * identifies each entry in its "items" array, while features go out as a bare array. A map value
 * that is a String is treated as built in; other layout values are cast to PluginLayout and every
 * feature value to PluginFeature, so a value of another type raises ClassCastException, which this
 * method does not catch.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/*
* LayoutConfigMediator renders the available layouts, features and common action handlers
*/
public class LayoutConfigMediator extends BaseMediator {

	/**
	 * Default serial object id
	 */
	static final long serialVersionUID = 1L;
	private static final String ADMIN_ID = "admin";
	private static final String ADMIN_PANE = "ecmClientAdmin";
	private Map<String, Object> layoutMap;
	private Map<String, Object> featureMap;
	private Map<String, Object> commonActionHandlerMap;
	private String id;

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public LayoutConfigMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Constructor.
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected LayoutConfigMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public void setLayoutMap(Map<String, Object> layoutMap) {
		this.layoutMap = layoutMap;
	}

	public void setFeatureMap(Map<String, Object> featureMap) {
		this.featureMap = featureMap;
	}

	public void setCommonActionHandler(Map<String, Object> commonActionHandlerMap) {
		this.commonActionHandlerMap = commonActionHandlerMap;
	}
	
	public void setDesktopId(String id) {
		this.id = id;
	}

	
	@Override
	public JSONObject toJSONObject() {
		
		final String methodName = "toJSONObject";
		
		// Starts from the base mediator's JSON; the layout, feature and action handler sections
		// are added to it.
		JSONObject jsonObj = super.toJSONObject();

		// add layouts if they are found
		if (layoutMap != null) {
			JSONObject layoutObj = new JSONObject();			
			layoutObj.put("identifier", "value");
			
			JSONArray jsonArray = new JSONArray();
			// Items follow the map's iteration order, so their order depends on the Map
			// implementation passed to setLayoutMap.
			for (String layout : layoutMap.keySet()) {
				JSONObject json = new JSONObject();
				Object type = layoutMap.get(layout);
				// For a built-in layout the key is both label and value and the String becomes
				// "type"; for example key "A" mapped to "B" gives label "A", value "A", type "B".
				if (type instanceof String) {
					// this is a built in layout
					json.put("label", layout);
					json.put("value", layout);
					json.put("type", type);
				} else {
					// this is a custom layout
					PluginLayout pluginLayout = (PluginLayout)type;
					// The label is localized with the request's own locale, not the locale passed
					// to the constructor.
					json.put("label", pluginLayout.getName(request.getLocale()));
					json.put("value", pluginLayout.getId());
					// Plugin layouts use their own id as "value" rather than the map key, and are
					// marked with type "custom".
					json.put("type", "custom");
					json.put("layoutClass", pluginLayout.getLayoutClass());
					json.put("pluginId", pluginLayout.getPluginId());
				}
				jsonArray.add(json);
			}
			layoutObj.put("items", jsonArray);
			
			// add layouts and its type to the json obj
			jsonObj.put("layouts", layoutObj);
		}
		
		// add features if they are found
		if (featureMap != null) {
			JSONObject layoutDefObj = new JSONObject();
			
			layoutDefObj.put("identifier", "value");
			
			JSONArray jsonArray = new JSONArray();
			// Each feature entry is keyed by plugin feature fields only; the map key itself is not
			// written.
			for (String layoutDef : featureMap.keySet()) {
				JSONObject json = new JSONObject();
				Object type = featureMap.get(layoutDef);
				// No type check here: every value in featureMap must be a PluginFeature.
				PluginFeature pluginFeature = (PluginFeature)type;
				json.put("id", pluginFeature.getId());
				json.put("name", pluginFeature.getName(request.getLocale()));
				json.put("iconUrl", pluginFeature.getIconUrl());
				// Both tooltips are localized with the request's locale, like the feature name.
				json.put("featureTooltip", pluginFeature.getFeatureIconTooltipText(request.getLocale()));
				json.put("popupWindowTooltip", pluginFeature.getPopupWindowTooltipText(request.getLocale()));
				json.put("separator", pluginFeature.isSeparator());
				json.put("popupWindowClass", pluginFeature.getPopupWindowClass());
				json.put("featureClass", pluginFeature.getContentClass());
				json.put("pluginId", pluginFeature.getPluginId());				
				json.put("preLoad", pluginFeature.isPreLoad());	
				json.put("configurationDijitClass", pluginFeature.getConfigurationDijitClass());	
				jsonArray.add(json);
			}
			
			// add features to the json obj
			jsonObj.put("features", jsonArray);
		}

		// add commonActionHandler if they are found
		if (commonActionHandlerMap != null) {
			JSONObject layoutDefObj = new JSONObject();
			
			layoutDefObj.put("identifier", "value");
			
			JSONArray jsonArray = new JSONArray();
			for (String commonActionHandler : commonActionHandlerMap.keySet()) {
				JSONObject json = new JSONObject();
				Object type = commonActionHandlerMap.get(commonActionHandler);
				// Only String values get fields; any other value still adds an empty object to
				// "items".
				if (type instanceof String) {
					// this is a built in action handler
					json.put("label", commonActionHandler);
					json.put("value", commonActionHandler);
					json.put("type", type);
				}
				jsonArray.add(json);
			}
			
			layoutDefObj.put("items", jsonArray);
			jsonObj.put("commonActionHandler", layoutDefObj);
		}
		Logger.logDebug(LayoutConfigMediator.this, methodName, request, "Returning JSON:" + jsonObj.toString());

		return jsonObj;
	}

}
