// Stand-in for the Datacap web service (wTM) that the Datacap plug-in (003_ecm) calls: an HTTP server on
// port 8086 (a Jetty server: the plug-in reads the cookie header by its exact name), path /wTM/, with application APT (users admin/admin and operator/operator), its batch queue
// and its task settings, held in memory. A logon gives the session cookie wTmId, which the plug-in sends
// back in a Set-Cookie request header; a call without a known session answers 401 with WTMRC 6705.
//   POST Session/LogonEx?loadUserProfile=true  {"application", "user", "password", "station"}: {"userProfile": {"privileges": [{"ID", "Allowed"}]}}
//   POST Session/Logoff
//   GET  Queue/GetExtraTMBatchAttributes/{app}  {"Attributes": [the extra batch attributes]}
//   GET  Queue/GetBatchList/{app}/{size}/{page}/{sort}?filter  {"Batches": [{"qu_id", "pb_batch", "pb_status", "xtraBatchFields": {"Fields": [{"field", "value"}]}}]}
//   POST Queue/CreateBatch/{app}/...  {"field": value, ...} of the extra attributes: the new batch
//   GET  Admin/GetTaskSettingsFile/{app}/{job}/{task}, POST Admin/SetTaskSettingsFile/{app}/{job}/{task}  the task's settings XML (set: an empty answer)
//   GET  Admin/GetProgramFile/{app}/{program}/{extension}  the program's file (set-dojo.xsl: the task setup page)
package datacap;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import hosts.Exchanges;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class WtmServer {
	public static final int PORT = 8086;
	private static final String APP = "APT";
	private static final Map<String, String> USERS = new LinkedHashMap<String, String>();
	private static final String[] ATTRIBUTES = { "Customer", "Priority" };
	/** The sessions of the logged on users: wTmId to user. */
	private static final Map<String, String> sessions = new LinkedHashMap<String, String>();
	public static final JSONArray batches = new JSONArray();
	/** The task settings files: "{job}/{task}" to the XML. */
	public static final Map<String, String> taskSettings = new LinkedHashMap<String, String>();
	private static Server server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		USERS.put("admin", "admin");
		USERS.put("operator", "operator");
		taskSettings.put("Verify/VScan", "<S><P n=\"Batch\"><V n=\"PageSize\" tip=\"Pages per batch\">10</V></P></S>");
		taskSettings.put("Scan/Profiler", "<S><P n=\"Batch\"><V n=\"Profile\" tip=\"Recognition profile\">Letters</V></P></S>");
		server = new Server(PORT);
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				base.setHandled(true);
				if (target.startsWith("/wTM/"))
					answer(request, response);
				else
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		});
		server.start();
	}

	private static synchronized void answer(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String api = request.getRequestURI().substring("/wTM/".length());
		String[] path = api.split("/");
		for (int i = 0; i < path.length; i++)
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		String body = new String(Exchanges.read(request.getInputStream()), StandardCharsets.UTF_8);
		if (api.equals("Session/LogonEx")) {
			JSONObject logon = JSONObject.parse(body);
			String password = USERS.get(logon.get("user"));
			if (!APP.equals(logon.get("application")) || password == null || !password.equals(logon.get("password"))) {
				error(response, 6705, "The user name or password is not valid.");
				return;
			}
			String id = UUID.randomUUID().toString();
			sessions.put(id, (String) logon.get("user"));
			response.addHeader("Set-Cookie", "wTmId=" + id);
			boolean admin = logon.get("user").equals("admin");
			StringBuilder privileges = new StringBuilder();
			for (String privilege : new String[] { "JobMonitorView", "JobMonitorDelete", "Admin" })
				privileges.append(privileges.length() == 0 ? "" : ",").append("{\"ID\":\"").append(privilege).append("\",\"Allowed\":")
						.append(admin || privilege.equals("JobMonitorView")).append('}');
			send(response, 200, "application/json", "{\"userProfile\":{\"privileges\":[" + privileges + "]}}");
			return;
		}
		String cookie = request.getHeader("Set-Cookie");
		String user = cookie == null ? null : sessions.get(cookie.replaceFirst("^wTmId=", "").split(";")[0]);
		if (user == null) {
			error(response, 6705, "The session expired.");
			return;
		}
		if (api.equals("Session/Logoff")) {
			sessions.values().remove(user);
			send(response, 200, "text/plain", "");
		} else if (path.length < 3 || !path[2].equals(APP)) {
			error(response, 6001, "Unknown application or call: " + api);
		} else if (path[1].equals("GetExtraTMBatchAttributes")) {
			JSONObject answer = new JSONObject();
			JSONArray attributes = new JSONArray();
			for (String attribute : ATTRIBUTES)
				attributes.add(attribute);
			answer.put("Attributes", attributes);
			send(response, 200, "application/json", answer.serialize());
		} else if (path[1].equals("GetBatchList")) {
			JSONObject answer = new JSONObject();
			answer.put("Batches", batches);
			send(response, 200, "application/json", answer.serialize());
		} else if (path[1].equals("CreateBatch")) {
			JSONObject values = body.isEmpty() ? new JSONObject() : JSONObject.parse(body);
			JSONObject batch = new JSONObject();
			batch.put("qu_id", batches.size() + 1);
			batch.put("pb_batch", String.format("%08d.%03d", 20260000 + batches.size() + 1, 1));
			batch.put("pb_status", "pending");
			batch.put("pb_operator", user);
			JSONArray fields = new JSONArray();
			for (String attribute : ATTRIBUTES) {
				JSONObject field = new JSONObject();
				field.put("field", attribute);
				field.put("value", values.containsKey(attribute) ? values.get(attribute) : "");
				fields.add(field);
			}
			JSONObject extra = new JSONObject();
			extra.put("Fields", fields);
			batch.put("xtraBatchFields", extra);
			batches.add(batch);
			send(response, 200, "application/json", batch.serialize());
		} else if (path[1].equals("GetTaskSettingsFile") && path.length == 5 && taskSettings.containsKey(path[3] + "/" + path[4])) {
			send(response, 200, "text/xml", taskSettings.get(path[3] + "/" + path[4]));
		} else if (path[1].equals("SetTaskSettingsFile") && path.length == 5) {
			taskSettings.put(path[3] + "/" + path[4], body);
			send(response, 200, "text/plain", "");
		} else if (path[1].equals("GetProgramFile") && path.length == 5 && WtmServer.class.getResource("/datacap/" + path[3] + "." + path[4]) != null) {
			send(response, 200, "text/xml", Exchanges.read(WtmServer.class.getResourceAsStream("/datacap/" + path[3] + "." + path[4])));
		} else {
			error(response, 6001, "No such file or call: " + api);
		}
	}

	private static void error(HttpServletResponse response, int code, String message) throws IOException {
		response.addHeader("WTMRC", String.valueOf(code));
		send(response, code == 6705 ? 401 : 404, "application/json", "{\"message\":\"" + message + "\"}");
	}

	private static void send(HttpServletResponse response, int status, String type, Object body) throws IOException {
		response.setStatus(status);
		response.setContentType(type);
		response.getOutputStream().write(body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body);
	}
}
