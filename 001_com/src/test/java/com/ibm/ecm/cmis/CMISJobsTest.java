/*
 * Drives the web app's CMIS actions end to end against an in-memory OpenCMIS repository that a
 * Jetty server publishes over AtomPub for the whole class. One shared client logs on once in the
 * class setup and builds a fixed tree of a folder, a subfolder and a versionable item, whose ids
 * later tests read. Tests that change content add their own items under folder 100, so the fixed
 * tree keeps the shape the folder-listing tests count on. Every request goes through call or
 * upload, which add the desktop and repository parameters, and the helpers below pick rows, ids,
 * attributes and message texts out of the JSON answers.
 */
package com.ibm.ecm.cmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.mediator.cmis.CMISClassesMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CMIS actions against an in-memory CMIS server (AtomPub) served at the address of repository cmisrepo; and their error paths.
 * Saving a search is left out.
 */
public class CMISJobsTest {
	/**
	 * Started in startServerAndLogOn and stopped in stopServer, so it serves every test of the
	 * class.
	 */
	static Server server;
	/**
	 * Logged on to cmisrepo as admin in the setup; call and upload send through it, so every
	 * helper depends on that logon having run first.
	 */
	static WebApp.Client cmis;
	/** folder F (in the root) holding folder Sub and item D */
	static String folderId, subId, docId;

