/*
 * Wraps HTTP responses in a CompressedResponseWrapper when two tests pass: the request URI must
 * not contain the configured exclusion text, and the Accept-Encoding header must mention gzip.
 * Every other request goes down the chain unchanged, and so does any request that is not HTTP.
 * init reads the exclusion text once, and doFilter checks it on each request.
 */
package com.ibm.ecm.integration.common.compression;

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
 * CompressionFilter can conditionally wrap a response object, so that responses
 * may be transparently compressed.
 */
public class CompressionFilter implements Filter {
	/**
	 * Holds the raw "excludePathPatterns" init parameter; while it is null or empty, no request is
	 * excluded.
	 */
	private String excludePathPatterns = null;

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain filterChain) throws IOException, ServletException {

		// Check for the presence of the Accept-Encoding request header and
		// whether
		// it contains "gzip", which is the only method we support.
		if (req instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) req;

			// The path test runs first, and the header is read only if the path is not excluded.
			boolean compressBasedOnPathPatterns = compressBasedOnPathPatterns(httpReq);

			boolean compressBasedOnHeader = false;
			
			if (compressBasedOnPathPatterns) {
				String encoding = httpReq.getHeader("Accept-Encoding");
				// This is a substring test, so any header value that contains "gzip", such as
				// "deflate, gzip", qualifies.
				if (encoding != null && encoding.indexOf("gzip") != -1) {
					compressBasedOnHeader = true;
				}
			}
			
			if (compressBasedOnPathPatterns && compressBasedOnHeader) {
				CompressedResponseWrapper respWrapper = new CompressedResponseWrapper(
						(HttpServletResponse) resp);
				filterChain.doFilter(req, respWrapper);
				// Runs after the downstream chain has returned, so the wrapper is finished once
				// all output has been written.
				respWrapper.finishResponse();
				return;
			}
		}

		filterChain.doFilter(req, resp);
	}

	private boolean compressBasedOnPathPatterns(HttpServletRequest httpReq) {
		boolean compressBasedOnPathPatterns = true;
		String path = httpReq.getRequestURI();

		// The whole parameter is matched as a single substring of the URI: with "/download", the
		// URI "/app/download/1" is excluded.
		if (path != null && excludePathPatterns!= null && excludePathPatterns.length() > 0) {
			if (path.indexOf(excludePathPatterns) != -1)
				return false;
		}

		return compressBasedOnPathPatterns;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		String excludePathPatternsFromInitParms = filterConfig.getInitParameter("excludePathPatterns");
		if (excludePathPatternsFromInitParms != null) excludePathPatterns = excludePathPatternsFromInitParms;
	}
}
