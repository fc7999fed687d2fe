/*
 * Drives the administrator's configuration actions end to end through the embedded web app. One
 * client logs on as an administrator before any test runs, and every test then goes through it.
 * The call helper adds the parameters every admin action needs, text picks the first entry of the
 * messages or errors of a reply, and config reads an object back. That lets a test check what the
 * service stored, not only what it answered. The tests share one server and its configuration
 * file, so what one test adds stays for those that run after it.
 */
package com.ibm.ecm.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.struts.actions.configuration.GetAccessRolesDataAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration the administrator reads and writes; objects of its own ids (adm*), changed settings restored. */
public class AdminConfigurationTest {
	/**
	 * Logged on once in logOn and used by every test; a second client is made only where a test
	 * needs another user.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = WebApp.client();
		// The reply is not checked. What counts is the session cookie and security token the
		// client keeps from it, which every later admin call sends.
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
	}

	/** POST of an admin action of the default desktop with the parameters given. */
	static WebApp.Reply call(WebApp.Client client, String path, String... params) throws Exception {
		// copyOf pads the four fixed values with nulls up to the full length, and arraycopy fills
		// the rest. For params {"action", "get"} the result is application, navigator, desktop,
		// default, action, get.
		String[] all = Arrays.copyOf(new String[] { "application", "navigator", "desktop", "default" }, 4 + params.length);
		System.arraycopy(params, 0, all, 4, params.length);
		return client.post(path, all);
	}

	/** The text of the first message of the category (errors, messages) of the answer. */
	static String text(WebApp.Reply reply, String category) throws Exception {
		// Gives null only when the reply has no entry of that category; when the entry is present,
		// its first element must be an object with a text field.
		JSONArray list = (JSONArray) reply.json().get(category);
		return list == null ? null : (String) ((JSONObject) list.get(0)).get("text");
	}

	/** The configuration object of the type and id, as the configuration service reads it. */
	static JSONObject config(String type, String id) throws Exception {
		return (JSONObject) call(admin, "admin/configuration", "action", "get", "configuration", type, "id", id).json().get("configuration");
	}

	/** The password of the LDAP logon of the access roles goes over TLS: the first byte is a TLS handshake record (0x16), not an LDAP message (0x30). */
	@Test
	public void theLdapLogonOfTheAccessRolesStartsWithTls() throws Exception {
		try (ServerSocket ldap = new ServerSocket(0)) {
			// The logon runs on a second thread because this thread has to accept the connection
			// the logon opens; only the first byte the logon sends is read.
			Thread logon = new Thread(() -> GetAccessRolesDataAction.login("localhost", ldap.getLocalPort(), "user1", "password1"));
			logon.start();
			try (Socket connection = ldap.accept()) {
				assertEquals(0x16, connection.getInputStream().read());
			}
			// Joining keeps the server socket open until the logon thread has ended, so the thread
			// does not outlive the test.
			logon.join();
		}
	}

