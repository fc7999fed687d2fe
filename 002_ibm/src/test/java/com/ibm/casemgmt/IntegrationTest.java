/*
 * Tests the case API's integration points: an external data service whose values merge into case
 * properties, packaging a case folder into a ZIP and a PDF, stylesheet lookups held inside a
 * shared folder, reading process apps from a BPM server, and the Box plugin's listener-task
 * validation. The static authenticated helper puts a CaseMgmtContext carrying an authentication
 * context on the thread for one action, then restores the previous one. The three data-service
 * tests deploy solutions under distinct names and prefixes, so their case types do not collide in
 * the shared target store.
 */
package com.ibm.casemgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.filenet.api.core.Folder;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.casemgmt.api.casepackage.CasePDFGenerator;
import com.ibm.casemgmt.api.casepackage.Packager;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.context.AuthenticationContext;
import com.ibm.casemgmt.intgimpl.context.BasicAuthenticationContext;
import com.ibm.casemgmt.intgimpl.context.SPNEGOAuthenticationContext;
import com.ibm.casemgmt.onebpm.ProcessModel;
import com.ibm.casemgmt.onebpm.ProcessServer;
import com.ibm.ecm.extension.PluginAsyncTaskType;
import com.ibm.ecm.extension.icm.boxevent.services.ICMBoxPlugin;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The parts of the case API that talk to outside services or produce packages. */
public class IntegrationTest {

	/**
	 * Runs once before any test in the class, ahead of every use of the Icm fields.
	 */
	@BeforeClass
	public static void init() {
		Icm.init();
	}

	/** Runs the action with a context that authenticates outgoing requests with the authentication context. */
	static void authenticated(AuthenticationContext auth, Runnable action) {
		// Reuses the current context's VW session cache and P8 connection cache, so only the
		// authentication differs; a context must already be set when this runs.
		CaseMgmtContext ctx = ApiBridge.getCaseMgmtContextClassBridge().newInstance(CaseMgmtContext.get().getVWSessionCache(),
				CaseMgmtContext.get().getP8ConnectionCache(), auth);
		// set returns the context it replaces, which is kept for the restore below.
		CaseMgmtContext old = CaseMgmtContext.set(ctx);
		try {
			action.run();
		} finally {
			// Restored in finally, so a failing action does not leave the authenticated context in
			// place for later code on this thread.
			CaseMgmtContext.set(old);
		}
	}

	@Test
	public void externalDataServiceValuesAreMergedIntoTheCase() throws Exception {
		// The connection definition below points at port 8082 and the path sampleEDSService, so it
		// must match where this service listens.
		eds.ExternalDataService.start();
		Icm.connectionDefinition("Extern", "CP1", "EX", "http://localhost:8082/sampleEDSService");
		Icm.deploy(Icm.solution("Extern", "EX"), "Extern");
		// The service's rules for EX_Claim give a new case its initial claimant.
		Case c = Case.createPendingInstanceFetchDefaults(CaseType.fetchInstance(Icm.target, "EX_Claim"));
		assertEquals("Unknown claimant", c.getProperties().getObjectValue("EX_Claimant"));
		c.getProperties().putObjectValue("EX_Claimant", "Kim Lee");
		List<String> changed = new ArrayList<String>();
		// The call runs under basic authentication and returns the names of the properties the
		// service changed; here only EX_Claimant is expected, and the value set just before is
		// kept.
		authenticated(new BasicAuthenticationContext("user1", "password1"), () -> changed.addAll(Arrays.asList(c.fetchDependentPropertyChanges())));
		assertEquals(Arrays.asList("EX_Claimant"), changed);
		assertEquals("Kim Lee", c.getProperties().getObjectValue("EX_Claimant"));
		c.save(com.filenet.api.constants.RefreshMode.NO_REFRESH, null, null);
	}

