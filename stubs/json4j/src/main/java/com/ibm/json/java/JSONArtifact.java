/*
 * Stand-in for the JSON library (com.ibm.json.java) that the project imports; that library is not
 * served from a public registry. Written from the project's own calls: only what they use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A JSON document that can be written out: a JSONObject or a JSONArray.
 */
public interface JSONArtifact {

	/** Compact JSON text. */
	String serialize() throws IOException;

	/** JSON text; indented over several lines when verbose is true. */
	String serialize(boolean verbose) throws IOException;

	/** Writes compact JSON text to the writer and flushes it. */
	void serialize(Writer writer) throws IOException;

	/** Writes compact JSON text as UTF-8 to the stream and flushes it. */
	void serialize(OutputStream os) throws IOException;
}
