/*
 * Abstracts how cipher, key-generator, secure-random and heap-dump facilities are obtained, so
 * callers need not depend on one JVM's providers.
 */
package com.ibm.ecm.task.utils.security;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public interface JvmSupportInterface
{
	public Cipher getCipherFor(String sAlgorithm) throws Exception;
	public KeyGenerator getKeyGeneratorFor(String sAlgorithm) throws Exception;
	public SecureRandom getSecureRandom() throws Exception;
	public void takeHeapDump() throws Exception;
}
