package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.configuration.ViewerContentTypeConfig;
import com.ibm.ecm.configuration.ViewerDefConfig;
import com.ibm.ecm.configuration.ViewerMappingConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ViewersMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	/** Viewer configuration information */
	private ViewerConfig viewerConfig = null;

	/** Viewer definition information */
	private List<ViewerDefConfig> definitions = null;
	
	/** Viewer content type information */
	private List<ViewerContentTypeConfig> contentTypes = null;

	/** default viewer mapping information */
	private Collection<ViewerMappingConfig> defaultViewerMapping = null;

	/**
	 * Constructor
	 * 
	 * @param request
	 *            the HTTP request object
	 * @param messageResources
	 *            the message resources
	 * @param locale
	 *            the locale
	 */
	public ViewersMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Constructor
	 * 
	 * @param request
	 *            the HTTP request object
	 * @param baseMediator
	 *            the base mediator being wrapped
	 */
	protected ViewersMediator(HttpServletRequest request,
			BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/**
	 * Sets the viewer configuration
	 * 
	 * @param viewerConfig
	 *            The viewer configuration information
	 */
	public void setViewerConfig(ViewerConfig viewerConfig) {
		this.viewerConfig = viewerConfig;
	}

	/**
	 * @param definitions the definitions to set
	 */
	public void setViewerDefConfigs(List<ViewerDefConfig> definitions) {
		this.definitions = definitions;
	}

	/**
	 * @param contentTypes the contentTypes to set
	 */
	public void setViewerContentTypeConfigs(
			List<ViewerContentTypeConfig> contentTypes) {
		this.contentTypes = contentTypes;
	}

	/**
	 * Sets the default viewer mapping.
	 * @param defaultViewerMapping
	 *            A list of default viewer mappings.
	 */
	public void setDefaultViewerMappingConfigs(
			List<ViewerMappingConfig> defaultViewerMapping) {
		this.defaultViewerMapping = defaultViewerMapping;
	}

	/**
	 * Convert a String array to a JSONArray.
	 * 
	 * @param stringArray
	 *            A string array.
	 * @return A JSONArray.
	 */
	private JSONArray toJSONArray(String[] stringArray) {
		JSONArray jsonArray = new JSONArray();
		if (stringArray != null) {
			for (int n = 0; n < stringArray.length; n++) {
				jsonArray.add(stringArray[n]);
			}
		}
		return jsonArray;
	}

	/**
	 * Transform this BaseMediator into a JSONObject.
	 * 
	 * @return A JSONObject.
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";

		// Returned JSONObject
		JSONObject jsonObject = super.toJSONObject();

		try {
			ViewerConfig viewerConfig = this.viewerConfig;
			if (viewerConfig != null) {

				// viewer definitions
				JSONArray viewerDefsJSON = this.getViewerDefsJSON();
				jsonObject.put("viewerDefs",
						viewerDefsJSON);

				// view mappings
				jsonObject.put("viewerMappings",
						viewerConfig.getViewerMappingsJSON());

				// viewer content types
				JSONArray viewerContentTypesJSON = this
						.getViewerContentTypesJSON();
				jsonObject.put("viewerContentTypes",
						viewerContentTypesJSON);

				// default viewer mappings
				JSONArray defaultViewerMappingsJSON = this.getDefaultViewerMappingsJSON();
				jsonObject.put("defaultViewerMappings",
						defaultViewerMappingsJSON);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, this.request, e);
		}

		Logger.logDebug(this, methodName, this.request, "Returning JSON:"
				+ jsonObject.toString());

		return jsonObject;
	}
	
	/**
	 * @return viewer definitions as JSON
	 */
	public JSONArray getViewerDefsJSON() {
		JSONArray jsonViewerDefs = new JSONArray();
		if (this.definitions != null) {
			for (ViewerDefConfig defConfig : this.definitions) {
				jsonViewerDefs.add(defConfig.toJSON());
			}
		}
		return jsonViewerDefs;
	}
	
	/**
	 * @return viewer content types as JSON
	 */
	public JSONArray getViewerContentTypesJSON() {
		JSONArray jsonViewerContentTypes = new JSONArray();
		if (this.contentTypes != null) {
			for (ViewerContentTypeConfig contentTypeConfig : this.contentTypes) {
				jsonViewerContentTypes.add(contentTypeConfig.toJSON());
			}
		}
		return jsonViewerContentTypes;
	}

	/**
	 * 
	 * @return default viewer mappings as JSON
	 */
	public JSONArray getDefaultViewerMappingsJSON() {
		JSONArray jsonViewerMappings = new JSONArray();
		if (this.defaultViewerMapping != null) {
			for (ViewerMappingConfig mappingConfig : this.defaultViewerMapping) {
				jsonViewerMappings.add(mappingConfig.toJSON());
			}
		}
		return jsonViewerMappings;
	}
	
}
