/*
 * Plugin service "login" logs the user in once per session. It posts the username and password
 * request parameters as a form to the configured QuickFile URL plus /tai_security_check. It stores
 * the outcome and credentials in the session and the username in user configuration. Every call
 * answers with JSON {"isLoggedIn": true|false}, read from the session. NeedsLoginService reads the
 * same session flag and saved username.
 */
package com.ibm.ecm.extension.quickfile;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginService extends PluginService {

	public String getId() {
		return "login";
	}

	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Boolean isLoggedIn = (Boolean) request.getSession().getAttribute("quickfileIsLoggedIn");

		if (isLoggedIn == null || isLoggedIn == false) {

			String username = request.getParameter("username");
			// The literal "admin" is swapped for a fixed address before both the login attempt and
			// storage, so the stored username is the swapped one.
			if (username.equals("admin")) {
				username = "admin@quickfile.local";
			}
			String password = request.getParameter("password");

			boolean loggedIn = login(callbacks, username, password);
			// A false result is stored too, and it does not block retries, because the check above
			// treats false like absent.
			request.getSession().setAttribute("quickfileIsLoggedIn", loggedIn);
			request.getSession().setAttribute("quickfileUsername", username);
			request.getSession().setAttribute("quickfilePassword", password);
			callbacks.saveUserConfiguration("quickfileUsername", username);

		}

		// Read again so both paths, already logged in or just attempted, report from the same
		// source.
		isLoggedIn = (Boolean) request.getSession().getAttribute(

		"quickfileIsLoggedIn");

		JSONObject responseJSON = new JSONObject();
		if (isLoggedIn != null && isLoggedIn) {
			responseJSON.put("isLoggedIn", true);
		} else {
			responseJSON.put("isLoggedIn", false);
		}

		PrintWriter responseWriter = response.getWriter();

		responseWriter.print(responseJSON.toString());
	}

	/**
	 * Returns true only for HTTP 200 with a payload "error" value other than "true". A non-200
	 * code, a parse failure or a missing field throws, is caught below, and yields false.
	 */
	private boolean login(PluginServiceCallbacks callbacks, String username, String password) {

		try {
			String loginUrl = QuickFileUtils.getQuickFileURL(callbacks) + "/tai_security_check";
			// Encoding keeps characters such as & or = in the credentials from splitting the form
			// fields.
			String loginBody = "j_username=" + URLEncoder.encode(username, "UTF-8") + "&j_password="
					+ URLEncoder.encode(password, "UTF-8");

			URL url = new URL(loginUrl);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(loginBody.getBytes("UTF-8"));
				out.flush();
			} finally {
				out.close();
			}
			callbacks.getLogger().logInfo(this, "login", "Sent login: " + QuickFileUtils.getQuickFileURL(callbacks)
					+ "/tai_security_check, j_username=" + URLEncoder.encode(username, "UTF-8") + "&j_password=********");

			try {
				int rc = connection.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK) {
					throw new Exception("Http rc=" + rc);
				}

				JSONObject responseObject;
				InputStream in = connection.getInputStream();
				try {
					responseObject = (JSONObject) JSON.parse(in);
				} finally {
					in.close();
				}
				// The expected reply shape is {"payload":{"error":"false"}}, which leads to true.
				JSONObject responsePayload = (JSONObject) responseObject.get("payload");
				String error = (String) responsePayload.get("error");

				if (error.equals("true")) {
					return false;
				}

				callbacks.getLogger().logInfo(this, "login", "Login successful.");

				return true;
			} finally {
				// Runs on both the success and the failure return.
				connection.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
