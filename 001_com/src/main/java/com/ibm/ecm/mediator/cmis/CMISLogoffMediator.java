package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.BaseMediator;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class for reporting a successful logoff to the server.
 */
public class CMISLogoffMediator extends BaseMediator {

	/**
	 * Adds nothing to the base mediator; the logoff reply is whatever the base class builds.
	 */
	public CMISLogoffMediator(HttpServletRequest request,
			MessageResources resources, Locale locale){
		super(request, resources, locale);
	}
}
