package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ODNamedQueriesMediator extends BaseMediator {

	public String folderName = null;
	public Enumeration queryNames = null;
	public boolean accessPublic = false;
	public boolean accessPrivate = false;
	public boolean accessView = false;

	public boolean hasAccessPrivate() {
		return accessPrivate;
	}

	public void setAccessPrivate(boolean accessPrivate) {
		this.accessPrivate = accessPrivate;
	}

	public boolean hasAccessPublic() {
		return accessPublic;
	}

	public void setAccessPublic(boolean accessPublic) {
		this.accessPublic = accessPublic;
	}

	public boolean hasAccessView() {
		return accessView;
	}

	public void setAccessView(boolean accessView) {
		this.accessView = accessView;
	}

	/**
	 * Never returns null, since an unset value becomes an empty enumeration. An Enumeration can be
	 * read only once.
	 */
	public Enumeration getQueryNames() {
		if (queryNames  == null) {
			Vector tempvec =  new Vector (0);
			queryNames = tempvec.elements();

		}
		return queryNames;
	}

	public void setQueryNames(Enumeration queryNames) {
		this.queryNames = queryNames;
	}

	/**
	 * @return the folderName
	 */
	public String getFolderName() {
		return folderName;
	}

	/**
	 * @param folderName the folderName to set
	 */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * Creates a new instance of the ODNamedQueriesMediator
	 * @param req the request
	 * @param resources the message resources
	 * @param locale the locale
	 */
	public ODNamedQueriesMediator (HttpServletRequest req, MessageResources resources, Locale locale ) {
		super(req, resources, locale);
	}

	/**
	 * Converts this object to a JSON object. This JSON object is serialized to
	 * JSON in the response.
	 * 
	 * @return the JSON object representing this mediator
	 */
	public JSONObject toJSONObject () {
		String method = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		// adding the template name;
		jsonObject.put("template_name", getFolderName());
		
		
		// Determine access...
		JSONUtils.put(jsonObject, "query_view", hasAccessView()); 
		JSONUtils.put(jsonObject, "query_public", hasAccessPublic()); 
		JSONUtils.put(jsonObject, "query_private", hasAccessPrivate()); 

		// Reading consumes the enumeration, so a later call lists no query names unless
		// setQueryNames is called again.
		Enumeration enumQueryNames = getQueryNames();
		while (enumQueryNames != null && enumQueryNames.hasMoreElements()) {
			// Elements must be Strings or the cast fails.
			JSONUtils.accumulate(jsonObject, "query_names", (String) enumQueryNames.nextElement());
		}
		Logger.logDebug(this, method, this.request, "Returning JSON: " + jsonObject.toString());
		return jsonObject;
	}

	/**
	 * Populates this mediator object from a JSON object. This JSON object comes
	 * from the body of the incoming request.
	 * 
	 * @param jsonObject
	 *            the JSON object representing this mediator
	 */
	public void fromJSONObject (JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);

		// the JSON object would have the template name..
		setFolderName(jsonObject.get("template_name").toString());
		
		JSONArray jsonArrayQueryNames = (JSONArray)jsonObject.get("query_names");
		Vector vectorQueryNames = new Vector(jsonArrayQueryNames.size());
		for (int iCounter = 0; iCounter < jsonArrayQueryNames.size(); iCounter++){
			vectorQueryNames.add(jsonArrayQueryNames.get(iCounter).toString());
		 }
		setQueryNames(vectorQueryNames.elements());
	}
}
