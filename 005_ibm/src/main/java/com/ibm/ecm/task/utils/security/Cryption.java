package com.ibm.ecm.task.utils.security;

/**
 * Encrypts and decrypts the Task Manager's stored secrets (the admin password in its configuration
 * properties). The work is done by com.ibm.ecm.util.security.Cryption with its default key, the
 * one the Task Manager reads those secrets back with; its failures come out as this package's
 * CryptionException.
 */
public class Cryption {

	private Cryption() {
	}

	/**
	 * @return the encrypted text, or null for null
	 */
	public static String encrypt(String clearText) throws CryptionException {
		try {
			return com.ibm.ecm.util.security.Cryption.encrypt(clearText);
		} catch (com.ibm.ecm.util.security.CryptionException e) {
			throw new CryptionException(e.getMessage(), e, e.getErrorID());
		}
	}

	/**
	 * @return the clear text, or null for null
	 */
	public static String decrypt(String encryptedText) throws CryptionException {
		try {
			return com.ibm.ecm.util.security.Cryption.decrypt(encryptedText);
		} catch (com.ibm.ecm.util.security.CryptionException e) {
			throw new CryptionException(e.getMessage(), e, e.getErrorID());
		}
	}
}
