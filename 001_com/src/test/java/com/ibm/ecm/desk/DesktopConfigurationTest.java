package com.ibm.ecm.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the desktop reads from the configuration once p8admin is logged on. */
public class DesktopConfigurationTest {
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = WebApp.client();
		admin.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
	}

	/** Asserts that the part of the answer holds the text. */
	static void assertHas(WebApp.Reply reply, String part, String text) throws Exception {
		assertTrue(reply.body, String.valueOf(reply.json().get(part)).contains(text));
	}

	@Test
	public void loadsThemeLabelsAndIcons() throws Exception {
		assertEquals("azurite", ((JSONObject) admin.get("getTheme", "themeID", "azurite").json().get("configuration")).get("id"));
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
		admin.post("user", "desktop", "default", "application", "navigator", "action", "add", "configuration", "FavoriteConfig",
				"id", "default.p8admin.p8repo.F1", "update_list_id", "default.p8repo.p8admin", "update_list_configuration", "UserConfig",
				"update_list_type", "favorites", "json_post", "{\"alias\":\"Fav one\",\"repositoryId\":\"p8repo\",\"type\":\"folder\",\"itemId\":\"F1\"}");
		assertHas(admin.get("listFavorites", "desktop", "default", "application", "navigator", "userid", "default.p8repo.p8admin"), "rows", "\"name\":\"Fav one\"");
	}

	@Test
	public void tellsWhoAdministersTheDesktop() throws Exception {
		assertHas(admin.get("getDesktopsAdminAccess", "id", "default"), "desktopAdmins", "\"users\":[\"p8admin\"]");
		assertHas(admin.get("getDesktopAdminAccess", "id", "default"), "users", "\"displayName\":\"P8 Administrator\"");
	}

	@Test
	public void givesThePrintMargins() throws Exception {
		assertEquals(1L, ((Number) admin.get("getDefaultPrintMargins").json().get("leftMargin")).longValue());
	}
}
