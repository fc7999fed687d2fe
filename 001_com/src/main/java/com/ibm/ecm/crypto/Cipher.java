package com.ibm.ecm.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts secrets with AES-GCM under data keys. A data key value is the key
 * material encrypted by the master key given to {@link #initialize(MasterKey)}. An encrypted
 * secret is Base64 of a random 12-byte IV followed by the cipher text and tag.
 */
public abstract class Cipher {
  static final String KEY_ALGORITHM = "AES"; //$NON-NLS-1$
  static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding"; //$NON-NLS-1$
  static final int KEY_BYTES = 32;
  static final int IV_BYTES = 12;
  static final int TAG_BITS = 128;

  static final SecureRandom random = new SecureRandom();

  private static volatile MasterKey masterKey;

  /**
   * Sets the master key that encrypts the data keys.
   */
  public static void initialize(MasterKey key) {
    masterKey = key;
  }

  static MasterKey masterKey() {
    MasterKey key = masterKey;
    if (key == null)
      throw new IllegalStateException("The cipher has no master key; the key material base path is not set"); //$NON-NLS-1$
    return key;
  }

  /**
   * A cipher for the data key values, newest first: it encrypts with the first and decrypts with
   * whichever of them fits.
   */
  public static Processor processor(List<String> dataKeyValues) {
    return new Processor(dataKeyValues);
  }

  /** Encrypts the text; null stays null. */
  public abstract String encrypt(String text);

  /** Decrypts text made by {@link #encrypt(String)}; null stays null. */
  public abstract String decrypt(String text);

  /** New random key material for a data key or a master key. */
  static byte[] newKeyMaterial() {
    byte[] key = new byte[KEY_BYTES];
    random.nextBytes(key);
    return key;
  }

  static byte[] encrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
    byte[] iv = new byte[IV_BYTES];
    random.nextBytes(iv);
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CIPHER_ALGORITHM);
    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(data);
    byte[] result = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, result, 0, iv.length);
    System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
    return result;
  }

  static byte[] decrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
    if (data.length <= IV_BYTES)
      throw new GeneralSecurityException("Too short to be encrypted data"); //$NON-NLS-1$
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CIPHER_ALGORITHM);
    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
    return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
  }

  /**
   * Encrypts and decrypts with the data key values it was made with.
   */
  public static class Processor extends Cipher {
    private final List<String> dataKeyValues;
    private List<SecretKey> keys;

    Processor(List<String> dataKeyValues) {
      this.dataKeyValues = dataKeyValues != null ? new ArrayList<String>(dataKeyValues) : Collections.<String> emptyList();
    }

    /** The data keys, decrypted by the master key on first use. */
    private synchronized List<SecretKey> keys() {
      if (keys == null) {
        List<SecretKey> list = new ArrayList<SecretKey>();
        MasterKey master = masterKey();
        for (String value : dataKeyValues) {
          if (value == null || value.isEmpty())
            continue;
          try {
            list.add(new SecretKeySpec(master.decrypt(value), KEY_ALGORITHM));
          } catch (CipherException e) {
            CryptoLogger.error("A data key cannot be decrypted by the master key", e); //$NON-NLS-1$
          }
        }
        keys = list;
      }
      return keys;
    }

    @Override
    public String encrypt(String text) {
      if (text == null)
        return null;
      List<SecretKey> k = keys();
      if (k.isEmpty())
        throw new IllegalStateException("There is no data key to encrypt with"); //$NON-NLS-1$
      try {
        return Base64.getEncoder().encodeToString(encrypt(k.get(0), text.getBytes(StandardCharsets.UTF_8)));
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException("Encryption failed", e); //$NON-NLS-1$
      }
    }

    @Override
    public String decrypt(String text) {
      if (text == null)
        return null;
      byte[] data;
      try {
        data = Base64.getDecoder().decode(text.trim());
      } catch (IllegalArgumentException e) {
        throw new IllegalArgumentException("The text is not encrypted data", e); //$NON-NLS-1$
      }
      for (SecretKey key : keys()) {
        try {
          return new String(decrypt(key, data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
          // encrypted with another key: try the next one
        }
      }
      throw new IllegalArgumentException("The text cannot be decrypted with the data keys"); //$NON-NLS-1$
    }
  }
}
