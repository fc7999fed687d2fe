package com.ibm.ecm.applets;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helpers for reading server JSON and opening connections that send their query as a POST body.
 */
public class SecurityUtil {

	/**
	 * Parse a JSON response and return the resulting JSONObject
	 * @param json the text to parse
	 * @return the JSONObject
	 * @throws IOException
	 */
	public static JSONObject parseJSON(String json) throws IOException {
		if (json == null)
			return null;
		JSONObject jsonObject;
		// Strips the "{}&&" prefix the server puts before its JSON. A text that is only "{}&&" is
		// parsed unchanged.
		if (json.length() > 4 && json.startsWith("{}&&")) //$NON-NLS-1$
			json = json.substring(4);
		jsonObject = JSONObject.parse(json);
		return jsonObject;
	}
	/**
	 * Open an URL Connection
	 * @param url The URL to open
	 * @return the open URLConnection
	 * @throws java.io.IOException Unable to open the connection
	 */
	public static URLConnection openConnection(URL url) throws IOException {
		return openConnection(url, false);
	}

	public static URLConnection openConnection(URL url, boolean directRetrieve) throws IOException {
		if (url == null)
			return null;
		URLConnection connection = null;
		String query = url.getQuery();
		if (query != null && query.length() > 0) {
			int length = query.length();
			if (query.charAt(0) == '?') {
				query = query.substring(1);
			}
			else {
				++length;
			}
			String s = url.toString();
			url = new URL(s.substring(0, s.length() - length));
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection)connection).setRequestMethod("POST"); //$NON-NLS-1$
			}
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty("Content-Length", String.valueOf(query.length())); //$NON-NLS-1$
			// if appropriate, add a special request header to indicate that content can be directly retrieved off the server socket.
			if (directRetrieve) {
				connection.setRequestProperty("supports-direct-retrieve", "true");
			}
			// Every request property must be set before this call, because opening the stream
			// sends them.
			OutputStream stream = connection.getOutputStream();
			try {
				stream.write(query.getBytes("UTF-8")); //$NON-NLS-1$
				stream.flush();
			} finally {
				stream.close();
			}
		}
		else {
			connection = url.openConnection();
		}
		return connection;
	}
}
