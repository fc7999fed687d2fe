/*
 * Serves the plugin's server requests, choosing one of three actions from the api request
 * parameter: read the stored configuration JSON, save it (administrators only), or open the
 * viewer. Opening the viewer loads the saved configuration into the inner Configuration holder and
 * takes the object store name and document id from the docUrl parameter. It then builds a
 * parameter map with the service account credentials and repository id. URLForm renders that map
 * as an HTML page holding a hidden-input POST form aimed at the configured URL plus /ViewItem.do,
 * with a script that submits the form on load so the browser passes the request on.
 */
package com.ibm.ecm.extension.iccViewer;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class ICCViewerPluginService extends PluginService {

	public static final String GET_CONFIGURATION = "getConfiguration";
	public static final String SET_CONFIGURATION = "setConfiguration";
	public static final String OPEN_VIEWER = "openViewer";

	/**
	 * Lowercase server types that openViewer accepts; the request value is lowercased before
	 * lookup, so "P8" matches "p8".
	 */
	private static Set<String> serverTypes = new HashSet<String>();
	static {
		serverTypes.add("p8");
		serverTypes.add("cm");
	}

	@Override
	public String getId() {
		return "ICCViewerService";
	}

	@Override
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String api = request.getParameter("api");
		// An api value matching none of the three constants writes no response body and returns
		// normally.
		if (api.equals(GET_CONFIGURATION))
			executeGetConfiguration(callbacks, request, response);
		else if (api.equals(SET_CONFIGURATION))
			executeSetConfiguration(callbacks, request, response);
		else if (api.equals(OPEN_VIEWER))
			executeOpenViewer(callbacks, request, response);
	}

	private void executeGetConfiguration( //
			PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String configuration = callbacks.loadConfiguration();
		// A null configuration is sent as an empty body, and an empty one is passed through
		// unparsed because there is no JSON to strip.
		if (configuration == null) {
			configuration = "";
		} else if (configuration.length() > 0 && !callbacks.isApplicationAdminUser(request, null, null)) {
			// only the administrator gets the service account password
			JSONObject jsonConfig = JSONObject.parse(configuration);
			// Only the parsed copy loses the password; nothing is saved here, so the stored
			// configuration keeps it.
			jsonConfig.remove("iccPassword");
			configuration = jsonConfig.serialize();
		}

		Writer w = response.getWriter();
		w.write(configuration);
		w.flush();
	}

	private void executeSetConfiguration( //
			PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// The admin check comes before the parameter is read, so nothing is saved for
		// non-administrators.
		if (!callbacks.isApplicationAdminUser(request, null, null)) {
			throw new Exception(MessageUtil.getMessage(request, "error.application.no.admin.access"));
		}

		String configuration = request.getParameter("configuration");
		if (configuration == null) {
			// A missing parameter saves an empty string, which executeGetConfiguration later
			// writes back unparsed.
			configuration = "";
		}

		callbacks.saveConfiguration(configuration);
	}

	private void executeOpenViewer( //
			PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String serverType = request.getParameter("serverType");
		// For example, serverType "CM" becomes "cm" and is accepted, while "od" goes to the
		// unsupported-type exception at the end.
		if (serverTypes.contains(serverType.toLowerCase())) {
			Configuration configuration = new Configuration(callbacks.loadConfiguration());
			// configured is true only when the saved JSON has iccURL, so a saved empty string or a
			// missing URL leads to the not-configured exception.
			if (configuration.configured) {
				String docUrl = request.getParameter("docUrl");
				// The objectStoreName and docid keys are read from the parsed docUrl; a key that
				// is absent gives null.
				Map<String, String> docUrlMap = Util.getParameterMap(docUrl);
				String objectStoreName = docUrlMap.get("objectStoreName");
				String docId = docUrlMap.get("docid");

				StringBuffer urlBuf = new StringBuffer();
				urlBuf.append(configuration.iccURL);

				Map<String, String> parameterMap = new HashMap<String, String>();
				// The docid is URL-decoded as UTF-8 before use; a missing docid stays null.
				docId = docId != null ? URLDecoder.decode(docId, "UTF-8") : null;

				// Build request URL and parameter list
				urlBuf.append("/ViewItem.do");
				// Configuration turns a missing user or password into an empty string, so both
				// entries are present in every form.
				parameterMap.put("userid", configuration.iccUser);
				parameterMap.put("pwd", configuration.iccPassword);
				// The connector entry is sent only when it is configured and not empty.
				if (configuration.iccConnector != null && configuration.iccConnector.length() > 0) {
					parameterMap.put("ICCConnector", configuration.iccConnector);
				}

				if (serverType.equalsIgnoreCase("p8")) {
					// For p8, P8DocID parses the decoded id and only its object id is sent as
					// reposID, along with the object store name; for cm the decoded docId is sent
					// whole.
					P8DocID p8DocID = new P8DocID(docId);
					String p8ObjectStore = objectStoreName;
					String reposID = p8DocID.getObjectID();
					parameterMap.put("p8ObjectStore", p8ObjectStore);
					parameterMap.put("reposID", reposID);
				} else {
					parameterMap.put("reposID", docId);
				}

				// Build Url Form that will be submitted
				String urlForm = getUrlForm("_iccViewerForm", urlBuf.toString(), parameterMap);
				response.setContentType("text/html");
				response.getWriter().write(urlForm);

			} else {
				throw new Exception("The ICC Viewer has not been configured.");
			}
		} else {
			throw new Exception("Unsupported server type: " + serverType);
		}
	}

	private String getUrlForm(String formId, String docUrl, Map<String, String> parameterMap) throws UnsupportedEncodingException {
		URLForm urlForm = new URLForm(formId);
		urlForm.setAction(docUrl);
		urlForm.addParameters(parameterMap);

		return urlForm.toString();
	}

	/**
	 * Builds up hidden inputs and renders them as a POST form followed by a script that submits
	 * it.
	 */
	private static class URLForm {

		StringBuffer parameterBuf = new StringBuffer();
		String formId;
		String action = "";

		public URLForm(String formId) {
			this.formId = formId;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public void addParameters(Map<String, String> parameterMap) {
			// HashMap iteration order decides the order of the inputs, so that order is
			// unspecified.
			for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
				addParameter(entry.getKey(), entry.getValue());
			}
		}

		public void addParameter(String key, String value) {
			parameterBuf.append("<input type=\"hidden\" name=\"").append(key);
			// Only the value is HTML-escaped; the keys are the fixed names set in
			// executeOpenViewer.
			parameterBuf.append("\" value=\"").append(StringEscapeUtils.escapeHtml(value)).append("\">");
		}

		@Override
		public String toString() {
			StringBuffer urlFormBuf = new StringBuffer();

			// With no parameters the form is left out; the script's null check then finds no
			// element and does nothing.
			if (parameterBuf.length() > 0) {
				urlFormBuf.append("<form id=\"").append(formId).append("\" ");
				urlFormBuf.append("action=\"").append(action).append("\" method=\"POST\">");
				urlFormBuf.append(parameterBuf);
				urlFormBuf.append("</form>");
			}

			urlFormBuf.append("\n<script>");
			urlFormBuf.append("var form = document.getElementById(\"");
			urlFormBuf.append(formId);
			urlFormBuf.append("\"); if ( form != null ) { form.submit(); }");
			urlFormBuf.append("</script>");

			return urlFormBuf.toString();
		}
	}

	private class Configuration {
		boolean configured = false;
		String iccURL;
		String iccConnector;
		String iccUser;
		String iccPassword;

		public Configuration(String configuration) throws IOException {

			if (configuration != null) {
				JSONObject jsonConfig = JSONObject.parse(configuration);
				// Each value must be a JSON string or absent; any other JSON type fails the cast
				// with an exception.
				iccURL = (String) jsonConfig.get("iccURL");
				iccConnector = (String) jsonConfig.get("iccConnector");
				iccUser = (String) jsonConfig.get("iccUser");
				iccPassword = (String) jsonConfig.get("iccPassword");

				configured = (iccURL != null);

				if (iccUser == null)
					iccUser = "";
				if (iccPassword == null)
					iccPassword = "";
			}
		}

		public String serialize() throws IOException {
			JSONObject jsonConfig = new JSONObject();
			jsonConfig.put("iccURL", iccURL);
			jsonConfig.put("iccUser", iccUser);
			jsonConfig.put("iccPassword", iccPassword);

			return jsonConfig.serialize();
		}
	}
}
