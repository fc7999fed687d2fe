/*
 * Each test creates a new checked-in Word document through the content engine API under p8admin's
 * subject, and turns its version series id into a WOPI file id. It then calls the plug-in's
 * service directly with a request built by wopi(), carrying the access token fetched once in
 * logOn. Results are read from the PluginWeb's status, headers, out and bytes. Every test uses its
 * own document, so a lock taken in one test never reaches another.
 */
package com.ibm.ecm.extension.officeonline;

import static org.junit.Assert.assertEquals;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.util.office.OfficeOnlineFileId;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WOPI calls that the servlet (/wopi/*) hands to the plug-in's service, on Word documents of p8admin
 * in p8repo (the content-engine stand-in), with the access token of p8admin's logon.
 */
public class OfficeOnlineCommandsTest {
	/**
	 * getServices() builds a new OfficeOnlineCommands on each call, so wopi takes element 0, the
	 * only service.
	 */
	private static final OfficeOnlinePlugin plugin = new OfficeOnlinePlugin();
	/**
	 * Set once by logOn before any test runs, and sent as access_token on every WOPI call.
	 */
	private static String token;

	@BeforeClass
	public static void logOn() throws Exception {
		PluginWeb.configure();
		// The JWT of p8admin's p8repo connection serves as the WOPI access token.
		token = P8Util.getConnection(new PluginWeb().logonP8("p8admin", "p8admin").request, "p8repo").getJWToken();
	}

	/** A new Word document with the content given, checked in: its WOPI file id. */
	private static String document(String content) {
		Connection connection = Factory.Connection.getConnection("http://localhost:8080/wsi/FNCEWS40MTOM/");
		// The subject is popped in finally, so a failed create does not leave it on the
		// UserContext stack for later calls.
		UserContext.get().pushSubject(UserContext.createSubject(connection, "p8admin", "p8admin", "FileNetP8WSI"));
		try {
			ObjectStore os = Factory.ObjectStore.fetchInstance(Factory.Domain.fetchInstance(connection, null, null), "OS1", null);
			Document document = Factory.Document.createInstance(os, "Document");
			document.getProperties().putValue("DocumentTitle", "Memo");
			ContentTransfer transfer = Factory.ContentTransfer.createInstance();
			transfer.setCaptureSource(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			transfer.set_RetrievalName("memo.docx");
			ContentElementList elements = Factory.ContentElement.createList();
			elements.add(transfer);
			document.set_ContentElements(elements);
			document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			document.save(RefreshMode.REFRESH);
			// The id names the version series, not one version, so after a PUT saves new content
			// the same id still reads the latest content.
			return new OfficeOnlineFileId("default", "p8repo", document.get_VersionSeries().get_Id().toString(), "p8").toString();
		} finally {
			UserContext.get().popSubject();
		}
	}

	/** A WOPI call on the path (after /wopi), with the body (or none) and the request headers name, value ... */
	private static PluginWeb wopi(String path, String body, String... headers) throws Exception {
		PluginWeb web = new PluginWeb("access_token", token);
		web.pathInfo = path;
		if (body != null)
			web.body = body.getBytes(StandardCharsets.UTF_8);
		// Headers come as name, value pairs: "X-WOPI-Override", "LOCK" sets one header.
		for (int i = 0; i < headers.length; i += 2)
			web.headers.put(headers[i], headers[i + 1]);
		// The service runs on the calling thread, so the status, headers and body are complete
		// when wopi returns.
		plugin.getServices()[0].execute(web.callbacks(plugin), web.request, web.response);
		return web;
	}

	@Test
	public void fileInfoAndContent() throws Exception {
		String id = document("PK memo");
		JSONObject info = JSONObject.parse(wopi("/files/" + id, null).out.toString());
		assertEquals("memo.docx", info.get("BaseFileName"));
		// "PK memo" is 7 bytes in UTF-8, the size reported.
		assertEquals(7, ((Number) info.get("Size")).intValue());
		assertEquals(Boolean.TRUE, info.get("UserCanWrite"));
		assertEquals("PK memo", wopi("/files/" + id + "/contents", null).bytes.toString("UTF-8"));
	}

	@Test
	public void lockSaveAndUnlock() throws Exception {
		String id = document("PK memo");
		assertEquals(200, wopi("/files/" + id, null, "X-WOPI-Override", "LOCK", "X-WOPI-Lock", "L1").status);
		// A LOCK with a different lock id fails with 409 and reports the lock held, L1, in the
		// X-WOPI-Lock header.
		PluginWeb other = wopi("/files/" + id, null, "X-WOPI-Override", "LOCK", "X-WOPI-Lock", "L2");
		assertEquals(409, other.status);
		assertEquals("L1", other.headers.get("X-WOPI-Lock"));
		// Saving contents is accepted because it carries the lock held, L1.
		assertEquals(200, wopi("/files/" + id + "/contents", "PK memo 2", "X-WOPI-Override", "PUT", "X-WOPI-Lock", "L1").status);
		assertEquals(200, wopi("/files/" + id, null, "X-WOPI-Override", "REFRESH_LOCK", "X-WOPI-Lock", "L1").status);
		// UNLOCK reports the item version, 2.0 after the one save under the lock.
		assertEquals("2.0", wopi("/files/" + id, null, "X-WOPI-Override", "UNLOCK", "X-WOPI-Lock", "L1").headers.get("X-WOPI-ItemVersion"));
		assertEquals("PK memo 2", wopi("/files/" + id + "/contents", null).bytes.toString("UTF-8"));
	}

	@Test
	public void rename() throws Exception {
		String id = document("PK memo");
		// RENAME_FILE answers the new name as JSON, and the next CheckFileInfo shows it as
		// BreadcrumbDocName.
		assertEquals("{\"Name\":\"Memo final\"}", wopi("/files/" + id, null, "X-WOPI-Override", "RENAME_FILE", "X-WOPI-RequestedName", "Memo final").out.toString());
		assertEquals("Memo final", JSONObject.parse(wopi("/files/" + id, null).out.toString()).get("BreadcrumbDocName"));
	}
}
