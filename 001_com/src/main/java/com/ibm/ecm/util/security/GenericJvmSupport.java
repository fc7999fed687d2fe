package com.ibm.ecm.util.security;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * Support for Encryption classes for generic JVMs
 *
 */
public class GenericJvmSupport implements JvmSupportInterface {
	/**
	 * Requested by name, so getSecureRandom throws NoSuchAlgorithmException on a JVM that lacks
	 * this algorithm.
	 */
	private static final String RandomAlgorithm="SHA1PRNG";
	
	public GenericJvmSupport() {
	}
	
	/**
	 * Retrieve a Cipher object for the supplied algorithm.  The Sun based JVMs do not require any supplemental
	 * provider for this support.
	 * 
	 * @param algorithm		The cipher algorithm to support.
	 * @return				The cipher for the algorithm.
	 */
	public Cipher getCipherFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InstantiationException {
		
		// No provider is named, so the first installed provider that supports the transformation
		// is used.
		Cipher cipher = Cipher.getInstance(algorithm);		
		
		return cipher;
	}
	
	public KeyGenerator getKeyGeneratorFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException {		
		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		
		return keyGenerator;
	}
	
	public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException {		
		SecureRandom secureRandom = SecureRandom.getInstance(RandomAlgorithm);
		
		return secureRandom;
	}
	
	public void takeHeapDump() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Always throws. Callers must expect UnsupportedOperationException; the declared checked
		// exceptions are never thrown here.
		throw new UnsupportedOperationException("Heap dump not available on Sun JVM");
	}
}
