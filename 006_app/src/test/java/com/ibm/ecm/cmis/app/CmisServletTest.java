/*
 * Drives the CMIS AtomPub servlet end to end through the static helpers of Cmis. Each test makes
 * its objects with create, calls a resource URL with get or call, and checks the status, content
 * type and the Atom or CMIS XML that comes back. The ids returned by create are built into the
 * paths of later requests, so the steps inside a test depend on running in order. Objects are
 * found again in feeds through entries(), a map from an entry's name to its object id. Most calls
 * carry ADMIN; a few send no credentials or another user's, to check authentication and per-user
 * results.
 */
package com.ibm.ecm.cmis.app;

import static com.ibm.ecm.cmis.app.Cmis.ADMIN;
import static com.ibm.ecm.cmis.app.Cmis.ENTRY;
import static com.ibm.ecm.cmis.app.Cmis.call;
import static com.ibm.ecm.cmis.app.Cmis.create;
import static com.ibm.ecm.cmis.app.Cmis.entry;
import static com.ibm.ecm.cmis.app.Cmis.get;
import static com.ibm.ecm.cmis.app.Cmis.name;
import static com.ibm.ecm.cmis.app.Cmis.prop;
import static com.ibm.ecm.cmis.app.Cmis.repo;
import static com.ibm.ecm.cmis.app.Cmis.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Link;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

/** The services of the CMIS AtomPub servlet, driven as the container would. */
public class CmisServletTest {

	@Test
	public void serviceDocumentListsRepositoriesAndCollections() throws Exception {
		Cmis.Resp r = get("/Service");
		assertEquals(200, r.status);
		assertTrue(r.contentType.startsWith("application/atomsvc+xml"));
		Element d = r.xml();
		// Both repositories must be listed in this order. Only the first five collectionType
		// values are fixed, and any after them go unchecked.
		assertEquals(Arrays.asList("OS1", "TARGET"), texts(d, "repositoryName"));
		assertEquals(Arrays.asList("root", "unfiled", "checkedout", "types", "query"), texts(d, "collectionType").subList(0, 5));
		// The first collection element must be the root collection. Its href ends in /ContentFlat/
		// and contains the first repository id in URL-encoded form.
		String root = ((Element) d.getElementsByTagNameNS("*", "collection").item(0)).getAttribute("href");
		assertTrue(root, root.endsWith("/ContentFlat/") && root.contains(URLEncoder.encode(texts(d, "repositoryId").get(0), "UTF-8")));
	}

	@Test
	public void objectEntryByIdAndPathIsUpdatedAndDeleted() throws Exception {
		String folder = name("f"), doc = name("d");
		// The inner create makes the folder and returns its id, which becomes the parent of a
		// document whose content is "hello".
		String id = create(create(null, folder, null), doc, "hello");
		assertEquals(doc, prop(get(repo() + "/Content/" + id).xml(), "cmis:name"));
		// The same document, reached by folder name then document name, must resolve to the id
		// used above.
		assertEquals(id, prop(get(repo() + "/Content/" + folder + "/" + doc).xml(), "cmis:objectId"));
		// The name is checked on a fresh GET afterwards, not only through the PUT's status.
		Cmis.Resp r = call("PUT", repo() + "/Content/" + id, ADMIN, ENTRY, entry("renamed", "cmis:objectTypeId", "cmis:document", null));
		assertEquals(200, r.status);
		assertEquals("renamed", prop(get(repo() + "/Content/" + id).xml(), "cmis:name"));
		// A delete answers 204, and after it the same id gives 404.
		assertEquals(204, call("DELETE", repo() + "/Content/" + id, ADMIN, null, null).status);
		assertEquals(404, get(repo() + "/Content/" + id).status);
	}

