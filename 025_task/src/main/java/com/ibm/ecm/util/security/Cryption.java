package com.ibm.ecm.util.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored secrets (passwords, tokens) with AES-GCM. The text form of an
 * encrypted value is Base64 of a random 12-byte IV followed by the cipher text.
 * <p>
 * The one-argument encrypt and decrypt use the current key: the default key, unless generateKey
 * made a key from a configured string current. The default key is a random AES key kept in a key
 * file (system property {@value #KEY_FILE_PROPERTY}, else .ecm/cryption.key in the user's home
 * folder), made on first use, so that values stay readable across restarts.
 */
public class Cryption {

	public static final String KEY_FILE_PROPERTY = "com.ibm.ecm.util.security.keyFile";

	private static final String KEY_ALGORITHM = "AES";
	private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 128;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();

	private static SecretKey defaultKey = null;
	private static SecretKey currentKey = null;

	private Cryption() {
	}

	/**
	 * Makes the default key the current key, reading it from (or first writing it to) the key file.
	 */
	public static synchronized void loadDefaultKey() throws CryptionException {
		if (defaultKey == null) {
			File keyFile = getKeyFile();
			try {
				if (keyFile.isFile()) {
					byte[] keyBytes = java.util.Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
					defaultKey = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
				} else {
					KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
					generator.init(KEY_BITS, random);
					SecretKey key = generator.generateKey();
					if (keyFile.getParentFile() != null) {
						keyFile.getParentFile().mkdirs();
					}
					Files.write(keyFile.toPath(), java.util.Base64.getEncoder().encode(key.getEncoded()));
					defaultKey = key;
				}
			} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
				throw new CryptionException("Unable to load the default key from " + keyFile, e, CryptionException.CRYPTION_NO_KEY_SET);
			}
		}
		currentKey = defaultKey;
	}

	private static File getKeyFile() {
		String path = System.getProperty(KEY_FILE_PROPERTY);
		if (path != null && path.trim().length() > 0) {
			return new File(path.trim());
		}
		return new File(new File(System.getProperty("user.home"), ".ecm"), "cryption.key");
	}

	/**
	 * Makes an AES key from a configured key string (the same string always gives the same key) and
	 * makes it the current key.
	 */
	public static synchronized SecretKey generateKey(String key) throws CryptionException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			currentKey = new SecretKeySpec(Arrays.copyOf(digest, KEY_BITS / 8), KEY_ALGORITHM);
			return currentKey;
		} catch (GeneralSecurityException e) {
			throw new CryptionException(e.getMessage(), e, CryptionException.CRYPTION_NO_KEY_SET);
		}
	}

	private static synchronized SecretKey getCurrentKey() throws CryptionException {
		if (currentKey == null) {
			loadDefaultKey();
		}
		return currentKey;
	}

	/**
	 * Encrypts with the current key.
	 * 
	 * @return the encrypted text, or null for null
	 */
	public static String encrypt(String clearText) throws CryptionException {
		return encrypt(clearText, getCurrentKey());
	}

	/**
	 * Encrypts with the given key.
	 * 
	 * @return the encrypted text, or null for null
	 */
	public static String encrypt(String clearText, SecretKey key) throws CryptionException {
		if (clearText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_BYTES];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return java.util.Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			throw new CryptionException(e.getMessage(), e, CryptionException.CRYPTION_CYPHER_ENCRYPTION_EXCEPTION);
		}
	}

	/**
	 * Decrypts text made by encrypt with the current key.
	 * 
	 * @return the clear text, or null for null
	 */
	public static String decrypt(String encryptedText) throws CryptionException {
		if (encryptedText == null) {
			return null;
		}
		return decrypt(encryptedText, getCurrentKey());
	}

	/**
	 * Decrypts text made by encrypt with the given key.
	 * 
	 * @return the clear text, or null for null
	 */
	public static String decrypt(String encryptedText, SecretKey key) throws CryptionException {
		if (encryptedText == null) {
			return null;
		}
		char[] chars = encryptedText.toCharArray();
		byte[] data = Base64.decode(chars, chars.length);
		if (data.length <= IV_BYTES) {
			throw new CryptionException("encrypted text is too short", CryptionException.CRYPTION_CYPHER_DECRYPTION_EXCEPTION);
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
			return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new CryptionException(e.getMessage(), e, CryptionException.CRYPTION_CYPHER_DECRYPTION_EXCEPTION);
		}
	}
}
