/*
 * Stand-in for the Box cloud, the outside server that the web app's Box repository, the case-management Box collaboration and the
 * Box tasks reach through the Box Java SDK. It serves, on http://localhost:8083, the REST API 2.0 under /2.0/ (which is also the
 * upload base) for the requests the SDK sends for the members the project calls, the OAuth2 endpoints /oauth2/authorize (a plain
 * sign-in page), /oauth2/token (authorization code, refresh token and the server-token JWT grant) and /oauth2/revoke, the expiring
 * embed links (/embed/) and the shared links (/s/). Its data is held in memory: users of one enterprise, folders, files with their
 * versions, web links, locks, shared links, tags, comments, collaborations, metadata templates and instances (on files and folders),
 * tasks on files and their assignments (an assignee completes one by PUT, as in the Box web page), and the event stream.
 * Seeded: the OAuth client "navigator" (secret "navigatorsecret"), the users p8admin/p8admin (Box admin), user1/password1 and
 * user2/password2 (logins name@example.com), the group "Claims team" (user1, user2), the enterprise (1000) service account for
 * the JWT grant and the enterprise metadata template "contract"; and what the case management's Box set-up leaves: the service
 * account's folder "IBM Case Manager" (id 2001) and the enterprise metadata template "CmAcmBoxCollaborationTemplate".
 */
