package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * A Mediator used to translate the JSON request and response used to access a Content Manager logoff object into
 * <code>CMLogoffMediator</code> object that is passed to and from the Stuts Action class.
 */
public class CMLogoffMediator extends BaseMediator {

	/**
	 * Constructs a new <code>CMLogoffMediator</code> instance with the specified input parameters.
	 * 
	 * @param request
	 *            The <code>HttpServletRequest</code> for current request
	 * @param messageResources
	 *            The <code>MessageResources</code> containing the localized messages.
	 * @param locale
	 *            The <code>Locale</code> associated with the request instance.
	 */
	public CMLogoffMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Returns the JSONObject instance representing a object in the Content Manager system.
	 * 
	 * @return The encoded object.
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
    	// Logoff adds no fields, so the response is exactly the base object, which is only logged
    	// here.
    	JSONObject jsonObject = super.toJSONObject();

		Logger.logDebug(this, "toJSONObject", request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
		return jsonObject;
	}

	/**
	 * Sets the data for the mediator with values from a JSONObject.
	 * 
	 * @param jsonObject
	 *            The JSONObject with data.
	 */
	public void fromJSONObject(JSONObject jsonObject) {
		// There is no logoff-specific input, so all parsing is left to the base mediator.
		super.fromJSONObject(jsonObject);
	}
}
