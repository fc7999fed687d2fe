/*
 * Hashes a stream and returns the digest as lowercase hex. Both calculateHash methods read the
 * stream to its end through one static buffer into a cached static MessageDigest. Class-level
 * synchronization keeps concurrent calls from mixing the buffer or digest state.
 */
package com.ibm.ecm.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Utility for calculating the hash of a stream.
 * The digest and the read buffer are shared statically; hashing is synchronized on the class.
 */
public class HashCalculator {
	
	private static MessageDigest mdCalculator = null;
	private static byte[] buffer = new byte[2048];
	
	private static void initMDCalculator() throws NoSuchAlgorithmException {
		
		// Reuses the cached digest only if it is already SHA-256, so a call after another
		// algorithm switches back.
		if ( mdCalculator == null || !"SHA-256".equalsIgnoreCase(mdCalculator.getAlgorithm())) {
			
			mdCalculator = MessageDigest.getInstance("SHA-256");
		}
	}
	
	private static void initMDCalculator(String hashAlgorithm) throws NoSuchAlgorithmException {
		
		// A null algorithm keeps whatever digest is cached.
		if ( mdCalculator == null || (hashAlgorithm != null && !hashAlgorithm.equalsIgnoreCase(mdCalculator.getAlgorithm()))) {
			
			mdCalculator = MessageDigest.getInstance(hashAlgorithm);
		}
	}
	
	/*
	 * Return Hex string of SHA-256
	 */
	public static synchronized String calculateHash(InputStream is) throws NoSuchAlgorithmException ,IOException {
		assert(is != null);
		
		initMDCalculator();
		
		int len;
		// read returns -1 only at end of stream, and each chunk is at most 2048 bytes.
		while((len = is.read(buffer)) >= 0) {
			mdCalculator.update(buffer, 0, len);
		}
		
		// digest() also resets the shared digest for the next call.
		return toHex(mdCalculator.digest());
	}

	/*
	 * Return Hex string of hash algorithm
	 */
	public static synchronized String calculateHash(InputStream is, String hashAlgorithm) throws NoSuchAlgorithmException ,IOException {
		assert(is != null);
		
		initMDCalculator(hashAlgorithm);
		
		int len;
		while((len = is.read(buffer)) >= 0) {
			mdCalculator.update(buffer, 0, len);
		}
		
		return toHex(mdCalculator.digest());
	}

	
	protected final static char[] c2h = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };

	protected static String toHex(byte data[]) {
		char res[] = new char[data.length << 1];
		// Fills from the end, low nibble before high, so byte 0xAB (-85) gives "ab": 11 maps to
		// 'b', and -85>>4 is -6, which masks to 10, 'a'.
		for (int i=data.length-1, rp=res.length; i>=0; i--) {
			res[--rp] = c2h[data[i]&0xf];
			res[--rp] = c2h[(data[i]>>4)&0xf];
		}
		return new String(res);
	}
	
}
