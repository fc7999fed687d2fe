package com.ibm.ecm.mediator.viewer;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class is a mediator class for document conversion.
 */
public class DocumentConversionMediator extends BaseMediator {
	
	/**
	 * The document URL property
	 */
	private String docUrl = null;
	/**
	 * The content type
	 */
	private String contentType = null;
	/**
	 * The server type
	 */
	private String serverType = null;
	/**
	 * The document property
	 */
	private String document = null;
	/**
	 * The packaged content cache ID.
	 */
	public String packagedContentCacheId = null;

	/**
	 * The constructor.
	 * @param request The servlet request
	 * @param messageResources The message resources
	 * @param locale The locale with which the messages were loaded
	 */
	public DocumentConversionMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * The document URL getter.
	 * @return The document URL
	 */
	public String getDocUrl() {
		return docUrl;
	}

	/**
	 * The document URL setter.
	 * @param docUrl The document URL
	 */
	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}
	
	/**
	 * The content type getter.
	 * @return The content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * The content type setter.
	 * @param contentType The content type
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The server type getter.
	 * @return The server type
	 */
	public String getServerType(){
		return serverType;
	}
	
	/**
	 * The server type setter.
	 * @param serverType The server type
	 */
	public void setServerType(String serverType){
		this.serverType = serverType;
	}
	
	/**
	 * The document getter.
	 * @return The document
	 */
	public String getDocument() {
		return document;
	}

	/**
	 * The document setter.
	 * @param document The document
	 */
	public void setDocument(String document) {
		this.document = document;
	}
	

	/**
	 * The packaged content cache ID getter.
	 * @return The packaged content cache ID
	 */
	public String getPackagedContentCacheId() {
		return packagedContentCacheId;
	}

	/**
	 * The packaged content cache ID setter.
	 * @param packagedContentCacheId The packaged content cache ID
	 */
	public void setPackagedContentCacheId(String packagedContentCacheId) {
		this.packagedContentCacheId = packagedContentCacheId;
	}

	/**
	 * Creates a JSON object from the contents of this object mediator.
	 * @return The JSON object populated with the contents of this object mediator
	 */
	public JSONObject toJSONObject(){
		final String methodName = "toJSONObject";
		// Base fields go in first. The keys put below are written after them, so a base key with
		// the same name would be replaced by this mediator's value.
		JSONObject result = super.toJSONObject();
		// Any of these fields may still be null here, because each starts as null and only its
		// setter changes it.
		result.put("docUrl", getDocUrl());
		result.put("contentType", getContentType());
		result.put("serverType", getServerType());
		result.put("document", getDocument());
		result.put("packagedContentCacheId", getPackagedContentCacheId());
			
		// The message string, which holds the whole serialized object, is built before logDebug is
		// called, whatever the log level.
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(result.toString()).toString());
		return result;
	}

	/**
	 * Populates this object mediator from a JSON object.
	 * @param jsonObject The JSON object with the contents for this object mediator
	 */
	public void fromJSONObject(JSONObject jsonObject){
		// Only the document is read back. docUrl, contentType, serverType and
		// packagedContentCacheId keep whatever values this object already had.
		super.fromJSONObject(jsonObject);
		// The "document" key is required. If it is absent, get returns null and toString throws
		// NullPointerException; a non-string value is stored as its toString text.
		setDocument(jsonObject.get("document").toString());
	}
}
