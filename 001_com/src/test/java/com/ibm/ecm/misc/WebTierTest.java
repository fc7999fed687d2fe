package com.ibm.ecm.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.beans.FileEncryptionUtils;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.InputValidationUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import local.ecm.smtp.SmtpServer;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Cross-repository actions, service actions and the web tier; and the rules of the request pipeline. */
public class WebTierTest {
	/**
	 * Logged on to the default desktop only. No shown code connects it to odrepo or cmrepo, and
	 * the tests that expect those repositories to be unconnected rely on that.
	 */
	static WebApp.Client user;

	@BeforeClass
	public static void logOn() throws Exception {
		user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
	}

	/** The text of the first message of the category (errors, messages) of the answer. */
	static String text(WebApp.Reply reply, String category) throws Exception {
		JSONArray list = (JSONArray) reply.json().get(category);
		// Answers null when the reply has no such category; otherwise only the first message is
		// read.
		return list == null ? null : (String) ((JSONObject) list.get(0)).get("text");
	}

	/** Logs the client on to the OD repository (any user) and loads a statement of the account given; answers its document id. */
	static String loadStatement(WebApp.Client od, String account) throws Exception {
		// The repository logon uses the client's own session, so the caller's client stays
		// connected to odrepo afterwards.
		od.post("od/logon", "desktop", "default", "repositoryId", "odrepo", "userid", "misc", "password", "misc");
		// Adds a small text document with three criteria. The account value is the one that makes
		// the document unique and findable.
		od.upload("od/addItem", "statement.txt", "statement of account".getBytes("UTF-8"), "desktop", "default", "repositoryId", "odrepo",
				"template_name", "Statements", "application_group", "Statements", "application", "TEXT", "criterias",
				"[{\"name\":\"Account\",\"dataType\":\"xs:string\",\"value\":\"" + account + "\"},{\"name\":\"Name\",\"dataType\":\"xs:string\",\"value\":\"Ann\"},"
						+ "{\"name\":\"Statement Type\",\"dataType\":\"xs:string\",\"value\":\"Checking\"}]");
		// Searches Account EQUAL account. Because each caller passes a unique account, the first
		// row is taken as the document just added.
		JSONArray rows = (JSONArray) od.post("od/search", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "json_post",
				"{\"name\":\"Statements\",\"andSearch\":true,\"searchCriteria\":[{\"name\":\"Account\",\"dataType\":\"xs:string\",\"selectedOperator\":\"EQUAL\","
						+ "\"values\":[\"" + account + "\"]}]}").json().get("rows");
		return (String) ((JSONObject) rows.get(0)).get("id");
	}

	/**
	 * One unified search over the p8repo root (with subfolders) and the odrepo Statements folder,
	 * with no property mappings. Two tests share it.
	 */
	static final String SEARCH = "{\"repositories\":[{\"repository\":\"p8repo\",\"folder\":\"/\",\"searchSubfolders\":true,\"classes\":[\"Document\"],"
			+ "\"objectType\":\"document\"},{\"repository\":\"odrepo\",\"folder\":\"Statements\",\"classes\":[\"Statements\"],\"objectType\":\"document\"}],"
			+ "\"mappings\":[]}";

	@Test
	public void searchesTheRepositoriesTogether() throws Exception {
		WebApp.Client both = WebApp.client();
		both.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		// A nanoTime suffix makes the account unique, so items left by earlier runs do not match.
		String account = "M03" + System.nanoTime();
		loadStatement(both, account);
		// Adds a p8repo document titled with the same account, so both repositories hold a match.
		both.post("p8/addItem", "repositoryId", "p8repo", "parm_content_source_type", "Item", "template_name", "Document", "docid", "/", "criterias",
				"[{\"name\":\"DocumentTitle\",\"value\":\"" + account + "\",\"dataType\":\"xs:string\"}]");
		WebApp.Reply reply = both.post("unifiedSearch", "desktop", "default", "repositoryId", "p8repo", "json_post", SEARCH);
		assertNull(reply.body, reply.json().get("errors"));
		String found = "";
		// Collects the repositoryId of each row named after the account, e.g. "odrepo,p8repo,"
		// when both match.
		for (Object row : (JSONArray) reply.json().get("rows"))
			if (account.equals(((JSONObject) row).get("name")))
				found += ((JSONObject) row).get("repositoryId") + ",";
		assertTrue(reply.body, found.contains("odrepo,") && found.contains("p8repo,"));
	}

