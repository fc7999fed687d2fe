/*
 * Sets up encryption at startup and hands out data keys and ciphers for them. initialize resolves
 * the key material directory (settings first, then the given default) and loads the file-based
 * master key. It then initializes Cipher and KeyRotation with a ConfigDataKeys and registers a
 * listener for navigator settings changes. Rotation settings are parsed once from the custom
 * settings JSON and cached; later changes update that same object. A failure during initialize is
 * logged, not thrown, and the remaining steps are skipped.
 */
package com.ibm.ecm.configuration.crypto;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.crypto.Cipher;
import com.ibm.ecm.crypto.DataKey;
import com.ibm.ecm.crypto.FileBasedMasterKey;
import com.ibm.ecm.crypto.KeyRotation;
import com.ibm.ecm.crypto.KeyRotationSettings;
import com.ibm.ecm.crypto.MasterKey;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

public class CryptoHelper {
  /**
   * Created lazily by keyRotationSettings and shared by all callers. The settings listener updates
   * it in place rather than replacing it.
   */
  private static KeyRotationSettings keyRotationSettings;

  public static void initialize(Path defaultBasePath) {
    try {
      Path basePath = keyMaterialBasePath(defaultBasePath);
      // Reached only when both the settings path and the given default are null. In that case no
      // cipher or key rotation is set up.
      if (basePath == null) {
        AdminLogger.logDebug(CryptoHelper.class, "initialize", "the key material base path is not found");
        return;
      }

      AdminLogger.logDebug(CryptoHelper.class, "initialize", "instantiate the master key");
      MasterKey masterKey = fileBasedMasterKey(basePath);
      AdminLogger.logDebug(CryptoHelper.class, "initialize", "initialize the cipher");
      Cipher.initialize(masterKey);
      AdminLogger.logDebug(CryptoHelper.class, "initialize", "initialize the key rotation");
      KeyRotationSettings rotationSettings = keyRotationSettings();
      KeyRotation.initialize(
          masterKey, new ConfigDataKeys(rotationSettings.getMaxLegacyDataKeyLevel()), rotationSettings);
      // Registered last, so a failure in an earlier step leaves no listener behind.
      addSettingsChangeListener();
    } catch (Exception e) {
      AdminLogger.logError(GlobalConfigHelper.class, "initialize", "failed to initialize cipher: ", e);
    }
  }

  public static MasterKey fileBasedMasterKey(Path defaultBasePath) {
    return FileBasedMasterKey.singleton(
        defaultBasePath, keyRotationSettings().getMaxLegacyMasterKeyLevel());
  }

  /**
   * Synchronized so that concurrent first calls create only one settings object.
   */
  private static synchronized KeyRotationSettings keyRotationSettings() {
    if (keyRotationSettings != null) {
      return keyRotationSettings;
    }
    keyRotationSettings = new KeyRotationSettings(settingsJSON());
    return keyRotationSettings;
  }

  private static JSONObject settingsJSON() {
    String settingsValue = null;
    try {
      settingsValue =
          GlobalConfigHelper.getConfigInterface().getSettingsConfig("navigator").getCustomSettings();
    } catch (Exception e) {
      AdminLogger.logError(CryptoHelper.class, "settingsJSON", "failed to get settings", e);
    }
    try {
      // Missing or empty custom settings parse as "{}". Unparsable text, or text that does not
      // parse to an object, falls back to an empty JSONObject.
      return (JSONObject)
          JSON.parse((settingsValue == null || settingsValue.isEmpty()) ? "{}" : settingsValue);
    } catch (Exception e) {
      AdminLogger.logError(CryptoHelper.class, "settingsJSON", "failed to parse settings", e);
      return new JSONObject();
    }
  }

  private static void addSettingsChangeListener() {
    try {
      AbstractConfiguration config =
          (AbstractConfiguration)
              GlobalConfigHelper.getConfigInterface()
                  .getSettingsConfig("navigator")
                  .getConfigurationObject();
      config.addConfigurationListener(new SettingsConfigChangedListener());
    } catch (Exception e) {
      AdminLogger.logError(
          CryptoHelper.class,
          "addSettingsChangeListener",
          "failed to add the config listener",
          e);
    }
  }

  private static class SettingsConfigChangedListener implements ConfigurationListener {
    @Override
    public void configurationChanged(ConfigurationEvent event) {
      // Handles only the default navigator settings property, and only after the change is
      // applied, so that settingsJSON reads the new value.
      if (!"settings.navigator.default".equals(event.getPropertyName()) || event.isBeforeUpdate()) {
        return;
      }
      applySettings();
    }

    private void applySettings() {
      AdminLogger.logEntry(Cipher.class, "applySettings");
      try {
        keyRotationSettings().update(settingsJSON());
      } catch (Exception e) {
        AdminLogger.logError(Cipher.class, "applySettings", "failed to update settings", e);
      }
      AdminLogger.logExit(Cipher.class, "applySettings");
    }
  }

  private static Path keyMaterialBasePath(Path defaultBasePath) {
    Path basePath = settingsKeyMaterialBasePath();
    if (basePath == null) {
      basePath = defaultBasePath;
    }
    return basePath;
  }

  private static Path settingsKeyMaterialBasePath() {
    String pathValue = null;
    try {
      SettingsConfig settings =
          GlobalConfigHelper.getConfigInterface().getSettingsConfig("navigator");
      pathValue = settings.getKeyMaterialBasePath();
    } catch (Exception e) {
      AdminLogger.logError(
          CryptoHelper.class,
          "settingsKeyMaterialBasePath",
          "failed to get the settings config",
          e);
    }
    // A setting that cannot be read or is empty counts as unset, and keyMaterialBasePath then uses
    // the default.
    return (pathValue == null || pathValue.isEmpty()) ? null : Paths.get(pathValue);
  }

  public static Cipher.Processor cipher(String dataKeyId) {
    try {
      AdminLogger.logDebug(
          CryptoHelper.class, "cipher", "retrieve data key config: " + dataKeyId);
      // The processor gets the key list already trimmed to the legacy level by values().
      return Cipher.processor(configDataKey(dataKeyId).values());
    } catch (Exception e) {
      throw new RuntimeException("Failed to get data key config: " + dataKeyId, e);
    }
  }

  public static DataKey configDataKey(String dataKeyId) {
    try {
      // Built fresh from current configuration on each call, separate from the ConfigDataKeys
      // cache.
      return ConfigDataKey.create(
          GlobalConfigHelper.getConfigInterface().getDataKeyConfig(dataKeyId),
          keyRotationSettings().getMaxLegacyDataKeyLevel());
    } catch (Exception e) {
      throw new RuntimeException("Failed to get data key config: " + dataKeyId, e);
    }
  }
}
