package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8DeleteItemMediator extends BaseMediator {
	private ArrayList deletedItemIds = new ArrayList();
	
	public void setDeletedItemIds(ArrayList deletedItemIds) {
		this.deletedItemIds = deletedItemIds;
	}

	/**
	 * Creates a new instance with the specified request, message resources and
	 * locale.
	 * 
	 * @param request
	 *            the HTTP servlet request
	 * @param messages
	 *            the message resources that represent the localized messages
	 * @param locale
	 *            the client locale
	 */
	public P8DeleteItemMediator(HttpServletRequest request,
			MessageResources messages, Locale locale) {
		// Only the request, messages and locale are handled by the base class; the deleted ids
		// start as an empty list until a setter replaces it.
		super(request, messages, locale);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		// The base JSON comes first so that the keys it sets, such as errors, stay in the result
		// next to "deletedItemIds".
		JSONObject result = super.toJSONObject();
		JSONArray value = new JSONArray();
		// add all elements to JSON array
		value.addAll(deletedItemIds);
		result.put("deletedItemIds", value);
		return result;
	}	
}