	@Test
	public void aUnifiedSearchNamesTheRepositoriesNotConnected() throws Exception {
		WebApp.Reply reply = user.post("unifiedSearch", "desktop", "default", "repositoryId", "p8repo", "json_post", SEARCH);
		// The shared client never logged on to odrepo, so the reply names it among the unconnected
		// repositories.
		assertEquals("[\"odrepo\"]", String.valueOf(reply.json().get("repositoriesWithoutConnection")));
		assertEquals("You are not connected to the repository.", text(reply, "errors"));
	}

	/** The mail goes through the JNDI mail session mail/CNMailSession to the SMTP stand-in. */
	@Test
	public void emailsLinks() throws Exception {
		assertEquals("The e-mail was sent.", text(user.post("email", "desktop", "default", "json_post", "{\"from\":\"a@example.com\","
				+ "\"to\":[\"b@example.com\"],\"subject\":\"misc04\",\"items\":[{\"repositoryId\":\"p8repo\",\"name\":\"Doc\",\"link\":\"http://h/d\"}]}"),
				"messages"));
		// Takes the last mail the SMTP server received as the one just sent.
		SmtpServer.Mail mail = SmtpServer.mails().get(SmtpServer.mails().size() - 1);
		assertEquals("b@example.com", mail.to);
		assertTrue(mail.message, mail.message.contains("Subject: misc04") && mail.message.contains("http://h/d"));
	}

	@Test
	public void anAttachmentOfARepositoryNotConnectedStopsTheEmail() throws Exception {
		WebApp.Reply reply = user.post("email", "desktop", "default", "json_post", "{\"from\":\"a@example.com\",\"to\":[\"b@example.com\"],"
				+ "\"items\":[{\"repositoryId\":\"cmrepo\",\"repositoryType\":\"cm\",\"id\":\"1\",\"name\":\"Doc\"}]}");
		// The shared client has no cmrepo connection, so the attachment's repository is reported
		// and the email is refused.
		assertEquals("[\"cmrepo\"]", String.valueOf(reply.json().get("disconnectedRepositories")));
		assertTrue(reply.body, text(reply, "errors").contains("no longer connected"));
	}

	@Test
	public void exportsResultsAsCsv() throws Exception {
		// The label carries an HTML entity and escaped quotes. The expected CSV starts with a BOM,
		// quotes every cell, doubles inner quotes and decodes the entity. For example, Name &amp;
		// "title" becomes "Name & ""title""".
		WebApp.Reply reply = user.post("exportSearchResults", "desktop", "default", "alt_output", "CSV", "exportColumns",
				"[{\"id\":\"name\",\"label\":\"Name &amp; \\\"title\\\"\"},{\"id\":\"size\",\"label\":\"Size\"}]", "exportRows",
				"[{\"name\":\"a \\\"b\\\"\",\"size\":5}]");
		assertEquals("text/csv;charset=utf-8", reply.header("Content-Type").replace(" ", "").toLowerCase());
		assertEquals("\ufeff\"Name & \"\"title\"\"\",\"Size\"\n\"a \"\"b\"\"\",\"5\"\n", reply.body);
	}

	@Test
	public void aMissingValueIsExportedAsAnEmptyCell() throws Exception {
		WebApp.Reply reply = user.post("exportSearchResults", "desktop", "default", "alt_output", "CSV", "exportColumns",
				"[{\"id\":\"name\",\"label\":\"Name\"},{\"id\":\"size\",\"label\":\"Size\"}]", "exportRows", "[{\"name\":\"a\"},{\"name\":\"b\",\"size\":null}]");
		// A missing key and an explicit null both export as an empty quoted cell.
		assertEquals("\ufeff\"Name\",\"Size\"\n\"a\",\"\"\n\"b\",\"\"\n", reply.body);
	}

	@Test
	public void anExportWithoutCsvOutputWritesNoCsv() throws Exception {
		// Without CSV output, the answer is only the "{}&&" prefix followed by an empty JSON
		// object.
		assertEquals("{}&&{}", user.post("exportSearchResults", "desktop", "default", "alt_output", "json", "exportColumns", "[]", "exportRows", "[]").body);
	}

