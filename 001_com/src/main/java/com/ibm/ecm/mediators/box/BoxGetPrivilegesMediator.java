package com.ibm.ecm.mediators.box;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator that returns the privileges for a Box repository as a single-entry "servers" array.
 */
public class BoxGetPrivilegesMediator extends BaseMediator {
	private static final long serialVersionUID = 1L;

	/**
	 * The Box connection
	 */
	private BoxConnection connection = null;

	/**
	 * Constructor.
	 * 
	 * @param req
	 *            The servlet request
	 * @param baseMediator
	 *            The base mediator
	 */
	protected BoxGetPrivilegesMediator(HttpServletRequest req, BaseMediator baseMediator) {
		super(req, baseMediator);
	}

	/**
	 * The constructor.
	 * 
	 * @param req
	 *            The servlet request
	 * @param messageResources
	 *            The message resources
	 * @param locale
	 *            The locale with which the messages were loaded.
	 */
	public BoxGetPrivilegesMediator(HttpServletRequest req, MessageResources messageResources, Locale locale) {
		super(req, messageResources, locale);
	}

	/**
	 * The Box connection setter.
	 * 
	 * @param connection
	 *            The Box connection
	 */
	public void setConnection(BoxConnection connection) {
		this.connection = connection;
	}

	@SuppressWarnings("unchecked")
	/**
	 * Creates a JSON object from the contents of this
	 * com.ibm.ecm.mediators.box.BoxGetPrivilegesMediator object.
	 * 
	 * @return The JSON object populated with the contents of this
	 *         com.ibm.ecm.mediators.box.BoxGetPrivilegesMediator object.
	 */
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";

		JSONObject result = super.toJSONObject();
		JSONArray jsonServers = new JSONArray();

		JSONObject jsonPrivilages = new JSONObject();
		// With a connection, the connection fills in the privileges for its own repository id.
		// Without one, the only privilege sent is foldering, set to true.
		if (connection != null) {
			connection.addPermissionsToJSON(jsonPrivilages, request, connection.getRepositoryId());
		} else {
			jsonPrivilages.put("priv_foldering", true);
		}

		// The array always holds exactly one privileges object, whichever branch ran.
		jsonServers.add(jsonPrivilages);

		result.put("servers", jsonServers);

		// The message string, which holds the whole serialized object, is built before logDebug is
		// called, whatever the log level.
		Logger.logDebug(this, METHOD_NAME, request, new StringBuffer("Returning JSON: ").append(result.toString())
				.toString());
		return result;
	}
}