package standin.box;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BoxCloud implements HttpHandler {
	public static final int PORT = 8083;
	static final String ENTERPRISE = "1000";
	static final String SCOPE = "enterprise_" + ENTERPRISE;
	static final long TOKEN_SECONDS = 3600;

	private static HttpServer server;

	/** Starts the stand-in on its port, once. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress(PORT), 0);
		} catch (IOException e) {
			throw new IllegalStateException("The Box stand-in cannot listen on port " + PORT, e);
		}
		server.createContext("/", new BoxCloud());
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "box-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	// ------------------------------------------------------------------ data

	static class User {
		final String id, name, login, password, role;

		User(String id, String name, String login, String password, String role) {
			this.id = id;
			this.name = name;
			this.login = login;
			this.password = password;
			this.role = role;
		}
	}

	static class Version {
		String id, sha1, by, name;
		byte[] content;
		Instant at;
	}

	static class Item {
		String type, id, name, description = "", parent, owner, createdBy, modifiedBy, url;
		Instant created, modified;
		List<String> tags = new ArrayList<>();
		JsonObject sharedLink, lock;
		String sharedKey, sharedPassword;
		List<Version> versions = new ArrayList<>();
		Map<String, JsonObject> metadata = new LinkedHashMap<>();
		boolean trashed;
		int etag;
	}

	static class Comment {
		String id, message, fileId, itemType, itemId, by;
		Instant at;
	}

	static class Collab {
		String id, item, userId, groupId, login, role, status, by;
		Instant at;
	}

	static class BoxTask {
		String id, fileId, action, message, dueAt, by;
		Instant at;
	}

	static class Assignment {
		String id, taskId, userId, state, message, by;
		Instant at;
	}

	static class Grant {
		final String user, client;
		final long expires;

		Grant(String user, String client, long seconds) {
			this.user = user;
			this.client = client;
			this.expires = System.currentTimeMillis() + seconds * 1000;
		}

		boolean valid() {
			return System.currentTimeMillis() < expires;
		}
	}

	/** An answer other than 2xx, in the error form of the API. */
	static class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> groupNames = new LinkedHashMap<>();
	private final Map<String, Set<String>> groupMembers = new HashMap<>();
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, Comment> comments = new LinkedHashMap<>();
	private final Map<String, Collab> collabs = new LinkedHashMap<>();
	private final Map<String, JsonObject> templates = new LinkedHashMap<>();
	private final Map<String, BoxTask> tasks = new LinkedHashMap<>();
	private final Map<String, Assignment> assignments = new LinkedHashMap<>();
	private final Map<String, String[]> clients = new HashMap<>();
	private final Map<String, Grant> codes = new HashMap<>(), accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
	private final Map<String, String[]> embeds = new HashMap<>();
	private final List<JsonObject> events = new ArrayList<>();
	private final AtomicLong ids = new AtomicLong(2000);

	BoxCloud() {
		for (User u : new User[] { new User("11", "P8 Admin", "p8admin@example.com", "p8admin", "admin"),
				new User("12", "User One", "user1@example.com", "password1", "user"),
				new User("13", "User Two", "user2@example.com", "password2", "user"),
				new User("900", "Service Account", "AutomationUser_900@boxdevedition.com", null, "admin") })
			users.put(u.id, u);
		groupNames.put("50", "Claims team");
		groupMembers.put("50", new LinkedHashSet<>(Arrays.asList("12", "13")));
		clients.put("navigator", new String[] { "navigatorsecret", "http://localhost:8080/navigator/jaxrs/oauth2/navigator" });
		JsonArray fields = new JsonArray().add(field("string", "customer", "Customer")).add(field("float", "amount", "Amount"))
				.add(field("date", "signedOn", "Signed on"))
				.add(field("enum", "status", "Status").add("options", new JsonArray().add(Json.object().add("key", "draft"))
						.add(Json.object().add("key", "signed")).add(Json.object().add("key", "closed"))));
		templates.put("contract", Json.object().add("type", "metadata_template").add("id", UUID.randomUUID().toString())
				.add("templateKey", "contract").add("scope", SCOPE).add("displayName", "Contract").add("hidden", false).add("fields", fields));
		synchronized (this) {
			create("folder", "IBM Case Manager", "0", users.get("900"));
		}
		templates.put("CmAcmBoxCollaborationTemplate", Json.object().add("type", "metadata_template").add("id", UUID.randomUUID().toString())
				.add("templateKey", "CmAcmBoxCollaborationTemplate").add("scope", SCOPE).add("displayName", "ICM Box Collaboration Template")
				.add("hidden", false).add("fields", new JsonArray().add(field("string", "CmAcmCaseIdentifier", "ICM Case Identifier"))));
	}

	static JsonObject field(String type, String key, String displayName) {
		return Json.object().add("type", type).add("key", key).add("displayName", displayName).add("hidden", false);
	}

	// ------------------------------------------------------------------ HTTP

	public void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			byte[] body = readAll(x.getRequestBody());
			if (path.startsWith("/2.0/events/realtime")) {
				realtime(x, q);
				return;
			}
			synchronized (this) {
				if (path.startsWith("/oauth2/"))
					oauth(x, path.substring(8), q, body);
				else if (path.startsWith("/2.0/"))
					api(x, path.substring(5), q, body);
				else if (path.startsWith("/embed/files/"))
					embed(x, path.substring(13), q);
				else if (path.startsWith("/s/"))
					shared(x, path.substring(3), q);
				else
					throw new Fail(404, "not_found", "Not Found");
			}
		} catch (Fail f) {
			send(x, f.status, Json.object().add("type", "error").add("status", f.status).add("code", f.code).add("message", f.getMessage())
					.add("request_id", Long.toString(ids.incrementAndGet())));
		} catch (RuntimeException e) {
			send(x, 500, Json.object().add("type", "error").add("status", 500).add("code", "internal_server_error").add("message", String.valueOf(e)));
		} finally {
			x.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	static Map<String, String> form(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
		return map;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	void send(HttpExchange x, int status, JsonValue json) throws IOException {
		send(x, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, data == null ? -1 : data.length);
		if (data != null)
			try (OutputStream out = x.getResponseBody()) {
				out.write(data);
			}
	}

	static String base(HttpExchange x) {
		String host = x.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + PORT);
	}

	static String now(Instant t) {
		return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).toString();
	}

	String newId() {
		return Long.toString(ids.incrementAndGet());
	}

	// ------------------------------------------------------------------ OAuth2

	void oauth(HttpExchange x, String what, Map<String, String> q, byte[] body) throws IOException {
		Map<String, String> p = new LinkedHashMap<>(q);
		p.putAll(form(new String(body, StandardCharsets.UTF_8)));
		if (what.equals("authorize"))
			authorize(x, p);
		else if (what.equals("token"))
			send(x, 200, token(p));
		else if (what.equals("revoke")) {
			client(p);
			accessTokens.remove(p.get("token"));
			refreshTokens.remove(p.get("token"));
			send(x, 200, null, null);
		} else
			throw new Fail(404, "not_found", "Not Found");
	}

	String[] client(Map<String, String> p) {
		String[] client = clients.get(p.get("client_id"));
		if (client == null || !client[0].equals(p.get("client_secret")))
			throw new Fail(400, "invalid_client", "The client credentials are invalid");
		return client;
	}

	/** The sign-in page: a form for login and password; a right pair returns to the client's redirect URI with a code. */
	void authorize(HttpExchange x, Map<String, String> p) throws IOException {
		String clientId = p.get("client_id");
		String[] client = clients.get(clientId);
		if (client == null || !"code".equals(p.get("response_type"))) {
			send(x, 400, "text/html; charset=UTF-8", "<html><body>Unknown client or response type.</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String login = p.get("login");
		User user = null;
		for (User u : users.values())
			if (login != null && u.password != null && (u.login.equalsIgnoreCase(login) || u.login.startsWith(login + "@")))
				user = u.password.equals(p.get("password")) ? u : null;
		if (user == null) {
			StringBuilder page = new StringBuilder("<html><body><h1>Sign in to Box</h1>");
			if (login != null)
				page.append("<p>The login or the password is not valid.</p>");
			page.append("<form method='post'>");
			for (String name : new String[] { "client_id", "response_type", "state", "redirect_uri" })
				if (p.get(name) != null)
					page.append("<input type='hidden' name='").append(name).append("' value='").append(p.get(name).replace("'", "&#39;")).append("'/>");
			page.append("Login <input name='login'/> Password <input type='password' name='password'/> <input type='submit' value='Authorize'/></form></body></html>");
			send(x, login == null ? 200 : 401, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		// The code is valid for ten minutes here, while Box authorization codes expire about 30
		// seconds after they are issued.
		codes.put(code, new Grant(user.id, clientId, 600));
		String redirect = p.get("redirect_uri") != null ? p.get("redirect_uri") : client[1];
		redirect += (redirect.contains("?") ? "&" : "?") + "code=" + code + (p.get("state") != null ? "&state=" + encode(p.get("state")) : "");
		x.getResponseHeaders().set("Location", redirect);
		send(x, 302, null, null);
	}

	JsonObject token(Map<String, String> p) {
		String grantType = String.valueOf(p.get("grant_type"));
		String clientId = p.get("client_id");
		client(p);
		String user;
		boolean refreshable = true;
		if (grantType.equals("authorization_code")) {
			Grant code = codes.remove(String.valueOf(p.get("code")));
			if (code == null || !code.valid() || !code.client.equals(clientId))
				throw new Fail(400, "invalid_grant", "The authorization code is not valid");
			user = code.user;
		} else if (grantType.equals("refresh_token")) {
			Grant refresh = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
			if (refresh == null || !refresh.valid() || !refresh.client.equals(clientId))
				throw new Fail(400, "invalid_grant", "Invalid refresh token");
			user = refresh.user;
		} else if (grantType.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
			JsonObject claims = jwtClaims(p.get("assertion"));
			if (!clientId.equals(claims.getString("iss", null)))
				throw new Fail(400, "invalid_grant", "The assertion is not issued by the client");
			String sub = claims.getString("sub", ""), subType = claims.getString("box_sub_type", "");
			if (subType.equals("enterprise") && sub.equals(ENTERPRISE))
				user = "900";
			else if (subType.equals("user") && users.containsKey(sub))
				user = sub;
			else
				throw new Fail(400, "invalid_grant", "Please check the 'sub' claim");
			refreshable = false;
		} else
			throw new Fail(400, "unsupported_grant_type", "Grant type is not supported");
		String access = UUID.randomUUID().toString().replace("-", "");
		accessTokens.put(access, new Grant(user, clientId, TOKEN_SECONDS));
		JsonObject answer = Json.object().add("access_token", access).add("expires_in", TOKEN_SECONDS).add("restricted_to", new JsonArray())
				.add("token_type", "bearer");
		if (refreshable) {
			String refresh = UUID.randomUUID().toString().replace("-", "");
			refreshTokens.put(refresh, new Grant(user, clientId, 60L * 24 * 3600));
			answer.add("refresh_token", refresh);
		}
		return answer;
	}

	static JsonObject jwtClaims(String assertion) {
		try {
			String[] parts = assertion.split("\\.");
			// Only the payload of the assertion is read here. Its signature is never checked, and
			// neither are its expiry, audience or token id. Box verifies the signature against the
			// public key registered for the app, and it rejects assertions that are expired or
			// reused.
			return Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).asObject();
		} catch (Exception e) {
			throw new Fail(400, "invalid_grant", "The assertion is not a JSON web token");
		}
	}

	User auth(HttpExchange x) {
		String header = x.getRequestHeaders().getFirst("Authorization");
		Grant grant = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
		if (grant == null || !grant.valid())
			throw new Fail(401, "unauthorized", "Unauthorized");
		return users.get(grant.user);
	}

	// ------------------------------------------------------------------ REST API

	void api(HttpExchange x, String path, Map<String, String> q, byte[] body) throws IOException {
		String method = x.getRequestMethod();
		List<String> s = new ArrayList<>();
		for (String part : path.split("/"))
			if (!part.isEmpty())
				s.add(decode(part));
		User me = auth(x);
		String r = s.isEmpty() ? "" : s.get(0), id = s.size() > 1 ? s.get(1) : null, sub = s.size() > 2 ? s.get(2) : null;
		// The fields parameter here only decides whether an expiring embed link is added. Every
		// answer still carries the whole item object. Box instead answers with the mini fields
		// plus only the fields that were asked for.
		Set<String> fields = q.get("fields") == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(q.get("fields").split(",")));
		String base = base(x) + "/2.0/";
		switch (r) {
		// Any signed-in user here may list and search all users, and read any user through their
		// own id or as an admin. Box's enterprise user list needs an admin.
		case "users":
			if ("me".equals(id) || (id != null && users.containsKey(id) && (id.equals(me.id) || me.role.equals("admin")))) {
				send(x, 200, user(users.get("me".equals(id) ? me.id : id), true));
				return;
			}
			if (id != null)
				throw new Fail(404, "not_found", "Not Found");
			List<JsonValue> found = new ArrayList<>();
			String term = q.getOrDefault("filter_term", "").toLowerCase(Locale.ROOT);
			for (User u : users.values())
				if (u.name.toLowerCase(Locale.ROOT).startsWith(term) || u.login.toLowerCase(Locale.ROOT).startsWith(term))
					found.add(user(u, true));
			send(x, 200, page(found, q, 100));
			return;
		// Every group is listed for any signed-in user here, while Box lets only enterprise admins
		// list the enterprise's groups.
		case "groups":
			List<JsonValue> groups = new ArrayList<>();
			for (String g : groupNames.keySet())
				groups.add(group(g));
			send(x, 200, page(groups, q, 100));
			return;
		case "folders":
			if (id == null && method.equals("POST")) {
				JsonObject b = json(body);
				Item folder = create("folder", b.getString("name", ""), parentId(b), me);
				send(x, 201, full(folder, me, fields, base));
			} else if (sub == null && method.equals("GET"))
				send(x, 200, "0".equals(id) ? root(me) : full(item("folder", id, me, false), me, fields, base));
			else if (sub == null && method.equals("PUT"))
				send(x, 200, full(update(item("folder", id, me, true), json(body), me, x), me, fields, base));
			else if (sub == null && method.equals("DELETE")) {
				Item folder = item("folder", id, me, true);
				if (!"true".equals(q.get("recursive")) && !children(folder.id, me).isEmpty())
					throw new Fail(400, "folder_not_empty", "Cannot delete - folder not empty");
				trash(folder, me);
				send(x, 204, null, null);
			} else if ("items".equals(sub)) {
				if (!"0".equals(id))
					item("folder", id, me, false);
				List<JsonValue> entries = new ArrayList<>();
				for (Item child : children(id, me))
					entries.add(full(child, me, fields, base));
				send(x, 200, page(entries, q, 100));
			} else if ("copy".equals(sub))
				send(x, 201, full(copy(item("folder", id, me, false), json(body), me), me, fields, base));
			else if ("collaborations".equals(sub)) {
				Item folder = item("folder", id, me, false);
				List<JsonValue> entries = new ArrayList<>();
				for (Collab c : collabs.values())
					if (c.item.equals(folder.id))
						entries.add(collab(c));
				send(x, 200, Json.object().add("total_count", entries.size()).add("entries", array(entries)));
			} else if ("metadata".equals(sub))
				metadata(x, item("folder", id, me, false), s, method, body, me);
			else if ("trash".equals(sub))
				purge("folder", id, me, x);
			else
				throw new Fail(405, "method_not_allowed", "Method Not Allowed");
			return;
		case "files":
			if ("content".equals(id)) {
				if (method.equals("OPTIONS")) {
					JsonObject b = json(body);
					checkName(parentId(b), b.getString("name", ""), me, null);
					send(x, 200, Json.object().add("upload_url", base + "files/content").add("upload_token", Json.NULL));
				} else {
					Map<String, byte[]> parts = multipart(x, body);
					JsonObject attributes = json(parts.get("attributes"));
					Item file = create("file", attributes.getString("name", ""), parentId(attributes), me);
					addVersion(file, parts.get("file"), me);
					send(x, 201, Json.object().add("total_count", 1).add("entries", new JsonArray().add(full(file, me, fields, base))));
				}
				return;
			}
			Item file = item("file", id, me, !method.equals("GET") && sub == null || "content".equals(sub) && method.equals("POST"));
			if (sub == null && method.equals("GET"))
				send(x, 200, full(file, me, fields, base));
			else if (sub == null && method.equals("PUT"))
				send(x, 200, full(update(file, json(body), me, x), me, fields, base));
			else if (sub == null && method.equals("DELETE")) {
				trash(file, me);
				send(x, 204, null, null);
			} else if ("content".equals(sub) && method.equals("GET")) {
				Version v = q.get("version") == null ? current(file) : version(file, q.get("version"));
				send(x, 200, URLConnection.guessContentTypeFromName(file.name) != null ? URLConnection.guessContentTypeFromName(file.name)
						: "application/octet-stream", v.content);
			} else if ("content".equals(sub)) {
				Map<String, byte[]> parts = multipart(x, body);
				JsonObject attributes = parts.containsKey("attributes") ? json(parts.get("attributes")) : new JsonObject();
				if (attributes.get("name") != null && !attributes.getString("name", "").equals(file.name)) {
					checkName(file.parent, attributes.getString("name", ""), me, file);
					file.name = attributes.getString("name", "");
				}
				addVersion(file, parts.get("file"), me);
				send(x, 201, Json.object().add("total_count", 1).add("entries", new JsonArray().add(full(file, me, fields, base))));
			} else if ("versions".equals(sub) && s.size() == 3) {
				List<JsonValue> entries = new ArrayList<>();
				for (int i = file.versions.size() - 2; i >= 0; i--)
					entries.add(version(file.versions.get(i)));
				send(x, 200, Json.object().add("total_count", entries.size()).add("entries", array(entries)));
			} else if ("versions".equals(sub)) {
				Version v = version(file, s.get(3));
				if (method.equals("DELETE")) {
					write(file, me);
					if (v == current(file))
						throw new Fail(400, "bad_request", "The current version cannot be deleted");
					file.versions.remove(v);
					send(x, 204, null, null);
				} else
					send(x, 200, version(v));
			} else if ("copy".equals(sub))
				send(x, 201, full(copy(file, json(body), me), me, fields, base));
			else if ("metadata".equals(sub))
				metadata(x, file, s, method, body, me);
			else if ("thumbnail.png".equals(sub))
				send(x, 200, "image/png", thumbnail(file, q));
			else if ("comments".equals(sub)) {
				List<JsonValue> entries = new ArrayList<>();
				for (Comment c : comments.values())
					if (c.fileId.equals(file.id))
						entries.add(comment(c));
				send(x, 200, Json.object().add("total_count", entries.size()).add("entries", array(entries)).add("offset", 0).add("limit", 100));
			} else if ("trash".equals(sub))
				purge("file", id, me, x);
			else
				throw new Fail(405, "method_not_allowed", "Method Not Allowed");
			return;
		case "web_links":
			if (id == null && method.equals("POST")) {
				JsonObject b = json(body);
				Item link = create("web_link", b.getString("name", b.getString("url", "")), parentId(b), me);
				link.url = b.getString("url", "");
				link.description = b.getString("description", "");
				send(x, 201, full(link, me, fields, base));
				return;
			}
			Item link = item("web_link", id, me, !method.equals("GET"));
			if ("copy".equals(sub))
				send(x, 201, full(copy(link, json(body), me), me, fields, base));
			else if (method.equals("GET"))
				send(x, 200, full(link, me, fields, base));
			else if (method.equals("PUT"))
				send(x, 200, full(update(link, json(body), me, x), me, fields, base));
			else if (method.equals("DELETE")) {
				trash(link, me);
				send(x, 204, null, null);
			}
			return;
		case "comments":
			comments(x, id, method, body, me);
			return;
		case "collaborations":
			collaborations(x, id, method, q, body, me);
			return;
		case "search":
			send(x, 200, search(q, me, fields, base));
			return;
		case "tasks":
			tasks(x, method, body, me);
			return;
		case "task_assignments":
			assignments(x, id, method, body, me);
			return;
		case "metadata_templates":
			templates(x, s, method, body);
			return;
		case "events":
			events(x, method, q, me);
			return;
		default:
			throw new Fail(404, "not_found", "Not Found");
		}
	}

	static JsonObject json(byte[] body) {
		try {
			return body == null || body.length == 0 ? new JsonObject() : Json.parse(new String(body, StandardCharsets.UTF_8)).asObject();
		} catch (Exception e) {
			throw new Fail(400, "bad_request", "Invalid JSON in the request body");
		}
	}

	static JsonArray array(List<JsonValue> values) {
		JsonArray array = new JsonArray();
		for (JsonValue v : values)
			array.add(v);
		return array;
	}

	/** One page of a list (limit and offset) with its total count. */
	static JsonObject page(List<JsonValue> all, Map<String, String> q, int defaultLimit) {
		int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "" + defaultLimit));
		return Json.object().add("total_count", all.size())
				.add("entries", array(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())))).add("offset", offset)
				.add("limit", limit);
	}

	static String parentId(JsonObject body) {
		JsonValue parent = body.get("parent");
		if (parent == null || !parent.isObject() || parent.asObject().get("id") == null)
			throw new Fail(400, "bad_request", "parent is missing");
		return parent.asObject().getString("id", "");
	}

	// ------------------------------------------------------------------ items, access

	Item parentItem(Item item) {
		return item.parent == null || item.parent.equals("0") ? null : items.get(item.parent);
	}

	boolean inGroup(User user, String group) {
		return group != null && groupMembers.getOrDefault(group, new LinkedHashSet<>()).contains(user.id);
	}

	/** The user's role on the item: owner, a collaboration role given on it or a folder above it, or null (no access). */
	String role(User me, Item item) {
		for (Item a = item; a != null; a = parentItem(a)) {
			if (a.trashed)
				return null;
			if (me.id.equals(a.owner))
				return "owner";
			for (Collab c : collabs.values())
				if (c.item.equals(a.id) && "accepted".equals(c.status) && (me.id.equals(c.userId) || inGroup(me, c.groupId)))
					return c.role;
		}
		return null;
	}

	static boolean writes(String role) {
		return role != null && (role.equals("owner") || role.equals("co-owner") || role.equals("editor"));
	}

	Item item(String type, String id, User me, boolean write) {
		Item item = items.get(id);
		if (item == null || !item.type.equals(type) || role(me, item) == null)
			throw new Fail(404, "not_found", "Not Found");
		if (write)
			write(item, me);
		return item;
	}

	void write(Item item, User me) {
		if (!writes(role(me, item)))
			throw new Fail(403, "access_denied_insufficient_permissions", "Access denied - insufficient permission");
	}

	/** The folder the user may add to (0: the user's own root). */
	void writableFolder(String folderId, User me) {
		if (!folderId.equals("0"))
			item("folder", folderId, me, true);
	}

	List<Item> children(String folderId, User me) {
		List<Item> list = new ArrayList<>();
		for (Item i : items.values())
			if (!i.trashed && (folderId.equals("0") ? (i.parent.equals("0") && me.id.equals(i.owner))
					|| (i.type.equals("folder") && !me.id.equals(i.owner) && directCollab(i, me)) : folderId.equals(i.parent)))
				list.add(i);
		list.sort(Comparator.comparing((Item i) -> "folder,file,web_link".indexOf(i.type)).thenComparing(i -> i.name.toLowerCase(Locale.ROOT)));
		return list;
	}

	boolean directCollab(Item folder, User me) {
		for (Collab c : collabs.values())
			if (c.item.equals(folder.id) && "accepted".equals(c.status) && (me.id.equals(c.userId) || inGroup(me, c.groupId)))
				return role(me, parentItem(folder) == null ? null : parentItem(folder)) == null;
		return false;
	}

	/** A name taken in the folder gives 409, as the cloud answers both the pre-flight and the upload. */
	void checkName(String folderId, String name, User me, Item self) {
		writableFolder(folderId, me);
		// Only blank names, slashes, backslashes and names over 255 characters are refused here.
		// Box also refuses the names "." and "..", and names with leading or trailing spaces.
		if (name.trim().isEmpty() || name.contains("/") || name.contains("\\") || name.length() > 255)
			throw new Fail(400, "item_name_invalid", "Item name invalid");
		User owner = folderId.equals("0") ? me : users.get(items.get(folderId).owner);
		for (Item sibling : children(folderId, owner))
			if (sibling != self && sibling.name.equalsIgnoreCase(name)) {
				// The conflict error here carries no context_info. Box's item_name_in_use answer
				// lists the clashing item under context_info.conflicts, which clients can use to
				// upload a new version of that item instead.
				Fail conflict = new Fail(409, "item_name_in_use", "Item with the same name already exists");
				throw conflict;
			}
	}

	Item create(String type, String name, String folderId, User me) {
		checkName(folderId, name, me, null);
		Item item = new Item();
		item.type = type;
		item.id = newId();
		item.name = name;
		item.parent = folderId;
		item.owner = folderId.equals("0") ? me.id : items.get(folderId).owner;
		item.createdBy = item.modifiedBy = me.id;
		item.created = item.modified = Instant.now();
		items.put(item.id, item);
		if (!type.equals("file"))
			event("ITEM_CREATE", item, me);
		return item;
	}

	/**
	 * A Content-MD5 header on the upload is ignored here. Box compares that header's SHA-1 with
	 * the received bytes and refuses the upload if they differ.
	 */
	void addVersion(Item file, byte[] content, User me) {
		if (content == null)
			throw new Fail(400, "bad_request", "The file part is missing");
		Version v = new Version();
		v.id = newId();
		v.content = content;
		v.sha1 = sha1(content);
		v.by = me.id;
		v.at = Instant.now();
		v.name = file.name;
		file.versions.add(v);
		touch(file, me);
		event("ITEM_UPLOAD", file, me);
	}

	void touch(Item item, User me) {
		item.modifiedBy = me.id;
		item.modified = Instant.now();
		item.etag++;
	}

	static String sha1(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(content))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Version current(Item file) {
		return file.versions.get(file.versions.size() - 1);
	}

	static Version version(Item file, String versionId) {
		for (Version v : file.versions)
			if (v.id.equals(versionId))
				return v;
		throw new Fail(404, "not_found", "Not Found");
	}

	/** PUT on an item: name, description, parent (move), tags, shared link, lock. */
	Item update(Item item, JsonObject b, User me, HttpExchange x) {
		if (b.get("name") != null && !b.getString("name", "").equals(item.name)) {
			checkName(item.parent, b.getString("name", ""), me, item);
			item.name = b.getString("name", "");
			event("ITEM_RENAME", item, me);
		}
		if (b.get("description") != null)
			item.description = b.get("description").isNull() ? "" : b.getString("description", "");
		if (b.get("url") != null && item.type.equals("web_link"))
			item.url = b.getString("url", "");
		if (b.get("parent") != null) {
			String to = parentId(b);
			for (String at = to; !at.equals("0"); at = items.get(at).parent)
				if (at.equals(item.id))
					throw new Fail(400, "bad_request", "A folder cannot be moved into itself");
			if (!to.equals(item.parent)) {
				checkName(to, item.name, me, item);
				item.parent = to;
				item.owner = to.equals("0") ? me.id : items.get(to).owner;
				event("ITEM_MOVE", item, me);
			}
		}
		if (b.get("tags") != null) {
			item.tags = new ArrayList<>();
			for (JsonValue tag : b.get("tags").asArray())
				if (!item.tags.contains(tag.asString()))
					item.tags.add(tag.asString());
		}
		if (b.get("shared_link") != null)
			sharedLink(item, b.get("shared_link"), me, x);
		// The lock is only recorded and reported here. Uploads, renames, moves and deletes by
		// other users go on as before, while Box refuses changes to a locked file from anyone but
		// the lock holder.
		if (b.get("lock") != null && item.type.equals("file")) {
			JsonValue lock = b.get("lock");
			item.lock = lock.isNull() ? null
					: Json.object().add("type", "lock").add("id", newId()).add("created_by", user(users.get(me.id), false))
							.add("created_at", now(Instant.now())).add("expires_at", lock.asObject().get("expires_at") == null ? Json.NULL : lock.asObject().get("expires_at"))
							.add("is_download_prevented", lock.asObject().getBoolean("is_download_prevented", false));
			event(lock.isNull() ? "UNLOCK" : "LOCK", item, me);
		}
		touch(item, me);
		return item;
	}

	void sharedLink(Item item, JsonValue link, User me, HttpExchange x) {
		if (link.isNull()) {
			item.sharedLink = null;
			item.sharedKey = item.sharedPassword = null;
			event("ITEM_SHARED_UNSHARE", item, me);
			return;
		}
		JsonObject l = link.asObject();
		String access = l.getString("access", "open");
		if (!Arrays.asList("open", "company", "collaborators").contains(access))
			throw new Fail(400, "bad_request", "Invalid shared link access");
		JsonValue unsharedAt = l.get("unshared_at");
		String unshared = unsharedAt == null || unsharedAt.isNull() ? null : now(date(unsharedAt.asString()));
		JsonObject permissions = l.get("permissions") != null && l.get("permissions").isObject() ? l.get("permissions").asObject() : new JsonObject();
		boolean canDownload = permissions.getBoolean("can_download", true);
		if (item.sharedKey == null)
			item.sharedKey = UUID.randomUUID().toString().replace("-", "");
		if (l.get("password") != null)
			item.sharedPassword = l.get("password").isNull() ? null : l.getString("password", null);
		String url = base(x) + "/s/" + item.sharedKey;
		// The download and preview counts stay 0 here because opening the /s/ link never raises
		// them. Box counts downloads and previews of a shared link.
		item.sharedLink = Json.object().add("url", url).add("download_url", item.type.equals("file") ? url + "?download=true" : null)
				.add("vanity_url", Json.NULL).add("effective_access", access).add("effective_permission", canDownload ? "can_download" : "can_preview")
				.add("is_password_enabled", item.sharedPassword != null).add("unshared_at", unshared).add("download_count", 0).add("preview_count", 0)
				.add("access", access).add("permissions", Json.object().add("can_download", canDownload).add("can_preview", true));
		event("ITEM_SHARED_CREATE", item, me);
	}

	/** A date as the callers send it: ISO 8601, or the form of java.util.Date.toString(). */
	static Instant date(String text) {
		try {
			return OffsetDateTime.parse(text).toInstant();
		} catch (Exception e) {
			try {
				return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text).toInstant();
			} catch (Exception e2) {
				throw new Fail(400, "bad_request", "Invalid date: " + text);
			}
		}
	}

	/**
	 * Nothing here brings a trashed item back. Any later request on it answers 404, apart from the
	 * purge, while Box restores trashed files and folders by a POST on the item.
	 */
	void trash(Item item, User me) {
		if (!me.id.equals(item.owner) && !writes(role(me, item)))
			throw new Fail(403, "access_denied_insufficient_permissions", "Access denied - insufficient permission");
		event("ITEM_TRASH", item, me);
		item.trashed = true;
	}

	void purge(String type, String id, User me, HttpExchange x) throws IOException {
		Item item = items.get(id);
		if (item == null || !item.type.equals(type) || !item.trashed || !me.id.equals(item.owner))
			throw new Fail(404, "not_trashed", "Item is not trashed");
		items.remove(id);
		send(x, 204, null, null);
	}

	Item copy(Item source, JsonObject b, User me) {
		String to = parentId(b);
		Item copy = create(source.type, b.getString("name", source.name), to, me);
		copy.description = source.description;
		copy.url = source.url;
		copy.tags = new ArrayList<>(source.tags);
		for (Map.Entry<String, JsonObject> m : source.metadata.entrySet())
			copy.metadata.put(m.getKey(), Json.parse(m.getValue().toString()).asObject().set("$parent", copy.type + "_" + copy.id)
					.set("$id", UUID.randomUUID().toString()));
		if (source.type.equals("file"))
			addVersion(copy, current(source).content, me);
		if (source.type.equals("folder"))
			for (Item child : children(source.id, me))
				copy(child, Json.object().add("parent", Json.object().add("id", copy.id)), me);
		event("ITEM_COPY", copy, me);
		return copy;
	}

	// ------------------------------------------------------------------ JSON of the resources

	JsonObject user(User u, boolean full) {
		JsonObject json = Json.object().add("type", "user").add("id", u.id).add("name", u.name).add("login", u.login);
		if (full)
			json.add("role", u.role).add("status", "active").add("enterprise", Json.object().add("type", "enterprise").add("id", ENTERPRISE)
					.add("name", "Stand-in enterprise")).add("language", "en").add("timezone", "UTC").add("space_amount", 10737418240L)
					.add("space_used", 0).add("max_upload_size", 2147483648L);
		return json;
	}

	JsonValue userRef(String id) {
		return id == null || users.get(id) == null ? Json.NULL : user(users.get(id), false);
	}

	JsonObject group(String id) {
		return Json.object().add("type", "group").add("id", id).add("name", groupNames.get(id));
	}

	JsonObject mini(Item item) {
		if (item == null)
			return Json.object().add("type", "folder").add("id", "0").add("sequence_id", Json.NULL).add("etag", Json.NULL).add("name", "All Files");
		return Json.object().add("type", item.type).add("id", item.id).add("sequence_id", "" + item.etag).add("etag", "" + item.etag)
				.add("name", item.name);
	}

	JsonObject root(User me) {
		List<Item> children = children("0", me);
		long size = 0;
		for (Item child : children)
			size += size(child);
		return mini(null).add("created_at", Json.NULL).add("modified_at", Json.NULL).add("description", "").add("size", size)
				.add("path_collection", Json.object().add("total_count", 0).add("entries", new JsonArray())).add("created_by", user(me, false))
				.add("modified_by", user(me, false)).add("owned_by", user(me, false)).add("parent", Json.NULL).add("item_status", "active")
				.add("tags", new JsonArray()).add("has_collaborations", false).add("is_externally_owned", false)
				.add("permissions", permissions("folder", "owner"));
	}

	long size(Item item) {
		if (item.type.equals("file"))
			return current(item).content.length;
		long size = 0;
		if (item.type.equals("folder"))
			for (Item child : items.values())
				if (!child.trashed && item.id.equals(child.parent))
					size += size(child);
		return size;
	}

	JsonObject permissions(String type, String role) {
		boolean write = writes(role);
		JsonObject p = Json.object().add("can_download", !"previewer".equals(role)).add("can_preview", true).add("can_upload", write)
				.add("can_rename", write).add("can_delete", write).add("can_share", write).add("can_set_share_access", write);
		if (type.equals("file"))
			p.add("can_comment", true).add("can_annotate", write).add("can_view_annotations_all", true).add("can_view_annotations_self", true);
		else
			p.add("can_invite_collaborator", write);
		return p;
	}

	JsonObject full(Item item, User me, Set<String> fields, String base) {
		JsonArray path = new JsonArray();
		List<Item> ancestors = new ArrayList<>();
		for (Item a = parentItem(item); a != null; a = parentItem(a))
			ancestors.add(0, a);
		path.add(mini(null));
		for (Item a : ancestors)
			path.add(mini(a));
		JsonObject json = mini(item).add("description", item.description).add("size", size(item))
				.add("path_collection", Json.object().add("total_count", path.size()).add("entries", path)).add("created_at", now(item.created))
				.add("modified_at", now(item.modified)).add("trashed_at", Json.NULL).add("purged_at", Json.NULL)
				.add("created_by", userRef(item.createdBy)).add("modified_by", userRef(item.modifiedBy)).add("owned_by", userRef(item.owner))
				.add("shared_link", item.sharedLink == null ? Json.NULL : item.sharedLink).add("parent", mini(parentItem(item)))
				.add("item_status", "active").add("tags", array(new ArrayList<>(tagValues(item)))).add("permissions", permissions(item.type, role(me, item)));
		if (item.type.equals("file")) {
			Version v = current(item);
			long count = 0;
			for (Comment c : comments.values())
				count += c.fileId.equals(item.id) ? 1 : 0;
			int dot = item.name.lastIndexOf('.');
			json.add("sha1", v.sha1).add("file_version", Json.object().add("type", "file_version").add("id", v.id).add("sha1", v.sha1))
					.add("content_created_at", now(item.created)).add("content_modified_at", now(v.at))
					.add("extension", dot < 0 ? "" : item.name.substring(dot + 1)).add("version_number", "" + item.versions.size())
					.add("comment_count", count).add("lock", item.lock == null ? Json.NULL : item.lock).add("is_package", false);
			if (fields.contains("expiring_embed_link")) {
				String key = UUID.randomUUID().toString().replace("-", "");
				embeds.put(key, new String[] { item.id, Long.toString(System.currentTimeMillis() + 60000) });
				json.add("expiring_embed_link", Json.object().add("url", base.replace("/2.0/", "/embed/files/") + item.id + "?t=" + key));
			}
		} else if (item.type.equals("folder")) {
			boolean shared = false;
			for (Collab c : collabs.values())
				shared |= c.item.equals(item.id);
			json.add("content_created_at", now(item.created)).add("content_modified_at", now(item.modified)).add("has_collaborations", shared)
					.add("is_externally_owned", !me.id.equals(item.owner)).add("can_non_owners_invite", true).add("sync_state", "not_synced")
					.add("folder_upload_email", Json.NULL);
		} else
			json.add("url", item.url);
		return json;
	}

	static List<JsonValue> tagValues(Item item) {
		List<JsonValue> tags = new ArrayList<>();
		for (String tag : item.tags)
			tags.add(Json.value(tag));
		return tags;
	}

	JsonObject version(Version v) {
		return Json.object().add("type", "file_version").add("id", v.id).add("sha1", v.sha1).add("name", v.name).add("size", v.content.length)
				.add("created_at", now(v.at)).add("modified_at", now(v.at)).add("modified_by", userRef(v.by)).add("trashed_at", Json.NULL)
				.add("purged_at", Json.NULL);
	}

	// ------------------------------------------------------------------ metadata

	void templates(HttpExchange x, List<String> s, String method, byte[] body) throws IOException {
		if (s.size() == 2 && s.get(1).equals("schema") && method.equals("POST")) {
			JsonObject b = json(body);
			String key = b.getString("templateKey", b.getString("displayName", "template").replaceAll("[^A-Za-z0-9]", ""));
			if (templates.containsKey(key))
				throw new Fail(409, "conflict", "A template with this key already exists");
			JsonObject schema = Json.object().add("type", "metadata_template").add("id", UUID.randomUUID().toString()).add("templateKey", key)
					.add("scope", SCOPE).add("displayName", b.getString("displayName", key)).add("hidden", b.getBoolean("hidden", false))
					.add("fields", b.get("fields") == null ? new JsonArray() : b.get("fields"));
			templates.put(key, schema);
			send(x, 201, schema);
		} else if (s.size() == 2 && s.get(1).startsWith("enterprise")) {
			List<JsonValue> entries = new ArrayList<>(templates.values());
			send(x, 200, Json.object().add("limit", 100).add("entries", array(entries)).add("next_marker", Json.NULL));
		} else if (s.size() == 4 && s.get(1).startsWith("enterprise") && templates.containsKey(s.get(2)))
			send(x, 200, templates.get(s.get(2)));
		else
			throw new Fail(404, "not_found", "Not Found");
	}

	/** files/{id}/metadata, files|folders/{id}/metadata/{scope}/{template}: GET, POST (create), PUT (JSON patch), DELETE. */
	void metadata(HttpExchange x, Item file, List<String> s, String method, byte[] body, User me) throws IOException {
		if (s.size() == 3) {
			List<JsonValue> entries = new ArrayList<>(file.metadata.values());
			send(x, 200, Json.object().add("entries", array(entries)).add("limit", 100));
			return;
		}
		String key = s.size() > 4 ? s.get(4) : "";
		JsonObject template = templates.get(key);
		if (template == null || !s.get(3).startsWith("enterprise"))
			throw new Fail(404, "not_found", "Template not found");
		JsonObject instance = file.metadata.get(key);
		if (method.equals("GET")) {
			if (instance == null)
				throw new Fail(404, "instance_not_found", "Instance not found");
			send(x, 200, instance);
			return;
		}
		write(file, me);
		if (method.equals("DELETE")) {
			if (file.metadata.remove(key) == null)
				throw new Fail(404, "instance_not_found", "Instance not found");
			send(x, 204, null, null);
			return;
		}
		if (method.equals("POST") && instance != null)
			throw new Fail(409, "tuple_already_exists", "Metadata instance already exists");
		JsonObject values = new JsonObject();
		if (instance != null)
			for (JsonObject.Member m : instance)
				if (!m.getName().startsWith("$"))
					values.add(m.getName(), m.getValue());
		// On PUT, Box answers 404 instance_not_found when the item has no instance of the
		// template, instead of starting from an empty one as here.
		if (method.equals("POST"))
			values = json(body);
		else
			// a patch on a file without an instance of the template starts from an empty instance
			for (JsonValue op : Json.parse(new String(body, StandardCharsets.UTF_8)).asArray()) {
				JsonObject o = op.asObject();
				String field = o.getString("path", "/").substring(1), kind = o.getString("op", "");
				if (kind.equals("remove"))
					values.remove(field);
				else if (kind.equals("add") || kind.equals("replace"))
					values.set(field, o.get("value"));
				else if (kind.equals("test") && !String.valueOf(o.get("value")).equals(String.valueOf(values.get(field))))
					throw new Fail(409, "conflict", "The test operation failed");
			}
		// Only the field keys are checked against the template here. Values are stored as sent,
		// whatever the field's type. Box refuses a string in a float field, a badly formed date,
		// and an enum value that is not one of the field's options.
		for (JsonObject.Member m : values)
			if (!hasField(template, m.getName()))
				throw new Fail(400, "bad_request", "Unknown field " + m.getName() + " of template " + key);
		JsonObject stored = Json.object().add("$parent", file.type + "_" + file.id).add("$template", key).add("$scope", SCOPE)
				.add("$version", instance == null ? 0 : instance.getInt("$version", 0) + 1).add("$type", key + "-" + template.getString("id", ""))
				.add("$typeVersion", 0).add("$id", instance == null ? UUID.randomUUID().toString() : instance.getString("$id", ""));
		for (JsonObject.Member m : values)
			stored.add(m.getName(), m.getValue());
		file.metadata.put(key, stored);
		touch(file, me);
		send(x, method.equals("POST") ? 201 : 200, stored);
	}

	static boolean hasField(JsonObject template, String key) {
		for (JsonValue f : template.get("fields").asArray())
			if (f.asObject().getString("key", "").equals(key))
				return true;
		return false;
	}

	// ------------------------------------------------------------------ comments, collaborations

	JsonObject comment(Comment c) {
		return Json.object().add("type", "comment").add("id", c.id).add("is_reply_comment", c.itemType.equals("comment")).add("message", c.message)
				.add("tagged_message", c.message).add("created_by", userRef(c.by)).add("created_at", now(c.at)).add("modified_at", now(c.at))
				.add("item", Json.object().add("type", c.itemType).add("id", c.itemId));
	}

	void comments(HttpExchange x, String id, String method, byte[] body, User me) throws IOException {
		if (id == null && method.equals("POST")) {
			JsonObject b = json(body);
			JsonObject target = b.get("item") == null ? new JsonObject() : b.get("item").asObject();
			Comment c = new Comment();
			c.itemType = target.getString("type", "");
			c.itemId = target.getString("id", "");
			if (c.itemType.equals("file"))
				c.fileId = item("file", c.itemId, me, false).id;
			else if (c.itemType.equals("comment") && comments.containsKey(c.itemId))
				c.fileId = item("file", comments.get(c.itemId).fileId, me, false).id;
			else
				throw new Fail(404, "not_found", "Not Found");
			c.message = b.getString("message", b.getString("tagged_message", ""));
			if (c.message.isEmpty())
				throw new Fail(400, "bad_request", "message is missing");
			c.id = newId();
			c.by = me.id;
			c.at = Instant.now();
			comments.put(c.id, c);
			event("COMMENT_CREATE", items.get(c.fileId), me);
			send(x, 201, comment(c));
			return;
		}
		Comment c = comments.get(id);
		if (c == null)
			throw new Fail(404, "not_found", "Not Found");
		Item file = item("file", c.fileId, me, false);
		if (method.equals("GET")) {
			send(x, 200, comment(c));
			return;
		}
		if (!me.id.equals(c.by) && !me.id.equals(file.owner))
			throw new Fail(403, "access_denied_insufficient_permissions", "Access denied - insufficient permission");
		if (method.equals("PUT")) {
			c.message = json(body).getString("message", c.message);
			send(x, 200, comment(c));
		} else {
			comments.remove(id);
			comments.values().removeIf(reply -> reply.itemType.equals("comment") && reply.itemId.equals(id));
			event("COMMENT_DELETE", file, me);
			send(x, 204, null, null);
		}
	}

	JsonObject collab(Collab c) {
		JsonValue by = c.userId != null ? user(users.get(c.userId), false)
				: c.groupId != null ? group(c.groupId) : Json.object().add("type", "user").add("id", Json.NULL).add("name", "").add("login", c.login);
		return Json.object().add("type", "collaboration").add("id", c.id).add("created_by", userRef(c.by)).add("created_at", now(c.at))
				.add("modified_at", now(c.at)).add("expires_at", Json.NULL).add("status", c.status).add("accessible_by", by).add("role", c.role)
				.add("acknowledged_at", "accepted".equals(c.status) ? now(c.at) : null).add("item", mini(items.get(c.item)));
	}

	void collaborations(HttpExchange x, String id, String method, Map<String, String> q, byte[] body, User me) throws IOException {
		if (id == null && method.equals("GET")) {
			List<JsonValue> pending = new ArrayList<>();
			for (Collab c : collabs.values())
				if ("pending".equals(c.status) && me.login.equalsIgnoreCase(String.valueOf(c.login)))
					pending.add(collab(c));
			send(x, 200, Json.object().add("total_count", pending.size()).add("entries", array(pending)));
			return;
		}
		if (id == null) {
			JsonObject b = json(body);
			JsonObject target = b.get("item") == null ? new JsonObject() : b.get("item").asObject();
			Item folder = item(target.getString("type", "folder"), target.getString("id", ""), me, true);
			JsonObject to = b.get("accessible_by") == null ? new JsonObject() : b.get("accessible_by").asObject();
			Collab c = new Collab();
			String toId = to.get("id") == null || to.get("id").isNull() ? null : to.getString("id", null);
			String login = to.getString("login", null);
			if (to.getString("type", "user").equals("group")) {
				if (!groupNames.containsKey(toId))
					throw new Fail(404, "not_found", "Group not found");
				c.groupId = toId;
			} else
				for (User u : users.values())
					if (u.id.equals(toId) || u.login.equalsIgnoreCase(String.valueOf(login)))
						c.userId = u.id;
			if (c.userId == null && c.groupId == null && (login == null || !login.contains("@")))
				throw new Fail(404, "not_found", "User not found");
			for (Collab other : collabs.values())
				if (other.item.equals(folder.id) && ((c.userId != null && c.userId.equals(other.userId))
						|| (c.groupId != null && c.groupId.equals(other.groupId)) || (login != null && login.equalsIgnoreCase(other.login))))
					throw new Fail(400, "user_already_collaborator", "User is already a collaborator");
			c.id = newId();
			c.item = folder.id;
			c.login = c.userId != null ? users.get(c.userId).login : login;
			c.role = b.getString("role", "editor");
			c.status = c.userId != null || c.groupId != null ? "accepted" : "pending";
			c.by = me.id;
			c.at = Instant.now();
			collabs.put(c.id, c);
			event("COLLAB_ADD_COLLABORATOR", folder, me);
			send(x, 201, collab(c));
			return;
		}
		Collab c = collabs.get(id);
		if (c == null || role(me, items.get(c.item)) == null && !me.login.equalsIgnoreCase(String.valueOf(c.login)))
			throw new Fail(404, "not_found", "Not Found");
		if (method.equals("GET"))
			send(x, 200, collab(c));
		else if (method.equals("PUT")) {
			JsonObject b = json(body);
			if (b.get("status") != null && me.login.equalsIgnoreCase(String.valueOf(c.login))) {
				c.status = b.getString("status", c.status);
				c.userId = c.userId != null ? c.userId : me.id;
			} else
				write(items.get(c.item), me);
			c.role = b.getString("role", c.role);
			send(x, 200, collab(c));
		} else {
			if (!me.id.equals(c.userId))
				write(items.get(c.item), me);
			collabs.remove(id);
			event("COLLAB_REMOVE_COLLABORATOR", items.get(c.item), me);
			send(x, 204, null, null);
		}
	}

	// ------------------------------------------------------------------ tasks and their assignments

	JsonObject task(BoxTask t) {
		List<JsonValue> entries = new ArrayList<>();
		for (Assignment a : assignments.values())
			if (a.taskId.equals(t.id))
				entries.add(assignment(a));
		// is_completed is always false here, even once every assignment is resolved. Box marks the
		// task completed when it is done.
		return Json.object().add("type", "task").add("id", t.id).add("item", mini(items.get(t.fileId))).add("due_at", t.dueAt).add("action", t.action)
				.add("message", t.message).add("is_completed", false).add("created_by", userRef(t.by)).add("created_at", now(t.at))
				.add("task_assignment_collection", Json.object().add("total_count", entries.size()).add("entries", array(entries)));
	}

	JsonObject assignment(Assignment a) {
		BoxTask t = tasks.get(a.taskId);
		// completed_at is always null here, even after the assignee resolves the assignment. Box
		// records the time of completion.
		return Json.object().add("type", "task_assignment").add("id", a.id).add("item", mini(items.get(t.fileId)))
				.add("assigned_to", user(users.get(a.userId), false)).add("message", a.message).add("resolution_state", a.state)
				.add("assigned_by", userRef(a.by)).add("assigned_at", now(a.at)).add("completed_at", Json.NULL).add("reminded_at", Json.NULL);
	}

	/** POST tasks: a task on a file the user may write. */
	void tasks(HttpExchange x, String method, byte[] body, User me) throws IOException {
		if (!method.equals("POST"))
			throw new Fail(405, "method_not_allowed", "Method Not Allowed");
		JsonObject b = json(body);
		JsonObject target = b.get("item") == null ? new JsonObject() : b.get("item").asObject();
		Item file = item("file", target.getString("id", ""), me, true);
		BoxTask t = new BoxTask();
		t.id = newId();
		t.fileId = file.id;
		t.action = b.getString("action", "review");
		t.message = b.getString("message", "");
		t.dueAt = b.get("due_at") == null || b.get("due_at").isNull() ? null : now(date(b.getString("due_at", "")));
		t.by = me.id;
		t.at = Instant.now();
		tasks.put(t.id, t);
		event("TASK_CREATE", file, me);
		send(x, 201, task(t));
	}

	/** POST task_assignments: assigns the task to a user who can see its file; PUT (the assignee): resolves it. */
	void assignments(HttpExchange x, String id, String method, byte[] body, User me) throws IOException {
		JsonObject b = json(body);
		if (id == null && method.equals("POST")) {
			BoxTask t = tasks.get(b.get("task") == null ? "" : b.get("task").asObject().getString("id", ""));
			if (t == null)
				throw new Fail(404, "not_found", "Not Found");
			write(items.get(t.fileId), me);
			JsonObject to = b.get("assign_to") == null ? new JsonObject() : b.get("assign_to").asObject();
			User user = null;
			for (User u : users.values())
				if (u.id.equals(to.getString("id", null)) || u.login.equalsIgnoreCase(to.getString("login", "")))
					user = u;
			if (user == null || role(user, items.get(t.fileId)) == null)
				throw new Fail(400, "bad_request", "The user cannot be assigned this task");
			Assignment a = new Assignment();
			a.id = newId();
			a.taskId = t.id;
			a.userId = user.id;
			a.state = "incomplete";
			a.message = "";
			a.by = me.id;
			a.at = Instant.now();
			assignments.put(a.id, a);
			event("TASK_ASSIGNMENT_CREATE", assignment(a), items.get(t.fileId), me);
			send(x, 201, assignment(a));
			return;
		}
		Assignment a = assignments.get(String.valueOf(id));
		if (a == null || !method.equals("GET") && !method.equals("PUT") || !a.userId.equals(me.id) && !a.by.equals(me.id))
			throw new Fail(404, "not_found", "Not Found");
		if (method.equals("PUT")) {
			if (!a.userId.equals(me.id))
				throw new Fail(403, "access_denied_insufficient_permissions", "Only the assignee resolves the assignment");
			// Any resolution_state string is stored here. Box accepts only the states that fit the
			// task's action: completed or incomplete for a general task, and approved, rejected or
			// incomplete for a review.
			a.state = b.getString("resolution_state", a.state);
			a.message = b.getString("message", a.message);
			event("TASK_ASSIGNMENT_UPDATE", assignment(a), items.get(tasks.get(a.taskId).fileId), me);
		}
		send(x, 200, assignment(a));
	}

	// ------------------------------------------------------------------ search

	JsonObject search(Map<String, String> q, User me, Set<String> fields, String base) {
		String query = q.getOrDefault("query", "").replace("\"", " ").trim().toLowerCase(Locale.ROOT);
		List<String> contentTypes = q.get("content_types") == null ? Arrays.asList("name", "description", "file_content", "comments", "tags")
				: Arrays.asList(q.get("content_types").split(","));
		List<String> ancestors = q.get("ancestor_folder_ids") == null ? null : Arrays.asList(q.get("ancestor_folder_ids").split(","));
		JsonArray mdfilters = q.get("mdfilters") == null ? null : Json.parse(q.get("mdfilters")).asArray();
		if (query.isEmpty() && mdfilters == null)
			throw new Fail(400, "bad_request", "query or mdfilters is required");
		List<JsonValue> hits = new ArrayList<>();
		for (Item item : items.values()) {
			if (role(me, item) == null || (q.get("type") != null && !q.get("type").equals(item.type)))
				continue;
			if (ancestors != null && !under(item, ancestors))
				continue;
			if (!query.isEmpty() && !matches(item, query, contentTypes))
				continue;
			if (mdfilters != null && !metadataMatches(item, mdfilters))
				continue;
			hits.add(full(item, me, fields, base));
		}
		return page(hits, q, 30);
	}

	boolean under(Item item, List<String> folders) {
		for (Item a = parentItem(item); ; a = parentItem(a)) {
			if (folders.contains(a == null ? "0" : a.id))
				return true;
			if (a == null)
				return false;
		}
	}

	boolean matches(Item item, String query, List<String> contentTypes) {
		StringBuilder text = new StringBuilder();
		if (contentTypes.contains("name"))
			text.append(item.name).append(' ');
		if (contentTypes.contains("description"))
			text.append(item.description).append(' ');
		if (contentTypes.contains("tags"))
			text.append(String.join(" ", item.tags)).append(' ');
		if (contentTypes.contains("file_content") && item.type.equals("file"))
			text.append(new String(current(item).content, StandardCharsets.UTF_8)).append(' ');
		if (contentTypes.contains("comments"))
			for (Comment c : comments.values())
				if (item.id.equals(c.fileId))
					text.append(c.message).append(' ');
		String all = text.toString().toLowerCase(Locale.ROOT);
		for (String term : query.split("\\s+"))
			if (!all.contains(term))
				return false;
		return true;
	}

	/** mdfilters: [{templateKey, scope, filters: {field: value | {gt, lt}}}]; ranges compare numbers or ISO dates. */
	static boolean metadataMatches(Item item, JsonArray mdfilters) {
		for (JsonValue f : mdfilters) {
			JsonObject filter = f.asObject();
			JsonObject instance = item.metadata.get(filter.getString("templateKey", ""));
			if (instance == null)
				return false;
			JsonValue conditions = filter.get("filters");
			if (conditions != null)
				for (JsonObject.Member m : conditions.asObject()) {
					JsonValue value = instance.get(m.getName());
					if (value == null)
						return false;
					if (m.getValue().isObject()) {
						JsonValue gt = m.getValue().asObject().get("gt"), lt = m.getValue().asObject().get("lt");
						if ((gt != null && compare(value, gt) < 0) || (lt != null && compare(value, lt) > 0))
							return false;
					} else if (compare(value, m.getValue()) != 0)
						return false;
				}
		}
		return true;
	}

	static int compare(JsonValue a, JsonValue b) {
		if (a.isNumber() || b.isNumber())
			return Double.compare(Double.parseDouble(a.isString() ? a.asString() : a.toString()), Double.parseDouble(b.isString() ? b.asString() : b.toString()));
		String x = a.isString() ? a.asString() : a.toString(), y = b.isString() ? b.asString() : b.toString();
		try {
			return date(x).compareTo(date(y));
		} catch (Fail notDates) {
			return x.compareToIgnoreCase(y);
		}
	}

	// ------------------------------------------------------------------ thumbnails, embed and shared links

	static byte[] thumbnail(Item file, Map<String, String> q) throws IOException {
		// Only images that ImageIO can read get a thumbnail here, made at once at the asked width.
		// Box also makes thumbnails of documents such as PDFs, and it may answer 202 while a
		// thumbnail is still being generated.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(current(file).content));
		if (image == null)
			throw new Fail(404, "not_found", "No thumbnail for this file type");
		int max = Integer.parseInt(q.getOrDefault("max_width", "320")), min = Integer.parseInt(q.getOrDefault("min_width", "32"));
		int width = Math.max(min, Math.min(max, image.getWidth())), height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", png);
		return png.toByteArray();
	}

	/**
	 * A valid embed link here returns the raw file bytes. Box's expiring embed link opens its own
	 * preview viewer page.
	 */
	void embed(HttpExchange x, String fileId, Map<String, String> q) throws IOException {
		String[] embed = embeds.get(q.get("t"));
		Item file = items.get(fileId);
		if (embed == null || !embed[0].equals(fileId) || Long.parseLong(embed[1]) < System.currentTimeMillis() || file == null || file.trashed)
			throw new Fail(404, "not_found", "The embed link has expired");
		preview(x, file);
	}

	/**
	 * The access level is never enforced here. Company and collaborators links open without any
	 * sign-in, and a file link returns its raw bytes. Box serves a web page for a shared link and
	 * asks for sign-in at those access levels.
	 */
	void shared(HttpExchange x, String key, Map<String, String> q) throws IOException {
		for (Item item : items.values())
			if (key.equals(item.sharedKey) && !item.trashed) {
				String unshared = item.sharedLink.get("unshared_at").isNull() ? null : item.sharedLink.getString("unshared_at", null);
				if (unshared != null && date(unshared).isBefore(Instant.now()))
					break;
				if (item.sharedPassword != null && !item.sharedPassword.equals(q.get("password")))
					throw new Fail(403, "password_required", "This shared link needs its password");
				if (!item.type.equals("file"))
					send(x, 200, "text/html; charset=UTF-8", ("<html><body>" + item.name + "</body></html>").getBytes(StandardCharsets.UTF_8));
				else if ("true".equals(q.get("download")) && !item.sharedLink.get("permissions").asObject().getBoolean("can_download", false))
					throw new Fail(403, "access_denied_insufficient_permissions", "Download is not allowed");
				else
					preview(x, item);
				return;
			}
		throw new Fail(404, "not_found", "The shared link is not valid");
	}

	void preview(HttpExchange x, Item file) throws IOException {
		String type = URLConnection.guessContentTypeFromName(file.name);
		x.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + file.name + "\"");
		send(x, 200, type != null ? type : "application/octet-stream", current(file).content);
	}

	// ------------------------------------------------------------------ events (the user's event stream)

	void event(String type, Item item, User me) {
		event(type, full(item, users.get(item.owner), new LinkedHashSet<>(), "http://localhost:" + PORT + "/2.0/"), item, me);
	}

	/** An event with the source given, for the users who can see the item. */
	void event(String type, JsonObject source, Item item, User me) {
		Set<String> audience = new LinkedHashSet<>();
		for (User u : users.values())
			if (role(u, item) != null || u.id.equals(item.owner))
				audience.add(u.id);
		events.add(Json.object().add("type", "event").add("event_id", UUID.randomUUID().toString()).add("event_type", type)
				.add("created_by", user(me, false)).add("created_at", now(Instant.now())).add("recorded_at", now(Instant.now()))
				.add("session_id", Json.NULL).add("source", source).add("audience", array(new ArrayList<>(values(audience)))));
		notifyAll();
	}

	static List<JsonValue> values(Set<String> ids) {
		List<JsonValue> list = new ArrayList<>();
		for (String id : ids)
			list.add(Json.value(id));
		return list;
	}

	void events(HttpExchange x, String method, Map<String, String> q, User me) throws IOException {
		if (method.equals("OPTIONS")) {
			send(x, 200, Json.object().add("chunk_size", 1).add("entries", new JsonArray().add(Json.object().add("type", "realtime_server")
					.add("url", base(x) + "/2.0/events/realtime?user=" + me.id).add("ttl", "10").add("max_retries", "10").add("retry_timeout", 610))));
			return;
		}
		String position = q.getOrDefault("stream_position", "0");
		int from = position.equals("now") ? events.size() : Integer.parseInt(position);
		int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
		JsonArray entries = new JsonArray();
		int at = from;
		for (; at < events.size() && entries.size() < limit; at++)
			if (events.get(at).get("audience").asArray().values().contains(Json.value(me.id))) {
				JsonObject e = Json.parse(events.get(at).toString()).asObject();
				e.remove("audience");
				entries.add(e);
			}
		send(x, 200, Json.object().add("chunk_size", entries.size()).add("next_stream_position", at).add("entries", entries));
	}

	/** The long poll of the event stream: answers new_change once an event after stream_position is recorded, else reconnect. */
	void realtime(HttpExchange x, Map<String, String> q) throws IOException {
		long until = System.currentTimeMillis() + 10000;
		String message = "reconnect";
		synchronized (this) {
			int from = Integer.parseInt(q.getOrDefault("stream_position", "" + events.size()));
			try {
				while (events.size() <= from && System.currentTimeMillis() < until)
					wait(until - System.currentTimeMillis());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (events.size() > from)
				message = "new_change";
		}
		send(x, 200, Json.object().add("message", message));
	}

	// ------------------------------------------------------------------ multipart bodies

	static Map<String, byte[]> multipart(HttpExchange x, byte[] body) {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0)
			throw new Fail(400, "bad_request", "The upload is not multipart/form-data");
		byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (int start = indexOf(body, boundary, 0); start >= 0;) {
			int headers = start + boundary.length + 2;
			if (headers > body.length || body[start + boundary.length] == '-')
				break;
			int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			int next = indexOf(body, boundary, content + 4);
			if (content < 0 || next < 0)
				break;
			Matcher m = name.matcher(new String(body, headers, content - headers, StandardCharsets.UTF_8));
			if (m.find())
				parts.put(m.group(1), Arrays.copyOfRange(body, content + 4, next - 2));
			start = next;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
