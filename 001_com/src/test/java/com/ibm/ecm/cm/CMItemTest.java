/*
 * Checks the cm item actions of cmrepo as ICMADMIN: adding, searching, paging, versions,
 * check-out, folders, permissions, notes, annotations, downloads, and refusals. Each test builds
 * its own documents and folders with names from CM.unique, so tests do not see each other's items
 * and can run in any order. One client, logged on once in @BeforeClass, is shared by all tests.
 * The annotation tests set a JSON Content-Type on it and clear it in a finally block, so later
 * tests post forms again. Answers are read through CM's row, attribute and message helpers.
 */
package com.ibm.ecm.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The items of a CM user (documents without content: the client posts forms only). */
public class CMItemTest {
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = CM.logOn("ICMADMIN");
	}

	/**
	 * Builds the parameter list with json_post first, holding the query, followed by the extra
	 * pairs. For example, search(q, "pageSize", "1") posts json_post, {"query":"q"}, pageSize, 1.
	 * The query goes into the JSON as it is, so callers must escape its quotes themselves.
	 */
	static WebApp.Reply search(String query, String... more) throws Exception {
		String[] params = Arrays.copyOf(new String[] { "json_post", "{\"query\":\"" + query + "\"}" }, 2 + more.length);
		System.arraycopy(more, 0, params, 2, more.length);
		return CM.call(admin, "search", params);
	}

	@Test
	public void opensFolder() throws Exception {
		String folder = CM.addFolder(admin, CM.unique("Folder"));
		String name = CM.unique("Filed");
		CM.addInvoice(admin, name, "t", folder);
		assertEquals(Arrays.asList(name), CM.names(CM.call(admin, "openFolder", "docid", folder)));
	}

	@Test
	public void pagesThroughResults() throws Exception {
		String title = CM.unique("Paged");
		CM.addInvoice(admin, "A" + title, title, null);
		CM.addInvoice(admin, "B" + title, title, null);
		// The Java literal \\\" yields \" inside the JSON string, which decodes to a quote in the
		// query. Both invoices share the title, so with pageSize 1 the first page has one row and
		// carries continuationData.
		WebApp.Reply first = search("/Invoice[@Title = \\\"" + title + "\\\"]", "pageSize", "1");
		assertEquals(1, CM.rows(first).size());
		// Skipping the one row already seen with pageSize 1 gives the other invoice, so the two
		// pages must name different documents.
		WebApp.Reply next = CM.call(admin, "retrieveNextPage", "continuationData", (String) first.json().get("continuationData"), "skip", "1", "pageSize", "1");
		assertEquals(1, CM.rows(next).size());
		assertTrue(!CM.names(first).equals(CM.names(next)));
	}

	@Test
	public void searches() throws Exception {
		String title = CM.unique("Found");
		String name = CM.unique("Inv");
		CM.addInvoice(admin, name, title, null);
		WebApp.Reply byQuery = search("/Invoice[@Title = \\\"" + title + "\\\"]");
		assertEquals(Arrays.asList(name), CM.names(byQuery));
		// The same document must be found by a template and criteria search as by the query text.
		WebApp.Reply byCriteria = CM.call(admin, "search", "json_post", "{\"template_name\":\"Invoice\",\"objectType\":\"document\",\"searchCriteria\":"
				+ "[{\"name\":\"Title\",\"dataType\":\"xs:string\",\"selectedOperator\":\"EQUAL\",\"values\":[\"" + title + "\"]}]}");
		assertEquals(Arrays.asList(name), CM.names(byCriteria));
	}

	@Test
	public void searchesByATimestampToTheMillisecond() throws Exception {
		String title = CM.unique("Stamped");
		String name = CM.unique("Inv");
		String id = CM.addInvoice(admin, name, title, null);
		// The first value of the document's own modifiedTimestamp is used as the bound. The Title
		// criterion keeps other invoices out of the results.
		Object changed = ((JSONArray) ((JSONObject) CM.firstRow(CM.call(admin, "retrieveItems", "docid", id)).get("attributes")).get("modifiedTimestamp")).get(0);
		String criteria = "{\"template_name\":\"Invoice\",\"objectType\":\"document\",\"searchCriteria\":[{\"name\":\"Title\",\"dataType\":\"xs:string\","
				+ "\"selectedOperator\":\"EQUAL\",\"values\":[\"" + title + "\"]},{\"name\":\"LASTCHANGEDTS\",\"dataType\":\"xs:timestamp\",\"selectedOperator\":\"%s\",\"values\":[\"" + changed + "\"]}]}";
		// With the same timestamp, GREATEROREQUAL must find the document and GREATER must find
		// nothing. That holds only if the bound is compared with its milliseconds.
		assertEquals(Arrays.asList(name), CM.names(CM.call(admin, "search", "json_post", String.format(criteria, "GREATEROREQUAL"))));
		assertEquals(0, CM.rows(CM.call(admin, "search", "json_post", String.format(criteria, "GREATER"))).size());
	}

	@Test
	public void retrievesItemsWithChildComponents() throws Exception {
		String name = CM.unique("Lines");
		// The invoice is added with one LineItem child whose Description is "pens", and no docid,
		// so it goes into no folder.
		String id = CM.firstRow(CM.call(admin, "addItem", "template_name", "Invoice", "parm_content_source_type", "Document", "mimetype", "text/plain",
				"parm_part_filename", "a.txt", "criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + name + "\"}]", "childComponentValues",
				"[{\"name\":\"LineItem\",\"values\":[{\"values\":[{\"name\":\"LineItem.Description\",\"value\":\"pens\"}]}]}]")).get("id").toString();
		assertEquals(name, CM.firstRow(CM.call(admin, "retrieveItems", "docid", id)).get("name"));
		assertTrue(CM.call(admin, "getItem", "docid", id, "template_name", "Invoice").body.contains("\"values\":\"" + name + "\""));
		// The child's Description value comes back among the validValues of the LineItem
		// component.
		assertTrue(CM.call(admin, "getChildComponents", "docid", id, "template_name", "Invoice", "child_name", "LineItem").body.contains("\"validValues\":[\"pens\"]"));
		assertEquals(id, CM.firstRow(CM.call(admin, "getMIMETypes", "docid", id, "template_name", "Invoice")).get("id"));
	}

	@Test
	public void addsDocumentAndItem() throws Exception {
		String name = CM.unique("New");
		WebApp.Reply document = CM.call(admin, "addItem", "template_name", "Invoice", "parm_content_source_type", "Document", "mimetype", "text/plain",
				"parm_part_filename", "a.txt", "childComponentValues", "[]", "criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + name + "\"},{\"name\":\"Amount\",\"value\":\"12.50\"}]");
		assertEquals("The document was added.", CM.text(document, "messages"));
		assertEquals("12.50", CM.attribute(CM.firstRow(document), "Amount"));
		// CaseFolder with content source type Item adds an item with no content under the same
		// name as the document.
		WebApp.Reply item = CM.call(admin, "addItem", "template_name", "CaseFolder", "parm_content_source_type", "Item", "childComponentValues", "[]",
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + name + "\"}]");
		assertEquals(name, CM.firstRow(item).get("name"));
		assertEquals(2, CM.rows(search("/*[@ICM$NAME = \\\"" + name + "\\\"]")).size());
	}

	/** Memo makes a new version at every update: the answer is the new version, and the old one keeps its value. */
	@Test
	public void editsAttributes() throws Exception {
		String id = CM.firstRow(CM.call(admin, "addItem", "template_name", "Memo", "parm_content_source_type", "Document", "mimetype", "text/plain",
				"parm_part_filename", "memo.txt", "docid", "", "childComponentValues", "[]",
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + CM.unique("Edit") + "\"},{\"name\":\"Author\",\"value\":\"First\"}]")).get("id").toString();
		CM.call(admin, "lock", "docid", id, "template_name", "Memo");
		JSONObject edited = CM.firstRow(CM.call(admin, "editAttributes", "docid", id, "template_name", "Memo",
				"json_post", "[{\"criterias\":[{\"name\":\"Author\",\"value\":\"Second\"}],\"childComponentValues\":[]}]"));
		// The first version's id ends in " 1". The edit answers the id ending in " 2", for example
		// "... 1" becomes "... 2".
		assertEquals(id.replaceFirst(" 1$", " 2"), edited.get("id"));
		assertEquals("Second", CM.attribute(edited, "Author"));
		// Reading the original id afterwards still gives the old Author, so the edit did not
		// change version 1.
		assertEquals("First", CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", id)), "Author"));
	}

	@Test
	public void deletesItems() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Gone"), "t", null);
		// deleteItem answers the deleted ids as a JSON array, here holding just this one id.
		assertEquals("[\"" + id + "\"]", String.valueOf(CM.call(admin, "deleteItem", "docid", id).json().get("deletedItemIds")));
		assertEquals("The items cannot be found.", CM.text(CM.call(admin, "retrieveItems", "docid", id), "errors"));
	}

	@Test
	public void checksOutInAndCancels() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Lock"), "t", null);
		assertEquals("ICMADMIN", CM.firstRow(CM.call(admin, "lock", "docid", id, "template_name", "Invoice")).get("lockedUser"));
		// Checking in with parm_create_new_version true clears the lock and makes version 2.
		JSONObject checkedIn = CM.firstRow(CM.call(admin, "checkIn", "docid", id, "template_name", "Invoice", "parm_content_source_type", "Document",
				"mimetype", "text/plain", "parm_part_filename", "b.txt", "parm_create_new_version", "true", "criterias", "[]", "childComponentValues", "[]"));
		assertEquals("", checkedIn.get("lockedUser"));
		assertEquals("2", CM.attribute(checkedIn, "icn_sys_version"));
		// The document is checked out again so that unlock has a lock to cancel.
		CM.call(admin, "lock", "docid", id, "template_name", "Invoice");
		assertEquals("", CM.firstRow(CM.call(admin, "unlock", "docid", id, "template_name", "Invoice")).get("lockedUser"));
	}

	@Test
	public void listsVersions() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Versions"), "t", null);
		CM.call(admin, "lock", "docid", id, "template_name", "Invoice");
		CM.call(admin, "checkIn", "docid", id, "template_name", "Invoice", "parm_content_source_type", "Document", "mimetype", "text/plain",
				"parm_part_filename", "b.txt", "parm_create_new_version", "true", "criterias", "[]", "childComponentValues", "[]");
		JSONArray versions = CM.rows(CM.call(admin, "retrieveVersions", "docid", id));
		// After one check-in there are two versions, and the first row is the newest one, version
		// 2.
		assertEquals(2, versions.size());
		assertEquals("2", CM.attribute((JSONObject) versions.get(0), "icn_sys_version"));
	}

	@Test
	public void listsCheckedOutItems() throws Exception {
		String name = CM.unique("Mine");
		String id = CM.addInvoice(admin, name, "t", null);
		CM.call(admin, "lock", "docid", id, "template_name", "Invoice");
		assertTrue(CM.names(CM.call(admin, "getCheckedOutItems")).contains(name));
	}

	@Test
	public void givesContentAndFileNames() throws Exception {
		String name = CM.unique("Content");
		String id = CM.addInvoice(admin, name, "t", null);
		// addInvoice posts no file, so the content element only has its MIME type and getDocument
		// answers status 200 with an empty body.
		assertEquals("text/plain", CM.firstRow(CM.call(admin, "retrieveContentElements", "docid", id)).get("mimetype"));
		assertEquals(name + ".txt", ((JSONObject) ((JSONArray) CM.call(admin, "getFileNames", "docid", id, "template_name", "Invoice").json().get("fileNames")).get(0)).get("filename"));
		WebApp.Reply content = CM.call(admin, "getDocument", "docid", id);
		assertEquals(200, content.status);
		assertEquals("", content.body);
	}

	@Test
	public void packagesForDownload() throws Exception {
		JSONObject packaged = CM.call(admin, "getContentItems", "docid", CM.addInvoice(admin, CM.unique("Zip"), "t", null)).json();
		// part_count is compared as a long, whatever Number type the JSON parser returns.
		assertEquals(1L, ((Number) packaged.get("part_count")).longValue());
		assertNotNull(packaged.get("packagedContentCacheId"));
	}

	@Test
	public void streamsVideo() throws Exception {
		assertEquals(200, CM.call(admin, "getVideo", "docid", CM.addInvoice(admin, CM.unique("Video"), "t", null)).status);
	}

	@Test
	public void filesAndMoves() throws Exception {
		String from = CM.addFolder(admin, CM.unique("From")), to = CM.addFolder(admin, CM.unique("To"));
		String name = CM.unique("Moving");
		String id = CM.addInvoice(admin, name, "t", null);
		// The invoice is filed in "from" first, so moveToFolder has a source folder to take it out
		// of.
		CM.call(admin, "addToFolder", "docid", id, "folderDocid", from, "template_name", "Invoice");
		assertEquals(Arrays.asList(name), CM.names(CM.call(admin, "openFolder", "docid", from)));
		CM.call(admin, "moveToFolder", "docid", id, "folderDocid", from, "newFolderDocid", to, "template_name", "Invoice");
		// After the move, "from" is empty and "to" holds only the moved invoice.
		assertEquals(0, CM.rows(CM.call(admin, "openFolder", "docid", from)).size());
		assertEquals(Arrays.asList(name), CM.names(CM.call(admin, "openFolder", "docid", to)));
	}

	@Test
	public void unfiles() throws Exception {
		String folder = CM.addFolder(admin, CM.unique("Unfile"));
		String id = CM.addInvoice(admin, CM.unique("Unfiled"), "t", folder);
		CM.call(admin, "removeFromFolder", "docid", id, "folderDocid", folder, "template_name", "Invoice");
		assertEquals(0, CM.rows(CM.call(admin, "openFolder", "docid", folder)).size());
	}

	@Test
	public void showsFoldersFiledIn() throws Exception {
		String folderName = CM.unique("Holder");
		String id = CM.addInvoice(admin, CM.unique("Held"), "t", CM.addFolder(admin, folderName));
		assertEquals(Arrays.asList(folderName), CM.names(CM.call(admin, "retrieveFoldersFiledIn", "docid", id)));
	}

	@Test
	public void viewsPermissions() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Acl"), "t", null);
		// The first ACL entry of a new invoice grants UserPrivs to ICMPUBLC, and UserPrivs is also
		// the first entry of Invoice's default instance permissions.
		JSONObject entry = (JSONObject) ((JSONArray) CM.call(admin, "getItemPermission", "docid", id).json().get("acl")).get(0);
		assertEquals("ICMPUBLC", entry.get("granteeName"));
		assertEquals("UserPrivs", entry.get("roleName"));
		JSONArray defaults = (JSONArray) CM.call(admin, "getDefaultInstancePermission", "class_name", "Invoice").json().get("acl");
		assertEquals("UserPrivs", ((JSONObject) defaults.get(0)).get("roleName"));
		// The permissions of the logged-on user must come without an error, with state "published"
		// and a privEdit permission.
		WebApp.Reply reply = CM.call(admin, "getUserItemPermission", "docid", id);
		assertEquals(null, CM.text(reply, "errors"));
		JSONObject mine = reply.json();
		assertEquals("published", mine.get("state"));
		assertTrue(String.valueOf(mine.get("user_permissions")).contains("\"privEdit\""));
	}

	@Test
	public void readsAppendsAndModifiesNoteLogs() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Notes"), "t", null);
		CM.call(admin, "addNotelog", "docid", id, "text", "first note");
		WebApp.Reply notes = CM.call(admin, "getNotes", "docid", id);
		assertEquals("first note", CM.attribute(CM.firstRow(notes), "commentText"));
		// After the note is replaced, getNotes is read through its top-level "text", not through
		// rows.
		CM.call(admin, "modifyNotelog", "docid", id, "text", "replaced note", "parm_create_new_version", "false");
		assertEquals("replaced note", CM.call(admin, "getNotes", "docid", id).json().get("text"));
	}

	@Test
	public void getsNoAnnotationsOfANewDocument() throws Exception {
		assertEquals("{}", CM.call(admin, "getAnnotations", "docid", CM.addInvoice(admin, CM.unique("Anno"), "t", null)).body);
	}

	/** The repository knows the viewer's JSON MIME type: the annotations the viewer sends are stored in it. */
	@Test
	public void storesViewerAnnotationsAsViewerJson() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Viewer"), "t", null);
		// This is the viewer's form: alt_input V1, numdata chunks named data01 and up, and
		// sections such as [TEXT] with KEY = value lines. The answer is "OK\n".
		assertEquals("OK\n", CM.call(admin, "updateAnnotations", "docid", id, "alt_input", "V1", "numdata", "1", "data01", "[TEXT]\nPAGE = 1\nTEXT = seen\n").body);
		// With alt_output STREAM the stored part is returned as it is, with the viewer JSON type
		// and TEXT as a JSON key.
		WebApp.Reply stored = CM.call(admin, "getAnnotations", "docid", id, "alt_output", "STREAM");
		assertEquals(stored.body, "application/vnd.ibm.v1json", stored.header("Content-Type"));
		assertTrue(stored.body, stored.body.contains("\"TEXT\":\"seen\""));
	}

	/** Annotations in the client's JSON go through the annotation engine into a MODCAP part and back, and to the viewer. */
	@Test
	public void savesAndReadsAnnotations() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Anno"), "t", null);
		// The header applies to every later call on the shared client, so it is set just for this
		// post and cleared in finally.
		admin.header("Content-Type", "text/json");
		try {
			admin.postBody("cm/updateAnnotations", ("{\"newVersion\":false,\"annotations\":[{\"type\":\"note\",\"pageNumber\":1,\"x\":10,\"y\":20,"
					+ "\"width\":100,\"height\":50,\"text\":\"hello note\",\"wordWrap\":true,\"transparent\":false,\"borderWidth\":1,\"rotateWithImage\":true,"
					+ "\"rotation\":0,\"invertHorizontal\":false,\"invertVertical\":false,\"canDelete\":true,\"canUpdate\":true,\"canShow\":true,\"canHide\":true}]}")
					.getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo", "docid", id);
		} finally {
			admin.header("Content-Type", null);
		}
		// Read back as JSON, the note keeps its text. y is compared as a long, whatever Number
		// type the parser gives.
		JSONObject note = (JSONObject) ((JSONArray) CM.call(admin, "getAnnotations", "docid", id).json().get("annotations")).get(0);
		assertEquals("hello note", note.get("text"));
		assertEquals(20L, ((Number) note.get("y")).longValue());
		// For the viewer (its annotation URL, as the icn: protocol) the engine writes the part in the viewer's text
		assertTrue(CM.call(admin, "getAnnotations", "docid", id, "alt_output", "V1").body.contains("[NOTE]\nPAGE = 1\nX = 10\nY = 20\nWIDTH = 100\nHEIGHT = 50\nTEXT = hello note\n"));
	}

	/** A mask or a custom annotation, as getAnnotations gives it, is saved back with the others and read again with its type. */
	@Test
	public void savesMaskAndCustomAnnotations() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Mask"), "t", null);
		// common starts by closing the type string and ends by closing the object. So
		// "{\"type\":\"rect" + common is one complete annotation, and the three are joined by
		// commas inside the array.
		String common = "\",\"pageNumber\":1,\"x\":10,\"y\":20,\"width\":100,\"height\":50,\"transparent\":false,\"borderWidth\":1,\"rotateWithImage\":true,"
				+ "\"rotation\":0,\"invertHorizontal\":false,\"invertVertical\":false,\"canDelete\":true,\"canUpdate\":true,\"canShow\":true,\"canHide\":true}";
		admin.header("Content-Type", "text/json");
		try {
			admin.postBody("cm/updateAnnotations", ("{\"newVersion\":false,\"annotations\":[{\"type\":\"rect" + common + ",{\"type\":\"mask" + common
					+ ",{\"type\":\"custom101" + common + "]}").getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo", "docid", id);
		} finally {
			admin.header("Content-Type", null);
		}
		String read = String.valueOf(CM.call(admin, "getAnnotations", "docid", id).json().get("annotations"));
		for (String type : new String[] { "rect", "mask", "custom101" })
			assertTrue(read, read.contains("\"type\":\"" + type + "\""));
	}

	@Test
	public void getsNoBookmarksOfANewDocument() throws Exception {
		JSONObject bookmarks = CM.call(admin, "getBookmarks", "docid", CM.addInvoice(admin, CM.unique("Mark"), "t", null)).json();
		// A new document has an empty bookmark list and the "prompt" versioning policy.
		assertEquals("[]", String.valueOf(bookmarks.get("bookmarks")));
		assertEquals("prompt", bookmarks.get("versioningPolicy"));
	}

	@Test
	public void givesViewerBootstrap() throws Exception {
		// Given a getDocument URL, the bootstrap's annotation URL uses getAnnotations with
		// alt_output=V1 and the same docid and repositoryId.
		JSONObject bootstrap = (JSONObject) CM.call(admin, "getViewoneBootstrap", "docUrl", "/navigator/jaxrs/cm/getDocument?docid=D1&repositoryId=cmrepo")
				.json().get("viewOneBootstrap");
		assertEquals("/navigator/jaxrs/cm/getAnnotations?alt_output=V1&docid=D1&repositoryId=cmrepo", bootstrap.get("getAnnotationUrl"));
	}

	@Test
	public void buildsCoverPageAndListsParts() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Print"), "t", null);
		// The HTML cover page must include the given file name and a "Modified by" line.
		WebApp.Reply cover = CM.call(admin, "getCoverPage", "docid", id, "template_name", "Invoice", "format", "html", "fileName", "printed.txt");
		assertTrue(cover.body, cover.body.contains("printed.txt") && cover.body.contains("Modified by"));
		JSONObject parts = CM.call(admin, "getDocumentParts", "docid", id).json();
		// A document added without a file still lists one part, of type text/plain.
		assertEquals(1L, ((Number) parts.get("count")).longValue());
		assertTrue(parts.toString().contains("\"contentType\":\"text/plain\""));
	}

	/** A document checked out by ICMADMIN: USER1 can neither check it out, change its notes or properties, nor delete it. */
	@Test
	public void documentCheckedOutByAnotherUserIsRefused() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Taken"), "t", null);
		CM.call(admin, "lock", "docid", id, "template_name", "Invoice");
		// USER1 has its own client and session, separate from the shared ICMADMIN client.
		WebApp.Client user = CM.logOn("USER1");
		// The refused lock answers an error, no message, and a row that still shows ICMADMIN as
		// the lock holder.
		WebApp.Reply lock = CM.call(user, "lock", "docid", id, "template_name", "Invoice");
		assertEquals("The item is locked by another user.", CM.text(lock, "errors"));
		assertEquals(null, CM.text(lock, "messages"));
		assertEquals("ICMADMIN", CM.firstRow(lock).get("lockedUser"));
		assertEquals("The item is locked by another user.", CM.text(CM.call(user, "modifyNotelog", "docid", id, "text", "x"), "errors"));
		assertEquals("The properties of a checked-out document cannot be changed.", CM.text(CM.call(user, "editAttributes", "docid", id,
				"template_name", "Invoice", "json_post", "[{\"criterias\":[{\"name\":\"Title\",\"value\":\"x\"}],\"childComponentValues\":[]}]"), "errors"));
		assertEquals("No items were deleted.", CM.text(CM.call(user, "deleteItem", "docid", id), "errors"));
	}

	@Test
	public void propertiesOfADocumentNotCheckedOutStay() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Free"), "First", null);
		// Changing properties without a check-out is refused, and the Title read afterwards is
		// still "First".
		WebApp.Reply reply = CM.call(admin, "editAttributes", "docid", id, "template_name", "Invoice",
				"json_post", "[{\"criterias\":[{\"name\":\"Title\",\"value\":\"Second\"}],\"childComponentValues\":[]}]");
		assertEquals("The document must be checked out before its properties can be changed.", CM.text(reply, "errors"));
		assertEquals("First", CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", id)), "Title"));
	}

	@Test
	public void openFolderGivesTheFolderAsParentOfItsRows() throws Exception {
		String folder = CM.addFolder(admin, CM.unique("Parent"));
		CM.addInvoice(admin, CM.unique("Child"), "t", folder);
		// Each row of openFolder carries the opened folder's id as its parentDocid.
		assertEquals(folder, CM.firstRow(CM.call(admin, "openFolder", "docid", folder)).get("parentDocid"));
	}

	/** The documents after an item without content parts still go into the zip. */
	@Test
	public void packagesTheDocumentsAfterAnItemWithoutContent() throws Exception {
		String item = CM.firstRow(CM.call(admin, "addItem", "template_name", "CaseFolder", "parm_content_source_type", "Item", "childComponentValues", "[]",
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + CM.unique("Plain") + "\"}]")).get("id").toString();
		String name = CM.unique("Packed");
		// Two docid values are sent, the contentless item first, along with two parm_part_filename
		// values. The cache id from the answer is then fetched through getPreparedContent, outside
		// cm/.
		String cacheId = (String) CM.call(admin, "getContentItems", "docid", item, "docid", CM.addInvoice(admin, name, "t", null),
				"parm_part_filename", "one", "parm_part_filename", "two").json().get("packagedContentCacheId");
		String zip = admin.get("getPreparedContent", "desktop", "default", "packagedContentCacheId", cacheId).body;
		// A zip starts with the bytes "PK", and its entry names appear as plain text. So the
		// invoice's file name must show up even though the item before it has no parts.
		assertTrue(zip, zip.startsWith("PK") && zip.contains(name + ".txt"));
	}

	@Test
	public void noteLogDownloadOfADeletedDocumentAnswersTheError() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Erased"), "t", null);
		CM.call(admin, "deleteItem", "docid", id);
		// On a deleted document, downloading the note log answers the generic error text rather
		// than a status code.
		assertEquals("An error occurred.", CM.text(CM.call(admin, "getNotes", "docid", id, "downloadNotelog", "true"), "errors"));
	}

	@Test
	public void videoOfADeletedDocumentIsAServerError() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Erased"), "t", null);
		CM.call(admin, "deleteItem", "docid", id);
		// A video request for a deleted document answers HTTP 500 instead of an error message.
		assertEquals(500, CM.call(admin, "getVideo", "docid", id).status);
	}

	/** Without a content source type the request adds an item without content. */
	@Test
	public void addsItemWithoutContentSourceType() throws Exception {
		String name = CM.unique("Untyped");
		// parm_content_source_type is left out entirely, and the answer still names the new item.
		assertEquals(name, CM.firstRow(CM.call(admin, "addItem", "template_name", "CaseFolder", "childComponentValues", "[]",
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + name + "\"}]")).get("name"));
	}

	/** Documents downloaded together without part file names come in one zip. */
	@Test
	public void downloadsTwoDocumentsWithoutFileNames() throws Exception {
		String a = CM.unique("ZipA"), b = CM.unique("ZipB");
		// Two docid values and no parm_part_filename give one answer whose body holds both file
		// names, as zip entry names.
		WebApp.Reply zip = CM.call(admin, "getDocument", "docid", CM.addInvoice(admin, a, "t", null), "docid", CM.addInvoice(admin, b, "t", null));
		assertEquals(200, zip.status);
		assertTrue(zip.body.contains(a + ".txt") && zip.body.contains(b + ".txt"));
	}

	/** The viewer sends long annotations in chunks data01 ... data09, data10 ... */
	@Test
	public void storesViewerAnnotationsOfTenChunks() throws Exception {
		String id = CM.addInvoice(admin, CM.unique("Chunks"), "t", null);
		// numdata 10 names ten chunks, data01 to data10, joined in order. "1" + "2" + ... + "9" +
		// "10" gives TEXT = 12345678910, and data10's "\n" ends that line.
		CM.call(admin, "updateAnnotations", "docid", id, "alt_input", "V1", "numdata", "10", "data01", "[TEXT]\nPAGE = 1\nTEXT = 1", "data02", "2",
				"data03", "3", "data04", "4", "data05", "5", "data06", "6", "data07", "7", "data08", "8", "data09", "9", "data10", "10\n");
		assertTrue(CM.call(admin, "getAnnotations", "docid", id, "alt_output", "STREAM").body.contains("\"TEXT\":\"12345678910\""));
	}
}
