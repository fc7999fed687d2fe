/*
 * These tests check a CM user's session against the library server: logging on, changing a
 * password and logging off, profile and privileges, and what the server defines (servers, item
 * types, attributes, foreign keys, MIME types, languages, users, groups, export properties). They
 * also cover favorites and the error paths of logon. Most tests reuse one admin client that logs
 * on once before any test runs. Tests that need their own session build a fresh client, so the
 * shared one is never logged off.
 */
package com.ibm.ecm.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The session of a CM user and what the library server defines; logon error paths. */
public class CMSessionTest {
	/**
	 * Shared by every test in the class and set only in logOn; no test logs it off or changes its
	 * password.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = CM.logOn("ICMADMIN");
	}

	/**
	 * String.valueOf gives the JSON text of the value, or "null" when the key is absent;
	 * answersForeignKeyValues depends on that "null".
	 */
	static String list(WebApp.Reply reply, String key) throws Exception {
		return String.valueOf(reply.json().get(key));
	}

	@Test
	public void logsOnChangesPasswordAndLogsOff() throws Exception {
		WebApp.Client user = CM.logOn("USER2");
		// USER2's password goes from "password" to "secret2" here; the steps below must restore
		// it, or later runs cannot log on as USER2.
		assertEquals("The password of USER2 was changed.", CM.text(CM.call(user, "changePassword", "userid", "USER2", "password", "password", "new_password", "secret2"), "messages"));
		// A fresh client proves that the new password works for a separate logon.
		WebApp.Client again = WebApp.client();
		WebApp.Reply logon = CM.call(again, "logon", "userid", "USER2", "password", "secret2");
		// The first argument is the failure message, so a failed logon shows the whole reply.
		assertEquals(logon.body, "USER2", logon.json().get("userID"));
		// The password is set back before logoff, while this client still has a session.
		CM.call(again, "changePassword", "userid", "USER2", "password", "secret2", "new_password", "password");
		assertEquals("You are logged off CM8 ICMNLSDB.", CM.text(CM.call(again, "logoff"), "messages"));
		// After logoff, any further action on the same client is answered with the CM.EXPIRED
		// error text.
		assertEquals(CM.EXPIRED, CM.text(CM.call(again, "getPrivileges"), "errors"));
	}

	@Test
	public void givesProfileAndPrivileges() throws Exception {
		assertEquals("true", CM.call(admin, "getProfile").json().get("canViewContent"));
		// Takes the first entry of the servers array; a different reply shape fails with a
		// ClassCastException rather than an assertion.
		JSONObject server = (JSONObject) ((JSONArray) CM.call(admin, "getPrivileges").json().get("servers")).get(0);
		assertEquals(Boolean.TRUE, server.get("priv_addItem"));
		assertEquals(Boolean.TRUE, server.get("priv_workflow"));
	}

	@Test
	public void listsServers() throws Exception {
		// The list holds exactly one server.
		assertEquals("[\"ICMNLSDB\"]", list(CM.call(admin, "listServers", "action", "list"), "list"));
	}

	@Test
	public void discoversItemTypesAndAttributes() throws Exception {
		assertTrue(CM.call(admin, "getItemTypes").body.contains("\"template_name\":\"Invoice\""));
		WebApp.Reply invoice = CM.call(admin, "openContentClass", "template_name", "Invoice");
		assertEquals("DOCUMENT", invoice.json().get("classification"));
		assertTrue(invoice.body, list(invoice, "parm_childcomponents").contains("\"template_name\":\"LineItem\""));
		// json_post carries a value for Title, and the reply still names the class it describes.
		assertEquals("Invoice", CM.call(admin, "getDependentAttributeInfo", "template_name", "Invoice", "json_post", "{\"Title\":\"x\"}").json().get("template_name"));
		assertEquals("Invoice was opened.", CM.text(CM.call(admin, "getForeignKeyValues", "template_name", "Invoice", "criteria_name", "Title",
				"criteria_names", "Title", "criteria_values", "x"), "messages"));
		// This is a substring match, so it also depends on the keys being written in the order
		// label, value, searchable.
		assertTrue(list(CM.call(admin, "retrieveSystemProperties", "template_name", "Invoice"), "objectTypes").contains("{\"label\":\"Created by\",\"value\":\"createdBy\",\"searchable\":true}"));
	}

	/** The seed's foreign key of Invoice (Country, Vendor on the Supplier items): the vendors of the country chosen; a name outside the key, none. */
	@Test
	public void answersForeignKeyValues() throws Exception {
		// criteria_names and criteria_values are paired by position: Country gets Germany and
		// Vendor gets the empty string.
		WebApp.Reply vendors = CM.call(admin, "getForeignKeyValues", "template_name", "Invoice", "criteria_name", "Country",
				"criteria_names", "Country", "criteria_values", "Germany", "criteria_names", "Vendor", "criteria_values", "");
		// The Vendor values narrowed by Germany come back as exactly two names, in this order.
		assertEquals(vendors.body, "[{\"name\":\"Vendor\",\"validValues\":[\"Acme GmbH\",\"Rhein Papier AG\"]}]", list(vendors, "criterias"));
		WebApp.Reply unknown = CM.call(admin, "getForeignKeyValues", "template_name", "Invoice", "criteria_name", "Colour",
				"criteria_names", "Country", "criteria_values", "Germany", "criteria_names", "Vendor", "criteria_values", "");
		// When neither criterias nor errors is in the reply, list gives "null" twice and the
		// concatenation is "nullnull". So an unknown criterion name yields no values and no error.
		assertEquals(unknown.body, "nullnull", list(unknown, "criterias") + list(unknown, "errors"));
	}

