/*
 * Builds servlet API objects from java.lang.reflect.Proxy instances, so tests can hand filters a
 * request, a FilterConfig or a response without a container. Each call goes to a lambda that
 * switches on the method name, and any call not handled returns null. A method with a primitive
 * return type that is not handled throws NullPointerException, because the proxy cannot unbox
 * null. Response records headers, the sendError status and the body bytes for tests to inspect
 * afterwards.
 */
package com.ibm.ecm.integration.common;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Minimal servlet objects for driving filters in tests. */
public final class ServletFakes {

	interface Answer {
		Object answer(Method m, Object[] a) throws Throwable;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, final Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> answer.answer(m, a));
	}

	/** headers as name, value pairs */
	public static HttpServletRequest request(final String uri, final Principal user, final Locale locale, String... headers) {
		// Headers come as alternating name, value arguments. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps only its last
		// value.
		final Map<String, String> h = new HashMap<String, String>();
		for (int i = 0; i < headers.length; i += 2)
			h.put(headers[i], headers[i + 1]);
		return proxy(HttpServletRequest.class, (m, a) -> {
			switch (m.getName()) {
			case "getHeader": return h.get(a[0]);
			case "getRequestURI": return uri;
			case "getRequestURL": return new StringBuffer("http://host" + uri);
			case "getUserPrincipal": return user;
			case "getLocale": return locale;
			case "getParameterMap": return Collections.emptyMap();
			default: return null;
			}
		});
	}

	public static FilterConfig config(final String... params) {
		return proxy(FilterConfig.class, (m, a) -> {
			// Scans the name, value pairs on every call. Only getInitParameter is answered; any
			// other method, or an unknown name, gives null.
			for (int i = 0; i < params.length; i += 2)
				if (m.getName().equals("getInitParameter") && params[i].equals(a[0]))
					return params[i + 1];
			return null;
		});
	}

	public static class Response {
		public final Map<String, String> headers = new HashMap<String, String>();
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		/**
		 * Stays 200 unless sendError is called; setStatus is not recorded.
		 */
		public int status = 200;
		public final HttpServletResponse proxy = proxy(HttpServletResponse.class, (m, a) -> {
			switch (m.getName()) {
			// Both setHeader and addHeader overwrite the map entry, so only the last value of a
			// header is kept.
			case "setHeader": case "addHeader": headers.put((String) a[0], (String) a[1]); return null;
			case "sendError": status = (Integer) a[0]; return null;
			case "getCharacterEncoding": return "UTF-8";
			// Each call returns a new stream object, but all of them write into the same body
			// buffer.
			case "getOutputStream": return new ServletOutputStream() {
					public void write(int b) { body.write(b); }
					public boolean isReady() { return true; }
					public void setWriteListener(WriteListener l) { }
				};
			default: return null;
			}
		});
	}
}
