package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * A Mediator for handling requests from and to UI on updating OD hold
 * properties.
 * 
 */
public class ODUpdateHoldsMediator extends BaseMediator {
	/**
	 * The hold folder name; it is sent back to the UI as "template_name".
	 */
	private static final long serialVersionUID = 1L;
	private ODSearchResultsMediator searchResultsMediator = null;
	public String folderName = null;

	/**
	 * Constructor
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public ODUpdateHoldsMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * @return the folderName
	 */
	public String getFolderName() {
		return folderName;
	}

	/**
	 * @param folderName
	 *            the folderName to set
	 */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * {@inheritDoc}
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		// "template_name" is written even when the folder name is null.
		jsonObject.put("template_name", getFolderName()); //$NON-NLS-1$
		if (getSearchResultsMediator() != null) {
			try {
				// If row building throws, the error is only logged and "rows" is left out, so the
				// UI still gets "template_name".
				jsonObject.put("rows", getSearchResultsMediator().buildTableRows()); //$NON-NLS-1$
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		}
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()) //$NON-NLS-1$
				.toString());
		return jsonObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromJSONObject(JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);
		// "template_name" must be present in the incoming JSON; if the key is missing, toString on
		// null throws a NullPointerException.
		setFolderName(jsonObject.get("template_name").toString()); //$NON-NLS-1$
	}

	/**
	 * @return the searchResultsMediator
	 */
	public ODSearchResultsMediator getSearchResultsMediator() {
		return searchResultsMediator;
	}

	/**
	 * @param searchResultsMediator
	 *            the searchResultsMediator to set
	 */
	public void setSearchResultsMediator(ODSearchResultsMediator searchResultsMediator) {
		this.searchResultsMediator = searchResultsMediator;
	}
}
