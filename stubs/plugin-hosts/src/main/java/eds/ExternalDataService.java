// Stand-in for the external data service that the EDS plug-in (012_eds) and the case API (002_ibm)
// call: an HTTP server on port 8082, path /sampleEDSService, that answers the property rules of the
// rules file it holds (eds/rules.json: per object type, the properties with their choice lists,
// dependent choice lists, initial values and formats).
//   GET  /types?repositoryId=   the object types it has rules for: [{"symbolicName"}]
//   POST /type/{objectType}     {"requestMode", "properties": [{"symbolicName", "value"}], ...}:
//        {"externalDataIdentifier", "properties": [the rules, each with its value]}; 404 for a type it has no rules for
package eds;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hosts.Exchanges;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;

public class ExternalDataService {
	public static final int PORT = 8082;
	private static final String JSON = "application/json; charset=UTF-8";
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		JSONObject rules = JSONObject.parse(ExternalDataService.class.getResourceAsStream("/eds/rules.json"));
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/sampleEDSService/", exchange -> {
			try {
				answer(exchange, rules);
			} catch (Exception e) {
				Exchanges.send(exchange, 500, JSON, "{\"userMessage\":{\"text\":\"" + e + "\"}}");
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, JSONObject rules) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/sampleEDSService".length());
		if (path.equals("/types") && exchange.getRequestMethod().equals("GET")) {
			JSONArray types = new JSONArray();
			for (Object name : rules.keySet()) {
				JSONObject type = new JSONObject();
				type.put("symbolicName", name);
				types.add(type);
			}
			Exchanges.send(exchange, 200, JSON, types.serialize());
			return;
		}
		JSONArray typeRules = path.startsWith("/type/") && exchange.getRequestMethod().equals("POST")
				? (JSONArray) rules.get(URLDecoder.decode(path.substring(6), "UTF-8")) : null;
		if (typeRules == null) {
			Exchanges.send(exchange, 404, JSON, "{\"userMessage\":{\"text\":\"No rules for " + path + "\"}}");
			return;
		}
		JSONObject input = JSONObject.parse(exchange.getRequestBody());
		JSONObject values = new JSONObject();
		for (Object property : (JSONArray) input.get("properties"))
			values.put(((JSONObject) property).get("symbolicName"), ((JSONObject) property).get("value"));
		boolean initial = String.valueOf(input.get("requestMode")).startsWith("initial");
		JSONArray properties = new JSONArray();
		for (Object rule : typeRules)
			properties.add(apply((JSONObject) rule, values, initial));
		JSONObject output = new JSONObject();
		output.put("externalDataIdentifier", input.get("externalDataIdentifier") == null ? "eds-1" : input.get("externalDataIdentifier"));
		output.put("properties", properties);
		Exchanges.send(exchange, 200, JSON, output.serialize());
	}

	/** The property of the rule: its settings, the value sent (the initial value for a new request), the choice list its master's value selects, and an error when the value has not the format. */
	private static JSONObject apply(JSONObject rule, JSONObject values, boolean initial) {
		JSONObject property = new JSONObject();
		for (Object e : rule.entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
			if (!"initialValue dependsOn choicesBy".contains(entry.getKey().toString()))
				property.put(entry.getKey(), entry.getValue());
		}
		String name = (String) rule.get("symbolicName");
		Object value = values.get(name);
		if (initial && (value == null || "".equals(value)) && rule.containsKey("initialValue"))
			value = rule.get("initialValue");
		if (values.containsKey(name) || value != null)
			property.put("value", value);
		if (rule.containsKey("dependsOn")) {
			Object choices = ((JSONObject) rule.get("choicesBy")).get(String.valueOf(values.get(rule.get("dependsOn"))));
			property.put("choiceList", choices);
		}
		if (rule.containsKey("format") && value != null && !"".equals(value) && !value.toString().matches((String) rule.get("format")))
			property.put("customValidationError", rule.get("formatDescription"));
		return property;
	}
}
