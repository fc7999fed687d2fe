package com.ibm.ecm.task.utils.security;

/**
 * Base64 decoding for the Task Manager's utilities (a Basic authorization header). The work is
 * done by com.ibm.ecm.util.security.Base64; its failures come out as this package's
 * CryptionException.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Decodes the first length characters of data.
	 */
	public static byte[] decode(char[] data, int length) throws CryptionException {
		try {
			return com.ibm.ecm.util.security.Base64.decode(data, length);
		} catch (com.ibm.ecm.util.security.CryptionException e) {
			throw new CryptionException(e.getMessage(), e, e.getErrorID());
		}
	}
}
