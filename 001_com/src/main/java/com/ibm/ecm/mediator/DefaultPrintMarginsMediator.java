/*
 * Copies a default set of print margins from a stored JSON string into the response. The margins
 * are all-or-nothing: the four keys top, bottom, left and right are written only when each one is
 * present with a non-empty value. A parse failure is logged, and the base JSON is returned without
 * margins.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * DefaultPrintMarginsMediator JSON object model
 *
 */
public class DefaultPrintMarginsMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	private static final String JSON_KEY_DEFAULT_TOP_MARGIN = "topMargin";
	private static final String JSON_KEY_DEFAULT_BOTTOM_MARGIN = "bottomMargin";
	private static final String JSON_KEY_DEFAULT_LEFT_MARGIN = "leftMargin";
	private static final String JSON_KEY_DEFAULT_RIGHT_MARGIN = "rightMargin";
	/**
	 * Null or empty means no margins are written and nothing is parsed.
	 */
	private String defaultMarginsJsonString = null;

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param resources		The message resources
	 * @param locale		The locale
	 */
	public DefaultPrintMarginsMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Sets the default print margins JSON string.
	 * 
	 * @param defaultMarginsJsonString	The JSON string value
	 */
	public void setDefaultMarginsJsonString(String defaultMarginsJsonString)
	{
		this.defaultMarginsJsonString = defaultMarginsJsonString;
	}

	public JSONObject toJSONObject() 
	{
		final String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		if (defaultMarginsJsonString != null && defaultMarginsJsonString.length() > 0)
		{
			try
			{
				JSONObject defaultMargins = (JSONObject) JSONObject.parse(defaultMarginsJsonString);
				if (defaultMargins != null) {
					// For example,
					// {"topMargin":1,"bottomMargin":1,"leftMargin":1,"rightMargin":""} fails on
					// rightMargin, so none of the four is copied.
					if (checkJsonValue(defaultMargins,JSON_KEY_DEFAULT_TOP_MARGIN)
							&& checkJsonValue(defaultMargins,JSON_KEY_DEFAULT_BOTTOM_MARGIN)
							&& checkJsonValue(defaultMargins,JSON_KEY_DEFAULT_LEFT_MARGIN)
							&& checkJsonValue(defaultMargins,JSON_KEY_DEFAULT_RIGHT_MARGIN) ) {
						// Values are copied exactly as parsed, with no conversion to numbers or
						// units.
						jsonObject.put(JSON_KEY_DEFAULT_TOP_MARGIN, defaultMargins.get(JSON_KEY_DEFAULT_TOP_MARGIN));
						jsonObject.put(JSON_KEY_DEFAULT_BOTTOM_MARGIN, defaultMargins.get(JSON_KEY_DEFAULT_BOTTOM_MARGIN));
						jsonObject.put(JSON_KEY_DEFAULT_LEFT_MARGIN, defaultMargins.get(JSON_KEY_DEFAULT_LEFT_MARGIN));
						jsonObject.put(JSON_KEY_DEFAULT_RIGHT_MARGIN, defaultMargins.get(JSON_KEY_DEFAULT_RIGHT_MARGIN));
					}
				}
			}
			catch (Exception e)
			{
				// Catches parse and cast errors. Because no margin is put until all four checks
				// pass, the reply keeps none of them.
				Logger.logError(this, methodName, request, e);
			}
		}
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		return jsonObject;
	}

	/**
	 * A value counts as set when it is non-null and its string form is non-empty, so a margin of 0
	 * ("0") passes.
	 */
	private boolean checkJsonValue(JSONObject jsonObject, String key) {
		if (jsonObject.containsKey(key)) {
			Object value = jsonObject.get(key);
			if (value != null && value.toString().length() > 0) {
				return true;
			}
		}
		return false;
	}

}