	@Test
	public void folderChildrenAreListedAndCreated() throws Exception {
		String f = create(null, name("f"), null), sub = name("s"), doc = name("d");
		// A POST of a folder entry to a folder's ContentFlat creates a child. It must answer 201
		// with a Location that ends in /Content/ and the new id taken from the returned entry.
		Cmis.Resp r = call("POST", repo() + "/ContentFlat/" + f, ADMIN, ENTRY, entry(sub, "cmis:objectTypeId", "cmis:folder", null));
		assertEquals(201, r.status);
		assertTrue(r.headers.get("Location").endsWith("/Content/" + prop(r.xml(), "cmis:objectId")));
		create(f, doc, "x");
		Cmis.Resp children = get(repo() + "/ContentFlat/" + f);
		assertTrue(children.contentType.startsWith("application/atom+xml;type=feed"));
		// numItems is 2: the subfolder from the POST and the document from create, whose names are
		// then compared as the map's keys.
		assertEquals("2", texts(children.xml(), "numItems").get(0));
		assertEquals(new HashSet<String>(Arrays.asList(sub, doc)), children.entries().keySet());
	}

	@Test
	public void descendantsAreListedCreatedAndDeletedAsATree() throws Exception {
		String f = create(null, name("f"), null), sub = name("s"), doc = name("d");
		// Creating through ContentTree answers like ContentFlat, and the subfolder's id is read
		// from the returned entry so a document can be put inside it.
		Cmis.Resp r = call("POST", repo() + "/ContentTree/" + f, ADMIN, ENTRY, entry(sub, "cmis:objectTypeId", "cmis:folder", null));
		assertEquals(201, r.status);
		String subId = prop(r.xml(), "cmis:objectId");
		String docId = create(subId, doc, "x");
		// With depth=-1 the document two levels below the top folder must appear in the tree,
		// keyed by its name.
		Cmis.Resp tree = get(repo() + "/ContentTree/" + f + "?depth=-1");
		assertTrue(tree.contentType.startsWith("application/cmistree+xml"));
		assertEquals(docId, tree.entries().get(doc));
		// With includeDocuments=false only the subfolder is left.
		assertEquals(Collections.singleton(sub), get(repo() + "/ContentTree/" + f + "?depth=-1&includeDocuments=false").entries().keySet());
		// Deleting the tree must remove the nested document as well as the top folder, so both
		// give 404.
		assertEquals(204, call("DELETE", repo() + "/ContentTree/" + f, ADMIN, null, null).status);
		assertEquals(404, get(repo() + "/Content/" + docId).status);
		assertEquals(404, get(repo() + "/Content/" + f).status);
	}

	@Test
	public void parentsOfFolderAndDocument() throws Exception {
		String top = name("f");
		String f = create(null, top, null), sub = create(f, name("s"), null), doc = create(sub, name("d"), "x");
		// The FolderParent feed of the subfolder has exactly one entry, the top folder under its
		// name.
		Map<String, String> parent = get(repo() + "/FolderParent/" + sub).entries();
		assertEquals(f, parent.get(top));
		assertEquals(1, parent.size());
		Map<String, String> parents = get(repo() + "/Parents/cmis:document/" + doc).entries();
		// The Parents feed of the document holds only the subfolder's id.
		assertEquals(Arrays.asList(sub), Arrays.asList(parents.values().toArray()));
	}

