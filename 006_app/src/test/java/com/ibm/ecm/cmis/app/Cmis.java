package com.ibm.ecm.cmis.app;

import com.ibm.ecm.cmis.app.servlet.CMISServlet;
import com.ibm.ecm.cmis.app.util.CMISAuthenticationFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Test fixture: the web app as web.xml wires it (filter in front of the servlet at /resources/*). */
public class Cmis {
	public static final String ADMIN = "p8admin:p8admin";
	public static final String ENTRY = "application/atom+xml;type=entry";
	static final String NS = " xmlns:atom='http://www.w3.org/2005/Atom' xmlns:cmis='http://docs.oasis-open.org/ns/cmis/core/200908/'"
			+ " xmlns:cmisra='http://docs.oasis-open.org/ns/cmis/restatom/200908/'";
	static String repo;
	static int count;
	static CMISServlet servlet;
	static CMISAuthenticationFilter filter;

	/** A response as the client sees it. */
	public static class Resp {
		public int status = 200;
		public String contentType;
		public final Map<String, String> headers = new HashMap<String, String>();
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();

		public String text() throws Exception {
			return body.toString("UTF-8");
		}

		/** title -> cmis:objectId of every atom entry in the body, nested ones included. */
		public Map<String, String> entries() throws Exception {
			Map<String, String> m = new LinkedHashMap<String, String>();
			NodeList l = xml().getElementsByTagNameNS("*", "entry");
			for (int i = 0; i < l.getLength(); i++) {
				Element e = (Element) l.item(i);
				m.put(e.getElementsByTagNameNS("*", "title").item(0).getTextContent(), prop(e, "cmis:objectId"));
			}
			return m;
		}

		/** The body parsed as XML: its root element. */
		public Element xml() throws Exception {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray())).getDocumentElement();
		}
	}

	static synchronized void init() throws Exception {
		if (servlet != null)
			return;
		final Map<String, String> p = new HashMap<String, String>();
		p.put("paramFilterConfig", "paramfilter.properties");
		p.put("realm-name", "CMIS");
		Object config = Proxy.newProxyInstance(Cmis.class.getClassLoader(), new Class[] { ServletConfig.class, FilterConfig.class },
				(o, m, a) -> m.getName().equals("getInitParameter") ? p.get(a[0]) : m.getName().startsWith("get") && m.getReturnType() == String.class ? "cmis" : null);
		filter = new CMISAuthenticationFilter();
		filter.init((FilterConfig) config);
		servlet = new CMISServlet();
		servlet.init((ServletConfig) config);
	}

	/** "/{repository id}" of the first repository (OS1). */
	public static String repo() throws Exception {
		if (repo == null)
			repo = "/" + texts(get("/Service").xml(), "repositoryId").get(0);
		return repo;
	}

	public static String name(String prefix) {
		return prefix + (++count) + "-" + System.nanoTime();
	}

	/** An atom entry with one cmis id property (cmis:objectTypeId or cmis:objectId) and optional text content. */
	public static String entry(String title, String idProp, String value, String content) {
		return "<atom:entry" + NS + "><atom:title>" + title + "</atom:title>" + (content == null ? ""
				: "<cmisra:content><cmisra:mediatype>text/plain</cmisra:mediatype><cmisra:base64>"
						+ Base64.getEncoder().encodeToString(content.getBytes()) + "</cmisra:base64></cmisra:content>")
				+ "<cmisra:object><cmis:properties><cmis:propertyId propertyDefinitionId='" + idProp + "'><cmis:value>" + value
				+ "</cmis:value></cmis:propertyId></cmis:properties></cmisra:object></atom:entry>";
	}

	/** Creates a folder (content null) or a text document in the folder (null: root); returns its id. */
	public static String create(String folderId, String title, String content) throws Exception {
		Resp r = call("POST", repo() + "/ContentFlat/" + (folderId == null ? "" : folderId), ADMIN, ENTRY,
				entry(title, "cmis:objectTypeId", content == null ? "cmis:folder" : "cmis:document", content));
		if (r.status != 201)
			throw new AssertionError(r.status + " " + r.text());
		return prop(r.xml(), "cmis:objectId");
	}

	/** The texts of all elements with that local name under n. */
	public static List<String> texts(Element n, String localName) {
		List<String> l = new ArrayList<String>();
		NodeList nl = n.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++)
			l.add(nl.item(i).getTextContent().trim());
		return l;
	}

	/** The first value of a CMIS property under n. */
	public static String prop(Element n, String id) {
		NodeList nl = n.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < nl.getLength(); i++)
			if (id.equals(((Element) nl.item(i)).getAttribute("propertyDefinitionId")))
				return nl.item(i).getTextContent().trim();
		return null;
	}

	public static Resp get(String path) throws Exception {
		return call("GET", path, ADMIN, null, null);
	}

	/** One request; path is the path info with an optional query string, auth is "user:password" or null. */
	public static Resp call(String method, String path, String auth, String contentType, String body) throws Exception {
		init();
		int q = path.indexOf('?');
		final String pathInfo = q < 0 ? path : path.substring(0, q);
		final String query = q < 0 ? null : path.substring(q + 1);
		final Map<String, String[]> params = new HashMap<String, String[]>();
		if (query != null)
			for (String kv : query.split("&")) {
				String[] s = kv.split("=", 2);
				params.put(URLDecoder.decode(s[0], "UTF-8"), new String[] { URLDecoder.decode(s.length > 1 ? s[1] : "", "UTF-8") });
			}
		final Map<String, String> headers = new HashMap<String, String>();
		if (auth != null)
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
		if (contentType != null)
			headers.put("Content-Type", contentType);
		final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes("UTF-8"));
		final String uri = "/cmis/resources" + pathInfo;
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(Cmis.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (o, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return method;
			case "getPathInfo": return pathInfo;
			case "getQueryString": return query;
			case "getParameterMap": return params;
			case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
			case "getHeader": return headers.get(a[0]);
			case "getHeaderNames": return Collections.enumeration(headers.keySet());
			case "getContentType": return contentType;
			case "getScheme": return "http";
			case "getServerName": return "localhost";
			case "getServerPort": return 9080;
			case "getContextPath": return "/cmis";
			case "getServletPath": return "/resources";
			case "getRequestURI": return uri;
			case "getRequestURL": return new StringBuffer("http://localhost:9080" + uri);
			case "getProtocol": return "HTTP/1.1";
			case "getDateHeader": return -1L;
			case "getContentLength": return body == null ? -1 : body.length();
			case "getInputStream": return new ServletInputStream() {
				public int read() { return in.read(); }
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			};
			default: return null;
			}
		});
		final Resp r = new Resp();
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { r.body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		final String[] enc = { "ISO-8859-1" };
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(Cmis.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (o, m, a) -> {
			switch (m.getName()) {
			case "setStatus": case "sendError": r.status = (Integer) a[0]; return null;
			case "getStatus": return r.status;
			case "setContentType": r.contentType = (String) a[0]; return null;
			case "getContentType": return r.contentType;
			case "setCharacterEncoding": enc[0] = (String) a[0]; return null;
			case "getCharacterEncoding": return enc[0];
			case "setHeader": case "addHeader": r.headers.put((String) a[0], String.valueOf(a[1])); return null;
			case "getOutputStream": return out;
			case "isCommitted": return false;
			default: return null;
			}
		});
		FilterChain chain = (rq, rs) -> servlet.service(rq, rs);
		filter.doFilter(req, resp, chain);
		return r;
	}
}