	@Test
	public void downloadsThePreparedContentOnce() throws Exception {
		WebApp.Client od = WebApp.client();
		String id = loadStatement(od, "M06" + System.nanoTime());
		// getContentItems packages the document and answers the cache id under which the package
		// is fetched.
		String cacheId = (String) od.get("od/getContentItems", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "docid", id)
				.json().get("packagedContentCacheId");
		WebApp.Reply content = od.get("getPreparedContent", "desktop", "default", "packagedContentCacheId", cacheId);
		assertEquals("application/zip", content.header("Content-Type"));
		// A body starting with "PK" is how a zip archive begins.
		assertTrue(content.body, content.body.startsWith("PK") && content.header("Content-Disposition").contains(".zip"));
		// Fetching the same cache id a second time fails with 500, so prepared content is served
		// once.
		WebApp.Reply again = od.get("getPreparedContent", "desktop", "default", "packagedContentCacheId", cacheId);
		assertEquals(500, again.status);
		assertTrue(again.body, again.body.contains("The items cannot be found."));
	}

	@Test
	public void aFileEncryptedWithAnotherTransformationIsDecryptedBack() throws Exception {
		Key key = FileEncryptionUtils.generateKey();
		File plain = File.createTempFile("plain", ".txt"), encrypted = File.createTempFile("encrypted", ".bin"), decrypted = File.createTempFile("decrypted", ".txt");
		FileUtils.writeStringToFile(plain, "prepared content", "UTF-8");
		// The same key is used with a CBC and a GCM transformation, the second written in lower
		// case. Each must decrypt back to the plain text.
		for (String transformation : new String[] { "AES/CBC/PKCS5Padding", "aes/gcm/nopadding" }) {
			FileEncryptionUtils.encrypt(key, plain, encrypted, transformation);
			FileEncryptionUtils.decrypt(key, encrypted, decrypted, transformation);
			assertEquals(transformation, "prepared content", FileUtils.readFileToString(decrypted, "UTF-8"));
		}
	}

	@Test
	public void aPreparedContentCallNeedsTheId() throws Exception {
		assertEquals("The request parameter packagedContentCacheId is missing.", text(user.get("getPreparedContent", "desktop", "default"), "errors"));
	}

	@Test
	public void listsTheSelectedFolders() throws Exception {
		// Repeated docid, fileName and mimetype parameters are paired by position, so the second
		// item is f2 with "Folder 2".
		WebApp.Reply reply = user.get("listSelectedItems", "desktop", "default", "repositoryId", "p8repo", "template_name", "Folder", "docid", "f1",
				"docid", "f2", "fileName", "Folder 1", "fileName", "Folder 2", "mimetype", "item", "mimetype", "item");
		assertEquals(reply.body, 2L, reply.json().get("selectedItems_count"));
		JSONObject second = (JSONObject) ((JSONArray) reply.json().get("selectedItems")).get(1);
		assertEquals("f2", second.get("docid"));
		assertEquals("Folder 2", second.get("fileName"));
		// a document of the archive: its parts come from the getDocument action of the server's serviceURL
		WebApp.Client od = WebApp.client();
		String id = loadStatement(od, "M07" + System.nanoTime());
		JSONObject statement = (JSONObject) ((JSONArray) od.get("listSelectedItems", "desktop", "default", "repositoryId", "odrepo", "template_name",
				"Statements", "docid", id, "fileName", "s.txt", "mimetype", "text/plain").json().get("selectedItems")).get(0);
		// A document from the archive repository reports its number of parts.
		assertEquals(1L, statement.get("part_count"));
	}

	@Test
	public void pingsTheServer() throws Exception {
		// Ping answers "{}" without any session. nexusPing, even for a logged-on client, answers
		// with a 302 redirect while the property below is unset.
		assertEquals("{}", WebApp.client().get("Ping").body);
		assertEquals(302, user.get("nexusPing").status);
		// With navigatorPingPublic set, nexusPing serves its page, including the version cell. The
		// property is cleared in finally so other tests see the default.
		System.setProperty("navigatorPingPublic", "true");
		try {
			WebApp.Reply ping = user.get("nexusPing");
			assertTrue(ping.body, ping.body.contains("<TD class=\"keyCell\">Version</TD><TD class=\"cell\">3.0.3</TD>"));
		} finally {
			System.clearProperty("navigatorPingPublic");
		}
	}

	@Test
	public void logsTheErrorOfTheClient() throws Exception {
		// Captures System.out to read the log line. It is restored in finally before the assertion
		// runs, so a failed call still restores it.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			assertEquals("", user.post("writeClientErrorActions", "desktop", "default", "data", "{\"user\":\"misc10\",\"message\":\"client failed\"}").body);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("userID=misc10 message=client failed"));
	}

