package com.ibm.ecm.oos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.actions.office.OfficeOnlineActionHandler;
import com.ibm.ecm.actions.office.sso.OfficeOnlineCallbackHandler;
import com.ibm.ecm.actions.office.sso.OfficeOnlineCredential;
import com.ibm.ecm.util.JSONWebTokenUtil;
import com.ibm.ecm.util.office.OfficeOnlineFileId;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.login.LoginContext;

import local.ecm.stubs.officeonline.OfficeOnlineServer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;

/**
 * Office Online, with the discovery stand-in of the Office Online server: the action URL and the
 * access token of a document, the login module on that token; new documents from templates (P8 reservations) and CM
 * draft check-ins (through the WOPI calls on a CM document) run against the repository stand-ins. The WOPI calls on P8
 * documents are the plug-in's tests.
 */
public class OfficeOnlineTest {
	static WebApp.Client p8() throws Exception {
		WebApp.Client user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		return user;
	}

	static String error(WebApp.Reply reply) throws Exception {
		JSONArray errors = (JSONArray) reply.json().get("errors");
		return errors == null ? null : (String) ((JSONObject) errors.get(0)).get("text");
	}

	/**
	 * A GET of the web app's path (under /navigator/), in the session of the client given (or none), with the request
	 * headers name, value ...: status, X-WOPI-ServerError and body.
	 */
	@SuppressWarnings("unchecked")
	static String[] call(WebApp.Client client, String path, String... headers) throws Exception {
		WebApp.client(); // the web app started
		Field base = WebApp.class.getDeclaredField("base"), cookies = WebApp.Client.class.getDeclaredField("cookies"),
				token = WebApp.Client.class.getDeclaredField("token");
		base.setAccessible(true);
		cookies.setAccessible(true);
		token.setAccessible(true);
		HttpURLConnection c = (HttpURLConnection) new URL(base.get(null) + "../" + path).openConnection();
		if (client != null) {
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> e : ((Map<String, String>) cookies.get(client)).entrySet())
				cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
			c.setRequestProperty("Cookie", cookie.toString());
			c.setRequestProperty("security_token", (String) token.get(client));
		}
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(status), c.getHeaderField("X-WOPI-ServerError"), in == null ? "" : IOUtils.toString(in, "UTF-8") };
	}

	static String reservation(WebApp.Client user, String... params) throws Exception {
		String[] all = { "desktop", "default", "repositoryId", "p8repo", "templateType", "1", "folderId", "", "json_post", "{}" };
		String[] call = new String[all.length + params.length];
		System.arraycopy(all, 0, call, 0, all.length);
		System.arraycopy(params, 0, call, all.length, params.length);
		return (String) user.post("p8/officeOnlineCreateReservation", call).json().get("reservationId");
	}

	/** The action URL answer for a new Word document of p8admin in p8repo: actionUrl, accessToken, the document's version series. */
	static String[] editWordDocument() throws Exception {
		OfficeOnlineServer.start();
		WebApp.Client user = p8();
		user.post("p8/logon", "desktop", "default", "repositoryId", "p8repo", "userid", "p8admin", "password", "p8admin");
		String added = user.upload("p8/addItem", "memo.docx", "PK memo".getBytes("UTF-8"), "repositoryId", "p8repo", "parm_content_source_type",
				"Document", "template_name", "Document", "docid", "", "parm_part_filename", "memo.docx", "criterias",
				"[{\"name\":\"DocumentTitle\",\"value\":\"Memo\",\"dataType\":\"xs:string\"}]").body;
		added = StringEscapeUtils.unescapeHtml4(added.substring(added.indexOf("<textarea>") + 10, added.indexOf("</textarea>")));
		String vsId = (String) ((JSONObject) ((JSONArray) JSONObject.parse(added).get("rows")).get(0)).get("vsId");
		JSONObject reply = user.post("getOfficeOnlineActionUrl", "desktop", "default", "displayAction", "edit", "desktopId", "default",
				"repositoryId", "p8repo", "documentId", vsId, "repositoryType", "p8").json();
		return new String[] { (String) reply.get("actionUrl"), (String) reply.get("accessToken"), vsId };
	}

	@Test
	public void actionUrlFromDiscovery() throws Exception {
		String[] edit = editWordDocument();
		// the stand-in's edit URL for .docx, with the WOPI address of the document on this web app
		assertTrue(edit[0], edit[0].startsWith("http://localhost:8084/we/wordeditorframe.aspx?edit=1&WOPISrc=http%3A%2F%2Flocalhost%3A"));
		assertTrue(edit[0], URLDecoder.decode(edit[0], "UTF-8").endsWith("/navigator/wopi/files/" + new OfficeOnlineFileId("default", "p8repo", edit[2], "p8")));
		assertEquals("p8admin", JSONWebTokenUtil.decrypt(JSONWebTokenUtil.RetrieveUserCredential(edit[1], null).get("name")));
	}

	@Test
	public void loginModuleLogsOnWithTheAccessToken() throws Exception {
		String token = editWordDocument()[1];
		// the entry of the web app's JAAS login configuration (src/main/jetty/jaas.conf)
		LoginContext login = new LoginContext("ooLoginModule", new OfficeOnlineCallbackHandler("p8admin", new byte[0], token, null));
		login.login();
		Hashtable<?, ?> credential = login.getSubject().getPrivateCredentials(Hashtable.class).iterator().next();
		assertEquals("p8admin", credential.get("com.ibm.wsspi.security.cred.securityName"));
		assertEquals("OFFICE:Navigator/p8admin", credential.get("com.ibm.wsspi.security.cred.cacheKey"));
		assertEquals(1, login.getSubject().getPrivateCredentials(OfficeOnlineCredential.class).size());
	}

	@Test
	public void proxyActionOutsideProxyModeFindsNoFileId() throws Exception {
		// the proxy action outside proxy mode takes the file id from its own path, which has none
		assertEquals("Invalid file id", call(p8(), "jaxrs/officeOnlineProxyActionHandler", "X-WOPI-CUSTOM-Action", "CheckFileInfo")[1]);
	}

	@Test
	public void createsDocumentsFromTheDefaultTemplateAndFromATemplateDocument() throws Exception {
		WebApp.Client user = p8();
		String memo = reservation(user, "documentTitle", "Memo");
		assertNotNull(memo);
		String copy = reservation(user, "documentTitle", "Memo copy", "officeTemplateId", memo);
		assertNotNull(copy);
		for (String id : new String[] { memo, copy }) {
			String content = user.get("p8/getDocument", "desktop", "default", "repositoryId", "p8repo", "docid", id, "template_name", "Document").body;
			assertTrue(content, content.startsWith("PK") && content.contains("word/document.xml"));
		}
	}

	@Test
	public void unknownTemplateDocumentCreatesNothing() throws Exception {
		WebApp.Client user = p8();
		WebApp.Reply reply = user.post("p8/officeOnlineCreateReservation", "desktop", "default", "repositoryId", "p8repo", "templateType", "1",
				"officeTemplateId", "{00000000-0000-0000-0000-000000000002}", "folderId", "", "json_post", "{}");
		assertEquals("The item could not be added.", error(reply));
		assertNull(reply.json().get("reservationId"));
	}

	/**
	 * A WOPI call of the override with the lock given (and the body, or none) on the file of the action URL, as the
	 * Office Online plug-in (built after the web app) hands it to the web app: status.
	 */
	static int wopi(String[] edit, String path, String override, String lock, String body) throws Exception {
		PluginWeb web = new PluginWeb("access_token", edit[1]);
		web.pathInfo = URLDecoder.decode(edit[0], "UTF-8").replaceAll(".*/wopi", "") + path;
		web.body = body == null ? new byte[0] : body.getBytes("UTF-8");
		web.headers.put("X-WOPI-Override", override);
		web.headers.put("X-WOPI-Lock", lock);
		OfficeOnlineActionHandler.invokeAction(web.request, web.response);
		return web.status;
	}

	/** A new Word document from Office Online keeps the lock and the saves in its draft until the draft is checked in. */
	@Test
	public void savesIntoTheDraftAndChecksItIn() throws Exception {
		OfficeOnlineServer.start();
		WebApp.Client user = p8();
		user.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		user.post("admin/cm/addAddOn", "desktop", "default", "repositoryId", "cmrepo", "application", "navigator", "values", "all");
		user.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		assertNull(error(user.post("cm/retrieveOfficeOnlineTemplates", "desktop", "default", "repositoryId", "cmrepo", "templateType", "Word")));
		String id = (String) user.post("cm/editServiceCreateDocument", "desktop", "default", "repositoryId", "cmrepo", "categoryId", "Word",
				"documentTitle", "Memo", "json_post", "{\"criterias\":[],\"acl\":[]}").json().get("docid");
		JSONObject reply = user.post("getOfficeOnlineActionUrl", "desktop", "default", "displayAction", "edit", "desktopId", "default",
				"repositoryId", "cmrepo", "documentId", id, "repositoryType", "cm").json();
		String[] edit = { (String) reply.get("actionUrl"), (String) reply.get("accessToken") };
		assertEquals(200, wopi(edit, "", "LOCK", "L1", null));
		assertEquals(409, wopi(edit, "", "LOCK", "L2", null));
		assertEquals(200, wopi(edit, "/contents", "PUT", "L1", "PK memo 2"));
		assertEquals(200, wopi(edit, "", "UNLOCK", "L1", null));
		assertNull(error(user.post("cm/officeOnlineDraftCheckin", "desktop", "default", "repositoryId", "cmrepo", "docid", id)));
		assertEquals("PK memo 2", user.get("cm/getDocument", "desktop", "default", "repositoryId", "cmrepo", "docid", id).body);
	}

	/**
	 * A CM document without a draft refuses a PutFile (its content would be lost), and a draft whose lock was released
	 * records the next lock, which then blocks another.
	 */
	@Test
	public void refusesAPutWithoutADraftAndRelocksAReleasedDraft() throws Exception {
		OfficeOnlineServer.start();
		WebApp.Client user = p8();
		user.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		user.post("admin/cm/addAddOn", "desktop", "default", "repositoryId", "cmrepo", "application", "navigator", "values", "all");
		user.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		user.post("cm/retrieveOfficeOnlineTemplates", "desktop", "default", "repositoryId", "cmrepo", "templateType", "Word");
		String id = (String) user.post("cm/editServiceCreateDocument", "desktop", "default", "repositoryId", "cmrepo", "categoryId", "Word",
				"documentTitle", "Notes", "json_post", "{\"criterias\":[],\"acl\":[]}").json().get("docid");
		JSONObject reply = user.post("getOfficeOnlineActionUrl", "desktop", "default", "displayAction", "edit", "desktopId", "default",
				"repositoryId", "cmrepo", "documentId", id, "repositoryType", "cm").json();
		String[] edit = { (String) reply.get("actionUrl"), (String) reply.get("accessToken") };
		assertEquals(409, wopi(edit, "/contents", "PUT", "L1", "PK notes 2"));
		assertEquals(200, wopi(edit, "", "LOCK", "L1", null));
		assertEquals(200, wopi(edit, "", "UNLOCK", "L1", null));
		assertEquals(200, wopi(edit, "", "LOCK", "L2", null));
		assertEquals(409, wopi(edit, "", "LOCK", "L3", null));
	}
}
