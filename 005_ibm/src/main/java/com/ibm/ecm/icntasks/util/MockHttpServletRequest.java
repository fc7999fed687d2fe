package com.ibm.ecm.icntasks.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The request that a task hands to the web application's configuration, repository and action
 * helpers when it runs without a client: the task adds the parameters the helpers read
 * (application, repositoryId, objectStoreId, ...), sets request attributes (the repository
 * connection) and may set the locale of the user who scheduled it. Headers, session and the rest
 * are those of the web application's request without a client.
 */
public class MockHttpServletRequest extends com.ibm.ecm.protocol.icn.util.MockHttpServletRequest {

	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	private Locale locale = null;

	public MockHttpServletRequest() {
		super(null, null);
	}

	/**
	 * Sets the parameter to the value; a value added earlier under the same name is replaced, so
	 * one request can be reused for another repository or document.
	 */
	public void addParameter(String name, String value) {
		parameters.put(name, new String[] { value });
	}

	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values != null && values.length > 0 ? values[0] : null;
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		String[] values = parameters.get(name);
		return values != null ? values.clone() : null;
	}

	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	/**
	 * The parameters as a query string (not encoded).
	 */
	public String getQueryString() {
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

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The locale set by the task, else the default locale.
	 */
	public Locale getLocale() {
		return locale != null ? locale : super.getLocale();
	}

	public Enumeration<Locale> getLocales() {
		return locale != null ? Collections.enumeration(Collections.singletonList(locale)) : super.getLocales();
	}
}
