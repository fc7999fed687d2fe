/*
 * Serves precompressed .jgz copies of selected script and message bundle files for GET requests,
 * falling back to the plain file or to the rest of the chain. doFilter adds .jgz to certain
 * request URIs, reads the matching bytes from a plugin or the servlet context, and keeps gzip
 * bytes in a per-instance map shared by all requests under its lock. Gzip content is sent with a
 * gzip Content-Encoding, a caching header taken from init parameters or a default, and a
 * Last-Modified equal to the init time, so conditional requests can get a 304. init must run first
 * because it sets the context, start time and config used here.
 */
package com.ibm.ecm.filters;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GZipFilter implements Filter {
	private ServletContext servletContext;
	/**
	 * Keyed by the path without the context path; entries are never removed, so each gzip file is
	 * read once per filter instance.
	 */
	private Map<String, byte[]> gzipFileCache = new Hashtable<String, byte[]>();
	/**
	 * Sent as Last-Modified on every gzip response; it changes only when init runs again.
	 */
	private long startupTime;
	private FilterConfig filterConfig = null;
	private static final String HEADER_NAME = "cacheHeaderName";

	private static final String HEADER_VALUE = "cacheHeaderValue";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.servletContext = filterConfig.getServletContext();
		this.startupTime = System.currentTimeMillis();
		this.filterConfig = filterConfig;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		servletRequest.setCharacterEncoding("UTF-8");
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String methodName = "doFilter";

		String headerName = filterConfig.getInitParameter(HEADER_NAME);
		String headerValue = filterConfig.getInitParameter(HEADER_VALUE);
		Logger.logDebug(this, methodName, servletRequest, "headerName: "
				+ headerName);
		Logger.logDebug(this, methodName, servletRequest, "headerValue: "
				+ headerValue);
			
		// Other methods and committed responses pass straight through untouched.
		if (!httpRequest.getMethod().equals("GET") || response.isCommitted()) {
			// nothing to do, can't gzip
			chain.doFilter(servletRequest, servletResponse);
		} else {
			String requestURI = httpRequest.getRequestURI();
			final String serverPath = httpRequest.getContextPath();

			// we only want to look for .jgz file for the build optimized files.
			if (requestURI.endsWith("ecm/widget/layout/AdminPane.js")) {
				requestURI = requestURI + ".jgz";
			}

			else if (requestURI
					.endsWith("ecm/widget/layout/TeamspaceBuilderPane.js")) {
				requestURI = requestURI + ".jgz";
			}

			// outside of plugins, only the ecm, gus and dojo nls files are
			// checked for gzip files
			else if (!requestURI.contains("/plugin/")) {

				if (requestURI.contains("ecm/nls/ecm_")
						|| requestURI.contains("gus/nls/gus_")
						|| requestURI.contains("dojo/nls/dojo_")) {
					if (requestURI.endsWith(".js")) {
						requestURI = requestURI + ".jgz";
					}
				}
			}
			Logger.logDebug(getClass(), methodName, servletRequest,
					"jgz URI is " + requestURI);
			// Example: context "/navigator" and URI "/navigator/ecm/nls/ecm_fr.js.jgz" give
			// pathInfo "/ecm/nls/ecm_fr.js.jgz" and nonGzipPathInfo "/ecm/nls/ecm_fr.js", since
			// the four characters ".jgz" are cut.
			if (requestURI.endsWith("jgz")) {
				// get the path excluding the server path
				String pathInfo = requestURI.substring(serverPath.length());
				// get the path of non-gzip file.
				String nonGzipPathInfo = pathInfo.substring(0,
						pathInfo.length() - 4);
				
				if (pathInfo.endsWith("js.jgz")) {
					response.setContentType("application/x-javascript; charset=UTF-8");
				} else if (pathInfo.endsWith("css.jgz")) {
					response.setContentType("text/css; charset=UTF-8");
				}

				//indicate if the file is gzip format or not
				boolean isGzip = true;
				
				byte[] content = null;
				// Lookup and file read both happen under the map's lock, so concurrent requests
				// for uncached files wait on each other's I/O.
				synchronized (gzipFileCache) {
					if (gzipFileCache.containsKey(pathInfo)) {
						content = gzipFileCache.get(pathInfo);
						
					} else {
						InputStream fileInputStream = null;
						// Plugin resources are found by PluginUtil from the request itself rather
						// than from pathInfo.
						if (pathInfo.contains("/plugin/")){
							fileInputStream = PluginUtil
							.getResourceFromPlugin((HttpServletRequest) servletRequest);		
						}
						else{
							fileInputStream = servletContext
							.getResourceAsStream(pathInfo);
						}
						
						
						// No .jgz found: for a URI rewritten above, the uncompressed file is read
						// from the servlet context and sent without being cached.
						if (fileInputStream == null) {
							isGzip = false;
							//try to get the non-gzip file
							if (!requestURI.equals(httpRequest.getRequestURI())) {
								fileInputStream = servletContext
										.getResourceAsStream(nonGzipPathInfo);
							}
							Logger.logDebug(GZipFilter.class, methodName,
									servletRequest, "Get the input stream from " + nonGzipPathInfo);
				
						
							if (fileInputStream != null) {
								// Cleared so the plain bytes are not marked as compressed.
								response.setHeader("Content-Encoding", "");
								// load the all bytes one time.
								ByteArrayOutputStream bytes = new ByteArrayOutputStream(
										1024 * 1024);
								int length = 0;
								byte[] buf = new byte[64 * 1024];
								// read returns -1 at end of stream, which ends the loop;
								// zero-length reads write nothing.
								while (length >= 0) {
									length = fileInputStream.read(buf);
									if (length > 0) {
										bytes.write(buf, 0, length);
									}
								}
								fileInputStream.close();
								content = bytes.toByteArray();
							} else {
								//both optimized JS and the non-optimized JS have 
								//not been found. 
								Logger.logDebug(GZipFilter.class, methodName,
										servletRequest, "The input stream is from " + nonGzipPathInfo + " is null. ");
								
							}
						} else {
							// load the all bytes one time.
							ByteArrayOutputStream bytes = new ByteArrayOutputStream(
									1024 * 1024);
							int length = 0;
							byte[] buf = new byte[64 * 1024];
							while (length >= 0) {
								length = fileInputStream.read(buf);
								if (length > 0) {
									bytes.write(buf, 0, length);
								}
							}
							fileInputStream.close();
							content = bytes.toByteArray();
							// Only gzip bytes are cached; a fallback plain file is read again on
							// every request.
							gzipFileCache.put(pathInfo, content);
						}
					}
				}
				
				if (content != null) {
					if (isGzip) {
						
						Logger.logDebug(getClass(), methodName, servletRequest,
								"jgz file is read from " + pathInfo);
					
						response.setHeader("Content-Encoding", "gzip");
						// A user header needs a non-empty name and a non-null value; otherwise the
						// default allows caching for 86400 seconds, one day.
						if (headerName != null && headerName.length() != 0
							&& headerValue != null) {
							Logger.logInfo(this, methodName, servletRequest,
								"setting user defined header and value");
							response.setHeader(headerName, headerValue);
						} else {
							Logger.logInfo(this, methodName, servletRequest,
								"setting Cache-Control  max-age to 30 days");
							response.setHeader("Cache-Control",
								"max-age=86400");
						}

						response.setDateHeader("Last-Modified", startupTime);
					
						long modifiedSinceTime = httpRequest
								.getDateHeader("If-Modified-Since");
						// getDateHeader returns -1 when the header is absent, so content is sent.
						// The 1000 ms slack covers the header's whole-second precision:
						// startupTime 10500 and a header of 10000 give 11000 > 10500, so 304.
						if (modifiedSinceTime + 1000 > startupTime) {
							response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							Logger.logDebug(getClass(), methodName,
									servletRequest,
									"jgz file is not modified.");
						} else {
							Logger.logDebug(getClass(), methodName,
									servletRequest,
									"jgz file is modified and send to browser.");
							ServletOutputStream servletOutputStream = servletResponse
									.getOutputStream();
							servletOutputStream.write(content);
							servletOutputStream.flush();
							servletOutputStream.close();
						}
					} else {
						// The plain fallback gets no caching headers and no 304 check.
						Logger.logDebug(getClass(), methodName,
								servletRequest,
								"js file is read from " + nonGzipPathInfo);
						//send the content to browser directly  
						ServletOutputStream servletOutputStream = servletResponse
								.getOutputStream();
						servletOutputStream.write(content);
						servletOutputStream.flush();
						servletOutputStream.close();
	
					}
				} else {
					Logger.logDebug(getClass(), methodName,
							servletRequest,
							"There is no content get from " + pathInfo);
					// With no bytes from either file, the chain serves the request as originally
					// received.
					chain.doFilter(servletRequest, servletResponse);
				}
			
			}
			else {
				chain.doFilter(servletRequest, servletResponse);
			}
		}
	}

}
