/*
 * Tests Box collaboration for cases against a Box service at localhost:8083, which each test
 * starts with BoxCloud.start(). The first test signs in through OAuth2 and builds an SDK
 * connection from the token. It prepares the metadata template and root folder with
 * BoxAdministration, then takes BoxFolderCollaboration through folder creation, collaborator
 * changes, review requests and cleanup. The second test starts from a case in the target store:
 * CaseBoxCollaboration creates, reads and deletes the case's Box folder and collaborators.
 */
package com.ibm.casemgmt.api.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.box.sdk.BoxAPIConnection;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.Icm;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.json.java.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import standin.box.BoxCloud;

/** The case collaboration folders of Box, their collaborators and review requests, on the Box cloud stand-in (stubs/box). */
public class BoxCollaborationTest {

	/** An access token of the Box user, got by the stand-in's OAuth2 sign-in as the web app's client does. */
	static String token(String login, String password) throws Exception {
		// Asks for an authorization code with the login in the query. Redirects are turned off
		// before getHeaderField opens the connection, so the code can be read from the redirect's
		// Location header.
		HttpURLConnection signIn = (HttpURLConnection) new URL("http://localhost:8083/oauth2/authorize?client_id=navigator&response_type=code&login="
				+ login + "&password=" + password).openConnection();
		signIn.setInstanceFollowRedirects(false);
		// Keeps only the code value: for a Location of ".../cb?code=abc&state=x" the result is
		// "abc". If there is no code= the header comes back unchanged.
		String code = signIn.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");
		// setDoOutput turns the request into a POST carrying the form-encoded code exchange.
		HttpURLConnection exchange = (HttpURLConnection) new URL("http://localhost:8083/oauth2/token").openConnection();
		exchange.setDoOutput(true);
		try (OutputStream out = exchange.getOutputStream()) {
			out.write(("grant_type=authorization_code&client_id=navigator&client_secret=navigatorsecret&code=" + code).getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(exchange.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body. The access_token value is then cut out of the JSON by pattern.
			return in.useDelimiter("\\A").next().replaceAll(".*\"access_token\":\"([^\"]*)\".*", "$1");
		}
	}

	static List<String> logins(List<Collaborator> collaborators) {
		List<String> logins = new ArrayList<String>();
		for (Collaborator c : collaborators)
			logins.add(c.getEmailId() + "=" + c.getRole());
		return logins;
	}

	@Test
	public void aCaseGetsACollaborationFolderWhoseCollaboratorsAreAskedForAReview() throws Exception {
		BoxCloud.start();
		BoxAPIConnection api = new BoxAPIConnection(token("p8admin", "p8admin"));
		// API and upload base URLs both point at localhost:8083, so SDK calls go to the local
		// service.
		api.setBaseURL("http://localhost:8083/2.0/");
		api.setBaseUploadURL("http://localhost:8083/2.0/");
		BoxAdministration admin = new BoxAdministration(api);
		assertEquals("[user1@example.com]", String.valueOf(Arrays.asList(new CaseBoxCollaboration(admin).searchBoxUsers("User One", 5).get(0).getEmailId())));
		admin.createMetadataTemplate();
		BoxConnectionInfo info = BoxConnectionInfo.createBoxConnData("IBM Case Manager", "navigator", "navigatorsecret", "1000", "key", null);
		// The root folder id created by the administration step goes into the connection info that
		// is passed to BoxFolderCollaboration.
		info.setICMBoxRootFolderId(admin.createICMFolderStructure());

		BoxFolderCollaboration collaboration = new BoxFolderCollaboration(api, info);
		String caseId = Id.createId().toString();
		BoxFolderCollaboration.BoxFolderResult folder = collaboration.createCollaboration("TARGET", "Claims", caseId, "Claim 1");
		// A second create for the same case reports conflict 409 but still returns the existing
		// folder id and the case id.
		BoxFolderCollaboration.BoxFolderResult again = collaboration.createCollaboration("TARGET", "Claims", caseId, "Claim 1");
		assertEquals(409, again.errorCode);
		assertEquals(folder.id, again.id);
		assertEquals(caseId, again.associatedCaseId);

		assertTrue(collaboration.addCollaborator(folder.id, "user1@example.com", "viewer", false));
		assertTrue(collaboration.addCollaborator(folder.id, "13", "previewer", false));
		assertTrue(collaboration.updateCollaborator(folder.id, "13", "uploader"));
		assertEquals("[user1@example.com=viewer, user2@example.com=uploader]", logins(collaboration.fetchCollaborators(folder.id)).toString());

		// Sends the request to the current collaborators, together with a message and the name of
		// a request document.
		List<Collaborator> asked = collaboration.sendCollaborationRequest(folder.id, collaboration.fetchCollaborators(folder.id), "Please review", "request.txt", "None");
		// each collaborator is assigned the review task of the request document (the assignment names no role)
		assertEquals("[user1@example.com=null, user2@example.com=null]", logins(asked).toString());

		assertEquals(200, asked.get(0).statusCode);

		// Kept before removal, so a request can then be sent to a user who is no longer a
		// collaborator.
		Collaborator former = collaboration.fetchCollaborators(folder.id).get(0);
		assertTrue(collaboration.removeCollaborator(folder.id, "user1@example.com"));
		assertEquals("[user2@example.com=uploader]", logins(collaboration.fetchCollaborators(folder.id)).toString());
		// a user who is no longer a collaborator is not assigned the task, and the answer says so
		assertEquals(500, collaboration.sendCollaborationRequest(folder.id, Arrays.asList(former), "Please review", "request.txt", "None").get(0).statusCode);
		// Returns one entry for TARGET here; the collaboration itself is deleted next, with both
		// the folder id and the case id.
		assertEquals(1, collaboration.deleteTOSFolders("TARGET").size());
		assertEquals(true, collaboration.deleteCollaboration(folder.id, caseId));
	}

	@Test
	public void theCaseApiCreatesReadsAndDeletesTheBoxCollaborationOfAClaim() throws Exception {
		BoxCloud.start();
		Icm.init();
		// the web app's configuration: its repository boxrepo, which TARGET's Box connection names, is on the Box stand-in
		java.nio.file.Path config = java.nio.file.Files.createTempFile("Configuration", ".properties");
		// Copies the configuration from the neighbouring module, relative to the basedir system
		// property (or "." when it is unset), so initialize reads a temporary copy.
		java.nio.file.Files.copy(java.nio.file.Paths.get(System.getProperty("basedir", "."), "../001_com/src/main/resources/Configuration.properties"),
				config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		com.ibm.ecm.configuration.Config.initialize("true", config.toString());
		Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "CL_Claim"));
		c.save(RefreshMode.REFRESH, null, null);
		List<Collaborator> user1 = Arrays.asList(Collaborator.createfromJson(JSONObject.parse("{\"emailId\":\"user1@example.com\",\"role\":\"uploader\"}")));
		// Only the Box folder id of the result is kept, to compare with what a fresh instance
		// reads.
		String folderId = new CaseBoxCollaboration(Icm.target, null, c.getId()).createCollaboration("Claim of Ann", user1).boxFolderId;
		// A new instance for the same case finds the same folder id, so the link is read back from
		// the case and not from the creating instance.
		CaseBoxCollaboration read = new CaseBoxCollaboration(Icm.target, null, c.getId());
		assertEquals(folderId, read.getBoxFolderId());
		assertEquals("[user1@example.com=uploader]", logins(read.retrieveCollaborators()).toString());
		assertTrue(read.deleteCollaboration());
		// A second delete through another new instance returns false once the collaboration is
		// gone.
		assertEquals(false, new CaseBoxCollaboration(Icm.target, null, c.getId()).deleteCollaboration());
	}
}
