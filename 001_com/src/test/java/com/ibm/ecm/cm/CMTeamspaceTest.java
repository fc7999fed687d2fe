/*
 * These tests check teamspaces and teamspace templates: adding, listing with paging, finding the
 * teamspace of an item, exporting, deleting, permissions, and roles. One admin client and one
 * template are created before any test. Every teamspace added later is an instance of that
 * template, so the template field must be set before addTeamspace runs. Names come from CM.unique,
 * and tests look for their own names within lists that also hold earlier entries.
 */
package com.ibm.ecm.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Teamspaces, their templates and roles, and my privileges on a teamspace (data models installed through the admin add-on action). */
public class CMTeamspaceTest {
	/**
	 * Set once before any test runs, together with template.
	 */
	static WebApp.Client admin;
	/**
	 * It is assigned before the first addTeamspace call because that call writes this value into
	 * templateName. Otherwise the template itself would be posted with the text "null".
	 */
	static String template;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = CM.logOnWithAddOns();
		template = CM.unique("Template");
		addTeamspace("template", template);
	}

	/** Adds a teamspace (instance of the template) or a teamspace template; its id. */
	static String addTeamspace(String type, String name) throws Exception {
		// The JSON is built by concatenation. It has no roles, members or permissions, and its
		// state is published.
		WebApp.Reply reply = CM.call(admin, "addTeamspace", "workspaceType", type, "json_post", "{\"name\":\"" + name + "\",\"desc\":\"d\",\"state\":\"published\","
				+ "\"templateName\":\"" + template + "\",\"roles\":[],\"members\":[],\"permissions\":[]}");
		return (String) first(reply).get("id");
	}

	/**
	 * Fails with the reply body when workspaces is missing or empty, so the failure shows the
	 * server's answer rather than a NullPointerException or an index error.
	 */
	static JSONObject first(WebApp.Reply reply) throws Exception {
		JSONArray workspaces = (JSONArray) reply.json().get("workspaces");
		if (workspaces == null || workspaces.isEmpty())
			throw new AssertionError(reply.body);
		return (JSONObject) workspaces.get(0);
	}

	/**
	 * Collects the name of each workspace in reply order. A reply without workspaces ends in a
	 * NullPointerException in the loop.
	 */
	static List<Object> names(WebApp.Reply reply) throws Exception {
		List<Object> names = new ArrayList<Object>();
		for (Object workspace : (JSONArray) reply.json().get("workspaces"))
			names.add(((JSONObject) workspace).get("name"));
		return names;
	}

	@Test
	public void givesMyPrivilegesOnATeamspace() throws Exception {
		// The docid is the id of a new instance that the admin just added, so the admin is its
		// owner.
		JSONObject mine = CM.call(admin, "getUserItemPermission", "docid", addTeamspace("instance", CM.unique("Mine")), "workspaceType", "instance").json();
		assertTrue(String.valueOf(mine.get("user_permissions")).contains("\"privOwner\""));
		assertEquals("published", mine.get("state"));
	}

	@Test
	public void listsAndPagesTeamspacesAndFindsTheTeamspaceOfAnItem() throws Exception {
		String name = CM.unique("Space");
		String teamspace = addTeamspace("instance", name);
		// A second instance makes sure at least two exist, so the one-per-page listing below has a
		// next page.
		addTeamspace("instance", CM.unique("Space"));
		assertTrue(names(CM.call(admin, "listTeamspaces", "workspaceType", "instance")).contains(name));
		WebApp.Reply page = CM.call(admin, "listTeamspaces", "workspaceType", "instance", "paging", "true", "pageSize", "1");
		assertEquals(1, names(page).size());
		// The next page is asked for with the continuationData of the first page, skipping the one
		// entry already shown.
		WebApp.Reply next = CM.call(admin, "retrieveNextTeamspacePage", "continuationData", (String) page.json().get("continuationData"), "skip", "1", "pageSize", "1");
		assertEquals(1, names(next).size());
		// Each page holds one teamspace and they differ, so paging moved on rather than repeating
		// the first page.
		assertFalse(names(page).equals(names(next)));
		// The invoice is added inside the teamspace, which retrieveItemTeamspace then finds by the
		// item's id.
		String item = CM.addInvoice(admin, CM.unique("Shared"), "t", teamspace);
		assertEquals(name, first(CM.call(admin, "retrieveItemTeamspace", "id", item)).get("name"));
	}

	@Test
	public void addsTemplateAndTeamspace() throws Exception {
		String name = CM.unique("Made");
		addTeamspace("instance", name);
		assertTrue(names(CM.call(admin, "listTeamspaces", "workspaceType", "template")).contains(template));
		assertTrue(names(CM.call(admin, "listTeamspaces", "workspaceType", "instance")).contains(name));
	}

	@Test
	public void deletesTeamspace() throws Exception {
		String name = CM.unique("Doomed");
		String id = addTeamspace("instance", name);
		assertEquals("The items were deleted.", CM.text(CM.call(admin, "deleteTeamspace", "workspaceId", id, "workspaceType", "instance"), "messages"));
		assertFalse(names(CM.call(admin, "listTeamspaces", "workspaceType", "instance")).contains(name));
	}

	@Test
	public void exportsTemplates() throws Exception {
		String name = CM.unique("Exported");
		// Uses a GET on the cm/exportTeamspaces path and names desktop and repository itself.
		WebApp.Reply export = admin.get("cm/exportTeamspaces", "desktop", "default", "repositoryId", "cmrepo", "workspaceId", addTeamspace("template", name));
		JSONObject file = export.json();
		assertEquals("cm", file.get("repoType"));
		// The first exported template is the one whose id was passed.
		assertEquals(name, ((JSONObject) ((JSONArray) file.get("templates")).get(0)).get("name"));
	}

	@Test
	public void addsListsAndDeletesRoles() throws Exception {
		String name = CM.unique("Auditor");
		WebApp.Reply added = CM.call(admin, "addRole", "name", name, "description", "audits");
		// The id is read from the first role in the reply and then used to delete that role.
		String id = (String) ((JSONObject) ((JSONArray) added.json().get("roles")).get(0)).get("id");
		assertTrue(CM.call(admin, "listRoles").body.contains("\"name\":\"" + name + "\""));
		assertEquals("The role was deleted.", CM.text(CM.call(admin, "deleteRole", "id", id), "messages"));
		// After deletion the name no longer appears anywhere in the role list.
		assertFalse(CM.call(admin, "listRoles").body.contains("\"name\":\"" + name + "\""));
	}
}
