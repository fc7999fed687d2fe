/*
 * Supplies the JCE objects behind the security utilities using only the JVM's default providers:
 * an AES/CBC/PKCS5Padding cipher, an AES key generator and a SHA1PRNG random source, while heap
 * dumps are refused.
 */
package com.ibm.ecm.task.utils.security;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class GenericJvmSupport implements JvmSupportInterface
{
    public static final String  SYMMETRIC_ALGORITHM_BASENAME = "AES";
    public static final String  SYMMETRIC_ALGORITHM_NAME     = SYMMETRIC_ALGORITHM_BASENAME + "/CBC/PKCS5Padding";
    private static final String RandomAlgorithm              = "SHA1PRNG";

    public GenericJvmSupport()
    {
    }


    /**
     * Returns a new cipher for the fixed AES/CBC/PKCS5Padding transformation whatever sAlgorithm
     * names, so callers get the same mode and padding on every call.
     */
    @Override
    public Cipher getCipherFor(String sAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InstantiationException
    {
        Cipher c = Cipher.getInstance(SYMMETRIC_ALGORITHM_NAME);
        return c;
    }


    /**
     * Uses only the AES base name, and the generator is returned uninitialised, so the key size is
     * the provider default unless the caller initialises it.
     */
    @Override
    public KeyGenerator getKeyGeneratorFor(String sAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException
    {
        KeyGenerator k = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM_BASENAME);
        return k;
    }


    @Override
    public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException
    {
        SecureRandom sr = SecureRandom.getInstance(RandomAlgorithm);
        return sr;
    }


    /**
     * Always throws UnsupportedOperationException, so callers must be ready for heap dumps to be
     * unavailable here.
     */
    @Override
    public void takeHeapDump() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        throw new UnsupportedOperationException("Heap dump not available on Sun JVM");
    }

}
