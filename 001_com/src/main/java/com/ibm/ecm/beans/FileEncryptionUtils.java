package com.ibm.ecm.beans;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * With a GCM transformation, such as the default, a file holds a random 12-byte IV followed by the
 * GCM ciphertext and its 128-bit tag. Another mode that takes an IV, such as CBC, writes the IV of
 * one block that the provider chose; ECB writes no IV.
 */
public class FileEncryptionUtils {

	private static final String ALGORITHM_DEFAULT = "AES";

	private static final String TRANSFORMATION_DEFAULT = "AES/GCM/NoPadding";

	private static final int GCM_IV_LENGTH = 12;

	private static final int GCM_TAG_LENGTH = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Encrypts a file with the specified key and algorithm
	 * 
	 * @param key
	 *            the key to use
	 * @param inputFile
	 *            the input file to encrypt
	 * @param outputFile
	 *            the output file to write to
	 * @param algorithm
	 *            the name of the encryption algorithm
	 */
	public static void encrypt(Key key, File inputFile, File outputFile, String algorithm) {
		// 1 and 2 are the values of Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
		doCryptoWork(1, key, inputFile, outputFile, algorithm);
	}

	/**
	 * Decrypts a file with the specified key and algorithm
	 * 
	 * @param key
	 *            the key to use
	 * @param inputFile
	 *            the input file to decrypt
	 * @param outputFile
	 *            the output file to write to
	 * @param algorithm
	 *            the algorithm to decrypt
	 */
	public static void decrypt(Key key, File inputFile, File outputFile, String algorithm) {
		doCryptoWork(2, key, inputFile, outputFile, algorithm);
	}

	/**
	 * Encrypts a file with the specified key
	 * 
	 * @param key
	 *            the key to encrypt
	 * @param inputFile
	 *            the input file to encrypt
	 * @param outputFile
	 *            the output file to write to
	 */
	public static void encrypt(Key key, File inputFile, File outputFile) {
		doCryptoWork(1, key, inputFile, outputFile, TRANSFORMATION_DEFAULT);
	}

	/**
	 * Decrypts a file with the specified key
	 * 
	 * @param key
	 *            the key to use
	 * @param inputFile
	 *            the input file to decrypt
	 * @param outputFile
	 *            the output file to write to
	 */
	public static void decrypt(Key key, File inputFile, File outputFile) {
		doCryptoWork(2, key, inputFile, outputFile, TRANSFORMATION_DEFAULT);
	}

