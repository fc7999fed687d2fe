package com.ibm.ecm.cmis.app.servlet;

import java.util.TreeMap;

/**
 * The headers of a request by name. HTTP header names are not case sensitive, and clients and
 * servlet containers differ in how they write them, so the names are looked up ignoring case:
 * get("content-type") finds a header sent as "Content-Type".
 */
public class HttpHeaderMap extends TreeMap<String, Object>
{
	private static final long serialVersionUID = -3126453129868236470L;

	public HttpHeaderMap()
	{
		super(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public Object get(Object name)
	{
		return (name instanceof String) ? super.get(name) : null;
	}

	@Override
	public boolean containsKey(Object name)
	{
		return (name instanceof String) && super.containsKey(name);
	}
}
