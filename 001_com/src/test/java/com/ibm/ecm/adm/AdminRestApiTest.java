/*
 * Tests the administration REST endpoints over HTTP with one administrator client. Each test
 * creates a desktop, plug-in, repository, connection or setting, and reads it back through its
 * REST path or through the configuration helpers of AdminConfigurationTest. Most tests then delete
 * what they made, so the configuration is left as it was for the tests that follow. The client,
 * and the helpers call, config and text, all come from AdminConfigurationTest, whose logOn must
 * have run first. Replies are checked by their JSON: messages and errors through text, and setting
 * values through value.
 */
package com.ibm.ecm.adm;

import static com.ibm.ecm.adm.AdminConfigurationTest.call;
import static com.ibm.ecm.adm.AdminConfigurationTest.config;
import static com.ibm.ecm.adm.AdminConfigurationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The REST API of the administration (admin/desktop, admin/plugin, admin/p8/repository, admin/configuration/connections). */
public class AdminRestApiTest {
	/**
	 * The caller parameters most requests send, as name-value pairs: desktop, user id and
	 * application. They are passed as the varargs tail of get, send and post.
	 */
	static final String[] CALLER = { "desktop", "default", "userid", "p8admin", "application", "navigator" };
	/**
	 * Shared by all tests. It is set once in logOn, before any test runs.
	 */
	static WebApp.Client admin;

	/**
	 * Reuses the administrator session of AdminConfigurationTest instead of logging on again. The
	 * static field must be copied after that logOn, or it would still be null.
	 */
	@BeforeClass
	public static void logOn() throws Exception {
		AdminConfigurationTest.logOn();
		admin = AdminConfigurationTest.admin;
	}

	/** The ids of the list (desktops, repositories, plugins) of the application configuration. */
	static String applicationList(String list) throws Exception {
		// String.valueOf turns a missing list into the text "null", so the contains checks on it
		// give false instead of throwing.
		return String.valueOf(config("ApplicationConfig", "navigator").get(list));
	}

	/** The value of the answer's property map. */
	static String value(WebApp.Reply reply) throws Exception {
		// Settings replies carry their value as a string. Even a map comes back as JSON text, such
		// as {"admkey":"admval"}, which the tests below compare directly.
		return (String) reply.json().get("value");
	}

	@Test
	public void addsADesktop() throws Exception {
		WebApp.Reply add = admin.post("admin/desktop/", "desktop", "default", "userid", "p8admin", "application", "navigator", "desktopId", "admrestd",
				"repositoryId", "p8repo", "desktopName", "Adm REST desktop");
		// The reply body is the assertion message, so a failure shows the server's whole answer.
		assertEquals(add.body, "The configuration was added.", text(add, "messages"));
		assertEquals("Adm REST desktop", ((JSONObject) admin.get("admin/desktop/admrestd", CALLER).json().get("desktopConfig")).get("name"));
		// Removes the desktop so a later run can add admrestd again.
		admin.send("DELETE", "admin/desktop/admrestd", CALLER);
	}

	@Test
	public void getsAndDeletesADesktop() throws Exception {
		// Adds the desktop through the updateAdminDesktopData action, so the REST GET and DELETE
		// are tested on a desktop they did not create.
		call(admin, "admin/updateAdminDesktopData", "action", "add", "desktopId", "admapi", "json_post",
				"{\"desktopConfig\":{\"name\":\"Adm API desktop\",\"isDefault\":\"No\",\"repositories\":[\"p8repo\"],\"defaultRepository\":\"p8repo\"}}");
		assertEquals("Adm API desktop", ((JSONObject) admin.get("admin/desktop/admapi", CALLER).json().get("desktopConfig")).get("name"));
		assertEquals("The configuration was deleted.", text(admin.send("DELETE", "admin/desktop/admapi", CALLER), "messages"));
		// After the delete, a client that has not logged on gets the missing-desktop error from
		// getDesktop. The application's desktop list no longer names the id either.
		assertEquals("The desktop does not exist.", text(WebApp.client().get("getDesktop", "desktop", "admapi"), "errors"));
		assertFalse(applicationList("desktops").contains("admapi"));
	}

