package com.ibm.ecm.util.security;

/**
 * Base64 decoding (RFC 4648 alphabet, '=' padding; white space is skipped).
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Decodes the first length characters of data.
	 * 
	 * @throws CryptionException
	 *             on a character outside the Base64 alphabet, or when the text does not end on a
	 *             whole group of four characters
	 */
	public static byte[] decode(char[] data, int length) throws CryptionException {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = data[i];
			if (Character.isWhitespace(c)) {
				continue;
			}
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '/' || c == '=')) {
				throw new CryptionException("invalid character " + (int) c + " in the decryption string",
						CryptionException.CRYPTION_INVALID_DECODE_CHAR);
			}
			text.append(c);
		}
		if (text.length() % 4 != 0) {
			throw new CryptionException("string length " + text.length() + " is not multiple of 4",
					CryptionException.CRYPTION_SOURCE_POS_ALIGNMENT);
		}
		try {
			return java.util.Base64.getDecoder().decode(text.toString());
		} catch (IllegalArgumentException e) {
			// '=' in the middle of the text
			throw new CryptionException(e.getMessage(), e, CryptionException.CRYPTION_INVALID_DECODE_CHAR);
		}
	}
}
