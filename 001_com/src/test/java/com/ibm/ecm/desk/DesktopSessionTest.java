/*
 * Exercises the desktop's session over HTTP: loading the desktop before and after logon, plain and
 * container logon and logoff, user confirmation and OAuth redirects, plus the error text each
 * wrong call answers with. Each test uses fresh clients, so no logon carries over from one test to
 * the next. Errors are read as the first text of a category through text, which gives null when
 * the reply has no such category.
 */
package com.ibm.ecm.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/** The desktop, logon and logoff, container logon, user confirmation, OAuth; and their error paths. */
public class DesktopSessionTest {
	/**
	 * The exact text the server answers with for a refused logon.
	 */
	static final String BAD_PASSWORD = "The user ID or password is not valid for the server.";
	/**
	 * The exact text for a call made in a session that is not logged on.
	 */
	static final String EXPIRED = "Your session has expired. Log in again.";

	/** The text of the first message of the category (errors, messages) of the answer. */
	static String text(WebApp.Reply reply, String category) throws Exception {
		// Returns null when the category is absent, which the tests use to assert that a reply
		// holds no errors; an empty list would throw instead.
		JSONArray list = (JSONArray) reply.json().get(category);
		return list == null ? null : (String) ((JSONObject) list.get(0)).get("text");
	}

	@Test
	public void loadsTheDesktop() throws Exception {
		JSONObject desktop = WebApp.client().get("getDesktop", "desktop", "default").json();
		assertEquals("default", desktop.get("id"));
		assertEquals("p8repo", desktop.get("defaultRepositoryId"));
		assertTrue(String.valueOf(desktop.get("servers")), String.valueOf(desktop.get("servers")).contains("\"repositoryId\":\"boxrepo\""));
		// No logon has happened in this client, so connected is false.
		assertEquals(Boolean.FALSE, desktop.get("connected"));

		// with the credentials, the container logs the user on; the SiteMinder header marks the single sign-on
		WebApp.Client user = WebApp.client().header("SM_USER", "user1");
		assertEquals(Boolean.TRUE, user.get("getDesktop", "desktop", "default", "userid", "user1", "password", "password1").json().get("tam_token"));
		// userConfirmation then returns the user the container logged on.
		assertEquals("user1", user.post("userConfirmation", "desktop", "default", "userid", "user1").json().get("userid"));
	}

	/** The desktop is served before logon, so it holds neither the encryption key nor the proxy password the administrator set. */
	@Test
	public void desktopBeforeLogonHoldsNoKeyOrProxyPassword() throws Exception {
		WebApp.Client admin = WebApp.client();
		admin.post("container/logon", "desktop", "admin", "userid", "p8admin", "password", "p8admin");
		admin.post("admin/configuration", "desktop", "admin", "action", "update", "configuration", "RepositoryConfig", "id", "cmrepo",
				"json_post", "{\"taskMgrProxyPwd\":\"password\"}");
		WebApp.Reply desktop = WebApp.client().get("getDesktop", "desktop", "default");
		assertFalse(desktop.body, desktop.json().containsKey("encryptionKey"));
		// The check is on the raw body, so the field name is caught anywhere in the JSON, nested
		// or not.
		assertFalse(desktop.body, desktop.body.contains("\"taskManagerProxyPwd\""));
	}

	@Test
	public void logsOnAndOff() throws Exception {
		WebApp.Client user = WebApp.client();
		WebApp.Reply logon = user.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		assertEquals(logon.body, "user1", logon.json().get("userid"));
		// connected turns true in the same client's session, and back to false after the logoff.
		assertEquals(Boolean.TRUE, user.get("getDesktop", "desktop", "default").json().get("connected"));
		assertNull(text(user.post("logoff", "desktop", "default"), "errors"));
		assertEquals(Boolean.FALSE, user.get("getDesktop", "desktop", "default").json().get("connected"));
	}

	@Test
	public void containerLogsOnAndOff() throws Exception {
		WebApp.Client user = WebApp.client();
		WebApp.Reply logon = user.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		assertEquals(logon.body, "p8admin", logon.json().get("userid"));
		assertNull(text(user.post("container/logoff", "desktop", "default"), "errors"));
		// The container logoff also leaves the desktop disconnected.
		assertEquals(Boolean.FALSE, user.get("getDesktop", "desktop", "default").json().get("connected"));
	}

	/** The server gives the subject of the caller it logged on: no caller, no confirmation. */
	@Test
	public void confirmsTheUserTheServerLoggedOn() throws Exception {
		WebApp.Client user = WebApp.client();
		// Before any logon the confirmation is refused with the session-expired text.
		assertEquals(EXPIRED, text(user.post("userConfirmation", "desktop", "default", "userid", "p8admin"), "errors"));
		user.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		WebApp.Reply reply = user.post("userConfirmation", "desktop", "default", "userid", "p8admin");
		assertNull(reply.body, text(reply, "errors"));
		assertEquals(reply.body, "p8admin", reply.json().get("userid"));
	}

	@Test
	public void registersAnOAuthClientAndSendsToItsAuthorization() throws Exception {
		WebApp.Reply reply = WebApp.client().get("oauth2/myclient", "oAuthEnabled", "true", "oAuthClientSecret", "secret", "desktop", "default");
		// A redirect to the provider's authorization endpoint, carrying the client id, response
		// type code and a state parameter.
		assertEquals(302, reply.status);
		assertTrue(reply.location, reply.location.startsWith("https://app.box.com/api/oauth2/authorize?client_id=myclient&response_type=code&state="));
	}

	/** A client described by the parameters of a request is kept in that session; the others still go to the configured one. */
	@Test
	public void clientOfOneSessionLeavesTheConfiguredClientToTheOthers() throws Exception {
		// The first session describes the client through request parameters; the second, fresh
		// session gives none and must still be sent to the configured client's authorization
		// endpoint.
		WebApp.client().get("oauth2/navigator", "oAuthEnabled", "true", "oAuthClientSecret", "secret", "desktop", "default");
		WebApp.Reply reply = WebApp.client().get("oauth2/navigator", "repositoryId", "boxrepo", "desktop", "default");
		assertEquals(302, reply.status);
		assertTrue(reply.location, reply.location.startsWith("http://localhost:8083/oauth2/authorize?client_id=navigator&"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		WebApp.Client user = WebApp.client();
		assertEquals(BAD_PASSWORD, text(user.post("logon", "desktop", "default", "userid", "p8admin", "password", "wrong"), "errors"));
		// After the refused logon the session stays disconnected.
		assertEquals(Boolean.FALSE, user.get("getDesktop", "desktop", "default").json().get("connected"));
	}

	@Test
	public void unknownDesktopIsAnError() throws Exception {
		// An unknown desktop id gets an error rather than a desktop.
		assertEquals("The desktop does not exist.", text(WebApp.client().get("getDesktop", "desktop", "nosuch"), "errors"));
	}

	@Test
	public void callWithoutLogonFindsTheSessionExpired() throws Exception {
		// getServers without logon gets the session-expired error.
		assertEquals(EXPIRED, text(WebApp.client().get("getServers"), "errors"));
	}

	@Test
	public void unknownOAuthClientIsNamed() throws Exception {
		// The client name from the path appears in the error text.
		assertEquals("The OAuth client other is not configured.", text(WebApp.client().get("oauth2/other", "alt_output", "json"), "errors"));
	}
}