	@Test
	public void contentStreamIsReadReplacedAndDeleted() throws Exception {
		String title = name("d");
		String doc = create(create(null, name("f"), null), title, "hello");
		Cmis.Resp r = get(repo() + "/ContentStream/" + doc + "/-1");
		// The stream reads back as the text given to create, with a text/plain content type.
		assertEquals("hello", r.text());
		assertTrue(r.contentType.startsWith("text/plain"));
		// Atom clients take the content from the src of the entry's atom:content
		Element content = (Element) get(repo() + "/Content/" + doc).xml().getElementsByTagNameNS("http://www.w3.org/2005/Atom", "content").item(0);
		// The src is URL-decoded, and its scheme, host and /cmis/resources prefix are removed, so
		// it has the same form as the other paths passed to get.
		assertEquals("hello", get(URLDecoder.decode(content.getAttribute("src"), "UTF-8").replaceFirst("^http://[^/]*/cmis/resources", "")).text());
		// Content is replaced on the working copy, so the document is checked out first. The POST
		// names the document by cmis:objectId.
		assertEquals(201, call("POST", repo() + "/Checkedout", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null)).status);
		// The working copy is found in the Checkedout feed under the document's title.
		String pwc = get(repo() + "/Checkedout").entries().get(title);
		// Setting content on the working copy answers 201, and the new text reads back at once.
		assertEquals(201, call("PUT", repo() + "/ContentStream/" + pwc + "/-1", ADMIN, "text/plain", "second").status);
		assertEquals("second", get(repo() + "/ContentStream/" + pwc + "/-1").text());
		assertEquals(204, call("DELETE", repo() + "/ContentStream/" + pwc + "/0", ADMIN, null, null).status);
		// After the stream is deleted at /0, reading the working copy's stream answers 409.
		assertEquals(409, get(repo() + "/ContentStream/" + pwc + "/-1").status);
	}

	@Test
	public void versionsOfADocumentAndDeletingTheSeries() throws Exception {
		String title = name("d");
		String doc = create(null, title, "v1");
		call("POST", repo() + "/Checkedout", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null));
		String pwc = get(repo() + "/Checkedout").entries().get(title);
		// A PUT with checkin=true on the working copy checks it in with content "v2", so the
		// series then has two versions.
		assertEquals(200, call("PUT", repo() + "/Content/" + pwc + "?checkin=true", ADMIN, ENTRY, entry(title, "cmis:objectTypeId", "cmis:document", "v2")).status);
		assertEquals("2", texts(get(repo() + "/Allversions/" + doc).xml(), "numItems").get(0));
		Element latest = get(repo() + "/LatestVersion/" + doc).xml();
		// The latest version carries the former working copy's id, not the first document's id.
		assertEquals(pwc, prop(latest, "cmis:objectId"));
		assertEquals("true", prop(latest, "cmis:isLatestVersion"));
		assertEquals(doc, prop(get(repo() + "/Version/" + doc + "/1").xml(), "cmis:objectId"));
		// Version /1 is the first document, while /2 is refused with 400.
		assertEquals(400, get(repo() + "/Version/" + doc + "/2").status);
		// A PUT on LatestVersion renames only the newest version; the first version keeps its
		// title.
		assertEquals(200, call("PUT", repo() + "/LatestVersion/" + doc, ADMIN, ENTRY, entry("v2 renamed", "cmis:objectTypeId", "cmis:document", null)).status);
		assertEquals("v2 renamed", prop(get(repo() + "/Content/" + pwc).xml(), "cmis:name"));
		assertEquals(title, prop(get(repo() + "/Content/" + doc).xml(), "cmis:name"));
		// The name is read from the PUT's own response entry.
		assertEquals("v1 renamed", prop(call("PUT", repo() + "/Version/" + doc + "/1", ADMIN, ENTRY, entry("v1 renamed", "cmis:objectTypeId", "cmis:document", null)).xml(), "cmis:name"));
		// Deleting LatestVersion removes only that version and leaves one in the series. Deleting
		// Allversions then removes the document itself.
		assertEquals(204, call("DELETE", repo() + "/LatestVersion/" + doc, ADMIN, null, null).status);
		assertEquals(404, get(repo() + "/Content/" + pwc).status);
		assertEquals("1", texts(get(repo() + "/Allversions/" + doc).xml(), "numItems").get(0));
		assertEquals(204, call("DELETE", repo() + "/Allversions/" + doc, ADMIN, null, null).status);
		assertEquals(404, get(repo() + "/Content/" + doc).status);
	}

	@Test
	public void checkOutAndListCheckedOutDocuments() throws Exception {
		String title = name("d");
		String doc = create(null, title, "x");
		Cmis.Resp r = call("POST", repo() + "/Checkedout", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null));
		assertEquals(201, r.status);
		String pwc = get(repo() + "/Checkedout").entries().get(title);
		// The working copy has its own id, separate from the document's.
		assertTrue(pwc != null && !pwc.equals(doc));
		assertEquals(pwc, prop(r.xml(), "cmis:objectId"));
		Element d = get(repo() + "/Content/" + doc).xml();
		// The checked-out state shows on the document itself, together with the working copy's id.
		assertEquals("true", prop(d, "cmis:isVersionSeriesCheckedOut"));
		assertEquals(pwc, prop(d, "cmis:versionSeriesCheckedOutId"));
		call("PUT", repo() + "/Content/" + pwc + "?checkin=true", ADMIN, ENTRY, entry(title, "cmis:objectTypeId", "cmis:document", null));
		// Checking in, here without content, takes the title out of the Checkedout feed.
		assertTrue(!get(repo() + "/Checkedout").entries().containsKey(title));
	}

	@Test
	public void checkOutIsCanceledByTheDocumentsWorkingCopyLink() throws Exception {
		String doc = create(null, name("d"), "x");
		call("POST", repo() + "/Checkedout", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null));
		// Once the document is checked out, its allowable actions must include cancel checkout.
		assertEquals("true", texts(get(repo() + "/AllowableActions/" + doc).xml(), "canCancelCheckOut").get(0));
		// The working-copy href is cut from the raw entry text. (?s) lets .* cross line breaks,
		// and $1 keeps only the path after /cmis/resources.
		String link = get(repo() + "/Content/" + doc).text().replaceFirst("(?s).*href=\"http://[^/]*/cmis/resources([^\"]*)\" rel=\"working-copy\".*", "$1");
		// Deleting the decoded working-copy link cancels the checkout, so the document reports it
		// is no longer checked out.
		assertEquals(204, call("DELETE", URLDecoder.decode(link, "UTF-8"), ADMIN, null, null).status);
		assertEquals("false", prop(get(repo() + "/Content/" + doc).xml(), "cmis:isVersionSeriesCheckedOut"));
	}

	@Test
	public void queryByGetAndPost() throws Exception {
		String folder = name("q");
		String f = create(null, folder, null);
		// The folder name is put inside the statement's quoted literal as it is.
		String q = "SELECT * FROM cmis:folder WHERE cmis:name = '" + folder + "'";
		// By GET the statement travels URL-encoded in the q parameter.
		Cmis.Resp r = get(repo() + "/Query?q=" + URLEncoder.encode(q, "UTF-8"));
		assertEquals(200, r.status);
		assertEquals(Arrays.asList(f), Arrays.asList(r.entries().values().toArray()));
		// By POST the same statement is sent as a cmisquery document. It answers 201 with the
		// results and a Location that carries the query as q.
		r = call("POST", repo() + "/Query", ADMIN, "application/cmisquery+xml",
				"<cmis:query" + Cmis.NS + "><cmis:statement>" + q + "</cmis:statement></cmis:query>");
		assertEquals(201, r.status);
		assertEquals(Arrays.asList(f), Arrays.asList(r.entries().values().toArray()));
		assertTrue(r.headers.get("Location").contains("/Query?q="));
	}

	@Test
	public void storedSearchesAreListedAndRunTheirOwnStatement() throws Exception {
		String folder = name("q"), f = create(null, folder, null);
		String q = "SELECT * FROM cmis:folder WHERE cmis:name = '" + folder + "'";
		// A stored search is made by a POST of a StoredSearch entry to the root ContentFlat, with
		// the query as the entry's content.
		String search = prop(call("POST", repo() + "/ContentFlat/", ADMIN, ENTRY, entry(name("s"), "cmis:objectTypeId", "StoredSearch", q)).xml(), "cmis:objectId");
		// The StoredSearch feed lists the new search by its id.
		assertTrue(get(repo() + "/StoredSearch").entries().containsValue(search));
		// Getting the stored search by id runs its saved statement, so the result is the folder.
		assertEquals(Arrays.asList(f), Arrays.asList(get(repo() + "/StoredSearch/" + search).entries().values().toArray()));
		// A query POSTed to StoredSearch answers 201 with the query's results.
		Cmis.Resp r = call("POST", repo() + "/StoredSearch", ADMIN, "application/cmisquery+xml",
				"<cmis:query" + Cmis.NS + "><cmis:statement>" + q + "</cmis:statement></cmis:query>");
		assertEquals(201, r.status);
		assertEquals(Arrays.asList(f), Arrays.asList(r.entries().values().toArray()));
	}

	@Test
	public void typeDefinitionChildrenAndDescendants() throws Exception {
		Element t = get(repo() + "/Type/cmis:document").xml();
		// The type's own id comes first, and the ids of its property definitions follow, including
		// cmis:name.
		assertEquals("cmis:document", texts(t, "id").get(0));
		assertTrue(texts(t, "id").contains("cmis:name"));
		assertTrue(texts(get(repo() + "/TypeFlat/").xml(), "id").containsAll(Arrays.asList("cmis:document", "cmis:folder")));
		Element tree = get(repo() + "/TypeTree/cmis:document").xml();
		// The tree under cmis:document must hold some parentId, and every baseId in it must be
		// cmis:document.
		assertTrue(!texts(tree, "parentId").isEmpty());
		assertTrue(texts(tree, "baseId").stream().allMatch("cmis:document"::equals));
	}

	@Test
	public void relationshipsOfAnObject() throws Exception {
		String a = create(null, name("a"), "x"), b = create(null, name("b"), "y");
		// The link is made in the object store through the domain, below the servlet. Logout sits
		// in finally, so the domain is logged out even when fetching or saving throws.
		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		domain.login("p8admin", "p8admin");
		try {
			ObjectStore os = domain.getRepositoryById(domain.getCmisIdFromString(repo())).getP8ObjectStore();
			Link link = Factory.Link.createInstance(os, "Link");
			// a is set as the link's head and b as its tail; the checks below read them as
			// cmis:sourceId and cmis:targetId.
			link.set_Head(Factory.Document.fetchInstance(os, new Id(a), null));
			link.set_Tail(Factory.Document.fetchInstance(os, new Id(b), null));
			link.save(RefreshMode.REFRESH);
		} finally {
			domain.logout();
		}
		Element rel = get(repo() + "/Relationships/cmis:document/" + a).xml();
		assertEquals("1", texts(rel, "numItems").get(0));
		assertEquals(a, prop(rel, "cmis:sourceId"));
		assertEquals(b, prop(rel, "cmis:targetId"));
		// With no direction, b has 0 relationships, so only the source side is counted.
		// direction=target finds the link from b's side.
		assertEquals("0", texts(get(repo() + "/Relationships/cmis:document/" + b).xml(), "numItems").get(0));
		assertEquals(a, prop(get(repo() + "/Relationships/cmis:document/" + b + "?direction=target").xml(), "cmis:sourceId"));
		assertEquals("1", texts(get(repo() + "/Relationships/cmis:document/" + a + "?direction=source").xml(), "numItems").get(0));
	}

	@Test
	public void aclIsReadAndReplaced() throws Exception {
		String doc = create(null, name("d"), "x");
		Element acl = get(repo() + "/acl/" + doc).xml();
		assertTrue(texts(acl, "principalId").contains("p8admin"));
		// The body grants cmis:write directly to user1. Afterwards user1 is the only principal
		// left, so the PUT replaces the ACL rather than adding to it.
		Cmis.Resp r = call("PUT", repo() + "/acl/" + doc, ADMIN, "application/cmisacl+xml", "<cmis:acl" + Cmis.NS
				+ "><cmis:permission><cmis:principal><cmis:principalId>user1</cmis:principalId></cmis:principal>"
				+ "<cmis:permission>cmis:write</cmis:permission><cmis:direct>true</cmis:direct></cmis:permission></cmis:acl>");
		assertEquals(200, r.status);
		acl = get(repo() + "/acl/" + doc).xml();
		assertEquals(Arrays.asList("user1"), texts(acl, "principalId"));
		assertTrue(texts(acl, "permission").contains("cmis:write"));
	}

	@Test
	public void allowableActionsFollowObjectAndUser() throws Exception {
		String f = create(null, name("f"), null), doc = create(f, name("d"), "x");
		Cmis.Resp r = get(repo() + "/AllowableActions/" + doc);
		assertTrue(r.contentType.startsWith("application/cmisallowableactions+xml"));
		Element admin = r.xml();
		// For the admin, the document can be checked out and deleted but cannot list children. The
		// folder, checked next, can list them.
		assertEquals(Arrays.asList("true", "true", "false"), Arrays.asList(texts(admin, "canCheckOut").get(0), texts(admin, "canDeleteObject").get(0), texts(admin, "canGetChildren").get(0)));
		assertEquals("true", texts(get(repo() + "/AllowableActions/" + f).xml(), "canGetChildren").get(0));
		// The same document, asked for as user1, may have its content read but may not be deleted.
		Element user1 = call("GET", repo() + "/AllowableActions/" + doc, "user1:password1", null, null).xml();
		assertEquals(Arrays.asList("true", "false"), Arrays.asList(texts(user1, "canGetContentStream").get(0), texts(user1, "canDeleteObject").get(0)));
	}

	@Test
	public void changeLogListsNewObjects() throws Exception {
		// The current change-log token is taken before the folder is created.
		String token = texts(get(repo() + "/changes").xml(), "changeLogToken").get(0);
		// The short pause comes between reading the token and making the change.
		Thread.sleep(5);
		String folder = name("c");
		String f = create(null, folder, null);
		Cmis.Resp r = get(repo() + "/changes?changeLogToken=" + token);
		assertEquals(200, r.status);
		// Changes since the token include the new folder, keyed by its name, and a created change
		// type.
		assertEquals(f, r.entries().get(folder));
		assertTrue(texts(r.xml(), "changeType").contains("created"));
	}

	@Test
	public void unfiledDocumentsCollection() throws Exception {
		String f = create(null, name("f"), null), title = name("d");
		String doc = create(f, title, "x");
		// A POST of the document's id to Unfiled answers 201. The folder's children are then
		// empty, yet the document still exists.
		Cmis.Resp r = call("POST", repo() + "/Unfiled", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null));
		assertEquals(201, r.status);
		assertTrue(get(repo() + "/ContentFlat/" + f).entries().isEmpty());
		// maxItems=1000 asks for up to 1000 entries of the unfiled collection, among which the
		// document must be found.
		assertEquals(doc, get(repo() + "/Unfiled?maxItems=1000").entries().get(title));
		assertEquals(200, get(repo() + "/Content/" + doc).status);
	}

	@Test
	public void basicAuthenticationFilter() throws Exception {
		// With no credentials the answer is 401 with a BASIC challenge for realm CMIS.
		Cmis.Resp r = call("GET", "/Service", null, null, null);
		assertEquals(401, r.status);
		assertEquals("BASIC realm=\"CMIS\"", r.headers.get("WWW-Authenticate"));
		// A wrong password also gives 401, while user1's own credentials pass.
		assertEquals(401, call("GET", "/Service", "p8admin:wrong", null, null).status);
		assertEquals(200, call("GET", "/Service", "user1:password1", null, null).status);
	}

	@Test
	public void contentPathNamingWsdlAsksForCredentials() throws Exception {
		String folder = name("wsdl");
		create(null, folder, null);
		// The folder is named with name("wsdl"). Its content path still needs credentials (401
		// with the BASIC challenge), and with credentials it resolves to the folder.
		Cmis.Resp r = call("GET", repo() + "/Content/" + folder, null, null, null);
		assertEquals(401, r.status);
		assertEquals("BASIC realm=\"CMIS\"", r.headers.get("WWW-Authenticate"));
		assertEquals(folder, prop(get(repo() + "/Content/" + folder).xml(), "cmis:name"));
	}

	@Test
	public void objectIsRenamedByAnEntryWithATitleOnly() throws Exception {
		String doc = create(null, name("d"), "x"), title = name("r");
		// The body is an atom entry with only a title and no CMIS properties. The title becomes
		// cmis:name.
		Cmis.Resp r = call("PUT", repo() + "/Content/" + doc, ADMIN, ENTRY, "<atom:entry" + Cmis.NS + "><atom:title>" + title + "</atom:title></atom:entry>");
		assertEquals(200, r.status);
		assertEquals(title, prop(get(repo() + "/Content/" + doc).xml(), "cmis:name"));
	}
}
