package com.ibm.ecm.mediator.viewer;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class is a mediator class for the page count of a document.
 */
public class PageCountMediator extends BaseMediator {

	/**
	 * The page count property; 0 until it is set.
	 */
	private int pageCount = 0;

	/**
	 * The constructor.
	 * @param request The servlet request
	 * @param messageResources The message resources
	 * @param locale The locale with which the messages were loaded
	 */
	public PageCountMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * The page count setter.
	 * @param pageCount The number of pages of the document
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";

		JSONObject result = super.toJSONObject();
		JSONUtils.put(result, "pageCount", pageCount);

		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(result.toString()).toString());
		return result;
	}
}
