package com.ibm.ecm.task.utils.security;

import java.util.List;

/**
 * Checked exception carrying a numeric errorID, one of the CRYPTION_* codes below, plus an
 * optional list of string parameters for the message.
 */
public class CryptionException extends Exception {

	private static final long serialVersionUID = -7345670583118342354L;

	/**
	 * the source of the string to encrypt has an invalid length -> [string length] is
	 * not multiple of [alignment length]
	 */
	public static final int CRYPTION_SOURCE_POS_ALIGNMENT = 30000;
	/**
	 * the source of the string to encrypt has exceeded the maximum length allowed -> length cannot exceed [max length]
	 * characters
	 */
	public static final int CRYPTION_SOURCE_LENGTH = 30001;
	/**
	 * an invalid fill character number has been designed for padding -> invalid [character number] letter number for
	 * fill character
	 */
	public static final int CRYPTION_INVALID_FILL_CHAR_PAD = 30002;
	/**
	 * an invalid fill character has been used for padding -> character number [character code] cannot be used as a fill
	 * character
	 */
	public static final int CRYPTION_INVALID_FILL_CHAR = 30003;
	/**
	 * an invalid character has been read from the decryption string -> invalid character [character code] in the
	 * decryption string
	 */
	public static final int CRYPTION_INVALID_DECODE_CHAR = 30004;
	/**
	 * encryption has been performed before encryption key has been set internally
	 */
	public static final int CRYPTION_NO_KEY_SET = 30005;
	/**
	 * encoding not supported [java excp]
	 */
	public static final int CRYPTION_UNSUPPORTED_ENCODING = 30006;
	/**
	 * Encryption exception has happened [java excp]
	 */
	public static final int CRYPTION_CYPHER_ENCRYPTION_EXCEPTION = 30007;
	/**
	 * Decryption exception has happened [java excp]
	 */
	public static final int CRYPTION_CYPHER_DECRYPTION_EXCEPTION = 30008;

	/**
	 * Every constructor overwrites this default, so 0 is seen only if a caller passes or sets it.
	 */
	private int errorID = 0;
	/**
	 * Null unless built with a params constructor or set later; the list is kept by reference, so
	 * later changes to it show here.
	 */
	private List<String> params = null;

	public int getErrorID() {
		return errorID;
	}

	public List<String> getParams() {
		return params;
	}

	public void setErrorID(int errorID) {
		this.errorID = errorID;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public CryptionException(Throwable oException, int errorID) {
		super(oException);
		setErrorID(errorID);
	}

	public CryptionException(String cString, int errorID) {
		super(cString);
		setErrorID(errorID);
	}

	public CryptionException(String cString, Throwable oException, int errorID) {
		super(cString, oException);
		setErrorID(errorID);
	}

	/**
	 * Variants taking params store the list as given, including null.
	 */
	public CryptionException(Throwable oException, int errorID, List<String> params) {
		super(oException);
		setErrorID(errorID);
		setParams(params);
	}

	public CryptionException(String cString, int errorID, List<String> params) {
		super(cString);
		setErrorID(errorID);
		setParams(params);
	}

	public CryptionException(String cString, Throwable oException, int errorID, List<String> params) {
		super(cString, oException);
		setErrorID(errorID);
		setParams(params);
	}

}
