/*
 * Wraps one stored data-key configuration as a DataKey: an ordered list of key strings, newest
 * first, plus the time the list was last set. The create factory picks a subclass by object id, so
 * that the taskManager and aspera keys also re-encrypt their dependent secrets after rotation.
 * Each mutating method changes the config, saves it, and wraps any failure in a CipherException.
 * maxLegacyKeyLevel caps how many older keys are kept behind the newest one.
 */
package com.ibm.ecm.configuration.crypto;

import com.ibm.ecm.configuration.DataKeyConfig;
import com.ibm.ecm.crypto.CipherException;
import com.ibm.ecm.crypto.DataKey;
import com.ibm.ecm.serviceability.AdminLogger;

import java.util.Arrays;
import java.util.List;

public class ConfigDataKey implements DataKey {
  public static final String TASK_MANAGER = "taskManager";
  public static final String ASPERA = "aspera";
  public static final String JWT = "jwt";
  public static final String OAUTH = "oauth";
  public static final String PLUGIN = "plugin";
  public static final String LDAP = "ldap";

  /**
   * Ids that ConfigDataKeys.keys tries to load even when configuration lists no entry for them.
   */
  static final String[] SYSTEM_KEYS = {
    TASK_MANAGER, ASPERA, JWT, OAUTH, PLUGIN, LDAP
  };

  private final DataKeyConfig config;
  /**
   * The key list keeps at most this value + 1 entries. Not final because applyMaxLegacyKeyLevel
   * replaces it.
   */
  private int maxLegacyKeyLevel;

  static ConfigDataKey create(DataKeyConfig config, int maxLegacyDataKeyLevel) {
    switch (config.getObjectId()) {
      case ConfigDataKey.TASK_MANAGER:
        return new TaskManagerDataKey(config, maxLegacyDataKeyLevel);
      case ConfigDataKey.ASPERA:
        return new AsperaDataKey(config, maxLegacyDataKeyLevel);
      // jwt, oauth, plugin, ldap and any other id get the plain behaviour without re-encryption.
      default:
        return new ConfigDataKey(config, maxLegacyDataKeyLevel);
    }
  }

  ConfigDataKey(DataKeyConfig config, int maxLegacyKeyLevel) {
    this.config = config;
    this.maxLegacyKeyLevel = maxLegacyKeyLevel;
  }

  @Override
  public String id() {
    return config.getObjectId();
  }

  @Override
  public void applyMaxLegacyKeyLevel(int maxLegacyKeyLevel) throws CipherException {
    this.maxLegacyKeyLevel = maxLegacyKeyLevel;
    AdminLogger.logDebug(this, "applyMaxLegacyKeyLevel", "level: " + maxLegacyKeyLevel);
    try {
      String[] currentKeys = config.getCryptoKeys();
      AdminLogger.logDebug(
          this, "applyMaxLegacyKeyLevel", "number of current keys: " + currentKeys.length);
      // Example: level 2 allows 3 keys, so with 5 stored keys the 3 newest are kept and saved. A
      // list that is already short enough is not saved again.
      int maxKeys = maxLegacyKeyLevel + 1;
      if (currentKeys.length > maxKeys) {
        String[] updatedKeys = new String[maxKeys];
        System.arraycopy(currentKeys, 0, updatedKeys, 0, maxKeys);
        config.setCryptoKeys(updatedKeys);
        config.save();
      }
    } catch (Exception e) {
      throw new CipherException("Failed to update data keys", e, new String[0]);
    }
  }

  public String value() {
    return config.getCurrentCryptoKey();
  }

  @Override
  public List<String> values() {
    String[] keys = config.getCryptoKeys();
    // Trims only the returned list and saves nothing. With level 1 and stored keys [a,b,c], this
    // returns [a,b].
    int maxKeys = maxLegacyKeyLevel + 1;
    return Arrays.asList(
        keys.length > maxKeys ? Arrays.copyOfRange(config.getCryptoKeys(), 0, maxKeys) : keys);
  }

  public void rotate(String newKey) throws CipherException {
    AdminLogger.logDebug(this, "rotate", "rotate key: " + config.getObjectId());
    try {
      config.setCryptoKeys(insertNewKey(newKey));
      config.setSetOn(System.currentTimeMillis());
      config.save();
    } catch (Exception e) {
      throw new CipherException("Failed to rotate the data key", e, new String[] {newKey});
    }
  }

  // The new key goes first; keys beyond the legacy level are dropped from the end.
  private String[] insertNewKey(String newKey) {
    String[] currentKeys = config.getCryptoKeys();
    int maxKeys = maxLegacyKeyLevel + 1;
    // Example with level 2 (3 allowed): [a,b] grows to [new,a,b], and [a,b,c] becomes [new,a,b].
    // An empty list gives [new].
    String[] updatedKeys = new String[currentKeys.length < maxKeys ? currentKeys.length + 1 : maxKeys];
    System.arraycopy(currentKeys, 0, updatedKeys, 1, updatedKeys.length - 1);
    updatedKeys[0] = newKey;
    return updatedKeys;
  }

  public void updateValue(String key) throws CipherException {
    // With no stored keys, rotate adds the value and also stamps the set time.
    if (config.getCryptoKeys().length == 0) {
      rotate(key);
      return;
    }
    AdminLogger.logDebug(this, "updateValue", "update value of the key: " + config.getObjectId());
    try {
      // Unlike rotate, this leaves the set time unchanged.
      config.setCurrentCryptoKey(key);
      config.save();
    } catch (Exception e) {
      throw new CipherException("Failed to update the data key", e, new String[] {key});
    }
  }

  public void clear() throws CipherException {
    AdminLogger.logDebug(this, "clear", "clear data keys of " + config.getObjectId());
    try {
      // Afterwards creationTime returns 0.
      config.setCryptoKeys("");
      config.setSetOn(0L);
      config.save();
    } catch (Exception e) {
      throw new CipherException("Failed to clear the data key", e, new String[0]);
    }
  }

  public long creationTime() {
    return config.getSetOn();
  }
}
