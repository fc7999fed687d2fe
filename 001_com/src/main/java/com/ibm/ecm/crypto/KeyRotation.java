package com.ibm.ecm.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rotates the master key and the data keys. A data key is invalid, and rotated by
 * {@link #rotateInvalidDataKeys(String...)}, when it has no key value or is older than the data key
 * rotation days; the master key is invalid when it is older than the master key rotation days.
 */
public class KeyRotation {
  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  private static KeyRotation instance;

  private final MasterKey masterKey;
  private final DataKeys dataKeys;
  private final KeyRotationSettings settings;

  private KeyRotation(MasterKey masterKey, DataKeys dataKeys, KeyRotationSettings settings) {
    this.masterKey = masterKey;
    this.dataKeys = dataKeys;
    this.settings = settings;
  }

  /**
   * Sets up the rotation and gives every data key that has none a key value.
   */
  public static synchronized void initialize(MasterKey masterKey, DataKeys dataKeys, KeyRotationSettings settings) {
    instance = new KeyRotation(masterKey, dataKeys, settings);
    try {
      instance.rotateInvalidDataKeys();
    } catch (RuntimeException e) {
      CryptoLogger.error("Failed to rotate the invalid data keys", e); //$NON-NLS-1$
    }
  }

  public static synchronized KeyRotation instance() {
    if (instance == null)
      throw new IllegalStateException("Key rotation is not initialized"); //$NON-NLS-1$
    return instance;
  }

  /**
   * Makes a new master key and encrypts the current value of every data key with it. Older data
   * key values stay readable while their master key is kept as a legacy key.
   */
  public synchronized void rotateMasterKey() {
    List<DataKey> keys = dataKeys.keys();
    List<byte[]> current = new ArrayList<byte[]>();
    try {
      for (DataKey key : keys) {
        String value = key.value();
        current.add(value == null || value.isEmpty() ? null : masterKey.decrypt(value));
      }
      masterKey.rotate();
      for (int i = 0; i < keys.size(); i++) {
        if (current.get(i) != null)
          keys.get(i).updateValue(masterKey.encrypt(current.get(i)));
      }
    } catch (CipherException e) {
      throw new IllegalStateException("Failed to rotate the master key", e); //$NON-NLS-1$
    }
    dataKeys.applyMaxLegacyKeyLevel(settings.getMaxLegacyDataKeyLevel());
  }

  /**
   * Rotates the master key when it is older than the master key rotation days.
   * 
   * @return whether it was rotated
   */
  public synchronized boolean rotateMasterKeyIfInvalid() {
    if (isExpired(masterKey.creationTime(), settings.getMasterKeyRotationDays())) {
      rotateMasterKey();
      return true;
    }
    return false;
  }

  /**
   * Gives the data keys with the ids (all, when none are given) a new key value.
   * 
   * @return the ids of the rotated keys
   */
  public synchronized String[] rotateDataKeys(String... keyIds) {
    List<String> rotated = new ArrayList<String>();
    for (DataKey key : selected(keyIds)) {
      rotate(key);
      rotated.add(key.id());
    }
    return rotated.toArray(new String[rotated.size()]);
  }

  /**
   * Gives the invalid data keys among those with the ids (all, when none are given) a new key
   * value.
   * 
   * @return the ids of the rotated keys
   */
  public synchronized String[] rotateInvalidDataKeys(String... keyIds) {
    List<String> rotated = new ArrayList<String>();
    for (DataKey key : selected(keyIds)) {
      String value = key.value();
      if (value == null || value.isEmpty() || isExpired(key.creationTime(), settings.getDataKeyRotationDays())) {
        rotate(key);
        rotated.add(key.id());
      }
    }
    return rotated.toArray(new String[rotated.size()]);
  }

  private List<DataKey> selected(String... keyIds) {
    if (keyIds == null || keyIds.length == 0)
      return dataKeys.keys();
    List<DataKey> keys = new ArrayList<DataKey>();
    for (String id : Arrays.asList(keyIds)) {
      DataKey key = dataKeys.key(id);
      if (key == null)
        throw new IllegalArgumentException("No data key with the id " + id); //$NON-NLS-1$
      keys.add(key);
    }
    return keys;
  }

  private void rotate(DataKey key) {
    try {
      key.rotate(masterKey.encrypt(Cipher.newKeyMaterial()));
      CryptoLogger.info("Rotated the data key " + key.id()); //$NON-NLS-1$
    } catch (CipherException e) {
      throw new IllegalStateException("Failed to rotate the data key " + key.id(), e); //$NON-NLS-1$
    }
  }

  private static boolean isExpired(long creationTime, int rotationDays) {
    return rotationDays > 0 && creationTime > 0 && System.currentTimeMillis() - creationTime >= rotationDays * MILLIS_PER_DAY;
  }
}
