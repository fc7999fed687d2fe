package com.ibm.ecm.servlets.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that adds cache control and XSS protection headers to HTTP responses.
 */
public class CacheControlFilter implements Filter {

	/**
	 * Set only through setFilterConfig, because init ignores its argument.
	 */
	private FilterConfig filterConfig;

	/**
	 * Constructor
	 */
	public CacheControlFilter()  {}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {}

	@Override
	public void destroy() {}

	/**
	 * Get the filter configuration
	 * 
	 * @return the filter configuration
	 */
	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	/**
	 * Set the filter configuration
	 * 
	 * @param cfg the filter configuration
	 */
	public void setFilterConfig(FilterConfig cfg) {
		filterConfig = cfg;
	}

	/**
	 * Headers are added before the chain runs, so they apply to whatever the downstream servlet
	 * writes. addHeader appends rather than replaces.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) 
					throws IOException, ServletException {
		
		if (req instanceof HttpServletRequest)
		{
			HttpServletRequest httpreq = (HttpServletRequest)req;
			HttpServletResponse response = (HttpServletResponse)res;
				
			// Headers can no longer be added once the response is committed.
			if (!response.isCommitted())
			{
				// allow cached data for 24 hours
				response.addHeader("Cache-Control", "max-age=86400");
				// disable the browser XSS filter
				response.addHeader("X-XSS-Protection", "0");
			}
		}
		
		// pass through responsibility 
		fc.doFilter(req, res);
	}
}
