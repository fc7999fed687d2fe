package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * P8-25..27, P8-29..34, P8-36, P8-38, P8-39, P8-42, P8-44: entry templates, teamspaces and roles, favorites, social
 * data, audit, related documents, bookmarks, redaction, edit service and Aspera. The object store has none of the add-ons
 * whose classes these features keep their data in (the add-on import data is not part of the project), and no Aspera
 * server is configured: the tests hold what the actions answer here.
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

	@Test
	public void p844AsperaTransfersNeedTheAsperaServer() throws Exception {
		String setUp = P8.text(admin.post("p8/setupForAsperaAdd", "repositoryId", P8.REPO, "docid", folder, "template_name", "Document",
				"parm_content_source_type", "Document"), "errors");
		assertTrue(setUp, setUp.startsWith("The file transfer could not be set up"));
		assertEquals("The document could not be checked in.", P8.text(admin.post("checkinContentFromAspera", "repositoryId", P8.REPO), "errors"));
	}
}
