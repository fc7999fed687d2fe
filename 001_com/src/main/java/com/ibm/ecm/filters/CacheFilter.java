package com.ibm.ecm.filters;

import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple Filter to add a user defined header/value to every response
 */
public class CacheFilter implements Filter {

	/**
	 * Default max-age used when no header is configured: 24 * 60 * 60 = 86400 seconds.
	 */
	private static long maxAge = 24 * 60 * 60; // one day in seconds

	private FilterConfig filterConfig = null;

	private static final String HEADER_NAME = "cacheHeaderName";

	private static final String HEADER_VALUE = "cacheHeaderValue";

	public CacheFilter() {
	}

	/**
	 * Sets the user defined header/value to the HttpServletResponse
	 * @param request - Servlet request
	 * @param response - Servlet response
	 * @param chain - FilterChain
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String methodName = "doFilter";

		// Any failure here, including the cast of a non-HTTP response, is only logged, so the
		// chain below still runs.
		try {
			// set character encoding for incoming parameter request
			request.setCharacterEncoding("UTF-8");

			// Init parameters are read on every request. A missing name, an empty name or a
			// missing value falls back to the Cache-Control default, while an empty value is sent
			// as is.
			String headerName = filterConfig.getInitParameter(HEADER_NAME);
			String headerValue = filterConfig.getInitParameter(HEADER_VALUE);

			Logger.logDebug(this, methodName, request, "headerName: "
					+ headerName);
			Logger.logDebug(this, methodName, request, "headerValue: "
					+ headerValue);

			HttpServletResponse httpResponse = (HttpServletResponse) response;
			if (headerName == null || headerName.length() == 0
					|| headerValue == null) {
				headerName = "Cache-Control";
				headerValue = "private, max-age=" + maxAge;
			}

			httpResponse.setHeader(headerName, headerValue);
			Logger.logInfo(this, methodName, request, "Setting " + headerName
					+ " to \"" + headerValue + '"');

		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		// pass the request/response on
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {

	}

}
