package com.ibm.ecm.filters;

import com.ibm.ecm.util.J2EEServerUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * JAXRS Filter to set the original request as a request attribute.
 * After the request chain has finished, the originalRequest attribute will be
 * cleared, if the application server is WebLogic.
 */
public class JAXRSFilter implements Filter {
	
	/**
	 * Set once in init and read on every request.
	 */
	private boolean isWebLogic = false;
	
	/**
	 * No-op.
	 */
	public void destroy() { }

	/**
	 * Sets the original request as a request attribute and continues the chain.
	 * @param request -- Servlet request
	 * @param response -- Servlet response
	 * @param chain -- FilterChain
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		try {
			// set character encoding for incoming parameter request
			request.setCharacterEncoding("UTF-8");
			// add original request as attribute
			request.setAttribute("originalRequest", request);

			// The chain runs inside try so the finally below removes the attribute even when a
			// later filter or servlet throws.
			chain.doFilter(request, response);
		}
		finally {
			if (isWebLogic) {
				// remove the attribute after the request has finished on
				// WebLogic
				request.removeAttribute("originalRequest");
			}
		}
	}
	

	/**
	 * Checks whether we are on WebLogic.
	 * @param filterConfig -- FilterConfig
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// Only the exact lowercase value "weblogic" enables the cleanup.
		String appServerType = J2EEServerUtil.getJ2EEAppServerType(filterConfig.getServletContext());
		isWebLogic = appServerType.equals("weblogic");
	}
}
