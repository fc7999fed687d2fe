/*
 * Exercises the OD actions of the web app over HTTP with one shared session, `od`, logged on once
 * in `logOnAndLoad` before any test runs. That setup also loads one statement under a fresh
 * account, so each test can find, read, annotate or print that document by `docId`. The helper
 * `call` prefixes every request with the desktop, repository and folder parameters. `rows`,
 * `attribute` and `texts` then pick values out of the JSON answer. Tests that change index values
 * or holds load their own documents through `add`, so no test depends on another's side effects.
 */
package com.ibm.ecm.od;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The OD actions against the archive stand-in (folder Statements over application group Statements); and their error paths. */
public class ODJobsTest {
	/**
	 * Shared session for every helper and most tests; it carries the cookies set by the logon in
	 * logOnAndLoad, so it is usable only after that method has run.
	 */
	static WebApp.Client od;
	/** a document of this class: account ACCOUNT, name Ann, content CONTENT */
	static String account = "A" + System.nanoTime(), docId;
	static final String CONTENT = "%PDF-1.4 statement";

	/**
	 * Runs once before all tests; the logon must come before add, because add uploads and searches
	 * through the same session.
	 */
	@BeforeClass
	public static void logOnAndLoad() throws Exception {
		od = WebApp.client();
		od.post("od/logon", "desktop", "default", "repositoryId", "odrepo", "userid", "oduser", "password", "any");
		// Every test that reads, exports, annotates or prints the shared document uses this id.
		docId = add(account, "PDF");
	}

	/** Loads a document of the account under the application through od/addItem and answers its id, found by a search. */
	static String add(String account, String application) throws Exception {
		// The account is spliced unescaped into the criteria JSON, so it must hold no quote; the
		// nanoTime-based values passed in never do.
		WebApp.Reply reply = od.upload("od/addItem", "statement.pdf", CONTENT.getBytes("UTF-8"), "desktop", "default", "repositoryId", "odrepo",
				"template_name", "Statements", "application_group", "Statements", "application", application, "criterias",
				"[{\"name\":\"Account\",\"dataType\":\"xs:string\",\"value\":\"" + account + "\"},{\"name\":\"Name\",\"dataType\":\"xs:string\",\"value\":\"Ann\"},"
						+ "{\"name\":\"Statement Type\",\"dataType\":\"xs:string\",\"value\":\"Checking\"}]");
		// The whole body is the failure message, so a refused load shows the server's reason.
		assertTrue(reply.body, reply.body.contains("The document was added."));
		// Searches the folder with an EQUAL criterion on the account just loaded; call adds the
		// desktop, repository and folder parameters in front.
		JSONArray rows = rows(call(true, "od/search", "json_post", "{\"name\":\"Statements\",\"andSearch\":true,\"searchCriteria\":[{\"name\":\"Account\","
				+ "\"dataType\":\"xs:string\",\"selectedOperator\":\"EQUAL\",\"values\":[\"" + account + "\"]}]}"));
		// Exactly one hit is expected; a second would mean the account was reused and the id below
		// could belong to another document.
		assertEquals(1, rows.size());
		return (String) ((JSONObject) rows.get(0)).get("id");
	}

