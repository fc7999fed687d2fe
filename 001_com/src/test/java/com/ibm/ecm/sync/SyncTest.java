/*
 * Drives the sync service end to end through web requests. Setup runs once: it logs an
 * administrator on, adds a repository and a sync-enabled desktop that uses it, logs a user on to
 * that desktop and turns sync on for the repository. The static admin and user clients keep those
 * sessions for every test. The helpers call, enable, disable and list all send their requests
 * through user, so they work only after setup has run. Each test uses its own document name (S1,
 * S2, O4 and so on), so the items one test leaves behind don't change what another test sees.
 */
package com.ibm.ecm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sync service (in process) for a desktop and a P8 repository of their own (syncdesk, syncrepo on OS1), both
 * enabled for sync by the administrator.
 */
public class SyncTest {
	static final String USER = "syncdesk.syncrepo.p8admin";
	/**
	 * Both clients are filled once by enableSync and then shared by every test, so a test that
	 * changed either session would affect the tests after it.
	 */
	static WebApp.Client admin, user;

	@BeforeClass
	public static void enableSync() throws Exception {
		admin = WebApp.client();
		// The administrator logs on to the default desktop, which the admin configuration calls
		// below go through.
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		// Adds the repository configuration under id syncrepo; the desktop added next and every
		// sync call refer to it by that id.
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "add", "configuration", "RepositoryConfig",
				"id", "syncrepo", "json_post", "{\"name\":\"Sync OS1\",\"type\":\"p8\",\"serverName\":\"http://localhost:8080/wsi/FNCEWS40MTOM/\","
						+ "\"protocol\":\"FileNetP8WSI\",\"objectStore\":\"OS1\",\"objectStoreName\":\"OS1\",\"connectionPoint\":\"CP1:1\"}");
		// Creates desktop syncdesk with syncrepo as its only and default repository and with
		// syncEnabled true; the later sync calls name this desktop.
		admin.post("admin/updateAdminDesktopData", "application", "navigator", "desktop", "default", "action", "add", "desktopId", "syncdesk", "json_post",
				"{\"desktopConfig\":{\"name\":\"Sync desktop\",\"isDefault\":\"No\",\"repositories\":[\"syncrepo\"],\"defaultRepository\":\"syncrepo\",\"syncEnabled\":true}}");
		user = WebApp.client();
		// The user logs on only after the desktop exists, because the logon names syncdesk.
		user.post("container/logon", "desktop", "syncdesk", "userid", "p8admin", "password", "p8admin");
		// registers the repository with the sync service over the user's connection to it
		call("admin/configuration", "action", "update", "configuration", "RepositoryConfig", "id", "syncrepo", "json_post", "{\"syncEnabled\":true}");
	}

	/** POST of the user of the sync desktop with the parameters given. */
	static WebApp.Reply call(String path, String... params) throws Exception {
		// Puts the four fixed parameters in front of the caller's. For example, params ("userid",
		// X) gives application, navigator, desktop, syncdesk, userid, X, a total of 6.
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] { "application", "navigator", "desktop", "syncdesk" }, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		return user.post(path, all);
	}

	/** The text of the first message of the category (errors, messages) of the answer. */
	static String text(WebApp.Reply reply, String category) throws Exception {
		JSONArray list = (JSONArray) reply.json().get(category);
		// Returns null when the reply has no such category. The assertions lean on this: an
		// equal-to-null check on "errors" passes when the call reported nothing.
		return list == null ? null : (String) ((JSONObject) list.get(0)).get("text");
	}

	/** The sync item id of the document. */
	static String id(String doc) {
		// For "S1" this gives syncdesk.p8admin.syncrepo.S1. enable and disable send this id, and
		// the listing assertions search for it.
		return "syncdesk.p8admin.syncrepo." + doc;
	}

	/**
	 * Sends a one-item JSON array with the document in three places. For doc S1 the alias is "Doc
	 * S1" and the item id is Document,OS1,{S1}. The alias comes back in the added message and as
	 * the listed name.
	 */
	static WebApp.Reply enable(String doc) throws Exception {
		return call("sync/enableSync", "userConfigId", USER, "syncItems", "[{\"id\":\"" + id(doc) + "\",\"alias\":\"Doc " + doc
				+ "\",\"repositoryId\":\"syncrepo\",\"itemId\":\"Document,OS1,{" + doc + "}\",\"type\":\"document\",\"mimeType\":\"text/plain\"}]");
	}

	static WebApp.Reply disable(String doc) throws Exception {
		// Disabling takes only the array of sync item ids, not the full item objects that enable
		// sends.
		return call("sync/disableSync", "userConfigId", USER, "syncItems", "[\"" + id(doc) + "\"]");
	}

	static String list() throws Exception {
		// Returns the raw body, so callers test for JSON fragments by substring rather than by
		// parsing.
		return call("sync/listSyncItems", "userid", USER).body;
	}

	/** The first sync item of the list of the answer. */
	static JSONObject first(WebApp.Reply reply) throws Exception {
		// Assumes the reply carries a non-empty "list" array; a reply without one fails here with
		// a cast or lookup exception.
		return (JSONObject) ((JSONArray) reply.json().get("list")).get(0);
	}

	/** The states of a clean-up or consistency run. */
	static JSONObject states(WebApp.Reply reply) throws Exception {
		return (JSONObject) reply.json().get("states");
	}

	@Test
	public void enablesAndDisablesSyncOfAnItem() throws Exception {
		assertEquals("Doc S1 was added to the synced items.", text(enable("S1"), "messages"));
		// The listing is searched for the exact syncItemId pair, so a different item whose id
		// merely contains S1 would not match.
		assertTrue(list().contains("\"syncItemId\":\"" + id("S1") + "\""));
		assertEquals(null, disable("S1").json().get("errors"));
		assertFalse(list().contains("\"syncItemId\":\"" + id("S1") + "\""));
	}

	@Test
	public void listsMySyncItems() throws Exception {
		enable("S2");
		String list = list();
		assertTrue(list, list.contains("\"name\":\"Doc S2\"") && list.contains("\"id\":\"Document,OS1,{S2}\""));
	}

	@Test
	public void registersAndUnregistersItemsForADevice() throws Exception {
		enable("S3");
		WebApp.Reply register = call("sync/registerSyncItemsForDevice", "appName", "navigator", "deviceId", "dev3", "syncItems", "[\"" + id("S3") + "\"]");
		// After the register call, the first item's first device entry must carry the device id
		// dev3. After unregistering, that item's device list is empty.
		assertEquals(register.body, "dev3", ((JSONObject) ((JSONArray) first(register).get("syncDevices")).get(0)).get("deviceId"));
		WebApp.Reply unregister = call("sync/unRegisterSyncItemsForDevice", "appName", "navigator", "deviceId", "dev3", "syncItems", "[\"" + id("S3") + "\"]");
		assertEquals(unregister.body, 0, ((JSONArray) first(unregister).get("syncDevices")).size());
	}

	@Test
	public void registersAndUnregistersAnObject() throws Exception {
		String[] object = { "repositoryId", "syncrepo", "docId", "Document,OS1,{O4}", "folder", "false" };
		// registerObject answers with the object's current registration ids. After 41 is
		// unregistered and 42 is registered, only [42] remains.
		WebApp.Reply register = call("sync/p8/registerObject", append(object, "registrationId", "41"));
		assertEquals(register.body, "[41]", String.valueOf(((JSONObject) register.json().get("syncInfo")).get("registrationIds")));
		call("sync/p8/unregisterObject", append(object, "registrationId", "41"));
		register = call("sync/p8/registerObject", append(object, "registrationId", "42"));
		assertEquals(register.body, "[42]", String.valueOf(((JSONObject) register.json().get("syncInfo")).get("registrationIds")));
	}

	static String[] append(String[] params, String name, String value) {
		// Arrays.copyOf returns a new array two slots longer, so the shared object array is reused
		// unchanged. Six entries become eight, with the name at index 6 and the value at index 7.
		String[] all = java.util.Arrays.copyOf(params, params.length + 2);
		all[params.length] = name;
		all[params.length + 1] = value;
		return all;
	}

	@Test
	public void getsTheChangeList() throws Exception {
		enable("S5");
		// The zero bounds and timestamp are passed as they stand; the test only checks that the
		// reply names the repository and lists the enabled item.
		WebApp.Reply changes = call("sync/p8/getChangesList", "repositoryId", "syncrepo", "changesSince", "0", "changesUntil", "0", "registrationIds", "1",
				"lastUpdateTS", "0");
		assertEquals("syncrepo", changes.json().get("repositoryId"));
		assertTrue(changes.body, String.valueOf(changes.json().get("rows")).contains("\"name\":\"Doc S5\""));
	}

	@Test
	public void refusesAClientOfADesktopNotEnabledForSync() throws Exception {
		// The default desktop was never enabled for sync, so the compatibility check on it must
		// answer with this error.
		assertEquals("The desktop default is not enabled for sync.", text(admin.get("sync/checkClientCompatibility", "application", "navigator",
				"desktop", "default", "clientVersion", "3.0.3", "clientType", "Windows"), "errors"));
	}

	@Test
	public void setsAndReadsTheServerConfigurationParameters() throws Exception {
		assertEquals("on", ((JSONObject) call("sync/setSyncConfigurationParameters", "configParams", "[{\"id\":\"admparam\",\"attributes\":\"on\"}]")
				.json().get("configparams")).get("admparam"));
		assertTrue(call("sync/getSyncConfigurationParameters").body.contains("{\"attributes\":\"on\",\"id\":\"admparam\"}"));
		// The admin endpoint writes a second parameter under another id, so both ways of writing
		// are checked separately by reading them back.
		admin.post("admin/setSyncConfigurationParameters", "application", "navigator", "desktop", "default", "action", "update",
				"configParams", "[{\"id\":\"admparam2\",\"attributes\":\"off\"}]");
		assertTrue(admin.get("admin/getSyncConfigurationParameters", "application", "navigator", "desktop", "default", "action", "get").body
				.contains("{\"attributes\":\"off\",\"id\":\"admparam2\"}"));
	}

	@Test
	public void runsTheConsistencyChecker() throws Exception {
		enable("S8");
		JSONObject started = states(call("sync/startSyncConsistencyChecker"));
		// The start reply already reads completed, so the run finishes within the call. The
		// progress call then reports the same start_time as that run.
		assertEquals("completed", started.get("status"));
		assertTrue(started.toString(), ((Number) started.get("syncItemsChecked")).longValue() >= 1);
		assertEquals(started.get("start_time"), states(call("sync/getSyncConsistencyCheckerProgress")).get("start_time"));
	}

	@Test
	public void runsTheDatabaseCleaner() throws Exception {
		enable("S9");
		disable("S9");
		JSONObject started = states(call("sync/startSyncDBCleaner"));
		assertTrue(started.toString(), ((Number) started.get("syncItemsRemoved")).longValue() >= 1);
		assertEquals(started.get("start_time"), states(call("sync/getSyncDBCleanerProgress")).get("start_time"));
	}

	@Test
	public void updatesAndReadsTheNotifyUrl() throws Exception {
		assertEquals("http://sync.example.com/a", call("sync/updateSyncServerNotifyURL", "url", "http://sync.example.com/a").json().get("result"));
		assertEquals("http://sync.example.com/a", call("sync/getSyncServerNotifyURL").json().get("result"));
		admin.post("admin/configuration/sync/notifyUrl", "desktop", "default", "userid", "p8admin", "url", "http://sync.example.com/b");
		assertEquals("http://sync.example.com/b", admin.get("admin/configuration/sync/notifyUrl", "desktop", "default", "userid", "p8admin").json().get("result"));
	}

	@Test
	public void readsAndUpdatesTheLogLevel() throws Exception {
		call("sync/setSyncConfigurationParameters", "configParams", "[{\"id\":\"log_level\",\"attributes\":\"2\"}]");
		assertEquals("[{\"attributes\":\"2\",\"id\":\"log_level\"}]", String.valueOf(call("sync/getSyncLogLevel").json().get("configparams")));
		assertEquals("{\"log_level\":\"4\"}", String.valueOf(admin.post("sync/updateSyncLogLevel", "application", "navigator", "desktop", "default",
				"action", "update", "syncLogLevel", "7").json().get("configparams")));
	}

	@Test
	public void showsAndUpdatesTheSyncSettings() throws Exception {
		String[] app = { "application", "navigator", "desktop", "default" };
		// Saves the current value so that the finally block can write it back whether or not the
		// assertion passes.
		Object before = ((JSONObject) admin.get("admin/getAdminSyncData", app).json().get("syncConfig")).get("manage.scheduleEveryNumber");
		try {
			admin.post("admin/updateAdminSyncData", "application", "navigator", "desktop", "default", "action", "update",
					"json_post", "{\"syncConfig\":{\"manage.scheduleEveryNumber\":30}}");
			// Compared as 30L because the value read from the reply is a Long, and assertEquals on
			// objects would not match an Integer 30.
			assertEquals(30L, ((JSONObject) admin.get("admin/getAdminSyncData", app).json().get("syncConfig")).get("manage.scheduleEveryNumber"));
		} finally {
			admin.post("admin/updateAdminSyncData", "application", "navigator", "desktop", "default", "action", "update",
					"json_post", "{\"syncConfig\":{\"manage.scheduleEveryNumber\":" + before + "}}");
		}
	}

	@Test
	public void aCallWithoutLogonFindsTheSessionExpired() throws Exception {
		// A fresh client that never logged on must get the session-expired error rather than a
		// result.
		assertEquals("Your session has expired. Log in again.", text(WebApp.client().get("sync/getSyncServerNotifyURL", "desktop", "syncdesk"), "errors"));
	}

	@Test
	public void theItemsOfAnotherUserAreNotListed() throws Exception {
		// Asking for another user's items is answered with this missing-parameter error, not with
		// an empty list.
		assertEquals("The request parameter userid is missing.", text(call("sync/listSyncItems", "userid", "syncdesk.syncrepo.user1"), "errors"));
	}

	@Test
	public void enablingNeedsItems() throws Exception {
		assertEquals("The request parameter syncItems is missing.", text(call("sync/enableSync", "userConfigId", USER), "errors"));
	}

	/** The cleaner removes an object whose only registration was ended by unregistering the device. */
	@Test
	public void cleanerRemovesTheObjectsOfAnEndedRegistration() throws Exception {
		// Registers S13 for device dev13, registers an object under the registration id that comes
		// back, and unregisters the device. Once the cleaner has run, registering the object under
		// 1399 must return only [1399], so the earlier registration was removed.
		enable("S13");
		WebApp.Reply register = call("sync/registerSyncItemsForDevice", "appName", "navigator", "deviceId", "dev13", "syncItems", "[\"" + id("S13") + "\"]");
		Object registrationId = ((JSONObject) ((JSONArray) first(register).get("syncDevices")).get(0)).get("registrationId");
		String[] object = { "repositoryId", "syncrepo", "docId", "Document,OS1,{O13}", "folder", "false" };
		call("sync/p8/registerObject", append(object, "registrationId", String.valueOf(registrationId)));
		call("sync/unRegisterSyncItemsForDevice", "appName", "navigator", "deviceId", "dev13", "syncItems", "[\"" + id("S13") + "\"]");
		call("sync/startSyncDBCleaner");
		WebApp.Reply again = call("sync/p8/registerObject", append(object, "registrationId", "1399"));
		assertEquals(again.body, "[1399]", String.valueOf(((JSONObject) again.json().get("syncInfo")).get("registrationIds")));
	}
}