	/**
	 * Runs once before any test; the ids it stores are read by several tests, so a failure here
	 * fails them all.
	 */
	@BeforeClass
	public static void startServerAndLogOn() throws Exception {
		InMemoryServiceFactoryImpl factory = new InMemoryServiceFactoryImpl();
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("InMemoryServer.RepositoryId", "A1");
		// The repository's types come from this type system, including VersionableType, which the
		// tests use for items.
		settings.put("InMemoryServer.TypesCreatorClass", "org.apache.chemistry.opencmis.inmemory.types.DefaultTypeSystemCreator");
		factory.init(settings);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/cmis");
		// The AtomPub servlet finds its services factory through this context attribute, so it has
		// to be set before the server starts.
		context.setAttribute("org.apache.chemistry.opencmis.servicesfactory", factory);
		// With the context path /cmis, the service answers under /cmis/resources/Service on the
		// port set below.
		ServletHolder atomPub = context.addServlet(CmisAtomPubServlet.class, "/resources/Service/*");
		atomPub.setInitParameter("cmisVersion", "1.1");
		// The caller's user and password come from HTTP basic authentication; the tests log on
		// through it as admin, u1 and other.
		atomPub.setInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
		server = new Server(8081);
		server.setHandler(context);
		server.start();
		cmis = WebApp.client();
		// The logon has to come before the adds below, because add sends its request through this
		// client.
		cmis.post("cmis/logon", "desktop", "default", "repositoryId", "cmisrepo", "userid", "admin", "password", "admin");
		// Sub and D need F's id as their parent, so F is created first.
		folderId = id(add("Folder", "cmis:folder", "100", "F"));
		subId = id(add("Folder", "cmis:folder", folderId, "Sub"));
		docId = id(add("Item", "VersionableType", folderId, "D"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Adds a Folder or Item of the type and name to the folder through cmis/addItem; the answer. */
	static JSONObject add(String kind, String type, String parent, String name) throws Exception {
		// The name goes into the JSON text as it is, so it must hold no quote or backslash; e.g.
		// name F gives [{"name":"cmis:name","value":"F"}].
		String criterias = "[{\"name\":\"cmis:name\",\"value\":\"" + name + "\"}]";
		// A Folder sends the criteria wrapped as [{"criterias":[...]}] in json_post, an Item sends
		// them bare in criterias; both are POSTs, and docid names the parent folder.
		return call(true, "cmis/addItem", "parm_content_source_type", kind, "template_name", type, "docid", parent,
				kind.equals("Folder") ? "json_post" : "criterias", kind.equals("Folder") ? "[{\"criterias\":" + criterias + "}]" : criterias);
	}

	/** Adds a cmis:document of the name and content to the root through cmis/addItem (upload); the answer. */
	static JSONObject upload(String name, String content) throws Exception {
		// A multipart upload of the UTF-8 bytes, filed in folder 100 as cmis:document; the desktop
		// and repository parameters are written out here because this path does not go through
		// call.
		String body = cmis.upload("cmis/addItem", name, content.getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmisrepo",
				"parm_content_source_type", "Document", "template_name", "cmis:document", "docid", "100", "parm_part_filename", name,
				"criterias", "[{\"name\":\"cmis:name\",\"value\":\"" + name + "\"}]").body;
		// The reply wraps the JSON in an HTML textarea after a {}&& prefix; the regex strips the
		// prefix with the opening tags and everything from the closing tag on, and unescapeHtml
		// turns entities such as &quot; back into characters before parsing.
		return JSONObject.parse(StringEscapeUtils.unescapeHtml(body.replaceAll("^\\{\\}&&<html><body><textarea>|</textarea>.*$", "")));
	}

	/** Calls the CMIS action for cmisrepo with the parameters given; the answer as JSON. */
	static JSONObject call(boolean post, String path, String... params) throws Exception {
		// The four fixed values come first, then the caller's name, value pairs; e.g. two params
		// give an array of six.
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] { "desktop", "default", "repositoryId", "cmisrepo" }, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		// GET or POST depends on the flag; either way the body is parsed as JSON, so a reply that
		// is not JSON fails here.
		return (post ? cmis.post(path, all) : cmis.get(path, all)).json();
	}

	static JSONObject row(JSONObject answer, int i) {
		// Throws when the answer has no rows array or fewer than i + 1 rows.
		return (JSONObject) ((JSONArray) answer.get("rows")).get(i);
	}

	static String id(JSONObject answer) {
		// The id of the first row; id(add(...)) is how the tests learn the id of an object they
		// create.
		return (String) row(answer, 0).get("id");
	}

	/** The value of the attribute of the first row of the answer. */
	static Object attribute(JSONObject answer, String name) {
		// Each attribute maps to an array whose first element is the value; e.g. cmis:name of D
		// gives "D".
		return ((JSONArray) ((JSONObject) row(answer, 0).get("attributes")).get(name)).get(0);
	}

	/** The private working copy of the document checked out by the answer. */
	static String pwc(JSONObject answer) {
		// After cmis/lock, this attribute holds the id that unlock and checkIn take as docid
		// instead of the document's own id.
		return (String) attribute(answer, "cmis:versionSeriesCheckedOutId");
	}

	/**
	 * Each name is followed by a comma, e.g. "Sub,D,"; the trailing comma lets "D13," match the
	 * old version without also matching "D13 v2,".
	 */
	static String names(JSONObject answer) {
		StringBuilder s = new StringBuilder();
		for (Object row : (JSONArray) answer.get("rows"))
			s.append(((JSONObject) row).get("name")).append(',');
		return s.toString();
	}

	/** The texts of the category (errors, messages, warnings) of the answer. */
	static String texts(JSONObject answer, String category) {
		StringBuilder s = new StringBuilder();
		JSONArray list = (JSONArray) answer.get(category);
		// A missing category gives an empty string rather than an error, and each text ends with
		// |, e.g. "The check-out was canceled.|".
		for (int i = 0; list != null && i < list.size(); i++)
			s.append(((JSONObject) list.get(i)).get("text")).append('|');
		return s.toString();
	}

	static void assertHas(Object text, String part) {
		// The whole text doubles as the failure message, so a failed check shows what came back;
		// null turns into "null".
		assertTrue(String.valueOf(text), String.valueOf(text).contains(part));
	}

	@Test
	public void logsOnAndOff() throws Exception {
		// A client of its own, so this logoff leaves the shared client's connection open for the
		// other tests.
		WebApp.Client user = WebApp.client();
		JSONObject logon = user.post("cmis/logon", "desktop", "default", "repositoryId", "cmisrepo", "userid", "u1", "password", "p").json();
		assertEquals("u1", logon.get("userID"));
		assertEquals("1.1", logon.get("cmisVersionSupported"));
		assertHas(texts(user.post("cmis/logoff", "desktop", "default", "repositoryId", "cmisrepo").json(), "messages"), "You are logged off cmisrepo.");
		// After the logoff the session's CMIS connection is gone, which getPrivileges reports as
		// expired.
		assertHas(texts(user.get("cmis/getPrivileges", "desktop", "default", "repositoryId", "cmisrepo").json(), "errors"), "expired");
	}

	@Test
	public void givesThePrivileges() throws Exception {
		// Reads priv_addDoc of the first server listed for the logged-on admin.
		assertEquals(Boolean.TRUE, ((JSONObject) ((JSONArray) call(false, "cmis/getPrivileges").get("servers")).get(0)).get("priv_addDoc"));
	}

	@Test
	public void opensAFolderFoldersFirst() throws Exception {
		JSONObject answer = call(false, "cmis/openFolder", "docid", folderId);
		// Sub is a folder and D is not, so Sub comes first.
		assertEquals("Sub,D,", names(answer));
		assertEquals(folderId, answer.get("docid"));
	}

	@Test
	public void opensAFolderPageByPage() throws Exception {
		// With pageSize 1 the first page holds only Sub plus continuationData; continueQuery with
		// skip 1 then gives D on the next page.
		JSONObject first = call(false, "cmis/openFolder", "docid", folderId, "pageSize", "1");
		assertEquals("Sub,", names(first));
		assertEquals("D,", names(call(true, "cmis/continueQuery", "continuationData", (String) first.get("continuationData"), "skip", "1", "pageSize", "1")));
	}

	@Test
	public void searches() throws Exception {
		// No other test adds an object named exactly D, so the query matches the fixture item
		// alone.
		JSONObject answer = call(true, "cmis/search", "json_post", "{\"query\":\"SELECT * FROM cmis:document WHERE cmis:name = 'D'\"}");
		assertEquals("D,", names(answer));
		assertEquals(docId, id(answer));
	}

	@Test
	public void listsAndOpensSavedSearches() throws Exception {
		// A saved search is an uploaded document whose content is the search JSON;
		// getSearchTemplates lists it by name and openSearchTemplate returns its query.
		String id = id(upload("S5_cmisSearchTemplate", "{\"name\":\"S5\",\"query\":\"SELECT * FROM cmis:folder\"}"));
		assertHas(names(call(false, "cmis/getSearchTemplates")), "S5_cmisSearchTemplate,");
		assertHas(call(false, "cmis/openSearchTemplate", "template_name", id), "SELECT * FROM cmis:folder");
	}

	@Test
	public void discoversTypesAndProperties() throws Exception {
		assertHas(((JSONObject) call(false, "cmis/getContentClasses").get("datastore")).get("items"), "\"template_name\":\"VersionableType\"");
		assertHas(call(false, "cmis/openContentClass", "template_name", "VersionableType").get("criterias"), "\"name\":\"VersionedStringProp\"");
		// The value x given in json_post comes back as a cmis:name criterion that is not fixed.
		assertHas(call(true, "cmis/getDependentAttributeInfo", "template_name", "cmis:document", "json_post", "{\"cmis:name\":\"x\"}").get("criterias"),
				"\"name\":\"cmis:name\",\"fixedValue\":false,\"value\":\"x\"");
		assertHas(call(false, "cmis/getPropertyDescs", "objectType", "document", "operator", "all").get("objectTypes"), "{\"label\":\"Name\",\"value\":\"cmis:name\"}");
	}

	@Test
	public void readsBackTheTypesItFinds() throws Exception {
		// A round trip: the classes the server lists are fed into CMISClassesMediator and written
		// out again, and the items have to come back equal.
		JSONObject datastore = (JSONObject) call(false, "cmis/getContentClasses").get("datastore");
		JSONObject found = new JSONObject();
		found.put("repositoryId", "cmisrepo");
		found.put("templates", datastore.get("items"));
		CMISClassesMediator mediator = new CMISClassesMediator(null, null, Locale.ENGLISH);
		mediator.fromJSONObject(found);
		mediator.setMaxClasses(Integer.MAX_VALUE);
		assertEquals(datastore.get("items"), ((JSONObject) mediator.toJSONObject().get("datastore")).get("items"));
	}

	@Test
	public void opensAndRetrievesItems() throws Exception {
		// openItem answers with criteria carrying the values, while retrieveItems answers with
		// rows of attributes.
		assertHas(call(false, "cmis/openItem", "docid", docId, "template_name", "VersionableType").get("criterias"), "\"values\":\"D\",\"name\":\"cmis:name\"");
		assertEquals("D", attribute(call(false, "cmis/retrieveItems", "docid", docId, "template_name", "VersionableType"), "cmis:name"));
	}

	@Test
	public void addsFoldersItemsAndDocuments() throws Exception {
		assertEquals("cmis:folder", attribute(add("Folder", "cmis:folder", "100", "F9"), "cmis:baseTypeId"));
		// A new versionable item starts at version label 1.0.
		assertEquals("1.0", attribute(add("Item", "VersionableType", "100", "D9"), "cmis:versionLabel"));
		JSONObject document = upload("doc9.txt", "content 9");
		// "content 9" is 9 bytes in UTF-8, so the stream length is 9; String.valueOf compares it
		// whatever number class the parser gives.
		assertEquals("9", String.valueOf(attribute(document, "cmis:contentStreamLength")));
		assertEquals("content 9", cmis.get("cmis/getDocument", "desktop", "default", "repositoryId", "cmisrepo", "docid", id(document)).body);
	}

	@Test
	public void editsProperties() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D10"));
		// criterias is sent empty; the new name goes in json_post, wrapped the same way add wraps
		// folder criteria.
		call(true, "cmis/editAttributes", "docid", id, "template_name", "VersionableType", "criterias", "",
				"json_post", "[{\"criterias\":[{\"name\":\"cmis:name\",\"value\":\"D10 renamed\"}]}]");
		assertEquals("D10 renamed", attribute(call(false, "cmis/retrieveItems", "docid", id, "template_name", "VersionableType"), "cmis:name"));
	}

	@Test
	public void deletesItems() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D11"));
		assertHas(texts(call(true, "cmis/deleteItem", "docid", id), "messages"), "The items were deleted.");
		// Once deleted, the item can no longer be retrieved, so the reply holds an error.
		assertHas(texts(call(false, "cmis/retrieveItems", "docid", id, "template_name", "VersionableType"), "errors"), "An error occurred.");
	}

