package com.ibm.ecm.util.security;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * The cryptography and diagnostics services whose source differs between JVM vendors
 * (GenericJvmSupport, IBMJvmSupport). Each method declares Exception so each implementation can
 * list its own checked exceptions.
 */
public interface JvmSupportInterface {
	public Cipher getCipherFor(String algorithm) throws Exception;

	public KeyGenerator getKeyGeneratorFor(String algorithm) throws Exception;

	public SecureRandom getSecureRandom() throws Exception;

	public void takeHeapDump() throws Exception;
}