	@Test
	public void addsGetsAndDeletesAPlugin() throws Exception {
		// The entry's filename points at the test classes folder, where AdmTestPlugin is compiled.
		WebApp.Reply add = admin.post("admin/plugin/", "desktop", "default", "userid", "p8admin", "application", "navigator", "id", "AdmTestPlugin",
				"json_post", "{\"name\":\"AdmTestPlugin\",\"filename\":\"" + AdminServerTest.CLASSES + "\",\"enabled\":\"true\"}");
		assertEquals(add.body, "The configuration was added.", text(add, "messages"));
		assertTrue(applicationList("plugins").contains("AdmTestPlugin"));
		// The GET answers the loaded plug-in's own name, "Adm test plug-in", not the configured
		// name AdmTestPlugin, so the plug-in must be loaded first.
		AdminServerTest.loadTestPlugin();
		assertEquals("Adm test plug-in", admin.get("admin/plugin/AdmTestPlugin", CALLER).json().get("name"));
		assertEquals("The configuration was deleted.", text(admin.send("DELETE", "admin/plugin/AdmTestPlugin", CALLER), "messages"));
		assertFalse(applicationList("plugins").contains("AdmTestPlugin"));
		// Once the plug-in is deleted, the GET answers only the not-loaded message.
		assertEquals("The plug-in could not be loaded.", text(admin.get("admin/plugin/AdmTestPlugin", CALLER), "messages"));
	}

