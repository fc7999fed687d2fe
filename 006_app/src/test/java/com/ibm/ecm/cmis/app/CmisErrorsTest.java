package com.ibm.ecm.cmis.app;

import static com.ibm.ecm.cmis.app.Cmis.ADMIN;
import static com.ibm.ecm.cmis.app.Cmis.ENTRY;
import static com.ibm.ecm.cmis.app.Cmis.call;
import static com.ibm.ecm.cmis.app.Cmis.create;
import static com.ibm.ecm.cmis.app.Cmis.entry;
import static com.ibm.ecm.cmis.app.Cmis.get;
import static com.ibm.ecm.cmis.app.Cmis.name;
import static com.ibm.ecm.cmis.app.Cmis.repo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.cmis.app.servlet.ParamFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Failures of requests and of the content engine, as HTTP status codes of the servlet. */
public class CmisErrorsTest {

	@Test
	public void missingObjectsAnswer404() throws Exception {
		Cmis.Resp r = get(repo() + "/Content/{00000000-0000-0000-0000-000000000001}");
		assertEquals(404, r.status);
		assertTrue(r.text().startsWith("com.ibm.ecm.cmis.exceptions.ObjectNotFoundException"));
		assertEquals(404, get(repo() + "/Content/" + name("nopath")).status);
		assertEquals(404, get(repo() + "/Type/NoSuchType").status);
	}

	@Test
	public void conflictsAnswer409() throws Exception {
		String folder = name("f");
		String f = create(null, folder, null), doc = create(f, name("d"), "x");
		assertEquals(409, call("DELETE", repo() + "/Content/" + f, ADMIN, null, null).status);
		assertEquals(409, call("POST", repo() + "/ContentFlat/", ADMIN, ENTRY, entry(folder, "cmis:objectTypeId", "cmis:folder", null)).status);
		assertEquals(409, call("PUT", repo() + "/ContentStream/" + doc + "/-1", ADMIN, "text/plain", "y").status);
		assertEquals(201, call("POST", repo() + "/Checkedout", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null)).status);
		assertEquals(409, call("POST", repo() + "/Checkedout", ADMIN, ENTRY, entry("x", "cmis:objectId", doc, null)).status);
	}

	@Test
	public void badRequestsAnswer4xx() throws Exception {
		String f = create(null, name("f"), null), doc = create(f, name("d"), "x");
		String folderEntry = entry(name("g"), "cmis:objectTypeId", "cmis:folder", null);
		assertEquals(400, get(repo() + "/ContentTree/" + f + "?depth=0").status);
		assertEquals(400, get(repo() + "/Content/" + doc + "?returnVersion=bogus").status);
		assertEquals(400, get(repo() + "/ContentFlat/" + doc).status);
		assertEquals(400, get(repo() + "/Query?q=SELEC+x").status);
		assertEquals(400, get("/{00000000-0000-0000-0000-000000000009}/Content/" + f).status);
		assertEquals(400, call("POST", repo() + "/ContentFlat/" + f, ADMIN, null, folderEntry).status);
		assertEquals(415, call("POST", repo() + "/ContentFlat/" + f, ADMIN, "text/plain", folderEntry).status);
		assertEquals(405, call("POST", repo() + "/Content/" + f, ADMIN, ENTRY, folderEntry).status);
	}

	@Test
	public void aFilterThatErrsOnUnrecognizedParametersRejectsThem() {
		Map<String, String> config = new HashMap<String, String>();
		config.put("copy.request.path", "collection");
		config.put("errorOnUnrecognized", "true");
		ParamFilter filter = new ParamFilter();
		filter.configure(config);
		assertEquals(2, filter.filter(Collections.singletonMap("request.path", "/x")).size());
		try {
			filter.filter(Collections.singletonMap("bogus", "1"));
			fail("bogus was passed through");
		} catch (IllegalArgumentException e) {
		}
	}

}
