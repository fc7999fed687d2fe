/*
 * Defines what each viewer service provides: an id used as its registry key, and an execute step
 * that handles the request through a mediator. Subclasses also get helpers for the request locale
 * and for loading viewer properties.
 */
package com.ibm.ecm.struts.actions.viewone;

import com.ibm.ecm.mediator.ViewoneServiceMediator;
import com.ibm.ecm.util.viewone.ViewonePlatformUtil;
import com.ibm.json.java.JSONObject;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract class BaseService {

	abstract public String getId();

	abstract public void execute(HttpServletRequest request,
			HttpServletResponse response, ViewoneServiceMediator mediator)
			throws Exception;

	protected Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}

	protected Properties loadProperties(HttpServletRequest request,
			JSONObject viewoneBootstrap, boolean virtualOnly) {
		return ViewonePlatformUtil.loadProperties(request, viewoneBootstrap,
				virtualOnly);
	}
}
