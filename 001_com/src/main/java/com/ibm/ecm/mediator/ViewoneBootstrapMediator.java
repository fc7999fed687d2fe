package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.json.JSONViewoneBootstrapResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ViewoneBootstrapMediator extends BaseMediator {

	
	/** The JSON Response */
	JSONViewoneBootstrapResponse jsonResponse = null;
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

	public ViewoneBootstrapMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
		jsonResponse = new JSONViewoneBootstrapResponse(request);
		
		//get the docUrl from parameters and set it as the get content url
		String docUrl = request.getParameter("docUrl");
        if (docUrl != null) 
        	setGetContentUrl(docUrl);
	}

	/**
	 * @param getAnnotationUrl the getAnnotationUrl to set
	 */
	public void setGetAnnotationUrl(String getAnnotationUrl) {
		jsonResponse.setGetAnnotationUrl(getAnnotationUrl);
	}

	/**
	 * @param updateAnnotationUrl the updateAnnotationUrl to set
	 */
	public void setUpdateAnnotationUrl(String updateAnnotationUrl) {
		jsonResponse.setUpdateAnnotationUrl(updateAnnotationUrl);
	}
	
	/**
	 * @param getContentUrl the getContentUrl to set
	 */
	public void setGetContentUrl(String getContentUrl) {
		jsonResponse.setGetContentUrl(getContentUrl);
	}
	
	/**
	 * @return get content url
	 */
	public String getGetContentUrl() {
		return jsonResponse.getGetContentUrl();
	}
	
	/**
	 * @param viewerId the virtual viewer id to set
	 */
	public void setVirtualViewerId(String viewerId) {
		jsonResponse.setVirtualViewerId(viewerId);
	}
	
	/**
	 * @return  virtual viewer id
	 */
	public String getVirtualViewerId() {
		return jsonResponse.getVirtualViewerId();
	}
	
	/**
	 * @param editRedactionReasonList the edit redaction reasons to set
	 */
	public void setEditRedactionReasons(List<RedactionReasonConfig> editRedactionReasonList) {
		try {
			jsonResponse.setEditRedactionReasons(editRedactionReasonList);
		} catch (Exception e) {
			Logger.logError(this, "setEditRedactionReasons", request, e);
		}
	}

	/**
	 * @param userDisplayNameMap the user display name map to set
	 */
	public void setUserDisplayNameMap(Map<String, String> userDisplayNameMap) {
		jsonResponse.setUserDisplayNameMap(userDisplayNameMap);
	}

	/**
	 * @param contentElementList the contentElementList to set
	 */
	public void setContentElementList(List<Integer> contentElementList) {
		jsonResponse.setContentElementList(contentElementList);
	}
	
	/**
	 * @param skipCustomTooltip the skipCustomTooltip to set
	 */
	public void setSkipCustomTooltip(boolean skipCustomTooltip) {
		jsonResponse.setSkipCustomTooltip(skipCustomTooltip);
	}

	/**
	 * @param coldTemplateUrl the coldTemplateUrl to set
	 */
	public void setColdTemplateUrl(String coldTemplateUrl) {
		jsonResponse.setColdTemplateUrl(coldTemplateUrl);
	}

	/**
	 * @param annotationHideButtons the annotationHideButtons to set
	 */
	public void setAnnotationHideButtons(String annotationHideButtons) {
		jsonResponse.setAnnotationHideButtons(annotationHideButtons);
	}

	/**
	 * @param annotationHideContextButtons the annotationHideContextButtons to set
	 */
	public void setAnnotationHideContextButtons(String annotationHideContextButtons) {
		jsonResponse.setAnnotationHideContextButtons(annotationHideContextButtons);
	}

	/**
	 * @param annotationHideContextButtonIds the annotationHideContextButtonIds to set
	 */
	public void setAnnotationHideContextButtonIds(String annotationHideContextButtonIds) {
		jsonResponse.setAnnotationHideContextButtonIds(annotationHideContextButtonIds);
	}

	/**
	 * @param filenetSystem the filenetSystem to set
	 */
	public void setFilenetSystem(int filenetSystem) {
		jsonResponse.setFilenetSystem(filenetSystem);
	}

	/**
	 * @param fileNetUG the fileNetUG to set
	 */
	public void setFileNetUG(String fileNetUG) {
		jsonResponse.setFileNetUG(fileNetUG);
	}

	/**
	 * @param fnSecURL the fnSecURL to set
	 */
	public void setFnSecURL(String fnSecURL) {
		jsonResponse.setFnSecURL(fnSecURL);
	}

	/**
	 * @param customAnnotationToolTip the customAnnotationToolTip to set
	 */
	public void setCustomAnnotationToolTip(String customAnnotationToolTip) {
		jsonResponse.setCustomAnnotationToolTip(customAnnotationToolTip);
	}
	
	/**
	 * @param parameter the original request parameter name to use as key
	 * @param value the value for request parameter
	 */
	public void setViewOneParameter(String parameter, String value) {
		jsonResponse.setViewOneParameter(parameter,value);
	}

	/**
	 * @param value the version checkout available setting
	 */
	public void setVersionCheckoutAvailable(boolean value) {
		jsonResponse.setVersionCheckoutAvailable(value);
	}

	/**
	 * @param value the versioning available setting
	 */
	public void setVersioningAvailable(boolean value) {
		jsonResponse.setVersioningAvailable(value);
	}
	
	/**
	 * @param value the part file name setting
	 */
	public void setPartFileName(String value) {
		jsonResponse.setPartFileName(value);
	}
	
	/**
	 * @param value the redaction save mode setting
	 */		
	public void setRedactionSaveMode(String value) {
		jsonResponse.setRedactionSaveMode(value);
	}

	/**
	 * @param value the redaction add doc mode setting
	 */
	public void setRedactionAddDocumentMode(String value) {
		jsonResponse.setRedactionAddDocumentMode(value);
	}

	/**
	 * Transform this BaseMediator into a JSONObject.
	 * 
	 * @return A JSONObject.
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";

		Logger.logDebug(this, methodName, this.request, "Returning JSON:"
				+ jsonResponse.toString());
		
		return jsonResponse;
	}

}
