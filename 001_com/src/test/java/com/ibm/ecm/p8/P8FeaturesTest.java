/*
 * Runs the add-on features of the repository service as an administrator, after installing a fixed
 * set of add-ons on the object store OS1 once before all tests. Several tests use the shared
 * folder and document created in logOn, while tests that check counts, sorting or search results
 * make their own uniquely titled documents, so that prefix searches and counts see only their own
 * data. The helper methods build teamspace and search requests as JSON text by string
 * concatenation. The fast-transfer tests move files through a folder under the JVM temp directory.
 * Each test compares exact messages, counts or fragments read from the JSON answers.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administrator installs the web app's add-ons on
 * OS1; entry templates, teamspaces and roles, favorites, social data, audit, related documents, bookmarks, redaction,
 * edit service and Aspera. Aspera transfers go through the folder of the Aspera settings (asperaFileLocation).
 */
public class P8FeaturesTest {
	/**
	 * Session shared by all tests, logged on to the container and then to the repository in logOn.
	 */
	static WebApp.Client admin;
	/**
	 * Ids of the shared folder and of the document titled Featured, whose content "Featured" the
	 * download test without NIO reads back.
	 */
	static String folder, document;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = WebApp.client();
		// The container logon comes first, then the repository logon on the same client; the
		// add-on install below is sent on that session.
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		admin.post("p8/logon", "desktop", "default", "repositoryId", P8.REPO, "userid", "p8admin", "password", "p8admin");
		String installed = admin.post("admin/p8/addAddOn", "application", "navigator", "desktop", "default", "repositoryId", P8.REPO, "objectstore", "OS1",
				"values", "CIWEBTeamspacesAddOn,CIWEBRedactionAddOn,CEWEBSearchAddOn,CIWEBUnifiedSearchAddOn,CIWEBEntryTemplateAddOn,CIWEBSyncServiceAddOn,"
						+ "CIWEBBoxShareAddOn").body;
		// The install must answer exactly this body; any other answer fails logOn and with it
		// every test in the class.
		assertEquals("{}&&{}", installed);
		// A fresh repository logon follows the install; the first test below checks that such a
		// logon answers the add-on flags as true.
		admin.post("p8/logon", "desktop", "default", "repositoryId", P8.REPO, "userid", "p8admin", "password", "p8admin");
		folder = (String) P8.folder(admin, "P8 Features", null).get("id");
		document = (String) P8.document(admin, "Document", "Featured", folder, "featured.txt", "Featured").get("id");
	}

	@Test
	public void installsTheAddOnsWhoseClassesTheFeaturesUse() throws Exception {
		JSONObject logon = admin.post("p8/logon", "desktop", "default", "repositoryId", P8.REPO, "userid", "p8admin", "password", "p8admin").json();
		// Each flag must be exactly Boolean.TRUE in a new logon answer; the flag name is the
		// assertion message, so a failure shows which feature is missing.
		for (String flag : new String[] { "searchTemplateSupported", "priv_addTeamspaceTemplate", "priv_addUnifiedSearch", "redactionSupported", "supportsBoxShare" })
			assertEquals(flag, Boolean.TRUE, logon.get(flag));
	}

	/** The share status of the document (the Box file it is shared as) is recorded for the desktop's share repository, boxrepo, and cleared. */
	@Test
	public void recordsAndClearsTheShareStatus() throws Exception {
		// An update records the value BOX77 for the document; the answer must show it together
		// with the item version 1.0 of the newly created document.
		String shared = P8.json(admin.post("p8/setShareStatus", "desktop", "default", "repositoryId", P8.REPO, "docid", document, "shareStatusUpdateType", "update", "value", "BOX77",
				"shareMode", "0")).toString();
		assertTrue(shared, shared.contains("BOX77") && shared.contains("\"itemVersion\":[\"1.0\""));
		// A delete sends no value; the answer must no longer carry BOX77 and must contain no
		// errors text.
		String cleared = P8.json(admin.post("p8/setShareStatus", "desktop", "default", "repositoryId", P8.REPO, "docid", document, "shareStatusUpdateType", "delete")).toString();
		assertTrue(cleared, !cleared.contains("BOX77") && !cleared.contains("errors"));
	}

	@Test
	public void addsAndListsAnEntryTemplate() throws Exception {
		// The entry template is described entirely by json_post: its name, the type document, the
		// object store OS1, the class Document and an empty permission list.
		JSONObject added = P8.json(admin.post("p8/addEntryTemplate", "repositoryId", P8.REPO, "json_post", "{\"name\":\"Invoices\",\"description\":\"adds\","
				+ "\"type\":\"document\",\"objectStore\":\"OS1\",\"addClassName\":\"Document\",\"templatePermissions\":[]}"));
		// The first message of the answer must report the addition.
		assertEquals("The entry template was added.", ((JSONObject) ((JSONArray) added.get("messages")).get(0)).get("text"));
		String templates = admin.get("p8/getEntryTemplates", "repositoryId", P8.REPO).json().get("datastore").toString();
		assertTrue(templates, templates.contains("\"addClassName\":\"Document\"") && templates.contains("Invoices"));
		// Saving folder associations with an empty JSON object fails because folderDocid is
		// required, and the error names it.
		assertEquals("The request parameter folderDocid is missing.",
				P8.text(admin.post("p8/saveEntryTemplateFolderAssociations", "repositoryId", P8.REPO, "json_post", "{}"), "errors"));
	}

	/** Adds a teamspace template or (of the template) a teamspace and answers it. */
	static JSONObject teamspace(String type, String name, String template) throws Exception {
		// The name and template are put into the JSON text without escaping, so they must not
		// contain quotes or backslashes; only the first workspace of the answer is returned, and
		// the callers read the id from it.
		JSONArray workspaces = (JSONArray) admin.post("p8/addTeamspace", "repositoryId", P8.REPO, "workspaceType", type, "json_post", "{\"name\":\"" + name
				+ "\",\"desc\":\"d\",\"state\":\"published\",\"templateName\":\"" + template + "\",\"roles\":[],\"members\":[],\"permissions\":[]}")
				.json().get("workspaces");
		return (JSONObject) workspaces.get(0);
	}

	@Test
	public void addsAndListsTeamspacesAndTheUsersRights() throws Exception {
		// A template named Projects is added first so that the instance Apollo can name it as its
		// template.
		teamspace("template", "Projects", "");
		String id = (String) teamspace("instance", "Apollo", "Projects").get("id");
		// Listing with workspaceType instance is expected to include Apollo.
		String listed = admin.get("p8/listTeamspaces", "repositoryId", P8.REPO, "desktop", "default", "workspaceType", "instance").json().get("workspaces").toString();
		assertTrue(listed, listed.contains("\"name\":\"Apollo\""));
		// The user's rights on the new teamspace must include both edit and delete.
		String rights = admin.get("p8/getUserItemPermission", "repositoryId", P8.REPO, "docid", id, "workspaceType", "instance").json()
				.get("user_permissions").toString();
		assertTrue(rights, rights.contains("privEdit") && rights.contains("privDelete"));
	}

	@Test
	public void exportsTeamspacesAndKeepsRoles() throws Exception {
		// An instance with an empty template name is exported, and the export must carry the
		// teamspace's name as its templateName.
		String id = (String) teamspace("instance", "Exported", "").get("id");
		String exported = admin.post("p8/exportTeamspaces", "repositoryId", P8.REPO, "desktop", "default", "workspaceId", id).body;
		assertTrue(exported, exported.contains("\"templateName\":\"Exported\""));
		// The added role must be found by name in the role list.
		admin.post("p8/addRole", "repositoryId", P8.REPO, "name", "Reviewer", "description", "reviews");
		assertTrue(admin.get("p8/getRoles", "repositoryId", P8.REPO).json().get("roles").toString().contains("\"name\":\"Reviewer\""));
		// Deleting an unknown role id fails; only the start of the message is fixed, and it must
		// carry the not-found code.
		String deleted = P8.text(admin.post("p8/deleteRole", "repositoryId", P8.REPO, "id", "nosuch", "type", "teamspace"), "errors");
		assertTrue(deleted, deleted.startsWith("The role could not be deleted: E_OBJECT_NOT_FOUND"));
		// the static role of the content engine's set-up, whose role class gives its access on documents and their subclasses
		String found = admin.get("p8/findRoles", "repositoryId", P8.REPO, "searchString", "Doc", "searchType", "contains", "maxResult", "10",
				"directoryName", "P8Domain", "sortType", "1").body;
		// The search for roles whose names contain "Doc" must find the set-up role and a member of
		// it by display name.
		assertTrue(found, found.contains("Document Reviewers") && found.contains("User One"));
		// The access mask is read through Number.longValue, so the check holds whether the parser
		// answers an Integer or a Long.
		assertEquals(131203L, ((Number) admin.get("p8/getRoleAccess", "repositoryId", P8.REPO, "roleId", "{1F5D0000-0000-0000-0000-000000000004}", "classId",
				"CustomerDossier").json().get("accessmask")).longValue());
	}

	@Test
	public void listsNoFavoritesOfANewUser() throws Exception {
		JSONObject favorites = admin.get("p8/listFavorites", "repositoryId", P8.REPO, "desktop", "default", "application", "navigator", "userid", "p8admin")
				.json();
		// A user who saved no favorites gets no errors key and a num_results of zero.
		assertEquals(null, favorites.get("errors"));
		assertEquals(0L, ((Number) favorites.get("num_results")).longValue());
	}

	@Test
	public void keepsSocialDataAndReadsAuditAndRelations() throws Exception {
		// The space-separated value "red blue" saves two tags, and both the save and the retrieve
		// messages count them.
		assertEquals("2 tags were saved.", P8.text(admin.post("p8/saveTag", "repositoryId", P8.REPO, "itemId", document, "value", "red blue"), "messages"));
		assertEquals("2 tags were retrieved.", P8.text(admin.get("p8/retrieveTags", "repositoryId", P8.REPO, "itemId", document), "messages"));
		assertEquals("The comment was saved.", P8.text(admin.post("p8/saveComment", "repositoryId", P8.REPO, "itemId", document, "value", "nice"), "messages"));
		JSONObject comment = (JSONObject) ((JSONArray) admin.get("p8/retrieveComments", "repositoryId", P8.REPO, "itemId", document).json().get("rows")).get(0);
		// The comment records the version it was made on; the shared document is still at version
		// 1.0.
		assertEquals("1.0", ((JSONArray) ((JSONObject) comment.get("attributes")).get("itemVersion")).get(0));
		assertEquals("The recommendation was saved.", P8.text(admin.post("p8/saveRecommendation", "repositoryId", P8.REPO, "itemId", document), "messages"));
		assertEquals("1 recommendation was retrieved.", P8.text(admin.get("p8/retrieveRecommendations", "repositoryId", P8.REPO, "itemId", document), "messages"));
		// The shared document has not been read in this test, so no download records are expected.
		assertEquals("0 download records were retrieved.", P8.text(admin.get("p8/retrieveDownloadRecords", "repositoryId", P8.REPO, "itemId", document), "messages"));
		JSONObject audit = admin.get("p8/getAuditInformation", "repositoryId", P8.REPO, "docid", document).json();
		// This request sends no includeDetails, and the detail rows must come back empty.
		assertEquals("[]", audit.get("detailRows").toString());
		JSONObject related = admin.get("p8/retrieveRelated", "repositoryId", P8.REPO, "docid", document).json();
		// A document with no relations answers the standard compound type and no related rows.
		assertEquals("p8Standard", related.get("compoundDocumentType"));
		assertEquals(0, ((JSONArray) related.get("rows")).size());
		// A new document read once must have exactly one download record.
		String read = (String) P8.document(admin, "Document", "Read", folder, "read.txt", "Read").get("id");
		assertEquals("Read", admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", read).body);
		assertEquals(1, ((JSONArray) admin.get("p8/retrieveDownloadRecords", "repositoryId", P8.REPO, "itemId", read).json().get("rows")).size());
	}

	/** getItem shows the counts of a document's comments, recommendations and reads and its tags, and a search by tag finds it. */
	@Test
	public void countsTheSocialDataAndFindsTheDocumentByTag() throws Exception {
		String id = (String) P8.document(admin, "Document", "Counted", folder, "counted.txt", "Counted").get("id");
		// Two tags here, then one comment, one recommendation and two reads, give the counts
		// expected below.
		admin.post("p8/saveTag", "repositoryId", P8.REPO, "itemId", id, "value", "tallied social");
		admin.post("p8/saveComment", "repositoryId", P8.REPO, "itemId", id, "value", "nice");
		admin.post("p8/saveRecommendation", "repositoryId", P8.REPO, "itemId", id);
		admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", id);
		admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", id);
		String shown = "";
		// Only the criteria whose names start with Clb are collected, in the order getItem answers
		// them, each as name=values followed by a space.
		for (Object c : (JSONArray) admin.post("p8/getItem", "repositoryId", P8.REPO, "docid", id).json().get("criterias"))
			if (((String) ((JSONObject) c).get("name")).startsWith("Clb"))
				shown += ((JSONObject) c).get("name") + "=" + ((JSONObject) c).get("values") + " ";
		// The tags are expected as social, tallied, which is not the order in which they were
		// saved.
		assertEquals("ClbDownloadCount=2 ClbCommentCount=1 ClbRecommendationCount=1 ClbTags=[\"social\",\"tallied\"] ", shown);
		// A search with EQUAL on the tag tallied is expected to answer just the name Counted.
		assertEquals("Counted", P8.names(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{\"objectType\":\"document\",\"search_classes\":[{\"name\":"
				+ "\"Document\",\"objectType\":\"document\",\"searchSubclasses\":true}],\"searchCriteria\":[{\"name\":\"ClbTags\",\"dataType\":\"xs:string\","
				+ "\"selectedOperator\":\"EQUAL\",\"values\":[\"tallied\"]}]}")));
	}

	/** A search by tag without result columns answers its rows with all their attributes (version, size, modified on and by). */
	@Test
	public void findsByTagWithTheRowsAttributes() throws Exception {
		// The tag alpha is saved, and the search below asks for any of alpha or beta with INANY on
		// the list-valued ClbTags.
		String id = (String) P8.document(admin, "Document", "Tagged", folder, "tagged.txt", "Tagged").get("id");
		admin.post("p8/saveTag", "repositoryId", P8.REPO, "itemId", id, "value", "alpha");
		JSONObject shown = (JSONObject) P8.row(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{\"objectType\":\"document\",\"search_classes\":"
				+ "[{\"name\":\"Document\",\"objectType\":\"document\",\"searchSubclasses\":true}],\"searchCriteria\":[{\"name\":\"ClbTags\",\"dataType\":"
				+ "\"xs:string\",\"cardinality\":\"LIST\",\"selectedOperator\":\"INANY\",\"values\":[\"alpha\",\"beta\"]}]}")).get("attributes");
		// No result columns are given, yet the row's attributes must include these four system
		// properties.
		assertTrue(shown.toString(), shown.keySet().containsAll(Arrays.asList("MajorVersionNumber", "ContentSize", "DateLastModified", "LastModifier")));
	}

	/** A search of the documents whose title starts with the text, showing the columns, sorted by a column (descending) when given. */
	static WebApp.Reply social(String start, String columns, String sortBy) throws Exception {
		// start, columns and sortBy are put into the JSON text unescaped; columns is a
		// comma-separated list of quoted names, for example "{NAME}","ClbCommentCount". When
		// sortBy is null, both sortBy and sortAsc are left out; otherwise the sort is always
		// descending.
		return admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{\"objectType\":\"document\",\"search_classes\":[{\"name\":\"Document\","
				+ "\"objectType\":\"document\",\"searchSubclasses\":true}],\"searchCriteria\":[{\"name\":\"DocumentTitle\",\"dataType\":\"xs:string\","
				+ "\"selectedOperator\":\"STARTSWITH\",\"values\":[\"" + start + "\"]}],\"resultsDisplay\":{\"columns\":[" + columns + "]"
				+ (sortBy == null ? "" : ",\"sortBy\":\"" + sortBy + "\",\"sortAsc\":false") + "}}");
	}

	/** A search with the recommendation count column lists its rows with the recommendations of each. */
	@Test
	public void listsTheRecommendationCount() throws Exception {
		// The title Liked is used by no other document here, so the prefix search in the assertion
		// matches only this one.
		String id = (String) P8.document(admin, "Document", "Liked", folder, "liked.txt", "Liked").get("id");
		admin.post("p8/saveRecommendation", "repositoryId", P8.REPO, "itemId", id);
		assertEquals("Liked", P8.names(social("Liked", "\"{NAME}\",\"ClbRecommendationCount\"", null)));
	}

	/** The row of a document the user recommended answers his recommendation, and he removes it by that id. */
	@Test
	public void answersAndRemovesTheUsersOwnRecommendation() throws Exception {
		String id = (String) P8.document(admin, "Document", "Mine", folder, "mine.txt", "Mine").get("id");
		admin.post("p8/saveRecommendation", "repositoryId", P8.REPO, "itemId", id);
		// The row's _myRecommendationId is the id of the recommendation saved just before, and
		// deleting by that id leaves zero recommendations.
		String mine = (String) P8.row(social("Mine", "\"{NAME}\",\"ClbRecommendationCount\"", null)).get("_myRecommendationId");
		assertEquals("The recommendation was deleted.", P8.text(admin.post("p8/deleteRecommendation", "repositoryId", P8.REPO, "itemId", id, "id", mine), "messages"));
		assertEquals("0 recommendations were retrieved.", P8.text(admin.get("p8/retrieveRecommendations", "repositoryId", P8.REPO, "itemId", id), "messages"));
	}

	/** A search sorted by a count column lists the documents with the most first. */
	@Test
	public void sortsByACount() throws Exception {
		// Two documents share the prefix Sorted, and only the second gets a comment.
		P8.document(admin, "Document", "Sorted none", folder, "none.txt", "None");
		String id = (String) P8.document(admin, "Document", "Sorted one", folder, "one.txt", "One").get("id");
		admin.post("p8/saveComment", "repositoryId", P8.REPO, "itemId", id, "value", "first");
		// Sorted by ClbCommentCount in descending order, the document with one comment comes
		// before the one with none.
		assertEquals("Sorted one,Sorted none", P8.names(social("Sorted", "\"{NAME}\",\"ClbCommentCount\"", "ClbCommentCount")));
	}

	/** In a list with the tags column, a document without social data has no tags, and its values after them. */
	@Test
	public void listsTheTagsOfADocumentWithoutSocialData() throws Exception {
		// This document gets no tags, comments or other social data.
		P8.document(admin, "Document", "Untagged", folder, "untagged.txt", "Untagged");
		JSONObject shown = (JSONObject) P8.row(social("Untagged", "\"{NAME}\",\"ClbTags\",\"ClbCommentCount\"", null)).get("attributes");
		// A document without tags answers an empty list typed xs:string, and its comment count is
		// 0, typed xs:integer and marked socialCount.
		assertEquals("[[],\"xs:string\"] [0,\"xs:integer\",\"socialCount\"]", shown.get("ClbTags") + " " + shown.get("ClbCommentCount"));
	}

	@Test
	public void listsNoBookmarksOfADocument() throws Exception {
		// The shared document has no bookmarks, yet the answer carries no error and a page size of
		// 25.
		JSONObject bookmarks = admin.get("p8/getBookmark", "repositoryId", P8.REPO, "itemId", document, "template_name", "Document").json();
		assertEquals(null, bookmarks.get("errors"));
		assertEquals(25L, ((Number) bookmarks.get("pageSize")).longValue());
	}

	@Test
	public void addsAndDeletesARedactionPolicy() throws Exception {
		// Reasons and roles are sent as empty JSON arrays.
		JSONObject added = admin.post("p8/addRedactionPolicy", "repositoryId", P8.REPO, "name", "Policy", "description", "Hides", "reasons", "[]", "roles", "[]")
				.json();
		assertEquals("The redaction policy was added.", ((JSONObject) ((JSONArray) added.get("messages")).get(0)).get("text"));
		// The policy answered with the addition gives the id that the update and the delete use.
		JSONObject policy = (JSONObject) ((JSONArray) added.get("policies")).get(0);
		assertEquals("Policy", policy.get("name"));
		// The update resends every field with the new name Renamed, and the answer's first policy
		// must carry it.
		JSONObject updated = admin.post("p8/updateRedactionPolicy", "repositoryId", P8.REPO, "id", (String) policy.get("id"), "name", "Renamed", "description", "Hides",
				"reasons", "[]", "roles", "[]").json();
		assertEquals("Renamed", ((JSONObject) ((JSONArray) updated.get("policies")).get(0)).get("name"));
		assertEquals("The redaction policy was deleted.",
				P8.text(admin.post("p8/deleteRedactionPolicy", "repositoryId", P8.REPO, "id", (String) policy.get("id")), "messages"));
	}

	@Test
	public void addsARedactionRole() throws Exception {
		// The answer lists the added role first, under the given name.
		JSONObject added = admin.post("p8/addRedactionRole", "repositoryId", P8.REPO, "name", "Redactors", "description", "Redact", "type", "1", "assignees", "[]")
				.json();
		assertEquals("The role was added.", ((JSONObject) ((JSONArray) added.get("messages")).get(0)).get("text"));
		assertEquals("Redactors", ((JSONObject) ((JSONArray) added.get("roles")).get(0)).get("name"));
	}

	@Test
	public void listsNoEditServiceTemplatesYetAndCreatesADocumentFromTheDefaultOne() throws Exception {
		// Before any edit-service template is added, listing them answers no error.
		assertEquals(null, admin.get("p8/retrieveEditServiceTemplates", "repositoryId", P8.REPO).json().get("errors"));
		// A document is created in the shared folder from the default template of the category
		// named in categoryId, with empty criteria and ACL; the answer must hold no error and the
		// file_ext value shown.
		JSONObject created = admin.post("p8/editServiceCreateDocument", "repositoryId", P8.REPO, "categoryId", "Word", "folderId", folder, "json_post",
				"{\"criterias\":[],\"acl\":[]}").json();
		assertEquals(null, created.get("errors"));
		assertEquals("NewWordDocument", created.get("file_ext"));
	}

	/** The client's transfer puts the file into the Aspera server's folder and fetches the staged one from it. */
	@Test
	public void checkInAndDownloadThroughTheAsperaFolder() throws Exception {
		// The default ACL of the Document class is fetched and passed on unchanged as the acl of
		// the new document.
		String acl = admin.get("p8/getDefaultInstancePermission", "repositoryId", P8.REPO, "class_name", "Document").json().get("acl").toString();
		// The setup answers a transfer specification whose destination root and cookie the
		// check-in must send back.
		JSONObject spec = (JSONObject) admin.post("p8/setupForAsperaAdd", "repositoryId", P8.REPO, "docid", folder, "template_name", "Document",
				"parm_content_source_type", "Document", "documentTitles", "[\"fast.txt\"]", "filePaths", "[\"/home/me/fast.txt\"]", "acl", acl,
				"criterias", "[[" + P8.criterion("DocumentTitle", "Fast") + "]]").json().get("transfer_spec");
		// The first character of destination_root is dropped, which gives the root that the local
		// file path and asperaPath are built on.
		String root = ((String) spec.get("destination_root")).substring(1), cookie = (String) spec.get("cookie");
		// The cookie is JSON text that maps each document title to the id of the document added
		// for it.
		String doc = (String) ((JSONObject) JSONObject.parse(cookie).get("docNameAssociations")).get("fast.txt");
		// The test writes the file itself under tmpdir/aspera/root, where the check-in reads it;
		// mkdirs creates the folders first, since Files.write does not create parent directories.
		File uploaded = new File(System.getProperty("java.io.tmpdir"), "aspera/" + root + "/fast.txt");
		uploaded.getParentFile().mkdirs();
		Files.write(uploaded.toPath(), "sent fast".getBytes("UTF-8"));
		// fileSize 9 is the byte count of "sent fast" in UTF-8, and the check-in must answer a row
		// with the same document id as the cookie.
		assertEquals(doc, P8.row(admin.post("p8/checkinContentFromAspera", "repositoryId", P8.REPO, "template_name", "Document", "docid", doc, "parm_content_source_type", "Document",
				"asperaPath", root + "/fast.txt", "fileSize", "9", "destinationRoot", root, "cookie", cookie, "isCheckin", "true",
				"criterias", "[" + P8.criterion("DocumentTitle", "Fast") + "]")).get("id"));
		// Reading the document back shows that the check-in took its content from the folder.
		assertEquals("sent fast", admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", doc).body);

		// The download stages the content and answers its path relative to the transfer folder.
		JSONObject download = admin.get("p8/asperaDownload", "repositoryId", P8.REPO, "docid", doc).json();
		String staged = (String) download.get("filePath");
		// The first source path of the transfer specification is the staged path with a leading
		// slash, and the staged file must hold the checked-in content.
		assertEquals("/" + staged, ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) download.get("asperaResponse")).get("transfer_spec")).get("paths")).get(0)).get("source"));
		assertEquals("sent fast", new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "aspera/" + staged).toPath()), "UTF-8"));
	}

	/** With NIO turned off the download is staged in the Aspera folder all the same. */
	@Test
	public void stagesTheAsperaDownloadWithoutNio() throws Exception {
		// The property is set only for this test and cleared in finally, so it does not stay set
		// for later tests even when the assertion fails.
		System.setProperty("com.ibm.ecm.struts.actions.p8.useNio", "false");
		try {
			// Staging must still write the shared document's content, "Featured", under the
			// transfer folder.
			String staged = (String) admin.get("p8/asperaDownload", "repositoryId", P8.REPO, "docid", document).json().get("filePath");
			assertEquals("Featured", new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "aspera/" + staged).toPath()), "UTF-8"));
		} finally {
			System.clearProperty("com.ibm.ecm.struts.actions.p8.useNio");
		}
	}

	/** A change of an entry template that fails leaves the template checked in. */
	@Test
	public void leavesAnEntryTemplateCheckedInWhenAChangeFails() throws Exception {
		// The template is added first so that the change below has an existing id to check out.
		String id = (String) P8.row(admin.post("p8/addEntryTemplate", "repositoryId", P8.REPO, "json_post", "{\"name\":\"Changed\",\"description\":\"d\","
				+ "\"type\":\"document\",\"objectStore\":\"OS1\",\"addClassName\":\"Document\",\"templatePermissions\":[]}")).get("id");
		// without the target object store the change fails after the check-out
		assertEquals("An error occurred.", P8.text(admin.post("p8/addEntryTemplate", "repositoryId", P8.REPO, "modifyEntryTemplate", "true", "json_post", "{\"id\":\""
				+ id + "\",\"name\":\"Changed 2\",\"type\":\"document\",\"addClassName\":\"Document\",\"templatePermissions\":[]}"), "errors"));
		// The template is read back as an EntryTemplate item, and its first IsReserved value must
		// be false.
		JSONObject template = (JSONObject) P8.row(admin.post("p8/retrieveItems", "repositoryId", P8.REPO, "docid", id, "template_name", "EntryTemplate")).get("attributes");
		assertEquals(Boolean.FALSE, ((JSONArray) template.get("IsReserved")).get(0));
	}

	@Test
	public void addsABookmarkAndListsItsTime() throws Exception {
		// A new document is used so that its bookmark list holds only the bookmark added here.
		String video = (String) P8.document(admin, "Document", "Video", folder, "video.mp4", "frames").get("id");
		// The time is sent as hh:mm:ss text and must be listed back unchanged, typed xs:string.
		admin.post("p8/addBookmark", "repositoryId", P8.REPO, "itemId", video, "bookmarkName", "Intro", "bookmarkText", "start", "bookmarkTime", "00:01:05");
		String listed = admin.get("p8/getBookmark", "repositoryId", P8.REPO, "itemId", video, "template_name", "Document").body;
		assertTrue(listed, listed.contains("\"bookmarkTime\":[\"00:01:05\",\"xs:string\"]"));
	}
}
