/*
 * Encrypts and decrypts per-tenant password strings with AES in CBC mode with PKCS5 padding, and
 * writes keys and ciphertext as lowercase hex. getSessionKey supplies the key: first from the
 * tenant's config interface cache, then from the "navigator" application configuration, and
 * otherwise by generating and saving a new one. The IV is the same for every call, because hashKey
 * derives it only from a digest of keyHint. encrypt checks each result by decrypting it again and
 * logs a warning if it does not match.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

public class PasswordEncrypter {

	/**
	 * hashKey sizes the IV from this value: 128 / 8 = 16 bytes, which is the AES block size that
	 * CBC requires.
	 */
	private static int cipherKeyLength = 128;
	/**
	 * In the JDK "SHA" means SHA-1, whose digest is 20 bytes; hashKey keeps the first 16 of them.
	 */
	private static String digestAlgorithm = "SHA";
	private static String cipherAlgorithm = "AES";

	/**
	 * keyHint is the only input to the IV digest, so changing it changes the first decrypted block
	 * of every existing ciphertext.
	 */
	private static String keyHint = "<KEY_HINT_PLACEHOLDER>";

	/**
	 * Gets the session key for the tenant, reading it from the application
	 * configuration or generating and saving a new one if none is configured.
	 * Returns null if the configuration cannot be read.
	 */
	static byte[] getSessionKey(String tenantId) {

		byte[] sessionKey = null;

		// The class lock serializes lookup and generation, so two first-time callers cannot each
		// generate and save a different key.
		synchronized (PasswordEncrypter.class) {
			try {

				ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(tenantId);
				sessionKey = configInterface.getSessionKey();
				// Once a key is cached on the config interface, later calls return it without
				// reading the application configuration.
				if (sessionKey == null) {
					// Get key from the configuration.
					ApplicationConfig appConfig = configInterface.getApplicationConfig("navigator");
					String key = appConfig.getEncryptionKey();
					// The stored key is hex, so 32 hex characters decode to a 16-byte AES key.
					if (key != null && !key.trim().equals("")) {
						sessionKey = stringToByteArray(key);
					} else if (sessionKey == null) {
						// Generate a key.
						synchronized (appConfig) {
							// This branch runs when the configured key is null or blank; the new
							// key is saved as hex so later reads decode the same bytes.
							sessionKey = generateKey();
							key = byteArrayToString(sessionKey);
							appConfig.setEncryptionKey(key);
							appConfig.save();
						}

					}

					configInterface.setSessionKey(sessionKey);

				}

			} catch (Exception e) {
				// Failures are logged, not thrown. If save fails after generation, the generated
				// key is still returned but is not cached.
				Logger.logWarning(PasswordEncrypter.class, "getSessionKey", (HttpSession) null, "Failed to get the session key: " + e.toString());
			}
		}
		return sessionKey;
	}

	public static String encrypt(String tenantId, String password) throws Exception {
		// Null or whitespace-only input returns null instead of ciphertext.
		if ((password == null) || (password.trim().equals("")))
			return null;

		String methodName = "encrypt";

		String encryptedPassword = encrypt(password, getSessionKey(tenantId));
		Logger.logDebug(PasswordEncrypter.class, methodName, (HttpSession) null, "The Encrypted Password  is  encryptedPassword = " + encryptedPassword);

		// validate only logs a warning on a mismatch or an exception, so encrypt still returns its
		// result.
		validate(tenantId, password, encryptedPassword);

		return encryptedPassword;

	}

	private static void validate(String tenantId, String password, String encryptedPassword) {

		String methodName = "validate";
		try {
			String dencryptedPassword = decrypt(tenantId, encryptedPassword);
			if (!password.equals(dencryptedPassword)) {
				Logger.logWarning(PasswordEncrypter.class, methodName, (HttpSession) null, "The Encrypted Password   encryptedPassword = "
						+ encryptedPassword + " failed to decrypt with the key ");
			}
		} catch (Exception e) {
			Logger.logWarning(PasswordEncrypter.class, methodName, (HttpSession) null, "The Encrypted Password   encryptedPassword = " + encryptedPassword
					+ " failed to decrypt with the key ");
		}

	}

	/**
	 * PKCS5 pads the UTF-8 bytes up to the next multiple of 16. For example, 5 bytes give 16 bytes
	 * of ciphertext (32 hex chars), and 16 bytes give 32 bytes (64 hex chars).
	 */
	private static String encrypt(String password, byte[] keyBytes) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, cipherAlgorithm);

		IvParameterSpec ivParamSpec = new IvParameterSpec(hashKey());

		Cipher cipher = getCypher(keySpec, ivParamSpec, Cipher.ENCRYPT_MODE);
		byte[] raw = null;
		byte[] stringBytes = null;

		stringBytes = password.getBytes("UTF8");
		try {
			raw = cipher.doFinal(stringBytes);
		} catch (IllegalBlockSizeException e) {
			throw new Exception(e);
		} catch (BadPaddingException e) {
			throw new Exception(e);
		}

		return byteArrayToString(raw);
	}

	public static String decrypt(String tenantId, String encrypted) throws Exception {
		// If getSessionKey returned null, the SecretKeySpec constructor in the called method
		// throws IllegalArgumentException.
		return decrypt(encrypted, getSessionKey(tenantId));
	}

	/**
	 * Decrypts the given String with the given key
	 * 
	 * @param encrypted
	 *            the hex encoded encrypted String
	 * @param keyBytes
	 *            the encryption key
	 * @return the decrypted String
	 * @throws Exception
	 */
	public static String decrypt(String encrypted, byte[] keyBytes) throws Exception {

		// Blank input is returned unchanged, so "" decrypts to "" and null to null, while encrypt
		// turns blank input into null.
		if ((encrypted == null) || (encrypted.trim().equals("")))
			return encrypted;

		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, cipherAlgorithm);

		IvParameterSpec ivParamSpec = new IvParameterSpec(hashKey());
		Cipher cipher = getCypher(keySpec, ivParamSpec, Cipher.DECRYPT_MODE);
		String clearPassword;
		try {
			byte[] passwordDecoded = stringToByteArray(encrypted);
			clearPassword = new String(cipher.doFinal(passwordDecoded), "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new Exception("Reading error", e);
		} catch (IllegalBlockSizeException e) {
			throw new Exception("Encrypted password was corrupted", e);
		} catch (BadPaddingException e) {
			throw new Exception("Encrypted password was corrupted", e);
		} catch (IOException e) {
			throw new Exception(e);
		}
		return clearPassword;
	}

	/**
	 * Only InvalidKeyException becomes a checked Exception; the other setup failures are rethrown
	 * as RuntimeException.
	 */
	private static Cipher getCypher(SecretKeySpec keySpec, IvParameterSpec ivSpec, int mode) throws Exception {
		Cipher cipher = null;
		try {
			// the mode that takes the IV given (the JDK's default for "AES" is ECB, which takes none)
			cipher = Cipher.getInstance(cipherAlgorithm + "/CBC/PKCS5Padding");
			cipher.init(mode, keySpec, ivSpec);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Invalid Algorithm", e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException("Invalid Padding", e);
		} catch (InvalidKeyException e) {
			throw new Exception("Invalid Key", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Invalid Algorithm Parameter.", e);
		}
		return cipher;
	}

	/**
	 * Byte i of the result is digest byte i % 20; with a 16-byte result and a 20-byte digest, that
	 * is simply the first 16 digest bytes.
	 */
	private static byte[] hashKey() throws Exception {

		// Hash to key length
		byte[] result = new byte[cipherKeyLength / 8];
		byte[] mdb;
		MessageDigest md;

		try {
			md = MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException ex) {
			throw ex;
		}

		md.update(keyHint.getBytes());
		mdb = md.digest();
		for (int i = 0; i < result.length; i++) {
			result[i] = mdb[i % mdb.length];
		}

		return result;
	}

	private static byte[] generateKey() throws NoSuchAlgorithmException {

		KeyGenerator generator;
		generator = KeyGenerator.getInstance(cipherAlgorithm);
		generator.init(new SecureRandom());
		// A 128-bit key encodes to 16 bytes, which byteArrayToString writes as 32 hex characters.
		generator.init(128);
		SecretKey key = generator.generateKey();

		return key.getEncoded();

	}

	public static byte[] stringToByteArray(String data) throws Exception {

		String methodName = "stringToByteArray";
		if (data == null)
			return null;
		data = data.trim();
		if (data.equals(""))
			return null;

		// Each byte takes two hex characters; an odd-length string drops its last character. For
		// example, "0aff" becomes {10, -1}, because 255 cast to byte is -1.
		byte[] result = new byte[data.length() / 2];
		try {
			for (int i = 0; i < result.length; i++) {
				result[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
			}
		} catch (NumberFormatException ex) {
			// Non-hex input such as "zz" logs a warning and returns null instead of throwing.
			Logger.logWarning(PasswordEncrypter.class,methodName,(HttpSession)null,ex.getMessage());
			return null;
		}
		return result;
	}

	public static String byteArrayToString(byte[] data) {
		if (data == null)
			return "";
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The mask turns a signed byte such as -1 into 255, giving "ff". Values 0 to 15 get a
			// leading zero, so each byte is always two characters, e.g. 10 becomes "0a".
			int value = ((int) data[i]) & 0x0FF;
			if (value <= 15) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(value));
		}
		return sb.toString();
	}

}
