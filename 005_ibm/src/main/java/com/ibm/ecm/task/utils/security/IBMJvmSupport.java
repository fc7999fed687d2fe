/*
 * Supplies the JCE objects from the IBMJCEFIPS provider, registering that provider with the JVM
 * the first time a cipher, key generator or random source is requested. The provider class is
 * loaded by name through reflection, so a missing provider surfaces as ClassNotFoundException from
 * those getters. Heap dumps go through com.ibm.jvm.Dump, also reached by reflection.
 */
package com.ibm.ecm.task.utils.security;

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

public class IBMJvmSupport implements JvmSupportInterface
{

	private static final String CipherProvider = "IBMJCEFIPS";
	private static final String RandomAlgorithm = "IBMSecureRandom";
	/**
	 * Keeps this instance from inserting the provider more than once.
	 */
	private volatile boolean providerInserted = false;

	public IBMJvmSupport()
	{
	}

	private synchronized void initializeEncryptionProvider()
			throws IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		if (!this.providerInserted)
		{
			Class<?> providerClass = Class.forName("com.ibm.crypto.fips.provider.IBMJCEFIPS");
			Provider provider = (Provider) providerClass.newInstance();
			// Position 1 makes the provider the JVM-wide first choice, so later lookups that name
			// no provider may also resolve to it.
			Security.insertProviderAt(provider, 1);
			this.providerInserted = true;
		}
	}

	@Override
	public Cipher getCipherFor(String sAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		initializeEncryptionProvider();
		Cipher c = Cipher.getInstance(sAlgorithm, CipherProvider);
		return c;
	}


	@Override
	public KeyGenerator getKeyGeneratorFor(String sAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		initializeEncryptionProvider();
		KeyGenerator k = KeyGenerator.getInstance(sAlgorithm, CipherProvider);
		return k;
	}


	@Override
	public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		initializeEncryptionProvider();
		SecureRandom sr = SecureRandom.getInstance(RandomAlgorithm, CipherProvider);
		return sr;
	}


	@Override
	public void takeHeapDump() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// Requests a collection first so the dump holds fewer unreachable objects; the request is
		// only a hint.
		System.gc();

		Method heapDump = null;
		Class<?> javaDumpClass = Class.forName("com.ibm.jvm.Dump");			
		Class[] classArgs = null;
		// A null parameter-type array selects the no-argument HeapDump method, which is invoked
		// statically with a null target.
		heapDump = javaDumpClass.getMethod("HeapDump", classArgs);
		Object[] args = null;		
		heapDump.invoke(null, args );
	}

}
