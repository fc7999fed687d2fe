/*
 * Stores, loads and deletes Box connection credentials kept as custom objects in an object store.
 * On the write path, createBoxConnData fills an instance in memory, and saveConnectionData uses
 * getBoxCustomObject to find an existing object, then calls createCustomObject or
 * updateCustomObject to encrypt the client secret, private key, key id and enterprise id with AES
 * and write them. On the read path, the cache lookup or retrieveBoxConnectionInfoList passes each
 * stored object to initBoxConnectionObject, which decrypts the values and rebuilds an RSA private
 * key. Each object also stores its own UTC date-time string and key bytes, which decryption needs.
 */
package com.ibm.casemgmt.api.box;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.cache.CacheException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances come only from the static factory methods. A loaded instance holds the decrypted
 * values, while the stored object keeps only the encrypted forms plus the date-time string and key
 * bytes that recover them.
 */
public final class BoxConnectionInfo {
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Length of the AES-128 key in bytes, and also the number of leading SHA-256 digest bytes that
     * are mixed into that key.
     */
    private static final int KEY_BYTES = 16;
    /**
     * ECB with PKCS5 padding pads the ciphertext to a multiple of 16 bytes. The same
     * transformation must be used to encrypt and to decrypt, or stored values no longer decode.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES/ECB/PKCS5Padding";
    /**
     * Regular expression used to split the stored repository-id pair; the + makes a run of pipes
     * count as one separator.
     */
    private static final String BOX_REPO_ID_DELIMITER_EXPR = "[|]+";
    /**
     * Literal separator written between the two repository ids by formatBoxRepositoryIDs; parsing
     * uses the regex form above.
     */
    private static final String BOX_REPO_ID_DELIMITER = "|";

    private String connectionName = null;
    private String enterpriseID = null;
    private String keyID = null;
    private String clientId = null;
    private String clientSecret = null;
    /**
     * Set to the client id only when values are loaded from a stored object; stays null on
     * instances built by createBoxConnData.
     */
    private String APIKey = null;
    private PrivateKey privateKey = null;
    private String icmBoxRootFolderId = null;
    private String standardAuthenticationBoxRepoId = null;
    private String serverAuthenticationBoxRepoId = null;
    /**
     * Set only after every stored value has been decrypted, so the name-based initializer returns
     * at once on an instance that is already loaded.
     */
    private boolean initialized = false;

