package com.ibm.ecm.mediators.box;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.util.MessageResources;

/**
 * Mediator to return a thumbnail.
 */
public class BoxThumbnailMediator extends BaseMediator {
	private static final long serialVersionUID = 1L;

    byte[] thumbnail = null;

	public BoxThumbnailMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}
	
	protected BoxThumbnailMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public byte[] getThumbnail() {
	    return this.thumbnail;
	}
	public void setThumbnail(byte[] thumbnail) {
	    this.thumbnail = thumbnail;
	}

	/**
	 * Update and populate JSON object.
	 *
	 * @return JSON object representing request results.
	 */
    public JSONObject toJSONObject() {
    	final String methodName = "toJSONObject";  //$NON-NLS-1$
    	Logger.logEntry(this, methodName, request);

        JSONObject jsonObject = super.toJSONObject();

        // A null or zero-length thumbnail adds neither key, so clients must handle a response that
        // has no "mimeType" or "image" at all.
        if (thumbnail != null && thumbnail.length > 0) {
            jsonObject.put("mimeType", "image/png");
            // The data URI carries the same media type as "mimeType", and that key is always
            // "image/png" whatever the bytes hold. Example: bytes {1, 2, 3} give
            // "data:image/png;base64,AQID".
            jsonObject.put("image", "data:image/png;base64," + Base64.encodeBase64String(thumbnail));
        }

		Logger.logDebug(this, methodName, request, "Returning JSON: " + //$NON-NLS-1$
				jsonObject.toString());

		Logger.logExit(this, methodName, request);

		return jsonObject;
    }
}
