package com.ibm.ecm.mediator.viewer;

import com.ibm.ecm.beans.viewer.ViewServicesInfo;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class is a mediator class for view services information.
 */
public class ViewServicesInfoMediator extends BaseMediator {
	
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
	 * The view services information
	 */
	private ViewServicesInfo viewServicesInfo;
	
	/**
	 * The constructor
	 * @param request The servlet request
	 * @param messageResources The message resources.
	 * @param locale The locale with which the messages were loaded.
	 */
	public ViewServicesInfoMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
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
	 * The view services information getter.
	 * @return The view services information
	 */
	public ViewServicesInfo getViewServicesInfo() {
		return viewServicesInfo;
	}

	/**
	 * The view services information setter.
	 * @param viewServicesInfo The view services information
	 */
	public void setViewServicesInfo(ViewServicesInfo viewServicesInfo) {
		this.viewServicesInfo = viewServicesInfo;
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
	 * Creates a JSON object from the contents of this object mediator.
	 * @return The JSON object populated with the contents of this object mediator
	 */
	public JSONObject toJSONObject(){
		final String methodName = "toJSONObject";
		JSONObject result = super.toJSONObject();
		result.put("docUrl", getDocUrl());
		result.put("contentType", getContentType());
		result.put("serverType", getServerType());
		// Capability keys appear only when view services information is set. Without it the result
		// holds just the base fields and the three strings, and that form cannot be read back by
		// fromJSONObject below.
		if(viewServicesInfo != null){
			JSONUtils.put(result, "pageCount", viewServicesInfo.getPageCount());
			JSONUtils.put(result, "canRotate", viewServicesInfo.canRotate());
			JSONUtils.put(result, "canEnhance", viewServicesInfo.canEnhance());
			JSONUtils.put(result, "canInvert", viewServicesInfo.canInvert());
			JSONUtils.put(result, "canShowAnnotations", viewServicesInfo.canShowAnnotations());
			JSONUtils.put(result, "canBalance", viewServicesInfo.canBalance());
			JSONUtils.put(result, "canPrint", viewServicesInfo.canPrint());
			JSONUtils.put(result, "canManipulatePages", viewServicesInfo.canManipulatePages());
			JSONUtils.put(result, "minScale", viewServicesInfo.getMinScale());
			JSONUtils.put(result, "maxScale", viewServicesInfo.getMaxScale());
		}
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(result.toString()).toString());
		return result;
	}

	/**
	 * Populates this object mediator from a JSON object.
	 * @param jsonObject The JSON object with the contents for this object mediator
	 */
	public void fromJSONObject(JSONObject jsonObject){
		// docUrl, contentType and serverType are not read back and keep their current values.
		super.fromJSONObject(jsonObject);
		// All ten keys are required, since a missing one makes get return null and toString throw
		// NullPointerException. pageCount must be integer text, so "12" gives 12 but "12.0" throws
		// NumberFormatException.
		int pageCount = new Integer(jsonObject.get("pageCount").toString()).intValue();
		// Boolean parsing yields true only for "true" in any letter case. "TRUE" gives true, while
		// "yes" or "1" give false without any error.
		boolean canRotate = new Boolean(jsonObject.get("canRotate").toString()).booleanValue();
		boolean canEnhance = new Boolean(jsonObject.get("canEnhance").toString()).booleanValue();
		boolean canInvert = new Boolean(jsonObject.get("canInvert").toString()).booleanValue();
		boolean canShowAnnotations = new Boolean(jsonObject.get("canShowAnnotations").toString()).booleanValue();
		boolean canBalance = new Boolean(jsonObject.get("canBalance").toString()).booleanValue();
		boolean canPrint = new Boolean(jsonObject.get("canPrint").toString()).booleanValue();
		boolean canManipulatePages = new Boolean(jsonObject.get("canManipulatePages").toString()).booleanValue();
		// Double parsing also accepts integer text, so "2" gives 2.0.
		double minScale = new Double(jsonObject.get("minScale").toString()).doubleValue();
		double maxScale = new Double(jsonObject.get("maxScale").toString()).doubleValue();

		// The arguments are positional and must stay in the constructor's order, because swapping
		// two booleans or the two scales still compiles.
		ViewServicesInfo viewServicesInfo = new ViewServicesInfo(pageCount,
				canRotate, canEnhance, canInvert,
				canShowAnnotations, canBalance, canPrint,
				canManipulatePages, minScale, maxScale);
		setViewServicesInfo(viewServicesInfo);
	}
}
