package com.ibm.ecm.util.security;

/**
 * Checked exception of the encryption and encoding helpers, carrying a numeric errorID (one of the
 * CRYPTION_* codes below).
 */
public class CryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * the source of the string to decode has an invalid length
	 */
	public static final int CRYPTION_SOURCE_POS_ALIGNMENT = 30000;
	/**
	 * an invalid character has been read from the decryption string
	 */
	public static final int CRYPTION_INVALID_DECODE_CHAR = 30004;
	/**
	 * no encryption key could be set
	 */
	public static final int CRYPTION_NO_KEY_SET = 30005;
	/**
	 * Encryption exception has happened [java excp]
	 */
	public static final int CRYPTION_CYPHER_ENCRYPTION_EXCEPTION = 30007;
	/**
	 * Decryption exception has happened [java excp]
	 */
	public static final int CRYPTION_CYPHER_DECRYPTION_EXCEPTION = 30008;

	private final int errorID;

	public CryptionException(String message, int errorID) {
		super(message);
		this.errorID = errorID;
	}

	public CryptionException(String message, Throwable cause, int errorID) {
		super(message, cause);
		this.errorID = errorID;
	}

	public int getErrorID() {
		return errorID;
	}
}
