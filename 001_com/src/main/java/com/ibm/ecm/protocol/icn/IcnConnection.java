package com.ibm.ecm.protocol.icn;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A connection for an icn: URL, answered inside the web application instead of over the network.
 * The request parameters are those of the URL's query and, when the query holds an
 * "originalDocURL" parameter, those of that URL's query too (the URL's own win). The request runs
 * in process, once, on the first call that needs its result (processRequest), with the session
 * attributes the handler was given.
 */
public abstract class IcnConnection extends HttpURLConnection {

	/**
	 * The HTTP methods.
	 */
	public enum RequestMethod {
		GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE
	}

	/** The response code; null until the request was processed. */
	protected Integer responseCode = null;

	/** The request method; GET unless set. */
	protected RequestMethod method = RequestMethod.GET;

	/** The request parameters. */
	protected final Map<String, String[]> requestParameters;

	/** The attributes of the session the request runs in. */
	protected final Map<String, Serializable> sessionAttributes;

	/** The entity tag of the response content, when known. */
	protected String eTag = null;

	/** The last-modified time of the response content in milliseconds, 0 when not known. */
	protected long lastModified = 0;

	/** The response header fields, built by getHeaderFields. */
	protected Map<String, List<String>> headerFields = null;

	protected IcnConnection(URL url, Map<String, Serializable> sessionAttributeMap) {
		super(url);
		this.sessionAttributes = sessionAttributeMap != null ? sessionAttributeMap : new HashMap<String, Serializable>();
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		parseQuery(url.getQuery(), parameters);
		String[] originalDocURL = parameters.get("originalDocURL"); //$NON-NLS-1$
		if (originalDocURL != null && originalDocURL.length > 0 && originalDocURL[0] != null) {
			int q = originalDocURL[0].indexOf('?');
			if (q >= 0) {
				Map<String, String[]> originalParameters = new LinkedHashMap<String, String[]>();
				parseQuery(originalDocURL[0].substring(q + 1), originalParameters);
				for (Map.Entry<String, String[]> entry : originalParameters.entrySet()) {
					if (!parameters.containsKey(entry.getKey()))
						parameters.put(entry.getKey(), entry.getValue());
				}
			}
		}
		this.requestParameters = parameters;
	}

