package com.ibm.ecm.adm;

import static com.ibm.ecm.adm.AdminConfigurationTest.call;
import static com.ibm.ecm.adm.AdminConfigurationTest.config;
import static com.ibm.ecm.adm.AdminConfigurationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.dm.CMAttrs;
import com.ibm.ecm.dm.CMDataModel;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;

import aspera.TransferServer;
import standin.ldap.LdapServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plug-ins, uploads, repositories, add-ons, keys, caches, LDAP, Aspera and the CM data model tool. */
public class AdminServerTest {
	/**
	 * Absolute path of the compiled test classes; basedir falls back to the working directory when
	 * the property is unset. It is passed as a plug-in file name, so plug-ins are loaded from a
	 * folder rather than a JAR.
	 */
	static final String CLASSES = new File(System.getProperty("basedir", "."), "target/test-classes").getAbsolutePath();
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		AdminConfigurationTest.logOn();
		admin = AdminConfigurationTest.admin;
	}

	/** The CM library server of the stand-in, signed on as its administrator. */
	static DKDatastoreDefICM cmLibrary() throws Exception {
		// Opens a new connection on each call to the ICMNLSDB library database, with the
		// administrator id and an empty connect string. Its definition object then reads item
		// types and attributes straight from the library server.
		DKDatastoreICM ds = new DKDatastoreICM();
		ds.connect("ICMNLSDB", "ICMADMIN", "password", "");
		return (DKDatastoreDefICM) ds.datastoreDef();
	}

	/** Loads the test plug-in from the test classes folder. */
	static WebApp.Reply loadTestPlugin() throws Exception {
		// The class name tells the loader which class in the folder is the plug-in.
		return call(admin, "admin/loadPlugin", "fileName", CLASSES, "className", AdmTestPlugin.class.getName());
	}

	@Test
	public void loadsAndUnloadsAPlugin() throws Exception {
		WebApp.Client user = WebApp.client();
		// A second client, signed on as user1, who is not an administrator.
		user.post("container/logon", "desktop", "default", "userid", "user1", "password", "password1");
		assertEquals("You do not have administrator access to the application.", text(call(user, "admin/loadPlugin", "fileName", CLASSES,
				"className", AdmTestPlugin.class.getName()), "errors"));
		assertEquals("Adm test plug-in", loadTestPlugin().json().get("name"));
		// After unloading, getPluginDetails answers the same message as for a plug-in that was
		// never loaded.
		call(admin, "admin/unloadPlugin", "action", "unload", "plugin", "AdmTestPlugin");
		assertEquals("The plug-in could not be loaded.", text(call(admin, "admin/getPluginDetails", "plugin", "AdmTestPlugin"), "messages"));
	}

	@Test
	public void showsThePluginDetailsAndInfo() throws Exception {
		// The entry is added and listed under plugins so that pluginsInfo reports the plug-in. The
		// finally block removes both.
		call(admin, "admin/configuration", "action", "add", "configuration", "PluginConfig", "id", "AdmTestPlugin", "json_post", "{\"name\":\"AdmTestPlugin\"}",
				"update_list_id", "navigator", "update_list_configuration", "ApplicationConfig", "update_list_type", "plugins");
		try {
			loadTestPlugin();
			// The version is the one the plug-in's getVersion gives, not one from the
			// configuration.
			assertEquals("1.0", call(admin, "admin/getPluginDetails", "plugin", "AdmTestPlugin").json().get("version"));
			WebApp.Reply info = admin.get("pluginsInfo", "desktop", "default");
			assertTrue(info.body, info.body.contains("\"id\":\"AdmTestPlugin\""));
		} finally {
			call(admin, "admin/configuration", "action", "deleteList", "configuration", "PluginConfig", "ids", "[\"AdmTestPlugin\"]",
					"update_app_configuration_type", "plugins");
		}
	}

	@Test
	public void uploadsAFileToTheFilePath() throws Exception {
		// Remembers the current filePath so the finally block can put it back. A null is restored
		// as an empty string.
		String before = (String) config("SettingsConfig", "default").get("filePath");
		String dir = new File(System.getProperty("basedir", "."), "target").getAbsolutePath();
		// Points filePath at the target folder so the test can look for the uploaded file there.
		call(admin, "admin/updateAdminSettingsData", "action", "update", "json_post", "{\"settingsConfig\":{\"filePath\":\"" + dir + "\"}}");
		try {
			WebApp.Reply reply = admin.upload("admin/uploadFile", "admmime.json", "{\"adm\":1}".getBytes("UTF-8"), "application", "navigator", "desktop", "default",
					"action", "uploadMimeTypeFile");
			assertEquals(reply.body, "The file was uploaded.", text(reply, "messages"));
			// The MIME type file is stored in the mimeTypeFile folder under filePath.
			assertTrue(new File(dir, "mimeTypeFile/admmime.json").isFile());
			// uploadPlugin refuses a file whose name does not end in .jar.
			assertEquals("A plug-in must be a JAR file.", text(admin.upload("admin/uploadFile", "adm.txt", "x".getBytes("UTF-8"), "application", "navigator",
					"desktop", "default", "action", "uploadPlugin"), "errors"));
		} finally {
			call(admin, "admin/updateAdminSettingsData", "action", "update", "json_post", "{\"settingsConfig\":{\"filePath\":\"" + (before == null ? "" : before) + "\"}}");
		}
	}

	@Test
	public void updatesAP8RepositoryConfiguration() throws Exception {
		call(admin, "admin/configuration", "action", "add", "configuration", "RepositoryConfig", "id", "admp8", "json_post",
				"{\"name\":\"Adm P8\",\"type\":\"p8\",\"serverName\":\"http://localhost:8080/wsi/FNCEWS40MTOM/\",\"objectStore\":\"TARGET\"}");
		// Only the name is sent inside repositoryConfig, and the stored configuration shows the
		// new name.
		WebApp.Reply reply = call(admin, "admin/p8/updateAdminRepositoryData", "action", "update", "repositoryId", "admp8", "json_post",
				"{\"repositoryConfig\":{\"name\":\"Adm P8 target\"}}");
		assertEquals(reply.body, "The configuration was saved.", text(reply, "messages"));
		assertEquals("Adm P8 target", config("RepositoryConfig", "admp8").get("name"));
	}

	@Test
	public void showsACMRepositoryConfiguration() throws Exception {
		// Signs the administrator session on to cmrepo with CM credentials before the admin action
		// is called.
		admin.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		WebApp.Reply reply = call(admin, "admin/cm/getAdminRepositoryData", "repositoryId", "cmrepo", "action", "get");
		assertNull(reply.body, reply.json().get("errors"));
		assertEquals("CM8 ICMNLSDB", ((JSONObject) reply.json().get("repositoryConfig")).get("name"));
	}

	/** No CMIS server runs here: the action answers that there is no connection. */
	@Test
	public void asksForALogonWithoutACMISConnection() throws Exception {
		assertEquals("The connection to the repository has expired. Log in again.",
				text(call(admin, "admin/cmis/getAdminRepositoryData", "repositoryId", "cmisrepo", "action", "get"), "errors"));
	}

	@Test
	public void enablesSearchesInACMRepository() throws Exception {
		admin.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		// The add-on is named in values. The check reads the library server directly and finds the
		// search item type the add-on creates.
		WebApp.Reply reply = call(admin, "admin/cm/addAddOn", "repositoryId", "cmrepo", "values", "CEWEBSearchAddOn");
		assertNull(reply.body, reply.json().get("errors"));
		assertNotNull(cmLibrary().retrieveEntity(CMDataModel.SEARCH_ITEM_TYPE_NAME));
	}

	@Test
	public void rotatesTheKeysOnlyWhenInvalid() throws Exception {
		// With valid keys neither call rotates anything: the master key answer says so, and the
		// data key count is zero.
		assertEquals("The master key was not rotated.", text(call(admin, "admin/rotateMasterKey"), "messages"));
		assertEquals("0 data keys were rotated.", text(call(admin, "admin/rotateDataKey"), "messages"));
	}

	/** The cache is cleared for an administrator of the admin desktop (added here: the configuration has none). */
	@Test
	public void clearsTheCachesForTheAdminDesktop() throws Exception {
		// A null name means the admin desktop is not configured, so it is added once and kept for
		// later runs.
		if (config("DesktopConfig", "admin").get("name") == null)
			call(admin, "admin/configuration", "action", "add", "configuration", "DesktopConfig", "id", "admin", "json_post",
					"{\"name\":\"Administration\",\"isDefault\":\"No\",\"authenticationType\":\"2\"}");
		// On the default desktop, clearCache answers 401 even to the administrator's session.
		assertEquals(401, admin.get("admin/clearCache", "desktop", "default").status);
		WebApp.Client desk = WebApp.client();
		// A new client signs on to the admin desktop itself, where the same user may clear the
		// cache.
		desk.post("container/logon", "desktop", "admin", "userid", "p8admin", "password", "p8admin");
		// The answer is plain text, not JSON, so it is trimmed before it is compared.
		assertEquals("The cache was successfully cleared.", desk.get("admin/clearCache", "desktop", "admin").body.trim());
	}

	/** Against the LDAP stand-in: a bind with a wrong password fails; the groups are searched; a search needs a search string. */
	@Test
	public void verifiesTheLdapConnectionAndSearchesGroups() throws Exception {
		LdapServer.start();
		assertNull(admin.post("ldap", "desktop", "default", "action", "verify", "ldapUrl", "ldap://localhost:10389", "ldapBindUser",
				"cn=admin,dc=example,dc=com", "ldapPassword", "admin").json().get("errors"));
		assertEquals("The LDAP administrator groups are not valid.", text(admin.post("ldap", "desktop", "default", "action", "verify",
				"ldapUrl", "ldap://localhost:10389", "ldapBindUser", "cn=admin,dc=example,dc=com", "ldapPassword", "secret"), "errors"));
		// Without an action, the post searches groups by searchString. "Admins" finds P8Admins and
		// not P8Users.
		String items = String.valueOf(admin.post("ldap", "desktop", "default", "searchString", "Admins").json().get("items"));
		assertTrue(items, items.contains("\"distinguishedName\":\"cn=P8Admins,ou=groups,dc=example,dc=com\"") && !items.contains("P8Users"));
		assertEquals("The request parameter searchString is missing.", text(admin.post("ldap", "desktop", "default"), "errors"));
	}

	/** The transfer server answers the user's basic authentication; then its folder must exist. */
	@Test
	public void verifiesTheAsperaServer() throws Exception {
		TransferServer.start();
		String folder = TransferServer.folder().getPath();
		// JSON numbers parse to Long, so responseCode is compared with long literals. A right
		// password answers 200 and a wrong one 401.
		assertEquals(200L, admin.post("asperaVerify", "desktop", "default", "URL", "http://localhost:8091/", "username", "aspera", "password", "aspera", "location", folder).json().get("responseCode"));
		assertEquals(401L, admin.post("asperaVerify", "desktop", "default", "URL", "http://localhost:8091/", "username", "aspera", "password", "p", "location", folder).json().get("responseCode"));
		// A folder that does not exist gives 2. A port with no server gives 0, and no location is
		// sent for that call.
		assertEquals(2L, admin.post("asperaVerify", "desktop", "default", "URL", "http://localhost:8091/", "username", "aspera", "password", "aspera", "location", folder + "/none").json().get("responseCode"));
		assertEquals(0L, admin.post("asperaVerify", "desktop", "default", "URL", "http://localhost:1/", "username", "u", "password", "p").json().get("responseCode"));
	}

	/** The command line tools; CMAttrs registers ICM$TITLE with SQL on the library server's system tables. */
	@Test
	public void createsTheCMDataModel() throws Exception {
		// Creates the role item type, whose entity is checked next.
		CMDataModel.main(new String[] { "CREATE", "ICMNLSDB", "ICMADMIN", "password", ".", "role" });
		assertNotNull(cmLibrary().retrieveEntity(CMDataModel.ROLE_ITEM_TYPE_NAME));
		CMAttrs.main(new String[] { "ICMNLSDB", "ICMADMIN", "password" });
		DKAttrDefICM title = cmLibrary().retrieveAttr(CMAttrs.TITLE_ATTR_NAME);
		// Description, type and size are joined in one string so that one assertion checks all
		// three.
		assertEquals("Title 2 256", title.getDescription() + " " + title.getType() + " " + title.getSize());
	}

	@Test
	public void aUserWhoIsNoAdministratorRotatesNoKey() throws Exception {
		WebApp.Client user = WebApp.client();
		user.post("container/logon", "desktop", "default", "userid", "user1", "password", "password1");
		// The non-administrator is refused key rotation with the same error as plug-in loading.
		assertEquals("You do not have administrator access to the application.", text(call(user, "admin/rotateMasterKey"), "errors"));
	}

	@Test
	public void anUploadWithoutFileIsRefused() throws Exception {
		// A request with no file part is refused before the action is looked at.
		assertEquals("Upload one file at a time.", text(call(admin, "admin/uploadFile", "action", "uploadPlugin"), "errors"));
	}
}
