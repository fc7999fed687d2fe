/*
 * Rotates the task manager data key and then re-encrypts the secrets stored under it. These are
 * the task manager admin password in the navigator settings and, for each repository that has an
 * encrypted proxy password, that password. The new key list is saved by the base rotation before
 * any secret is touched, and the settings step runs before the repositories.
 */
package com.ibm.ecm.configuration.crypto;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DataKeyConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.crypto.CipherException;
import com.ibm.ecm.serviceability.AdminLogger;

import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;

class TaskManagerDataKey extends ConfigDataKey {
  TaskManagerDataKey(DataKeyConfig config, int maxLegacyKeyLevel) {
    super(config, maxLegacyKeyLevel);
  }

  @Override
  public void rotate(String newKey) throws CipherException {
    super.rotate(newKey);
    try {
      AdminLogger.logDebug(this, "rotate", "update settings config");
      updateSettingsConfig();
      AdminLogger.logDebug(this, "rotate", "update repository configs");
      // If the settings update fails, the repository updates are skipped too. Either failure is
      // logged and reported to the caller, and the rotation stays saved.
      updateRepositoryConfigs();
    } catch (Exception e) {
      AdminLogger.logWarning(this, "rotate", "failed to re-encrypt secrets: " + e.toString());
      throw new IllegalStateException("failed to re-encrypt secrets", e);
    }
  }

  // Writing the password back stores it encrypted with the current key.
  private void updateSettingsConfig() throws MissingValueException, ConfigurationException {
    SettingsConfig settings = GlobalConfigHelper.getConfigInterface().getSettingsConfig("navigator");
    settings.setTaskManagerAdminPassword(settings.getTaskManagerAdminPassword());
    settings.save();
  }

  private void updateRepositoryConfigs() throws MissingValueException, ConfigurationException {
    ConfigInterface ci = GlobalConfigHelper.getConfigInterface();
    String prefix = "repository";
    Iterator i = ci.getConfiguration().getKeys(prefix);
    while (i.hasNext()) {
      // Takes the first two dot-separated parts after "repository." as the two ids for
      // getRepositoryConfig. For repository.x.y.z, this gives x and y.
      String[] ids = ((String) i.next()).substring(prefix.length() + 1).split("\\.");
      RepositoryConfig config = ci.getRepositoryConfig(ids[0], ids[1]);
      String pwd = config.getTaskManagerProxyPwdEncrypted();
      // Repositories without an encrypted proxy password are skipped, and nothing is saved for
      // them.
      if (pwd != null && !pwd.isEmpty()) {
        config.setTaskManagerProxyPwd(config.getTaskManagerProxyPwd());
        config.save();
      }
    }
  }
}
