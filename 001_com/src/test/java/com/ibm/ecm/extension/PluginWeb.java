package com.ibm.ecm.extension;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.p8.P8LogonMediator;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test fixture of the plug-in parts' tests (001_com's test-jar): what the web app hands a plug-in for one call - a
 * request with parameters, attributes, a session and the servlet context, and a response that keeps what is written
 * (proxies over the servlet interfaces) - and the web app's configuration (its Configuration.properties, in memory).
 */
public final class PluginWeb implements InvocationHandler {
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final Map<String, Object> session = new HashMap<String, Object>();
	public final Map<String, String> headers = new HashMap<String, String>();
	public final StringWriter out = new StringWriter();
	public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public byte[] body = new byte[0];
	public int status = 200;
	public String contentType;
	public String pathInfo; // the path after the servlet's (e.g. /files/<id> of a WOPI call to /wopi)
	public final HttpServletRequest request = proxy(HttpServletRequest.class);
	public final HttpServletResponse response = proxy(HttpServletResponse.class);
	private final HttpSession httpSession = proxy(HttpSession.class);
	private final ServletContext context = proxy(ServletContext.class);
	public static final File ROOT = new File("target/webapp-root").getAbsoluteFile(); // the web app on disk (getRealPath)

	/** A call with the request parameters given as name, value, name, value ... */
	public PluginWeb(String... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
	}

	/** The web app's configuration, read once from its Configuration.properties into memory. */
	public static synchronized void configure() throws Exception {
		System.setProperty("inMemoryProperties.navigator", "usedAsPersistentStore=true");
		Config.initialize("true", null);
	}

	/** The JSON the plug-in wrote, without the "{}&&" prefix of a secure service. */
	public JSONObject json() throws IOException {
		String text = out.toString();
		return JSONObject.parse(text.startsWith("{}&&") ? text.substring(4) : text);
	}

	/** Logs this session on to repository p8repo (the content-engine stand-in) through the web app's P8 logon. */
	public PluginWeb logonP8(String user, String password) {
		params.put("userid", user);
		params.put("password", password);
		params.put("repositoryId", "p8repo");
		params.put("desktop", "default");
		new P8LogonAction().createP8Connection(request, response, new P8LogonMediator(request, MessageResources.getGlobalMessageResources(request), Locale.ENGLISH));
		params.remove("password");
		return this;
	}

	/** This call in the session of the other (its connections). */
	public PluginWeb in(PluginWeb other) {
		session.putAll(other.session);
		return this;
	}

	/** The callbacks the web app builds for a plug-in's service or filter on this request. */
	public PluginServiceCallbacks callbacks(Plugin plugin) {
		return new PluginServiceCallbacks(request, plugin);
	}

	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type) {
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		boolean inSession = proxy == httpSession;
		Map<String, Object> attrs = inSession ? session : attributes;
		switch (method.getName()) {
		case "getParameter":
			return params.get(args[0]);
		case "getParameterValues":
			return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
		case "getParameterNames":
			return Collections.enumeration(params.keySet());
		case "getParameterMap":
			Map<String, String[]> map = new HashMap<String, String[]>();
			for (Map.Entry<String, String> e : params.entrySet())
				map.put(e.getKey(), new String[] { e.getValue() });
			return map;
		case "getAttribute":
			return attrs.get(args[0]);
		case "setAttribute":
			attrs.put((String) args[0], args[1]);
			return null;
		case "removeAttribute":
			attrs.remove(args[0]);
			return null;
		case "getAttributeNames":
			return Collections.enumeration(attrs.keySet());
		case "getServletContext":
			return context;
		case "getRealPath":
			return new File(ROOT, (String) args[0]).getPath();
		case "getServerInfo":
			return "unknown";
		case "getSession":
			return httpSession;
		case "getId":
			return "session1";
		case "getLocale":
			return Locale.ENGLISH;
		case "getLocales":
			return Collections.enumeration(Collections.singleton(Locale.ENGLISH));
		case "getHeader":
			return headers.get(args[0]);
		case "getHeaders":
		case "getHeaderNames":
			return Collections.enumeration(Collections.<String> emptyList());
		case "getServerName":
			return "localhost";
		case "getScheme":
			return "http";
		case "getServerPort":
			return 8080;
		case "getContextPath":
			return "/navigator";
		case "getPathInfo":
			return pathInfo;
		case "getRequestURL":
			return new StringBuffer("http://localhost:8080/navigator/wopi" + pathInfo);
		case "getMethod":
			return "POST";
		case "getCharacterEncoding":
			return "UTF-8";
		case "getContentType":
			return proxy == response ? contentType : "application/json";
		case "getInputStream":
			final ByteArrayInputStream in = new ByteArrayInputStream(body);
			return new ServletInputStream() {
				public int read() {
					return in.read();
				}
				public boolean isFinished() {
					return in.available() == 0;
				}
				public boolean isReady() {
					return true;
				}
				public void setReadListener(ReadListener listener) {}
			};
		case "getReader":
			return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), "UTF-8"));
		case "getWriter":
			return new PrintWriter(out, true);
		case "getOutputStream":
			return new ServletOutputStream() {
				public void write(int b) {
					bytes.write(b);
				}
				public boolean isReady() {
					return true;
				}
				public void setWriteListener(WriteListener listener) {}
			};
		case "setContentType":
			contentType = (String) args[0];
			return null;
		case "setStatus":
		case "sendError":
			status = (Integer) args[0];
			return null;
		case "sendRedirect":
			status = 302;
			headers.put("Location", (String) args[0]);
			return null;
		case "setHeader":
		case "addHeader":
			headers.put((String) args[0], String.valueOf(args[1]));
			return null;
		case "toString":
			return inSession ? "session" : proxy == request ? "request" : proxy == context ? "context" : "response";
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
	}
}