	@Test
	public void checksOutCancelsAndChecksIn() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D12"));
		// lock checks the item out and answers with the item, whose attributes carry the
		// checked-out id used below.
		JSONObject out = call(true, "cmis/lock", "docid", id, "template_name", "VersionableType");
		assertEquals(Boolean.TRUE, attribute(out, "cmis:isVersionSeriesCheckedOut"));
		// Cancelling takes the checked-out id, not the document's id.
		assertEquals("The check-out was canceled.|", texts(call(true, "cmis/unlock", "docid", pwc(out), "template_name", "VersionableType"), "messages"));
		assertEquals(Boolean.FALSE, attribute(call(false, "cmis/retrieveItems", "docid", id, "template_name", "VersionableType"), "cmis:isVersionSeriesCheckedOut"));
		out = call(true, "cmis/lock", "docid", id, "template_name", "VersionableType");
		// A second user in a session of its own, so the check-out above belongs to someone else.
		WebApp.Client other = WebApp.client();
		other.post("cmis/logon", "desktop", "default", "repositoryId", "cmisrepo", "userid", "other", "password", "other");
		JSONObject refused = other.post("cmis/lock", "desktop", "default", "repositoryId", "cmisrepo", "docid", id, "template_name", "VersionableType").json();
		// Joining errors and messages requires the refusal to appear exactly once in total, in
		// either category.
		assertEquals("The item is locked by another user.|", texts(refused, "errors") + texts(refused, "messages"));
		JSONObject in = call(true, "cmis/checkIn", "docid", pwc(out), "template_name", "VersionableType", "criterias", "[{\"name\":\"cmis:name\",\"value\":\"D12 v2\"}]");
		// Checking in the checked-out copy raises 1.0 to 2.0 and applies the new name.
		assertEquals("2.0", attribute(in, "cmis:versionLabel"));
		assertEquals("D12 v2", attribute(in, "cmis:name"));
	}

	@Test
	public void listsTheVersionsOfADocument() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D13"));
		JSONObject out = call(true, "cmis/lock", "docid", id, "template_name", "VersionableType");
		call(true, "cmis/checkIn", "docid", pwc(out), "template_name", "VersionableType", "criterias", "[{\"name\":\"cmis:name\",\"value\":\"D13 v2\"}]");
		// requestedVersion all lists every version, so both the old name D13 and the checked-in
		// D13 v2 appear.
		String versions = names(call(false, "cmis/getDocumentVersions", "docid", id, "requestedVersion", "all"));
		assertHas(versions, "D13 v2,");
		assertHas(versions, "D13,");
	}

	@Test
	public void listsCheckedOutDocuments() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D14"));
		JSONObject out = call(true, "cmis/lock", "docid", id, "template_name", "VersionableType");
		// Other tests' items may also be listed, so only D14's presence is checked.
		assertHas(names(call(false, "cmis/getCheckedOutItems")), "D14,");
		call(true, "cmis/unlock", "docid", pwc(out), "template_name", "VersionableType");
		// After the cancel, D14 must no longer be among the checked-out items.
		assertTrue(!names(call(false, "cmis/getCheckedOutItems")).contains("D14,"));
	}

	@Test
	public void downloadsAndPackagesDocuments() throws Exception {
		String id = id(upload("doc15.txt", "content 15"));
		assertEquals("content 15", cmis.get("cmis/getDocument", "desktop", "default", "repositoryId", "cmisrepo", "docid", id).body);
		// Packaging answers with a cache id rather than the content itself.
		assertNotNull(call(false, "cmis/getContentItems", "docid", id, "template_name", "cmis:document").get("packagedContentCacheId"));
	}

	@Test
	public void filesUnfilesAndMovesItems() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D16"));
		// D16 is filed in folder 100 and now in Sub too; removing it from 100 leaves Sub as its
		// only parent.
		assertHas(texts(call(true, "cmis/addToFolder", "docid", id, "folderDocid", subId, "template_name", "VersionableType"), "messages"), "The item was added to the folder.");
		call(true, "cmis/removeFromFolder", "docid", id, "folderDocid", "100", "template_name", "VersionableType");
		assertEquals("Sub,", names(call(false, "cmis/getObjectParents", "docid", id)));
		// The move takes the current folder Sub and the new folder F, after which F is the only
		// parent.
		assertHas(texts(call(true, "cmis/moveToFolder", "docid", id, "folderDocid", subId, "newFolderDocid", folderId, "template_name", "VersionableType"),
				"messages"), "D16 was moved to F.");
		assertEquals("F,", names(call(false, "cmis/getObjectParents", "docid", id)));
	}

	@Test
	public void showsTheFoldersADocumentIsFiledIn() throws Exception {
		assertEquals(folderId, id(call(false, "cmis/getObjectParents", "docid", docId)));
	}

	@Test
	public void givesExportableProperties() throws Exception {
		assertHas(call(false, "cmis/getExportProperties", "classes", "cmis:document").get("properties"), "{\"displayName\":\"Name\",\"value\":\"{NAME}\"}");
	}

	@Test
	public void resolvesStepAttachments() throws Exception {
		// The attachment list names D by id and name; resolving it gives D's id as the first row.
		assertEquals(docId, id(call(true, "cmis/getStepAttachmentItems", "json_post", "[{\"attachment_id\":\"" + docId + "\",\"attachment_name\":\"D\"}]")));
	}

	@Test
	public void logonWithoutPasswordIsRefused() throws Exception {
		// The password parameter is left out altogether.
		assertHas(texts(WebApp.client().post("cmis/logon", "desktop", "default", "repositoryId", "cmisrepo", "userid", "u1").json(), "errors"),
				"The user ID or password is not valid for the server.");
	}

	@Test
	public void callWithoutCmisLogonFindsTheConnectionExpired() throws Exception {
		WebApp.Client user = WebApp.client();
		// The plain desktop logon makes no CMIS connection, so the openFolder below finds none.
		user.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		assertHas(texts(user.get("cmis/openFolder", "desktop", "default", "repositoryId", "cmisrepo", "docid", "100").json(), "errors"),
				"The connection to the repository has expired.");
	}

	@Test
	public void givesThePropertiesWithoutAnOperator() throws Exception {
		// Without an operator the properties are still listed.
		assertHas(call(false, "cmis/getPropertyDescs", "objectType", "document").get("objectTypes"), "\"value\":\"cmis:name\"");
	}

	@Test
	public void cancelsACheckOutGivingTheLatestVersion() throws Exception {
		String id = id(add("Item", "VersionableType", "100", "D20"));
		JSONObject out = call(true, "cmis/lock", "docid", id, "template_name", "VersionableType");
		call(true, "cmis/checkIn", "docid", pwc(out), "template_name", "VersionableType", "criterias", "[{\"name\":\"cmis:name\",\"value\":\"D20 v2\"}]");
		out = call(true, "cmis/lock", "docid", id, "template_name", "VersionableType");
		// Cancelling the second check-out answers with the latest version, 2.0 named D20 v2, not
		// the first one named D20.
		JSONObject cancelled = call(true, "cmis/unlock", "docid", pwc(out), "template_name", "VersionableType");
		assertEquals("D20 v2", row(cancelled, 0).get("name"));
		assertEquals("2.0", attribute(cancelled, "cmis:versionLabel"));
	}
}
