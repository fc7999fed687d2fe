// Stand-in for the Aspera transfer server and its Faspex package web API, on http://localhost:8091, for the
// web app's Aspera settings (AsperaUtil) and 027_valrinex's Faspex client. Its folder (system property
// aspera.folder, by default {java.io.tmpdir}/aspera) is the web app's asperaFileLocation; the packages it
// receives stay in it under packages/, storage location 1 ("Shared") is its folder shared/.
//   GET  /                                    200 for a user of the server (basic authentication), else 401
//   POST /aspera/faspex/send                  {"delivery": {title, recipients, note, metadata, sources}}: a new package. File
//                                             sources ({"paths"}): the transfer spec of its upload (xfer_sessions, with a token
//                                             for its folder); remote sources ({"id", "paths"}): the server copies them in itself
//   GET  /aspera/faspex/packages/{id}/status  the package's upload: <entry><upload> bytes_transferred, percentage, status
//   GET  /aspera/faspex/sent.atom?page=N      the user's sent packages, 10 a page (page 1 the newest), as an atom feed
//   GET  /aspera/faspex/inbox.atom?page=N     the packages sent to the user (by user name or e-mail)
//   GET  /aspera/faspex/file_sources          the storage locations
//   POST /aspera/faspex/issue-token?direction=down   a url-list of package links: a download token for those packages
//   PUT  /fasp/{path}?offset=N                (the stand-in ascp) the bytes of a file of the folder, written from offset N
//   GET  /fasp/{path}                         (the stand-in ascp) a file's bytes, or a folder's files as "size TAB path" lines
// The /fasp calls carry basic authentication or "Token {token}" (a token allows its packages' folders, one way).
// Users: aspera/aspera (aspera@example.com), bob/bob (bob@example.com).
package aspera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferServer {
	public static final int PORT = 8091;
	private static final String[][] USERS = { { "aspera", "aspera", "aspera@example.com" }, { "bob", "bob", "bob@example.com" } };
	private static final Pattern HREF = Pattern.compile("href=\"fasp://[^/\"]*(/[^?\"]*)");

	/** A package: who sent it to whom, its folder (relative to the server's folder) and its upload from remote sources. */
	static class Package {
		int id;
		String sender, title, note, folder, status = "Completed", error;
		List<String> recipients = new ArrayList<String>();
		JSONObject metadata;
		Date published = new Date();
		long bytes;
	}

	/** A token: the folders it allows and whether to upload ("send") or download ("down"). */
	static class Token {
		List<String> folders = new ArrayList<String>();
		String direction;
	}

	static final List<Package> packages = new CopyOnWriteArrayList<Package>();
	static final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	private static HttpServer server;

	/** The server's folder. */
	public static File folder() {
		return new File(System.getProperty("aspera.folder", new File(System.getProperty("java.io.tmpdir"), "aspera").getPath()));
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		new File(folder(), "shared").mkdirs();
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "application/json", error(500, e.toString()));
			}
		});
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String user = user(authorization);
		if (path.startsWith("/fasp/")) {
			fasp(exchange, method, authorization, user, path.substring("/fasp".length()));
			return;
		}
		boolean xml = path.endsWith(".atom") || path.endsWith("/status");
		if (user == null) {
			send(exchange, 401, xml ? "application/xml" : "application/json", xml ? "<error><message>Unauthorized</message></error>" : error(401, "This user or the credentials is invalid"));
		} else if (path.equals("/")) {
			send(exchange, 200, "application/json", new JSONObject().put("user", user).toString());
		} else if (path.equals("/aspera/faspex/send") && method.equals("POST")) {
			send(exchange, 200, "application/json", sendPackage(user, new JSONObject(read(exchange.getRequestBody())).getJSONObject("delivery")));
		} else if (path.matches("/aspera/faspex/packages/\\d+/status")) {
			Package pkg = find(Integer.parseInt(path.split("/")[4]));
			send(exchange, 200, "application/xml", "<entry><upload><bytes_transferred>" + pkg.bytes + "</bytes_transferred><percentage>"
					+ (pkg.error == null ? 100 : 0) + "</percentage><status>" + pkg.status + "</status><error_description>"
					+ escape(pkg.error) + "</error_description></upload></entry>");
		} else if (path.equals("/aspera/faspex/sent.atom") || path.equals("/aspera/faspex/inbox.atom")) {
			send(exchange, 200, "application/xml", feed(user, path.endsWith("sent.atom"), page(exchange.getRequestURI().getRawQuery())));
		} else if (path.equals("/aspera/faspex/file_sources")) {
			send(exchange, 200, "application/json", "{\"items\":[{\"id\":1,\"name\":\"Shared\"}]}");
		} else if (path.equals("/aspera/faspex/issue-token") && method.equals("POST")) {
			Token token = new Token();
			token.direction = "down";
			Matcher m = HREF.matcher(read(exchange.getRequestBody()));
			while (m.find()) {
				String folder = URLDecoder.decode(m.group(1).replace("+", "%2B"), "UTF-8").substring(1);
				for (Package pkg : packages)
					if (pkg.folder.equals(folder) && (pkg.sender.equals(user) || addressed(pkg, user)))
						token.folders.add(folder);
			}
			if (token.folders.isEmpty()) {
				send(exchange, 200, "text/plain", error(403, "No package of yours is at these links"));
				return;
			}
			String id = UUID.randomUUID().toString();
			tokens.put(id, token);
			send(exchange, 200, "text/plain", id);
		} else {
			send(exchange, 404, "text/plain", "No " + method + " " + path);
		}
	}

	/** Creates the package; file sources are uploaded by the client into its folder, remote sources copied here. */
	private static String sendPackage(String user, JSONObject delivery) throws IOException {
		Package pkg = new Package();
		synchronized (packages) {
			pkg.id = packages.size() + 1;
			packages.add(pkg);
		}
		pkg.sender = user;
		pkg.title = delivery.optString("title", "");
		pkg.note = delivery.optString("note", "");
		pkg.metadata = delivery.optJSONObject("metadata");
		JSONArray recipients = delivery.optJSONArray("recipients");
		for (int i = 0; recipients != null && i < recipients.length(); i++)
			pkg.recipients.add(recipients.getString(i));
		pkg.folder = "packages/" + pkg.title.replace('/', '_') + " - " + pkg.id + ".aspera-package/contents";
		File contents = new File(folder(), pkg.folder);
		contents.mkdirs();
		JSONArray sources = delivery.optJSONArray("sources");
		for (int i = 0; sources != null && i < sources.length(); i++) {
			JSONObject source = sources.getJSONObject(i);
			if (!source.has("id"))
				continue;
			for (Object path : source.getJSONArray("paths")) {
				Path from = resolve("shared/" + path);
				if (from == null || !from.toFile().exists()) {
					pkg.status = "error";
					pkg.error = "No such file or directory: " + path;
					continue;
				}
				try (Stream<Path> files = Files.walk(from)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						Path to = contents.toPath().resolve(from.getParent().relativize(file).toString());
						if (Files.isDirectory(file)) {
							Files.createDirectories(to);
						} else {
							Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
							pkg.bytes += Files.size(file);
						}
					}
				}
			}
		}
		Token token = new Token();
		token.direction = "send";
		token.folders.add(pkg.folder);
		String id = UUID.randomUUID().toString();
		tokens.put(id, token);
		JSONObject spec = new JSONObject().put("remote_host", "localhost").put("remote_user", user).put("token", id)
				.put("ssh_port", PORT).put("fasp_port", 33001).put("cookie", String.valueOf(pkg.id)).put("min_rate_kbps", 0)
				.put("target_rate_kbps", 100000).put("rate_policy", "fair").put("create_dir", true).put("cipher", "aes-128")
				.put("destination_root", "/" + pkg.folder);
		return new JSONObject().put("links", new JSONObject().put("status", "http://localhost:" + PORT + "/aspera/faspex/packages/" + pkg.id + "/status"))
				.put("xfer_sessions", new JSONArray().put(spec)).toString();
	}

	/** One page of the user's sent or received packages, page 1 the newest ten, each page oldest first. */
	private static String feed(String user, boolean sent, int page) throws IOException {
		List<Package> mine = new ArrayList<Package>();
		for (Package pkg : packages)
			if (sent ? pkg.sender.equals(user) : addressed(pkg, user))
				mine.add(0, pkg);
		StringBuilder xml = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:package=\"urn:package\"><title>")
				.append(sent ? "Sent" : "Inbox").append("</title>");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int i = Math.min(page * 10, mine.size()) - 1; page > 0 && i >= (page - 1) * 10; i--) {
			Package pkg = mine.get(i);
			xml.append("<entry><id>").append(pkg.id).append("</id><title>").append(escape(pkg.title)).append("</title><published>")
					.append(format.format(pkg.published)).append("</published><author><email>").append(email(pkg.sender)).append("</email></author>");
			for (String recipient : pkg.recipients)
				xml.append("<package:to><package:email>").append(escape(recipient)).append("</package:email></package:to>");
			if (pkg.metadata != null && pkg.metadata.length() > 0) {
				xml.append("<metadata>");
				for (String name : pkg.metadata.keySet())
					xml.append("<field name=\"").append(escape(name)).append("\">").append(escape(pkg.metadata.optString(name))).append("</field>");
				xml.append("</metadata>");
			}
			xml.append("<content>").append(escape(pkg.note)).append("</content><link rel=\"package\" href=\"fasp://").append(user)
					.append("@localhost:33001").append(encode("/" + pkg.folder)).append("?port=").append(PORT).append("\"/></entry>");
		}
		return xml.append("</feed>").toString();
	}

	/** The stand-in ascp's reads and writes of the server's folder. */
	private static void fasp(HttpExchange exchange, String method, String authorization, String user, String path) throws IOException {
		Path file = resolve(URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
		Token token = authorization != null && authorization.startsWith("Token ") ? tokens.get(authorization.substring(6)) : null;
		boolean allowed = user != null;
		for (String folder : token == null ? new ArrayList<String>() : token.folders)
			allowed |= file != null && file.startsWith(resolve(folder)) && token.direction.equals(method.equals("PUT") ? "send" : "down");
		if (file == null || !allowed) {
			send(exchange, 403, "text/plain", "Not allowed: " + path);
		} else if (method.equals("PUT")) {
			String query = exchange.getRequestURI().getQuery();
			long offset = query != null && query.startsWith("offset=") ? Long.parseLong(query.substring(7)) : 0;
			Files.createDirectories(file.getParent());
			try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw"); InputStream in = exchange.getRequestBody()) {
				if (offset == 0)
					out.setLength(0);
				out.seek(offset);
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			send(exchange, 200, "text/plain", "");
		} else if (Files.isDirectory(file)) {
			StringBuilder list = new StringBuilder();
			try (Stream<Path> files = Files.walk(file)) {
				for (Path f : (Iterable<Path>) files::iterator)
					if (Files.isRegularFile(f))
						list.append(Files.size(f)).append('\t').append(file.relativize(f).toString().replace('\\', '/')).append('\n');
			}
			send(exchange, 200, "text/x-folder", list.toString());
		} else if (Files.isRegularFile(file)) {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		} else {
			send(exchange, 404, "text/plain", "No such file or directory: " + path);
		}
	}

	/** A path of the server's folder, or null when it leads out of it. */
	private static Path resolve(String path) {
		Path root = folder().toPath().toAbsolutePath().normalize();
		Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
		return file.startsWith(root) ? file : null;
	}

	/** The user whose basic authentication this is, or null. */
	private static String user(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		for (String[] user : USERS)
			if (credentials.length == 2 && user[0].equals(credentials[0]) && user[1].equals(credentials[1]))
				return user[0];
		return null;
	}

	private static String email(String user) {
		for (String[] u : USERS)
			if (u[0].equals(user))
				return u[2];
		return user;
	}

	private static boolean addressed(Package pkg, String user) {
		return pkg.recipients.contains(user) || pkg.recipients.contains(email(user));
	}

	private static Package find(int id) {
		return packages.get(id - 1);
	}

	private static int page(String query) {
		Matcher m = Pattern.compile("(?:^|&)page=(-?\\d+)").matcher(query == null ? "" : query);
		return m.find() ? Integer.parseInt(m.group(1)) : 1;
	}

	private static String error(int code, String message) {
		return new JSONObject().put("code", code).put("user_message", message).put("internal_message", message).toString();
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String encode(String path) throws IOException {
		StringBuilder encoded = new StringBuilder();
		for (String segment : path.split("/", -1))
			encoded.append(encoded.length() > 0 || segment.length() > 0 ? "/" : "").append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
		return encoded.toString();
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