	/** Calls the OD action for folder Statements of odrepo with the parameters given; the answer as JSON. */
	static JSONObject call(boolean post, String path, String... params) throws Exception {
		// Parameters are name, value pairs; for example, two params give an array of eight: the
		// six fixed entries first, then the two given.
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] { "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements" }, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		// The flag picks POST or GET; either reply is parsed as JSON, so this helper suits only
		// actions that answer JSON.
		return (post ? od.post(path, all) : od.get(path, all)).json();
	}

	/**
	 * Answers null when the answer has no rows key; callers that index the result then fail with a
	 * NullPointerException.
	 */
	static JSONArray rows(JSONObject answer) {
		return (JSONArray) answer.get("rows");
	}

	/** The value of the attribute of the first row of the answer. */
	static Object attribute(JSONObject answer, String name) {
		// Each attribute maps to an array of values and only the first is taken; attribute(answer,
		// "Name") reads rows[0].attributes.Name[0].
		return ((JSONArray) ((JSONObject) ((JSONObject) rows(answer).get(0)).get("attributes")).get(name)).get(0);
	}

	/** The texts of the category (errors, messages) of the answer. */
	static String texts(JSONObject answer, String category) {
		// Every text is followed by a bar: texts "a" and "b" give "a|b|". A missing category gives
		// "", which some tests compare against to show that no error or message came.
		StringBuilder s = new StringBuilder();
		JSONArray list = (JSONArray) answer.get(category);
		// The null test sits in the loop condition, so an answer without the category skips the
		// loop instead of throwing.
		for (int i = 0; list != null && i < list.size(); i++)
			s.append(((JSONObject) list.get(i)).get("text")).append('|');
		return s.toString();
	}

	static void assertHas(String text, String part) {
		// The full text is the failure message, so a mismatch shows what the server actually said.
		assertTrue(text, text.contains(part));
	}

	@Test
	public void theUserIdOfTheLogonKeepsNoQuoteAndNoKeyword() throws Exception {
		// A fresh client gets its own session, so these logons leave od's session alone.
		WebApp.Client user = WebApp.client();
		// The expected id holds the quote characters in an escaped form, not as they were sent.
		assertEquals("od& #34;7& #34;", user.post("od/logon", "desktop", "default", "repositoryId", "odrepo", "userid", "od\"7\"", "password", "a").json().get("userID"));
		// The expected id is od8: the keyword is removed again after one removal re-forms it from
		// the surrounding letters.
		assertEquals("od8", user.post("od/logon", "desktop", "default", "repositoryId", "odrepo", "userid", "od8scrscriptipt", "password", "a").json().get("userID"));
	}

	@Test
	public void logsOnChangesThePasswordAndLogsOff() throws Exception {
		// The steps must run in this order. Logon opens the session, the password change needs it,
		// and after the logoff a further call reports an expired connection.
		WebApp.Client user = WebApp.client();
		assertEquals("od1", user.post("od/logon", "desktop", "default", "repositoryId", "odrepo", "userid", "od1", "password", "a").json().get("userID"));
		assertHas(texts(user.post("od/changePassword", "desktop", "default", "repositoryId", "odrepo", "userid", "od1", "password", "a",
				"new_password", "b").json(), "messages"), "The password of od1 was changed.");
		assertHas(texts(user.post("od/logoff", "desktop", "default", "repositoryId", "odrepo").json(), "messages"), "You are logged off OD localhost.");
		assertHas(texts(user.get("od/retrieveCabinets", "desktop", "default", "repositoryId", "odrepo").json(), "errors"), "expired");
	}

	@Test
	public void givesTheProfileAndTheUserDetails() throws Exception {
		// canSearch is compared as the string "true", not a Boolean.
		assertEquals("true", call(false, "od/getProfile").get("canSearch"));
		assertEquals("oduser", call(false, "od/userDetails").get("user_username"));
	}

	@Test
	public void browsesCabinetsAndFindsFolders() throws Exception {
		// Only the first cabinet of the datastore's items is checked.
		assertEquals("Finance", ((JSONObject) ((JSONArray) ((JSONObject) call(false, "od/retrieveCabinets").get("datastore")).get("items")).get(0)).get("cabinet_name"));
		assertEquals("Statements", ((JSONObject) rows(call(false, "od/openCabinet", "cabinet_name", "Finance")).get(0)).get("id"));
		// The request goes through od.get directly because call would add template_name
		// Statements, while this action needs the pattern Stat% in that parameter.
		assertEquals("Statements", ((JSONObject) rows(od.get("od/findFolders", "desktop", "default", "repositoryId", "odrepo", "template_name", "Stat%").json()).get(0)).get("id"));
	}

	@Test
	public void opensTheFolderAndItsDependentCriteria() throws Exception {
		// Index 0 of the criteria is Account and index 4 is the one with two valid values.
		JSONArray criterias = (JSONArray) call(false, "od/openFolder").get("criterias");
		assertEquals("Account", ((JSONObject) criterias.get(0)).get("name"));
		assertEquals("[\"Checking\",\"Savings\"]", String.valueOf(((JSONObject) criterias.get(4)).get("validValues")));
		// The posted JSON gives a value of Name; the answer is expected to list Amount among the
		// dependent criteria.
		JSONObject dependent = call(true, "od/getDependentAttributeInfo", "json_post", "{\"Name\":\"Bob\"}");
		assertHas(String.valueOf(dependent.get("criterias")), "\"name\":\"Amount\"");
	}

	@Test
	public void searchesTheFolder() throws Exception {
		JSONObject answer = call(true, "od/search", "json_post", "{\"name\":\"Statements\",\"andSearch\":true,\"searchCriteria\":[{\"name\":\"Account\","
				+ "\"dataType\":\"xs:string\",\"selectedOperator\":\"EQUAL\",\"values\":[\"" + account + "\"]}]}");
		assertEquals(docId, ((JSONObject) rows(answer).get(0)).get("id"));
		assertEquals("Ann", attribute(answer, "Name"));
	}

	@Test
	public void listsAndOpensNamedQueries() throws Exception {
		// The query is saved first, so listing and retrieving do not rely on another test having
		// created it.
		call(true, "od/saveNamedQuery", "query_name", "Mine6", "query_public", "false", "saved_criterias", "[{\"name\":\"Account\",\"operator\":\"EQUAL\",\"values\":[\"6\"]}]");
		assertHas(String.valueOf(call(false, "od/listNamedQueries").get("query_names")), "\"Mine6\"");
		JSONObject query = call(false, "od/retrieveNamedQuery", "query_name", "Mine6");
		// The retrieved criterion holds a second, empty value besides the 6 that was saved.
		assertHas(String.valueOf(query.get("saved_criterias")), "\"values\":[\"6\",\"\"]");
	}

	@Test
	public void savesAndDeletesANamedQuery() throws Exception {
		// Save, delete and retrieve must run in this order; the last step proves the delete took
		// effect.
		assertHas(texts(call(true, "od/saveNamedQuery", "query_name", "Mine7", "query_public", "true", "saved_criterias",
				"[{\"name\":\"Name\",\"operator\":\"EQUAL\",\"values\":[\"Ann\"]}]"), "messages"), "The search Mine7 was saved.");
		assertHas(texts(call(true, "od/deleteNamedQuery", "query_name", "Mine7"), "messages"), "The search Mine7 was deleted.");
		assertHas(texts(call(false, "od/retrieveNamedQuery", "query_name", "Mine7"), "messages"), "The search Mine7 was not found.");
	}

	@Test
	public void recreatesHitsFromDocumentIds() throws Exception {
		// retrieveItems rebuilds the hit from the id alone, and its Account must be the account
		// the document was loaded under.
		assertEquals(account, attribute(call(false, "od/retrieveItems", "docid", docId), "Account"));
	}

	@Test
	public void retrievesAndExportsTheDocument() throws Exception {
		// The raw body is compared because getDocument and export answer content, not JSON, so
		// call cannot be used here.
		assertEquals(CONTENT, od.get("od/getDocument", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "docid", docId).body);
		assertEquals(CONTENT, od.get("od/export", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "docid", docId).body);
		// With alt_output JSON the same export answers a JSON message instead of the content.
		assertHas(texts(call(false, "od/export", "docid", docId, "alt_output", "JSON"), "messages"), "The properties were downloaded.");
	}

	@Test
	public void packagesDocumentsForDownload() throws Exception {
		JSONObject answer = call(false, "od/getContentItems", "docid", docId);
		assertNotNull(answer.toString(), answer.get("packagedContentCacheId"));
		// The count is read through Number because the parsed JSON number need not be an Integer.
		assertEquals(1L, ((Number) answer.get("part_count")).longValue());
	}

	@Test
	public void loadsADocumentIntoTheApplicationGroup() throws Exception {
		// The first application group is expected to list these four applications in this order.
		assertEquals("[\"PDF\",\"TEXT\",\"OTHER\",\"AFP\"]", String.valueOf(((JSONObject) ((JSONArray) call(false, "od/getAppGroups").get("appGrp")).get(0)).get("appList")));
		assertEquals(Boolean.TRUE, call(false, "od/getItemPermission").get("hasPermission"));
		// A new "B" account keeps add's single-hit check true beside the shared document.
		String id = add("B" + System.nanoTime(), "PDF");
		assertEquals(CONTENT, od.get("od/getDocument", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "docid", id).body);
	}

	@Test
	public void loadsADocumentSentWithoutAFile() throws Exception {
		// Posted through call, so no file part is sent and the criteria omit Statement Type; the
		// load is still expected to succeed.
		assertHas(texts(call(true, "od/addItem", "application_group", "Statements", "application", "PDF", "criterias", "[{\"name\":\"Account\",\"dataType\":"
				+ "\"xs:string\",\"value\":\"N" + System.nanoTime() + "\"},{\"name\":\"Name\",\"dataType\":\"xs:string\",\"value\":\"Ann\"}]"), "messages"), "The document was added.");
	}

	@Test
	public void updatesIndexValues() throws Exception {
		// A document of its own keeps the edit from changing the Name that searchesTheFolder
		// expects to be Ann.
		String id = add("C" + System.nanoTime(), "PDF");
		// The edited value is read back through retrieveItems instead of trusting the edit's
		// answer.
		call(true, "od/editAttributes", "docid", id, "json_post", "[{\"name\":\"Name\",\"value\":\"Bob\",\"operator\":\"EQUAL\"}]");
		assertEquals("Bob", attribute(call(false, "od/retrieveItems", "docid", id), "Name"));
	}

	@Test
	public void addsAndViewsNotes() throws Exception {
		assertHas(texts(call(true, "od/addAnnotation", "docid", docId, "text", "Checked by audit", "isPublic", "true"), "messages"), "The annotation was added.");
		JSONObject notes = call(false, "od/retrieveAnnotations", "docid", docId);
		assertHas(String.valueOf(notes.get("notes")), "Checked by audit");
	}

	@Test
	public void appliesAndReleasesHolds() throws Exception {
		// The hold goes on a document of its own, so the shared document is never left on hold.
		String id = add("D" + System.nanoTime(), "PDF");
		call(true, "od/createNewHold", "hold_name", "Hold14", "hold_desc", "for od14");
		// The new hold must be offered for the document before it is applied.
		assertHas(String.valueOf(call(false, "od/retrieveHolds", "docid", id).get("hold_names")), "\"hold_name\":\"Hold14\"");
		JSONObject applied = call(true, "od/applyHold", "docid", id, "hold_names", "Hold14");
		assertEquals(Boolean.TRUE, ((JSONObject) rows(applied).get(0)).get("hasHold"));
		assertHas(texts(applied, "messages"), "1 item was put on hold.");
		// Removing the hold clears hasHold in the answer, and the retrieveItems call below
		// confirms it on a fresh read.
		assertEquals(Boolean.FALSE, ((JSONObject) rows(call(true, "od/removeHold", "docid", id, "hold_names", "Hold14")).get(0)).get("hasHold"));
		assertEquals(Boolean.FALSE, ((JSONObject) rows(call(false, "od/retrieveItems", "docid", id)).get(0)).get("hasHold"));
	}

	@Test
	public void createsANamedHoldOnce() throws Exception {
		assertHas(texts(call(true, "od/createNewHold", "hold_name", "Hold15", "hold_desc", "for od15"), "messages"), "The hold Hold15 was created.");
		// The second create with the same name goes to errors, not messages.
		assertHas(texts(call(true, "od/createNewHold", "hold_name", "Hold15", "hold_desc", "again"), "errors"), "A hold Hold15 already exists (code 2,142)");
	}

	@Test
	public void listsServerPrintersAndPrints() throws Exception {
		assertHas(String.valueOf(call(false, "od/retrieveServerPrinters").get("printers")), "{\"printerType\":\"P\",\"printer\":\"Printer1\"}");
		// The expected message says "1 documents" for a single document sent with two copies.
		assertHas(texts(call(true, "od/serverPrint", "docid", docId, "printer", "Printer1", "printerType", "P", "printCopies", "2"), "messages"),
				"1 documents were sent to the printer Printer1.");
	}

	@Test
	public void buildsACoverPage() throws Exception {
		// Fetched with od.get because the cover page answers HTML, not JSON.
		WebApp.Reply reply = od.get("od/getCoverPage", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "docid", docId,
				"format", "html", "fileName", "statement");
		String page = reply.body;
		assertHas(page, "<title>Cover page</title>");
		assertHas(page, "<h2>statement</h2>");
		// String.valueOf turns a missing header into "null", so assertHas fails with a message
		// instead of throwing.
		assertHas(String.valueOf(reply.header("Content-Type")), "text/html");
		assertHas(String.valueOf(reply.header("Content-Disposition")), "SeparatorPage.html");
	}

	@Test
	public void findsUsersAndGroupsUpToTheMaximum() throws Exception {
		// The user search is matched with a different case than the user's name and finds one
		// entry within the limit of 10.
		assertEquals("[{\"displayName\":\"First Clerk\",\"name\":\"clerk1\",\"id\":\"clerk1\",\"shortName\":\"clerk1\"}]",
				String.valueOf(call(false, "od/findUsers", "searchString", "CLERK", "maxResult", "10").get("items")));
		// maxResult 1 caps the group search at a single entry.
		assertEquals("[{\"displayName\":\"Clerks\",\"name\":\"Clerks\",\"id\":\"Clerks\",\"shortName\":\"Clerks\"}]",
				String.valueOf(call(false, "od/findGroups", "searchString", "s", "maxResult", "1").get("items")));
		// Leaving out maxResult is expected to be refused with an error, not given a default.
		assertHas(texts(call(false, "od/findGroups", "searchString", "od"), "errors"), "The request parameter maxResult is missing.");
	}

	@Test
	public void givesTheViewerBootstrap() throws Exception {
		// The given document URL is expected back unchanged as getContentUrl.
		JSONObject bootstrap = (JSONObject) call(false, "od/getViewoneBootstrap", "docUrl", "/navigator/jaxrs/od/getDocument?docid=1").get("viewOneBootstrap");
		assertEquals("/navigator/jaxrs/od/getDocument?docid=1", bootstrap.get("getContentUrl"));
		assertEquals("carbon", ((JSONObject) bootstrap.get("viewOneParameters")).get("designPackage"));
	}

	@Test
	public void resolvesStepAttachments() throws Exception {
		// The second attachment id matches no document, so only the first comes back as a row,
		// with no failure for the other.
		JSONObject answer = od.post("od/getStepAttachmentItems", "desktop", "default", "repositoryId", "odrepo", "json_post",
				"[{\"attachment_id\":\"" + docId + "\",\"attachment_description\":\"Statements\"},{\"attachment_id\":\"5001-999999\",\"attachment_description\":\"Statements\"}]").json();
		assertEquals(1, rows(answer).size());
		assertEquals(docId, ((JSONObject) rows(answer).get(0)).get("id"));
	}

	/** The viewer's request is passed through to the archive; one it cannot answer gets nothing back. */
	@Test
	public void appletCallbackPassesTheViewerRequestThrough() throws Exception {
		// The relative path leaves the od action prefix, and the callback takes no desktop
		// parameters.
		assertEquals(CONTENT, od.get("../appletCallback/odrepo", "docid", docId).body);
		WebApp.Reply reply = od.get("../appletCallback/odrepo", "docid", "5001-999999");
		// An unknown document still gets status 200 with an empty body, not an error page.
		assertEquals(200, reply.status);
		assertEquals("", reply.body);
	}

	/** The AFP viewer's form posts to the document URL with the plug-in transform. */
	@Test
	public void givesTheAfpDataToThePluginTransform() throws Exception {
		// Loaded under the AFP application so the plug-in transform answers the AFP content type.
		String id = add("E" + System.nanoTime(), "AFP");
		WebApp.Reply reply = od.post("od/getDocument", "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements", "docid", id, "transform", "plugin");
		assertEquals("application/afp", reply.header("Content-Type"));
		assertEquals(CONTENT, reply.body);
	}

	@Test
	public void getDocumentWithoutConnectionAnswersAPlainErrorUnlessJsonIsAsked() throws Exception {
		// This client logs on to the desktop only, never to the OD repository, so getDocument
		// finds no connection.
		WebApp.Client other = WebApp.client();
		other.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		WebApp.Reply plain = other.get("od/getDocument", "desktop", "default", "repositoryId", "odrepo", "docid", docId);
		// Without alt_output the error comes as status 400 with a plain body.
		assertEquals(400, plain.status);
		assertHas(plain.body, "The connection to the repository has expired.");
		// With alt_output json the same error comes in the errors list.
		assertHas(texts(other.get("od/getDocument", "desktop", "default", "repositoryId", "odrepo", "docid", docId, "alt_output", "json").json(), "errors"),
				"The connection to the repository has expired.");
	}

	@Test
	public void searchOfAnUnknownFolderSaysItCannotBeFound() throws Exception {
		// Both the parameter and the search name are Nope.
		assertHas(texts(od.post("od/search", "desktop", "default", "repositoryId", "odrepo", "template_name", "Nope", "json_post",
				"{\"name\":\"Nope\",\"andSearch\":true,\"searchCriteria\":[]}").json(), "errors"), "The search Nope cannot be found.");
	}

	@Test
	public void loadWithoutApplicationGroupIsRefused() throws Exception {
		// Uploaded with a file but without application_group; the refusal must come before
		// anything is loaded.
		WebApp.Reply reply = od.upload("od/addItem", "x.pdf", new byte[] { 1 }, "desktop", "default", "repositoryId", "odrepo", "template_name", "Statements",
				"application", "PDF", "criterias", "[]");
		assertHas(reply.body, "The request parameter application_group is missing.");
		assertTrue(reply.body, !reply.body.contains("The document was added."));
	}

	/** The search form gives the criteria in display order besides those in query order. */
	@Test
	public void givesTheDisplayCriteriaOfTheSearchForm() throws Exception {
		// Asking for the search form adds displayCriterias beside criterias.
		JSONArray display = (JSONArray) call(false, "od/openFolder", "form_type", "search").get("displayCriterias");
		assertNotNull(display);
		assertEquals("Account", ((JSONObject) display.get(0)).get("name"));
	}

	/** A print to a printer of an unknown type is refused, naming the printer type, and nothing is printed. */
	@Test
	public void serverPrintWithAnUnknownPrinterTypePrintsNothing() throws Exception {
		// The printer type X is refused with the missing-parameter error.
		JSONObject answer = call(true, "od/serverPrint", "docid", docId, "printer", "Printer1", "printerType", "X", "printCopies", "1");
		assertHas(texts(answer, "errors"), "The request parameter printerType is missing.");
		// No messages at all confirms that nothing was sent to the printer.
		assertEquals("", texts(answer, "messages"));
	}

	/** A search without a folder answers that the folder is missing. */
	@Test
	public void searchWithoutAFolderSaysItIsMissing() throws Exception {
		// template_name is left out, so request is used directly rather than call.
		assertHas(texts(od.post("od/search", "desktop", "default", "repositoryId", "odrepo", "json_post",
				"{\"name\":\"Statements\",\"andSearch\":true,\"searchCriteria\":[]}").json(), "errors"), "The request parameter template_name is missing.");
	}

	/** A step with no attachments gives no rows and no error. */
	@Test
	public void stepWithoutAttachmentsGivesNoRows() throws Exception {
		// An empty attachment list must give an empty rows array, not a missing one, or
		// rows(answer).size() would throw.
		JSONObject answer = od.post("od/getStepAttachmentItems", "desktop", "default", "repositoryId", "odrepo", "json_post", "[]").json();
		assertEquals("", texts(answer, "errors"));
		assertEquals(0, rows(answer).size());
	}
}