    /**
     * Private so that instances are built only by the factories, which either load stored values
     * or fill them directly.
     */
    private BoxConnectionInfo() {
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getEnterpriseId() {
        return enterpriseID;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Null unless this instance was loaded from a stored object, because only the loader copies
     * the client id here.
     */
    public String getAPIKey() {
        return APIKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getKeyID() {
        return keyID;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getICMBoxRootFolderId() {
        return icmBoxRootFolderId;
    }

    public String getStandardAuthenticationRepoId() {
        return standardAuthenticationBoxRepoId;
    }

    public String getServerAuthenticationRepoId() {
        return serverAuthenticationBoxRepoId;
    }

    public void setICMBoxRootFolderId(String icmBoxRootFolderId) {
        this.icmBoxRootFolderId = icmBoxRootFolderId;
    }

    /**
     * saveConnectionData writes the pair only if both ids are non-null; if either is null, the
     * stored pair is left out or left unchanged.
     */
    public void setBoxRepoIdPair(String icmBoxStandardAuthRepoId, String icmBoxServerAuthRepoId) {
        this.standardAuthenticationBoxRepoId = icmBoxStandardAuthRepoId;
        this.serverAuthenticationBoxRepoId = icmBoxServerAuthRepoId;
    }

    /**
     * Loads the connection stored under the default connection name; getBoxCustomObject gives that
     * name special handling through a class property default.
     */
    public static BoxConnectionInfo retrieveBoxConnectionInfo(ObjectStoreReference osRef)
            throws Exception {
        BoxConnectionInfo bcInfo = new BoxConnectionInfo();
        bcInfo.initBoxConnectionObject("IBM Case Manager", osRef);
        return bcInfo;
    }

    /**
     * Loads the named connection, or throws the not-found exception when the cache lookup yields
     * nothing.
     */
    public static BoxConnectionInfo retrieveBoxConnectionInfo(String connectionName,
            ObjectStoreReference osRef) throws Exception {
        BoxConnectionInfo bcInfo = new BoxConnectionInfo();
        bcInfo.initBoxConnectionObject(connectionName, osRef);
        return bcInfo;
    }

    /**
     * Builds an unsaved instance from plain values. The root folder id and repository ids start
     * null and must be set through their setters before saveConnectionData if they are to be
     * stored.
     */
    public static BoxConnectionInfo createBoxConnData(String connectionName, String clientId,
            String clientSecret, String enterpriseId, String keyId, PrivateKey privateKey) {
        BoxConnectionInfo mybc = new BoxConnectionInfo();
        mybc.connectionName = connectionName;
        mybc.clientId = clientId;
        mybc.clientSecret = clientSecret;
        mybc.enterpriseID = enterpriseId;
        mybc.keyID = keyId;
        mybc.privateKey = privateKey;
        return mybc;
    }

    /**
     * Writes this instance's values to the object store, creating the stored object when no object
     * with this connection name exists and updating it otherwise.
     */
    public void saveConnectionData(ObjectStoreReference osRef)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        String methodName = "saveConnectionData";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        // One timestamp is taken per save and passed to both key generation and every encryption.
        // It is stored with the object because the AES key cannot be rebuilt without this exact
        // string.
        Calendar cal = Calendar.getInstance();
        String dateTime = formatUserDateTime(cal);
        // The lookup also matches the default object through the class property default, so saving
        // the default connection updates it rather than creating a second object.
        CustomObject boxConnData = getBoxCustomObject(connectionName, osRef);
        if (boxConnData == null) {
            createCustomObject(connectionName, osRef, clientId, clientSecret, privateKey, keyID,
                    enterpriseID, standardAuthenticationBoxRepoId, serverAuthenticationBoxRepoId,
                    icmBoxRootFolderId, dateTime);
        } else {
            updateCustomObject(boxConnData, connectionName, osRef, clientId, clientSecret,
                    privateKey, keyID, enterpriseID, standardAuthenticationBoxRepoId,
                    serverAuthenticationBoxRepoId, icmBoxRootFolderId, dateTime);
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
    }

    /**
     * Finds the stored object by this instance's connection name and removes it; a missing object
     * raises the not-found exception that names the object store.
     */
    public void deleteConnectionData(ObjectStoreReference osRef) {
        // Delete the stored connection data object
        String methodName = "deleteConnectionData";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        CustomObject boxConnData = getBoxCustomObject(connectionName, osRef);
        if (boxConnData == null) {
            ObjectStore objectStore = osRef.fetchCEObject();
            String objectStoreName = objectStore.get_Name();
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0798E.BOX_CONNECTION_NOT_FOUND_LABEL", connectionName,
                            objectStoreName);
        }
        // delete only marks the object for removal; the save that follows commits it. NO_REFRESH
        // is used because nothing is read back from the deleted object.
        boxConnData.delete();
        boxConnData.save(RefreshMode.NO_REFRESH);
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
    }

    /**
     * Loads the named connection through BoxObjectCache rather than querying directly. Either path
     * that finds no object ends in the not-found exception.
     */
    private void initBoxConnectionObject(String connectionName, ObjectStoreReference osRef)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, IOException {
        // Repeat calls on an already loaded instance do no lookup and no decryption.
        if (initialized) {
            return;
        }
        // The cache key combines the connection name and the object store reference, so the same
        // name in two object stores maps to separate entries.
        BoxObjectCache.LookupKey key = new BoxObjectCache.LookupKey(connectionName, osRef);
        CustomObject boxConnData = null;
        try {
            boxConnData = (CustomObject) BoxObjectCache.getObjectCache().get(key);
        } catch (CacheException cme) {
            // A cache failure is treated as a missing connection; a failure of the lookup
            // itself is logged with its original cause
            if (cme.getCause() != null) {
                CaseMgmtLogger.error(logger, cme.getLocalizedMessage(), cme);
            }
            boxConnData = null;
        }

        if (boxConnData != null) {
            initBoxConnectionObject(boxConnData, osRef);
        } else {
            // The object store is fetched here only to put its name into the not-found message.
            ObjectStore objectStore = osRef.fetchCEObject();
            String objectStoreName = objectStore.get_Name();
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0798E.BOX_CONNECTION_NOT_FOUND_LABEL", connectionName,
                            objectStoreName);
        }
    }

    /**
     * Copies and decrypts every stored property into the fields. Any decryption or key-spec
     * failure propagates, and initialized then stays false.
     */
    private void initBoxConnectionObject(CustomObject boxCustomObject, ObjectStoreReference osRef)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        // Key derivation for stored values also takes the object store's symbolic name as an
        // input, so the same symbolic name is passed here as was used at save time.
        ObjectStore objectStore = osRef.fetchCEObject();
        String cmtosSymbolicName = objectStore.get_SymbolicName();
        connectionName = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxConnectionName");
        clientId = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxClientId");
        APIKey = clientId; // set the client id into the API key
        String clientSecretE = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxClientSecret");
        byte[] credentialsE = boxCustomObject.getProperties()
                .getBinaryValue("CmAcmBoxCredentials");
        String publicKeyIdE = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxPublicKeyId");
        String enterpriseIdE = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxEnterpriseId");
        String dateTime = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxDateTime");
        byte[] key = boxCustomObject.getProperties()
                .getBinaryValue("CmAcmBoxX");

        // Each encrypted value is decrypted with the same stored date-time string and key bytes it
        // was written with. A mismatch normally surfaces as BadPaddingException.
        clientSecret = decryptString(cmtosSymbolicName, dateTime, key, clientSecretE);
        byte[] privateKeyBytes = decryptByte(cmtosSymbolicName, dateTime, key, credentialsE);
        // The decrypted credential bytes are the PKCS#8 encoding that was written from the private
        // key's getEncoded output, so an RSA KeyFactory with a PKCS8EncodedKeySpec turns them back
        // into a PrivateKey.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        privateKey = keyFactory.generatePrivate(privateKeySpec);
        keyID = decryptString(cmtosSymbolicName, dateTime, key, publicKeyIdE);
        enterpriseID = decryptString(cmtosSymbolicName, dateTime, key, enterpriseIdE);
        String boxRepoIdsStr = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxRepositoryId");
        // An absent or malformed pair leaves the two repository-id fields as they were, which is
        // null on a fresh instance.
        parseBoxRepositoryProperty(boxRepoIdsStr);
        icmBoxRootFolderId = boxCustomObject.getProperties()
                .getStringValue("CmAcmBoxFolderId");
        // Set last, so a failure on any earlier step leaves the instance marked as not loaded.
        initialized = true;
    }

    /**
     * Splits the stored value back into the standard and server authentication ids, the reverse of
     * formatBoxRepositoryIDs.
     */
    private void parseBoxRepositoryProperty(String boxRepoIdsPropValue) {
        if (boxRepoIdsPropValue == null || boxRepoIdsPropValue.length() <= 0)
            return;
        // For example, "a|b" and "a||b" both give [a, b]. String.split drops trailing empty
        // strings, so "a|" gives only [a]. A leading pipe keeps an empty first element, so "|b"
        // gives ["", b].
        String[] boxRepoIds = boxRepoIdsPropValue.split(BOX_REPO_ID_DELIMITER_EXPR);
        // Anything other than exactly two parts, such as "a|b|c" or "a|", is logged and ignored
        // rather than thrown.
        if (boxRepoIds.length != 2) {
            CaseMgmtLogger.error(logger,
                    "Invalid string format found in Box repo ids property: " + boxRepoIdsPropValue);
            return;
        }
        standardAuthenticationBoxRepoId = boxRepoIds[0];
        serverAuthenticationBoxRepoId = boxRepoIds[1];
    }

    /**
     * Returns the instant in UTC as year-month-dayThour:minute:second.millisZ. The year uses %4d,
     * which pads with spaces rather than zeros for years under 1000.
     */
    public static String formatUserDateTime(Calendar calNow) {
        // Works on a clone so that changing the time zone does not alter the caller's Calendar.
        calNow = (Calendar) calNow.clone();
        calNow.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, so one is added; Calendar.MARCH, which is 2, is printed
        // as 03.
        return String.format("%4d-%02d-%02dT%02d:%02d:%02d.%03dZ", calNow.get(Calendar.YEAR),
                calNow.get(Calendar.MONTH) + 1, calNow.get(Calendar.DAY_OF_MONTH),
                calNow.get(Calendar.HOUR_OF_DAY), calNow.get(Calendar.MINUTE),
                calNow.get(Calendar.SECOND), calNow.get(Calendar.MILLISECOND));
    }

    /**
     * Builds the 16 bytes stored as CmAcmBoxX: a freshly generated random AES key, XORed with the
     * first 16 bytes of SHA-256 over symbolic name plus date-time, then XORed with the first 16
     * bytes of SHA-256 over the date-time alone. Each call returns different bytes.
     */
    private static byte[] genKey(String symbolicName, String dateTime)
            throws NoSuchAlgorithmException {
        String methodName = "genKey";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        // concatenate symbolicName to dateTime
        String sconcat = symbolicName + dateTime;
        int i = 0;
        // Only the low 8 bits of each character are hashed, so characters above U+00FF in the
        // symbolic name lose their high byte.
        int byteLen = sconcat.length();
        byte[] bytes = new byte[byteLen];
        for (i = 0; i < byteLen; i++)
            bytes[i] = (byte) (sconcat.charAt(i) & 0xFF);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        // compute digest
        digest.update(bytes, 0, byteLen);
        byte[] firstDigest;
        firstDigest = digest.digest();

        byte[] key;
        // A random 128-bit AES key supplies the unpredictable part. Its raw encoding is the 16
        // bytes used here, not the key object itself.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        // Generate keys
        SecretKey secretKey = keyGenerator.generateKey();
        byte[] randomKey = secretKey.getEncoded();
        key = new byte[KEY_BYTES];
        for (i = 0; i < KEY_BYTES; i++)
            key[i] = (byte) (((int) randomKey[i] ^ (int) firstDigest[i]) & 0xFF);
        // The array sized for symbolic name plus date-time is reused. Only its first
        // dateTime.length bytes are refilled and hashed, so leftover bytes past that point do not
        // enter the second digest.
        byteLen = dateTime.length();
        for (i = 0; i < byteLen; i++)
            bytes[i] = (byte) (dateTime.charAt(i) & 0xFF);

        // compute digest
        digest = MessageDigest.getInstance("SHA-256");
        digest.update(bytes, 0, byteLen);
        byte[] secondDigest;
        secondDigest = digest.digest();
        // encryptByte and decryptByte XOR the same date-time digest back in. The AES key actually
        // used is therefore the random key XORed with the first digest.
        for (i = 0; i < KEY_BYTES; i++)
            key[i] ^= secondDigest[i];
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return key;
    }

    /**
     * Encrypts a string and returns uppercase hex. Each character becomes two bytes, high byte
     * first, so "A" (U+0041) becomes 00 41. A null value throws at value.length().
     */
    private static String encryptString(String symbolicName, String dateTime, byte[] obscKey,
            String value) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String methodName = "encryptString";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        int i = 0;
        int valueLen = value.length();
        // String length x 2 is byte length.
        int paddedLen = valueLen + valueLen;
        byte[] valueBytes = new byte[paddedLen];
        // Convert value string to bytes
        for (i = 0; i < valueLen; i++) {
            // Byte offset for character i; two bytes per character, so the byte array is exactly
            // twice the string length.
            int j = i * 2;
            int t = value.charAt(i);
            byte hi = (byte) (t >> 8 & 0xFF); // high byte
            byte lo = (byte) (t & 0xFF); // low byte
            valueBytes[j] = (byte) (hi & 0xFF);
            valueBytes[j + 1] = (byte) (lo & 0xFF);
        }
        // The payload grows by the 4-byte random prefix and PKCS5 padding. Ten characters give 20
        // bytes, 24 with the prefix, 32 after padding, and 64 hex characters.
        byte[] encrypted = encryptByte(symbolicName, dateTime, obscKey, valueBytes);
        // Convert bytes to string
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < encrypted.length; i++) {
            int t = encrypted[i] & 0xFF;
            // Each byte becomes two hex digits, high nibble first, using 0–9 and uppercase A–F.
            // The byte 0x3F, for example, becomes "3F".
            char ch = (char) ((t >> 4) < 10 ? (t >> 4) + 0x30 : (t >> 4) - 10 + 0x41);
            sb.append(ch);
            ch = (char) ((t & 0xF) < 10 ? (t & 0xF) + 0x30 : (t & 0xF) - 10 + 0x41);
            sb.append(ch);
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return new String(sb);
    }