	/**
	 * Generates an encryption key to be used with the AES algorithm
	 * 
	 * @return the generated key
	 * @throws Exception
	 */
	public static Key generateKey() throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM_DEFAULT);
		// The key is 128-bit AES.
		kg.init(128, RANDOM);
		Key key = kg.generateKey();
		return key;
	}

	/**
	 * Performs the actual encryption/decryption of a file. If cipherMode is set to 1, the input file will be encrypted. If set to 2, the
	 * input file will be decrypted.
	 * 
	 * @param cipherMode
	 *            the cipher mode to use
	 * @param key
	 *            the key for encrypting/decrypting
	 * @param inputFile
	 *            the input file to encrypt/decrypt
	 * @param outputFile
	 *            the output file to write to
	 * @param algorithm
	 *            the algorithm to use
	 */
	private static void doCryptoWork(int cipherMode, Key key, File inputFile, File outputFile, String algorithm) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// The mode is the second part of the transformation name, in any case; a name without
			// one uses ECB.
			String[] parts = algorithm.split("/");
			boolean authenticated = parts.length > 1 && "GCM".equalsIgnoreCase(parts[1]);
			boolean blockIv = parts.length > 1 && !authenticated && !"ECB".equalsIgnoreCase(parts[1]);
			Cipher cipher = Cipher.getInstance(algorithm);
			if (cipherMode == Cipher.ENCRYPT_MODE) {
				byte[] iv = null;
				if (authenticated) {
					iv = new byte[GCM_IV_LENGTH];
					// A fresh IV for every file. Reusing an IV with the same key under GCM breaks
					// its confidentiality.
					RANDOM.nextBytes(iv);
					cipher.init(cipherMode, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
				} else {
					cipher.init(cipherMode, key);
					if (blockIv) {
						iv = cipher.getIV();
					}
				}
				// Encryption happens while CipherInputStream reads the plaintext. The IV is
				// written first, so readIv finds it at offset 0 when decrypting.
				inputStream = new CipherInputStream(new FileInputStream(inputFile), cipher);
				outputStream = new FileOutputStream(outputFile);
				if (iv != null) {
					outputStream.write(iv);
				}
				doCopy(inputStream, outputStream);
			} else {
				inputStream = new FileInputStream(inputFile);
				if (authenticated) {
					cipher.init(cipherMode, key, new GCMParameterSpec(GCM_TAG_LENGTH, readIv(inputStream, GCM_IV_LENGTH)));
				} else if (blockIv) {
					cipher.init(cipherMode, key, new IvParameterSpec(readIv(inputStream, cipher.getBlockSize())));
				} else {
					cipher.init(cipherMode, key);
				}
				// The final cipher step, including the GCM tag check, runs here after the copy:
				// CipherOutputStream.close would drop a failed check and return normally.
				FileOutputStream fileOut = new FileOutputStream(outputFile);
				outputStream = fileOut;
				CipherOutputStream cos = new CipherOutputStream(fileOut, cipher);
				doCopy(inputStream, cos);
				fileOut.write(cipher.doFinal());
			}
		} catch (Exception e) {
			// Every failure, whether a provider, key or I/O error, becomes an unchecked exception.
			throw new RuntimeException("Error encrypting/decrypting file", e);
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			if (outputStream != null)
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Returns an input stream from a file encrypted with the AES algorithm
	 * 
	 * @param encryptedFile
	 *            the encrypted file
	 * @param key
	 *            the key to use to decrypt the file
	 * @return the input stream
	 */
	public static InputStream getInputStreamFromEncryptedFile(File encryptedFile, Key key) {
		return getInputStreamFromEncryptedFile(encryptedFile, key, TRANSFORMATION_DEFAULT);
	}

	/**
	 * Returns an input stream from a file encrypted with the specified algorithm
	 * 
	 * @param encryptedFile
	 *            the encrypted file
	 * @param key
	 *            the key to use to decrypt the file
	 * @param algorithm
	 *            the algorithm to use
	 * @return the input stream
	 */
	private static InputStream getInputStreamFromEncryptedFile(File encryptedFile, Key key, String algorithm) {
		// The returned stream is positioned after the IV and must be closed by the caller. On
		// failure the file stream is closed here.
		InputStream fileStream = null;
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			fileStream = new FileInputStream(encryptedFile);
			if (TRANSFORMATION_DEFAULT.equals(algorithm)) {
				cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, readIv(fileStream, GCM_IV_LENGTH)));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
			return new CipherInputStream(fileStream, cipher);
		} catch (Exception e) {
			if (fileStream != null)
				try {
					fileStream.close();
				} catch (Exception ce) {
				}
			throw new RuntimeException("Error creating cipher input stream", e);
		}
	}

	/**
	 * Reads the initialization vector stored at the start of an encrypted file
	 * 
	 * @param is
	 *            the input stream of the encrypted file
	 * @param length
	 *            the length of the initialization vector
	 * @return the initialization vector
	 * @throws java.io.IOException
	 */
	private static byte[] readIv(InputStream is, int length) throws IOException {
		byte[] iv = new byte[length];
		// readFully throws EOFException when the file is shorter than the IV, for example when
		// it is empty.
		new DataInputStream(is).readFully(iv);
		return iv;
	}

	/**
	 * Copies data from an input stream to an output stream
	 * 
	 * @param is
	 *            the input stream
	 * @param os
	 *            the output stream
	 * @throws java.io.IOException
	 */
	private static void doCopy(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[BUFFER_SIZE];
		int numBytes;
		while ((numBytes = is.read(bytes)) != -1) {
			os.write(bytes, 0, numBytes);
		}
	}

	/**
	 * Copies data from an input stream to an output stream
	 * 
	 * @param inStream
	 *            the input stream
	 * @param outStream
	 *            the output stream
	 * @throws java.io.IOException
	 */
	private static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		try {
			if (inStream != null) {
				byte[] buf = new byte[BUFFER_SIZE];
				int len = inStream.read(buf);
				while (len != -1) {
					outStream.write(buf, 0, len);
					len = inStream.read(buf);
				}
				inStream.close();
				outStream.flush();
			}
			outStream.close();
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				;
			}
			try {
				outStream.close();
			} catch (IOException e) {
				;
			}
		}
	}

	/**
	 * Manual round trip check: decrypts once to a file and once through a stream, then compares
	 * both sizes with the source.
	 */
	public static void main(String[] args) {
		try {
			Key key = generateKey();
			File source = new File("c:\\test\\Engine-ws.ear");
			File encrypted = new File("c:\\test\\Engine-ws-encrypted.ear");
			File decrypted1 = new File("c:\\test\\Engine-ws-decrypted-1.ear");
			File decrypted2 = new File("c:\\test\\Engine-ws-decrypted-2.ear");
			encrypted.delete();
			decrypted1.delete();
			decrypted2.delete();

			encrypt(key, source, encrypted);
			decrypt(key, encrypted, decrypted1);
			if (source.length() != decrypted1.length()) {
				throw new RuntimeException("Wrong file size of decrypted file!");
			}
			InputStream inputStream = getInputStreamFromEncryptedFile(encrypted, key);
			copyStream(inputStream, new FileOutputStream(decrypted2));
			if (source.length() != decrypted2.length()) {
				throw new RuntimeException("Wrong file size of decrypted file!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