	@Test
	public void recordsTheCallsAsSwagger() throws Exception {
		// startYAMLLog begins a recording. getYAMLLog answers a Swagger 2.0 document with one path
		// per action called and the names of its parameters.
		assertEquals("{}", user.get("startYAMLLog").body);
		user.get("getJNISignature", "desktop", "default", "platform", "Win32");
		JSONObject swagger = user.get("getYAMLLog").json();
		assertEquals("2.0", swagger.get("swagger"));
		JSONObject call = (JSONObject) ((JSONObject) ((JSONObject) swagger.get("paths")).get("/getJNISignature")).get("GET");
		assertTrue(String.valueOf(call.get("parameters")), String.valueOf(call.get("parameters")).contains("{\"name\":\"platform\"}"));
	}

	/** The web app holds no applet jars (applets/cmboutsidein<platform>.jar), so there is nothing to sign. */
	@Test
	public void hasNoSignatureWithoutTheAppletJar() throws Exception {
		WebApp.Reply reply = user.get("getJNISignature", "desktop", "default", "platform", "Win64");
		// The key must be present with a null value, not absent.
		assertTrue(reply.body, reply.json().containsKey("signature"));
		assertNull(reply.json().get("signature"));
	}

	@Test
	public void forwardsLegacyDoCallsToTheFrontController() throws Exception {
		// A legacy "../getDesktop.do" path and an "applets/" prefixed action both reach the same
		// actions as the plain paths.
		assertEquals("default", WebApp.client().get("../getDesktop.do", "desktop", "default").json().get("id"));
		assertTrue(user.get("applets/getJNISignature", "desktop", "default", "platform", "Win64").json().containsKey("signature"));
	}

	@Test
	public void refusesACallWithAnotherSecurityToken() throws Exception {
		WebApp.Client other = WebApp.client();
		other.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		// A wrong security token is treated as an expired session. Setting the header to null
		// removes it, and the same session then gets a normal prefixed reply without errors.
		assertEquals("Your session has expired. Log in again.", text(other.header("security_token", "1").get("getServers", "desktop", "default"), "errors"));
		WebApp.Reply servers = other.header("security_token", null).get("getServers", "desktop", "default");
		assertTrue(servers.body, servers.body.startsWith("{}&&{") && servers.json().get("errors") == null);
	}

	@Test
	public void aContentCallWithoutSessionGetsAPlainError() throws Exception {
		// Without a session, a content call answers 400 with a plain body. With alt_output JSON,
		// the same message comes back as a JSON error instead.
		WebApp.Reply plain = WebApp.client().get("getPreparedContent", "desktop", "default", "packagedContentCacheId", "x");
		assertEquals(400, plain.status);
		assertTrue(plain.body, plain.body.contains("Your session has expired. Log in again."));
		assertEquals("Your session has expired. Log in again.",
				text(WebApp.client().get("getPreparedContent", "desktop", "default", "packagedContentCacheId", "x", "alt_output", "JSON"), "errors"));
	}

	@Test
	public void aRepositoryOfTheDesktopNotLoggedOnToHasNoConnection() throws Exception {
		// The shared client never logged on to cmrepo, so its connection is reported as expired.
		assertEquals("The connection to the repository has expired. Log in again.",
				text(user.get("cm/retrieveItems", "desktop", "default", "repositoryId", "cmrepo", "docid", "x"), "errors"));
	}

	@Test
	public void addsTheHeadersOfTheFilters() throws Exception {
		File cors = File.createTempFile("cors", ".properties");
		cors.deleteOnExit();
		FileWriter w = new FileWriter(cors);
		w.write("cors.origin.hostname=client.example\ncors.origin.port=9443\ncors.allow.methods=GET, POST\ncors.allow.credentials.boolean=true\n"
				+ "cors.options.status=200\n");
		w.close();
		System.setProperty("com.ibm.ecm.icn.cors.file", cors.getPath());
		try {
			WebApp.Reply ping = WebApp.client().get("Ping");
			assertEquals("http://client.example:9443", ping.header("Access-Control-Allow-Origin"));
			assertEquals("GET, POST", ping.header("Access-Control-Allow-Methods"));
			assertEquals("true", ping.header("Access-Control-Allow-Credentials"));
			// An OPTIONS preflight is answered with the configured cors.options.status, 200.
			assertEquals(200, WebApp.client().send("OPTIONS", "Ping").status);
		} finally {
			System.clearProperty("com.ibm.ecm.icn.cors.file");
		}
		// After the CORS property is cleared, a request under the applets path must still carry
		// X-XSS-Protection 0.
		assertEquals("0", WebApp.client().get("../applets/misc16.jar").header("X-XSS-Protection"));
	}

