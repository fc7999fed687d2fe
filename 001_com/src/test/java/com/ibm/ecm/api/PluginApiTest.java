/*
 * Drives the plug-in API end to end through HTTP calls to the web app. One administrator client
 * logs on once, installs the test plug-in before any test and uninstalls it after all of them.
 * Each test then posts plug-in actions or plain web-app requests and checks the JSON answer. The
 * service helper prefixes the desktop, plug-in and action pairs, so tests pass only their own
 * parameters. Work the web app finishes after it answers, such as events and audit records, is
 * polled with await. The three audit tests turn auditing on through system properties and
 * AuditLogger.initialize, and turn it off again in finally.
 */
package com.ibm.ecm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.serviceability.AuditLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plug-in API as a plug-in (ApiTestPlugin, loaded from the test class folder) uses it in the web app. */
public class PluginApiTest {
	/**
	 * Shared by every test. Its session holds the logon made in install, so every call through it
	 * runs as that user.
	 */
	static WebApp.Client admin;
	/**
	 * Kept so that theWebAppTakesWhatThePluginDeclares can read what the install answered without
	 * installing a second time.
	 */
	static WebApp.Reply load;

	@BeforeClass
	public static void install() throws Exception {
		admin = WebApp.client();
		// The logon comes before the install, because the plug-in is installed through this
		// client's session.
		admin.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		load = ApiTestPlugin.install(admin);
	}

	@AfterClass
	public static void uninstall() throws Exception {
		// Uses the same logged-on client that installed the plug-in.
		ApiTestPlugin.uninstall(admin);
	}

