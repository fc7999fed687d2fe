/*
 * A plug-in for the MISC and API tests. install and uninstall perform the same two administration
 * calls an administrator would, first loading the plug-in and then adding or removing its
 * configuration entry. Each service extends Service, whose execute writes the JSONResponse that
 * the service's run builds. The repository type and the event handler record what they receive in
 * public static thread-safe lists, for the tests to read afterwards.
 */
package com.ibm.ecm.api;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.event.annotations.CheckedIn;
import com.ibm.ecm.event.annotations.Observes;
import com.ibm.ecm.event.annotations.Rotated;
import com.ibm.ecm.event.messages.Document;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAPI;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.jaxrs.upload.FormFile;
import com.ibm.ecm.json.JSONMessage;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.json.JSONResultSetColumn;
import com.ibm.ecm.json.JSONResultSetResponse;
import com.ibm.ecm.json.JSONResultSetRow;
import com.ibm.ecm.protocol.icn.Handler;
import com.ibm.ecm.util.HealthChecks;
import com.ibm.ecm.viewone.AnnotationUtil;
import com.ibm.ecm.viewone.InboundAnnotation;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

/**
 * The plug-in of the MISC and API tests, loaded by the web app from the test class folder: services, a response filter,
 * an action, a feature, a repository type, a plug-in API and an event handler.
 */
public class ApiTestPlugin extends Plugin {
	/** The data key ids the event handler was told were rotated. */
	public static final List<String> ROTATED = new CopyOnWriteArrayList<String>();
	/**
	 * The repository id and object id of each document checked in, joined by a space.
	 */
	public static final List<String> CHECKED_IN = new CopyOnWriteArrayList<String>();
	/** The types of the repository connections logged off. */
	public static final List<String> LOGGED_OFF = new CopyOnWriteArrayList<String>();

