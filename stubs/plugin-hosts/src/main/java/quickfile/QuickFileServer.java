// Stand-in for the QuickFile (managed file transfer) server that the QuickFile plug-in (017_quickfile)
// sends documents to: an HTTP server on port 8088 holding, in memory, the packages its users send.
//   POST /tai_security_check            j_username, j_password: {"payload": {"error": "false"|"true"}}
//   POST /atom/mft/children?id=/Sent/{user}/Package   an atom entry of a package: 201, the entry with its cmis:objectId
//   POST /atom/mft/children?id={package}              an atom entry of a file: 201, the entry with its id and length 0
//   GET  /atom/mft/children?id={package}              the package's files: a feed of entries (name, length, state)
//   PUT  /atom/mft/content?id={file}                  the file's bytes
//   PUT  /atom/mft/entry?id={file or package}         the entry's properties (the file's state, the package's new recipients)
// Every /atom call carries the user's basic authentication. Users: qfuser/qfpassword, qfadmin/qfadmin.
package quickfile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hosts.Exchanges;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickFileServer {
	public static final int PORT = 8088;
	private static final List<String> USERS = Arrays.asList("qfuser:qfpassword", "qfadmin:qfadmin");
	private static final Pattern PROPERTY = Pattern.compile("propertyDefinitionId=\"([^\"]+)\"><cmis:value>([^<]*)</cmis:value>");
	/** The entries by id: their properties, and for a file its parent package and content. */
	public static final Map<String, Map<String, String>> entries = new LinkedHashMap<String, Map<String, String>>();
	public static final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
	private static final AtomicInteger ids = new AtomicInteger();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/tai_security_check", exchange -> {
			Map<String, String> form = Exchanges.form(Exchanges.read(exchange.getRequestBody()));
			boolean known = USERS.contains(form.get("j_username") + ":" + form.get("j_password"));
			Exchanges.send(exchange, 200, "application/json", "{\"payload\":{\"error\":\"" + !known + "\"}}");
		});
		server.createContext("/atom/mft/", QuickFileServer::atom);
		server.start();
	}

	private static synchronized void atom(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String user = authorization == null ? "" : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		if (!USERS.contains(user)) {
			Exchanges.send(exchange, 401, "text/plain", "Not signed in");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String id = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^id=", ""), "UTF-8");
		String method = exchange.getRequestMethod();
		byte[] body = Exchanges.read(exchange.getRequestBody());
		if (path.endsWith("/children") && method.equals("POST") && (id.equals("/Sent/" + user.split(":")[0] + "/Package") || entries.containsKey(id))) {
			Map<String, String> entry = properties(body);
			entry.put("cmis:objectId", (entries.containsKey(id) ? "file" : "package") + ids.incrementAndGet());
			entry.put("cmis:parentId", id);
			entry.put("cmis:contentStreamLength", "0");
			entries.put(entry.get("cmis:objectId"), entry);
			Exchanges.send(exchange, 201, "application/atom+xml", feed(entry));
		} else if (path.endsWith("/children") && method.equals("GET") && entries.containsKey(id)) {
			StringBuilder feed = new StringBuilder("<atom:feed xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">");
			for (Map<String, String> entry : entries.values())
				if (id.equals(entry.get("cmis:parentId")))
					feed.append(feed(entry));
			Exchanges.send(exchange, 200, "application/atom+xml", feed.append("</atom:feed>").toString());
		} else if (path.endsWith("/content") && method.equals("PUT") && entries.containsKey(id)) {
			contents.put(id, body);
			entries.get(id).put("cmis:contentStreamLength", String.valueOf(body.length));
			Exchanges.send(exchange, 201, "text/plain", "");
		} else if (path.endsWith("/entry") && method.equals("PUT") && entries.containsKey(id)) {
			entries.get(id).putAll(properties(body));
			Exchanges.send(exchange, 200, "application/atom+xml", feed(entries.get(id)));
		} else {
			Exchanges.send(exchange, 404, "text/plain", "No " + method + " " + path + " for " + id);
		}
	}

	private static Map<String, String> properties(byte[] atomEntry) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		Matcher m = PROPERTY.matcher(new String(atomEntry, StandardCharsets.UTF_8));
		while (m.find())
			properties.put(m.group(1), m.group(2));
		return properties;
	}

	private static String feed(Map<String, String> entry) {
		StringBuilder xml = new StringBuilder("<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\"><cmis:properties>");
		for (Map.Entry<String, String> p : entry.entrySet())
			xml.append("<cmis:propertyString propertyDefinitionId=\"").append(p.getKey()).append("\"><cmis:value>").append(p.getValue()).append("</cmis:value></cmis:propertyString>");
		return xml.append("</cmis:properties></atom:entry>").toString();
	}
}
