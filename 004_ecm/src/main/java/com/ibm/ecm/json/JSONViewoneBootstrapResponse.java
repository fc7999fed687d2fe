package com.ibm.ecm.json;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A JSONResponse helper for the viewoneBootstrap JSON data.
 * 
 */
public class JSONViewoneBootstrapResponse extends JSONResponse {
	/**
	 * viewOneParameters is nested inside viewOneBootstrap, which is nested inside this response.
	 * Both are stored by reference, so later puts on these fields show up in the serialized
	 * response.
	 */
	protected JSONObject viewOneBootstrap = new JSONObject();
	protected JSONObject viewOneParameters = new JSONObject();
	protected String currentSecurityToken;
	
	/**
	 * This constructor allows no XSS security token to be added to URLs in the response.
	 * It should be avoided in favour of the alternate constructor below. 
	 */
	public JSONViewoneBootstrapResponse() {
		super();
		// With no request there is no token, and every URL setter stores its URL unchanged.
		initialize(null);
		Logger.logError(this, "JSONViewoneBootstrapResponse()", "The deprecated JSONViewoneBootstrapResponse constructor was called."); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Create a viewonebootstrap response adding a security token to any URL it contains.
	 * @param request the HTTP servlet request which is used to generate the security token.
	 */
	public JSONViewoneBootstrapResponse(HttpServletRequest request) {
		super();
		initialize(request);
	}

	/**
	 * Internal initialization
	 * @param request the HTTP servlet request or null
	 */
	private void initialize(HttpServletRequest request) {
		// One token is generated per response and reused for every URL set on it.
		currentSecurityToken = (request != null) ? new SecurityTokenManager().generateToken(request) : null;
		viewOneBootstrap.put("viewOneParameters", viewOneParameters); //$NON-NLS-1$
		this.put("viewOneBootstrap", viewOneBootstrap); //$NON-NLS-1$

		// default viewone response properties
		this.setVersionCheckoutAvailable(false);
	}

	/**
	 * Provide the URL to get the annotations.
	 * 
	 * @param getAnnotationUrl
	 */
	public void setGetAnnotationUrl(String getAnnotationUrl) {
		// A null URL is skipped, so any earlier value for the key remains.
		setIfNotNull("getAnnotationUrl", refreshSecurityToken(getAnnotationUrl)); //$NON-NLS-1$
	}

	/**
	 * Returns the URL to get the annotations.
	 * 
	 * @return the getAnnotationUrl
	 */
	public String getGetAnnotationUrl() {
		return (String) this.viewOneBootstrap.get("getAnnotationUrl"); //$NON-NLS-1$
	}

	/**
	 * Provide the URL to update the annotations.
	 * 
	 * @param updateAnnotationUrl
	 */
	public void setUpdateAnnotationUrl(String updateAnnotationUrl) {
		setIfNotNull("updateAnnotationUrl", refreshSecurityToken(updateAnnotationUrl)); //$NON-NLS-1$
	}

	/**
	 * Gets the URL to update the annotations.
	 * 
	 * @return the updateAnnotationUrl
	 */
	public String getUpdateAnnotationUrl() {
		return (String) this.viewOneBootstrap.get("updateAnnotationUrl"); //$NON-NLS-1$
	}
	
	/**
	 * @param getContentUrl the getContentUrl to get the content
	 */
	public void setGetContentUrl(String getContentUrl) {
		// Unlike the other URL setters, this one stores a null value instead of skipping it.
		this.viewOneBootstrap.put("getContentUrl", refreshSecurityToken(getContentUrl)); //$NON-NLS-1$
	}

	/**
	 * @return the getContentUrl
	 */
	public String getGetContentUrl() {
		return (String) this.viewOneBootstrap.get("getContentUrl"); //$NON-NLS-1$
	}
	
	/**
	 * @param viewerId the virtual viewer ID
	 */
	public void setVirtualViewerId(String viewerId) {
		this.viewOneBootstrap.put("viewerId", viewerId); //$NON-NLS-1$
	}

	/**
	 * @return the virtual viewer ID
	 */
	public String getVirtualViewerId() {
		return (String) this.viewOneBootstrap.get("viewerId"); //$NON-NLS-1$
	}

	/**
	 * @param editRedactionReasonList the list of redaction reasons used to edit redaction annotation
	 */
	public void setEditRedactionReasons(List<RedactionReasonConfig> editRedactionReasonList) throws Exception {
		JSONArray editRedactionReasons = new JSONArray();
		// A null list throws NullPointerException. The whole editRedactionReasons array is
		// replaced, never merged.
		for (RedactionReasonConfig redactionReasonConfig: editRedactionReasonList) {
			JSONObject redactionReason = new JSONObject();
			String id = redactionReasonConfig.getObjectId();
			String name = redactionReasonConfig.getName();
			String description = redactionReasonConfig.getDescription();
			// If idToGuid throws, the loop stops before the final put, so any earlier
			// editRedactionReasons value stays unchanged.
			redactionReason.put("id", Config.idToGuid(id)); //$NON-NLS-1$
			// A missing name falls back to "unknown (" + id + ")", for example "unknown (42)" for
			// id "42". A missing description becomes an empty string.
			redactionReason.put("name", (name != null) ? name : "unknown (" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			redactionReason.put("description", (description != null) ? description : ""); //$NON-NLS-1$ //$NON-NLS-2$
			editRedactionReasons.add(redactionReason);
		}
		this.viewOneBootstrap.put("editRedactionReasons", editRedactionReasons); //$NON-NLS-1$
	}

	/**
	 * @param userDisplayNameMap the map of user ID to user display name
	 */
	public void setUserDisplayNameMap(Map<String, String> userDisplayNameMap) {
		JSONObject userDisplayNames = new JSONObject();
		// Entries are copied into a new JSONObject, so later changes to the map are not reflected.
		// A null map throws NullPointerException.
		for (String userId: userDisplayNameMap.keySet()) {
			userDisplayNames.put(userId, userDisplayNameMap.get(userId));
		}
		this.viewOneBootstrap.put("userDisplayNames", userDisplayNames); //$NON-NLS-1$
	}

	/**
	 * @param contentElementList the list of content element indexes
	 */
	public void setContentElementList(List<Integer> contentElementList) {
		JSONArray contentElements = new JSONArray();
		// A null list throws NullPointerException, and null elements are kept as null entries.
		for (Integer contentElement : contentElementList) {
			contentElements.add(contentElement);
		}
		this.viewOneBootstrap.put("contentElements", contentElements); //$NON-NLS-1$
	}

	/**
	 * @param contentElementTypeList the list of content element types
	 */
	public void setContentElementTypeList(List<String> contentElementTypeList) {
		JSONArray contentElementTypes = new JSONArray();
		for (String contentElementType : contentElementTypeList) {
			contentElementTypes.add(contentElementType);
		}
		this.viewOneBootstrap.put("contentElementTypes", contentElementTypes); //$NON-NLS-1$
	}

	/**
	 * @param coldTemplateUrl the URL of the cold template to load for the viewer
	 */
	public void setColdTemplateUrl(String coldTemplateUrl) {
		setIfNotNull("coldTemplateUrl", refreshSecurityToken(coldTemplateUrl)); //$NON-NLS-1$
	}

	/**
	 * @return the coldTemplateUrl
	 */
	public String getColdTemplateUrl() {
		return (String) this.viewOneBootstrap.get("coldTemplateUrl"); //$NON-NLS-1$
	}

	/**
	 * @param annotationHideButtons the annotation buttons to hide
	 */
	public void setAnnotationHideButtons(String annotationHideButtons) {
		setV1IfNotNull("annotationHideButtons", annotationHideButtons); //$NON-NLS-1$
	}

	/**
	 * @param annotationHideContextButtons the annotation context buttons to hide
	 */
	public void setAnnotationHideContextButtons(String annotationHideContextButtons) {
		setV1IfNotNull("annotationHideContextButtons", annotationHideContextButtons); //$NON-NLS-1$
	}

	/**
	 * @param annotationHideContextButtonIds the IDs of the annotation context buttons to hide
	 */
	public void setAnnotationHideContextButtonIds(String annotationHideContextButtonIds) {
		setV1IfNotNull("annotationHideContextButtonIds", annotationHideContextButtonIds); //$NON-NLS-1$
	}

	/**
	 * @param value the FileNet server system number (0 - 4); other values are ignored
	 */
	public void setFilenetSystem(int value) {
		// Values outside 0 to 4 are ignored and leave any earlier value. Accepted values are
		// stored as strings, like the other viewer parameters.
		if (value >= 0 && value <= 4) {
			viewOneParameters.put("filenetSystem", String.valueOf(value)); //$NON-NLS-1$
		}
	}

	/**
	 * @param fileNetUG the FileNet user group assigned to the saved annotations.
	 */
	public void setFileNetUG(String fileNetUG) {
		setV1IfNotNull("fileNetUG", fileNetUG); //$NON-NLS-1$
	}
	/**
	 * @param fnSecURL the URL for document security
	 */
	public void setFnSecURL(String fnSecURL) {
		// This is the only viewOneParameters entry that receives the security token.
		setV1IfNotNull("fnSecURL", refreshSecurityToken(fnSecURL)); //$NON-NLS-1$
	}
	/**
	 * @param customAnnotationToolTip the text to be use as a tooltip for a custom annotation
	 */
	public void setCustomAnnotationToolTip(String customAnnotationToolTip) {
		setV1IfNotNull("customAnnotationToolTip", customAnnotationToolTip); //$NON-NLS-1$
	}

	/**
	 * Add the security token to the provided URL.
	 * @param url the URL to refresh with the security token in the response
	 * @return a URL including the newly generated token.
	 */
	private String refreshSecurityToken(String url) {
		// Without a token the URL is returned as given, including null.
		return (currentSecurityToken != null) ? new SecurityTokenManager().refreshSecurityToken(currentSecurityToken, url) : url;
	}
	
	/**
	 * @param value whether updating a checked-out version is available
	 */
	public void setVersionCheckoutAvailable(boolean value) {
		viewOneBootstrap.put("versionCheckoutAvailable", value); //$NON-NLS-1$
	}

	/**
	 * @param value whether versioning is available
	 */
	public void setVersioningAvailable(boolean value) {
		viewOneBootstrap.put("versioningAvailable", value); //$NON-NLS-1$
	}

	/**
	 * @param value the part file name
	 */
	public void setPartFileName(String value) {
		viewOneBootstrap.put("partFileName", value); //$NON-NLS-1$
	}

	/**
	 * @param value the redaction save mode
	 */
	public void setRedactionSaveMode(String value) {
		viewOneBootstrap.put("redactionSaveMode", value); //$NON-NLS-1$
	}

	/**
	 * Sets the redaction add document mode.
	 * 
	 * @param value The redaction add document mode.
	 */
	public void setRedactionAddDocumentMode(String value) {
		viewOneBootstrap.put("redactionAddDocumentMode", value);
	}

	/**
	 * @param value the document add mode
	 */
	public void setDocumentAddMode(String value) {
		viewOneBootstrap.put("documentAddMode", value); //$NON-NLS-1$
	}

	/**
	 * @param value true to skip the custom annotation tooltip
	 */
	public void setSkipCustomTooltip(boolean value) {
		viewOneBootstrap.put("skipCustomTooltip", value); //$NON-NLS-1$
	}

	/**
	 * @param documentId the document ID
	 */
	public void setDocumentId(String documentId) {
		viewOneBootstrap.put("documentId", documentId); //$NON-NLS-1$
	}

	/**
	 * Disable editing annotations
	 */
	public void disableEditingAnnotations() {
		viewOneBootstrap.put("disableEditingAnnotations", true); //$NON-NLS-1$
	}

	/**
	 * Disable printing of the viewed document.
	 */
	public void disablePrinting() {
		viewOneBootstrap.put("disablePrinting", true); //$NON-NLS-1$
	}

	/**
	 * Sets a viewer parameter if the value is not null.
	 * @param parameter the viewOneParameters key
	 * @param value the associated value
	 */
	public void setViewOneParameter(String parameter, String value) {
		// The value goes into viewOneParameters, not viewOneBootstrap, and a null value is
		// ignored.
		setV1IfNotNull(parameter, value);
	}

	/**
	 * Avoid NPEs, after verifying the value is not null, set the key with the given value into the viewOneBootstrap object.
	 * @param key the key to set into the viewOneBootstrap object
	 * @param value the associated value.
	 */
	protected void setIfNotNull(String key, String value) {
		// A null leaves an existing key untouched, so these setters cannot clear a value.
		if (value != null) {
			viewOneBootstrap.put(key, value);
		}
	}
	
	/**
	 * Avoid NPEs, after verifying the value is not null, set the key with the given value into the viewOneParameters object.
	 * @param key the key to set into the viewOneParameters object
	 * @param value the associated value.
	 */
	protected void setV1IfNotNull(String key, String value) {
		if (value != null) {
			viewOneParameters.put(key, value);
		}
	}
}
