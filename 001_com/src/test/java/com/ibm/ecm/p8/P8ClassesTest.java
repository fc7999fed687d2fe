/*
 * Exercises the class-related endpoints of the repository service over HTTP as an administrator
 * who logs on once for the whole class. Most tests send a request, turn one named part of the JSON
 * answer into text with the helper below, and check that it contains an expected fragment, so the
 * field names and their spelling in the answers matter. One test feeds a found class list through
 * P8ClassesMediator and checks that serializing it gives the same items back.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.mediator.p8.P8ClassesMediator;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** Classes and property definitions, security of items and classes, exportable columns. */
public class P8ClassesTest {
	/**
	 * Session shared by every test; it is set once before any test runs.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = P8.logOn("p8admin", "p8admin");
	}

	/**
	 * Turns one named part of a reply's JSON into text; String.valueOf maps a missing (null) part
	 * to the text "null", so a missing part fails the contains checks with a message rather than
	 * throwing.
	 */
	static String of(WebApp.Reply reply, String part) throws Exception {
		return String.valueOf(reply.json().get(part));
	}

	@Test
	public void findsAndOpensClasses() throws Exception {
		WebApp.Reply found = admin.get("p8/findClasses", "repositoryId", P8.REPO, "class_name", "Document");
		// The reply body is the failure message, so a failed check shows what the server answered.
		assertTrue(found.body, of(found, "datastore").contains("\"template_name\":\"StoredSearch\""));
		JSONObject opened = admin.get("p8/openContentClass", "repositoryId", P8.REPO, "template_name", "StoredSearch").json();
		// StoredSearch is expected to open with Document as its parent, and Document with
		// Containable as its parent.
		assertEquals("Document", opened.get("parentClassId"));
		assertEquals("Containable", admin.get("p8/openContentClass", "repositoryId", P8.REPO, "template_name", "Document").json().get("parentClassId"));
		assertTrue(opened.get("criterias").toString().contains("\"name\":\"DocumentTitle\""));
	}

	@Test
	public void readsBackTheClassesItFinds() throws Exception {
		JSONObject datastore = (JSONObject) admin.get("p8/findClasses", "repositoryId", P8.REPO, "class_name", "Document").json().get("datastore");
		JSONObject found = new JSONObject();
		found.put("repositoryId", P8.REPO);
		found.put("templates", datastore.get("items"));
		P8ClassesMediator mediator = new P8ClassesMediator(null, null, Locale.ENGLISH);
		mediator.fromJSONObject(found);
		// The limit is raised to the largest int before serializing, because the assertion expects
		// every found item back, in the same order.
		mediator.setMaxClasses(Integer.MAX_VALUE);
		assertEquals(datastore.get("items"), ((JSONObject) mediator.toJSONObject().get("datastore")).get("items"));
	}

	@Test
	public void describesPropertiesAndDependentValues() throws Exception {
		WebApp.Reply described = admin.get("p8/getPropertyDescs", "repositoryId", P8.REPO, "objectType", "folder", "operator", "all");
		assertTrue(described.body, of(described, "objectTypes").contains("\"value\":\"FolderName\""));
		WebApp.Reply dependent = admin.post("p8/getDependentAttributeInfo", "repositoryId", P8.REPO, "template_name", "Document", "json_post",
				"{\"DocumentTitle\":\"Shown\"}");
		assertTrue(dependent.body, of(dependent, "criterias").contains("\"value\":\"Shown\""));
	}

	@Test
	public void showsItemAndClassSecurity() throws Exception {
		String folder = (String) P8.folder(admin, "P8 Secured", null).get("id");
		String acl = of(admin.get("p8/getItemPermission", "repositoryId", P8.REPO, "docid", folder), "acl");
		assertTrue(acl, acl.contains("\"granteeName\":\"#AUTHENTICATED-USERS\""));
		String defaults = of(admin.get("p8/getDefaultInstancePermission", "repositoryId", P8.REPO, "class_name", "Document"), "acl");
		assertTrue(defaults, defaults.contains("\"granteeName\":\"p8admin\""));
		// The repository is expected to hold no security policies, so the message reports a count
		// of 0.
		assertEquals("0 security policies were found.", P8.text(admin.get("p8/getSecurityPolicies", "repositoryId", P8.REPO), "messages"));
	}

	@Test
	public void listsTheExportableColumns() throws Exception {
		String columns = of(admin.get("p8/getExportProperties", "repositoryId", P8.REPO, "classes", "Document"), "properties");
		// Both the pseudo column for the class, with the value {CLASS}, and the DocumentTitle
		// property must be among the exportable columns.
		assertTrue(columns, columns.contains("{\"displayName\":\"Class\",\"value\":\"{CLASS}\"}") && columns.contains("\"value\":\"DocumentTitle\""));
	}

	@Test
	public void namesAnUnknownClassAnError() throws Exception {
		// An unknown class name answers only the generic error text under errors.
		assertEquals("An error occurred.", P8.text(admin.get("p8/getExportProperties", "repositoryId", P8.REPO, "classes", "NoSuchClass"), "errors"));
	}

	@Test
	public void describesTheClassPropertiesWithoutAnOperator() throws Exception {
		// Unlike the folder request above, this one sends no operator parameter, and the answer
		// must still list DocumentTitle.
		WebApp.Reply described = admin.get("p8/getPropertyDescs", "repositoryId", P8.REPO, "objectType", "document");
		assertTrue(described.body, of(described, "objectTypes").contains("\"value\":\"DocumentTitle\""));
	}
}