	@Test
	public void getsAndDeletesAP8Repository() throws Exception {
		// The update_list parameters also add admrest to the repositories list of
		// ApplicationConfig, which the REST delete must then remove.
		call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "admrest", "json_post",
				"{\"name\":\"Adm REST\",\"type\":\"p8\",\"serverName\":\"http://localhost:8080/wsi/FNCEWS40MTOM/\",\"objectStore\":\"TARGET\"}",
				"update_list_id", "navigator", "update_list_configuration", "ApplicationConfig", "update_list_type", "repositories");
		assertEquals("Adm REST", ((JSONObject) admin.get("admin/p8/repository/admrest", CALLER).json().get("configuration")).get("name"));
		assertEquals("The configuration was deleted.", text(admin.send("DELETE", "admin/p8/repository/admrest", CALLER), "messages"));
		// A deleted configuration reads back with an empty type rather than its old one.
		assertEquals("", config("RepositoryConfig", "admrest").get("type"));
		assertFalse(applicationList("repositories").contains("admrest"));
	}

	@Test
	public void listsThePlugins() throws Exception {
		// Checks only that the plugins value serialises as a JSON array.
		assertTrue(String.valueOf(admin.get("admin/plugin/", CALLER).json().get("plugins")).startsWith("["));
	}

	@Test
	public void addsAP8Repository() throws Exception {
		// Here the repository fields are separate parameters (serverUrl, objectStoreSymbolicName,
		// displayName). They are stored as the objectStore and a type of p8.
		WebApp.Reply add = admin.post("admin/p8/repository/", "desktop", "default", "userid", "p8admin", "application", "navigator", "repositoryId", "admrestp8",
				"serverUrl", "http://localhost:8080/wsi/FNCEWS40MTOM/", "objectStoreSymbolicName", "OS1", "displayName", "Adm REST P8");
		assertEquals(add.body, "The configuration was added.", text(add, "messages"));
		assertEquals("OS1", config("RepositoryConfig", "admrestp8").get("objectStore"));
		assertEquals("p8", config("RepositoryConfig", "admrestp8").get("type"));
		assertTrue(applicationList("repositories").contains("admrestp8"));
		admin.send("DELETE", "admin/p8/repository/admrestp8", CALLER);
	}

	@Test
	public void setsGetsAndDeletesSettings() throws Exception {
		// Settings of the desktop default, addressed by the setting's name appended to the path.
		String path = "admin/configuration/settings/default/";
		// Each write answers the setting's new value, so the result of the post is checked
		// directly.
		assertEquals("http://localhost/adm", value(admin.post(path + "helpURL", "desktop", "default", "value", "http://localhost/adm")));
		assertEquals("http://localhost/adm", value(admin.get(path + "helpURL", "desktop", "default")));
		// customSettings holds name-value pairs. A post with name and value adds one entry and
		// answers the whole map. A DELETE with the name removes it, here leaving {}.
		assertEquals("{\"admkey\":\"admval\"}", value(admin.post(path + "customSettings", "desktop", "default", "name", "admkey", "value", "admval")));
		assertEquals("{}", value(admin.send("DELETE", path + "customSettings", "desktop", "default", "name", "admkey")));
	}

	@Test
	public void managesTheAdministrators() throws Exception {
		String path = "admin/configuration/settings/default/adminUsers";
		// adminUser may repeat. POST appends each to the list p8admin, DELETE removes the named
		// ones, and PUT replaces the whole list, so the list ends as it started.
		assertEquals("p8admin,user1,user2", value(admin.post(path, "desktop", "default", "adminUser", "user1", "adminUser", "user2")));
		assertEquals("p8admin,user1", value(admin.send("DELETE", path, "desktop", "default", "adminUser", "user2")));
		assertEquals("p8admin", value(admin.send("PUT", path, "desktop", "default", "adminUser", "p8admin")));
		assertEquals("p8admin", value(admin.get(path, "desktop", "default", "application", "navigator")));
	}

	@Test
	public void setsAndDeletesViewerSettings() throws Exception {
		String path = "admin/configuration/viewOne/default/virtualCustomSettings";
		assertEquals("{\"admk\":\"admv\"}", value(admin.post(path, "desktop", "default", "name", "admk", "value", "admv")));
		assertEquals("{\"admk\":\"admv\"}", value(admin.get(path, "desktop", "default")));
		assertEquals("{}", value(admin.send("DELETE", path, "desktop", "default", "name", "admk")));
		// The same viewer settings through a second path. Its parameter names and the reply field
		// virtualCustomSettings differ from the path above.
		String additional = "admin/configuration/viewoneconfig/default/virtual/additionalSettings";
		// The caller tail is spread out element by element because further pairs follow in the
		// same varargs list.
		assertEquals("{\"adms\":\"v1\"}", admin.post(additional, CALLER[0], CALLER[1], CALLER[2], CALLER[3], CALLER[4], CALLER[5],
				"additionalSettingName", "adms", "additionalSettingValue", "v1").json().get("virtualCustomSettings"));
		assertEquals("{}", admin.send("DELETE", additional, CALLER[0], CALLER[1], CALLER[2], CALLER[3], CALLER[4], CALLER[5],
				"additionalSettingName", "adms").json().get("virtualCustomSettings"));
	}

	/** Without the plug-in jars (the tests' set-up) no menu of the SSO logout plug-in is there: the desktop keeps its menu. */
	@Test
	public void configuresTheSSOLogoutMenu() throws Exception {
		WebApp.Reply reply = admin.get("admin/SSOLogoutPluginMenuConfig", "desktop", "default");
		// A null errors value means the call succeeded. The configuration answered is the default
		// desktop's own.
		assertEquals(reply.body, null, reply.json().get("errors"));
		assertEquals("default", ((JSONObject) reply.json().get("configuration")).get("id"));
	}

	@Test
	public void addsAndUpdatesARepositoryConnection() throws Exception {
		WebApp.Reply add = admin.post("admin/configuration/connections", "desktop", "default", "userid", "p8admin", "id", "admconn",
				"json_post", "{\"name\":\"Adm connection\",\"type\":\"od\",\"serverName\":\"localhost\"}");
		// The try/finally removes the connection even when an assertion fails.
		try {
			assertEquals(add.body, "The configuration was added.", text(add, "messages"));
			assertTrue(applicationList("repositories").contains("admconn"));
			// The PUT sends only a new name, and the stored configuration shows it.
			admin.send("PUT", "admin/configuration/connections", "desktop", "default", "userid", "p8admin", "id", "admconn", "json_post", "{\"name\":\"Adm connection 2\"}");
			assertEquals("Adm connection 2", config("RepositoryConfig", "admconn").get("name"));
		} finally {
			// deleteList removes the configuration and, through update_app_configuration_type, its
			// id in the application's repositories list.
			call(admin, "admin/configuration", "action", "deleteList", "configuration", "RepositoryConfig", "ids", "[\"admconn\"]",
					"update_app_configuration_type", "repositories");
		}
	}

	@Test
	public void addsAPlatformDesktopWithoutAFeature() throws Exception {
		// desktopType platform is sent with no feature parameter; the add must still succeed.
		WebApp.Reply add = admin.post("admin/desktop/", "desktop", "default", "userid", "p8admin", "application", "navigator", "desktopId", "admrestpf",
				"repositoryId", "p8repo", "desktopType", "platform");
		try {
			assertEquals(add.body, "The configuration was added.", text(add, "messages"));
		} finally {
			admin.send("DELETE", "admin/desktop/admrestpf", CALLER);
		}
	}
}
