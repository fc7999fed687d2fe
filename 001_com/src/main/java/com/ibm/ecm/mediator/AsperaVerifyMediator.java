package com.ibm.ecm.mediator;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the Aspera Verify JSON.
 */
public class AsperaVerifyMediator extends BaseMediator {

	private static final long serialVersionUID = 1L;

	private JSONObject asperaSettingsVerifyCode;

    /**
     * The constructor of AsperaVerifyMediator.
     * 
     * @param request The current http request.
     * @param messageResources The message resources.
     * @param locale The current locale.
     */
    public AsperaVerifyMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    /**
     * The stored object is what toJSONObject returns, with no copying or added base properties.
     */
    public void setAsperaSettingsVerifyCode(JSONObject verifyCodeJson) {
		this.asperaSettingsVerifyCode = verifyCodeJson;
	}

	/* (non-Javadoc)
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    public JSONObject toJSONObject() {
		return asperaSettingsVerifyCode;
    }

}