    /**
     * Encrypts raw bytes under the AES key formed from the date-time digest and obscKey. Four
     * random bytes are put in front of the payload, so the same input gives a different ciphertext
     * on each call.
     */
    private static byte[] encryptByte(String symbolicName, String dateTime, byte[] obscKey,
            byte[] value) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String methodName = "encryptByte";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        int i;
        byte[] key = new byte[KEY_BYTES];
        int n = dateTime.length();
        byte[] bytes = new byte[n];
        for (i = 0; i < n; i++)
            bytes[i] = (byte) (dateTime.charAt(i) & 0xFF);
        int byteLen = bytes.length;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(bytes, 0, byteLen);
        byte[] dateDigest;
        dateDigest = digest.digest();
        // obscKey must be at least KEY_BYTES long, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (i = 0; i < KEY_BYTES; i++)
            key[i] = (byte) (((int) dateDigest[i] ^ (int) obscKey[i]) & 0xFF);
        int valueLen = value.length;
        // Four extra bytes hold the random prefix that decryptByte strips off again.
        int paddedLen = valueLen + 4;
        byte[] paddedBytes = new byte[paddedLen];

        SecureRandom random;
        try {
            // Asks for a SHA-256-based DRBG by name and falls back to the platform's default
            // SecureRandom when no provider supplies that algorithm.
            random = SecureRandom.getInstance("SHA2DRBG");
        } catch (NoSuchAlgorithmException ex) {
            random = new SecureRandom();
        }
        byte[] randomPrefix = new byte[4];

