// Stand-in for the BPM server (Process Server) whose REST interface the case API (002_ibm,
// com.ibm.casemgmt.onebpm) reads: an HTTP server on port 8092 holding the process applications of
// its data file (bpm/apps.json: users, and per process application its snapshots, each with the
// processes it exposes and their data models). Every call needs the basic credentials of a user.
//   GET /rest/bpm/wle/v1/processApps                  the process applications with their installed snapshots
//   GET /rest/bpm/wle/v1/exposed/process              the processes the snapshots expose
//   GET /rest/bpm/wle/v1/processModel/{bpdId}?snapshotId=&parts=dataModel   the inputs and outputs of a process
package bpm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hosts.Exchanges;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BpmServer {
	public static final int PORT = 8092;
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String BASE = "/rest/bpm/wle/v1/";
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		JSONObject data = JSONObject.parse(BpmServer.class.getResourceAsStream("/bpm/apps.json"));
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext(BASE, exchange -> {
			try {
				if (!signedIn(exchange, (JSONObject) data.get("users")))
					Exchanges.send(exchange, 401, JSON, error(401, "The user name or password is not valid"));
				else
					answer(exchange, (JSONArray) data.get("processApps"));
			} catch (Exception e) {
				Exchanges.send(exchange, 500, JSON, error(500, e.toString()));
			}
		});
		server.start();
	}

	private static boolean signedIn(HttpExchange exchange, JSONObject users) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return false;
		String[] user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return user.length == 2 && user[1].equals(users.get(user[0]));
	}

	private static void answer(HttpExchange exchange, JSONArray apps) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		JSONObject data = new JSONObject();
		if (path.equals("processApps")) {
			JSONArray list = new JSONArray();
			for (Object a : apps) {
				JSONObject app = copy((JSONObject) a, "installedSnapshots");
				JSONArray snapshots = new JSONArray();
				for (Object s : (JSONArray) ((JSONObject) a).get("installedSnapshots"))
					snapshots.add(copy((JSONObject) s, "processes"));
				app.put("installedSnapshots", snapshots);
				list.add(app);
			}
			data.put("processAppsList", list);
		} else if (path.equals("exposed/process")) {
			JSONArray list = new JSONArray();
			for (Object a : apps)
				for (Object s : (JSONArray) ((JSONObject) a).get("installedSnapshots"))
					for (Object p : (JSONArray) ((JSONObject) s).get("processes")) {
						JSONObject process = copy((JSONObject) p, "dataModel");
						process.put("itemReference", "/25." + process.get("itemID"));
						process.put("snapshotID", ((JSONObject) s).get("ID"));
						process.put("tip", Boolean.FALSE);
						list.add(process);
					}
			data.put("exposedItemsList", list);
		} else if (path.startsWith("processModel/")) {
			// Only snapshotId is read from the query: the parts parameter is ignored, and the
			// answer always holds the data model alone, whereas the BPM REST API returns the parts
			// the request names.
			String bpdId = path.substring("processModel/".length()), snapshotId = parameter(exchange, "snapshotId");
			JSONObject model = null;
			for (Object a : apps)
				for (Object s : (JSONArray) ((JSONObject) a).get("installedSnapshots"))
					for (Object p : (JSONArray) ((JSONObject) s).get("processes"))
						if (bpdId.equals(((JSONObject) p).get("itemID")) && ((JSONObject) s).get("ID").equals(snapshotId))
							model = (JSONObject) ((JSONObject) p).get("dataModel");
			if (model == null) {
				Exchanges.send(exchange, 404, JSON, error(404, "No process " + bpdId + " in snapshot " + snapshotId));
				return;
			}
			data.put("DataModel", model);
		} else {
			Exchanges.send(exchange, 404, JSON, error(404, "Not found: " + path));
			return;
		}
		JSONObject reply = new JSONObject();
		reply.put("status", "200");
		reply.put("data", data);
		Exchanges.send(exchange, 200, JSON, reply.serialize());
	}

	private static JSONObject copy(JSONObject o, String without) {
		JSONObject c = new JSONObject();
		c.putAll(o);
		c.remove(without);
		return c;
	}

	private static String parameter(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith(name + "="))
					return p.substring(name.length() + 1);
		return null;
	}

	private static String error(int status, String message) {
		JSONObject data = new JSONObject();
		data.put("status", String.valueOf(status));
		data.put("errorMessage", message);
		JSONObject reply = new JSONObject();
		reply.put("status", "error");
		reply.put("Data", data);
		try {
			return reply.serialize();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
