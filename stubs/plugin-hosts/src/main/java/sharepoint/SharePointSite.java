// Stand-in for the SharePoint site that the SharePoint plug-in (020_sharepoint) logs on to, browses and
// copies documents into: an HTTP server on port 8089 with the site /sites/team (title Team) and its
// subsite /sites/team/projects (Projects), each with the document library "Documents" (folder
// "Shared Documents", with the folder Contracts), held in memory. Basic authentication, user spuser
// with password sppassword. The REST calls of the plug-in, answered in the verbose JSON form {"d": ...}:
//   {web}/_api/web, web/webs/, web/lists, contextInfo (POST: the form digest)
//   {web}/_api/Web/Lists(guid'{id}')/RootFolder, /RootFolder/Folders, /ContentTypes, /ContentTypes('{id}')/Fields, /Items({n}) (MERGE with IF-MATCH)
//   {web}/_api/Web/GetFolderByServerRelativeUrl('{path}')/Folders, /Files?$filter=Name eq '{name}', /Files/Add(url='{name}',overwrite={b}) (POST: the bytes)
//   {web}/_api/Web/GetFileByServerRelativeUrl('{path}')/ListItemAllFields, /Checkout(), /Checkin(...)
package sharepoint;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hosts.Exchanges;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharePointSite {
	public static final int PORT = 8089;
	private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("spuser:sppassword".getBytes(StandardCharsets.UTF_8));
	private static final String LIBRARY = "/Shared Documents";
	private static final Pattern OBJECT = Pattern.compile("Web/(Lists\\(guid|GetFolderByServerRelativeUrl\\(|GetFileByServerRelativeUrl\\()'(.*?)'\\)(/.*)?");
	/** The webs (server-relative path to title) and the folders of their libraries (server-relative paths). */
	private static final Map<String, String> webs = new LinkedHashMap<String, String>();
	private static final TreeSet<String> folders = new TreeSet<String>();
	/** The files by server-relative path: their list item's fields (Id, Title, ...), version, content. */
	public static final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
	public static final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		webs.put("/sites/team", "Team");
		webs.put("/sites/team/projects", "Projects");
		for (String web : webs.keySet()) {
			folders.add(web + LIBRARY);
			folders.add(web + LIBRARY + "/Forms");
		}
		folders.add("/sites/team" + LIBRARY + "/Contracts");
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/sites/", SharePointSite::answer);
		server.start();
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException {
		byte[] body = Exchanges.read(exchange.getRequestBody());
		if (!CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"team\"");
			error(exchange, 401, "-2147024891", "Access denied.");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
		int at = path.indexOf("/_api/");
		String web = at < 0 ? null : path.substring(0, at);
		if (web == null || !webs.containsKey(web)) {
			error(exchange, 404, "-2130575322", "The site does not exist.");
			return;
		}
		String api = path.substring(at + 6);
		Matcher object = OBJECT.matcher(api);
		if (api.equals("web")) {
			JSONObject d = new JSONObject();
			d.put("Title", webs.get(web));
			d.put("Url", "http://localhost:" + PORT + web);
			send(exchange, d);
		} else if (api.equals("web/webs/")) {
			JSONArray results = new JSONArray();
			for (String sub : webs.keySet())
				if (sub.startsWith(web + "/") && sub.indexOf('/', web.length() + 1) < 0)
					results.add(item("SP.Web", null, "Title", webs.get(sub), "Url", "http://localhost:" + PORT + sub));
			send(exchange, results(results));
		} else if (api.equals("web/lists")) {
			send(exchange, results(array(item(null, "Web/Lists(guid'" + guid(web) + "')", "Title", "Documents", "EnableVersioning", true,
					"EnableMinorVersions", false, "ForceCheckout", false))));
		} else if (api.equalsIgnoreCase("contextInfo")) {
			JSONObject d = new JSONObject();
			// The form digest is made anew on each call, and no POST or MERGE here checks it,
			// whereas SharePoint rejects a write whose X-RequestDigest header lacks a valid
			// digest.
			d.put("GetContextWebInformation", item(null, null, "FormDigestValue", "digest-" + System.nanoTime()));
			send(exchange, d);
		} else if (object.matches() && object.group(1).startsWith("Lists") && object.group(2).equals(guid(web))) {
			list(exchange, web, object.group(3) == null ? "" : object.group(3), query, body);
		} else if (object.matches() && object.group(1).startsWith("GetFolder") && folders.contains(object.group(2).replace("''", "'"))) {
			folder(exchange, web, object.group(2).replace("''", "'"), object.group(3) == null ? "" : object.group(3), query, body);
		} else if (object.matches() && object.group(1).startsWith("GetFile") && files.containsKey(object.group(2).replace("''", "'"))) {
			file(exchange, object.group(2).replace("''", "'"), object.group(3) == null ? "" : object.group(3));
		} else {
			error(exchange, 404, "-1", "List does not exist.");
		}
	}

	private static void list(HttpExchange exchange, String web, String rest, String query, byte[] body) throws IOException {
		Matcher item = Pattern.compile("/Items\\((\\d+)\\)").matcher(rest);
		if (rest.equals("/RootFolder")) {
			send(exchange, item(null, "Web/GetFolderByServerRelativeUrl('" + web + LIBRARY + "')", "Name", LIBRARY.substring(1)));
		} else if (rest.equals("/RootFolder/Folders")) {
			// Of the OData query only the text Name ne 'Forms' is looked at; SharePoint evaluates
			// the whole $filter and honours options such as $select.
			send(exchange, results(subfolders(web + LIBRARY, query.contains("Name ne 'Forms'"))));
		} else if (rest.equals("/ContentTypes")) {
			send(exchange, results(array(
					item(null, "Web/Lists(guid'" + guid(web) + "')/ContentTypes('0x0120')", "Name", "Folder", "Id", item(null, null, "StringValue", "0x0120"), "DocumentTemplate", ""),
					item(null, "Web/Lists(guid'" + guid(web) + "')/ContentTypes('0x0101')", "Name", "Document", "Id", item(null, null, "StringValue", "0x0101"),
							"DocumentTemplate", "template.dotx"))));
		} else if (rest.equals("/ContentTypes('0x0101')/Fields")) {
			send(exchange, results(array(item(null, null, "InternalName", "Title", "Title", "Title", "TypeAsString", "Text", "FieldTypeKind", 2),
					item(null, null, "InternalName", "Comments", "Title", "Comments", "TypeAsString", "Note", "FieldTypeKind", 3))));
		} else if (item.matches() && "MERGE".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Http-Method"))) {
			// Items are looked up by Id across the files of every web and library, while a
			// SharePoint item id belongs to one list.
			for (JSONObject fields : files.values())
				if (fields.get("Id").toString().equals(item.group(1))) {
					if (!etag(fields).equals(exchange.getRequestHeaders().getFirst("IF-MATCH"))) {
						error(exchange, 412, "-2130575305", "The file has been modified since it was read.");
						return;
					}
					JSONObject values = JSONObject.parse(new String(body, StandardCharsets.UTF_8));
					values.remove("__metadata");
					fields.putAll(values);
					fields.put("version", ((Number) fields.get("version")).intValue() + 1);
					Exchanges.send(exchange, 204, "application/json", "");
					return;
				}
			error(exchange, 404, "-2147024809", "Item does not exist.");
		} else {
			error(exchange, 404, "-1", "Not found: " + rest);
		}
	}

	private static void folder(HttpExchange exchange, String web, String folder, String rest, String query, byte[] body) throws IOException {
		Matcher add = Pattern.compile("/Files/Add\\(url='(.*)',overwrite=(true|false)\\)").matcher(rest);
		if (rest.equals("/Folders")) {
			send(exchange, results(subfolders(folder, false)));
		} else if (rest.equals("/Files") && query.contains("Name eq '")) {
			// The name runs from the first Name eq ' to the last quote of the query, so any other
			// filter term or query option is not applied as SharePoint would apply it.
			String name = query.substring(query.indexOf("Name eq '") + 9, query.lastIndexOf('\'')).replace("''", "'");
			send(exchange, results(files.containsKey(folder + "/" + name)
					? array(item(null, "Web/GetFileByServerRelativeUrl('" + (folder + "/" + name).replace("'", "''") + "')", "Exists", true)) : new JSONArray()));
		} else if (add.matches() && exchange.getRequestMethod().equals("POST")) {
			String name = add.group(1).replace("''", "'");
			String path = folder + "/" + name;
			if (files.containsKey(path) && !Boolean.parseBoolean(add.group(2))) {
				error(exchange, 400, "-2130575257", "A file with the name " + path + " already exists.");
				return;
			}
			JSONObject fields = files.containsKey(path) ? files.get(path) : new JSONObject();
			if (!files.containsKey(path))
				fields.put("Id", files.size() + 1);
			fields.put("version", fields.containsKey("version") ? ((Number) fields.get("version")).intValue() + 1 : 1);
			// The time is local and carries no zone, unlike SharePoint, which gives these dates in
			// UTC with a trailing Z.
			fields.put("Modified", java.time.LocalDateTime.now().withNano(0).toString());
			files.put(path, fields);
			contents.put(path, body);
			send(exchange, item(null, "Web/GetFileByServerRelativeUrl('" + path.replace("'", "''") + "')", "Name", name));
		} else {
			error(exchange, 404, "-1", "Not found: " + rest);
		}
	}

	private static void file(HttpExchange exchange, String path, String rest) throws IOException {
		JSONObject fields = files.get(path);
		if (rest.equals("/ListItemAllFields")) {
			JSONObject d = new JSONObject();
			d.put("__metadata", item(null, null, "type", "SP.Data.Shared_x0020_DocumentsItem", "etag", etag(fields)));
			d.putAll(fields);
			d.remove("version");
			d.put("OData__UIVersionString", fields.get("version") + ".0");
			send(exchange, d);
		} else if (rest.equals("/Checkout()") || rest.startsWith("/Checkin(")) {
			// Only the CheckedOut flag changes: the comment and check-in type given to Checkin are
			// ignored, unlike in SharePoint.
			fields.put("CheckedOut", rest.equals("/Checkout()"));
			send(exchange, new JSONObject());
		} else {
			error(exchange, 404, "-1", "Not found: " + rest);
		}
	}

	private static JSONArray subfolders(String parent, boolean withoutForms) {
		JSONArray results = new JSONArray();
		for (String folder : folders)
			if (folder.startsWith(parent + "/") && folder.indexOf('/', parent.length() + 1) < 0 && !(withoutForms && folder.endsWith("/Forms")))
				results.add(item(null, "Web/GetFolderByServerRelativeUrl('" + folder.replace("'", "''") + "')", "Name", folder.substring(parent.length() + 1)));
		return results;
	}

	private static String guid(String web) {
		// The list id is L followed by the web path's hash, not a GUID as SharePoint gives.
		return "L" + Math.abs(web.hashCode());
	}

	private static String etag(JSONObject fields) {
		return "\"" + fields.get("version") + "\"";
	}

	/** An object of the answer: its __metadata (type, id) where given, and the name, value pairs. */
	private static JSONObject item(String type, String id, Object... pairs) {
		JSONObject item = new JSONObject();
		if (type != null || id != null) {
			JSONObject metadata = new JSONObject();
			if (type != null)
				metadata.put("type", type);
			if (id != null)
				metadata.put("id", id);
			item.put("__metadata", metadata);
		}
		for (int i = 0; i < pairs.length; i += 2)
			item.put(pairs[i], pairs[i + 1]);
		return item;
	}

	private static JSONArray array(Object... items) {
		JSONArray array = new JSONArray();
		for (Object item : items)
			array.add(item);
		return array;
	}

	private static JSONObject results(JSONArray results) {
		JSONObject d = new JSONObject();
		d.put("results", results);
		return d;
	}

	private static void send(HttpExchange exchange, JSONObject d) throws IOException {
		JSONObject answer = new JSONObject();
		answer.put("d", d);
		Exchanges.send(exchange, 200, "application/json;odata=verbose", answer.serialize());
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		Exchanges.send(exchange, status, "application/json;odata=verbose",
				"{\"error\":{\"code\":\"" + code + "\",\"message\":{\"value\":\"" + message.replace("\"", "\\\"") + "\"}}}");
	}
}
