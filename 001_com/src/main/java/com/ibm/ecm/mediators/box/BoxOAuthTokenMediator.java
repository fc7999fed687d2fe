/*
 * Carries a Box OAuth access token into the JSON reply, adding it as "accessToken" beside the base
 * mediator's fields.
 */
package com.ibm.ecm.mediators.box;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class BoxOAuthTokenMediator extends BaseMediator {

	private static final long serialVersionUID = -8857126583641348216L;
	/**
	 * Package-visible and left null until setAccessTokent is called.
	 */
	String accessToken;

	public BoxOAuthTokenMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	public void setAccessTokent(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public JSONObject toJSONObject() {

		JSONObject jsonObject = super.toJSONObject();
		jsonObject.put("accessToken", accessToken); //$NON-NLS-1$

		return jsonObject;
	}

}
