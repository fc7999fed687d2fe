/*
 * These tests check saved searches, unified searches and entry templates against the Invoice
 * class, including entry templates tied to folders. One admin client logs on before any test. The
 * helpers post JSON built by concatenation and read the new id from the first row of the reply.
 * Names come from CM.unique, so a test finds its own entries among those left by earlier runs.
 */
package com.ibm.ecm.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved searches and entry templates (data models installed through the admin add-on action). */
public class CMTemplateTest {
	/**
	 * Set once, before any test, by logOn.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = CM.logOnWithAddOns();
	}

	/** Saves a search of the invoices with the title; its id. */
	static String saveSearch(String name, String title) throws Exception {
		// The saved search matches invoices whose Title equals title exactly (operator EQUAL), and
		// the id is read from the first row.
		return CM.firstRow(CM.call(admin, "addSearchTemplate", "json_post", "{\"name\":\"" + name + "\",\"description\":\"d\",\"template_name\":\"Invoice\","
				+ "\"objectType\":\"document\",\"searchCriteria\":[{\"name\":\"Title\",\"dataType\":\"xs:string\",\"selectedOperator\":\"EQUAL\",\"values\":[\""
				+ title + "\"]}]}")).get("id").toString();
	}

	static String addEntryTemplate(String name) throws Exception {
		// The entry template adds documents of class Invoice, and it is named by the id of the
		// first row in the reply.
		return CM.firstRow(CM.call(admin, "addEntryTemplate", "json_post", "{\"name\":\"" + name + "\",\"description\":\"add invoices\",\"type\":\"DOCUMENT\","
				+ "\"addClassName\":\"Invoice\"}")).get("id").toString();
	}

	@Test
	public void listsSavedSearches() throws Exception {
		String name = CM.unique("Listed");
		saveSearch(name, "t");
		assertTrue(CM.names(CM.call(admin, "getSearchTemplates")).contains(name));
	}

	@Test
	public void opensSavedSearchAndSavedUnifiedSearch() throws Exception {
		// The id from saveSearch is passed as template_name when opening.
		JSONObject search = CM.call(admin, "openSearchTemplate", "template_name", saveSearch(CM.unique("Opened"), "Wanted")).json();
		assertEquals("Invoice", search.get("template_name"));
		// The criterion comes back with the single value it was saved with.
		assertTrue(String.valueOf(search.get("criterias")).contains("\"values\":[\"Wanted\"]"));
		String name = CM.unique("Unified");
		// A unified search names repositories and classes instead of search criteria.
		String unified = CM.firstRow(CM.call(admin, "addSearchTemplate", "json_post", "{\"name\":\"" + name + "\",\"repositories\":[{\"repository\":\"cmrepo\","
				+ "\"classes\":[\"Invoice\"],\"objectType\":\"document\"}],\"mappings\":[]}")).get("id").toString();
		JSONObject opened = CM.call(admin, "openUnifiedSearch", "template_name", unified).json();
		assertEquals(name, opened.get("name"));
		assertTrue(String.valueOf(opened.get("repositories")).contains("\"repository\":\"cmrepo\""));
	}

	@Test
	public void savesAndUpdatesSearchThatRuns() throws Exception {
		String title = CM.unique("Saved");
		String doc = CM.unique("Hit");
		// Both the invoice name and its title are fresh, so the saved search should match this
		// invoice alone.
		CM.addInvoice(admin, doc, title, null);
		String search = saveSearch(CM.unique("Search"), title);
		// The reply must list exactly this one invoice; an empty json_post runs the saved criteria
		// unchanged.
		assertEquals(Arrays.asList(doc), CM.names(CM.call(admin, "search", "template_name", search, "json_post", "{}")));
		// The update renames the search and changes the Title value to "none", so running it again
		// finds nothing.
		WebApp.Reply updated = CM.call(admin, "updateSearchTemplate", "docid", search, "json_post", "{\"name\":\"Renamed\",\"template_name\":\"Invoice\","
				+ "\"objectType\":\"document\",\"searchCriteria\":[{\"name\":\"Title\",\"dataType\":\"xs:string\",\"selectedOperator\":\"EQUAL\",\"values\":[\"none\"]}]}");
		assertEquals("Renamed", CM.firstRow(updated).get("name"));
		assertEquals(0, CM.rows(CM.call(admin, "search", "template_name", search, "json_post", "{}")).size());
	}

