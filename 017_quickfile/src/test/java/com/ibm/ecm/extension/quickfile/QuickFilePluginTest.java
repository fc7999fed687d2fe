/*
 * Tests the plug-in's login, needsLogin and send services against a local HTTP server mounted at
 * /qf/. The server offers a form login that accepts only the password qfpw, plus AtomPub entry
 * creation and content upload. Class set-up starts that server and logs on to p8repo as p8admin.
 * It then saves a configuration pointing at the server and checks in a small text document, whose
 * id every send uses. Each service run first clears the shared calls list, so tests read only that
 * run's requests. failWith lets a test force an error status on entry creation.
 */
package com.ibm.ecm.extension.quickfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import quickfile.QuickFileServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log-in and send services of the QuickFile plug-in; a local server stands for the
 * QuickFile server (log-in form, CMIS AtomPub package and file entries), the document comes from
 * repository p8repo of the content-engine stand-in.
 */
public class QuickFilePluginTest {
	private static final QuickFilePlugin plugin = new QuickFilePlugin();
	private static HttpServer quickfile;
	/** The calls the QuickFile server got: method, path and query, authorization, body. */
	private static final List<String[]> calls = Collections.synchronizedList(new ArrayList<String[]>());
	/**
	 * When non-zero, this is the status returned for entry creation instead of 201; tests reset it
	 * to 0 in finally so it cannot affect later tests.
	 */
	private static int failWith;
	private static PluginWeb session;
	/**
	 * Id of the document checked in during set-up, in the class, object store, id form that send
	 * takes as docId0.
	 */
	private static String docId;

	@BeforeClass
	public static void start() throws Exception {
		PluginWeb.configure();
		quickfile = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		quickfile.createContext("/qf/", QuickFilePluginTest::answer);
		quickfile.start();
		session = new PluginWeb().logonP8("p8admin", "p8admin");
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		// qfURL ends in /qf, matching the context path the local server is mounted on.
		callbacks.saveConfiguration("{\"qfURL\":\"http://localhost:" + quickfile.getAddress().getPort() + "/qf\"}");
		// Content-engine calls need the logon's subject on the UserContext; it is popped in
		// finally so a failing set-up does not leave it pushed.
		UserContext.get().pushSubject(callbacks.getP8Subject("p8repo"));
		try {
			Document document = Factory.Document.createInstance(callbacks.getP8ObjectStore("p8repo"), "Document");
			document.getProperties().putValue("DocumentTitle", "contract");
			ContentTransfer content = Factory.ContentTransfer.createInstance();
			// These bytes are what the upload PUT must carry later.
			content.setCaptureSource(new ByteArrayInputStream("signed contract".getBytes("UTF-8")));
			content.set_RetrievalName("contract.txt");
			content.set_ContentType("text/plain");
			ContentElementList elements = Factory.ContentElement.createList();
			elements.add(content);
			document.set_ContentElements(elements);
			document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			document.save(RefreshMode.REFRESH);
			docId = "Document,OS1," + document.get_Id();
		} finally {
			UserContext.get().popSubject();
		}
	}

