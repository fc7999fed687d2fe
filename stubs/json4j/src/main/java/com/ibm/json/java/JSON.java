/*
 * Stand-in for the JSON library (com.ibm.json.java) that the project imports; that library is not
 * served from a public registry. Written from the project's own calls: only what they use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses JSON text whose top level is an object or an array. Also holds the writer that
 * JSONObject and JSONArray use for serialize.
 */
public class JSON {

	public static JSONArtifact parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	public static JSONArtifact parse(InputStream is) throws IOException {
		return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	public static JSONArtifact parse(Reader reader) throws IOException {
		Object value = new Parser(reader, false).parseDocument();
		if (!(value instanceof JSONArtifact))
			throw new IOException("JSON text is not an object or an array");
		return (JSONArtifact) value;
	}

	// ---- writing ----

	static String toJSON(Object value, boolean verbose) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, verbose ? 0 : -1);
		return sb.toString();
	}

	static void write(Writer writer, Object value) throws IOException {
		writer.write(toJSON(value, false));
		writer.flush();
	}

	/** indent is -1 for compact output, else the current depth. */
	private static void write(StringBuilder sb, Object value, int indent) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Number) {
			writeNumber(sb, (Number) value);
		} else if (value instanceof Map) {
			writeObject(sb, (Map<?, ?>) value, indent);
		} else if (value instanceof Collection) {
			writeArray(sb, ((Collection<?>) value).iterator(), indent);
		} else if (value instanceof Object[]) {
			writeArray(sb, java.util.Arrays.asList((Object[]) value).iterator(), indent);
		} else {
			quote(sb, value.toString());
		}
	}

	private static void writeNumber(StringBuilder sb, Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				sb.append(n.toString());
		} else {
			sb.append(n.toString());
		}
	}

	private static void writeObject(StringBuilder sb, Map<?, ?> map, int indent) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			if (indent >= 0)
				newLine(sb, indent + 1);
			quote(sb, String.valueOf(e.getKey()));
			sb.append(indent >= 0 ? ": " : ":");
			write(sb, e.getValue(), indent >= 0 ? indent + 1 : -1);
		}
		if (!first && indent >= 0)
			newLine(sb, indent);
		sb.append('}');
	}

	private static void writeArray(StringBuilder sb, Iterator<?> it, int indent) {
		sb.append('[');
		boolean first = true;
		while (it.hasNext()) {
			if (!first)
				sb.append(',');
			first = false;
			if (indent >= 0)
				newLine(sb, indent + 1);
			write(sb, it.next(), indent >= 0 ? indent + 1 : -1);
		}
		if (!first && indent >= 0)
			newLine(sb, indent);
		sb.append(']');
	}

	private static void newLine(StringBuilder sb, int indent) {
		sb.append('\n');
		for (int i = 0; i < indent; i++)
			sb.append("   ");
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
