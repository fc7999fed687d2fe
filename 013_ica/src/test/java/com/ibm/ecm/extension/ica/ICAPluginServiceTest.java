/*
 * Tests the plug-in's first service, which forwards requests to a remote server. Each test saves a
 * configuration string: the server URL, optionally followed by a comma-separated user and
 * password. It then runs the service with request parameters and checks both what reached a local
 * HTTP server and what the plug-in wrote back. The local server records every request in the
 * shared calls list, which call() clears just before the service runs, so assertions see only that
 * run's traffic. The server answers by path suffix, and the last test targets the server
 * ContentAnalyticsServer starts instead.
 */
package com.ibm.ecm.extension.ica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ica.ContentAnalyticsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in service forwarding a search to the content analytics server's REST API; a local
 * server stands for that server and answers by path.
 */
public class ICAPluginServiceTest {
	private static final ICAPlugin plugin = new ICAPlugin();
	private static HttpServer server;
	/**
	 * One entry per request the local server got, joined by spaces: the method, the path, the body
	 * decoded as UTF-8, and the Authorization header, or the word null when it is absent.
	 */
	private static final List<String> calls = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		PluginWeb.configure();
		// Port 0 lets the system pick a free port; ica() reads it back from getAddress, so no test
		// hard-codes it.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The root context catches every path, so answer() sees whatever API path the service
		// forwards.
		server.createContext("/", ICAPluginServiceTest::answer);
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		// Reads until read() returns -1, so the logged body holds every form parameter the service
		// posted.
		for (int b = in.read(); b >= 0; b = in.read())
			body.write(b);
		String path = exchange.getRequestURI().getPath();
		calls.add(exchange.getRequestMethod() + " " + path + " " + body.toString("UTF-8") + " " + exchange.getRequestHeaders().getFirst("Authorization"));
		byte[] reply;
		int status = 200;
		// For example, /api/v10/search gets the JSON answer, /api/v10/document/thumbnail gets
		// three raw bytes, and /api/v10/secured gets a 401 challenge; anything else, such as
		// /api/v10/collections, falls to the 400 XML error.
		if (path.endsWith("/search")) {
			reply = "{\"es_totalResults\":1}".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/json");
		} else if (path.endsWith("/thumbnail")) {
			reply = new byte[] { 1, 2, 3 };
		} else if (path.endsWith("/secured")) {
			status = 401;
			reply = new byte[0];
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ica\"");
		} else {
			status = 400;
			// The message contains a newline so the error test can check how it is rendered: it
			// comes back as a <br /> in the error text.
			reply = "<error><code>FFQ0001E</code><message>Unknown collection\ncol9</message></error>".getBytes("UTF-8");
		}
		// A length of -1 tells HttpServer there is no body, as the empty 401 reply needs; any
		// other value is sent as a fixed Content-Length.
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static PluginWeb call(String configuration, String... params) throws Exception {
		PluginWeb web = new PluginWeb(params);
		// The routing parameters are added after construction; the search test checks that neither
		// plugin nor api is forwarded to the server.
		web.params.put("plugin", "ICAPlugin");
		web.params.put("action", "ICAPluginService");
		PluginService service = plugin.getServices()[0];
		// Saved before the service runs, because the service reads the target URL and account from
		// this configuration.
		web.callbacks(plugin).saveConfiguration(configuration);
		// Cleared after set-up and right before execute, so calls holds only the requests made by
		// this run.
		calls.clear();
		service.execute(web.callbacks(plugin), web.request, web.response);
		return web;
	}

	private static String ica() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Test
	public void aSearchIsPostedToTheConfiguredServerWithItsAccountAndTheAnswerCopiedBack() throws Exception {
		PluginWeb web = call(ica() + ",icauser,secret", "api", "/api/v10/search", "query", "loan & car", "collection", "col1");
		assertEquals(1, calls.size());
		String call = calls.get(0);
		assertTrue(call, call.startsWith("POST /api/v10/search "));
		// The query "loan & car" must arrive form-encoded, with spaces as plus signs and the
		// ampersand as %26.
		assertTrue(call, call.contains("query=loan+%26+car") && call.contains("collection=col1") && !call.contains("plugin=") && !call.contains("api="));
		// A configuration carrying a user and a password yields a Basic Authorization header,
		// whose expected value is fixed here.
		assertTrue(call, call.endsWith(" Basic aWNhdXNlcjpzZWNyZXQ="));
		assertEquals(200, web.status);
		assertEquals("{\"es_totalResults\":1}", web.bytes.toString("UTF-8"));
		assertEquals("application/json", web.contentType);

		// the icaPane feature's result menu is of a menu type the plug-in declares and opens a result with the plug-in's action
		assertEquals("icaPane", plugin.getFeatures()[0].getId());
		assertEquals(plugin.getMenuTypes()[0].getId(), plugin.getMenus()[0].getMenuType());
		assertEquals(plugin.getActions()[0].getId(), plugin.getMenus()[0].getMenuItems(null)[0].getActionId());
	}

	@Test
	public void aThumbnailComesBackAsADataUrlAndNoAccountSendsNoAuthorization() throws Exception {
		PluginWeb web = call(ica(), "api", "/api/v10/document/thumbnail", "uri", "doc1");
		// With only the URL configured, no header is sent, so the logged header is the string
		// null.
		assertTrue(calls.get(0), calls.get(0).endsWith(" null"));
		// The binary reply is not passed through raw: the service wraps the server's bytes in a
		// JSON object whose image field is a JPEG data URL.
		assertEquals("data:image/jpeg;base64,AQID", JSONObject.parse(web.bytes.toString("UTF-8")).get("image"));
	}

	@Test
	public void errorsOfTheServerReachTheClient() throws Exception {
		PluginWeb web = call(ica(), "api", "/api/v10/secured");
		assertEquals(401, web.status);
		// Both the server's status and its challenge header reach the client's response.
		assertEquals("Basic realm=\"ica\"", web.headers.get("WWW-Authenticate"));

		// This path hits the 400 branch; the service writes an errors array to out rather than
		// copying the bytes.
		web = call(ica(), "api", "/api/v10/collections");
		JSONObject error = (JSONObject) ((JSONArray) JSONObject.parse(web.out.toString()).get("errors")).get(0);
		assertEquals("Unknown collection<br />col9", error.get("text"));
	}

	@Test
	public void anApiPathNamingAnotherServerIsNotCalled() throws Exception {
		PluginWeb web = call(ica() + ",icauser,secret", "api", "@evil.example/api");
		// The api value does not start with a slash, so appended to the configured URL the at sign
		// would make evil.example the host. The service reports one error and sends no request.
		assertEquals(0, calls.size());
		assertEquals(1, ((JSONArray) JSONObject.parse(web.out.toString()).get("errors")).size());
	}

	@Test
	public void noConfigurationAnswersNothing() throws Exception {
		// An empty configuration makes the service return without a request, any output or a
		// content type.
		PluginWeb web = call("", "api", "/api/v10/search");
		assertEquals(0, calls.size());
		assertEquals("", web.out.toString());
		assertNull(web.contentType);
	}

	/** The server the start runs (stubs/plugin-hosts): a search over the documents it holds, best first; a wrong account is refused. */
	@Test
	public void theServerOfTheStartSearchesItsDocuments() throws Exception {
		// Uses the server's fixed PORT; the assertions depend on the documents it holds, three of
		// which match the query, with doc3 ranked first.
		ContentAnalyticsServer.start();
		String configuration = "http://localhost:" + ContentAnalyticsServer.PORT;
		JSONObject answer = JSONObject.parse(call(configuration + ",icaadmin,icaadmin", "api", "/api/v10/search", "query", "north delivery").bytes.toString("UTF-8"));
		assertEquals(3L, ((Number) answer.get("es_totalResults")).longValue());
		assertEquals("doc3", ((JSONObject) ((JSONArray) answer.get("es_result")).get(0)).get("id"));
		// The same search with a wrong password surfaces that server's 401 status.
		assertEquals(401, call(configuration + ",icaadmin,wrong", "api", "/api/v10/search", "query", "north").status);
	}
}