	private static void parseQuery(String query, Map<String, String[]> parameters) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) { //$NON-NLS-1$
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
			String value = eq >= 0 ? decode(pair.substring(eq + 1)) : ""; //$NON-NLS-1$
			String[] values = parameters.get(name);
			if (values == null) {
				values = new String[] { value };
			} else {
				String[] more = new String[values.length + 1];
				System.arraycopy(values, 0, more, 0, values.length);
				more[values.length] = value;
				values = more;
			}
			parameters.put(name, values);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * Runs the request, if it has not run yet, and sets the response code, the response message
	 * and the content.
	 */
	protected abstract void processRequest();

	/**
	 * Whether the request carries what the content and annotation requests need: a repository and
	 * a document.
	 */
	protected boolean isSupportedRequest() {
		return hasParameter("repositoryId") && hasParameter("docid"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Whether this is a request the FileNet P8 connections can answer.
	 */
	protected boolean isSupportedP8Request() {
		return isSupportedRequest();
	}

	/**
	 * Whether this is a request the Content Manager connections can answer.
	 */
	protected boolean isSupportedCMRequest() {
		return isSupportedRequest();
	}

	private boolean hasParameter(String name) {
		String[] values = requestParameters.get(name);
		return values != null && values.length > 0 && values[0] != null && !values[0].isEmpty();
	}

	/**
	 * Whether the connection accepts the request method; GET and HEAD by default.
	 */
	protected boolean isAcceptedRequestMethod(RequestMethod requestMethod) {
		return requestMethod == RequestMethod.GET || requestMethod == RequestMethod.HEAD;
	}

	/**
	 * Whether an empty result is answered with 204 No Content; false by default.
	 */
	protected boolean sendNoContentResponse() {
		return false;
	}

	/**
	 * The charset of the content, or null when it has none.
	 */
	protected String getCharset() {
		return null;
	}

	/**
	 * Whether the client's cached copy is current: its If-None-Match names the content's entity
	 * tag, or, without If-None-Match, its If-Modified-Since is not older than the content.
	 */
	protected boolean isCacheMatch() {
		String ifNoneMatch = getRequestProperty("If-None-Match"); //$NON-NLS-1$
		if (ifNoneMatch != null) {
			if (eTag == null)
				return false;
			String tag = unquote(eTag);
			for (String candidate : ifNoneMatch.split(",")) { //$NON-NLS-1$
				String c = candidate.trim();
				if (c.equals("*") || unquote(c).equals(tag)) //$NON-NLS-1$
					return true;
			}
			return false;
		}
		long ifModifiedSince = getIfModifiedSince();
		return ifModifiedSince > 0 && lastModified > 0 && lastModified / 1000 <= ifModifiedSince / 1000;
	}

	private static String unquote(String tag) {
		String t = tag.trim();
		if (t.startsWith("W/")) //$NON-NLS-1$
			t = t.substring(2);
		if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
			t = t.substring(1, t.length() - 1);
		return t;
	}

	/**
	 * Sets the response message that goes with the response code.
	 */
	protected void setResponseMessage() {
		int code = responseCode == null ? -1 : responseCode.intValue();
		switch (code) {
		case HTTP_OK:
			responseMessage = "OK"; //$NON-NLS-1$
			break;
		case HTTP_NO_CONTENT:
			responseMessage = "No Content"; //$NON-NLS-1$
			break;
		case HTTP_MOVED_TEMP:
			responseMessage = "Found"; //$NON-NLS-1$
			break;
		case HTTP_NOT_MODIFIED:
			responseMessage = "Not Modified"; //$NON-NLS-1$
			break;
		case HTTP_FORBIDDEN:
			responseMessage = "Forbidden"; //$NON-NLS-1$
			break;
		case HTTP_NOT_FOUND:
			responseMessage = "Not Found"; //$NON-NLS-1$
			break;
		case HTTP_INTERNAL_ERROR:
			responseMessage = "Internal Server Error"; //$NON-NLS-1$
			break;
		default:
			responseMessage = null;
		}
	}

	/**
	 * Sets the request method. It must be one of the methods the connection accepts.
	 */
	@Override
	public void setRequestMethod(String requestMethod) throws ProtocolException {
		RequestMethod m;
		try {
			m = RequestMethod.valueOf(requestMethod == null ? "" : requestMethod.toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new ProtocolException("Method is not supported: " + requestMethod); //$NON-NLS-1$
		}
		if (!isAcceptedRequestMethod(m))
			throw new ProtocolException("Method is not supported: " + requestMethod); //$NON-NLS-1$
		method = m;
	}

	@Override
	public String getRequestMethod() {
		return method.name();
	}

	@Override
	public void connect() {
		processRequest();
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public int getResponseCode() {
		processRequest();
		return responseCode == null ? -1 : responseCode.intValue();
	}

	@Override
	public String getResponseMessage() {
		processRequest();
		return responseMessage;
	}

	@Override
	public long getLastModified() {
		processRequest();
		return lastModified;
	}

	/**
	 * The response header fields: the status line (under the null key), Content-Type,
	 * Content-Length, ETag and Last-Modified, as far as they are known.
	 */
	@Override
	public Map<String, List<String>> getHeaderFields() {
		processRequest();
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		int code = getResponseCode();
		fields.put(null, Collections.singletonList("HTTP/1.1 " + code + (responseMessage != null ? " " + responseMessage : ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String contentType = getContentType();
		if (contentType != null) {
			String charset = getCharset();
			if (charset != null && !contentType.toLowerCase(Locale.ENGLISH).contains("charset=")) //$NON-NLS-1$
				contentType = contentType + "; charset=" + charset; //$NON-NLS-1$
			fields.put("Content-Type", Collections.singletonList(contentType)); //$NON-NLS-1$
		}
		int length = -1;
		try {
			length = getContentLength();
		} catch (RuntimeException e) {
			// no content to measure
		}
		if (length >= 0)
			fields.put("Content-Length", Collections.singletonList(Integer.toString(length))); //$NON-NLS-1$
		if (eTag != null)
			fields.put("ETag", Collections.singletonList(eTag.startsWith("\"") || eTag.startsWith("W/") ? eTag : "\"" + eTag + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		if (lastModified > 0) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); //$NON-NLS-1$
			format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			fields.put("Last-Modified", Collections.singletonList(format.format(new Date(lastModified)))); //$NON-NLS-1$
		}
		headerFields = fields;
		return headerFields;
	}

	@Override
	public String getHeaderField(String name) {
		Map<String, List<String>> fields = getHeaderFields();
		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			if (name == null ? field.getKey() == null : name.equalsIgnoreCase(field.getKey())) {
				List<String> values = field.getValue();
				return values.isEmpty() ? null : values.get(values.size() - 1);
			}
		}
		return null;
	}

	@Override
	public String getHeaderFieldKey(int n) {
		List<String> keys = new ArrayList<String>(getHeaderFields().keySet());
		return n >= 0 && n < keys.size() ? keys.get(n) : null;
	}

	@Override
	public String getHeaderField(int n) {
		List<List<String>> values = new ArrayList<List<String>>(getHeaderFields().values());
		if (n < 0 || n >= values.size() || values.get(n).isEmpty())
			return null;
		return values.get(n).get(0);
	}
}
