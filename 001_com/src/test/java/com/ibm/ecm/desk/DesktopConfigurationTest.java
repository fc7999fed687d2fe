/*
 * Checks, through one client logged on as p8admin for the whole class, what the web app serves
 * from its configuration: themes, UI labels, icon mappings, actions, menu types, servers, layouts,
 * favorites, desktop administrators and print margins. Most checks parse the reply and look for
 * one JSON fragment in one named part, so an answer may hold more than the test names. Two tests
 * log on other users to show that one user's requests leave another user's favorites and the
 * application's desktop list in place, while the user's own configuration still saves.
 */
package com.ibm.ecm.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the desktop reads from the configuration once p8admin is logged on. */
public class DesktopConfigurationTest {
	/**
	 * Shared by the tests; it is logged on once in logOn, which has to run before any test uses
	 * it.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = WebApp.client();
		admin.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
	}

	/** Asserts that the part of the answer holds the text. */
	static void assertHas(WebApp.Reply reply, String part, String text) throws Exception {
		// A missing part reads "null" and so fails the check; the whole reply body is the failure
		// message.
		assertTrue(reply.body, String.valueOf(reply.json().get(part)).contains(text));
	}

	@Test
	public void loadsThemeLabelsAndIcons() throws Exception {
		assertEquals("azurite", ((JSONObject) admin.get("getTheme", "themeID", "azurite").json().get("configuration")).get("id"));
		// Adds theme desk07theme2 through the admin configuration; getTheme then returning its
		// name Theme 2 shows that the add took effect.
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "add", "configuration", "ThemeConfig", "id",
				"desk07theme2", "json_post", "{\"name\":\"Theme 2\"}");
		assertEquals("Theme 2", ((JSONObject) admin.get("getTheme", "themeID", "desk07theme2").json().get("configuration")).get("name"));
		assertHas(admin.get("getUILabels"), "uiLabels", "\"id\":\"app_repository\"");
		assertHas(admin.get("getUIApplicationLabels"), "uiLabels", "\"id\":\"app_repository\"");
		assertHas(admin.get("getIconMapping"), "defaultContentTypeClasses", "\"id\":\"ftAudio\"");
	}

	@Test
	public void loadsMenus() throws Exception {
		assertHas(admin.get("getActions", "desktop", "default", "action_id", "allActions"), "actions", "\"id\":\"CheckIn\"");
		assertHas(admin.get("getMenuTypes"), "menuTypes", "\"id\":\"ContentListToolbar\"");
	}

	@Test
	public void listsTheServers() throws Exception {
		assertHas(admin.get("getServers"), "servers", "\"id\":\"p8\"");
	}

	@Test
	public void readsTheLayouts() throws Exception {
		assertHas(admin.get("listLayoutConfig", "application", "navigator"), "layouts", "\"value\":\"ecm.widget.layout.NavigatorMainLayout\"");
	}

	@Test
	public void addsAndListsAFavorite() throws Exception {
		// The favorite goes into the favorites list of UserConfig default.p8repo.p8admin, the same
		// id listFavorites takes below as userid.
		admin.post("user", "desktop", "default", "application", "navigator", "action", "add", "configuration", "FavoriteConfig",
				"id", "default.p8admin.p8repo.F1", "update_list_id", "default.p8repo.p8admin", "update_list_configuration", "UserConfig",
				"update_list_type", "favorites", "json_post", "{\"alias\":\"Fav one\",\"repositoryId\":\"p8repo\",\"type\":\"folder\",\"itemId\":\"F1\"}");
		assertHas(admin.get("listFavorites", "desktop", "default", "application", "navigator", "userid", "default.p8repo.p8admin"), "rows", "\"name\":\"Fav one\"");
	}

	/** A user logged on to the default desktop, with a favorite of his own named by the alias. */
	static WebApp.Client userWithFavorite(String user, String password, String alias) throws Exception {
		WebApp.Client client = WebApp.client();
		// Spaces become underscores in the item id; e.g. user2 with alias Desk two gives item
		// Desk_two and favorite id default.user2.p8repo.Desk_two.
		String itemId = alias.replace(' ', '_');
		client.post("logon", "desktop", "default", "userid", user, "password", password);
		client.post("user", "desktop", "default", "application", "navigator", "action", "add", "configuration", "FavoriteConfig",
				"id", "default." + user + ".p8repo." + itemId, "update_list_id", "default.p8repo." + user, "update_list_configuration", "UserConfig",
				"update_list_type", "favorites", "json_post", "{\"alias\":\"" + alias + "\",\"repositoryId\":\"p8repo\",\"type\":\"folder\",\"itemId\":\"" + itemId + "\"}");
		return client;
	}

	@Test
	public void aUserChangesNoOtherUsersConfiguration() throws Exception {
		// user2 is set up first, so its favorite exists before user1's requests below aim at it.
		WebApp.Client user2 = userWithFavorite("user2", "password2", "Desk two");
		WebApp.Client user1 = userWithFavorite("user1", "password1", "Desk one");
		// Each request below names user2's configuration from user1's session: an update, a list
		// update, a favorite delete and a delete of the whole configuration; after each, user2's
		// favorite Desk two must still be listed.
		user1.post("user", "desktop", "default", "application", "navigator", "action", "update", "configuration", "UserConfig",
				"id", "default.p8repo.user2", "json_post", "{\"favorites\":[]}");
		user1.post("user", "desktop", "default", "application", "navigator", "action", "updateList", "configuration", "UserConfig",
				"id", "default.p8repo.user1", "data", "[{\"id\":\"default.p8repo.user2\",\"favorites\":[]}]", "list_configuration", "UserConfig",
				"listId", "default.p8repo.user1", "listType", "favorites");
		user1.post("user", "desktop", "default", "application", "navigator", "action", "deleteFavorites", "configuration", "UserConfig",
				"id", "default.p8repo.user1", "update_list_id", "default.p8repo.user1", "ids", "[\"default.user2.p8repo.Desk_two\"]", "vsIds", "[\"\"]");
		assertHas(user2.get("listFavorites", "desktop", "default", "application", "navigator", "userid", "default.p8repo.user2"), "rows", "\"name\":\"Desk two\"");
		user1.post("user", "desktop", "default", "application", "navigator", "action", "delete", "configuration", "UserConfig", "id", "default.p8repo.user2");
		assertHas(user2.get("listFavorites", "desktop", "default", "application", "navigator", "userid", "default.p8repo.user2"), "rows", "\"name\":\"Desk two\"");
		// the user's own configuration he still changes
		assertHas(user1.post("user", "desktop", "default", "application", "navigator", "action", "update", "configuration", "UserConfig",
				"id", "default.p8repo.user1", "json_post", "{\"simpleSearchSettings\":\"{}\"}"), "messages", "The configuration was saved.");
	}

	@Test
	public void aUserRemovesNoDesktopFromTheApplication() throws Exception {
		WebApp.Client container = WebApp.client();
		// The container logon as p8admin is what lets this client add desktop deskkept through
		// admin/updateAdminDesktopData.
		container.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		container.post("admin/updateAdminDesktopData", "application", "navigator", "desktop", "default", "action", "add", "desktopId", "deskkept", "json_post",
				"{\"desktopConfig\":{\"name\":\"Desk kept\",\"isDefault\":\"No\",\"repositories\":[\"p8repo\"],\"defaultRepository\":\"p8repo\"}}");
		WebApp.Client user1 = WebApp.client();
		user1.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		// user1 asks, through the user service, to delete deskkept from the application's
		// desktops; the application configuration read afterwards must still name it.
		user1.post("user", "desktop", "default", "application", "navigator", "action", "deleteList", "configuration", "RecentSearchConfig", "id", "x",
				"update_list_id", "default.p8repo.user1", "update_app_configuration_type", "desktops", "ids", "[\"deskkept\"]");
		assertHas(container.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "get", "configuration", "ApplicationConfig",
				"id", "navigator"), "configuration", "deskkept");
	}

	@Test
	public void tellsWhoAdministersTheDesktop() throws Exception {
		// The desktops list names p8admin as administrator of default, and the access details give
		// that user's display name.
		assertHas(admin.get("getDesktopsAdminAccess", "id", "default"), "desktopAdmins", "\"users\":[\"p8admin\"]");
		assertHas(admin.get("getDesktopAdminAccess", "id", "default"), "users", "\"displayName\":\"P8 Administrator\"");
	}

	@Test
	public void givesThePrintMargins() throws Exception {
		// Cast to Number and compared as a long, so the check passes whichever number class the
		// parser gives.
		assertEquals(1L, ((Number) admin.get("getDefaultPrintMargins").json().get("leftMargin")).longValue());
	}
}