	@Test
	public void addsUpdatesAndDeletesAConfigurationObject() throws Exception {
		assertEquals("The configuration was added.", text(call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig",
				"id", "admcfg", "json_post", "{\"name\":\"Adm OD\",\"type\":\"od\",\"serverName\":\"localhost\"}"), "messages"));
		call(admin, "admin/configuration", "action", "update", "configuration", "RepositoryConfig", "id", "admcfg", "json_post", "{\"name\":\"Adm OD 2\"}");
		// The update sent only the name, and reading the object back shows the stored name
		// changed.
		assertEquals("Adm OD 2", config("RepositoryConfig", "admcfg").get("name"));
		assertEquals("The configuration was deleted.",
				text(call(admin, "admin/configuration", "action", "delete", "configuration", "RepositoryConfig", "id", "admcfg"), "messages"));
		// After deletion a get of the id still answers with an object, its type empty, so removal
		// is checked that way rather than by an error.
		assertEquals("", config("RepositoryConfig", "admcfg").get("type"));
	}

	@Test
	public void compilesATheme() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "ThemeConfig", "id", "admtheme", "json_post",
				"{\"name\":\"Adm theme\",\"bannerColor\":\"#336699\",\"navigationIconColor\":\"auto\",\"navigationBackgroundColor\":\"#223344\"}");
		String css = (String) config("ThemeConfig", "admtheme").get("cssString");
		// The banner color #336699 comes back in short form as #369, and the navigation background
		// #223344 as #234 in the launch bar rule; every rule is scoped by the theme id admtheme.
		assertTrue(css, css.startsWith(".oneui.ecm.admtheme .ecmBanner{background-color:#369;background-image:linear-gradient(#407fbf,#369)}")
				&& css.contains(".oneui.ecm.admtheme .launchBarContainer{background-color:#234}") && css.contains(" .workLaunchIcon,"));
	}

	@Test
	public void buildsTheAdminTree() throws Exception {
		// The item list is turned into its JSON text and searched for each "id":"x" pair, so the
		// order and nesting of the items do not matter.
		String items = String.valueOf(call(admin, "admin/getAdminTreeData").json().get("items"));
		for (String id : new String[] { "desktop", "repos", "sync", "plugins", "settings", "redactions" })
			assertTrue(items, items.contains("\"id\":\"" + id + "\""));
	}

	@Test
	public void addsShowsAndUpdatesADesktop() throws Exception {
		WebApp.Reply add = call(admin, "admin/updateAdminDesktopData", "action", "add", "desktopId", "admdesk", "json_post",
				"{\"desktopConfig\":{\"name\":\"Adm desktop\",\"isDefault\":\"No\",\"repositories\":[\"p8repo\"],\"defaultRepository\":\"p8repo\"}}");
		assertEquals(add.body, "The configuration was added.", text(add, "messages"));
		call(admin, "admin/updateAdminDesktopData", "action", "update", "desktopId", "admdesk", "json_post", "{\"desktopConfig\":{\"name\":\"Adm desktop 2\"}}");
		// The update sent only a new name, so a defaultRepository still of p8repo shows the update
		// merges into the stored desktop instead of replacing it.
		JSONObject desktop = (JSONObject) call(admin, "admin/getAdminDesktopData", "desktopId", "admdesk").json().get("desktopConfig");
		assertEquals("Adm desktop 2", desktop.get("name"));
		assertEquals("p8repo", desktop.get("defaultRepository"));
	}

	@Test
	public void showsAMenu() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "MenuConfig", "id", "AdmToolbar", "json_post",
				"{\"name\":\"Adm toolbar\",\"type\":\"ContentListToolbar\",\"items\":[\"DefaultCheckOut\"]}");
		WebApp.Reply reply = call(admin, "admin/getAdminMenuData", "menuId", "AdmToolbar");
		// Passing the body as the assertion message shows the whole reply when an error comes
		// back.
		assertEquals(reply.body, null, reply.json().get("errors"));
		assertEquals("Adm toolbar", ((JSONObject) reply.json().get("menuConfig")).get("name"));
		assertTrue(reply.body, String.valueOf(reply.json().get("actions")).contains("\"id\":\"DefaultCheckOut\""));
	}

	@Test
	public void showsAndUpdatesTheSettings() throws Exception {
		JSONObject settings = (JSONObject) call(admin, "admin/getAdminSettingsData").json().get("settingsConfig");
		// Compared as JSON text, so the administrator list must hold exactly the one user p8admin.
		assertEquals("[\"p8admin\"]", String.valueOf(settings.get("adminUsers")));
		String before = (String) settings.get("odTempdir");
		try {
			assertEquals("The configuration was saved.", text(call(admin, "admin/updateAdminSettingsData", "action", "update",
					"json_post", "{\"settingsConfig\":{\"odTempdir\":\"/tmp/admod\"}}"), "messages"));
			assertEquals("/tmp/admod", ((JSONObject) call(admin, "admin/getAdminSettingsData").json().get("settingsConfig")).get("odTempdir"));
		} finally {
			// Runs even when an assertion fails, so later tests see the temp directory as it was
			// before.
			call(admin, "admin/updateAdminSettingsData", "action", "update", "json_post", "{\"settingsConfig\":{\"odTempdir\":\"" + before + "\"}}");
		}
	}

	@Test
	public void replacesTheRedactionReasons() throws Exception {
		assertEquals("The configuration was saved.", text(call(admin, "admin/updateRedactionReasonData", "action", "update",
				"json_post", "[{\"id\":\"admreason\",\"name\":\"Adm privacy\"}]"), "messages"));
		assertTrue(String.valueOf(config("SettingsConfig", "default").get("redactionReasons")).contains("Adm privacy"));
		// The save reaches the class-path copy of Configuration.properties that WebApp overwrites
		// from the sources at start-up.
		String saved = org.apache.commons.io.FileUtils.readFileToString(new java.io.File(System.getProperty("basedir", "."), "target/test-classes/Configuration.properties"), "UTF-8");
		// With (?s) the dots also cross line breaks, while [^;\n]* keeps "Adm privacy" on the
		// redactionReasons line and before any semicolon on it.
		assertTrue(saved.matches("(?s).*redactionReasons=[^;\\n]*Adm privacy.*"));
	}

	@Test
	public void exportsAndImportsAConfiguration() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "admexp", "json_post",
				"{\"name\":\"Adm export\",\"type\":\"od\",\"serverName\":\"localhost\"}");
		WebApp.Reply export = call(admin, "admin/importExport", "action", "export", "fileName", "admexport.properties", "repositories", "admexp");
		// The export reply body is the properties text itself: a key line for the repository and
		// its name field.
		assertTrue(export.body, export.body.contains("repository.navigator.admexp = ") && export.body.contains("name=Adm export"));
		call(admin, "admin/configuration", "action", "delete", "configuration", "RepositoryConfig", "id", "admexp");
		// The import sends only the file name and no content, so it depends on the file the export
		// wrote under that name.
		String summary = (String) call(admin, "admin/importExport", "action", "import", "fileName", "admexport.properties").json().get("summary");
		// One repository in the file gives a count of 1 in the summary.
		assertTrue(summary, summary.contains("1 admin_category_repository were imported"));
		assertEquals("Adm export", config("RepositoryConfig", "admexp").get("name"));
	}

	/** A desktop deleted, read once more (so that the cache holds it empty) and imported again. */
	@Test
	public void importsADesktopDeletedBefore() throws Exception {
		call(admin, "admin/updateAdminDesktopData", "action", "add", "desktopId", "admimp", "json_post",
				"{\"desktopConfig\":{\"name\":\"Adm import\",\"isDefault\":\"No\",\"repositories\":[\"p8repo\"],\"defaultRepository\":\"p8repo\"}}");
		call(admin, "admin/importExport", "action", "export", "fileName", "admimp.properties", "desktops", "admimp", "repositories", "p8repo", "plugins", "");
		call(admin, "admin/configuration", "action", "deleteList", "configuration", "DesktopConfig", "id", "navigator", "ids", "[\"admimp\"]",
				"update_app_configuration_type", "desktops");
		// After deleteList and one more read, the desktop comes back without a name.
		assertNull(config("DesktopConfig", "admimp").get("name"));
		String summary = (String) call(admin, "admin/importExport", "action", "import", "fileName", "admimp.properties").json().get("summary");
		assertTrue(summary, summary.contains("1 admin_category_desktop were imported"));
		assertEquals("Adm import", config("DesktopConfig", "admimp").get("name"));
	}

	@Test
	public void showsTheIconAndStatusMappings() throws Exception {
		assertTrue(String.valueOf(call(admin, "admin/getPropertiesMapping").json().get("defaultContentTypeClasses")).contains("\"id\":\"ftAudio\""));
	}

	@Test
	public void aUserWhoIsNoAdministratorChangesNothing() throws Exception {
		// A client of its own, with a separate session, so the non-administrator's cookies and
		// token never mix with those of admin.
		WebApp.Client user = WebApp.client();
		user.post("container/logon", "desktop", "default", "userid", "user1", "password", "password1");
		WebApp.Reply reply = call(user, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "admnot",
				"json_post", "{\"name\":\"Not added\",\"type\":\"od\"}");
		assertEquals("You do not have administrator access to the application.", text(reply, "errors"));
		// The refused add left nothing behind: the id reads back with an empty type, as after a
		// delete.
		assertEquals("", config("RepositoryConfig", "admnot").get("type"));
	}

	@Test
	public void anIdWithOtherCharactersIsRefused() throws Exception {
		// The slash and dots in the id fail the check of the ID, which allows only letters, digits
		// and underscores.
		WebApp.Reply reply = call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "adm/../x",
				"json_post", "{\"name\":\"Bad\",\"type\":\"od\"}");
		assertEquals(reply.body, "RepositoryConfig: the ID is not valid. Use letters, digits and underscores.", text(reply, "errors"));
	}

	@Test
	public void showsTheLoginPaneColorOfATheme() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "ThemeConfig", "id", "admpane", "json_post",
				"{\"name\":\"Adm pane\",\"colorPalette\":[\"#112233\",\"#445566\"],\"loginPaneBackground\":\"#445566\"}");
		JSONObject model = call(admin, "admin/configuration", "action", "get", "configuration", "ThemeConfig", "id", "admpane",
				"statefulModel", "true").json();
		// In the stateful model the color comes back as the number 2, not as the color text. The
		// JSON parser reads whole numbers as Long, so the expected value is written 2L.
		assertEquals(2L, ((JSONObject) model.get("loginPaneBackground")).get("value"));
	}

	@Test
	public void savesTheSettingsModelWithAnEmptyField() throws Exception {
		JSONObject settings = (JSONObject) call(admin, "admin/getAdminSettingsData").json().get("settingsConfig");
		JSONObject before = new JSONObject();
		before.put("odTempdir", settings.get("odTempdir"));
		// An absent custom properties value is kept as an empty string, so the restore posts a
		// value for the field.
		before.put("odCustomProperties", settings.get("odCustomProperties") == null ? "" : settings.get("odCustomProperties"));
		try {
			assertEquals("The configuration was saved.", text(call(admin, "admin/updateAdminSettingsData", "action", "update", "statefulModel", "true",
					"json_post", "{\"settingsConfig\":{\"odTempdir\":{\"value\":\"/tmp/admmodel\"},\"odCustomProperties\":{\"value\":null}}}"), "messages"));
			assertEquals("/tmp/admmodel", ((JSONObject) call(admin, "admin/getAdminSettingsData").json().get("settingsConfig")).get("odTempdir"));
		} finally {
			JSONObject post = new JSONObject();
			post.put("settingsConfig", before);
			// The restore posts the plain settings form, without statefulModel, so the fields are
			// not wrapped.
			call(admin, "admin/updateAdminSettingsData", "action", "update", "json_post", post.toString());
		}
	}

	@Test
	public void addsEveryEntryOfAListWithoutIds() throws Exception {
		// A single multiple action carries one addList sub-action whose entries have no id.
		call(admin, "admin/configuration", "action", "multiple", "configuration", "ApplicationConfig", "id", "navigator", "json_post",
				"[{\"action\":\"addList\",\"configuration\":\"InterfaceTextConfig\",\"data\":[{\"name\":\"Adm label 0\"},{\"name\":\"Adm label 1\"}]}]");
		assertEquals("Adm label 0", config("InterfaceTextConfig", "0").get("name"));
		// The two entries are stored under the ids "0" and "1", in the order they were sent.
		assertEquals("Adm label 1", config("InterfaceTextConfig", "1").get("name"));
	}

	@Test
	public void deletesAFreeRepositoryFromTheListWhenAnotherIsInUse() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "admfree", "json_post",
				"{\"name\":\"Adm free\",\"type\":\"od\",\"serverName\":\"localhost\"}",
				"update_list_id", "navigator", "update_list_configuration", "ApplicationConfig", "update_list_type", "repositories");
		call(admin, "admin/configuration", "action", "deleteList", "configuration", "RepositoryConfig", "id", "navigator", "ids", "[\"admfree\",\"p8repo\"]",
				"update_app_configuration_type", "repositories");
		String repositories = String.valueOf(config("ApplicationConfig", "navigator").get("repositories"));
		// Both ids were asked for, yet only admfree is gone; p8repo stays because it is in use.
		assertTrue(repositories, !repositories.contains("admfree") && repositories.contains("p8repo"));
	}
}
