package com.ibm.ecm.crypto;

/**
 * The key that encrypts the data keys. It keeps its older keys (up to its legacy level) so that
 * data keys encrypted before a rotation can still be decrypted.
 */
public interface MasterKey {
  /** Encrypts key material with the current master key. */
  String encrypt(byte[] keyMaterial) throws CipherException;

  /** Decrypts key material encrypted by the current or a legacy master key. */
  byte[] decrypt(String encryptedKeyMaterial) throws CipherException;

  /** Makes a new master key the current one. */
  void rotate() throws CipherException;

  /** When the current master key was made, in milliseconds. */
  long creationTime();
}
