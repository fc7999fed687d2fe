/*
 * Wraps a request so that parameters added through setParameter sit on top of the wrapped
 * request's own parameters. The added values live in extraParameters and take precedence in
 * getParameter, getParameterValues and getParameterMap, while getParameterNames merges both sets
 * of names. The locale comes from Util.getLocale on the wrapped request.
 */
package com.ibm.ecm.jaxrs.upload;

import com.ibm.ecm.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DefaultHttpServletRequestWrapper extends HttpServletRequestWrapper {

	protected Map<String, String[]> extraParameters = new HashMap<String, String[]>();

	public DefaultHttpServletRequestWrapper(HttpServletRequest originalRequest) {
		super(originalRequest);
	}
	
	public Locale getLocale() {
		return Util.getLocale((HttpServletRequest) getRequest());
	}
	
	@Override
	public String getParameter(String name) {
		String superValue = null;
		// A failed lookup on the wrapped request is swallowed, so extra parameters still resolve.
		try {
			superValue = super.getParameter(name);
		} catch (Exception e) {
			// fall back to the extra parameters only
		}

		String value = null;
		String[] values = extraParameters.get(name);
		if (values != null && values.length > 0)
			value = values[0];

		// An extra value wins: a wrapped a=1 with an extra a=[2] gives 2.
		if (value == null)
			value = superValue;

		return value;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> results = new HashMap<String, String[]>(super.getParameterMap());
		// putAll runs after the copy, so extra arrays replace the wrapped ones for the same name.
		results.putAll(extraParameters);
		return results;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		// A name present in both sources is listed once.
		List<String> names = new ArrayList<String>();
		Enumeration<String> superEnum = super.getParameterNames();
		while (superEnum.hasMoreElements())
			names.add(superEnum.nextElement());
		Set<String> extraNames = extraParameters.keySet();
		for (String extraName : extraNames)
			if (!names.contains(extraName))
				names.add(extraName);
		return Collections.enumeration(names);
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = extraParameters.get(name);
		// An empty extra array counts as absent and falls back to the wrapped values.
		if (values == null || values.length <= 0)
			values = super.getParameterValues(name);
		return values;
	}

	public void setParameter(String name, String value) {
		setParameter(name, value, true);
	}

	public void setParameter(String name, String value, boolean append) {
		if (append) {
			String[] values = extraParameters.get(name);
			if (values == null)
				values = new String[0];
			
			// Appending copies into an array one longer, so [x] plus y becomes [x, y].
			String[] newValue = new String[values.length + 1];
			System.arraycopy(values, 0, newValue, 0, values.length);
			newValue[values.length]  = value;
			extraParameters.put(name, newValue);
		} else {
			extraParameters.put(name, new String[] { value });
		}
	}
}
