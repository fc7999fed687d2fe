/*
 * Describes one plugin in full as JSON: its identity, its script and style resources, and arrays
 * of repository types, actions, open actions, viewer definitions, features, layouts and dependency
 * ids. toJSONObject starts from the base mediator's object. When a plugin is set, it calls an
 * overloaded getJson for each non-null element of every collection, so each element type has its
 * own converter. Labels are localized with the request's locale. With no plugin set, only the base
 * fields are returned.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.extension.PluginOpenAction;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class PluginsMediator extends BaseMediator {
    
	static final long serialVersionUID = 1L;
	
	// member variables
	Plugin plugin = null;

	/**
	 * @return the plugin
	 */
	public Plugin getPlugin() {
		return plugin;
	}


	/**
	 * @param plugin the plugin to set
	 */
	public void setPlugin(Plugin plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * @param request
	 * @param messages
	 * @param locale
	 */
	public PluginsMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}

	/**
	 * @param request
	 * @param base
	 */
	protected PluginsMediator(HttpServletRequest request, BaseMediator base) {
		super(request, base);
	}

	/**
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
    @Override
    public JSONObject toJSONObject() {
        // Used only to tag the debug trace at the end; this method logs no entry or exit.
        final String methodName = "toJSONObject";
        JSONObject jsonObject = super.toJSONObject();
        if (plugin != null) {
        	// Scalar fields are put as returned, so a null getter result gives a key whose value
        	// is null rather than a missing key.
        	jsonObject.put("name", plugin.getName(request.getLocale()));
        	jsonObject.put("id", plugin.getId());
        	jsonObject.put("version", plugin.getVersion());
        	jsonObject.put("configClass", plugin.getConfigurationDijitClass());
        	jsonObject.put("dojoModule", plugin.getDojoModule());
        	jsonObject.put("script", plugin.getScript());
        	jsonObject.put("cssFileName", plugin.getCSSFileName());
        	jsonObject.put("debugScript", plugin.getDebugScript());
        	jsonObject.put("debugCssFileName", plugin.getDebugCSSFileName());
        	
        	// Add repository types
    	    PluginRepositoryType[] repositoryTypes = plugin.getRepositoryTypes();
        	JSONArray jsonRepositoryTypes = new JSONArray();
            if (repositoryTypes != null) {
                for(int i=0; i<repositoryTypes.length; i++) {
                	PluginRepositoryType repositoryType = repositoryTypes[i];
                    // json DataSource object
                    if(repositoryType != null) {
                   		jsonRepositoryTypes.add(getJson(repositoryType));
                	}
                }
            }
        	jsonObject.put("repositoryTypes", jsonRepositoryTypes);
        	// Add actions
        	PluginAction[] pluginActions = plugin.getActions();
        	JSONArray actionNames = new JSONArray();
        	if (pluginActions != null) {
        		for(int i=0; i<pluginActions.length; i++) {
        			PluginAction pluginAction = pluginActions[i];
        			if(pluginAction != null) {
        				actionNames.add(getJson(pluginAction));
        			}
        		}
        	}
        	jsonObject.put("actions", actionNames);
        	
        	// Add open actions
        	PluginOpenAction[] pluginOpenActions = plugin.getOpenActions();
        	JSONArray openActionNames = new JSONArray();
        	if (pluginOpenActions != null) {
        		for(int i=0; i<pluginOpenActions.length; i++) {
        			PluginOpenAction pluginOpenAction = pluginOpenActions[i];	
        			if(pluginOpenAction != null) {
        				openActionNames.add(getJson(pluginOpenAction));
        			}
        		}
        	}
        	jsonObject.put("openActions", openActionNames);
        	
        	// Add viewer definitions
        	PluginViewerDef[] pluginViewers = plugin.getViewers();
        	JSONArray viewerNames = new JSONArray();
        	if (pluginViewers != null) {
        		for(int i=0; i<pluginViewers.length; i++) {
        			PluginViewerDef pluginViewer = pluginViewers[i];
        			if(pluginViewer != null) {
        				viewerNames.add(getJson(pluginViewer));
        			}
        		}
        	}
        	jsonObject.put("viewerDefs", viewerNames);
        	
        	// Add features
        	PluginFeature[] pluginFeatures = plugin.getFeatures();
        	JSONArray featureNames = new JSONArray();
        	if (pluginFeatures != null) {
        		for(int i=0; i<pluginFeatures.length; i++) {
        			PluginFeature pluginFeature = pluginFeatures[i];
        			if(pluginFeature != null) {
        				featureNames.add(getJson(pluginFeature));
        			}
        		}
        	}
        	jsonObject.put("features", featureNames);
        	
        	// Add layouts
        	PluginLayout[] pluginLayouts = plugin.getLayouts();
        	JSONArray layoutNames = new JSONArray();
        	if (pluginLayouts != null) {
        		for(int i=0; i<pluginLayouts.length; i++) {
        			PluginLayout pluginLayout = pluginLayouts[i];
        			if(pluginLayout != null) {
        				layoutNames.add(getJson(pluginLayout));
        			}
        		}
        	}
        	jsonObject.put("layouts", layoutNames);
        	
        	// Add dependencies
        	String[] dependencies = plugin.getPluginDependencies();
        	// Dependencies are plain strings copied in order; a null array becomes [].
        	jsonObject.put("dependencies", toJSONArray(dependencies));        	
        }
        Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
    	return jsonObject;
    }
    
	/**
	 * Produces {id, label}, the same shape used for features and layouts, with the label localized
	 * for the request.
	 */
	public JSONObject getJson(PluginRepositoryType repositoryType){
		JSONObject dataSourceJSON = new JSONObject();
		dataSourceJSON.put("id", repositoryType.getId());
		dataSourceJSON.put("label", repositoryType.getName(request.getLocale()));
		
		return dataSourceJSON;
	}
	
	/**
	 * Both "id" and "viewerName" carry the viewer's id. launchUrl holds the pattern as returned,
	 * and serverTypes becomes [] when no supported types are given.
	 */
	public JSONObject getJson(PluginViewerDef pluginViewer){
		JSONObject viewerDefJSON = new JSONObject();
		viewerDefJSON.put("id", pluginViewer.getId());
		viewerDefJSON.put("viewerName", pluginViewer.getId());
		viewerDefJSON.put("label", pluginViewer.getName(request.getLocale()));
		viewerDefJSON.put("launchUrl", pluginViewer.getLaunchUrlPattern());
		viewerDefJSON.put("launchInSeparateWindow", pluginViewer.isLaunchInSeparateWindow());
		viewerDefJSON.put("serverTypes", toJSONArray(pluginViewer.getSupportedServerTypes()));
		viewerDefJSON.put("isPreviewViewer", pluginViewer.isPreviewViewer());
		
		return viewerDefJSON;
	}
	
	public JSONObject getJson(PluginFeature pluginFeature){
		JSONObject featureJSON = new JSONObject();
		featureJSON.put("id", pluginFeature.getId());
		featureJSON.put("label", pluginFeature.getName(request.getLocale()));
		
		return featureJSON;
	}
	
	public JSONObject getJson(PluginLayout pluginLayout){
		JSONObject layoutJSON =  new JSONObject();
		layoutJSON.put("id", pluginLayout.getId());
		layoutJSON.put("label", pluginLayout.getName(request.getLocale()));
		
		return layoutJSON;
	}
 
	/**
	 * Creates a JSON array from string array.
	 * @param stringArray string array
	 * @return JSON array containing strings from given string array.
	 */
	private JSONArray toJSONArray(String[] stringArray) {
		JSONArray jsonArray = new JSONArray();
		
		if (stringArray != null) {
			for(int n=0; n<stringArray.length; n++){
				jsonArray.add(stringArray[n]);
			}
		}
		return jsonArray;
	}
	
	/**
	 * Converts one action, writing every client-facing key even when its value is null. pluginId
	 * is null when the action names no plugin, and widgetType and widgetFunction are always null.
	 */
	private JSONObject getJson(PluginAction pluginAction){
		JSONObject jsonAction = new JSONObject();
		jsonAction.put("id", pluginAction.getId());
		jsonAction.put("label", pluginAction.getName(request.getLocale()));
		jsonAction.put("icon", pluginAction.getIcon());
		jsonAction.put("iconClass", pluginAction.getIconClass());
		if (pluginAction.getPluginId() != null) {
			jsonAction.put("pluginId", pluginAction.getPluginId());
		}
		else {
			jsonAction.put("pluginId", null);
		}
		jsonAction.put("action", pluginAction.getActionFunction());
		JSONUtils.put(jsonAction, "multiDoc", pluginAction.isMultiDoc());
		JSONUtils.put(jsonAction, "global", pluginAction.isGlobal());
    	jsonAction.put("privilegeName", pluginAction.getPrivilege());
    	jsonAction.put("widgetType", null);
		jsonAction.put("widgetFunction", null);
		// serverTypes is stored exactly as the action returns it, without going through
		// toJSONArray as the open-action converter does.
		jsonAction.put("serverTypes", pluginAction.getServerTypes());
		jsonAction.put("actionModelClass", pluginAction.getActionModelClass());
		
		return jsonAction;
	}
	
	/**
	 * Open actions carry content types and server types as arrays; each is [] when the action
	 * returns null.
	 */
	private JSONObject getJson(PluginOpenAction pluginOpenAction){
		JSONObject jsonOpenAction = new JSONObject();
		jsonOpenAction.put("id", pluginOpenAction.getId());
		jsonOpenAction.put("label", pluginOpenAction.getName(request.getLocale()));
		jsonOpenAction.put("contentTypes",  toJSONArray(pluginOpenAction.getContentTypes()));
		jsonOpenAction.put("serverTypes",  toJSONArray(pluginOpenAction.getServerTypes()));
		return jsonOpenAction;
	}
	
}
