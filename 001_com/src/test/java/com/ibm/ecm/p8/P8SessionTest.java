/*
 * Checks the session endpoints: logon and logoff of a new client, refusal of a wrong password, and
 * the profile, privileges, directory searches, object store names and connection points read
 * through a shared p8admin client. Tests that log on or off use a client of their own, so the
 * shared one stays connected for the rest.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The P8 connection, the user's profile and privileges, the directory and the domain. */
public class P8SessionTest {
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = P8.logOn("p8admin", "p8admin");
	}

	@Test
	public void logsOnAndOff() throws Exception {
		// A client of its own, so logging it off leaves admin connected.
		WebApp.Client user = WebApp.client();
		JSONObject logon = user.post("p8/logon", "desktop", "default", "repositoryId", P8.REPO, "userid", "user1", "password", "password1").json();
		assertEquals("user1", logon.get("userID"));
		assertEquals(Boolean.TRUE, logon.get("connected"));
		assertEquals("You are logged off p8repo.", P8.text(user.post("p8/logoff", "repositoryId", P8.REPO), "messages"));
		// A call after logoff must report the expired session rather than answer.
		assertEquals("Your session has expired. Log in again.", P8.text(user.get("p8/getPrivileges", "repositoryId", P8.REPO), "errors"));
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		WebApp.Reply logon = WebApp.client().post("p8/logon", "desktop", "default", "repositoryId", P8.REPO, "userid", "user1", "password", "wrong");
		assertEquals("The user ID or password is not valid for the server.", P8.text(logon, "errors"));
	}

	@Test
	public void readsProfileAndPrivileges() throws Exception {
		// canSearch comes back as the string "true", not a Boolean.
		assertEquals("true", admin.get("p8/getProfile", "repositoryId", P8.REPO).json().get("canSearch"));
		JSONObject privileges = (JSONObject) ((JSONArray) admin.get("p8/getPrivileges", "repositoryId", P8.REPO).json().get("servers")).get(0);
		assertEquals(Boolean.TRUE, privileges.get("priv_addDoc"));
		assertEquals(Boolean.TRUE, privileges.get("priv_workflow"));
	}

	@Test
	public void findsUsersGroupsAndRealms() throws Exception {
		// The array ends with the key searchString; each call passes its search text to P8.with
		// along with it.
		String[] search = { "repositoryId", P8.REPO, "searchType", "2", "directoryName", "P8Realm", "sortType", "1", "maxResult", "10", "searchString" };
		String users = admin.get("p8/findUsers", P8.with(search, "user")).json().get("items").toString();
		// Searching user must find user1 and user2 but not p8admin.
		assertTrue(users, users.contains("\"name\":\"user1\"") && users.contains("\"name\":\"user2\"") && !users.contains("p8admin"));
		assertTrue(admin.get("p8/findGroups", P8.with(search, "P8")).json().get("items").toString().contains("\"name\":\"P8Admins\""));
		assertEquals("P8Realm", ((JSONObject) ((JSONArray) admin.get("p8/getDirectories", "repositoryId", P8.REPO).json().get("directories")).get(0)).get("id"));
	}

	@Test
	public void namesTheMissingSearchParameters() throws Exception {
		// Leaving out directoryName must make the error name that parameter.
		assertEquals("The request parameter directoryName is missing.",
				P8.text(admin.get("p8/findUsers", "repositoryId", P8.REPO, "searchString", "user", "sortType", "1", "maxResult", "10"), "errors"));
	}

	@Test
	public void listsObjectStoresAndConnectionPoints() throws Exception {
		// Checks the raw body, so the order OS1 then TARGET is part of the test.
		assertTrue(admin.get("p8/getDomainObjectStoreNames", "repositoryId", P8.REPO).body.contains("\"objectstores\":[\"OS1\",\"TARGET\"]"));
		JSONObject points = admin.get("p8/listConnectionPoints", "repositoryId", P8.REPO, "action", "list").json();
		// The list action must succeed without an errors key.
		assertNull(points.get("errors"));
		assertEquals("[\"CP1:1\"]", points.get("list").toString());
	}
}
