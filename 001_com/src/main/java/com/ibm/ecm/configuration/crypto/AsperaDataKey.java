/*
 * Rotates the aspera data key and then rewrites the Aspera password held in the navigator
 * settings. The base rotation saves the new key list first. If the settings rewrite fails, the
 * failure is logged and rethrown as an IllegalStateException, and the rotation stays saved.
 */
package com.ibm.ecm.configuration.crypto;

import com.ibm.ecm.configuration.DataKeyConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.crypto.CipherException;
import com.ibm.ecm.serviceability.AdminLogger;

import org.apache.commons.configuration.ConfigurationException;

public class AsperaDataKey extends ConfigDataKey {
  AsperaDataKey(DataKeyConfig config, int maxLegacyKeyLevel) {
    super(config, maxLegacyKeyLevel);
  }

  @Override
  public void rotate(String newKey) throws CipherException {
    // Runs first so that the settings rewrite below sees the rotated key list, not the old one.
    super.rotate(newKey);
    try {
      AdminLogger.logDebug(this, "rotate", "update settings config");
      updateSettingsConfig();
    } catch (Exception e) {
      AdminLogger.logWarning(this, "rotate", "failed to re-encrypt secrets: " + e.toString());
      throw new IllegalStateException("failed to re-encrypt secrets", e);
    }
  }

  // Writing the password back stores it encrypted with the current key.
  private void updateSettingsConfig() throws MissingValueException, ConfigurationException {
    SettingsConfig settings = GlobalConfigHelper.getConfigInterface().getSettingsConfig("navigator");
    settings.setAsperaPassword(settings.getAsperaPassword());
    settings.save();
  }
}
