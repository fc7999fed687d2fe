package com.ibm.ecm.filters;

import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.ViewerUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter to check if we are connected and to redirect to the relogin page if
 * not.
 */
public class ViewerReloginFilter implements Filter {

	/**
	 * No-op.
	 */
	public void destroy() { }

	/**
	 * Checks if we are connected and redirects to the relogin page, if not.
	 * @param servletRequest -- Servlet request
	 * @param servletResponse -- Servlet response
	 * @param chain -- FilterChain
	 */
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		// Stays false when serverType is absent, so such HTTP requests are sent to the relogin
		// page.
		boolean connected = false;
		if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
			// set character encoding for incoming parameter request
			servletRequest.setCharacterEncoding("UTF-8");
			
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;

			String serverType = request.getParameter("serverType");
			String docUrl = request.getParameter("docUrl");

			if (serverType != null) {
				String repositoryId = null;
				Map<String, String> map = Util.getParameterMap(docUrl);
				repositoryId = map.get("repositoryId");
				if (repositoryId != null) {
					// The repositoryId taken from docUrl is URL-decoded as UTF-8 before the
					// connection check; a null id is passed on unchanged.
					repositoryId = URLDecoder.decode(repositoryId, "UTF-8");
				}
				connected = Util.isConnected(request, repositoryId);
			}  

			if (!connected) {
				String reloginUrl = ViewerUtil.getReloginUrl(request);
				// After this redirect the chain is not continued, because connected remains false.
				response.sendRedirect(reloginUrl);
			}
		} else {
			// Non-HTTP requests pass through without any check.
			connected = true;
		}

		if (connected) {
			// continue the request chain
			chain.doFilter(servletRequest, servletResponse);
		}
	}

	/**
	 * No-op.
	 * @param filterConfig -- FilterConfig
	 */
	public void init(FilterConfig filterConfig) throws ServletException { }

}
