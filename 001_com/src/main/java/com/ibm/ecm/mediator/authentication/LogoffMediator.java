package com.ibm.ecm.mediator.authentication;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Serializable data required for a successful and possibly unsuccessful logoff
 * operation.
 * 
 */
public class LogoffMediator extends BaseMediator {

	/**
	 * toJSONObject sends this value under repositoryId, and fromJSONObject reads it back from
	 * there.
	 */
	public String serverDisplayName = null;

	/**
	 * Returns the serverDisplayName
	 * 
	 * @return the serverDisplayName
	 */
	public String getServerDisplayName() {
		return serverDisplayName;
	}

	/**
	 * Set serverDisplayName
	 * 
	 * @param serverDisplayName
	 *            the serverDisplayName
	 */
	public void setServerDisplayName(String serverDisplayName) {
		this.serverDisplayName = serverDisplayName;
	}

	/**
	 * Constructs an instance of LogoffMediator.
	 * 
	 * @param request
	 *            the servlet request
	 * @param resources
	 *            message resources
	 * @param locale
	 *            logoff locale
	 */
	public LogoffMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Returns the JSONObject representing this object.
	 * 
	 * @return the JSONObject representing this object
	 */
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		
		JSONObject json = super.toJSONObject();

		// When no name is set the key is left out rather than sent as null.
		if (getServerDisplayName() != null) {
			json.put("repositoryId", getServerDisplayName());
		}

		Logger.logDebug(this, methodName, request,
				new StringBuffer("Returning JSON: ").append(json.toString()).toString());

		return json;
	}

	/**
	 * Sets the values of the data bean from JSON data.
	 * 
	 * @param json
	 *            JSON data
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		super.fromJSONObject(json);

		// Reads the repositoryId entry when present; if it is absent the name is left unset.
		// A non-string value is stored as its string form.
		Object repositoryId = json.get("repositoryId");
		if (repositoryId != null) {
			setServerDisplayName(repositoryId.toString());
		}
	}

}