	@Test
	public void listsMimeTypesAndLanguages() throws Exception {
		assertTrue(list(CM.call(admin, "listMIMETypes", "action", "list"), "list").contains("\"text/plain\""));
		assertEquals("[\"ENU\"]", list(CM.call(admin, "listLanguages", "action", "list"), "list"));
	}

	@Test
	public void findsUsersAndGroups() throws Exception {
		WebApp.Reply found = CM.call(admin, "findUsers", "searchString", "USER", "maxResult", "10");
		assertEquals("The users were retrieved.", CM.text(found, "messages"));
		String users = list(found, "items");
		// "USER" matches USER1 and USER2 but not ICMADMIN, and the negative check confirms the
		// search matches by content, not by listing everyone.
		assertTrue(users, users.contains("\"name\":\"USER1\"") && users.contains("\"name\":\"USER2\"") && !users.contains("ICMADMIN"));
		assertTrue(list(CM.call(admin, "findGroups", "searchString", "STA", "maxResult", "10"), "items").contains("\"name\":\"STAFF\""));
	}

	/** A favorite is named by the desktop user (p8admin) and listed with the CM user of the repository. */
	@Test
	public void listsFavorites() throws Exception {
		// The desktop logon as p8admin comes first, and the repository logon as ICMADMIN second.
		// The favorite's id carries the desktop user, while its list id carries the repository
		// user.
		WebApp.Client user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		CM.call(user, "logon", "userid", "ICMADMIN", "password", "password");
		String doc = CM.addInvoice(user, CM.unique("Fav"), "t", null);
		user.post("user", "desktop", "default", "application", "navigator", "action", "add", "configuration", "FavoriteConfig",
				"id", "default.p8admin.cmrepo.F1", "update_list_id", "default.cmrepo.ICMADMIN", "update_list_configuration", "UserConfig",
				"update_list_type", "favorites", "json_post", "{\"alias\":\"My invoice\",\"repositoryId\":\"cmrepo\",\"type\":\"document\",\"itemId\":\"" + doc + "\"}");
		// The favorites are looked up by the repository user's list id, and the first row is the
		// invoice added above.
		WebApp.Reply favorites = CM.call(user, "listFavorites", "application", "navigator", "userid", "default.cmrepo.ICMADMIN");
		assertEquals(favorites.body, doc, CM.firstRow(favorites).get("id"));
	}

	@Test
	public void givesExportProperties() throws Exception {
		String properties = list(CM.call(admin, "getExportProperties", "classes", "Invoice"), "properties");
		assertTrue(properties, properties.contains("{\"displayName\":\"Title\",\"value\":\"Title\"}"));
		assertTrue(properties, properties.contains("{\"displayName\":\"Created by\",\"value\":\"createdBy\"}"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		WebApp.Reply reply = CM.call(WebApp.client(), "logon", "userid", "USER1", "password", "wrong");
		assertEquals("The user ID or password is not valid for the server.", CM.text(reply, "errors"));
	}

	@Test
	public void tooLongPasswordIsRefusedBeforeTheServer() throws Exception {
		// This password has 33 characters and gets the same message as a wrong password.
		WebApp.Reply reply = CM.call(WebApp.client(), "logon", "userid", "USER1", "password", "123456789012345678901234567890123");
		assertEquals("The user ID or password is not valid for the server.", CM.text(reply, "errors"));
	}

	@Test
	public void wrongOldPasswordChangesNothing() throws Exception {
		WebApp.Reply reply = CM.call(CM.logOn("USER1"), "changePassword", "userid", "USER1", "password", "wrong", "new_password", "other");
		assertEquals("The user ID or password is not valid for the server.", CM.text(reply, "errors"));
		// A fresh logon with the old password still works, so the refused change altered nothing.
		assertEquals("USER1", CM.call(WebApp.client(), "logon", "userid", "USER1", "password", "password").json().get("userID"));
	}

	/** The first lookup of a foreign key, before any value is chosen, sends no criteria. */
	@Test
	public void answersForeignKeyValuesWithoutCriteria() throws Exception {
		// No criteria_names or criteria_values are sent at all, and the lookup still succeeds.
		assertEquals("Invoice was opened.", CM.text(CM.call(admin, "getForeignKeyValues", "template_name", "Invoice", "criteria_name", "Country"), "messages"));
	}
}
