package com.ibm.ecm.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/**
 * A master key kept in the file "masterkey" under a base path: one line per key, newest first,
 * each "creation time in milliseconds:Base64 key". The file is made with a new key on first use.
 * Rotation keeps the current key plus at most the legacy level of older keys.
 */
public class FileBasedMasterKey implements MasterKey {
  static final String FILE_NAME = "masterkey"; //$NON-NLS-1$
  static final int DEFAULT_MAX_LEGACY_LEVEL = 1;

  private static FileBasedMasterKey singleton;

  private final Path file;
  private final int maxLegacyKeyLevel;
  private final List<Long> times = new ArrayList<Long>();
  private final List<byte[]> keys = new ArrayList<byte[]>();

  private FileBasedMasterKey(Path basePath, int maxLegacyKeyLevel) throws CipherException {
    this.file = basePath.resolve(FILE_NAME);
    this.maxLegacyKeyLevel = Math.max(0, maxLegacyKeyLevel);
    load();
  }

  /**
   * The master key of the application, kept under the base path (the first call decides the
   * path).
   */
  public static synchronized MasterKey singleton(Path basePath, int maxLegacyKeyLevel) {
    if (singleton == null) {
      try {
        singleton = new FileBasedMasterKey(basePath, maxLegacyKeyLevel);
      } catch (CipherException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return singleton;
  }

  /**
   * A master key kept under the base path, e.g. for a process other than the web application.
   */
  public static MasterKey create(String basePath) throws CipherException {
    return new FileBasedMasterKey(Paths.get(basePath), DEFAULT_MAX_LEGACY_LEVEL);
  }

  private synchronized void load() throws CipherException {
    try {
      if (Files.exists(file)) {
        for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
          line = line.trim();
          int colon = line.indexOf(':');
          if (colon <= 0)
            continue;
          times.add(Long.valueOf(line.substring(0, colon)));
          keys.add(Base64.getDecoder().decode(line.substring(colon + 1)));
        }
      }
      if (keys.isEmpty()) {
        addNewKey();
        save();
        CryptoLogger.info("Made a new master key in " + file); //$NON-NLS-1$
      }
    } catch (IOException e) {
      throw new CipherException("Failed to read the master key file " + file, e, new String[] { file.toString() }); //$NON-NLS-1$
    } catch (IllegalArgumentException e) {
      throw new CipherException("The master key file is damaged: " + file, e, new String[] { file.toString() }); //$NON-NLS-1$
    }
  }

  private void addNewKey() {
    keys.add(0, Cipher.newKeyMaterial());
    times.add(0, Long.valueOf(System.currentTimeMillis()));
    while (keys.size() > maxLegacyKeyLevel + 1) {
      keys.remove(keys.size() - 1);
      times.remove(times.size() - 1);
    }
  }

  private void save() throws IOException {
    if (file.getParent() != null)
      Files.createDirectories(file.getParent());
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < keys.size(); i++)
      text.append(times.get(i).longValue()).append(':').append(Base64.getEncoder().encodeToString(keys.get(i))).append('\n');
    Path temp = file.resolveSibling(FILE_NAME + ".tmp"); //$NON-NLS-1$
    Files.write(temp, text.toString().getBytes(StandardCharsets.US_ASCII));
    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
  }

  @Override
  public synchronized String encrypt(byte[] keyMaterial) throws CipherException {
    try {
      return Base64.getEncoder().encodeToString(Cipher.encrypt(new SecretKeySpec(keys.get(0), Cipher.KEY_ALGORITHM), keyMaterial));
    } catch (GeneralSecurityException e) {
      throw new CipherException("Failed to encrypt with the master key", e, new String[0]); //$NON-NLS-1$
    }
  }

  @Override
  public synchronized byte[] decrypt(String encryptedKeyMaterial) throws CipherException {
    byte[] data;
    try {
      data = Base64.getDecoder().decode(encryptedKeyMaterial.trim());
    } catch (IllegalArgumentException e) {
      throw new CipherException("Not an encrypted key", e, new String[0]); //$NON-NLS-1$
    }
    for (byte[] key : keys) {
      try {
        return Cipher.decrypt(new SecretKeySpec(key, Cipher.KEY_ALGORITHM), data);
      } catch (GeneralSecurityException e) {
        // encrypted by another master key: try the next one
      }
    }
    throw new CipherException("No master key decrypts the key", null, new String[0]); //$NON-NLS-1$
  }

  @Override
  public synchronized void rotate() throws CipherException {
    addNewKey();
    try {
      save();
    } catch (IOException e) {
      throw new CipherException("Failed to write the master key file " + file, e, new String[] { file.toString() }); //$NON-NLS-1$
    }
    CryptoLogger.info("Rotated the master key in " + file); //$NON-NLS-1$
  }

  @Override
  public synchronized long creationTime() {
    return times.get(0).longValue();
  }
}