        // pack random prefix in front
        random.nextBytes(randomPrefix);
        int j;
        for (j = 0; j < 4; j++)
            paddedBytes[j] = randomPrefix[j];
        // pack payload
        for (i = 0; i < valueLen; i++) {
            paddedBytes[j] = value[i];
            j++;
        }
        // Generate encrypted bytes
        SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
        // Output length is the next multiple of 16 above the padded length; a 24-byte input gives
        // 32 bytes and a 32-byte input gives 48.
        byte[] encrypted = cipher.doFinal(paddedBytes);
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return encrypted;
    }

    /**
     * Reverses encryptString by decoding hex to bytes, decrypting, and pairing bytes back into
     * characters high byte first. A null value throws at value.length().
     */
    private static String decryptString(String symbolicName, String dateTime, byte[] obscKey,
            String value) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String methodName = "decryptString";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        int i = 0;
        int valueLen = value.length();
        // Convert bytes from string
        int cipherLen = valueLen / 2;
        byte[] cipherBytes = new byte[cipherLen];
        int j = 0;
        for (i = 0; i < valueLen; i += 2) {
            int t = value.charAt(i);
            // A-F and 0-9
            int hi = t & 0xFF;
            // Only digits and uppercase A–F decode correctly; for example 'F' (0x46) gives 0x46 +
            // 10 - 0x41 = 15.
            hi = (byte) ((hi <= 0x39 ? hi - 0x30 : hi + 10 - 0x41) & 0xFF);
            t = value.charAt(i + 1);
            // A-F and 0-9
            int lo = t & 0xFF;
            lo = (byte) ((lo <= 0x39 ? lo - 0x30 : lo + 10 - 0x41) & 0xFF);
            cipherBytes[j++] = (byte) (((hi << 4) | lo) & 0xFF);
        }
        byte[] decrypted = decryptByte(symbolicName, dateTime, obscKey, cipherBytes);
        int decryptedLen = decrypted.length;
        // Convert bytes to string
        StringBuffer sb = new StringBuffer();
        // Reads two bytes per character, which holds for anything encryptString produced because
        // its payload length is always even.
        for (i = 0; i < decryptedLen; i += 2) {
            int t1 = decrypted[i];
            int t2 = decrypted[i + 1];
            sb.append((char) (((t1 & 0xFF) << 8) | (t2 & 0xFF)));
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return new String(sb);
    }

    /**
     * Rebuilds the same AES key as encryptByte from the date-time digest and obscKey, decrypts,
     * and returns the bytes after the 4-byte random prefix.
     */
    private static byte[] decryptByte(String symbolicName, String dateTime, byte[] obscKey,
            byte[] cipherBytes) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String methodName = "decryptByte";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        int i;
        byte[] key = new byte[KEY_BYTES];
        int n = dateTime.length();
        byte[] bytes = new byte[n];
        for (i = 0; i < n; i++)
            bytes[i] = (byte) (dateTime.charAt(i) & 0xFF);
        int byteLen = bytes.length;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(bytes, 0, byteLen);
        byte[] dateDigest;
        dateDigest = digest.digest();
        for (i = 0; i < KEY_BYTES; i++)
            key[i] = (byte) (((int) dateDigest[i] ^ (int) obscKey[i]) & 0xFF);
        // get encrypted key, string and decrypt it
        SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, skeyspec);
        byte[] decrypted = cipher.doFinal(cipherBytes);
        // Drops the four random prefix bytes; the rest is the original payload.
        byte[] decryptedPayload = Arrays.copyOfRange(decrypted, 4, decrypted.length);
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return decryptedPayload;
    }

    /**
     * Finds the stored connection object and loads its ten connection properties; returns null
     * when none is found. A null connection name throws at equals.
     */
    public static CustomObject getBoxCustomObject(String connectionName,
            ObjectStoreReference osRef) {
        String methodName = "getBoxCustomObject";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        // The class definition is fetched on every call, but it is only read for the default
        // connection name.
        ClassDefinition caseBoxClassCO = (ClassDefinition) osRef.fetchCEObject()
                .fetchObject(ClassDefinition.class.getSimpleName(),
                        "CmAcmCaseBoxCollaborationFolder", null);
        CustomObject customObject = null;
        try {
            // If the connection is for the default connection
            if (connectionName.equals("IBM Case Manager")) {
                // For the default connection, the object is taken from the default value of the
                // CmAcmIntegrationData property definition, which createCustomObject sets.
                PropertyDefinitionList pdl = caseBoxClassCO.get_PropertyDefinitions();
                Iterator<PropertyDefinition> iter = pdl.iterator();
                while (iter.hasNext() && customObject == null) {
                    PropertyDefinition pd = iter.next();
                    // get the symbolic name
                    String symName = pd.get_SymbolicName();
                    // if symbolic name is for iCMBox
                    if (symName.equals("CmAcmIntegrationData")) {
                        // Any failure reading that default is traced and treated as absent, so the
                        // lookup falls through to the query.
                        try {
                            customObject = (CustomObject) pd.getProperties()
                                    .get("PropertyDefaultObject")
                                    .getEngineObjectValue();
                        } catch (Exception e) {
                            customObject = null;
                            CaseMgmtLogger.trace(logger,
                                    "Box Integration Data custom object not yet created");
                        }
                    }
                }
            }
            // Used for every non-default name, and for the default name when no class default was
            // found.
            if (customObject == null) {
                // Query the box integration data objects by connection name
                SearchScope scope = new SearchScope(osRef.getFetchlessCEObject());
                SearchSQL sql = new SearchSQL();
                String columns = "CmAcmBoxConnectionName,CmAcmBoxClientId,CmAcmBoxClientSecret,"
                        + "CmAcmBoxCredentials,CmAcmBoxPublicKeyId,CmAcmBoxEnterpriseId,"
                        + "CmAcmBoxDateTime,CmAcmBoxX,CmAcmBoxFolderId,CmAcmBoxRepositoryId";
                // Single quotes are doubled, so a name such as O'Neil becomes O''Neil inside the
                // quoted literal.
                String whereClause = "([CmAcmBoxConnectionName] = '"
                        + connectionName.replace("'", "''") + "') ";
                // Set the information for the query
                sql.setSelectList(columns);
                sql.setFromClauseInitialValue("CmAcmBoxIntegrationData", null, false);
                sql.setWhereClause(whereClause);
                IndependentObjectSet objectSet = null;
                // execute query
                objectSet = scope.fetchObjects(sql, null, null, Boolean.TRUE);
                // Only the first match is used; if several objects share the name, the rest are
                // ignored.
                if (objectSet != null) {
                    Iterator<CustomObject> it = objectSet.iterator();
                    while (it.hasNext() && customObject == null) {
                        customObject = it.next();
                    }
                }
            }
        } catch (EngineRuntimeException ex) {
            CaseMgmtLogger.error(logger, ex.getLocalizedMessage(), ex);
            throw ex;
        }
        // A single refresh loads the ten properties that the loaders and savers read.
        if (customObject != null)
            customObject.refresh(
                    new String[] {"CmAcmBoxConnectionName",
                            "CmAcmBoxClientId",
                            "CmAcmBoxClientSecret",
                            "CmAcmBoxCredentials",
                            "CmAcmBoxPublicKeyId",
                            "CmAcmBoxEnterpriseId",
                            "CmAcmBoxDateTime",
                            "CmAcmBoxX",
                            "CmAcmBoxFolderId",
                            "CmAcmBoxRepositoryId"});
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return customObject;
    }

    /**
     * This method retrieves the Box custom objects from the passed in object store
     * reference parameter.
     * 
     * @param targetOSRef The target object store reference.
     * @return A List of BoxConnectionInfo objects.
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static List<BoxConnectionInfo> retrieveBoxConnectionInfoList(
            ObjectStoreReference targetOSRef) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            InvalidKeySpecException {
        String methodName = "queryBoxCustomObjects";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        // Every stored connection object in the store is returned, regardless of name; an empty
        // result gives an empty list.
        List<BoxConnectionInfo> boxConnList = new ArrayList<BoxConnectionInfo>();
        SearchScope scope = new SearchScope(targetOSRef.getFetchlessCEObject());
        // Set up query for retrieving the Box Custom Objects
        SearchSQL sql = new SearchSQL();
        String columns = "CmAcmBoxConnectionName,CmAcmBoxClientId,CmAcmBoxClientSecret,"
                + "CmAcmBoxCredentials,CmAcmBoxPublicKeyId,CmAcmBoxEnterpriseId,"
                + "CmAcmBoxDateTime,CmAcmBoxX,CmAcmBoxFolderId,CmAcmBoxRepositoryId";
        // Specify the attributes for a search from the Box Custom Object class
        sql.setSelectList(columns);
        // Get a list of CustomObject results
        sql.setFromClauseInitialValue("CmAcmBoxIntegrationData", null, false);
        IndependentObjectSet objectSet = null;
        // Execute the query
        objectSet = scope.fetchObjects(sql, null, null, Boolean.TRUE);
        // If the result list returned non_null results
        if (objectSet != null) {
            Iterator<CustomObject> it = objectSet.iterator();
            while (it.hasNext()) {
                CustomObject boxCustomObject = it.next();
                BoxConnectionInfo bcInfo = new BoxConnectionInfo();
                // A decryption failure on any one object propagates and aborts the whole list.
                bcInfo.initBoxConnectionObject(boxCustomObject, targetOSRef);
                boxConnList.add(bcInfo);
            }
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
        return boxConnList;
    }

    /**
     * Creates, encrypts, saves and files a new connection object, and for the default connection
     * name also registers it as the class property default.
     */
    private static void createCustomObject(String connectionName, ObjectStoreReference osRef,
            String boxClientId, String boxClientSecret, PrivateKey boxCredentials,
            String boxPublicKeyId, String boxEnterpriseId, String standardBoxRepoId,
            String serverBoxRepoId, String boxRootFolderId, String dateTime)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        String methodName = "createCustomObject";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);
        ObjectStore objectStore = osRef.fetchCEObject();
        String cmtosSymbolicName = objectStore.get_SymbolicName();
        ClassDefinition classCO = Factory.ClassDefinition.fetchInstance(objectStore,
                "CmAcmBoxIntegrationData", null);
        // The fixed folder path must already exist; fetchInstance fails otherwise, before anything
        // is created.
        Folder folder = Factory.Folder.fetchInstance(objectStore,
                "/IBM Case Manager", null);

        CustomObject custObj;
        custObj = Factory.CustomObject.createInstance(objectStore, classCO.get_Id().toString());
        byte[] key = null;
        try {
            // Fresh key bytes are made for this object and stored in CmAcmBoxX below, since
            // decryption cannot work without them.
            key = genKey(cmtosSymbolicName, dateTime);
        } catch (Exception e) {
            CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
            key = new byte[KEY_BYTES];
            for (int i = 0; i < KEY_BYTES; i++)
                key[i] = 0;
        }

        // Set the properties on the Custom Object
        custObj.getProperties().putValue("CmAcmBoxConnectionName",
                connectionName);
        custObj.getProperties().putValue("CmAcmBoxClientId", boxClientId);
        // A null secret, key id or enterprise id throws inside encryptString; the connection name
        // and client id are stored unencrypted.
        String clientSecretE = encryptString(cmtosSymbolicName, dateTime, key, boxClientSecret);
        custObj.getProperties()
                .putValue("CmAcmBoxClientSecret",
                        clientSecretE);
        // The private key's encoding is encrypted as raw bytes and stored as a binary property, so
        // no hex step is needed here.
        byte[] credentialsE =
                encryptByte(cmtosSymbolicName, dateTime, key, boxCredentials.getEncoded());
        custObj.getProperties().putValue("CmAcmBoxCredentials",
                credentialsE);
        String publicKeyE = encryptString(cmtosSymbolicName, dateTime, key, boxPublicKeyId);
        custObj.getProperties()
                .putValue("CmAcmBoxPublicKeyId", publicKeyE);
        String enterpriseIdE = encryptString(cmtosSymbolicName, dateTime, key, boxEnterpriseId);
        custObj.getProperties()
                .putValue("CmAcmBoxEnterpriseId",
                        enterpriseIdE);
        custObj.getProperties()
                .putValue("CmAcmBoxDateTime", dateTime);
        // Stored with the date-time string; the two together give decryptByte its AES key.
        custObj.getProperties().putValue("CmAcmBoxX", key);
        if (boxRootFolderId != null)
            custObj.getProperties()
                    .putValue("CmAcmBoxFolderId",
                            boxRootFolderId);
        // The pair is written only when both ids are present, as a single pipe-joined string.
        if (standardBoxRepoId != null && serverBoxRepoId != null) {
            // add box repository ids as pair in the custom object
            String boxRepoIdsPair = formatBoxRepositoryIDs(standardBoxRepoId, serverBoxRepoId);
            custObj.getProperties().putValue(
                    "CmAcmBoxRepositoryId", boxRepoIdsPair);
        }
        // Save the Custom Object to the P8 server
        custObj.save(RefreshMode.REFRESH);
        // This containment name is also what updateCustomObject matches on to decide whether the
        // object is already filed.
        String containmentName = "Box Connection " + connectionName;
        // The object is saved before filing so the containment relationship refers to a persisted
        // object. NOT_AUTO_UNIQUE keeps the containment name as given instead of altering it to
        // make it unique.
        ReferentialContainmentRelationship rcr = folder.file(custObj, AutoUniqueName.NOT_AUTO_UNIQUE,
                containmentName, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);

        // Save the new relationship
        rcr.save(RefreshMode.REFRESH);
        // Setting the class property default lets getBoxCustomObject find the default connection
        // without a query.
        if (connectionName.equals("IBM Case Manager")) {
            ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(objectStore,
                    "CmAcmCaseBoxCollaborationFolder", null);
            // Now update class def for CmAcmCaseBoxCollaborationFolder
            PropertyDefinitionList pdl = classDef.get_PropertyDefinitions();
            Iterator<PropertyDefinition> iter = pdl.iterator();
            boolean integrationDataSet = false;
            while (iter.hasNext() && !integrationDataSet) {
                PropertyDefinition pd = iter.next();
                // get the symbolic name
                String symName = pd.get_SymbolicName();
                // if symbolic name is for iCMBox
                if (symName.equals("CmAcmIntegrationData")) {
                    // Only the first property definition with that symbolic name is changed; the
                    // class definition is saved once after the loop.
                    pd.getProperties().get("PropertyDefaultObject")
                            .setObjectValue(custObj);
                    integrationDataSet = true;
                }
            }
            // save the class def
            classDef.save(RefreshMode.REFRESH);
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
    }

    /**
     * Re-encrypts all secret values under a new date-time and new key bytes. Both are replaced
     * together, because values encrypted under the old key cannot be read with the new one. The
     * connection name is not rewritten.
     */
    private static void updateCustomObject(CustomObject custObj, String connectionName,
            ObjectStoreReference osRef, String boxClientId, String boxClientSecret,
            PrivateKey boxCredentials, String boxPublicKeyId, String boxEnterpriseId,
            String standardBoxRepoId, String serverBoxRepoId, String boxRootFolderId,
            String dateTime) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        String methodName = "updateCustomObject";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), methodName);

        ObjectStore objectStore = osRef.fetchCEObject();
        String cmtosSymbolicName = objectStore.get_SymbolicName();
        byte[] key = null;
        try {
            key = genKey(cmtosSymbolicName, dateTime);
        } catch (Exception e) {
            CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
            key = new byte[KEY_BYTES];
            for (int i = 0; i < KEY_BYTES; i++)
                key[i] = 0;
        }
        // Set the properties on the Custom Object
        custObj.getProperties().putValue("CmAcmBoxClientId", boxClientId);
        // All four encrypted values must be rewritten here, since the stored key bytes and
        // date-time change below.
        String clientSecretE = encryptString(cmtosSymbolicName, dateTime, key, boxClientSecret);
        custObj.getProperties()
                .putValue("CmAcmBoxClientSecret",
                        clientSecretE);
        byte[] credentialsE =
                encryptByte(cmtosSymbolicName, dateTime, key, boxCredentials.getEncoded());
        custObj.getProperties().putValue("CmAcmBoxCredentials",
                credentialsE);
        String publicKeyE = encryptString(cmtosSymbolicName, dateTime, key, boxPublicKeyId);
        custObj.getProperties()
                .putValue("CmAcmBoxPublicKeyId", publicKeyE);
        String enterpriseIdE = encryptString(cmtosSymbolicName, dateTime, key, boxEnterpriseId);
        custObj.getProperties()
                .putValue("CmAcmBoxEnterpriseId",
                        enterpriseIdE);
        custObj.getProperties()
                .putValue("CmAcmBoxDateTime", dateTime);
        custObj.getProperties().putValue("CmAcmBoxX", key);
        // Null root folder or repository ids leave the previously stored values in place rather
        // than clearing them.
        if (boxRootFolderId != null)
            custObj.getProperties()
                    .putValue("CmAcmBoxFolderId",
                            boxRootFolderId);
        if (standardBoxRepoId != null && serverBoxRepoId != null) {
            // add box repository ids as pair in the custom object
            String boxRepoIdsPair = formatBoxRepositoryIDs(standardBoxRepoId, serverBoxRepoId);
            custObj.getProperties().putValue(
                    "CmAcmBoxRepositoryId", boxRepoIdsPair);
        }
        // Save the Custom Object to the P8 server
        custObj.save(RefreshMode.REFRESH);

        // File the object in the folder if it is not filed yet
        Folder folder = Factory.Folder.fetchInstance(objectStore,
                "/IBM Case Manager", null);
        // Loads the folder's containees so the loop below can check for an existing containment
        // with this name.
        folder.fetchProperty("Containees", null);
        ReferentialContainmentRelationshipSet containeeSet = folder.get_Containees();
        Iterator containeeIt = containeeSet.iterator();
        boolean objectFiled = false;
        String containmentName = "Box Connection " + connectionName;
        while (containeeIt.hasNext() && !objectFiled) {
            ReferentialContainmentRelationship rcr =
                    (ReferentialContainmentRelationship) containeeIt.next();
            // A match is by containment name only, so any object filed under "Box Connection "
            // plus this name counts as filed.
            objectFiled = objectFiled || rcr.get_ContainmentName().equals(containmentName);
        }
        // Files the object only if no containment with that name exists, so repeated saves do not
        // add duplicate filings.
        if (!objectFiled) {
            ReferentialContainmentRelationship rcr =
                    folder.file(custObj, AutoUniqueName.NOT_AUTO_UNIQUE, containmentName,
                            DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
            rcr.save(RefreshMode.REFRESH);
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), methodName);
    }

    /**
     * Ids containing a pipe would not survive parseBoxRepositoryProperty, which splits on runs of
     * pipes.
     */
    private static String formatBoxRepositoryIDs(String boxRepoId1, String boxRepoId2) {
        return boxRepoId1 + BOX_REPO_ID_DELIMITER + boxRepoId2;
    }
}
