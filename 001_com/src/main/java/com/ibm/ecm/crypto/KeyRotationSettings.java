package com.ibm.ecm.crypto;

import com.ibm.json.java.JSONObject;

/**
 * How keys are rotated, read from the custom settings: "maxLegacyMasterKeyLevel" and
 * "maxLegacyDataKeyLevel" (older keys kept for decrypting, default 1) and
 * "masterKeyRotationDays" and "dataKeyRotationDays" (age after which a key is due for rotation,
 * 0 or less for never; default 0).
 */
public class KeyRotationSettings {
  static final String MAX_LEGACY_MASTER_KEY_LEVEL = "maxLegacyMasterKeyLevel"; //$NON-NLS-1$
  static final String MAX_LEGACY_DATA_KEY_LEVEL = "maxLegacyDataKeyLevel"; //$NON-NLS-1$
  static final String MASTER_KEY_ROTATION_DAYS = "masterKeyRotationDays"; //$NON-NLS-1$
  static final String DATA_KEY_ROTATION_DAYS = "dataKeyRotationDays"; //$NON-NLS-1$

  private volatile int maxLegacyMasterKeyLevel;
  private volatile int maxLegacyDataKeyLevel;
  private volatile int masterKeyRotationDays;
  private volatile int dataKeyRotationDays;

  public KeyRotationSettings(JSONObject settings) {
    update(settings);
  }

  /**
   * Reads the settings again.
   */
  public void update(JSONObject settings) {
    maxLegacyMasterKeyLevel = Math.max(0, intValue(settings, MAX_LEGACY_MASTER_KEY_LEVEL, 1));
    maxLegacyDataKeyLevel = Math.max(0, intValue(settings, MAX_LEGACY_DATA_KEY_LEVEL, 1));
    masterKeyRotationDays = intValue(settings, MASTER_KEY_ROTATION_DAYS, 0);
    dataKeyRotationDays = intValue(settings, DATA_KEY_ROTATION_DAYS, 0);
  }

  private static int intValue(JSONObject settings, String name, int defaultValue) {
    Object value = settings == null ? null : settings.get(name);
    if (value instanceof Number)
      return ((Number) value).intValue();
    if (value instanceof String) {
      try {
        return Integer.parseInt(((String) value).trim());
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public int getMaxLegacyMasterKeyLevel() {
    return maxLegacyMasterKeyLevel;
  }

  public int getMaxLegacyDataKeyLevel() {
    return maxLegacyDataKeyLevel;
  }

  public int getMasterKeyRotationDays() {
    return masterKeyRotationDays;
  }

  public int getDataKeyRotationDays() {
    return dataKeyRotationDays;
  }
}
