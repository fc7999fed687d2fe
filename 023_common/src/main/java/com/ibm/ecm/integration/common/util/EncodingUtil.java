package com.ibm.ecm.integration.common.util;

import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 4648 alphabet).
 */
public final class EncodingUtil {

	private EncodingUtil() {
	}

	/**
	 * Encodes the bytes as Base64 text on one line.
	 * 
	 * @param data the bytes to encode
	 * @return the Base64 text, or null for null
	 */
	public static String encodeBase64(byte[] data) {
		if (data == null)
			return null;
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes Base64 text. White space (such as line breaks in wrapped content) is skipped.
	 * 
	 * @param text the Base64 text
	 * @return the decoded bytes, or null when the text is null or not valid Base64
	 */
	public static byte[] decodeBase64(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		try {
			return Base64.getDecoder().decode(sb.toString());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