	@Test
	public void listsAndOpensEntryTemplates() throws Exception {
		String name = CM.unique("ET");
		String id = addEntryTemplate(name);
		assertTrue(CM.call(admin, "getEntryTemplates").body.contains("\"template_label\":\"" + name + "\""));
		// The entry template is opened by id, for the form of adding an item.
		JSONObject opened = CM.call(admin, "openEntryTemplate", "template_name", id, "form_type", "addItem").json();
		assertEquals("DOCUMENT", opened.get("entrytemplate_type"));
		assertEquals("Invoice", ((JSONObject) opened.get("template")).get("template_name"));
	}

	/** Associations are kept on hierarchical folders. */
	@Test
	public void authorsEntryTemplateForAFolder() throws Exception {
		String name = CM.unique("ET");
		String id = addEntryTemplate(name);
		// The association needs the itemId that openEntryTemplate reports, not the id returned by
		// addEntryTemplate.
		String itemId = (String) CM.call(admin, "openEntryTemplate", "template_name", id, "form_type", "addItem").json().get("itemId");
		// A new folder is created under RootFolder with a fresh ICM$NAME.
		String folder = CM.firstRow(CM.call(admin, "addItem", "template_name", "RootFolder", "parm_content_source_type", "Folder",
				"json_post", "[{\"criterias\":[{\"name\":\"ICM$NAME\",\"value\":\"" + CM.unique("ETFolder") + "\"}],\"childComponentValues\":[]}]")).get("id").toString();
		CM.call(admin, "saveEntryTemplateFolderAssociations", "folderDocid", folder, "json_post",
				"[{\"entryTemplateItemId\":\"" + itemId + "\",\"isDefault\":true,\"type\":\"DOCUMENT\",\"fileTypes\":[]}]");
		WebApp.Reply associated = CM.call(admin, "getEntryTemplates", "folderDocid", folder);
		assertTrue(associated.body, associated.body.contains("\"template_label\":\"" + name + "\""));
		// associationsExist tells whether the folder holds associations, as opposed to entry
		// templates listed in general.
		assertEquals(Boolean.TRUE, associated.json().get("associationsExist"));
	}

	@Test
	public void searchWithoutCriteriaOrTemplateIsAnError() throws Exception {
		// Neither template_name nor criteria is given, and the reply holds only the generic error.
		assertEquals("An error occurred.", CM.text(CM.call(admin, "search", "json_post", "{}"), "errors"));
	}

	/** An association without its entry template is refused, and the folder keeps the associations it had. */
	@Test
	public void keepsTheAssociationsWhenAnEntryLacksItsTemplate() throws Exception {
		String itemId = (String) CM.call(admin, "openEntryTemplate", "template_name", addEntryTemplate(CM.unique("ET")), "form_type", "addItem").json().get("itemId");
		String folder = CM.firstRow(CM.call(admin, "addItem", "template_name", "RootFolder", "parm_content_source_type", "Folder",
				"json_post", "[{\"criterias\":[{\"name\":\"ICM$NAME\",\"value\":\"" + CM.unique("ETFolder") + "\"}],\"childComponentValues\":[]}]")).get("id").toString();
		// A valid association is saved first so that the refused save below has something to keep.
		CM.call(admin, "saveEntryTemplateFolderAssociations", "folderDocid", folder, "json_post",
				"[{\"entryTemplateItemId\":\"" + itemId + "\",\"isDefault\":true,\"type\":\"DOCUMENT\",\"fileTypes\":[]}]");
		// This entry lacks entryTemplateItemId, and the whole save is answered with an error.
		assertEquals("An error occurred.", CM.text(CM.call(admin, "saveEntryTemplateFolderAssociations", "folderDocid", folder, "json_post",
				"[{\"isDefault\":true,\"type\":\"DOCUMENT\",\"fileTypes\":[]}]"), "errors"));
		// The earlier association is still there after the failed save.
		assertEquals(Boolean.TRUE, CM.call(admin, "getEntryTemplates", "folderDocid", folder).json().get("associationsExist"));
	}
}
