/*
 * Adds the MIME type names held in a collection to the base mediator's JSON as a "list" array.
 * When no collection has been set, the "list" key is left out; an empty collection gives an empty
 * array.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMListMIMETypesMediator extends BaseMediator {

	/**
	 * This allows versions of the class to be serialized.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Elements are cast to String as they are read, so each one must be a String.
	 */
	private Collection MIMETypeCollection;

	private String action;
	
	/**
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public CMListMIMETypesMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * @param request
	 * @param baseMediator
	 */
	protected CMListMIMETypesMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public void setCMMIMETypeCollection(Collection c) {
		MIMETypeCollection = c;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		
		JSONObject jsonObject = super.toJSONObject();

		if (MIMETypeCollection != null) {
			JSONArray jsonArray = new JSONArray();
			// The array is added before it is filled; the object holds the same array reference,
			// so the elements added below appear in the output.
			jsonObject.put("list", jsonArray);
			
			Iterator it = MIMETypeCollection.iterator();
			while (it.hasNext()) {
								
				// Items are added in the collection's iteration order.
				String server = (String)it.next();
				jsonArray.add(server);
				
			}
		}
		
		Logger.logDebug(this, methodName, request, 
				new StringBuffer("Returning JSON: ").append(
						jsonObject.toString()).toString());

		return jsonObject;
	}

}