	/** As the administrator does: loads the plug-in from the test class folder and adds it to the configuration; answers the load. */
	public static WebApp.Reply install(WebApp.Client admin) throws Exception {
		// The same folder as CLASSES in AdminServerTest, where this class is compiled.
		String dir = new File(System.getProperty("basedir", "."), "target/test-classes").getAbsolutePath();
		// Loading answers the plug-in's details. The configuration add then lists the plug-in
		// under the navigator plugins with ordering 99.
		WebApp.Reply load = admin.post("admin/loadPlugin", "application", "navigator", "desktop", "default", "fileName", dir, "className",
				ApiTestPlugin.class.getName());
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "add", "configuration", "PluginConfig", "id",
				"ApiTestPlugin", "update_list_type", "plugins", "update_list_id", "navigator", "update_list_configuration", "ApplicationConfig",
				"json_post", "{\"name\":\"ApiTestPlugin\",\"filename\":\"" + dir + "\",\"className\":\"" + ApiTestPlugin.class.getName()
						+ "\",\"enabled\":true,\"ordering\":99}");
		return load;
	}

	/** Unloads the plug-in and deletes it from the configuration. */
	public static void uninstall(WebApp.Client admin) throws Exception {
		// loadPlugin with enable set to false and the plug-in id unloads the plug-in.
		admin.post("admin/loadPlugin", "application", "navigator", "desktop", "default", "enable", "false", "plugin", "ApiTestPlugin");
		// deleteList removes the entry and, through update_app_configuration_type, its id in the
		// plugins list.
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "deleteList", "id", "navigator",
				"configuration", "PluginConfig", "update_app_configuration_type", "plugins", "ids", "[\"ApiTestPlugin\"]");
	}

	public String getId() {
		return "ApiTestPlugin";
	}

	public String getName(Locale locale) {
		return "API test plug-in";
	}

	public String getVersion() {
		return "1.0";
	}

	public String getScript() {
		return "ApiTestPlugin.js";
	}

	/** A service answering the JSON that run gives through the callbacks. */
	abstract static class Service extends PluginService {
		/**
		 * The id under which the web app calls the service.
		 */
		private final String id;

		Service(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
			// run gets a fresh JSONResponse. Whatever run returns is written, so a service may
			// answer another object, as apiResults does.
			callbacks.writeJSONResponse(run(callbacks, request, new JSONResponse()), response);
		}

		abstract JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception;
	}

	public PluginService[] getServices() {
		return new PluginService[] { new Service("apiEcho") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) {
				json.put("user", callbacks.getUserId());
				json.put("text", request.getParameter("text"));
				return json;
			}
		}, new Service("apiResults") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) {
				JSONResultSetResponse results = new JSONResultSetResponse();
				results.addColumn(new JSONResultSetColumn("Name", "20em", "name", null, true));
				results.addRow(new JSONResultSetRow("doc1", "Doc 1", "text/plain", JSONResultSetRow.PRIV_EDITDOC));
				results.addInfoMessage(new JSONMessage(1, "1 result", null, null, null, null));
				return results;
			}
		}, new Service("apiWait") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception {
				// Polls every 50 ms, up to 200 times (about 10 seconds), and stops as soon as the
				// request is cancelled. cancelled then tells whether the request was cancelled.
				for (int i = 0; i < 200 && !callbacks.isCancelled(); i++)
					Thread.sleep(50);
				json.put("cancelled", callbacks.isCancelled());
				return json;
			}
		}, new Service("apiFail") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) {
				// The exception leaves execute, so the web app's own error handling builds the
				// answer.
				throw new IllegalStateException("apiFail failed");
			}
		}, new Service("apiRepository") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) {
				// The symbolic name of the P8 object store of the repository the request names.
				json.put("objectStore", callbacks.getP8ObjectStore(callbacks.getRepositoryId()).get_SymbolicName());
				return json;
			}
		}, new Service("apiConfig") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception {
				// Saves the text both as the plug-in's configuration and as the user configuration
				// under the key api. Each is read back, so the answer shows both round trips.
				callbacks.saveConfiguration(request.getParameter("text"));
				json.put("configuration", callbacks.loadConfiguration());
				callbacks.saveUserConfiguration("api", request.getParameter("text"));
				json.put("userConfiguration", callbacks.loadUserConfiguration("api"));
				json.put("desktop", callbacks.getConfigInterface().getDesktopConfig(request).getName());
				return json;
			}
		}, new Service("apiCallApi") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception {
				// Calls this plug-in's own API apiSum through the callbacks with 2 and 3, so sum
				// is 5.
				json.put("sum", callbacks.executePluginAPI("ApiTestPlugin", "apiSum", new Object[] { 2, 3 }));
				return json;
			}
		}, new Service("apiHealth") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) {
				// Runs the plug-in status check before the health results are put in the answer.
				HealthChecks.checkPluginStatus();
				json.putAll(HealthChecks.toJSON());
				return json;
			}
		}, new Service("apiAnnotations") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception {
				// Only the first inbound annotation is read; a request with none throws.
				InboundAnnotation annotation = AnnotationUtil.getInboundAnnotations(request).get(0);
				json.put("operation", annotation.getOperation());
				json.put("annotId", annotation.getAnnotId());
				return json;
			}
		}, new Service("apiIcn") {
			/** As the viewer server in the web app does: an icn: URL opened in the user's session, the body given sent by POST. */
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception {
				// handlerTest opens the icn: URL in the user's session. When a body is given, the
				// request becomes a POST and the body is written before any response is read.
				HttpURLConnection icn = (HttpURLConnection) Handler.handlerTest(request.getSession(), request.getParameter("url"));
				if (request.getParameter("body") != null) {
					icn.setRequestMethod("POST");
					icn.getOutputStream().write(request.getParameter("body").getBytes("UTF-8"));
				}
				// The status is read before the input stream.
				json.put("status", icn.getResponseCode());
				json.put("body", IOUtils.toString(icn.getInputStream(), "UTF-8"));
				return json;
			}
		}, new Service("apiUpload") {
			JSONResponse run(PluginServiceCallbacks callbacks, HttpServletRequest request, JSONResponse json) throws Exception {
				// The single uploaded form file; its content is decoded as UTF-8.
				FormFile file = callbacks.getRequestUploadFormFile();
				json.put("fileName", file.getFileName());
				json.put("content", new String(file.getFileData(), "UTF-8"));
				return json;
			}
		} };
	}

	/** Marks the answers of Ping. */
	public PluginResponseFilter[] getResponseFilters() {
		return new PluginResponseFilter[] { new PluginResponseFilter() {
			public String[] getFilteredServices() {
				// Only the Ping service passes through this filter.
				return new String[] { "/Ping" };
			}

			public void filter(String service, PluginServiceCallbacks callbacks, HttpServletRequest request, JSONObject response) {
				// The filter adds its mark to the response object it is given, in place.
				response.put("filteredBy", "ApiTestPlugin");
			}
		} };
	}

	public PluginAction[] getActions() {
		return new PluginAction[] { new PluginAction() {
			public String getId() {
				return "ApiTestAction";
			}

			public String getName(Locale locale) {
				return "API test action";
			}

			public String getIcon() {
				return "";
			}

			public String getPrivilege() {
				return "";
			}

			// Offered for several documents at once, and only on p8 servers.
			public boolean isMultiDoc() {
				return true;
			}

			public String getActionFunction() {
				return "apiTestAction";
			}

			public String getServerTypes() {
				return "p8";
			}
		} };
	}

	public PluginFeature[] getFeatures() {
		return new PluginFeature[] { new PluginFeature() {
			public String getId() {
				return "ApiTestFeature";
			}

			public String getName(Locale locale) {
				return "API test feature";
			}

			public String getDescription(Locale locale) {
				return "";
			}

			public String getIconUrl() {
				return "";
			}

			public String getFeatureIconTooltipText(Locale locale) {
				return "";
			}

			public String getPopupWindowTooltipText(Locale locale) {
				return "";
			}

			// The client-side class of the feature; it is not preloaded.
			public String getContentClass() {
				return "apiTest.Feature";
			}

			public String getPopupWindowClass() {
				return "";
			}

			public boolean isPreLoad() {
				return false;
			}
		} };
	}

	/** Repository type "apitest": its action "echo" answers the action and the repository of the call. */
	public PluginRepositoryType[] getRepositoryTypes() {
		return new PluginRepositoryType[] { new PluginRepositoryType() {
			public String getId() {
				return "apitest";
			}

			public String getName(Locale locale) {
				return "API test repository";
			}

			public PluginRepositoryConnection logon(PluginServiceCallbacks callbacks, HttpServletRequest request, String username, String password,
					RepositoryConfig repository) {
				// No password check is made, so every logon succeeds with a connection of type
				// apitest.
				return new PluginRepositoryConnection("apitest", username, username);
			}

			public void logoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection) {
				// Records the type of each connection that is logged off.
				LOGGED_OFF.add(connection.getType());
			}

			public void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repository, String action, HttpServletRequest request,
					HttpServletResponse response) throws Exception {
				JSONResponse json = new JSONResponse();
				json.put("action", action);
				// The repository may be null; the answer then carries a null repository.
				json.put("repository", repository == null ? null : repository.getName());
				callbacks.writeJSONResponse(json, response);
			}
		} };
	}

	public PluginAPI[] getPluginAPIs() {
		return new PluginAPI[] { new PluginAPI() {
			public String getId() {
				return "apiSum";
			}

			public Object execute(PluginServiceCallbacks services, HttpServletRequest request, Object[] arguments) {
				// Adds two Integer arguments, so 2 and 3 give 5. Arguments of any other type throw
				// a ClassCastException.
				return (Integer) arguments[0] + (Integer) arguments[1];
			}
		} };
	}

	public Class<?>[] getEventHandlers() {
		// The handler is given as a class; its methods take the events they observe.
		return new Class<?>[] { Events.class };
	}

	/** The event handler of the plug-in: notes the data keys rotated and the documents checked in. */
	public static class Events {
		/**
		 * Called with the id of each data key rotated.
		 */
		public void rotated(@Observes @Rotated String keyId) {
			ROTATED.add(keyId);
		}

		public void checkedIn(@Observes @CheckedIn Document document) {
			CHECKED_IN.add(document.repositoryId() + " " + document.objectId());
		}
	}
}
