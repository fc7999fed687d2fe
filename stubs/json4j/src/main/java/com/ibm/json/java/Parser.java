/*
 * Stand-in for the JSON library (com.ibm.json.java) that the project imports; that library is not
 * served from a public registry. Written from the project's own calls: only what they use.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Reads one JSON value from a reader. Objects become JSONObject (OrderedJSONObject when ordered is
 * set), arrays JSONArray, integers Long (Double when too large), other numbers Double.
 * Strings may be quoted with " or ', and a trailing comma may close an object or an array, as the
 * texts the callers read have them. Other malformed text gives an IOException.
 */
class Parser {

	private final PushbackReader in;
	private final boolean ordered;
	private int line = 1;

	Parser(Reader reader, boolean ordered) {
		this.in = new PushbackReader(reader, 1);
		this.ordered = ordered;
	}

	/** Reads a whole document: one value and nothing after it but white space. */
	Object parseDocument() throws IOException {
		Object value = readValue(skipSpace());
		int c = skipSpace();
		if (c != -1)
			throw error("unexpected text after the JSON value: '" + (char) c + "'");
		return value;
	}

	JSONObject parseObject() throws IOException {
		Object value = parseDocument();
		if (!(value instanceof JSONObject))
			throw new IOException("JSON text is not an object");
		return (JSONObject) value;
	}

	JSONArray parseArray() throws IOException {
		Object value = parseDocument();
		if (!(value instanceof JSONArray))
			throw new IOException("JSON text is not an array");
		return (JSONArray) value;
	}

	private int read() throws IOException {
		int c = in.read();
		if (c == '\n')
			line++;
		return c;
	}

	private void unread(int c) throws IOException {
		if (c != -1) {
			if (c == '\n')
				line--;
			in.unread(c);
		}
	}

	/** Returns the next character that is not white space, or -1 at the end. */
	private int skipSpace() throws IOException {
		int c;
		do {
			c = read();
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
		return c;
	}

	private IOException error(String message) {
		return new IOException(message + " (line " + line + ")");
	}

	private Object readValue(int c) throws IOException {
		switch (c) {
		case -1:
			throw error("unexpected end of JSON text");
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
		case '\'':
			return readString(c);
		case 't':
			expect("rue");
			return Boolean.TRUE;
		case 'f':
			expect("alse");
			return Boolean.FALSE;
		case 'n':
			expect("ull");
			return null;
		default:
			if (c == '-' || (c >= '0' && c <= '9'))
				return readNumber(c);
			throw error("unexpected character '" + (char) c + "'");
		}
	}

	private void expect(String rest) throws IOException {
		for (int i = 0; i < rest.length(); i++) {
			if (read() != rest.charAt(i))
				throw error("unknown literal");
		}
	}

	private JSONObject readObject() throws IOException {
		JSONObject obj = ordered ? new OrderedJSONObject() : new JSONObject();
		int c = skipSpace();
		if (c == '}')
			return obj;
		while (true) {
			if (c != '"' && c != '\'')
				throw error("expected a quoted member name");
			String key = readString(c);
			if (skipSpace() != ':')
				throw error("expected ':' after member name \"" + key + "\"");
			obj.put(key, readValue(skipSpace()));
			c = skipSpace();
			if (c == '}')
				return obj;
			if (c != ',')
				throw error("expected ',' or '}' in object");
			c = skipSpace();
			if (c == '}')
				return obj;
		}
	}

	private JSONArray readArray() throws IOException {
		JSONArray array = new JSONArray();
		int c = skipSpace();
		if (c == ']')
			return array;
		while (true) {
			array.add(readValue(c));
			c = skipSpace();
			if (c == ']')
				return array;
			if (c != ',')
				throw error("expected ',' or ']' in array");
			c = skipSpace();
			if (c == ']')
				return array;
		}
	}

	/** Reads the rest of a string whose opening quote (" or ') was read. */
	private String readString(int quote) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = read();
			if (c == -1)
				throw error("unterminated string");
			if (c == quote)
				return sb.toString();
			if (c != '\\') {
				sb.append((char) c);
				continue;
			}
			c = read();
			switch (c) {
			case '"': sb.append('"'); break;
			case '\'': sb.append('\''); break;
			case '\\': sb.append('\\'); break;
			case '/': sb.append('/'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u': {
				int code = 0;
				for (int i = 0; i < 4; i++) {
					int d = Character.digit(read(), 16);
					if (d < 0)
						throw error("bad \\u escape");
					code = code * 16 + d;
				}
				sb.append((char) code);
				break;
			}
			default:
				throw error("bad escape in string");
			}
		}
	}

	private Object readNumber(int c) throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean integral = true;
		while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
			if (c == '.' || c == 'e' || c == 'E')
				integral = false;
			sb.append((char) c);
			c = read();
		}
		unread(c);
		String text = sb.toString();
		if (!text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
			throw error("bad number '" + text + "'");
		if (integral) {
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException e) {
				// too large for a long
			}
		}
		return Double.valueOf(text);
	}
}
