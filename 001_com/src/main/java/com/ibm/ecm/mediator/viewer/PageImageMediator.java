package com.ibm.ecm.mediator.viewer;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class is a mediator class for page images.
 */
public class PageImageMediator extends BaseMediator {
	
	/**
	 * The document URL property
	 */
	private String docUrl = null;
	/**
	 * The document content type
	 */
	private String contentType = null;
	/**
	 * The server type
	 */
	private String serverType = null;
	/**
	 * The page number property
	 */
	private int pageNo = 1;
	/**
	 * The scale property
	 */
	private double scale = 1.0;
	/**
	 * The rotation property
	 */
	private int rotation = 0;
	/**
	 * The inverted property
	 */
	private boolean inverted = false;
	/**
	 * The brightness property
	 */
	private double brightness = 1.0; // default is NO change
	/**
	 * The contrast property
	 */
	private double contrast = 1.0; // default is NO change
	/**
	 * The image property
	 */
	private String image = null;

	/**
	 * The constructor.
	 * @param request The servlet request
	 * @param messageResources The message resources
	 * @param locale The locale with which the messages were loaded
	 */
	public PageImageMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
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
	 * The server type getter
	 * @return The server type
	 */
	public String getServerType(){
		return serverType;
	}

	/**
	 * The server type setter
	 * @param serverType The server type
	 */
	public void setServerType(String serverType){
		this.serverType = serverType;
	}
	
	/**
	 * The contrast getter.
	 * @return The contrast
	 */
	public double getContrast() {
		return contrast;
	}

	/**
	 * The contrast setter.
	 * @param contrast The contrast
	 */
	public void setContrast(double contrast) {
		this.contrast = contrast;
	}

	/**
	 * The inverted getter.
	 * @return Indicates whether the image is inverted
	 */
	public boolean isInverted() {
		return inverted;
	}

	/**
	 * The inverted setter.
	 * @param inverted Indicates whether the image is inverted
	 */
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	/**
	 * The page number getter.
	 * @return The page number
	 */
	public int getPageNo() {
		return pageNo;
	}

	/**
	 * The page number setter.
	 * @param pageNo The page number
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * The rotation getter.
	 * @return The rotation
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * The rotation setter.
	 * @param rotation The rotation
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * The scale getter.
	 * @return The scale
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * The scale setter.
	 * @param scale The scale
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * The brightness getter.
	 * @return The brightness
	 */
	public double getBrightness() {
		return brightness;
	}

	/**
	 * The brightness setter.
	 * @param brightness The brightness
	 */
	public void setBrightness(double brightness) {
		this.brightness = brightness;
	}
	
	/**
	 * The image property getter.
	 * @return The image property
	 */
	public String getImage(){
		return image;
	}
	
	/**
	 * The image property setter.
	 * @param image The image property
	 */
	public void setImage(String image){
		this.image = image;
	}

	/**
	 * Creates a JSON object from the contents of this object mediator.
	 * @return The JSON object populated with the contents of this object mediator
	 */
	public JSONObject toJSONObject(){
		final String methodName = "toJSONObject";
		
		JSONObject result = super.toJSONObject();
		// The string fields may be null here, because each starts as null until its setter is
		// called.
		result.put("docUrl", getDocUrl());
		result.put("contentType", getContentType());
		result.put("serverType", getServerType());
		// Page settings are always written, even when never set, using the field defaults: page 1,
		// scale 1.0, rotation 0, not inverted, and contrast and brightness 1.0.
		JSONUtils.put(result, "pageNo", getPageNo());
		JSONUtils.put(result, "scale", getScale());
		JSONUtils.put(result, "rotation", getRotation());
		JSONUtils.put(result, "inverted", isInverted());
		JSONUtils.put(result, "contrast", getContrast());
		JSONUtils.put(result, "brightness", getBrightness());
		result.put("image", getImage());
			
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
		// Only the image is read back. Page number, scale, rotation, inversion, contrast and
		// brightness keep their current values, which on a new instance are the defaults, so a
		// round trip through JSON does not restore them.
		super.fromJSONObject(jsonObject);
		// The "image" key is required. If it is absent, get returns null and toString throws
		// NullPointerException.
		setImage(jsonObject.get("image").toString());
	}
}
