package com.ibm.ecm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import com.ibm.ecm.serviceability.Logger;

/**
 * Helpers shared by the actions: request attributes, the request encoding, custom labels, MIME
 * types of file names, HTTP requests to other services and small array utilities.
 */
public class BaseUtil {

	private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

	private ServletContext controllerServletContext;

	public ServletContext getControllerServletContext() {
		return controllerServletContext;
	}

	public void setControllerServletContext(ServletContext controllerServletContext) {
		this.controllerServletContext = controllerServletContext;
	}

	/**
	 * The request attribute with the name, or when it is not set, the request parameter.
	 */
	public Object getAttribute(HttpServletRequest request, String name) {
		Object value = request.getAttribute(name);
		if (value == null) {
			value = request.getParameter(name);
		}
		return value;
	}

	/**
	 * The request attribute with the name; parameters are not read.
	 */
	public Object getAttributeWithoutParameter(HttpServletRequest request, String name) {
		return request.getAttribute(name);
	}

	/**
	 * The character encoding of the request, UTF-8 when it names none.
	 */
	public String getEncoding(HttpServletRequest request) {
		String encoding = request == null ? null : request.getCharacterEncoding();
		return encoding == null || encoding.length() == 0 ? DEFAULT_ENCODING : encoding;
	}

	/**
	 * The MIME type for the extension of the file name, from the web application's table or else
	 * from the servlet container; null when neither knows it.
	 */
	public String getMimeTypeFromFileName(HttpServletRequest request, String fileName) {
		if (fileName == null)
			return null;
		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeUtil.getMimeTypeNoDefault(fileName.substring(dot + 1));
		}
		if (mimeType == null) {
			ServletContext context = controllerServletContext != null ? controllerServletContext : (request != null ? request.getServletContext() : null);
			if (context != null) {
				mimeType = context.getMimeType(fileName);
			}
		}
		return mimeType;
	}

	/**
	 * The custom label defined for the id in the interface text configuration, for the request's
	 * locale; null when there is none.
	 */
	public static String getCustomLabelValue(HttpServletRequest request, String id) {
		Locale locale = request.getLocale() != null ? request.getLocale() : Locale.getDefault();
		return PluginUtil.getCustomLabelValue(request, locale, id);
	}

	/**
	 * Posts form data to a URL of this web application within the caller's session (the request's
	 * cookies and security token are sent along) and returns the reply, without the "{}&&" a secure
	 * service writes before its JSON.
	 */
	public Results invokeAction(HttpServletRequest request, String url, String data) throws IOException {
		Logger.logDebug(this, "invokeAction", request, "Posting to " + url); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection connection = (HttpURLConnection) getUrlConnection(request, url, true, false, false);
		if (request.getHeader("security_token") != null) //$NON-NLS-1$
			connection.setRequestProperty("security_token", request.getHeader("security_token")); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] reply = post(connection, data, getEncoding(request)).getResults();
		boolean secure = new String(reply, 0, Math.min(4, reply.length), "UTF-8").equals("{}&&"); //$NON-NLS-1$ //$NON-NLS-2$
		return new Results(secure ? Arrays.copyOfRange(reply, 4, reply.length) : reply);
	}

	/**
	 * Posts a form-encoded query string to the URL and returns the reply.
	 * 
	 * @param requestProperties
	 *            extra request headers, may be null
	 */
	public static Results invokeRequest(Logger.LoggingContext loggingContext, String url, String queryString, Map<String, String> requestProperties, boolean trustAllCerts, boolean trustAllHosts) throws IOException {
		Logger.logDebug(BaseUtil.class, "invokeRequest", loggingContext, "Posting to " + url); //$NON-NLS-1$ //$NON-NLS-2$
		HttpURLConnection connection = (HttpURLConnection) getUrlConnection(loggingContext, url, requestProperties, trustAllCerts, trustAllHosts);
		return post(connection, queryString, DEFAULT_ENCODING);
	}

	private static Results post(HttpURLConnection connection, String data, String encoding) throws IOException {
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding); //$NON-NLS-1$ //$NON-NLS-2$
		OutputStream out = connection.getOutputStream();
		try {
			if (data != null)
				out.write(data.getBytes(encoding));
		} finally {
			out.close();
		}
		int code = connection.getResponseCode();
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					body.write(buffer, 0, n);
			} finally {
				in.close();
			}
		}
		if (code >= 400 && body.size() == 0)
			throw new IOException("HTTP " + code + " from " + connection.getURL()); //$NON-NLS-1$ //$NON-NLS-2$
		return new Results(body.toByteArray());
	}

	/**
	 * Opens a connection to the URL.
	 * 
	 * @param passCookies
	 *            send the request's cookies (its session) along
	 * @param trustAllCerts
	 *            for https, accept any server certificate
	 * @param trustAllHosts
	 *            for https, accept any host name in the certificate
	 */
	public static URLConnection getUrlConnection(HttpServletRequest request, String url, boolean passCookies, boolean trustAllCerts, boolean trustAllHosts) throws IOException {
		URLConnection connection = openConnection(url, trustAllCerts, trustAllHosts);
		if (passCookies && request != null) {
			String cookies = request.getHeader("Cookie"); //$NON-NLS-1$
			if (cookies != null)
				connection.setRequestProperty("Cookie", cookies); //$NON-NLS-1$
		}
		return connection;
	}

	/**
	 * Opens a connection to the URL.
	 * 
	 * @param requestProperties
	 *            request headers to set, may be null
	 */
	public static URLConnection getUrlConnection(Logger.LoggingContext loggingContext, String url, Map<String, String> requestProperties, boolean trustAllCerts, boolean trustAllHosts) throws IOException {
		URLConnection connection = openConnection(url, trustAllCerts, trustAllHosts);
		if (requestProperties != null) {
			for (Map.Entry<String, String> property : requestProperties.entrySet())
				connection.setRequestProperty(property.getKey(), property.getValue());
		}
		return connection;
	}

	private static URLConnection openConnection(String url, boolean trustAllCerts, boolean trustAllHosts) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			if (trustAllCerts) {
				try {
					SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
					context.init(null, new TrustManager[] { new X509TrustManager() {
						public void checkClientTrusted(X509Certificate[] chain, String authType) {
						}

						public void checkServerTrusted(X509Certificate[] chain, String authType) {
						}

						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					} }, null);
					https.setSSLSocketFactory(context.getSocketFactory());
				} catch (GeneralSecurityException e) {
					throw new IOException(e);
				}
			}
			if (trustAllHosts) {
				https.setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
		}
		return connection;
	}

	/**
	 * Whether the value matches the pattern, where "*" stands for any run of characters
	 * (none included) and every other character for itself.
	 */
	public static boolean isMatch(String value, String pattern) {
		if (value == null || pattern == null)
			return false;
		return matches(value, 0, pattern, 0);
	}

	private static boolean matches(String value, int v, String pattern, int p) {
		while (p < pattern.length()) {
			char c = pattern.charAt(p);
			if (c == '*') {
				// collapse runs of "*", then try every split point
				while (p < pattern.length() && pattern.charAt(p) == '*')
					p++;
				if (p == pattern.length())
					return true;
				for (int i = v; i <= value.length(); i++) {
					if (matches(value, i, pattern, p))
						return true;
				}
				return false;
			}
			if (v >= value.length() || value.charAt(v) != c)
				return false;
			v++;
			p++;
		}
		return v == value.length();
	}

	/**
	 * A sorted copy of the strings, in the collation order of the locale.
	 */
	public static String[] sort(String[] values, Locale locale) {
		if (values == null)
			return null;
		String[] sorted = values.clone();
		Arrays.sort(sorted, Collator.getInstance(locale != null ? locale : Locale.getDefault()));
		return sorted;
	}

	/**
	 * The list as an array.
	 */
	public static String[] toStringArray(List<String> values) {
		return values == null ? new String[0] : values.toArray(new String[values.size()]);
	}
}
