/*
 * Plugin service "needsLogin" reports the session's login flag, which LoginService sets. When the
 * user is not logged in, it also returns the username last saved by LoginService in user
 * configuration.
 */
package com.ibm.ecm.extension.quickfile;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NeedsLoginService extends PluginService {

	public String getId() {
		return "needsLogin";
	}

	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Boolean isLoggedIn = (Boolean) request.getSession().getAttribute("quickfileIsLoggedIn");

		JSONObject responseJSON = new JSONObject();
		// An absent flag, meaning the session never ran LoginService, counts as not logged in.
		if (isLoggedIn != null && isLoggedIn) {
			responseJSON.put("isLoggedIn", true);
		} else {
			responseJSON.put("isLoggedIn", false);
			responseJSON.put("username", callbacks.loadUserConfiguration("quickfileUsername"));
		}

		PrintWriter responseWriter = response.getWriter();
		responseWriter.print(responseJSON.toString());
	}

}
