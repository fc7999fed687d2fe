/*
 * Supplies a servlet request for handler code that runs without a client. The constructor copies
 * the parameter map and wraps the caller's session attribute map, without copying it, in a nested
 * session object. Header, cookie, body and address methods return fixed empty or local values. The
 * servlet context and everything derived from it (context path, real path, dispatcher) come from
 * MockServletContext, so they are null or empty until its initialize has been called. Security,
 * multipart, async and upgrade calls report nothing or throw.
 */
package com.ibm.ecm.protocol.icn.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ReadListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * A request that runs inside the web application without a client: an icn: connection builds it
 * from the parameters of its URL and the attributes of the session it serves. It has no headers,
 * no body and no user of its own; its session holds the given attributes (changes to the session
 * change the given map).
 */
public class MockHttpServletRequest implements HttpServletRequest {

	/**
	 * A new map, but the String[] arrays are shared with the map passed to the constructor, so the
	 * accessors below must not hand them out for writing.
	 */
	private final Map<String, String[]> parameters;
	/**
	 * Request attributes live only as long as this object and, unlike session attributes, may hold
	 * any type.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * One session per request, made in the constructor; getSession returns it whatever the create
	 * flag says.
	 */
	private final MockHttpSession session;
	/**
	 * Used by getReader; setCharacterEncoding can replace it with any name.
	 */
	private String characterEncoding = "UTF-8"; //$NON-NLS-1$

	public MockHttpServletRequest(Map<String, String[]> parameters, Map<String, Serializable> sessionAttributes) {
		// A null map becomes an empty one; LinkedHashMap keeps the caller's order, which
		// getParameterNames and getQueryString follow.
		this.parameters = parameters != null ? new LinkedHashMap<String, String[]>(parameters) : new LinkedHashMap<String, String[]>();
		// The given map is kept as is, so attribute writes reach the caller; only a null map is
		// replaced by a fresh one that nothing else can see.
		this.session = new MockHttpSession(sessionAttributes != null ? sessionAttributes : new HashMap<String, Serializable>());
	}

	/**
	 * The session of the request: the session attributes the request was made with.
	 */
	private static class MockHttpSession implements HttpSession {
		private final Map<String, Serializable> attributes;
		/**
		 * A random id per session object, so each request reports a different id; changeSessionId
		 * returns it unchanged.
		 */
		private final String id = UUID.randomUUID().toString();
		private final long creationTime = System.currentTimeMillis();
		/**
		 * Only stored and returned; nothing in this class ever expires the session.
		 */
		private int maxInactiveInterval = 0;

		MockHttpSession(Map<String, Serializable> attributes) {
			this.attributes = attributes;
		}

		public long getCreationTime() {
			return creationTime;
		}

		public String getId() {
			return id;
		}

		public long getLastAccessedTime() {
			// Nothing records access, so the last access time stays the creation time.
			return creationTime;
		}

		public ServletContext getServletContext() {
			// Null until MockServletContext.initialize has run.
			return MockServletContext.getServletContext();
		}

		public void setMaxInactiveInterval(int interval) {
			maxInactiveInterval = interval;
		}

		public int getMaxInactiveInterval() {
			return maxInactiveInterval;
		}

		@Deprecated
		public HttpSessionContext getSessionContext() {
			return null;
		}

		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		@Deprecated
		public Object getValue(String name) {
			return getAttribute(name);
		}

		public Enumeration<String> getAttributeNames() {
			return Collections.enumeration(attributes.keySet());
		}

		@Deprecated
		public String[] getValueNames() {
			return attributes.keySet().toArray(new String[attributes.size()]);
		}

		/**
		 * Only serializable values can be kept; others are dropped.
		 */
		public void setAttribute(String name, Object value) {
			// A null value removes the name; a value that is not Serializable is ignored, so an
			// earlier value under that name stays in place.
			if (value == null)
				attributes.remove(name);
			else if (value instanceof Serializable)
				attributes.put(name, (Serializable) value);
		}

		@Deprecated
		public void putValue(String name, Object value) {
			setAttribute(name, value);
		}

		public void removeAttribute(String name) {
			attributes.remove(name);
		}

		@Deprecated
		public void removeValue(String name) {
			removeAttribute(name);
		}

		public void invalidate() {
			// Clears the caller's map itself; the session object stays usable afterwards.
			attributes.clear();
		}

		public boolean isNew() {
			return false;
		}
	}

