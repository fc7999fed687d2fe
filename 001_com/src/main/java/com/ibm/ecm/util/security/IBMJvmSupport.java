/*
 * Hands out ciphers, key generators and secure random generators that are bound by name to the
 * IBMJCEFIPS provider. Before each lookup, the getters call initializeEncryptionProvider, which
 * loads that provider reflectively and inserts it at the top of the JVM-wide provider list. The
 * per-instance flag makes this happen at most once for each instance. takeHeapDump forces a
 * collection and then calls the IBM-only Dump.HeapDump method through reflection.
 */
package com.ibm.ecm.util.security;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * Support for Encryption classes for IBM JVMs
 *
 */
public class IBMJvmSupport implements JvmSupportInterface {
	private static final String CipherProvider = "IBMJCEFIPS";
	private static final String RandomAlgorithm="IBMSecureRandom";
	
	/**
	 * Per instance only; the provider list is JVM-wide, so a second instance tries the insert
	 * again and insertProviderAt then returns -1 without adding a duplicate.
	 */
	private volatile boolean providerInserted = false;
	
	public IBMJvmSupport() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls insert once; if loading or instantiation throws,
	 * the flag stays false and the next call retries.
	 */
	private synchronized void initializeEncryptionProvider() throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		
		if (!providerInserted) {
			Class<?> 	providerClass = Class.forName("com.ibm.crypto.fips.provider.IBMJCEFIPS");
			Provider	provider = (Provider)providerClass.newInstance();
			
			// Position 1 is the highest preference, so this provider also wins lookups that do not
			// name a provider.
			Security.insertProviderAt(provider, 1);
			
			providerInserted = true;
		}
	}
	
	/**
	 * Retrieve a Cipher object for the supplied algorithm.  This initialization method relies on the IBM
	 * FIPS security provider.
	 * 
	 * @param algorithm		The cipher algorithm to support.
	 * @return				The cipher for the algorithm.
	 */
	public Cipher getCipherFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		
		initializeEncryptionProvider();	
		// Naming the provider makes the lookup fail with NoSuchProviderException instead of
		// falling back to another provider.
		Cipher cipher = Cipher.getInstance(algorithm, CipherProvider);
		
		return cipher;
	}
	
	public KeyGenerator getKeyGeneratorFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		initializeEncryptionProvider();
		
		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm, CipherProvider);
		
		return keyGenerator;
	}
	
	public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		
		initializeEncryptionProvider();
		
		SecureRandom secureRandom = SecureRandom.getInstance(RandomAlgorithm, CipherProvider);
		
		return secureRandom;
	}
	
	public void takeHeapDump() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Requests a collection first, so the dump tends to show live objects rather than garbage.
		System.gc();

		Method heapDump = null;
		// Looked up by name at run time, so this class still loads on other JVMs; on those JVMs
		// this line throws ClassNotFoundException.
		Class<?> dumpClass = Class.forName("com.ibm.jvm.Dump");
		Class<?>[] classArgs = null;
		heapDump = dumpClass.getMethod("HeapDump", classArgs);
		
		Object[] args = null;
		// Null receiver and null arguments invoke the static no-argument method.
		heapDump.invoke(null, args);
	}
}