	/** A call of a service of the plug-in, the answer as JSON. */
	static JSONObject service(String id, String... params) throws Exception {
		// Six slots hold the three fixed name/value pairs. For example, service("apiEcho", "text",
		// "x") posts eight strings: desktop, default, plugin, ApiTestPlugin, action, apiEcho,
		// text, x. Parameters alternate name and value, so params is expected to have an even
		// length.
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] { "desktop", "default", "plugin", "ApiTestPlugin", "action", id }, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		return admin.post("plugin", all).json();
	}

	/** Waits up to 5 s for what the web app does once it has answered a call: the event and the audit record of the action. */
	static void await(Callable<Boolean> done) throws Exception {
		// 100 rounds of 50 ms give the 5 s limit. done is checked before each sleep, so a
		// condition that is already true returns at once. When time runs out this returns quietly,
		// and the caller's next assertion is what fails. An exception thrown by done propagates.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(50);
	}

	@Test
	public void theWebAppTakesWhatThePluginDeclares() throws Exception {
		JSONObject plugin = load.json();
		// The whole install answer is the assertion message, so a failure shows everything the web
		// app loaded.
		assertEquals(load.body, "ApiTestPlugin", plugin.get("id"));
		// These checks look for a substring of each serialized list, so the order of entries and
		// any other fields do not matter.
		assertTrue(load.body, String.valueOf(plugin.get("actions")).contains("\"id\":\"ApiTestAction\""));
		assertTrue(load.body, String.valueOf(plugin.get("features")).contains("\"id\":\"ApiTestFeature\""));
		assertTrue(load.body, String.valueOf(plugin.get("repositoryTypes")).contains("\"id\":\"apitest\""));
		// This is exact string equality, so it holds only while this plug-in is the only one
		// listed and the serialized key order stays the same.
		assertEquals("[{\"name\":\"API test plug-in\",\"id\":\"ApiTestPlugin\",\"version\":\"1.0\"}]",
				String.valueOf(admin.get("pluginsInfo", "desktop", "default").json().get("plugins")));
		assertEquals("ApiTestPlugin", admin.get("Ping").json().get("filteredBy"));
	}

	@Test
	public void usesTheRepositoryConnectionsOfTheSession() throws Exception {
		assertEquals("OS1", service("apiRepository", "repositoryId", "p8repo").get("objectStore"));
		assertEquals("p8admin", service("apiEcho", "repositoryId", "p8repo").get("user"));
		// Without a repositoryId the echo has no repository user, so the key is absent and get
		// returns null.
		assertEquals(null, service("apiEcho").get("user"));
		// The JSON parser yields whole numbers as Long, so the expected value must be 5L. An int 5
		// would box to Integer and fail equals.
		assertEquals(5L, service("apiCallApi").get("sum"));
	}

	@Test
	public void deliversEventsToThePluginsHandlers() throws Exception {
		// ROTATED is static and outlives single calls, so it is emptied first to keep earlier
		// rotations out of the assertion.
		ApiTestPlugin.ROTATED.clear();
		admin.post("admin/rotateDataKey", "application", "navigator", "desktop", "default", "forceRotate", "true", "keyId", "aspera");
		// Checked right after the answer without await, so the rotation event is expected to be
		// delivered before the request returns.
		assertEquals("[aspera]", ApiTestPlugin.ROTATED.toString());
		// The last element is the docid. It is "/" for the add and is replaced by the new id for
		// the check-in.
		String[] item = { "repositoryId", "p8repo", "template_name", "Document", "parm_content_source_type", "Item", "criterias",
				"[{\"name\":\"DocumentTitle\",\"value\":\"api03\"}]", "docid", "/" };
		// The new document's id is read from the first row of the add answer.
		String id = (String) ((JSONObject) ((JSONArray) admin.post("p8/addItem", item).json().get("rows")).get(0)).get("id");
		// The document is locked first so that the check-in has a checkout to end.
		admin.post("p8/lock", "repositoryId", "p8repo", "docid", id, "template_name", "Document");
		item[item.length - 1] = id;
		admin.post("p8/checkIn", item);
		// The check-in event arrives after the web app has answered, so it is polled for.
		// CHECKED_IN is not cleared, so the assertion expects exactly one check-in over the whole
		// run.
		await(() -> !ApiTestPlugin.CHECKED_IN.isEmpty());
		assertEquals("[p8repo " + id + "]", ApiTestPlugin.CHECKED_IN.toString());
	}

	@Test
	public void readsAndWritesTheConfiguration() throws Exception {
		JSONObject json = service("apiConfig", "text", "api04");
		assertEquals("api04", json.get("configuration"));
		assertEquals("Default desktop", json.get("desktop"));
		// Reading the stored PluginConfig through the admin configuration action shows the value
		// was saved, not just echoed back.
		JSONObject config = (JSONObject) admin.get("admin/configuration", "application", "navigator", "desktop", "default", "action", "get",
				"configuration", "PluginConfig", "id", "ApiTestPlugin").json().get("configuration");
		assertEquals("api04", config.get("configuration"));
		// The user's setting is loaded back when the desktop's repository is not connected
		WebApp.Client user = WebApp.client();
		// A second client gets its own session, so logging off its repository leaves admin's
		// connection untouched.
		user.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		user.post("p8/logoff", "desktop", "default", "repositoryId", "p8repo");
		// Posted directly rather than through service, because service always uses the admin
		// client.
		assertEquals("api04u", user.post("plugin", "desktop", "default", "plugin", "ApiTestPlugin", "action", "apiConfig", "text", "api04u").json().get("userConfiguration"));
	}

	@Test
	public void buildsAResultSet() throws Exception {
		JSONObject json = service("apiResults");
		// The columns answer nests its cells as a list of rows of cells. This reads the field of
		// the first cell in the first row.
		assertEquals("name", ((JSONObject) ((JSONArray) ((JSONArray) ((JSONObject) json.get("columns")).get("cells")).get(0)).get(0)).get("field"));
		assertEquals("doc1", ((JSONObject) ((JSONArray) json.get("rows")).get(0)).get("id"));
		assertEquals("1 result", ((JSONObject) ((JSONArray) json.get("messages")).get(0)).get("text"));
	}

	@Test
	public void reportsThePluginHealth() throws Exception {
		String status = String.valueOf(service("apiHealth").get("status"));
		// A substring check, so other health entries and their order may vary.
		assertTrue(status, status.contains("{\"config\":\"PLUGIN\",\"status\":\"UP\"}"));
	}

	@Test
	public void writesTheAuditRecordOfAnAction() throws Exception {
		// A fresh temporary folder per test keeps audit files from other tests out of the count.
		File folder = Files.createTempDirectory("audit").toFile();
		System.setProperty("audit.enabled", "true");
		System.setProperty("audit.folderpath", folder.getPath());
		// what the application start does with the audit settings
		AuditLogger.initialize();
		StringBuilder record = new StringBuilder();
		try {
			// more records than the handler keeps files: with the default size limit all of them stay
			for (int i = 0; i < 6; i++)
				WebApp.client().get("getDesktop", "desktop", "default");
			// Polls until the files hold at least six getDesktop records, then leaves the last
			// reading in record.
			await(() -> {
				// Every poll reads all files again from the start, so the builder is emptied to
				// avoid counting records twice.
				record.setLength(0);
				for (File file : folder.listFiles())
					record.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				// split with limit -1 keeps trailing empty pieces, so the piece count is the
				// number of matches plus one. Six records give seven pieces, which is more than 6.
				return record.toString().split("\"requestPath\":\"/getDesktop\"", -1).length > 6;
			});
		} finally {
			// Runs even when a call fails, so later tests run with auditing off and without these
			// properties.
			AuditLogger.enableAudit = false;
			System.clearProperty("audit.enabled");
			System.clearProperty("audit.folderpath");
		}
		// Exactly seven pieces means exactly six getDesktop records: none lost to file rotation
		// and none written twice.
		assertTrue(record.toString(), record.toString().split("\"requestPath\":\"/getDesktop\"", -1).length == 7 && record.indexOf("\"outcome\":\"success\"") >= 0);
	}

	@Test
	public void readsTheAnnotationsTheViewerSendsInChunks() throws Exception {
		String xml = "<FnAnnotations><FnAnno STATE=\"add\"><PropDesc F_ANNOTATEDID=\"{ab-1}\" F_ID=\"{ab-1}\"/></FnAnno></FnAnnotations>";
		// FnAnnoSize carries the whole length and FnNumOfFields the chunk count. The XML is cut
		// after 30 characters into FnAnnoData01 and FnAnnoData02, so the action must rejoin both
		// chunks before it can parse.
		JSONObject json = service("apiAnnotations", "FnAnnoSize", String.valueOf(xml.length()), "FnNumOfFields", "2", "FnAnnoData01",
				xml.substring(0, 30), "FnAnnoData02", xml.substring(30));
		assertEquals("add", json.get("operation"));
		// The expected id is the upper-case form of the lower-case id in the XML.
		assertEquals("{AB-1}", json.get("annotId"));
	}

	/** The viewer saves P8 annotations of a document and reads them back through icn: URLs in the user's session. */
	@Test
	public void savesAndReadsP8AnnotationsThroughIcn() throws Exception {
		String added = admin.upload("p8/addItem", "icn.txt", "icn".getBytes("UTF-8"), "repositoryId", "p8repo", "parm_content_source_type", "Document",
				"template_name", "Document", "docid", "", "parm_part_filename", "icn.txt", "criterias", "[{\"name\":\"DocumentTitle\",\"value\":\"icn\"}]").body;
		// The upload answer is HTML-escaped, so the pattern matches the escaped quotes and the
		// escaped colon. The lazy group stops at the first closing quote of the first id.
		Matcher id = Pattern.compile("&quot;id&quot;&#x3a;&quot;(.*?)&quot;").matcher(added);
		assertTrue(added, id.find());
		// The id is unescaped to its plain form, then URL-encoded because it goes into a query
		// string.
		String query = "?repositoryId=p8repo&docid=" + URLEncoder.encode(StringEscapeUtils.unescapeHtml4(id.group(1)), "UTF-8");
		JSONObject saved = service("apiIcn", "url", "icn://p8repo/saveAnnotations" + query, "body", "<FnAnnotations><FnAnno STATE=\"add\">"
				+ "<PropDesc F_ID=\"1\" F_CLASSNAME=\"Text\" F_PAGENUMBER=\"1\" F_TEXT=\"Note one\"/></FnAnno></FnAnnotations>");
		// A status of 200 alone is not enough: the body must also begin with the RESPONSE header
		// and a first numbered entry.
		assertTrue(saved.toString(), "200".equals(String.valueOf(saved.get("status"))) && ((String) saved.get("body")).startsWith("RESPONSE\n1={"));
		// The same query reads back what was just saved, in the same session.
		JSONObject read = service("apiIcn", "url", "icn://p8repo/getAnnotations" + query);
		assertTrue(read.toString(), "200".equals(String.valueOf(read.get("status"))) && ((String) read.get("body")).contains("F_TEXT=\"Note one\""));
	}

	/** A CM save through icn: answers as the save over HTTP does. */
	@Test
	public void savesCMAnnotationsThroughIcn() throws Exception {
		// The CM repository needs its own logon before items can be added to it.
		admin.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		String added = admin.upload("cm/addItem", "icn.txt", "icn".getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo", "template_name",
				"Invoice", "parm_content_source_type", "Document", "mimetype", "text/plain", "parm_part_filename", "icn.txt", "criterias",
				"[{\"name\":\"ICM$NAME\",\"value\":\"icn.txt\"}]", "childComponentValues", "[]").body;
		Matcher id = Pattern.compile("&quot;id&quot;&#x3a;&quot;(.*?)&quot;").matcher(added);
		assertTrue(added, id.find());
		// numdata=0 with an empty body saves no annotation data. Only the answer of the save is
		// compared.
		JSONObject saved = service("apiIcn", "url", "icn://cmrepo/saveAnnotations?repositoryId=cmrepo&numdata=0&originalDocURL=%2Fcm%2F&docid="
				+ URLEncoder.encode(StringEscapeUtils.unescapeHtml4(id.group(1)), "UTF-8"), "body", "");
		// Long again, as the JSON parser returns whole numbers.
		assertEquals(saved.toString(), 200L, saved.get("status"));
		assertEquals("OK\n", saved.get("body"));
	}

	@Test
	public void takesAnUploadedFile() throws Exception {
		// Uploads straight to the plug-in endpoint, so the action receives a multipart request
		// with the file.
		JSONObject json = admin.upload("plugin", "api08.txt", "api08 content".getBytes("UTF-8"), "desktop", "default", "plugin", "ApiTestPlugin",
				"action", "apiUpload").json();
		assertEquals("api08.txt", json.get("fileName"));
		assertEquals("api08 content", json.get("content"));
	}

	/** A CM save through icn: on a document the user has checked out answers as the save over HTTP does. */
	@Test
	public void savesCMAnnotationsOfACheckedOutDocumentThroughIcn() throws Exception {
		admin.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		String added = admin.upload("cm/addItem", "icn.txt", "icn".getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo", "template_name",
				"Invoice", "parm_content_source_type", "Document", "mimetype", "text/plain", "parm_part_filename", "icn.txt", "criterias",
				"[{\"name\":\"ICM$NAME\",\"value\":\"icn.txt\"}]", "childComponentValues", "[]").body;
		Matcher id = Pattern.compile("&quot;id&quot;&#x3a;&quot;(.*?)&quot;").matcher(added);
		assertTrue(added, id.find());
		String docId = StringEscapeUtils.unescapeHtml4(id.group(1));
		// Checks the document out first, so the save runs on a document held by this user.
		admin.post("cm/lock", "desktop", "default", "repositoryId", "cmrepo", "docid", docId, "template_name", "Invoice");
		JSONObject saved = service("apiIcn", "url", "icn://cmrepo/saveAnnotations?repositoryId=cmrepo&numdata=0&originalDocURL=%2Fcm%2F&docid="
				+ URLEncoder.encode(docId, "UTF-8"), "body", "");
		assertEquals(saved.toString(), 200L, saved.get("status"));
		assertEquals("OK\n", saved.get("body"));
	}

	@Test
	public void auditsIntoAFolderWhoseParentIsNew() throws Exception {
		// Neither "new" nor "audit" exists under the fresh temporary folder, so initialize has to
		// create the whole chain of folders.
		File folder = new File(Files.createTempDirectory("audit").toFile(), "new/audit");
		System.setProperty("audit.enabled", "true");
		System.setProperty("audit.folderpath", folder.getPath());
		try {
			AuditLogger.initialize();
			// Both checks are needed: auditing must stay enabled and the folder must now exist.
			assertTrue(folder.getPath(), AuditLogger.enableAudit && folder.isDirectory());
		} finally {
			AuditLogger.enableAudit = false;
			System.clearProperty("audit.enabled");
			System.clearProperty("audit.folderpath");
		}
	}

	/** Plug-in calls are audited with a capitalised Password parameter masked, also when json_post is a list of strings. */
	@Test
	public void auditsPluginCallsWithTheirPasswordsMasked() throws Exception {
		File folder = Files.createTempDirectory("audit").toFile();
		System.setProperty("audit.enabled", "true");
		System.setProperty("audit.folderpath", folder.getPath());
		AuditLogger.initialize();
		StringBuilder record = new StringBuilder();
		JSONObject json;
		try {
			// json_post is a JSON array of plain strings rather than of objects, and the echo must
			// still answer normally.
			json = service("apiEcho", "text", "api06list", "json_post", "[\"password\",\"pwd\"]");
			// The secret is sent under a parameter whose name ends in a capitalised Password. It
			// must not appear in any audit file.
			service("apiEcho", "text", "api06masked", "ldapPassword", "api06secret");
			await(() -> {
				record.setLength(0);
				for (File file : folder.listFiles())
					record.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				// Waits until both calls are recorded, found by their unmasked text values, before
				// the files are searched for the secret.
				return record.indexOf("api06list") >= 0 && record.indexOf("api06masked") >= 0;
			});
		} finally {
			AuditLogger.enableAudit = false;
			System.clearProperty("audit.enabled");
			System.clearProperty("audit.folderpath");
		}
		assertEquals("api06list", json.get("text"));
		// The secret must be absent from every audit file read in the last poll.
		assertTrue(record.toString(), record.indexOf("api06secret") < 0);
	}
}
