package com.ibm.ecm.crypto;

import java.util.List;

/**
 * A named data encryption key with its history: the current key and the older ("legacy") keys
 * still used to decrypt. Each key value is the key material encrypted by the master key.
 */
public interface DataKey {
  /** The id of the key, e.g. "ldap". */
  String id();

  /** The current key value, or null when there is none. */
  String value();

  /** The current and legacy key values, newest first, at most the legacy level + 1. */
  List<String> values();

  /** When the current key was set, in milliseconds; 0 when there is none. */
  long creationTime();

  /** Makes a new key value the current one; the previous one becomes the newest legacy value. */
  void rotate(String newKey) throws CipherException;

  /** Replaces the current key value (e.g. by the same key encrypted by a new master key). */
  void updateValue(String key) throws CipherException;

  /** Removes all key values. */
  void clear() throws CipherException;

  /** Keeps at most this many legacy values. */
  void applyMaxLegacyKeyLevel(int maxLegacyKeyLevel) throws CipherException;
}
