/*
 * Builds the collection of data keys from configuration and spreads a new legacy-key limit across
 * them. keys() merges the ids found under dataKey.navigator with the fixed system ids, creates one
 * ConfigDataKey per id and caches the list. key(id) and applyMaxLegacyKeyLevel load that cache on
 * first use. An id whose config cannot be read is logged and left out.
 */
package com.ibm.ecm.configuration.crypto;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.crypto.DataKey;
import com.ibm.ecm.crypto.DataKeys;
import com.ibm.ecm.serviceability.AdminLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConfigDataKeys implements DataKeys {
  private List<DataKey> keys;
  private int maxLegacyKeyLevel;

  ConfigDataKeys(int maxLegacyKeyLevel) {
    this.maxLegacyKeyLevel = maxLegacyKeyLevel;
  }

  /**
   * Each call rereads configuration and replaces the cache. key and applyMaxLegacyKeyLevel reuse
   * an existing cache without refreshing it.
   */
  public List<DataKey> keys() {
    Set<String> keyIds = keyIds();
    keyIds.addAll(Arrays.asList(ConfigDataKey.SYSTEM_KEYS));
    ConfigInterface ci = GlobalConfigHelper.getConfigInterface();
    keys = new ArrayList<>();
    for (String keyId : keyIds) {
      try {
        keys.add(ConfigDataKey.create(ci.getDataKeyConfig(keyId), maxLegacyKeyLevel));
      } catch (Exception e) {
        AdminLogger.logError(this, "keys", "failed to get the data key config: " + keyId, e);
      }
    }
    return keys;
  }

  private Set<String> keyIds() {
    String prefix = "dataKey.navigator";
    Iterator<String> keys = GlobalConfigHelper.getConfigInterface().getConfiguration().getKeys(prefix);
    Set<String> keyIds = new HashSet<>();
    keys.forEachRemaining(k -> {
      // Drops the prefix and the following dot: dataKey.navigator.jwt yields jwt.
      keyIds.add(k.substring(prefix.length() + 1));
    });
    AdminLogger.logDebug(this, "keyIds", "data key ids: " + keyIds);
    return keyIds;
  }

  public DataKey key(String id) {
    // Returns null when no key has the id.
    return (keys == null ? keys() : keys)
        .stream()
        .filter(k -> k.id().equals(id))
        .findFirst()
        .orElse(null);
  }

  public void applyMaxLegacyKeyLevel(int maxLegacyKeyLevel) {
    // Stored before the lazy load so that keys built here already use the new level. Each key
    // trims its own saved list, and one failure does not stop the rest.
    this.maxLegacyKeyLevel = maxLegacyKeyLevel;
    AdminLogger.logDebug(this, "applyMaxLegacyKeyLevel", "level: " + maxLegacyKeyLevel);
    (keys == null ? keys() : keys)
        .forEach(
            k -> {
              try {
                k.applyMaxLegacyKeyLevel(maxLegacyKeyLevel);
              } catch (Exception e) {
                AdminLogger.logError(
                    this,
                    "keys",
                    "failed to update the max legacy key level of " + k.id(),
                    e);
              }
            });
  }
}
