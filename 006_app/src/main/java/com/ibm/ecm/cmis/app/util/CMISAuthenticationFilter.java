/*
 * Wraps each request that needs authentication in a login and logout on the CMIS domain held by
 * the bootstrap singleton. initFilter stores the bootstrap's CMIS configuration in a static field
 * and returns it to the base filter. beforeNextInChain logs in with the user name and password
 * from the current authentication handler, and afterNextInChain logs out. Login only happens once
 * initFilter has set that field.
 */
package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.exceptions.CMISAuthenticationException;
import com.ibm.ecm.cmis.util.CMISBootstrap;
import com.ibm.ecm.cmis.util.CMISConfig;
import com.ibm.ecm.integration.common.authentication.AuthenticationConfig;
import com.ibm.ecm.integration.common.authentication.AuthenticationContext;
import com.ibm.ecm.integration.common.authentication.AuthenticationHandler;
import com.ibm.ecm.integration.common.authentication.AuthenticationHandlerFactory;
import com.ibm.ecm.integration.common.authentication.servlet.AuthenticationFilter;
import com.ibm.ecm.integration.common.logging.Logger;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CMISAuthenticationFilter extends AuthenticationFilter {

	private static Logger log = new Logger(CMISAuthenticationFilter.class);

	public void afterNextInChain(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		String methodName = "afterNextInChain";
		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		try{
			log.debug(methodName, "logout on domain .....................");
			// Any failure here is caught and only logged, so a logout error never reaches the
			// response.
			domain.logout();
		}catch(Throwable t){
			log.error(methodName, "Error occured dring logout.", t);
		}
	}

	public boolean beforeNextInChain(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		String methodName = "beforeNextInChain";
		boolean doNext = true;

		// If initFilter has not run yet, login is skipped and true is returned, so the request
		// proceeds without a domain login.
		if(cmisConfig!=null) {
			AuthenticationHandler handler = AuthenticationHandlerFactory.getHandler();
			AuthenticationContext authenticationContext = null;
			authenticationContext  = handler.getAuthenticationContext();

			String userName = authenticationContext.getUserName();
			String password = authenticationContext.getPassword();
			CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
			String msg = null;
			try{
				log.debug(methodName, "login on domain .....................");
				// A false result and a thrown error both end in the exception below.
				doNext = domain.login(userName, password);
			}catch(Throwable t){
				log.error(methodName, "Error occured during login.", t);
				doNext = false;
				msg = t.getMessage();
			}
			if(!doNext){
				log.error(methodName, "Login domain failed.");
				// msg stays null when login returned false without throwing, so the message then
				// ends in "null".
				throw new CMISAuthenticationException("Login domain failed. " + msg);
			}
		}
		return doNext;
	}

	/**
	 * The field is static, so every instance of this filter shares the configuration from the
	 * latest initFilter call.
	 */
	private static CMISConfig cmisConfig = null;
	public AuthenticationConfig initFilter(FilterConfig filterConfig) throws ServletException {
		cmisConfig = CMISBootstrap.getSingletonObject().getCmisConfig();		
		return cmisConfig;
	}

	public boolean needAuthentication(HttpServletRequest request) throws ServletException {
		return AppUtil.isNeedAuthenticated(request);
	}

}
