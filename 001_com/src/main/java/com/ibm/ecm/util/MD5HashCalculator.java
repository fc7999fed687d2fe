package com.ibm.ecm.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hash calculator for InputStream.
 * 
 */
public class MD5HashCalculator {

	/**
	 * The digest and the buffer are shared by all callers. calculateHash is synchronized so that
	 * only one thread uses them at a time.
	 */
	private static MessageDigest mdCalculator = null;
	private static byte[] buffer = new byte[2048];

	/**
	 * Initializes the MD5 hash calculator.
	 * 
	 * @throws NoSuchAlgorithmException if the MD5 algorithm is not available.
	 */
	private static void initMDCalculator() throws NoSuchAlgorithmException {
		if (mdCalculator == null) {
			mdCalculator = MessageDigest.getInstance("MD5");
		}
	}

	/**
	 * Calculates standard MD5 hash sum (32 hexadecimal digits)
	 * for the given input stream.
	 * The input stream is fully read, but not closed.
	 * 
	 * @param is
	 *            the input stream to build hash for (not null)
	 * @return the hash sum
	 * @throws IOException if an error occurred while reading data
	 * @throws NoSuchAlgorithmException if an error occurred while instantiating a MD5 calculator
	 * @throws AssertionError if assertions are enabled and <em>is</em> is null
	 */
	public static synchronized String calculateHash(InputStream is) throws NoSuchAlgorithmException, IOException {
		assert is!=null;
		initMDCalculator();
		mdCalculator.reset();
		int len;
		while ((len = is.read(buffer)) >= 0) {
			mdCalculator.update(buffer, 0, len);
		}
		// digest() also resets the MessageDigest, so the next call starts from an empty state.
		return toHex(mdCalculator.digest());
	}
	
	protected static final char[] c2h = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	protected static String toHex(byte[] data) {
		// Each byte produces two characters, and the array is filled from the end. For example,
		// {0x0A, 0xF3} gives "0af3".
		char [] res = new char[data.length<<1];
		for (int i=data.length-1,rp=res.length;i>=0;--i) {
			res[--rp] = c2h[data[i]&0x0F];
			// Masking with 0x0F keeps the index in the range 0 to 15, including for negative
			// bytes, which sign-extend when shifted.
			res[--rp] = c2h[(data[i]>>4)&0x0F];
		}
		return new String(res);
	}
}
