package com.ibm.ecm;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

import local.ecm.smtp.SmtpServer;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test fixture: the web app (src/main/webapp, the test class path) started once per test JVM in an
 * embedded Jetty at /navigator, and a small HTTP client of its front controller /navigator/jaxrs/.
 */
public final class WebApp {
	private static String base;
	private static final String STAND_IN_SERVER = "WebSphere Application Server stand-in (stubs/appserver on Jetty)";

	/** A new client, with a session of its own, of the web app (started on first use). */
	public static synchronized Client client() throws Exception {
		if (base == null) {
			File dir = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
			// the system properties the jetty-maven-plugin sets (001_com/pom.xml)
			System.setProperty("filenet.ce.objectStores", "OS1,TARGET");
			System.setProperty("filenet.pe.CP1.objectStoreName", "OS1");
			System.setProperty("settings.navigator.default", "keyMaterialBasePath=" + new File(dir, "target/navigator-keys"));
			// the configuration saves itself into its class-path copy: each test run starts from the one of the sources, in
			// target/test-classes (first on the test class path), so that the war keeps the shipped one
			Files.copy(new File(dir, "src/main/resources/Configuration.properties").toPath(), new File(dir, "target/test-classes/Configuration.properties").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			// the plug-in parts are built after this part, so the tests run without their jars, as in CI
			System.setProperty("navigator.reactorRoot", new File(dir, "target/no-plugins").getPath());
			// the server's user registry: the JAAS login configuration of the container logon, as the jetty-maven-plugin sets it
			System.setProperty("java.security.auth.login.config", new File(dir, "src/main/jetty/jaas.conf").getPath());
			// the application server the web app knows, a stand-in (stubs/appserver): as src/main/jetty/stand-ins.xml sets it
			ContextHandler.setServerInfo(STAND_IN_SERVER);
			// the stand-ins of the outside servers, as src/main/jetty/stand-ins.xml starts them
			standin.box.BoxCloud.start();
			// the SMTP stand-in and the mail session of the e-mail, as src/main/jetty/stand-ins.xml starts and binds them
			SmtpServer.start();
			Properties mail = new Properties();
			mail.put("mail.transport.protocol", "smtp");
			mail.put("mail.smtp.host", "localhost");
			mail.put("mail.smtp.port", String.valueOf(SmtpServer.PORT));
			mail.put("mail.from", "navigator@localhost");
			new Resource("mail/CNMailSession", Session.getInstance(mail));
			WebAppContext app = new WebAppContext(new File(dir, "src/main/webapp").getPath(), "/navigator");
			app.setDescriptor(new File(dir, "src/main/webapp/WEB-INF/web.xml").getPath());
			app.setOverrideDescriptor(new File(dir, "src/main/jetty/override-web.xml").getPath());
			// with the files the build adds to the war (target/webapp-extra: WEB-INF/OI.zip, applets/)
			app.setBaseResource(new ResourceCollection(new String[] { new File(dir, "src/main/webapp").getPath(), new File(dir, "target/webapp-extra").getPath() }));
			app.setParentLoaderPriority(true);
			app.setThrowUnavailableOnStartupException(true);
			Server server = new Server(0);
			server.setHandler(app);
			server.setStopAtShutdown(true);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/navigator/jaxrs/";
		}
		return new Client();
	}

	/** Calls of one user: keeps the session cookies and the security token the answers carry. */
	public static final class Client {
		private final Map<String, String> cookies = new LinkedHashMap<String, String>();
		private final Map<String, String> headers = new LinkedHashMap<String, String>();
		private String token;

		/** Sends the request header with the calls that follow (a null value: no more); it replaces the security token kept. */
		public Client header(String name, String value) {
			if (value == null)
				headers.remove(name);
			else
				headers.put(name, value);
			return this;
		}

		/** GET jaxrs/path with the parameters given as name, value, name, value ... */
		public Reply get(String path, String... params) throws IOException {
			return call("GET", path, params, null, null);
		}

		/** POST jaxrs/path with the parameters given as name, value ... as form. */
		public Reply post(String path, String... params) throws IOException {
			return call("POST", path, params, null, null);
		}

		/** Another HTTP method (PUT, DELETE) on jaxrs/path: the parameters go in the query string for DELETE, as form for PUT. */
		public Reply send(String method, String path, String... params) throws IOException {
			return call(method, path, params, null, null);
		}

		/** POST jaxrs/path as multipart form: the parameters as text parts, and a file part "uploadFile" of the name and content given. */
		public Reply upload(String path, String fileName, byte[] content, String... params) throws IOException {
			return call("POST", path, params, fileName, content);
		}

		/** POST jaxrs/path with the parameters in the query string and the body given (its type set with header("Content-Type", ...)). */
		public Reply postBody(String path, byte[] body, String... params) throws IOException {
			return call("POST", path, params, null, body);
		}

		private Reply call(String method, String path, String[] params, String fileName, byte[] content) throws IOException {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2)
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			boolean raw = content != null && fileName == null;
			boolean inQuery = method.equals("GET") || method.equals("DELETE") || raw;
			HttpURLConnection c = (HttpURLConnection) new URL(base + path + (inQuery && form.length() > 0 ? "?" + form : "")).openConnection();
			c.setRequestMethod(method);
			c.setInstanceFollowRedirects(false);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet())
				cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
			if (cookie.length() > 0)
				c.setRequestProperty("Cookie", cookie.toString());
			if (token != null)
				c.setRequestProperty("security_token", token);
			for (Map.Entry<String, String> e : headers.entrySet())
				c.setRequestProperty(e.getKey(), e.getValue());
			if (raw) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(content);
				out.close();
			} else if (content != null) {
				String boundary = "----part" + System.nanoTime();
				StringBuilder parts = new StringBuilder();
				for (int i = 0; i < params.length; i += 2)
					parts.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(params[i]).append("\"\r\n\r\n")
							.append(params[i + 1]).append("\r\n");
				parts.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"").append(fileName)
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = c.getOutputStream();
				out.write(parts.toString().getBytes("UTF-8"));
				out.write(content);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				out.close();
			} else if (!inQuery) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = c.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			Reply reply = new Reply(status, c.getHeaderField("Location"), in == null ? "" : IOUtils.toString(in, "UTF-8"), c.getHeaderFields());
			List<String> set = c.getHeaderFields().get("Set-Cookie");
			if (set != null)
				for (String s : set) {
					String pair = s.split(";", 2)[0];
					cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
			if (reply.body.contains("\"security_token\""))
				token = (String) reply.json().get("security_token");
			return reply;
		}
	}

	/** An answer: status, redirect target, body, and the body as JSON. */
	public static final class Reply {
		public final int status;
		public final String location;
		public final String body;
		private final Map<String, List<String>> headers;

		Reply(int status, String location, String body, Map<String, List<String>> headers) {
			this.status = status;
			this.location = location;
			this.body = body;
			this.headers = headers;
		}

		/** The values of the response header, joined by ", " (null: no such header). */
		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (name.equalsIgnoreCase(e.getKey()))
					return String.join(", ", e.getValue());
			return null;
		}

		/** The body as JSON object, without the "{}&&" prefix of the secure service. */
		public JSONObject json() throws IOException {
			return JSONObject.parse(body.startsWith("{}&&") ? body.substring(4) : body);
		}

		public String toString() {
			return status + " " + body;
		}
	}
}