	@Test
	public void externalDataServiceErrorsAreReported() throws Exception {
		// The endpoint answers with status 500 and an empty JSON object; try-with-resources closes
		// it even when an assertion fails.
		try (Icm.Endpoint eds = new Icm.Endpoint(500, "{}")) {
			Icm.connectionDefinition("Failing", "CP1", "EF", eds.url() + "eds");
			Icm.deploy(Icm.solution("Failing", "EF"), "Failing");
			Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "EF_Claim"));
			// The SPNEGO context carries only a token; the failure code is compared after
			// authenticated has restored the previous context.
			assertEquals("A0482E", Icm.failure(() -> authenticated(new SPNEGOAuthenticationContext(null, null, "YIIGtoken"),
					() -> c.fetchDependentPropertyChanges())));
			// The header recorded by the endpoint is "Negotiate " followed by the token, so the
			// context's token reaches the outgoing request.
			assertEquals("Negotiate YIIGtoken", eds.headers.get("authorization"));
		}
	}

	@Test
	public void caseDocumentsArePackagedIntoAZipAndAPdf() throws Exception {
		// Builds a case folder holding one document, plus an Evidence subfolder holding another,
		// to check that folder structure reaches the archive.
		Folder caseFolder = Icm.folder(Icm.tos, "/Packaged/CASE-1");
		Icm.document(Icm.tos, caseFolder, "claim.txt", "claim".getBytes("UTF-8"));
		Icm.document(Icm.tos, Icm.folder(Icm.tos, "/Packaged/CASE-1/Evidence"), "photo.txt", "photo".getBytes("UTF-8"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the archive stream writes the ZIP's central directory, which must happen before
		// the bytes are read back below.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(zip)) {
			new Packager(Icm.tos, caseFolder.get_Id().toString(), null, true).packageCaseAttachmentsToZip(null, null, zos);
		}
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipArchiveInputStream in = new ZipArchiveInputStream(new java.io.ByteArrayInputStream(zip.toByteArray()))) {
			// Each entry's content is read from the current position of the archive stream, keyed
			// by entry name.
			for (ZipArchiveEntry e; (e = in.getNextZipEntry()) != null;)
				entries.put(e.getName(), new String(Icm.readAll(in), "UTF-8"));
		}
		assertEquals("claim", entries.get("claim.txt"));
		// The subfolder appears as a path prefix in the entry name, so nested folders are kept
		// inside the ZIP.
		assertEquals("photo", entries.get("Evidence/photo.txt"));

		// A minimal FOP configuration is written to a temporary file because generatePDF takes a
		// file path, not content.
		File fopConfig = File.createTempFile("fop", ".xml");
		Files.write(fopConfig.toPath(), "<fop version=\"1.0\"/>".getBytes("UTF-8"));
		// The stylesheet renders the case title into a single block on one page.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
				+ "<xsl:template match='/'><fo:root><fo:layout-master-set><fo:simple-page-master master-name='p'><fo:region-body/>"
				+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
				+ "<fo:block><xsl:value-of select='/case/title'/></fo:block></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";
		CasePDFGenerator pdf = new CasePDFGenerator();
		byte[] out = pdf.generatePDF("<case><title>Claim 1</title></case>", xsl, fopConfig.getPath());
		// The first four bytes are decoded as ISO-8859-1, which maps each byte to one character,
		// to compare them with the PDF header.
		assertEquals("%PDF", new String(out, 0, 4, "ISO-8859-1"));
		// The generator also reports the size of the stream it produced, which must equal the
		// returned array's length.
		assertEquals(out.length, pdf.getPdfStreamSize());
	}

	@Test
	public void stylesheetIncludesStayInsideTheSharedCasePackageFolder() throws Exception {
		// A temporary shared folder gets AddOns/casePackage/part.xsl, the layout resolve looks in
		// when shared-folder loading is on.
		File shared = Files.createTempDirectory("shared").toFile();
		new File(shared, "AddOns/casePackage").mkdirs();
		Files.write(new File(shared, "AddOns/casePackage/part.xsl").toPath(), "<x/>".getBytes("UTF-8"));
		// setProperty returns the previous value, kept so the finally block can put it back.
		String old = System.setProperty("icm.shared.folder", shared.getPath());
		try {
			CasePDFGenerator pdf = new CasePDFGenerator();
			pdf.setLoadFromSharedFolder(true);
			assertTrue(pdf.resolve("part.xsl", null) != null);
			try {
				// A relative path that climbs out of the casePackage folder must raise
				// TransformerException; reaching fail() means it was resolved.
				pdf.resolve("../../secret.xsl", null);
				fail();
			} catch (TransformerException expected) {
			}
		} finally {
			// Cleared rather than set when there was no previous value, because System.setProperty
			// throws on a null value.
			if (old == null)
				System.clearProperty("icm.shared.folder");
			else
				System.setProperty("icm.shared.folder", old);
		}
	}

	@Test
	public void processAppsProcessesAndDataFieldsAreReadFromTheBpmServer() throws Exception {
		// The BPM server's address and credentials are kept in the target object store.
		assertEquals("A0496W", Icm.failure(() -> ProcessServer.getFetchlessProcessServer(Icm.design).fetchProcessApps()));
		Icm.bpm();
		// From here on the server is read through the target object store, after Icm.bpm has run.
		ProcessServer server = ProcessServer.getFetchlessProcessServer(Icm.target);
		List<String> apps = new ArrayList<String>();
		// Each app is listed as its short name plus the id of its default snapshot.
		for (ProcessServer.ProcessApp app : server.fetchProcessApps())
			apps.add(app.getShortName() + " " + app.getDefaultSnapshot().getId());
		// Travel's default version is not installed: its latest active snapshot stands in.
		assertEquals(Arrays.asList("HIRE 2064.2", "TRVL 2064.9"), apps);
		assertEquals("Hire an employee", server.fetchExposedProcessesForSnapshotId("2064.1").get(0).getDisplay());
		assertEquals("A0493E", Icm.failure(() -> server.fetchProcessAppByName("Payroll")));
		// Data fields of process 25.1 in snapshot 2064.1; inputs are compared as name:TYPE with
		// containsAll, so further input fields are allowed, while outputs must number exactly two.
		ProcessModel.FetchDataFieldsResult fields = ProcessModel.getFetchlessProcessModel(Icm.target, "25.1", "2064.1").fetchDataFields();
		List<String> inputs = new ArrayList<String>();
		for (ProcessModel.DataField f : fields.getInputFields())
			inputs.add(f.getName() + ":" + f.getType());
		assertTrue(inputs.toString(), inputs.containsAll(Arrays.asList("candidate:STRING", "salary:DECIMAL")));
		assertTrue(fields.getOutputFields().size() == 2);
		// The same process id looked up in snapshot 2064.9 fails instead of returning fields.
		assertEquals("A0006E", Icm.failure(() -> ProcessModel.getFetchlessProcessModel(Icm.target, "25.1", "2064.9").fetchDataFields()));
	}

	@Test
	public void boxPluginRegistersItsTasksAndValidatesListenerTasks() throws Exception {
		ICMBoxPlugin plugin = new ICMBoxPlugin();
		List<String> handlers = new ArrayList<String>();
		for (PluginAsyncTaskType t : plugin.getAsyncTaskTypes())
			handlers.add(t.getClassHandlerName());
		// Both the handler class names and their order are checked.
		assertEquals(Arrays.asList("com.ibm.ecm.icm.tasks.ListenerTask", "com.ibm.ecm.icm.tasks.CopyBoxFileToCaseTask"), handlers);
		assertEquals("ValidateListenerTask", plugin.getServices()[0].getId());

		// With no Task Manager configured for the web app, the listener task is refused.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("boxEventHandlers", "[{\"id\":\"BoxDocumentEventHandler\",\"parameters\":{}}]");
		params.put("duration", "{\"min\":3,\"sec\":0}");
		params.put("schedule", "{\"mode\":\"daily\"}");
		// A dynamic proxy stands for the request: getParameter answers from params, getLocale
		// gives English, and every other method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0])
						: m.getName().equals("getLocale") ? Locale.ENGLISH : null);
		StringWriter body = new StringWriter();
		final PrintWriter writer = new PrintWriter(body);
		// The response proxy hands out the writer for getWriter and null for everything else, so
		// the service's JSON lands in body.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
		plugin.getServices()[0].execute(null, request, response);
		// Flushed so everything the service wrote is in body before it is parsed.
		writer.flush();
		JSONObject result = JSONObject.parse(body.toString());
		assertEquals(Boolean.FALSE, result.get("validationResult"));
		// The body is the assertion message, so a failure shows the whole response.
		assertTrue(body.toString(), String.valueOf(result.get("validationError")).contains("TASK_MGR_NOT_ENABLED"));
	}

	@Test
	public void externalDataServiceUserMessagesAreReported() throws Exception {
		// Same status 500 as the empty-body test, but the body carries a userMessage, and a
		// different failure code is expected for it.
		try (Icm.Endpoint eds = new Icm.Endpoint(500, "{\"userMessage\":{\"text\":\"Rules are offline\"}}")) {
			Icm.connectionDefinition("Offline", "CP1", "EO", eds.url() + "eds");
			Icm.deploy(Icm.solution("Offline", "EO"), "Offline");
			Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "EO_Claim"));
			assertEquals("A0481E", Icm.failure(() -> authenticated(new BasicAuthenticationContext("user1", "password1"), () -> c.fetchDependentPropertyChanges())));
		}
	}
}
