package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class to handle client requests to the Logoff command.
 */
public class ODLogoffMediator extends BaseMediator
{
	/**
	 * Adds no state of its own. The logoff response is whatever BaseMediator produces.
	 */
	public ODLogoffMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	/**
	 * Returns a JSON representation of the stored properties.
	 * @return JSON formated document
	 */
	@Override
	public JSONObject toJSONObject() {
		// The output is exactly the base JSON; only a debug log of it is added.
		final String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();

		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());

		return jsonObject;
	}

	/**
	 * Sets the data for <code>this</code> mediator object using the given
	 * {@link JSONObject}.
	 * @param jsonObject the JSON object to read the data from
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		// Reads nothing beyond what the base class reads.
		super.fromJSONObject(jsonObject);
		
	}	
}
