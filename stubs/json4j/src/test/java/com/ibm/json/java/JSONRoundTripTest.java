/*
 * Test of the stand-in for the JSON library (com.ibm.json.java) that the project imports: real
 * JSON text must survive a parse and serialize round trip.
 */
package com.ibm.json.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.ibm.json.xml.XMLToJSONTransformer;

public class JSONRoundTripTest {

	private static final String DOC = "{\"zeta\": \"a \\\"quoted\\\" \\\\ line\\nnext\\ttab \\u00e9\\u20ac\\/\","
			+ " \"alpha\": [1, -2.5, 3e2, true, false, null, {\"inner\": []}],"
			+ " \"mid\": {\"n\": 9007199254740993, \"b\": {}}}";

	@Test
	@SuppressWarnings("unchecked")
	public void orderedRoundTripKeepsValuesAndOrder() throws IOException {
		OrderedJSONObject obj = OrderedJSONObject.parse(DOC);
		assertEquals(Arrays.asList("zeta", "alpha", "mid"), new ArrayList<Object>(obj.keySet()));
		assertEquals("a \"quoted\" \\ line\nnext\ttab \u00e9\u20ac/", obj.get("zeta"));

		JSONArray alpha = (JSONArray) obj.get("alpha");
		assertEquals(Long.valueOf(1), alpha.get(0));
		assertEquals(Double.valueOf(-2.5), alpha.get(1));
		assertEquals(Double.valueOf(300), alpha.get(2));
		assertEquals(Boolean.TRUE, alpha.get(3));
		assertNull(alpha.get(5));
		assertTrue(((JSONObject) alpha.get(6)).get("inner") instanceof JSONArray);
		assertEquals(Long.valueOf(9007199254740993L), ((JSONObject) obj.get("mid")).get("n"));

		obj.put("added", "last");
		String text = obj.serialize();
		assertTrue(text, text.startsWith("{\"zeta\":\"a \\\"quoted\\\" \\\\ line\\nnext\\ttab "));
		assertTrue(text, text.indexOf("\"alpha\"") < text.indexOf("\"mid\"") && text.endsWith("\"added\":\"last\"}"));

		// serialize -> parse gives the same document, compact and verbose alike
		assertEquals(obj, JSONObject.parse(text));
		assertEquals(obj, JSON.parse(obj.serialize(true)));
		StringWriter w = new StringWriter();
		obj.serialize(w);
		assertEquals(text, w.toString());
		assertEquals(obj, JSONObject.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
		assertEquals(alpha, JSONArray.parse(alpha.serialize()));
	}

	@Test
	public void malformedTextThrowsIOException() {
		for (String bad : new String[] { "{\"a\":}", "{\"a\":1,}", "[1 2]", "{\"a\":\"x}", "{} x", "[\"\\q\"]" }) {
			try {
				JSON.parse(bad);
				fail("parsed " + bad);
			} catch (IOException expected) {
				// expected
			}
		}
	}

	@Test
	public void xmlBecomesJSON() throws Exception {
		String xml = "<S><B id=\"1\"/><D n=\"x\">5</D><D n=\"y\"><V>t</V></D></S>";
		JSONObject json = JSONObject.parse(XMLToJSONTransformer.transform(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		JSONObject s = (JSONObject) json.get("S");
		assertEquals("1", ((JSONObject) s.get("B")).get("id"));
		JSONArray d = (JSONArray) s.get("D");
		assertEquals("5", ((JSONObject) d.get(0)).get("content"));
		assertEquals("t", ((JSONObject) ((JSONObject) d.get(1)).get("V")).get("content"));
	}
}
