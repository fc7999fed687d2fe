/*
 * Runs searches through p8/search and the saved-search endpoints as p8admin, against folders and
 * documents the tests add. The class set-up makes the folder P8 Searched, keeps its id and its
 * object store id, and adds the folders Found one and Found two that the plain and IN searches
 * expect. The helper search builds the JSON fields of a STARTSWITH criterion that callers wrap in
 * braces, text builds a whole content search, and save stores a saved search under P8 Searched in
 * the kept object store.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Searches of the repository, their pages, and saved searches. */
public class P8SearchTest {
	static WebApp.Client admin;
	/**
	 * folder is the parent of every saved search; store is the object store id each saved search
	 * names.
	 */
	static String folder, store;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = P8.logOn("p8admin", "p8admin");
		JSONObject row = P8.folder(admin, "P8 Searched", null);
		folder = (String) row.get("id");
		store = (String) row.get("objectStoreId");
		// Made once here so both searchesTheRepository and the IN test can expect them.
		P8.folder(admin, "Found one", folder);
		P8.folder(admin, "Found two", folder);
	}

	/** A search of the class for the string property starting with the value. */
	static String search(String type, String className, String property, String start) {
		// No braces are added, so callers can put fields such as pageSize before it; the arguments
		// go into the JSON unescaped and must hold no quote or backslash. For ("folder", "Folder",
		// "FolderName", "Paged") it asks for Folder items, not subclasses, whose FolderName starts
		// with Paged.
		return "\"objectType\":\"" + type + "\",\"search_classes\":[{\"name\":\"" + className + "\",\"objectType\":\"" + type
				+ "\",\"searchSubclasses\":false}],\"searchCriteria\":[{\"name\":\"" + property
				+ "\",\"dataType\":\"xs:string\",\"selectedOperator\":\"STARTSWITH\",\"values\":[\"" + start + "\"]}]";
	}

	/** Saves a search of saved searches by title and answers its row. */
	static JSONObject save(String name, String start) throws Exception {
		// The saved search looks for StoredSearch documents by title and names the object store
		// OS1 of p8repo; name and start are joined in unescaped, as in search.
		return P8.row(admin.post("p8/addSearchTemplate", "repositoryId", P8.REPO, "json_post", "{\"name\":\"" + name + "\",\"permissions\":[],"
				+ "\"parentFolderId\":\"" + folder + "\",\"search_objectstores\":[{\"id\":\"" + store + "\",\"name\":\"OS1\",\"repositoryId\":\"p8repo\"}],"
				+ search("document", "StoredSearch", "DocumentTitle", start) + "}"));
	}

	@Test
	public void pagesThroughTheResults() throws Exception {
		for (String name : new String[] { "Paged 1", "Paged 2", "Paged 3", "Paged 4" })
			P8.folder(admin, name, folder);
		// pageSize 2 over four matching folders makes two full pages, in name order.
		WebApp.Reply first = admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{\"pageSize\":2," + search("folder", "Folder", "FolderName", "Paged") + "}");
		assertEquals("Paged 1,Paged 2", P8.names(first));
		// The continuationData of the first reply is passed back to fetch the next page.
		WebApp.Reply next = admin.post("p8/retrieveNextPage", "repositoryId", P8.REPO, "continuationData", (String) first.json().get("continuationData"));
		assertEquals("Paged 3,Paged 4", P8.names(next));
	}

	@Test
	public void listsTheSavedSearches() throws Exception {
		save("Listed search", "Listed");
		String listed = P8.names(admin.post("p8/getSearchTemplates", "repositoryId", P8.REPO));
		// Checks with contains, since saved searches of other tests may be listed too.
		assertTrue(listed, listed.contains("Listed search"));
	}

	@Test
	public void searchesTheRepository() throws Exception {
		WebApp.Reply found = admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{" + search("folder", "Folder", "FolderName", "Found") + "}");
		assertEquals("Found one,Found two", P8.names(found));
	}

	/** A search of documents for the text of their content. */
	static String text(String text, String operator) {
		// searchSubclasses is true and no property criteria are set; proximityDistance 1 is the
		// distance the near operator uses.
		return "{\"objectType\":\"document\",\"search_classes\":[{\"name\":\"Document\",\"objectType\":\"document\",\"searchSubclasses\":true}],"
				+ "\"searchCriteria\":[],\"search_text_criteria\":[{\"text\":\"" + text + "\",\"operator\":\"" + operator + "\",\"proximityDistance\":1}]}";
	}

	@Test
	public void searchesTheTextOfTheContent() throws Exception {
		P8.document(admin, "Document", "Fox report", null, "fox.txt", "The quick brown fox jumps");
		P8.document(admin, "Document", "Dog report", null, "dog.txt", "A lazy dog sleeps");
		// any finds a document with either word, so both reports. With near, brown and fox are
		// adjacent and match, while quick and jumps have two words between them, so the last
		// search finds nothing.
		assertEquals("Dog report,Fox report", P8.names(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", text("lazy fox", "any"))));
		assertEquals("Fox report", P8.names(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", text("brown fox", "near"))));
		assertEquals("", P8.names(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", text("quick jumps", "near"))));
	}

	@Test
	public void asksForATemplateOrCriteria() throws Exception {
		// An empty json_post with neither template nor criteria must fail with the generic error.
		assertEquals("An error occurred.", P8.text(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{}"), "errors"));
	}

	@Test
	public void savesOpensRunsAndUpdatesASavedSearch() throws Exception {
		JSONObject saved = save("Saved search", "Saved");
		assertEquals("Saved search", saved.get("name"));
		String id = (String) saved.get("id"), vsId = (String) saved.get("vsId");
		JSONObject opened = admin.get("p8/openSearchTemplate", "repositoryId", P8.REPO, "template_name", id, "vsId", vsId).json();
		assertEquals("document", opened.get("objectType"));
		// The STARTSWITH value Saved comes back as Saved%.
		assertTrue(opened.get("criterias").toString().contains("\"values\":[\"Saved%\"]"));
		String criteria = search("document", "StoredSearch", "DocumentTitle", "Saved");
		// Runs the saved search by template_name and vsId; its own title starts with Saved, so it
		// must come first.
		String found = P8.names(admin.post("p8/search", "repositoryId", P8.REPO, "template_name", id, "vsId", vsId, "json_post", "{" + criteria + "}"));
		assertTrue(found, found.startsWith("Saved search"));
		JSONObject updated = P8.row(admin.post("p8/updateSearchTemplate", "repositoryId", P8.REPO, "docid", id, "json_post",
				"{\"name\":\"Renamed search\"," + criteria + "}"));
		assertEquals("Renamed search", updated.get("name"));
	}

	@Test
	public void deletesASavedSearch() throws Exception {
		JSONObject saved = save("Deleted search", "Deleted");
		String id = (String) saved.get("id");
		// Deletes by template_name; opening it afterwards must fail.
		assertEquals("The items were deleted.", P8.text(admin.post("p8/deleteSearchTemplate", "repositoryId", P8.REPO, "template_name", id), "messages"));
		String error = P8.text(admin.get("p8/openSearchTemplate", "repositoryId", P8.REPO, "template_name", id, "vsId", (String) saved.get("vsId")), "errors");
		// Only the start and end of the message are checked; the middle is left open.
		assertTrue(error, error.startsWith("The search StoredSearch,") && error.endsWith(" cannot be found."));
	}

	/** An IN condition on a single-valued property finds the items with the value given. */
	@Test
	public void findsTheValueOfAnInConditionOnASingleValuedProperty() throws Exception {
		// Same shape as search, but with cardinality SINGLE and the IN operator, whose values are
		// whole names rather than a prefix.
		String criteria = "\"objectType\":\"folder\",\"search_classes\":[{\"name\":\"Folder\",\"objectType\":\"folder\",\"searchSubclasses\":false}],"
				+ "\"searchCriteria\":[{\"name\":\"FolderName\",\"dataType\":\"xs:string\",\"cardinality\":\"SINGLE\",\"selectedOperator\":\"IN\","
				+ "\"values\":[\"Found one\"]}]";
		assertEquals("Found one", P8.names(admin.post("p8/search", "repositoryId", P8.REPO, "json_post", "{" + criteria + "}")));
	}
}
