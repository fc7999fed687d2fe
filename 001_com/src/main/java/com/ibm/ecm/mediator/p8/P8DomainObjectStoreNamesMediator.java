package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8DomainObjectStoreNamesMediator extends BaseMediator {
	/**
	 * This stays null until the setter is called; toJSONObject depends on it being set.
	 */
	private ArrayList domainObjectStoreNames = null;
	
	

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
	public P8DomainObjectStoreNamesMediator(HttpServletRequest request,
			MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}

	public ArrayList getDomainObjectStoreNames() {
		return domainObjectStoreNames;
	}
	public void setDomainObjectStoreNames(ArrayList domainObjectStoreNames){
		this.domainObjectStoreNames = domainObjectStoreNames;
	}
	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		JSONObject result = super.toJSONObject();
		// A missing list makes addAll throw. The catch turns that into a general error on the
		// result, so the method always returns instead of throwing.
		try {
			JSONArray value = new JSONArray();
			// add all elements to JSON array
			value.addAll(this.getDomainObjectStoreNames());
			// The names go under "objectstores". The array is empty when the list is empty.
			result.put(DOMAIN_OBJECT_STORE_NAMES_KEY, value);
		} catch (Exception exception) {
			Logger.logError(this, methodName, request, exception);
			addError("error.exception.general", exception.getLocalizedMessage());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#fromJSONObject(com.ibm.json.java.JSONObject)
	 */
	public void fromJSONObject(JSONObject object) {
		throw new java.lang.RuntimeException("This method is not implemented.");
	}
	
	
	private static final String DOMAIN_OBJECT_STORE_NAMES_KEY = "objectstores"; 
	
}
