package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * P8-25..27, P8-29..34, P8-36, P8-38, P8-39, P8-42, P8-44: entry templates, teamspaces and roles, favorites, social
 * data, audit, related documents, bookmarks, redaction, edit service and Aspera. The object store has none of the add-ons
 * whose classes these features keep their data in (the add-on import data is not part of the project): the tests hold
 * what the actions answer here. Aspera transfers go through the folder of the Aspera settings (asperaFileLocation).
 */
public class P8FeaturesTest {
	static WebApp.Client admin;
	static String folder, document;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = P8.logOn("p8admin", "p8admin");
		folder = (String) P8.folder(admin, "P8 Features", null).get("id");
		document = (String) P8.document(admin, "Document", "Featured", folder, "featured.txt", "Featured").get("id");
	}

	@Test
	public void p825And26EntryTemplatesNeedTheirAddOn() throws Exception {
		JSONObject templates = admin.get("p8/getEntryTemplates", "repositoryId", P8.REPO).json();
		assertEquals(0L, ((Number) templates.get("num_templates")).longValue());
		assertEquals("An error occurred.", P8.text(admin.get("p8/getEntryTemplates", "repositoryId", P8.REPO), "errors"));
		assertEquals("The request parameter folderDocid is missing.",
				P8.text(admin.post("p8/saveEntryTemplateFolderAssociations", "repositoryId", P8.REPO, "json_post", "{}"), "errors"));
	}

	@Test
	public void p827ListsNoTeamspacesButTheUsersRightsOnAFolder() throws Exception {
		assertEquals("The teamspaces could not be retrieved.", P8.text(admin.get("p8/listTeamspaces", "repositoryId", P8.REPO, "desktop", "default"), "errors"));
		String rights = admin.get("p8/getUserItemPermission", "repositoryId", P8.REPO, "docid", folder, "workspaceType", "instance").json()
				.get("user_permissions").toString();
		assertTrue(rights, rights.contains("privEdit") && rights.contains("privDelete"));
	}

	@Test
	public void p829And30TeamspaceExportAndRolesNeedTheirAddOn() throws Exception {
		assertEquals("The teamspaces could not be exported.",
				P8.text(admin.post("p8/exportTeamspaces", "repositoryId", P8.REPO, "desktop", "default", "json_post", "[]"), "errors"));
		String deleted = P8.text(admin.post("p8/deleteRole", "repositoryId", P8.REPO, "id", "nosuch", "type", "teamspace"), "errors");
		assertTrue(deleted, deleted.startsWith("The role could not be deleted: E_OBJECT_NOT_FOUND"));
		assertEquals(-2L, ((Number) admin.get("p8/getRoleAccess", "repositoryId", P8.REPO, "roleId", "nosuch", "classId", "Document").json()
				.get("accessmask")).longValue());
	}

	@Test
	public void p831ListsNoFavoritesOfANewUser() throws Exception {
		JSONObject favorites = admin.get("p8/listFavorites", "repositoryId", P8.REPO, "desktop", "default", "application", "navigator", "userid", "p8admin")
				.json();
		assertEquals(null, favorites.get("errors"));
		assertEquals(0L, ((Number) favorites.get("num_results")).longValue());
	}

	@Test
	public void p832To34ReadsSocialDataAuditAndRelations() throws Exception {
		assertEquals("0 tags were retrieved.", P8.text(admin.get("p8/retrieveTags", "repositoryId", P8.REPO, "itemId", document), "messages"));
		assertEquals("0 comments were retrieved.", P8.text(admin.get("p8/retrieveComments", "repositoryId", P8.REPO, "itemId", document), "messages"));
		JSONObject audit = admin.get("p8/getAuditInformation", "repositoryId", P8.REPO, "docid", document).json();
		assertEquals("[]", audit.get("detailRows").toString());
		JSONObject related = admin.get("p8/retrieveRelated", "repositoryId", P8.REPO, "docid", document).json();
		assertEquals("p8Standard", related.get("compoundDocumentType"));
		assertEquals(0, ((JSONArray) related.get("rows")).size());
	}

	@Test
	public void p836ListsNoBookmarksOfADocument() throws Exception {
		JSONObject bookmarks = admin.get("p8/getBookmark", "repositoryId", P8.REPO, "itemId", document, "template_name", "Document").json();
		assertEquals(null, bookmarks.get("errors"));
		assertEquals(25L, ((Number) bookmarks.get("pageSize")).longValue());
	}

	@Test
	public void p838AddsAndDeletesARedactionPolicy() throws Exception {
		JSONObject added = admin.post("p8/addRedactionPolicy", "repositoryId", P8.REPO, "name", "Policy", "description", "Hides", "reasons", "[]", "roles", "[]")
				.json();
		assertEquals("The redaction policy was added.", ((JSONObject) ((JSONArray) added.get("messages")).get(0)).get("text"));
		JSONObject policy = (JSONObject) ((JSONArray) added.get("policies")).get(0);
		assertEquals("Policy", policy.get("name"));
		assertEquals("The redaction policy was deleted.",
				P8.text(admin.post("p8/deleteRedactionPolicy", "repositoryId", P8.REPO, "id", (String) policy.get("id")), "messages"));
	}

	@Test
	public void p839AddsARedactionRole() throws Exception {
		JSONObject added = admin.post("p8/addRedactionRole", "repositoryId", P8.REPO, "name", "Redactors", "description", "Redact", "type", "1", "assignees", "[]")
				.json();
		assertEquals("The role was added.", ((JSONObject) ((JSONArray) added.get("messages")).get(0)).get("text"));
		assertEquals("Redactors", ((JSONObject) ((JSONArray) added.get("roles")).get(0)).get("name"));
	}

	@Test
	public void p842EditServiceTemplatesNeedTheirAddOn() throws Exception {
		assertEquals("An error occurred.", P8.text(admin.get("p8/retrieveEditServiceTemplates", "repositoryId", P8.REPO), "errors"));
	}

	/** P8-44, P8-45: the client's transfer puts the file into the Aspera server's folder and fetches the staged one from it. */
	@Test
	public void p844And45CheckInAndDownloadThroughTheAsperaFolder() throws Exception {
		String acl = ((JSONObject) admin.get("p8/getDefaultInstancePermission", "repositoryId", P8.REPO, "class_name", "Document").json()).get("acl").toString();
		JSONObject spec = (JSONObject) admin.post("p8/setupForAsperaAdd", "repositoryId", P8.REPO, "docid", folder, "template_name", "Document",
				"parm_content_source_type", "Document", "documentTitles", "[\"fast.txt\"]", "filePaths", "[\"/home/me/fast.txt\"]", "acl", acl,
				"criterias", "[[" + P8.criterion("DocumentTitle", "Fast") + "]]").json().get("transfer_spec");
		String root = ((String) spec.get("destination_root")).substring(1), cookie = (String) spec.get("cookie");
		String doc = (String) ((JSONObject) JSONObject.parse(cookie).get("docNameAssociations")).get("fast.txt");
		File uploaded = new File(System.getProperty("java.io.tmpdir"), "aspera/" + root + "/fast.txt");
		uploaded.getParentFile().mkdirs();
		Files.write(uploaded.toPath(), "sent fast".getBytes("UTF-8"));
		admin.post("p8/checkinContentFromAspera", "repositoryId", P8.REPO, "template_name", "Document", "docid", doc, "parm_content_source_type", "Document",
				"asperaPath", root + "/fast.txt", "fileSize", "9", "destinationRoot", root, "cookie", cookie, "isCheckin", "true",
				"criterias", "[" + P8.criterion("DocumentTitle", "Fast") + "]");
		assertEquals("sent fast", admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", doc).body);

		JSONObject download = admin.get("p8/asperaDownload", "repositoryId", P8.REPO, "docid", doc).json();
		String staged = (String) download.get("filePath");
		assertEquals("/" + staged, ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) download.get("asperaResponse")).get("transfer_spec")).get("paths")).get(0)).get("source"));
		assertEquals("sent fast", new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "aspera/" + staged).toPath()), "UTF-8"));
	}
}