	/** A second recording, started after the first was fetched, records a call the first one recorded too. */
	@Test
	public void recordsTheCallsAgainInANewRecording() throws Exception {
		// Two rounds, each starting a recording, making the call and fetching the log. The second
		// log must hold the path again, so fetching the first does not stop later recordings.
		for (int i = 0; i < 2; i++) {
			assertEquals("{}", user.get("startYAMLLog").body);
			user.get("getJNISignature", "desktop", "default", "platform", "Win32");
			JSONObject swagger = user.get("getYAMLLog").json();
			assertTrue(i + " " + swagger.get("paths"), ((JSONObject) swagger.get("paths")).containsKey("/getJNISignature"));
		}
	}

	@Test
	public void anActionWithoutAMappingIsNotFound() throws Exception {
		assertEquals(404, user.get("noSuchAction", "desktop", "default").status);
	}

	@Test
	public void anEmailPostedAsAJsonBodyOfSeveralLinesIsSent() throws Exception {
		// The header persists on the shared client, so it is cleared in finally. postBody sends
		// the JSON as a raw request body spread over several lines.
		user.header("Content-Type", "text/json");
		try {
			assertEquals("The e-mail was sent.", text(user.postBody("email", ("{\"from\":\"a@example.com\",\n\"to\":[\"b@example.com\"],\n\"subject\":\"lines\",\n"
					+ "\"items\":[{\"repositoryId\":\"p8repo\",\"name\":\"Doc\",\"link\":\"http://h/d\"}]}").getBytes("UTF-8"), "desktop", "default"), "messages"));
		} finally {
			user.header("Content-Type", null);
		}
	}

	@Test
	public void aPublicPingLeavesTheLogLevelAlone() throws Exception {
		// The requested level is toggled between 3 and 4, so it always differs from the current
		// one. The level is reset in finally in case the ping changed it.
		int level = com.ibm.ecm.serviceability.Logger.getLogLevel();
		System.setProperty("navigatorPingPublic", "true");
		try {
			user.get("nexusPing", "logLevel", String.valueOf(level == 4 ? 3 : 4));
			assertEquals(level, com.ibm.ecm.serviceability.Logger.getLogLevel());
		} finally {
			System.clearProperty("navigatorPingPublic");
			com.ibm.ecm.serviceability.Logger.setLogLevel(level);
		}
	}

	@Test
	public void anActionEncryptsEqualPasswordsDifferentlyAndDecryptsThemBack() throws Exception {
		// The proxy context answers the DESede key for the attribute "wckeyconfig" and null for
		// every other call.
		final Key des = KeyGenerator.getInstance("DESede").generateKey();
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class },
				(o, m, a) -> m.getName().equals("getAttribute") && "wckeyconfig".equals(a[0]) ? des : null);
		final String[] keys = new String[3];
		// Anonymous subclass whose instance initializer runs the calls at construction time. The
		// abstract methods are stubbed because no request is executed.
		new BaseAction() {
			{
				initialize(context, null, null, null);
				// Encrypts the same value twice; the two results must differ.
				keys[0] = getKeyAsString(null, "secret");
				keys[1] = getKeyAsString(null, "secret");
				// tegKey turns the second encrypted value back into "secret".
				keys[2] = tegKey(null, keys[1]);
			}
			protected BaseMediator createMediator(HttpServletRequest request) { return null; }
			protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) { return true; }
			protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object outputStream, String errorString) { }
			protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) { }
		};
		assertFalse(keys[0], keys[0].equals(keys[1]));
		assertEquals("secret", keys[2]);
	}

	/** An absolute URL is internal when its host is this server, not when only a request header names its host. */
	@Test
	public void aHostNamedInAForwardedHostHeaderStaysExternal() throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRequestURL") ? new StringBuffer("http://localhost:8080/navigator/jaxrs/logon")
						: method.getName().equals("getHeader") && "X-Forwarded-Host".equals(args[0]) ? "www.example.com" : null);
		// A URL on the request URL's own host and port passes without an exception.
		InputValidationUtil.validateInternalURL(request, "http://localhost:8080/navigator/ping.jsp");
		try {
			// A host named only in X-Forwarded-Host must be rejected with
			// IllegalArgumentException.
			InputValidationUtil.validateInternalURL(request, "http://www.example.com/navigator/ping.jsp");
			fail("www.example.com was taken for this server");
		} catch (IllegalArgumentException e) {
			assertEquals("Cannot connect to an external host", e.getMessage());
		}
	}
}
