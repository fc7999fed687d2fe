package com.ibm.ecm.mediator;

import com.ibm.ecm.json.JSONResponse;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator that carries OAuth token information.
 */
public class OAuthMediator extends BaseMediator {


	/**
	 * All three fields stay at their defaults until a setter is called. Subclasses can also set
	 * them directly because they are protected.
	 */
	protected String accessToken = null;
	protected boolean tokenInitialized = false;
	protected String lastUserName = null;
	
	public OAuthMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	protected OAuthMediator(HttpServletRequest request,
			BaseMediator baseMediator) {
		super(request, baseMediator);
	}
	
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public boolean getTokenInitialized() {
		return tokenInitialized;
	}

	public void setTokenInitialized(boolean tokenInitialized) {
		this.tokenInitialized = tokenInitialized;
	}

	public String getLastUserName() {
		return lastUserName;
	}

	public void setLastUserName(String lastUserName) {
		this.lastUserName = lastUserName;
	}
	
	/**
	 * Adds the OAuth token data of this Mediator to the given JSON response,
	 * followed by the parent's data.
	 * @param jsonObject  The JSON response to fill
	 */
	@Override
	public void toJSONObject(JSONResponse jsonObject) {

		// Null fields are left out of the response, while tokenInitialized is always written. This
		// mediator's keys are put before the parent adds its data.
		if( accessToken != null ) {
			jsonObject.put("accessToken", accessToken);
		}
	
		if( lastUserName != null ) {
			jsonObject.put("lastUserName", lastUserName);
		}
	
		jsonObject.put("tokenInitialized", tokenInitialized);
		
		super.toJSONObject(jsonObject);	
	}


}
