package com.ibm.ecm.crypto;

import java.util.List;

/**
 * The data keys of the application.
 */
public interface DataKeys {
  List<DataKey> keys();

  /** The key with the id, or null. */
  DataKey key(String id);

  /** Keeps at most this many legacy values in every key. */
  void applyMaxLegacyKeyLevel(int maxLegacyKeyLevel);
}
