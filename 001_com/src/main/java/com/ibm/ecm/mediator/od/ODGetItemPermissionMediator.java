package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator represents the permission of an item.
 */
public class ODGetItemPermissionMediator extends BaseMediator
{
	/**
	 * Permission defaults to true, so an item counts as permitted until setPermission(false) is
	 * called.
	 */
	public boolean getPermission() {
		return this.hasPermission;
	}
	
	public void setPermission(boolean permStatus) {
		this.hasPermission = permStatus;
	}
	
	// JSON Object attributes
	private boolean hasPermission = true;

	/**
	 * Creates a new <code>ODGetItemPermissionMediator</code> instance.
	 * 
	 * @param req
	 *            the <code>HttpServletRequest</code>
	 * @param messageResources
	 *            the <code>MessageResources</code>
	 * @param locale
	 *            the locale
	 */
	public ODGetItemPermissionMediator(HttpServletRequest req,
		MessageResources messageResources, Locale locale) {
		super(req, messageResources, locale);
	}

	/**
	 * Returns the mediator object as a JSON object.
	 * 
	 * @return the JSON object that represents the item permission
	 */
	public JSONObject toJSONObject() {
		String method = "toJSONObject";
		Logger.logEntry(this, method, request);

		// Starts from a new object rather than super.toJSONObject(), so the response holds only
		// "hasPermission" and none of the base mediator's fields.
		JSONObject object = new JSONObject();
		
		object.put("hasPermission", this.hasPermission);
		
		Logger.logDebug(this, method, request, "Returning JSON:"
			+ object.toString());
		Logger.logExit(this, method, request);
		return object;
	}

}
