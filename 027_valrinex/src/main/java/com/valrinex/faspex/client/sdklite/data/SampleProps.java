/*
 * Reads the sample's settings from the sample.properties file found by Util.getPropertiesPath and
 * copies each key into a public field. The constructor is private, so outside code gets an
 * instance only through load(), which builds the object and then fills in defaults for the
 * download and private key paths. Required keys that are missing or empty throw, and load turns
 * any failure into a console message and System.exit(1). Optional keys are left null, or false for
 * flags, so that load can tell which ones need defaults.
 */
package com.valrinex.faspex.client.sdklite.data;

import com.valrinex.faspex.client.sdklite.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Loads Faspex credentials and other metadata from the properties file
 */
public class SampleProps extends Properties {

    public String faspexServer;
    public String faspexUserName;
    public String password;

    /**
     * The transfer password for Ascp4 transfers
     */
    public String ascp4TransferUserPassword;

    /** Path to the Ascp3, or null if not set */
    public String ascpPath;

    /** Path to the Ascp4, or null if not set */
    public String ascp4Path;
    public String privateKeyPath;

    public boolean certValidationOff;
    public boolean debugOn;

    /**
     * Default title for packages
     */
    public String packageTitle;
    public String packageNote;

    /**
     * List of users or email addresses to send to
     */
    public List<String> recipients;
    public List<String> uploadNotifyRecipients;
    public List<String> downloadNotifyRecipients;
    public String earPassphrase;
    public String targetDownloadPath;

    /**
     * Default storage location for remote paths
     */
    public String remoteStorageId;

    /**
     * Default package path on the remote storage location
     */
    public String remotePackagePath;

    /**
     * Loads properties and fills in default download and private key paths
     */
    public static SampleProps load() {
        // Any failure in here, such as an unreadable file, a missing required key or a malformed
        // boolean, ends the process.
        try {
            SampleProps props = new SampleProps();
            // A default applies only when the optional key was absent or empty, because getString
            // returns null then; the result is the user's home directory plus
            // "/FaspexSampleDownload".
            if (props.targetDownloadPath == null) {
                props.targetDownloadPath = System.getProperty("user.home") + "/FaspexSampleDownload";
            }
            if (props.privateKeyPath == null) {
                // The fallback comes from Util.getPrivateKeyPath, which chooses between the
                // source-tree and packaged key locations.
                props.privateKeyPath = Util.getPrivateKeyPath(); // Default to demo key
            }
            return props;

        } catch (Exception e) {
            System.out.println("Unable to load properties: " + e.toString());

            // Fatal error, so exit here
            System.out.println("Exiting operation");
            System.exit(1);
            // System.exit does not return normally, but the compiler still needs a return
            // statement here.
            return null;
        }
    }

    private void loadPropertiesFromFile() throws Exception {

        String propsPath = Util.getPropertiesPath();

        // Try-with-resources closes the file even when parsing throws.
        try (InputStream propertiesFile = new FileInputStream(propsPath)) {
            // This is the inherited Properties.load(InputStream), not the static load(); it fills
            // the table that getString and getBoolean read.
            load(propertiesFile);
        }

        // Required keys are checked in this order, and loading stops at the first one that is
        // missing.
        faspexServer = getString("faspexServer", true);
        faspexUserName = getString("faspexUserName", true);

        password = getString("password", true);
        ascp4TransferUserPassword = getString("ascp4TransferUserPassword", false); // Optional

        packageTitle = getString("title", true);
        packageNote = getString("note", true);

        // recipients is required, so list is non-null here; "u1 , u2" splits on commas with
        // surrounding spaces into ["u1", "u2"], and "u1,,u2" produces an empty middle element.
        String list = getString("recipients", true);
        // The value lists the recipients separated by commas; each becomes one list element.
        recipients = new ArrayList<>(Arrays.asList(list.trim().split("\\s*,\\s*")));

        // Absent or blank notify lists leave the field null rather than an empty list.
        list = getString("uploadNotifyRecipients", false);
        if (list != null && list.trim().length() > 0) {
            uploadNotifyRecipients = new ArrayList<>(Arrays.asList(list.trim().split("\\s*,\\s*")));
        }

        list = getString("downloadNotifyRecipients", false);
        if (list != null && list.trim().length() > 0) {
            downloadNotifyRecipients = new ArrayList<>(Arrays.asList(list.trim().split("\\s*,\\s*")));
        }

        earPassphrase = getString("earPassphrase", false);

        ascpPath = getString("ascpPath", false);
        ascp4Path = getString("ascp4Path", false);
        // certValidationOff is required, so a missing key aborts loading even though it is only a
        // flag.
        certValidationOff = getBoolean("certValidationOff", true);
        // debugOn is optional and is false when absent.
        debugOn = getBoolean("debugOn", false);

        // These stay null when absent, so that load() can substitute defaults afterwards.
        privateKeyPath = getString("privateKeyPath", false);
        targetDownloadPath = getString("targetDownloadPath", false);

        remoteStorageId = getString("remoteStorageId", false);
        remotePackagePath = getString("remotePackagePath", false);
    }

    private SampleProps () throws Exception {
        loadPropertiesFromFile();
    }

    /**
     * Null and empty are treated alike, but a value of only spaces is not empty and is returned as
     * it is.
     */
    private String getString(String key, boolean required) throws Exception {

        String value = getProperty(key);

        if (value == null || value.length() == 0) {
            if (required) {
                throw new Exception("Missing property: " + key + ". Check the sample.properties file.");
            }
            return null;

        }

        return value;
    }

    /**
     * Only "true" or "false" in any letter case is accepted, so "TRUE" gives true and "yes"
     * throws.
     */
    private boolean getBoolean(String key, boolean required) throws Exception {

        String value = getProperty(key);

        if (value == null || value.length() == 0) {
            if (required) {
                throw new Exception("Missing property: " + key + ". Check the sample.properties file.");
            }
            return false;
        }

        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return new Boolean(value).booleanValue();
        }

        throw new Exception("Property " + key + " must be true or false");
    }

    /**
     * An absent optional key yields 0, so 0 cannot be told apart from a missing value.
     */
    private int getInt(String key, boolean required) throws Exception {

        String value = getProperty(key);

        if (value == null || value.length() == 0) {
            if (required) {
                throw new Exception("Missing property: " + key + ". Check the sample.properties file.");
            }
            return 0;
        }

        int intValue = 0;
        try {
            // The Integer constructor rejects non-digit text, including a leading space, so " 12"
            // or "12a" throws NumberFormatException.
            intValue = new Integer(value).intValue();

        } catch (Exception e) {
            // Only parse errors are reworded; any other exception is rethrown unchanged.
            if (e instanceof NumberFormatException) {
                throw new Exception("Property " + key + " must be an integer");
            }
            throw e;
        }

        return intValue;
    }
}
