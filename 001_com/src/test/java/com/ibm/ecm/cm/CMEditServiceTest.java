/*
 * Exercises three features of an Invoice or edit service template as ICMADMIN: share status, edit
 * service templates with their category default, and drafts. One client logged on with the add-ons
 * in @BeforeClass serves every test. Each test either makes its own category with CM.unique or
 * lists templates first, so the tests can run in any order. Templates are uploaded as multipart
 * addItem posts, whose answer is JSON wrapped in an HTML text area and unwrapped by uploadedId.
 * Contents are read back through getDocument to check which bytes a document holds.
 */
package com.ibm.ecm.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Share status, edit service templates, drafts (data models installed through the admin add-on action, and on first use). */
public class CMEditServiceTest {
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = CM.logOnWithAddOns();
		// The share tracking add-on is added for Invoice on top of the shared add-ons, followed by
		// a second logon, as CM.logOnWithAddOns does after its add-on call.
		admin.post("admin/cm/addAddOn", "desktop", "default", "repositoryId", "cmrepo", "application", "navigator", "values", "CIWEBBoxShareTracking:Invoice");
		CM.call(admin, "logon", "userid", "ICMADMIN", "password", "password");
	}

	/** The id of the first row of an answer to an upload (JSON in an HTML text area). */
	static String uploadedId(WebApp.Reply reply) throws Exception {
		// The pattern strips the leading "{}&&<html><body><textarea>" and everything from
		// "</textarea>" to the end. The rest is HTML-unescaped before parsing, so
		// "{&quot;rows&quot;:[...]}" becomes {"rows":[...]}. A body without that wrapper is parsed
		// as it stands.
		JSONObject json = JSONObject.parse(StringEscapeUtils.unescapeHtml(reply.body.replaceAll("^\\{\\}&&<html><body><textarea>|</textarea>.*$", "")));
		return (String) ((JSONObject) ((JSONArray) json.get("rows")).get(0)).get("id");
	}

	static String content(String id) throws Exception {
		// getDocument is read with a GET, and its raw body is the stored content of the document.
		return admin.get("cm/getDocument", "desktop", "default", "repositoryId", "cmrepo", "docid", id).body;
	}

	/** The share is recorded as the proxy user, whose password the administrator sets on the repository. */
	@Test
	public void recordsAndClearsTheShareStatus() throws Exception {
		// The proxy password must be set on cmrepo's configuration before setShareStatus records
		// anything.
		admin.post("admin/configuration", "desktop", "default", "action", "update", "configuration", "RepositoryConfig", "id", "cmrepo",
				"json_post", "{\"taskMgrProxyPwd\":\"password\"}");
		String id = CM.addInvoice(admin, CM.unique("Shared"), "t", null);
		WebApp.Reply shared = CM.call(admin, "setShareStatus", "docid", id, "shareStatusUpdateType", "update", "value", "BOX42", "shareMode", "0");
		// An update with value BOX42 and shareMode 0 answers a boxFileId array whose first value
		// is BOX42.
		assertTrue(shared.body, shared.body.contains("\"boxFileId\":[\"BOX42\""));
		// The clbShareId attribute is a JSON text holding the share under key "b". After the
		// delete it is read again and must be the empty object "{}".
		assertTrue(String.valueOf(CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", id)), "clbShareId")).contains("\"b\":\"BOX42\""));
		CM.call(admin, "setShareStatus", "docid", id, "shareStatusUpdateType", "delete");
		assertEquals("{}", CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", id)), "clbShareId"));
	}

	/** A template of the category becomes its default and the content of a new document. */
	@Test
	public void listsTemplatesSetsTheDefaultAndCreatesADocument() throws Exception {
		String category = CM.unique("Cat");
		// Listing the fresh category before any upload is the first use that the class comment
		// names, so it comes before any ClbEditServiceTemplate is added.
		CM.call(admin, "retrieveEditServiceTemplates", "categoryId", category);
		String template = uploadedId(admin.upload("cm/addItem", "letter.docx", "letter template".getBytes("UTF-8"), "desktop", "default",
				"repositoryId", "cmrepo", "template_name", "ClbEditServiceTemplate", "parm_content_source_type", "Document", "mimetype", "application/msword",
				"parm_part_filename", "letter.docx", "docid", "", "childComponentValues", "[]",
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"Letter\"},{\"name\":\"clbCategoryId\",\"value\":\"" + category + "\"}]"));
		// The template is checked out before it becomes the default;
		// keepsTheDefaultWhenTheNewOneIsRefused shows that without this the change is refused.
		CM.call(admin, "lock", "docid", template, "template_name", "ClbEditServiceTemplate");
		CM.call(admin, "setDefaultEditTemplate", "docid", template, "categoryId", category);
		JSONObject listed = CM.firstRow(CM.call(admin, "retrieveEditServiceTemplates", "categoryId", category));
		assertEquals(template, listed.get("id"));
		assertEquals("true", CM.attribute(listed, "clbDefault"));
		// The document is created from the template id and file name with no criteria and an empty
		// ACL. Its id comes back under "docid", and its content must equal the uploaded "letter
		// template" bytes.
		String document = (String) CM.call(admin, "editServiceCreateDocument", "editServiceTemplateId", template, "editServiceTemplateName", "letter.docx",
				"categoryId", category, "json_post", "{\"criterias\":[],\"acl\":[]}").json().get("docid");
		assertEquals("letter template", content(document));
	}

	/** A draft keeps the content saved into it until it is saved to the document. */
	@Test
	public void savesIntoADraftAndTheDraftToTheDocument() throws Exception {
		// Listing templates with no category is the first use for this test, whichever test runs
		// first.
		CM.call(admin, "retrieveEditServiceTemplates");
		String document = (String) CM.call(admin, "editServiceCreateDocument", "categoryId", "Word", "json_post", "{\"criterias\":[],\"acl\":[]}").json().get("docid");
		// The content before any draft is kept, because saving into a draft must leave the
		// document unchanged until the draft is saved to it.
		String blank = content(document);
		assertEquals("{}", CM.call(admin, "editServiceCreateDraft", "docid", document).json().toString());
		admin.upload("cm/editServiceSaveInDraft", "d.docx", "first draft".getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo", "docid", document);
		// The second save replaces the first, so "second draft" is what later reaches the
		// document.
		admin.upload("cm/editServiceSaveInDraft", "d.docx", "second draft".getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo", "docid", document);
		// While a draft exists, clbICMDraft holds text containing " ICMDraft ". After
		// editServiceSaveDraftToDocument it becomes "".
		assertTrue(String.valueOf(CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", document)), "clbICMDraft")).contains(" ICMDraft "));
		assertEquals(blank, content(document));
		CM.call(admin, "editServiceSaveDraftToDocument", "docid", document);
		assertEquals("second draft", content(document));
		assertEquals("", CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", document)), "clbICMDraft"));
	}

	/** A template that cannot become the default (it is not checked out) leaves the category its old default. */
	@Test
	public void keepsTheDefaultWhenTheNewOneIsRefused() throws Exception {
		String category = CM.unique("Cat");
		CM.call(admin, "retrieveEditServiceTemplates", "categoryId", category);
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++)
			ids[i] = uploadedId(admin.upload("cm/addItem", "t" + i + ".docx", "text".getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo",
					"template_name", "ClbEditServiceTemplate", "parm_content_source_type", "Document", "mimetype", "application/msword",
					"parm_part_filename", "t" + i + ".docx", "docid", "", "childComponentValues", "[]",
					"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"T" + i + "\"},{\"name\":\"clbCategoryId\",\"value\":\"" + category + "\"}]"));
		CM.call(admin, "lock", "docid", ids[0], "template_name", "ClbEditServiceTemplate");
		CM.call(admin, "setDefaultEditTemplate", "docid", ids[0], "categoryId", category);
		// This second lock is on ids[0] again, so ids[1] is not checked out when it is made the
		// default.
		CM.call(admin, "lock", "docid", ids[0], "template_name", "ClbEditServiceTemplate");
		CM.call(admin, "setDefaultEditTemplate", "docid", ids[1], "categoryId", category);
		for (Object row : CM.rows(CM.call(admin, "retrieveEditServiceTemplates", "categoryId", category)))
			assertEquals(ids[0].equals(((JSONObject) row).get("id")) ? "true" : "", CM.attribute((JSONObject) row, "clbDefault"));
	}
}
