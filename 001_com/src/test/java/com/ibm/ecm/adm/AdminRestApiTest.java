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

/** ADM-23..26: the REST API of the administration (admin/desktop, admin/plugin, admin/p8/repository, admin/configuration/connections). */
public class AdminRestApiTest {
	static final String[] CALLER = { "desktop", "default", "userid", "p8admin", "application", "navigator" };
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		AdminConfigurationTest.logOn();
		admin = AdminConfigurationTest.admin;
	}

	/** The ids of the list (desktops, repositories, plugins) of the application configuration. */
	static String applicationList(String list) throws Exception {
		return String.valueOf(config("ApplicationConfig", "navigator").get(list));
	}

	@Test
	public void adm23GetsAndDeletesADesktop() throws Exception {
		call(admin, "admin/updateAdminDesktopData", "action", "add", "desktopId", "admapi", "json_post",
				"{\"desktopConfig\":{\"name\":\"Adm API desktop\",\"isDefault\":\"No\",\"repositories\":[\"p8repo\"],\"defaultRepository\":\"p8repo\"}}");
		assertEquals("Adm API desktop", ((JSONObject) admin.get("admin/desktop/admapi", CALLER).json().get("desktopConfig")).get("name"));
		assertEquals("The configuration was deleted.", text(admin.send("DELETE", "admin/desktop/admapi", CALLER), "messages"));
		assertEquals("The desktop does not exist.", text(WebApp.client().get("getDesktop", "desktop", "admapi"), "errors"));
		assertFalse(applicationList("desktops").contains("admapi"));
	}

	@Test
	public void adm24AddsGetsAndDeletesAPlugin() throws Exception {
		WebApp.Reply add = admin.post("admin/plugin/", "desktop", "default", "userid", "p8admin", "application", "navigator", "id", "AdmTestPlugin",
				"json_post", "{\"name\":\"AdmTestPlugin\",\"filename\":\"" + AdminServerTest.CLASSES + "\",\"enabled\":\"true\"}");
		assertEquals(add.body, "The configuration was added.", text(add, "messages"));
		assertTrue(applicationList("plugins").contains("AdmTestPlugin"));
		AdminServerTest.loadTestPlugin();
		assertEquals("Adm test plug-in", admin.get("admin/plugin/AdmTestPlugin", CALLER).json().get("name"));
		assertEquals("The configuration was deleted.", text(admin.send("DELETE", "admin/plugin/AdmTestPlugin", CALLER), "messages"));
		assertFalse(applicationList("plugins").contains("AdmTestPlugin"));
		assertEquals("The plug-in could not be loaded.", text(admin.get("admin/plugin/AdmTestPlugin", CALLER), "messages"));
	}

	@Test
	public void adm25GetsAndDeletesAP8Repository() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "admrest", "json_post",
				"{\"name\":\"Adm REST\",\"type\":\"p8\",\"serverName\":\"http://localhost:8080/wsi/FNCEWS40MTOM/\",\"objectStore\":\"TARGET\"}",
				"update_list_id", "navigator", "update_list_configuration", "ApplicationConfig", "update_list_type", "repositories");
		assertEquals("Adm REST", ((JSONObject) admin.get("admin/p8/repository/admrest", CALLER).json().get("configuration")).get("name"));
		assertEquals("The configuration was deleted.", text(admin.send("DELETE", "admin/p8/repository/admrest", CALLER), "messages"));
		assertEquals("", config("RepositoryConfig", "admrest").get("type"));
		assertFalse(applicationList("repositories").contains("admrest"));
	}

	@Test
	public void adm26AddsAndUpdatesARepositoryConnection() throws Exception {
		WebApp.Reply add = admin.post("admin/configuration/connections", "desktop", "default", "userid", "p8admin", "id", "admconn",
				"json_post", "{\"name\":\"Adm connection\",\"type\":\"od\",\"serverName\":\"localhost\"}");
		try {
			assertEquals(add.body, "The configuration was added.", text(add, "messages"));
			assertTrue(applicationList("repositories").contains("admconn"));
			admin.send("PUT", "admin/configuration/connections", "desktop", "default", "userid", "p8admin", "id", "admconn", "json_post", "{\"name\":\"Adm connection 2\"}");
			assertEquals("Adm connection 2", config("RepositoryConfig", "admconn").get("name"));
		} finally {
			call(admin, "admin/configuration", "action", "deleteList", "configuration", "RepositoryConfig", "ids", "[\"admconn\"]",
					"update_app_configuration_type", "repositories");
		}
	}
}
