/*
 * Exercises the item endpoints of the web app end to end through one client logged on as p8admin:
 * folders, documents and custom objects are added, read, edited, versioned, filed and deleted, and
 * each test checks the JSON reply. The class set-up logs on once and makes the folder P8 Items,
 * whose id, kept in items, is the parent of most of what the tests add, so it must run before any
 * test. Each test uses item names of its own, so no test reads another's items. The helpers
 * version and retrieve let the tests read a row's version number and fetch a document by id.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** Folders, documents and custom objects, their properties, versions and filing. */
public class P8ItemsTest {
	/**
	 * Client shared by every test, logged on as p8admin in logOn before any test runs.
	 */
	static WebApp.Client admin;
	/**
	 * Id of the folder P8 Items, the parent under which most tests add their folders and
	 * documents.
	 */
	static String items;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = P8.logOn("p8admin", "p8admin");
		items = (String) P8.folder(admin, "P8 Items", null).get("id");
	}

	/** The version numbers major.minor of a row. */
	static String version(JSONObject row) {
		// Each attribute value is a JSON array and only its first element is used; a row with
		// major 1 and minor 0 gives "1.0".
		JSONObject attributes = (JSONObject) row.get("attributes");
		// A row without either attribute makes the get(0) call throw a NullPointerException.
		return ((JSONArray) attributes.get("MajorVersionNumber")).get(0) + "." + ((JSONArray) attributes.get("MinorVersionNumber")).get(0);
	}

	/**
	 * Fetches the document of the id through p8/retrieveItems with the Document template; tests
	 * read its row for the name or, after a delete, the error text.
	 */
	static WebApp.Reply retrieve(String id) throws Exception {
		return admin.post("p8/retrieveItems", "repositoryId", P8.REPO, "docid", id, "template_name", "Document");
	}

	@Test
	public void opensAFolder() throws Exception {
		String folder = (String) P8.folder(admin, "Open", items).get("id");
		P8.folder(admin, "Inner", folder);
		P8.document(admin, "Document", "Filed", folder, null, null);
		// The expected string puts the subfolder Inner ahead of the document Filed.
		assertEquals("Inner,Filed", P8.names(admin.post("p8/openFolder", "repositoryId", P8.REPO, "docid", folder)));
	}

	@Test
	public void retrievesAndOpensAnItem() throws Exception {
		String id = (String) P8.document(admin, "Document", "Opened", items, null, null).get("id");
		assertEquals("Opened", P8.row(retrieve(id)).get("name"));
		JSONObject item = admin.post("p8/getItem", "repositoryId", P8.REPO, "docid", id).json();
		assertEquals("Document", item.get("template_name"));
		// criterias is compared as serialized JSON text, which is also the failure message; the
		// title given at creation must appear as a value.
		assertTrue(item.get("criterias").toString(), item.get("criterias").toString().contains("\"values\":\"Opened\""));
	}

	@Test
	public void addsAFolderADocumentAndACustomObject() throws Exception {
		JSONObject folder = P8.folder(admin, "Added", items);
		assertEquals("Added", folder.get("name"));
		// Parent is an array whose first element must be the id of P8 Items.
		assertEquals(items, ((JSONArray) ((JSONObject) folder.get("attributes")).get("Parent")).get(0));
		JSONObject document = P8.document(admin, "Document", "Added doc", (String) folder.get("id"), "added.txt", "added content");
		assertEquals("1.0", version(document));
		// Reads the content back; the body must equal the text given at creation.
		assertEquals("added content", admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", (String) document.get("id")).body);
		// A custom object gets no content and no properties, so json_post carries one entry with
		// an empty criterias list, and the reply row must be flagged dataObject.
		JSONObject custom = P8.row(admin.post("p8/addItem", "repositoryId", P8.REPO, "parm_content_source_type", "DataObject", "template_name",
				"CustomObject", "docid", (String) folder.get("id"), "json_post", "[{\"criterias\":[]}]"));
		assertEquals(Boolean.TRUE, custom.get("dataObject"));
	}

	@Test
	public void addsALargeDocumentInParts() throws Exception {
		// fileSize 11 is the length of the whole content: 6 bytes of "Hello " plus 5 of "world".
		// The array ends with the key sequence and no value; each call passes its part number to
		// P8.with along with it.
		String[] part = { "repositoryId", P8.REPO, "parm_content_source_type", "Document", "template_name", "Document", "docid", items,
				"requestFileId", "p8large", "fileSize", "11", "partFileName", "large.txt", "criterias", "[" + P8.criterion("DocumentTitle", "Large") + "]",
				"sequence" };
		// The first part only stores bytes, so the reply names no items; the shared requestFileId
		// p8large ties both parts together.
		assertEquals("", P8.names(admin.upload("p8/addLargeItem", "part", "Hello ".getBytes("UTF-8"), P8.with(part, "0"))));
		// Part 1 completes the 11 bytes, and only this reply carries the new document's row.
		JSONObject large = P8.row(admin.upload("p8/addLargeItem", "part", "world".getBytes("UTF-8"), P8.with(part, "1")));
		assertEquals("Hello world", admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", (String) large.get("id")).body);
	}

	@Test
	public void refusesASecondFolderOfTheSameName() throws Exception {
		P8.folder(admin, "Twice", items);
		WebApp.Reply again = admin.post("p8/addItem", "repositoryId", P8.REPO, "parm_content_source_type", "Folder", "template_name", "Folder", "docid",
				items, "json_post", "[{\"criterias\":[" + P8.criterion("FolderName", "Twice") + "]}]");
		// Same parent and name as the folder just made, so addItem must answer with an error
		// naming both.
		assertEquals("A folder named Twice already exists in P8 Items.", P8.text(again, "errors"));
	}

	@Test
	public void editsTheProperties() throws Exception {
		String id = (String) P8.document(admin, "Document", "Before", items, null, null).get("id");
		// criterias goes empty while the new title travels in json_post; the reply gives the
		// edited item's id as origdocid.
		JSONObject edited = P8.row(admin.post("p8/editAttributes", "repositoryId", P8.REPO, "docid", id, "template_name", "Document", "criterias", "",
				"json_post", "[{\"criterias\":[" + P8.criterion("DocumentTitle", "After") + "]}]"));
		assertEquals(id, edited.get("origdocid"));
		// Reading the document again shows the new title was stored, not only echoed.
		assertEquals("After", P8.row(retrieve(id)).get("name"));
	}

	@Test
	public void deletesAnItem() throws Exception {
		String id = (String) P8.document(admin, "Document", "Deleted", items, null, null).get("id");
		JSONObject deleted = admin.post("p8/deleteItem", "repositoryId", P8.REPO, "docid", id, "template_name", "Document", "include_all_versions", "true")
				.json();
		// The JSON text may escape slashes as \/, so they are turned back before comparing with
		// the one-element array of the id.
		assertEquals("[\"" + id + "\"]", deleted.get("deletedItemIds").toString().replace("\\/", "/"));
		assertEquals("The items cannot be found.", P8.text(retrieve(id), "errors"));
	}

	@Test
	public void checksOutListsCancelsAndChecksIn() throws Exception {
		String id = (String) P8.document(admin, "Document", "Versioned", items, null, null).get("id");
		// p8/lock checks the document out, and its row must report locked.
		assertEquals(Boolean.TRUE, P8.row(admin.post("p8/lock", "repositoryId", P8.REPO, "docid", id, "template_name", "Document")).get("locked"));
		// Splitting on commas and counting exact matches means Versioned must occur once, while a
		// name such as Versioned 2 does not count.
		assertEquals(1, Collections.frequency(Arrays.asList(P8.names(admin.post("p8/getCheckedOutItems", "repositoryId", P8.REPO, "userid", "p8admin")).split(",")), "Versioned"));
		assertEquals("The check-out was canceled.", P8.text(admin.post("p8/unlock", "repositoryId", P8.REPO, "docid", id, "template_name", "Document"), "messages"));
		// After the cancel, no checked-out name may contain Versioned.
		assertTrue(!P8.names(admin.post("p8/getCheckedOutItems", "repositoryId", P8.REPO, "userid", "p8admin")).contains("Versioned"));
		// Checks out again, since the unlock above canceled the first check-out.
		admin.post("p8/lock", "repositoryId", P8.REPO, "docid", id, "template_name", "Document");
		// Without asMinorVersion the check-in is expected to give the next major version, 1.0 to
		// 2.0.
		JSONObject checkedIn = P8.row(admin.post("p8/checkIn", "repositoryId", P8.REPO, "docid", id, "template_name", "Document",
				"parm_content_source_type", "Item", "criterias", "[" + P8.criterion("DocumentTitle", "Versioned 2") + "]"));
		assertEquals("Versioned 2", checkedIn.get("name"));
		assertEquals("2.0", version(checkedIn));
	}

	@Test
	public void listsPromotesAndDemotesVersions() throws Exception {
		String id = (String) P8.document(admin, "Document", "Draft", items, null, null).get("id");
		admin.post("p8/lock", "repositoryId", P8.REPO, "docid", id, "template_name", "Document");
		// asMinorVersion true turns the document's 1.0 into 1.1.
		admin.post("p8/checkIn", "repositoryId", P8.REPO, "docid", id, "template_name", "Document", "parm_content_source_type", "Item", "criterias",
				"[" + P8.criterion("DocumentTitle", "Draft") + "]", "asMinorVersion", "true");
		// The first row of the versions is expected to be the new 1.1.
		JSONObject minor = P8.row(admin.post("p8/retrieveVersions", "repositoryId", P8.REPO, "docid", id));
		assertEquals("1.1", version(minor));
		// Promoting 1.1 gives 2.0, and demoting the same id brings back 1.1.
		JSONObject promoted = P8.row(admin.post("p8/promoteVersion", "repositoryId", P8.REPO, "docid", (String) minor.get("id")));
		assertEquals("2.0", version(promoted));
		assertEquals("1.1", version(P8.row(admin.post("p8/demoteVersion", "repositoryId", P8.REPO, "docid", (String) minor.get("id")))));
	}

	@Test
	public void refusesToPromoteAReleasedVersion() throws Exception {
		String id = (String) P8.document(admin, "Document", "Released", items, null, null).get("id");
		// A newly added document is already at 1.0, so promoting it fails with the generic error.
		assertEquals("An error occurred.", P8.text(admin.post("p8/promoteVersion", "repositoryId", P8.REPO, "docid", id), "errors"));
	}

	@Test
	public void filesUnfilesAndMovesAnItem() throws Exception {
		String from = (String) P8.folder(admin, "From", items).get("id");
		String to = (String) P8.folder(admin, "To", items).get("id");
		String id = (String) P8.document(admin, "Document", "Moving", from, null, null).get("id");
		String[] filed = { "repositoryId", P8.REPO, "docid", id };
		// Filing in To adds a second folder without removing the item from From.
		admin.post("p8/addToFolder", "repositoryId", P8.REPO, "docid", id, "folderDocid", to, "template_name", "Document");
		// Sorted, because the order of the folders in the reply is not what is tested.
		assertEquals("From,To", sorted(P8.names(admin.post("p8/retrieveFoldersFiledIn", filed))));
		assertEquals("The item Moving was removed from the folder To.", P8.text(admin.post("p8/removeFromFolder", "repositoryId", P8.REPO, "docid", id,
				"folderDocid", to, "template_name", "Document"), "messages"));
		assertEquals("From", P8.names(admin.post("p8/retrieveFoldersFiledIn", filed)));
		// moveToFolder takes the folder the item leaves and the folder it enters.
		admin.post("p8/moveToFolder", "repositoryId", P8.REPO, "docid", id, "folderDocid", from, "newFolderDocid", to, "template_name", "Document");
		assertEquals("To", P8.names(admin.post("p8/retrieveFoldersFiledIn", filed)));
	}

	/**
	 * Splits a comma list, sorts it in String order and joins it again; an empty string comes back
	 * empty.
	 */
	static String sorted(String names) {
		String[] list = names.split(",");
		java.util.Arrays.sort(list);
		return String.join(",", list);
	}

	@Test
	public void deletesADocumentWithoutTheAllVersionsFlag() throws Exception {
		String id = (String) P8.document(admin, "Document", "Deleted alone", items, null, null).get("id");
		// Without include_all_versions the delete still answers with a message, and the document
		// must be gone as in deletesAnItem.
		assertEquals("The item was deleted.", P8.text(admin.post("p8/deleteItem", "repositoryId", P8.REPO, "docid", id, "template_name", "Document"), "messages"));
		assertEquals("The items cannot be found.", P8.text(retrieve(id), "errors"));
	}
}