	// ---- parameters and attributes

	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// An empty array is answered like a missing parameter, with null.
		return values != null && values.length > 0 ? values[0] : null;
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		String[] values = parameters.get(name);
		// Cloned so that callers cannot change the arrays this request shares with its creator.
		return values != null ? values.clone() : null;
	}

	public Map<String, String[]> getParameterMap() {
		// The map is read-only, but the arrays in it are the stored ones.
		return Collections.unmodifiableMap(parameters);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	// ---- session

	public HttpSession getSession(boolean create) {
		// Never null and never a new session, even for create false.
		return session;
	}

	public HttpSession getSession() {
		return session;
	}

	public String changeSessionId() {
		return session.getId();
	}

	public String getRequestedSessionId() {
		return session.getId();
	}

	public boolean isRequestedSessionIdValid() {
		return true;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public ServletContext getServletContext() {
		return MockServletContext.getServletContext();
	}

	// ---- headers, body and addresses: none

	public String getHeader(String name) {
		return null;
	}

	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(Collections.<String> emptyList());
	}

	/**
	 * -1 is the servlet value for a header that is not present.
	 */
	public long getDateHeader(String name) {
		return -1;
	}

	public int getIntHeader(String name) {
		return -1;
	}

	public Cookie[] getCookies() {
		return null;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		// The name is not checked here; an unknown charset only shows up when getReader builds its
		// InputStreamReader and throws UnsupportedEncodingException.
		characterEncoding = env;
	}

	public int getContentLength() {
		return -1;
	}

	public long getContentLengthLong() {
		return -1;
	}

	public String getContentType() {
		return null;
	}

	public ServletInputStream getInputStream() throws IOException {
		// Each call gets a fresh empty stream, so read returns -1 at once.
		final ByteArrayInputStream empty = new ByteArrayInputStream(new byte[0]);
		return new ServletInputStream() {
			public int read() {
				return empty.read();
			}

			public boolean isFinished() {
				return true;
			}

			public boolean isReady() {
				return true;
			}

			// The stream is always finished and ready, so a listener is never called.
			public void setReadListener(ReadListener readListener) {
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0]), characterEncoding));
	}

	/**
	 * Fixed GET, whatever method the in-process request was made with.
	 */
	public String getMethod() {
		return "GET"; //$NON-NLS-1$
	}

	public String getProtocol() {
		return "HTTP/1.1"; //$NON-NLS-1$
	}

	public String getScheme() {
		return "icn"; //$NON-NLS-1$
	}

	public String getServerName() {
		return "localhost"; //$NON-NLS-1$
	}

	public int getServerPort() {
		return -1;
	}

	public String getRemoteAddr() {
		return "127.0.0.1"; //$NON-NLS-1$
	}

	public String getRemoteHost() {
		return "localhost"; //$NON-NLS-1$
	}

	public int getRemotePort() {
		return -1;
	}

	public String getLocalName() {
		return "localhost"; //$NON-NLS-1$
	}

	public String getLocalAddr() {
		return "127.0.0.1"; //$NON-NLS-1$
	}

	public int getLocalPort() {
		return -1;
	}

	public Locale getLocale() {
		// The JVM's default locale, since there is no Accept-Language header to read.
		return Locale.getDefault();
	}

	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	public boolean isSecure() {
		return false;
	}

	public String getContextPath() {
		ServletContext context = getServletContext();
		// Falls back to "" when no context has been initialized.
		return context != null ? context.getContextPath() : ""; //$NON-NLS-1$
	}

	public String getServletPath() {
		return ""; //$NON-NLS-1$
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	/**
	 * The parameters as a query string (not encoded).
	 */
	public String getQueryString() {
		// Each value of a multi-valued parameter becomes its own pair: a=["1","2"] and b=[""] give
		// "a=1&a=2&b=". With no parameters the result is null, not "".
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			for (String value : parameter.getValue()) {
				if (query.length() > 0)
					query.append('&');
				query.append(parameter.getKey()).append('=').append(value);
			}
		}
		return query.length() > 0 ? query.toString() : null;
	}

	public String getRequestURI() {
		// No servlet path or path info is set, so the URI is just the context path.
		return getContextPath();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(getScheme()).append("://").append(getServerName()).append(getRequestURI()); //$NON-NLS-1$
	}

	@Deprecated
	public String getRealPath(String path) {
		ServletContext context = getServletContext();
		// Null when no context has been initialized, matching getRequestDispatcher below.
		return context != null ? context.getRealPath(path) : null;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		ServletContext context = getServletContext();
		return context != null ? context.getRequestDispatcher(path) : null;
	}

	// ---- security: the user is the one of the session's repository connections

	public String getAuthType() {
		// No user is attached to the request itself, so the auth type, remote user and principal
		// methods all return null and role checks fail.
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public boolean authenticate(HttpServletResponse response) {
		return false;
	}

	public void login(String username, String password) {
		// Throws instead of returning, so a caller cannot mistake a silent no-op for a successful
		// login.
		throw new UnsupportedOperationException("A request without a client cannot log in"); //$NON-NLS-1$
	}

	public void logout() {
	}

	// ---- multipart, async and upgrade: not available without a client

	public Collection<Part> getParts() {
		// An empty list, not null, so callers can iterate it without checking.
		return Collections.<Part> emptyList();
	}

	public Part getPart(String name) {
		return null;
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		throw new UnsupportedOperationException("A request without a client cannot be upgraded"); //$NON-NLS-1$
	}

	public AsyncContext startAsync() {
		// IllegalStateException is the servlet exception for a request that cannot go async,
		// matching isAsyncSupported returning false.
		throw new IllegalStateException("A request without a client cannot run asynchronously"); //$NON-NLS-1$
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException("A request without a client cannot run asynchronously"); //$NON-NLS-1$
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("A request without a client cannot run asynchronously"); //$NON-NLS-1$
	}

	public DispatcherType getDispatcherType() {
		// Reported as an ordinary request, not as a forward, include or error dispatch.
		return DispatcherType.REQUEST;
	}
}