	@AfterClass
	public static void stop() {
		quickfile.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b = in.read(); b >= 0; b = in.read())
			body.write(b);
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI();
		// The array order is request line, Authorization header (null if none), then body; tests
		// index the three parts as [0], [1] and [2].
		calls.add(new String[] { call, exchange.getRequestHeaders().getFirst("Authorization"), body.toString("UTF-8") });
		String reply = "";
		int status = 200;
		if (call.startsWith("POST /qf/tai_security_check")) {
			// The error flag is the string true unless the body ends with j_password=qfpw; the
			// password bad therefore gets true and the login is refused.
			reply = "{\"payload\":{\"error\":\"" + !body.toString("UTF-8").endsWith("j_password=qfpw") + "\"}}";
		} else if (call.startsWith("POST /qf/atom/mft/children")) {
			status = failWith != 0 ? failWith : 201;
			// A query containing Package gets the id pkg-1 and any other child gets file-1; the
			// plug-in uses the object id in the reply to address its later requests.
			String id = call.contains("Package") ? "pkg-1" : "file-1";
			reply = "<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\"><cmis:properties xmlns:cmis=\"urn:cmis\">"
					+ "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>" + id + "</cmis:value></cmis:propertyId>"
					+ "<cmis:propertyInteger propertyDefinitionId=\"cmis:contentStreamLength\"><cmis:value>0</cmis:value></cmis:propertyInteger>"
					+ "</cmis:properties></atom:entry>";
		} else if (call.startsWith("PUT /qf/atom/mft/content")) {
			// Content upload answers 201 with no body; the entry PUTs and other calls fall through
			// with 200 and an empty body.
			status = 201;
		}
		byte[] bytes = reply.getBytes("UTF-8");
		// -1 tells HttpServer that the empty replies have no body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static PluginWeb call(String serviceId, PluginWeb web) throws Exception {
		for (PluginService service : plugin.getServices())
			if (service.getId().equals(serviceId)) {
				// Cleared just before the run, so neither set-up nor earlier tests leave records
				// in calls.
				calls.clear();
				service.execute(web.callbacks(plugin), web.request, web.response);
				return web;
			}
		// A misspelled service id fails the test instead of silently running nothing.
		throw new AssertionError(serviceId);
	}

	@Test
	public void aUserLogsInOnceAndTheUserNameIsRememberedForTheNextLogin() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "desktop", "default").in(session);
		// A fresh logon has no login flag, so needsLogin reports false.
		assertEquals(Boolean.FALSE, call("needsLogin", web).json().get("isLoggedIn"));
		web = new PluginWeb("repositoryId", "p8repo", "desktop", "default", "username", "admin", "password", "qfpw").in(session);
		assertEquals(Boolean.TRUE, call("login", web).json().get("isLoggedIn"));
		assertEquals("POST /qf/tai_security_check", calls.get(0)[0]);
		// The user name admin is sent with a domain suffix appended and the at sign form-encoded
		// as %40; the password is sent as given.
		assertEquals("j_username=admin%40quickfile.local&j_password=qfpw", calls.get(0)[2]);
		assertEquals(Boolean.TRUE, web.session.get("quickfileIsLoggedIn"));

		PluginWeb later = new PluginWeb("repositoryId", "p8repo", "desktop", "default").in(session);
		JSONObject needs = call("needsLogin", later).json();
		assertEquals(Boolean.FALSE, needs.get("isLoggedIn"));
		assertEquals("admin@quickfile.local", needs.get("username"));
		// Joined to web's session, where login set the flag, needsLogin answers true.
		assertEquals(Boolean.TRUE, call("needsLogin", new PluginWeb().in(web)).json().get("isLoggedIn"));
	}

	@Test
	public void aRejectedLoginLeavesTheUserLoggedOut() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "username", "bob", "password", "bad").in(session);
		assertEquals(Boolean.FALSE, call("login", web).json().get("isLoggedIn"));
		// A refused login stores false in the flag rather than leaving it unset.
		assertEquals(Boolean.FALSE, web.session.get("quickfileIsLoggedIn"));
	}

	/**
	 * Builds a send request for one document to two comma-separated recipients, with a subject
	 * containing angle brackets so XML escaping can be checked. The session entries mark the user
	 * as logged in, so send goes straight to the server. Each name and value pair in more adds or
	 * overrides a parameter.
	 */
	private static PluginWeb send(String message, String... more) {
		PluginWeb web = new PluginWeb("sendto", "bob@example.com, ann@example.com", "subject", "Contract <draft>", "message", message, "expiresin", "7",
				"notification", "true", "repositoryId", "p8repo", "repositoryType", "p8", "ndocs", "1", "docId0", docId).in(session);
		for (int i = 0; i < more.length; i += 2)
			web.params.put(more[i], more[i + 1]);
		web.session.put("quickfileIsLoggedIn", Boolean.TRUE);
		web.session.put("quickfileUsername", "alice@quickfile.local");
		web.session.put("quickfilePassword", "qfpw");
		return web;
	}

	@Test
	public void theDocumentIsSentAsAPackageToTheRecipients() throws Exception {
		PluginWeb web = call("send", send("Please sign"));
		assertEquals("{\"sent\":true}", web.out.toString());
		String[][] c = calls.toArray(new String[0][]);
		// Five requests, in order: create the package, create the file inside it, upload the
		// content, mark the file completed, then update the package with its recipients.
		assertEquals(5, c.length);
		assertEquals("POST /qf/atom/mft/children?id=/Sent/alice@quickfile.local/Package", c[0][0]);
		// The Basic credentials come from the session's user name and password, not from the
		// plug-in configuration.
		assertEquals("Basic YWxpY2VAcXVpY2tmaWxlLmxvY2FsOnFmcHc=", c[0][1]);
		assertTrue(c[0][2], c[0][2].contains("<atom:title>Contract &lt;draft&gt;</atom:title>"));
		// Recipients are split on the comma and trimmed, then sent as a JSON array of
		// ReceiverEmail objects, XML-escaped inside the CMIS value.
		assertTrue(c[0][2], c[0][2].contains("<cmis:value>[{&quot;ReceiverEmail&quot;:&quot;bob@example.com&quot;},{&quot;ReceiverEmail&quot;:&quot;ann@example.com&quot;}]</cmis:value>"));
		assertTrue(c[0][2], c[0][2].contains("<cmis:value>Please sign</cmis:value>") && c[0][2].contains("<cmis:value>7</cmis:value>"));
		assertEquals("POST /qf/atom/mft/children?id=pkg-1", c[1][0]);
		assertTrue(c[1][2], c[1][2].contains("<atom:title>contract.txt</atom:title>"));
		assertEquals("PUT /qf/atom/mft/content?id=file-1", c[2][0]);
		assertEquals("signed contract", c[2][2]);
		assertEquals("PUT /qf/atom/mft/entry?id=file-1", c[3][0]);
		assertTrue(c[3][2], c[3][2].contains("<cmis:value>COMPLETED</cmis:value>"));
		assertEquals("PUT /qf/atom/mft/entry?id=pkg-1", c[4][0]);
		assertTrue(c[4][2], c[4][2].contains("ibmmft:pkg.new.recipients"));
	}

	@Test
	public void nothingIsSentWithoutLoginWithATooLongMessageOrWhenTheServerRefusesThePackage() throws Exception {
		PluginWeb web = send("hi");
		web.session.remove("quickfileIsLoggedIn");
		// Without the login flag, send answers needsLogin and makes no request.
		assertEquals("{\"needsLogin\":true,\"sent\":false}", call("send", web).out.toString());
		assertEquals(0, calls.size());

		StringBuilder message = new StringBuilder();
		// A 1001-character message is refused before any request is made.
		for (int i = 0; i < 1001; i++)
			message.append('x');
		JSONObject answer = call("send", send(message.toString())).json();
		assertEquals(Boolean.FALSE, answer.get("sent"));
		assertEquals(0, calls.size());

		// With entry creation answering 500, sending stops after the first request, so no file is
		// created.
		failWith = 500;
		try {
			answer = call("send", send("hi")).json();
		} finally {
			failWith = 0;
		}
		assertEquals(Boolean.FALSE, answer.get("sent"));
		assertEquals(1, calls.size());
	}

	@Test
	public void moreDocumentsThanParametersAreRefused() throws Exception {
		try {
			// ndocs claims 99 documents while only docId0 is given; the service throws
			// IllegalArgumentException before any request.
			call("send", send("hi", "ndocs", "99"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(0, calls.size());
		}
	}

	/** With the server the start runs (stubs/plugin-hosts): its user logs in and the package with the document's bytes arrives. */
	@Test
	public void theServerOfTheStartReceivesThePackage() throws Exception {
		// Points the configuration at the fixed PORT of the server the start script runs; the
		// configuration saved earlier is restored in finally, so other tests still reach the local
		// server.
		QuickFileServer.start();
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		String configuration = callbacks.loadConfiguration();
		callbacks.saveConfiguration("{\"qfURL\":\"http://localhost:" + QuickFileServer.PORT + "\"}");
		try {
			PluginWeb web = new PluginWeb("repositoryId", "p8repo", "desktop", "default", "username", "qfuser", "password", "qfpassword").in(session);
			assertEquals(Boolean.TRUE, call("login", web).json().get("isLoggedIn"));
			web = send("For you");
			// send() puts the local server's account in the session, so it is replaced here by the
			// account this server knows.
			web.session.put("quickfileUsername", "qfuser");
			web.session.put("quickfilePassword", "qfpassword");
			assertEquals("{\"sent\":true}", call("send", web).out.toString());
			String file = null;
			// Keeps the last id starting with file that the iteration meets.
			for (String id : QuickFileServer.entries.keySet())
				file = id.startsWith("file") ? id : file;
			// The completed state shows the final entry update arrived, and the stored content
			// must equal the document's bytes.
			assertEquals("COMPLETED", QuickFileServer.entries.get(file).get("ibmmft:document.state"));
			assertEquals("signed contract", new String(QuickFileServer.contents.get(file), "UTF-8"));
		} finally {
			callbacks.saveConfiguration(configuration);
		}
	}
}
