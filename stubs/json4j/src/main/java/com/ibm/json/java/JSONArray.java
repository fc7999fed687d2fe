/*
 * Stand-in for the JSON library (com.ibm.json.java) that the project imports; that library is not
 * served from a public registry. Written from the project's own calls: only what they use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A JSON array: a list of values (String, Boolean, Long, Double, JSONObject, JSONArray or null).
 */
@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList implements JSONArtifact {

	public JSONArray() {
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	public static JSONArray parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	public static JSONArray parse(InputStream is) throws IOException {
		return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	public static JSONArray parse(Reader reader) throws IOException {
		return new Parser(reader, false).parseArray();
	}

	public String serialize() throws IOException {
		return JSON.toJSON(this, false);
	}

	public String serialize(boolean verbose) throws IOException {
		return JSON.toJSON(this, verbose);
	}

	public void serialize(Writer writer) throws IOException {
		JSON.write(writer, this);
	}

	public void serialize(OutputStream os) throws IOException {
		JSON.write(new OutputStreamWriter(os, StandardCharsets.UTF_8), this);
	}

	@Override
	public String toString() {
		return JSON.toJSON(this, false);
	}
}
