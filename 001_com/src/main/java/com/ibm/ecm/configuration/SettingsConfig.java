/*
 * SettingsConfig keeps the application-wide settings as one ConfigurationObject whose inherited
 * properties map is read from and written to an Apache Commons Configuration. Values are held as
 * strings and the getters convert them: ints through getIntPropertyValue, booleans through
 * getBooleanPropertyValue, and delimited lists through stringToArray. The setters convert back
 * with Integer.toString, Boolean.toString and arrayToString. load installs defaultsMap before the
 * inherited load and then adds "boxnote" to stored file types. getMacrosMap turns the stored id
 * lists into per-application FileTypeConfig or UserActionMacroConfig maps, falling back to
 * "navigator.default". save rewrites UNC directory paths before the inherited save.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.viewone.DaejaConfigFileUtil;
import com.ibm.json.java.JSONArray;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;

/**
 * The properties map, isNew, getMap and the conversion helpers called without a qualifier
 * throughout come from ConfigurationObject, so every getter and setter here reads or changes that
 * one shared map.
 */
public class SettingsConfig extends ConfigurationObject implements Serializable
{
    private static final long serialVersionUID = -2151561769492908741L;

    // Keys for properties
    private static final String LOGGING_LEVEL = "logging.level";
    private static final String LOGGING_CLASS_INCLUDES = "logging.class.includes";
    private static final String LOGGING_CLASS_EXCLUDES = "logging.class.excludes";
    private static final String LOGGING_DEBUG_USERS = "logging.debug.users";
    private static final String LOGGING_DEBUG_HOSTS = "logging.debug.hosts";
    private static final String OFFICE_LOGGING_LEVEL = "office.logging.level";
    private static final String OFFICE_LOGGING_CLASS_INCLUDES = "office.logging.class.includes";
    private static final String OFFICE_LOGGING_CLASS_EXCLUDES = "office.logging.class.excludes";
    private static final String OFFICE_LOGGING_DEBUG_USERS = "office.logging.debug.users";
    private static final String OFFICE_LOGGING_DEBUG_HOSTS = "office.logging.debug.hosts";
    private static final String OFFICE_LOGGING_FILE_SIZE = "office.logging.file.size";
    private static final String OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS = "office.logging.show.stacktrace.on.dialogs";
    /**
     * Each string constant is the name the value is stored under, so changing a value makes
     * settings saved under the old name invisible to these getters.
     */
    private static final String DISABLE_AUTOCOMPLETE = "disableAutocomplete";
    private static final String CULTURAL_COLLATION = "culturalCollation";
    private static final String ADMIN_USERS = "adminUsers";
    private static final String REDACTION_REASONS = "redactionReasons";
    private static final String ICON_STATUS = "iconStatus";

    // OD settings
    private static final String OD_LANGUAGE = "odLanguage";
    private static final String OD_TEMPDIR = "odTempdir";
    private static final String OD_TRACEDIR = "odTracedir";
    private static final String OD_TRACELEVEL = "odTracelevel";
    private static final String OD_MAX_TRACE_FILESIZE = "odMaxTraceFilesize";
    private static final String OD_AFP2PDF_INSTALLDIR = "odAfp2pdfInstalldir";
    private static final String OD_CUSTOM_PROPS = "odCustomProperties";
    // daeja viewone pro
    private static final String DAEJA_VIEWONEPRO_TRACE = "daejaViewONEProTrace";
    private static final String DAEJA_VIEWONEPRO_TRACE_NET = "daejaViewONEProTraceNet";
    private static final String DAEJA_VIEWONEPRO_TRACE_ANNOTATIONS = "daejaViewONEProTraceAnnotations";
    // daeja virtual
    private static final String DAEJA_VIRTUAL_TRACE = "daejaVirtualTrace";
    private static final String DAEJA_VIRTUAL_TRACE_NET = "daejaVirtualTraceNet";
    private static final String DAEJA_VIRTUAL_TRACE_ANNOTATIONS = "daejaVirtualTraceAnnotations";
    private static final String DAEJA_VIRTUAL_LOG_FILE = "daejaVirtualLogFile";
    // daeja streamer
    private static final String DAEJA_STREAMER_TRACE = "daejaStreamerTrace";
    private static final String DAEJA_STREAMER_TRACE_NET = "daejaStreamerTraceNet";
    private static final String DAEJA_STREAMER_LOG_FILE = "daejaStreamerLogFile";
    // daeja redaction
    private static final String DAEJA_REDACTION_TRACE = "daejaRedactionTrace";
    private static final String DAEJA_REDACTION_TRACE_NET = "daejaRedactionTraceNet";
    private static final String DAEJA_REDACTION_LOG_FILE = "daejaRedactionLogFile";

    // Task manager
    private static final String TASKMANGER_SERVICE_URL = "taskManagerServiceURL";
    private static final String TASKMANGER_LOG_DIRECTORY = "taskManagerLogDirectory";
    private static final String TASKMANGER_SERVICE_ENABLED = "taskManagerServiceEnabled";
    private static final String TASKMANGER_HEART_BEAT_MONITOR = "taskManagerHeartBeatMonitor";

    private static final String CMC_TTL = "CMCTTL";
    private static final String FILE_TYPES = "fileTypes";

    private static final String USER_ACTION_MACROS = "userActionMacros";
    private static final String HELP_URL = "helpUrl";

    private static final String TEMPFILE_CLEANUP_INTERVAL = "tempfileCleanupInterval";
    private static final String TEMPFILE_EXPIRATION_INTERVAL = "tempfileExpirationInterval";

    /**
     * The default for FILE_TYPES, kept as one comma-joined string. It already ends in boxnote, so
     * a new settings object needs none of the boxnote handling done in load.
     */
    public static final String MS_FILE_TYPES = "word,excel,powerpoint,outlook,pdf,boxnote";
    /**
     * Public so other code can name the key; setEncryptionKey stores the value as Base64 of the
     * key's UTF-8 bytes, not as plain text.
     */
    public static final String ENCRYPTION_KEY = "encryptionKey";
    /**
     * Membership in this set alone makes getDataType report Boolean.class for a key. A key added
     * here should also get a "false" default and a getter and setter that go through
     * getBooleanPropertyValue and Boolean.toString.
     */
    private static Set<String> booleanSettings = new HashSet<String>();
    static {
        // settings whose values are stored as boolean strings
        booleanSettings.add(DISABLE_AUTOCOMPLETE);
        booleanSettings.add(CULTURAL_COLLATION);
        booleanSettings.add(DAEJA_VIEWONEPRO_TRACE);
        booleanSettings.add(DAEJA_VIEWONEPRO_TRACE_NET);
        booleanSettings.add(DAEJA_VIEWONEPRO_TRACE_ANNOTATIONS);
        booleanSettings.add(DAEJA_VIRTUAL_TRACE);
        booleanSettings.add(DAEJA_VIRTUAL_TRACE_NET);
        booleanSettings.add(DAEJA_VIRTUAL_TRACE_ANNOTATIONS);
        booleanSettings.add(DAEJA_STREAMER_TRACE);
        booleanSettings.add(DAEJA_STREAMER_TRACE_NET);
        booleanSettings.add(DAEJA_REDACTION_TRACE);
        booleanSettings.add(DAEJA_REDACTION_TRACE_NET);
        booleanSettings.add(TASKMANGER_HEART_BEAT_MONITOR);
    }

    /**
     * Built once when the class is initialised and wrapped as unmodifiable, so it is shared by
     * every instance. Later puts for the same key replace earlier ones. Some keys are put twice
     * with the same value, so their final value does not change.
     */
    private static final Map<String, String> defaultsMap = Collections
            .unmodifiableMap(new HashMap<String, String>() {
                // Needed because the double-brace initialiser creates an anonymous subclass of
                // HashMap, which is Serializable.
                private static final long serialVersionUID = 224010218786562387L;

                {
                    put(CMC_TTL, "36000");

                    // daeja properties that use false strings instead of zero
                    put(DAEJA_VIEWONEPRO_TRACE, "false");
                    put(DAEJA_VIEWONEPRO_TRACE_NET, "false");
                    put(DAEJA_VIEWONEPRO_TRACE_ANNOTATIONS, "false");
                    put(DAEJA_STREAMER_TRACE, "false");
                    put(DAEJA_STREAMER_TRACE_NET, "false");
                    put(DAEJA_REDACTION_TRACE, "false");
                    put(DAEJA_REDACTION_TRACE_NET, "false");
                    put(DAEJA_VIRTUAL_TRACE, "false");
                    put(DAEJA_VIRTUAL_TRACE_NET, "false");
                    put(DAEJA_VIRTUAL_TRACE_ANNOTATIONS, "false");

                    put(TEMPFILE_CLEANUP_INTERVAL, "6");
                    put(TEMPFILE_EXPIRATION_INTERVAL, "24");

                    put(LOGGING_CLASS_INCLUDES, "");
                    put(TASKMANGER_SERVICE_URL, "");
                    put(TASKMANGER_LOG_DIRECTORY, "");
                    put(TASKMANGER_SERVICE_ENABLED, "");
                    put(TASKMANGER_HEART_BEAT_MONITOR, "false");
                    put(HELP_URL, "");
                    put(ENCRYPTION_KEY, "");
                    put(LOGGING_CLASS_EXCLUDES, "");
                    put(LOGGING_DEBUG_USERS, "");
                    put(LOGGING_DEBUG_HOSTS, "");
                    put(OFFICE_LOGGING_CLASS_INCLUDES, "");
                    put(OFFICE_LOGGING_CLASS_EXCLUDES, "");
                    put(OFFICE_LOGGING_DEBUG_USERS, "");
                    put(OFFICE_LOGGING_DEBUG_HOSTS, "");
                    put(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS, "false");
                    put(DISABLE_AUTOCOMPLETE, "false");
                    put(CULTURAL_COLLATION, "false");
                    put(OD_LANGUAGE, "");
                    put(OD_TEMPDIR, "");
                    put(OD_TRACEDIR, "");
                    put(OD_AFP2PDF_INSTALLDIR, "");
                    put(DAEJA_VIEWONEPRO_TRACE, "false");
                    put(DAEJA_VIEWONEPRO_TRACE_NET, "false");
                    put(DAEJA_VIEWONEPRO_TRACE_ANNOTATIONS, "false");
                    put(DAEJA_STREAMER_TRACE, "false");
                    put(DAEJA_STREAMER_TRACE_NET, "false");
                    put(DAEJA_STREAMER_LOG_FILE, "");
                    put(DAEJA_REDACTION_TRACE, "false");
                    put(DAEJA_REDACTION_TRACE_NET, "false");
                    put(DAEJA_REDACTION_LOG_FILE, "");
                    put(DAEJA_VIRTUAL_TRACE, "false");
                    put(DAEJA_VIRTUAL_TRACE_NET, "false");
                    put(DAEJA_VIRTUAL_TRACE_ANNOTATIONS, "false");
                    put(DAEJA_VIRTUAL_LOG_FILE, "");
                    put(OD_CUSTOM_PROPS, "");
                    put(USER_ACTION_MACROS,
                            "added.p8, modified.p8, checkedOut.p8, added.cm, modified.cm, checkedOut.cm");
                    put(CMC_TTL, "36000");
                    put(TEMPFILE_CLEANUP_INTERVAL, "6");
                    put(TEMPFILE_EXPIRATION_INTERVAL, "24");
                    put(LOGGING_LEVEL, "2");
                    put(OFFICE_LOGGING_LEVEL, "2");
                    put(OFFICE_LOGGING_FILE_SIZE, "2");
                    put(OD_TRACELEVEL, "1");
                    put(OD_MAX_TRACE_FILESIZE, "0");

                    // FILE_TYPES is one of the String[] keys in getDataType, so this single
                    // comma-joined default is split by stringToArray when read.
                    put(FILE_TYPES, MS_FILE_TYPES);

                    // These lookups run only once, during class initialisation. Only a non-null,
                    // non-empty log file path replaces the "" default put earlier for the same
                    // key. A change to DaejaConfigFileUtil's source after the class is loaded is
                    // not picked up by defaultsMap.
                    String logFilePath = DaejaConfigFileUtil.getProperty("streamer.logFile");
                    if (logFilePath != null && !logFilePath.isEmpty()) {
                        put(DAEJA_STREAMER_LOG_FILE, logFilePath);
                    }
                    logFilePath = DaejaConfigFileUtil.getProperty("redact.logFile");
                    if (logFilePath != null && !logFilePath.isEmpty()) {
                        put(DAEJA_REDACTION_LOG_FILE, logFilePath);
                    }
                    logFilePath = DaejaConfigFileUtil.getProperty("virtual.logFile");
                    if (logFilePath != null && !logFilePath.isEmpty()) {
                        put(DAEJA_VIRTUAL_LOG_FILE, logFilePath);
                    }
                }
            });

    /**
     * The identifying work is done by the super constructor. This constructor only adds debug
     * logging, and it does so only when AdminLogger has debug enabled.
     */
    public SettingsConfig(Configuration configuration, String idPrefix, String id) {
        super(configuration, idPrefix, id);
        if (AdminLogger.isDebugLogged()) {
            // Logs the properties as they stand once the super constructor has returned.
            AdminLogger.logDebug(SettingsConfig.class, "constructor", "Loaded settings: "
                    + propertiesToString(properties));

            // A new Throwable records the current call stack without being thrown. Its trace is
            // written into a StringWriter, and CR, LF and tab are turned into spaces so the log
            // entry showing which caller created these settings is a single line.
            StringWriter sw = new StringWriter();
            new Throwable().printStackTrace(new PrintWriter(sw));
            String trace = sw.toString().replaceAll("\r", " ").replaceAll("\n", " ")
                    .replaceAll("\t", " ");
            AdminLogger.logDebug(SettingsConfig.class, "constructor", "Settings loaded by: "
                    + trace);
        }
    }

    /**
     * Load properties from the <code>Configuration</code> for the
     * <code>ConfigurationObject</code>.
     */
    @Override
    public void load() {
        // The assignment comes before super.load() so the inherited load already has these
        // defaults in place when it runs.
        DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
        super.load();

        // Only stored settings are checked here, and the default list MS_FILE_TYPES already
        // includes boxnote. When boxnote is not in the list, it is appended to the end and
        // setFileTypes writes the longer list back into the properties.
        if (!isNew()) {
            // make sure box notes is supported
            String[] fileTypes = getFileTypes();
            if (!Arrays.asList(fileTypes).contains("boxnote")) {
                // ArrayUtils.add returns a new array one element longer, keeping the component
                // type of the array passed in, so the cast to String[] holds. For example,
                // ["word","pdf"] becomes ["word","pdf","boxnote"].
                setFileTypes((String[]) ArrayUtils.add(fileTypes, "boxnote"));
            }
        }
    }

    /**
     * Object type, should be a constant.
     * 
     * @return object type
     */
    @Override
    public String getObjectType() {
        return "settings";
    }

    /**
     * Method gets the specified data type of the SettingConfig, some settings data type supposed to
     * be boolean type.
     * 
     * @param key
     *            The identifier of the property.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Class getDataType(String key) {
        // key must be non-null. A null key is not in the set and then fails on key.equals with a
        // NullPointerException. The branches test disjoint keys, so their order does not change
        // the result.
        if (booleanSettings.contains(key)) {
            return Boolean.class;
        } else if (key.equals(LOGGING_LEVEL) || key.equals(OD_MAX_TRACE_FILESIZE)
                || key.equals(OD_TRACELEVEL)) {

            // Only these three keys are reported as Integer. Other settings read through
            // getIntPropertyValue fall through to String here.
            return Integer.class;
        } else if (key.equals(REDACTION_REASONS) || key.equals(ADMIN_USERS)
                || key.equals(FILE_TYPES) || key.equals(OD_CUSTOM_PROPS) || key.equals(ICON_STATUS)
                || key.equals(USER_ACTION_MACROS)) {

            // Keys reported as String[] are stored as one delimited string and are split and
            // joined with stringToArray and arrayToString.
            return String[].class;
        } else {
            // Every key not listed above, including unknown ones, is treated as a plain String.
            return String.class;
        }
    }

    public int getCMCTTL() {
        return getIntPropertyValue(CMC_TTL);
    }

    /**
     * Ints are stored as their decimal string and read back through getIntPropertyValue. For
     * example, setCMCTTL(36000) stores "36000", which is also the value in defaultsMap.
     */
    public void setCMCTTL(int ttl) {
        properties.setProperty(CMC_TTL, Integer.toString(ttl));
    }

    public String getLoggingClassIncludes() {
        // String settings are read raw with a cast and no conversion, so the getter returns
        // whatever object is stored under the key.
        return (String) properties.getProperty(LOGGING_CLASS_INCLUDES);
    }

    public void setLoggingClassIncludes(String loggingClassIncludes) {
        properties.setProperty(LOGGING_CLASS_INCLUDES, loggingClassIncludes);
    }

    public String getTaskManagerServiceURL() {
        return (String) properties.getProperty(TASKMANGER_SERVICE_URL);
    }

    public void setTaskManagerServiceURL(String url) {
        properties.setProperty(TASKMANGER_SERVICE_URL, url);
    }

    public String getTaskManagerLogDirectory() {
        return (String) properties.getProperty(TASKMANGER_LOG_DIRECTORY);
    }

    public void setTaskManagerLogDirectory(String directory) {
        properties.setProperty(TASKMANGER_LOG_DIRECTORY, directory);
    }

    public String getTaskManagerServiceEnabled() {
        return (String) properties.getProperty(TASKMANGER_SERVICE_ENABLED);
    }

    public void setTaskManagerServiceEnabled(String enabled) {
        // The value is kept exactly as given, with no boolean conversion, because
        // TASKMANGER_SERVICE_ENABLED is typed as String and defaults to "".
        properties.setProperty(TASKMANGER_SERVICE_ENABLED, enabled);
    }

    public boolean getTaskManagerHeartBeatMonitor() {
        // Boolean settings are written with Boolean.toString, giving "true" or "false", the same
        // form as the "false" defaults in defaultsMap.
        return getBooleanPropertyValue(TASKMANGER_HEART_BEAT_MONITOR);
    }

    public void setTaskManagerHeartBeatMonitor(boolean enabled) {
        properties.setProperty(TASKMANGER_HEART_BEAT_MONITOR, Boolean.toString(enabled));
    }

    public String getHelpURL() {
        return (String) properties.getProperty(HELP_URL);
    }

    public void setHelpURL(String url) {
        properties.setProperty(HELP_URL, url);
    }

    public int getTempfileCleanupInterval() {
        return getIntPropertyValue(TEMPFILE_CLEANUP_INTERVAL);
    }

    public void setTempfileCleanupInterval(int value) {
        properties.setProperty(TEMPFILE_CLEANUP_INTERVAL, Integer.toString(value));
    }

    public int getTempfileExpirationInterval() {
        return getIntPropertyValue(TEMPFILE_EXPIRATION_INTERVAL);
    }

    public void setTempfileExpirationInterval(int value) {
        properties.setProperty(TEMPFILE_EXPIRATION_INTERVAL, Integer.toString(value));
    }

    /**
     * Reverses setEncryptionKey. The stored Base64 text is decoded to bytes, and those bytes are
     * read as UTF-8. For example, the stored "YWJj" gives back "abc". The result is null when the
     * property is absent.
     */
    public String getEncryptionKey() {
        String key = null;
        String base64String = (String) properties.getProperty(ENCRYPTION_KEY);
        if (base64String != null) {
            byte[] bytes = Base64.decodeBase64(base64String);
            try {
                // UTF-8 support is required of every Java platform, so the catch below is not
                // reached in practice. If it were, the method would log and return null.
                key = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                AdminLogger.logError(SettingsConfig.class, "getEncryptionKey",
                        "Exception: ", e);
            }
        }
        return key;
    }

    /**
     * A null key is ignored and leaves any stored key in place, so a null argument cannot clear
     * the setting. For example, "abc" becomes the bytes 0x61 0x62 0x63 and is stored as "YWJj".
     */
    public void setEncryptionKey(String key) {

        if (key != null) {
            try {
                byte[] bytes = key.getBytes("UTF-8");
                String encodedKey = Base64.encodeBase64String(bytes);
                properties.setProperty(ENCRYPTION_KEY, encodedKey);
            } catch (UnsupportedEncodingException e) {
                AdminLogger.logError(SettingsConfig.class, "setEncryptionKey",
                        "Exception: ", e);
            }
        }
    }

    public String getLoggingClassExcludes() {
        return (String) properties.getProperty(LOGGING_CLASS_EXCLUDES);
    }

    public void setLoggingClassExcludes(String loggingClassExcludes) {
        properties.setProperty(LOGGING_CLASS_EXCLUDES, loggingClassExcludes);
    }

    public String getLoggingDebugUsers() {
        return (String) properties.getProperty(LOGGING_DEBUG_USERS);
    }

    public void setLoggingDebugUsers(String loggingDebugUsers) {
        properties.setProperty(LOGGING_DEBUG_USERS, loggingDebugUsers);
    }

    public String getLoggingDebugHosts() {
        return (String) properties.getProperty(LOGGING_DEBUG_HOSTS);
    }

    public void setLoggingDebugHosts(String loggingDebugHosts) {
        properties.setProperty(LOGGING_DEBUG_HOSTS, loggingDebugHosts);
    }

    public int getLoggingLevel() {
        return getIntPropertyValue(LOGGING_LEVEL);
    }

    public void setLoggingLevel(int loggingLevel) {
        properties.setProperty(LOGGING_LEVEL, Integer.toString(loggingLevel));
    }

    public String getOfficeLoggingClassIncludes() {
        return (String) properties.getProperty(OFFICE_LOGGING_CLASS_INCLUDES);
    }

    public void setOfficeLoggingClassIncludes(String loggingClassIncludes) {
        properties.setProperty(OFFICE_LOGGING_CLASS_INCLUDES, loggingClassIncludes);
    }

    public String getOfficeLoggingClassExcludes() {
        return (String) properties.getProperty(OFFICE_LOGGING_CLASS_EXCLUDES);
    }

    public void setOfficeLoggingClassExcludes(String officeLoggingClassExcludes) {
        properties.setProperty(OFFICE_LOGGING_CLASS_EXCLUDES, officeLoggingClassExcludes);
    }

    public String getOfficeLoggingDebugUsers() {
        return (String) properties.getProperty(OFFICE_LOGGING_DEBUG_USERS);
    }

    public void setOfficeLoggingDebugUsers(String officeLoggingDebugUsers) {
        properties.setProperty(OFFICE_LOGGING_DEBUG_USERS, officeLoggingDebugUsers);
    }

    public String getOfficeLoggingDebugHosts() {
        return (String) properties.getProperty(OFFICE_LOGGING_DEBUG_HOSTS);
    }

    public void setOfficeLoggingDebugHosts(String officeLoggingDebugHosts) {
        properties.setProperty(OFFICE_LOGGING_DEBUG_HOSTS, officeLoggingDebugHosts);
    }

    public int getOfficeLoggingLevel() {
        return getIntPropertyValue(OFFICE_LOGGING_LEVEL);
    }

    public void setOfficeLoggingLevel(int officeLoggingLevel) {
        properties.setProperty(OFFICE_LOGGING_LEVEL, Integer.toString(officeLoggingLevel));
    }

    public boolean getOfficeLoggingShowStacktraceOnDialogs() {
        return getBooleanPropertyValue(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS);
    }

    public void setOficeLoggingShowStacktraceOnDialogs(boolean officeLoggingShowStacktraceOnDialogs) {
        properties.setProperty(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS, Boolean
                .toString(officeLoggingShowStacktraceOnDialogs));
    }

    public int getOfficeLoggingFileSize() {
        return getIntPropertyValue(OFFICE_LOGGING_FILE_SIZE);
    }

    public void setOfficeLoggingFileSize(int officeLoggingFileSize) {
        properties.setProperty(OFFICE_LOGGING_FILE_SIZE, Integer.toString(officeLoggingFileSize));
    }

    public boolean getDisableAutocomplete() {
        return getBooleanPropertyValue(DISABLE_AUTOCOMPLETE);
    }

    public void setDisableAutocomplete(boolean disableAutocomplete) {
        properties.setProperty(DISABLE_AUTOCOMPLETE, Boolean.toString(disableAutocomplete));
    }

    public boolean getCulturalCollation() {
        return getBooleanPropertyValue(CULTURAL_COLLATION);
    }

    public void setCulturalCollation(boolean culturalCollation) {
        properties.setProperty(CULTURAL_COLLATION, Boolean.toString(culturalCollation));
    }

    public String[] getIconStatusId() {
        // The ICON_STATUS property holds the list of icon status object ids, split into an array
        // here.
        return stringToArray((String) properties.getProperty(ICON_STATUS));
    }

    public Collection<IconStatusConfig> getIconStatusList() {
        // Unlike the macro maps, which are keyed by application name, this uses this object's own
        // id prefix. The returned collection is the map's values view.
        return getMap(IconStatusConfig.class, getIdPrefix(), getIconStatusId(), false).values();
    }

    public String getODLanguage() {
        return (String) properties.getProperty(OD_LANGUAGE);
    }

    public void setODLanguage(String language) {
        properties.setProperty(OD_LANGUAGE, language);
    }

    public String getODTempdir() {
        return (String) properties.getProperty(OD_TEMPDIR);
    }

    public void setODTempdir(String tempdir) {
        properties.setProperty(OD_TEMPDIR, tempdir);
    }

    public String getODTracedir() {
        return (String) properties.getProperty(OD_TRACEDIR);
    }

    public void setODTracedir(String tracedir) {
        properties.setProperty(OD_TRACEDIR, tracedir);
    }

    public String getODTracelevelString() {
        // Returns the stored text form of the trace level, alongside the int form from
        // getODTracelevel.
        return getPropertyValue(OD_TRACELEVEL);
    }

    public int getODTracelevel() {
        return getIntPropertyValue(OD_TRACELEVEL);
    }

    public void setODTracelevel(int tracelevel) {
        properties.setProperty(OD_TRACELEVEL, Integer.toString(tracelevel));
    }

    public String getODMaxTraceFilesizeString() {
        return getPropertyValue(OD_MAX_TRACE_FILESIZE);
    }

    public int getODMaxTraceFilesize() {
        return getIntPropertyValue(OD_MAX_TRACE_FILESIZE);
    }

    public void setODMaxTraceFilesize(int maxTraceFilesize) {
        properties.setProperty(OD_MAX_TRACE_FILESIZE, Integer.toString(maxTraceFilesize));
    }

    public String getODAfp2pdfInstalldir() {
        return (String) properties.getProperty(OD_AFP2PDF_INSTALLDIR);
    }

    public void setODAfp2pdfInstalldir(String afp2pdfInstalldir) {
        properties.setProperty(OD_AFP2PDF_INSTALLDIR, afp2pdfInstalldir);
    }

    public boolean getDaejaViewONEProTrace() {
        return getBooleanPropertyValue(DAEJA_VIEWONEPRO_TRACE);
    }

    public void setDaejaViewONEProTrace(boolean p8DaejaTrace) {
        properties.setProperty(DAEJA_VIEWONEPRO_TRACE, Boolean.toString(p8DaejaTrace));
    }

    public boolean getDaejaViewONEProTraceNet() {
        return getBooleanPropertyValue(DAEJA_VIEWONEPRO_TRACE_NET);
    }

    public void setDaejaViewONEProTraceNet(boolean p8DaejaTraceNet) {
        properties.setProperty(DAEJA_VIEWONEPRO_TRACE_NET, Boolean.toString(p8DaejaTraceNet));
    }

    public boolean getDaejaViewONEProTraceAnnotations() {
        return getBooleanPropertyValue(DAEJA_VIEWONEPRO_TRACE_ANNOTATIONS);
    }

    public void setDaejaViewONEProTraceAnnotations(boolean p8DaejaTraceAnnotations) {
        properties.setProperty(DAEJA_VIEWONEPRO_TRACE_ANNOTATIONS, Boolean
                .toString(p8DaejaTraceAnnotations));
    }

    public boolean getDaejaStreamerTrace() {
        return getBooleanPropertyValue(DAEJA_STREAMER_TRACE);
    }

    public void setDaejaStreamerTrace(boolean daejaStreamerTrace) {
        properties.setProperty(DAEJA_STREAMER_TRACE, Boolean.toString(daejaStreamerTrace));
    }

    public boolean getDaejaStreamerTraceNet() {
        return getBooleanPropertyValue(DAEJA_STREAMER_TRACE_NET);
    }

    public void setDaejaStreamerTraceNet(boolean daejaStreamerTraceNet) {
        properties.setProperty(DAEJA_STREAMER_TRACE_NET, Boolean.toString(daejaStreamerTraceNet));
    }

    public String getDeajeStreamerLogFile() {
        return (String) properties.getProperty(DAEJA_STREAMER_LOG_FILE);
    }

    public void setDaejaStreamerLogFile(String daejaStreamerLogFile) {
        properties.setProperty(DAEJA_STREAMER_LOG_FILE, daejaStreamerLogFile);
    }

    public boolean getDaejaRedactionTrace() {
        return getBooleanPropertyValue(DAEJA_REDACTION_TRACE);
    }

    public void setDaejaRedactionTrace(boolean daejaRedactionTrace) {
        properties.setProperty(DAEJA_REDACTION_TRACE, Boolean.toString(daejaRedactionTrace));
    }

    public boolean getDaejaRedactionTraceNet() {
        return getBooleanPropertyValue(DAEJA_REDACTION_TRACE_NET);
    }

    public void setDaejaRedactionTraceNet(boolean daejaRedactionTraceNet) {
        properties.setProperty(DAEJA_REDACTION_TRACE_NET, Boolean.toString(daejaRedactionTraceNet));
    }

    public String getDeajeRedactionLogFile() {
        return (String) properties.getProperty(DAEJA_REDACTION_LOG_FILE);
    }

    public void setDaejaRedactionLogFile(String daejaRedactionLogFile) {
        properties.setProperty(DAEJA_REDACTION_LOG_FILE, daejaRedactionLogFile);
    }

    public boolean getDaejaVirtualTrace() {
        return getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE);
    }

    public void setDaejaVirtualTrace(boolean daejaVirtualTrace) {
        properties.setProperty(DAEJA_VIRTUAL_TRACE, Boolean.toString(daejaVirtualTrace));
    }

    public boolean getDaejaVirtualTraceNet() {
        return getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE_NET);
    }

    public void setDaejaVirtualTraceNet(boolean daejaVirtualTraceNet) {
        properties.setProperty(DAEJA_VIRTUAL_TRACE_NET, Boolean.toString(daejaVirtualTraceNet));
    }

    public boolean getDaejaVirtualTraceAnnotations() {
        return getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE_ANNOTATIONS);
    }

    public void setDaejaVirtualTraceAnnotations(boolean daejaVirtualTraceAnnotations) {
        properties.setProperty(DAEJA_VIRTUAL_TRACE_ANNOTATIONS, Boolean
                .toString(daejaVirtualTraceAnnotations));
    }

    public String getDeajeVirtualLogFile() {
        return (String) properties.getProperty(DAEJA_VIRTUAL_LOG_FILE);
    }

    public void setDaejaVirtualLogFile(String daejaVirtualLogFile) {
        properties.setProperty(DAEJA_VIRTUAL_LOG_FILE, daejaVirtualLogFile);
    }

    public String getCustomProperties() {
        return (String) properties.getProperty(OD_CUSTOM_PROPS);
    }

    public void setCustomProperties(String customProps) {
        properties.setProperty(OD_CUSTOM_PROPS, customProps);
    }

    /**
     * ADMIN_USERS is typed String[] in getDataType. The same stored string is returned as an array
     * here and as a List by getAdminUsersList.
     */
    public String[] getAdminUsers() {
        return stringToArray((String) properties.getProperty(ADMIN_USERS));
    }

    public void setAdminUsers(String[] adminUsers) {
        properties.setProperty(ADMIN_USERS, arrayToString(adminUsers));
    }

    public List<String> getAdminUsersList() {
        return stringToList((String) properties.getProperty(ADMIN_USERS));
    }

    public JSONArray getRedactionReasons() {
        // Unlike the other settings, redaction reasons are held in the map as the JSONArray object
        // itself, read with get and written with put instead of getProperty and setProperty. The
        // cast fails if something else was stored under the key.
        return (JSONArray) properties.get(REDACTION_REASONS);
    }

    public void setRedactionReasons(JSONArray redactionReasons) {
        properties.put(REDACTION_REASONS, redactionReasons);
    }

    public String[] getFileTypes() {
        return stringToArray((String) properties.getProperty(FILE_TYPES));
    }

    /**
     * Only entries followed by a comma are removed, since each pattern includes the comma. Values
     * of 4 characters or fewer skip filtering. Example:
     * "word,excel,powerpoint,outlook,pdf,boxnote,custom1" leaves "custom1", giving ["custom1"].
     * The patterns contain no regex metacharacters, so replaceAll matches them literally.
     */
    public String[] getFilterredFileType() {
        String fileTypes = (String) properties.getProperty(FILE_TYPES);
        if (fileTypes != null && fileTypes.length() > 4) {
            // Filter out the basic file types: word, excel, powerpoint,
            // outlook, pdf, boxnote
            fileTypes = fileTypes.replaceAll("word,", "").trim();
            fileTypes = fileTypes.replaceAll("excel,", "").trim();
            fileTypes = fileTypes.replaceAll("powerpoint,", "").trim();
            fileTypes = fileTypes.replaceAll("outlook,", "").trim();
            fileTypes = fileTypes.replaceAll("pdf,", "").trim();
            fileTypes = fileTypes.replaceAll("boxnote,", "").trim();
        }

        return stringToArray(fileTypes);
    }

    public void setFileTypes(String[] fileTypes) {
        // Stores the array as one string through arrayToString, the form getFileTypes and
        // getFilterredFileType read back. load also calls this to append "boxnote".
        properties.setProperty(FILE_TYPES, arrayToString(fileTypes));
    }

    /**
     * Get localized file type label.
     * 
     * @param locale
     *            user locale
     * @return localized file type label
     */
    public static String getLocalizedFileTypeLabel(FileTypeConfig fileTypeConfig, Locale locale) {

        String label;

        label = fileTypeConfig.getName();
        String id = fileTypeConfig.getObjectId();
        InterfaceTextConfig config = null;

        // Any failure to load the interface text config returns the unlocalized name instead of
        // passing the exception on.
        try {
            config = Config.getInterfaceTextConfig("navigator", id);
        } catch (Exception e) {
            return label;
        }

        // A new config has no stored text, so the name is kept. Otherwise the full locale string
        // is tried first and then its first two characters. For example, for Locale.CANADA_FRENCH
        // the key "fr_CA" is tried, then "fr". If neither key is present, the name is kept.
        if (!config.isNew() && config.getLocaleData() != null) {
            InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
            if (localeConfig.properties.get(locale.toString()) != null) {
                label = (String) localeConfig.properties.get(locale.toString());
            }
            // fall back to the language only
            else if (localeConfig.properties.get(locale.toString().substring(0, 2)) != null) {
                label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
            }
        }

        return label;
    }

    /**
     * Get localized file type label for non-default user scope.
     * 
     * @param locale
     *            user locale
     * @return localized file type label
     */
    public static String getLocalizedFileTypeLabel(String tenantId, FileTypeConfig fileTypeConfig,
            Locale locale) {

        String label;

        label = fileTypeConfig.getName();
        String id = fileTypeConfig.getObjectId();
        InterfaceTextConfig config = null;

        // As in the other overload, any exception here returns the file type's plain name.
        try {
            config = GlobalConfigHelper.getConfigInterface(tenantId).getInterfaceTextConfig(
                    "navigator", id);
        } catch (Exception e) {
            return label;
        }

        if (!config.isNew() && config.getLocaleData() != null) {
            InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
            if (localeConfig.properties.get(locale.toString()) != null) {
                label = (String) localeConfig.properties.get(locale.toString());
            }
            // fall back to the language only
            else if (localeConfig.properties.get(locale.toString().substring(0, 2)) != null) {
                label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
            }
        }

        return label;
    }

    /**
     * Get list of macros of given type.
     * 
     * @param appName
     *            application name
     * @param type
     *            macro string type
     * @param request
     *            HttpServletRequest
     * @return list of macros
     */
    @Override
    public Collection getList(String type, String appName, HttpServletRequest request) {
        Collection list = null;

        if (type.equals("fileTypes")) {
            list = getFileTypesList(appName);
        } else if (type.equals("userActionMacros")) {
            list = getUserActionMacrosList(appName);
        }

        return list;
    }

    /**
     * Get file types list.
     * 
     * @param appName
     *            application name
     * @return file type list
     */
    public Collection<FileTypeConfig> getFileTypesList(String appName) {
        // Returns the values view of the map built by getMacrosMap, with navigator.default
        // fallbacks already applied.
        return getFileTypesMap(appName).values();
    }

    /**
     * Get file types map.
     * 
     * @param appName
     *            application name
     * @return file type macro map
     */
    public Map<String, FileTypeConfig> getFileTypesMap(String appName) {
        return getMacrosMap(appName, FileTypeConfig.class);
    }

    /**
     * USER_ACTION_MACROS holds macro ids. The default is the six ids in defaultsMap, separated by
     * ", ".
     */
    public String[] getUserActionMacros() {
        return stringToArray((String) properties.getProperty(USER_ACTION_MACROS));
    }

    public void setUserActionMacros(String[] userActionMacros) {
        properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
    }

    public Collection<UserActionMacroConfig> getUserActionMacrosList(String appName) {
        return getUserActionMacrosMap(appName).values();
    }

    public Map<String, UserActionMacroConfig> getUserActionMacrosMap(String appName) {
        return getMacrosMap(appName, UserActionMacroConfig.class);
    }

    /**
     * Classes are compared by identity. Only FileTypeConfig and UserActionMacroConfig are mapped
     * to an id list, and any other class gives null.
     */
    public <T extends ConfigurationObject> String[] getMacros(Class<T> configClass) {
        String[] macros = null;
        if (configClass == FileTypeConfig.class) {
            macros = getFileTypes();
        } else if (configClass == UserActionMacroConfig.class) {
            macros = getUserActionMacros();
        }
        return macros;
    }

    /**
     * Get the map of macros of the given config class for an application.
     * 
     * @param appName
     *            application name
     * @param configClass
     *            macro config class
     * @return macro map
     */
    public <T extends ConfigurationObject> Map<String, T> getMacrosMap(String appName,
            Class<T> configClass) {
        // A null or empty application name is treated as "navigator".
        if (appName == null || appName.isEmpty()) {
            appName = "navigator";
        }

        // Builds one config object for each id in the list that getMacros returns for configClass,
        // under the application name given.
        Map<String, T> configMap = getMap(configClass, appName, getMacros(configClass));

        Map<String, T> defaultConfigMap = null;
        // use navigator.default for any missing config objects
        // should not happen if data integrity is maintained
        Iterator<T> configIterator = configMap.values().iterator();
        // An entry that isNew has nothing stored for this application. It is replaced by the
        // navigator.default object with the same object id, or it is dropped. Example: ids
        // [word,pdf] for "myapp", where only word is stored. pdf is taken from navigator.default
        // if stored there; if not, an error is logged and the map holds only word.
        while (configIterator.hasNext()) {
            T config = configIterator.next();
            if (config.isNew()) {
                // The default map is built only on the first missing entry, and at most once per
                // call.
                if (defaultConfigMap == null) {
                    // only load this if necessary
                    defaultConfigMap = getMap(configClass, "navigator.default",
                            getMacros(configClass));
                }

                T defaultConfig = defaultConfigMap.get(config.getObjectId());
                if (defaultConfig != null && !defaultConfig.isNew()) {
                    configMap.put(defaultConfig.getObjectId(), defaultConfig);
                } else {
                    AdminLogger.logError(SettingsConfig.class, "getMacrosMap",
                            "No defaults for " + config.getObjectType() + ": "
                                    + config.getObjectId());
                    // Removing through the iterator lets the loop continue over the remaining
                    // entries. So the returned map can have fewer entries than the id list.
                    configIterator.remove();
                }
            }
        }

        return configMap;
    }

    /**
     * The UNC directory settings are rewritten before the base save so the stored values carry the
     * adjusted form. The getters return that form afterwards too. Any exception, including a
     * ConfigurationException from super.save, is logged together with the current settings and
     * reaches the caller as a ConfigurationException.
     */
    @Override
    public void save() throws ConfigurationException {
        try {
            // Each of the four directory settings is rewritten only when getAdjustedUncPath
            // returns non-null. A null result leaves the value unchanged.
            String path = getTaskManagerLogDirectory();
            String uncPath = getAdjustedUncPath(path);
            if (uncPath != null) {
                setTaskManagerLogDirectory(uncPath);
            }

            path = getODTempdir();
            uncPath = getAdjustedUncPath(path);
            if (uncPath != null) {
                setODTempdir(uncPath);
            }

            path = getODTracedir();
            uncPath = getAdjustedUncPath(path);
            if (uncPath != null) {
                setODTracedir(uncPath);
            }
            path = getODAfp2pdfInstalldir();
            uncPath = getAdjustedUncPath(path);
            if (uncPath != null) {
                setODAfp2pdfInstalldir(uncPath);
            }
            // Called only after the rewrites, so the adjusted paths are the ones written out.
            super.save();
        } catch (Exception e) {
            // On failure the logged settings already include any paths rewritten above, because
            // the rewrites happen before super.save().
            AdminLogger.logError(SettingsConfig.class, "save", "Saved settings: "
                    + propertiesToString(properties));
            AdminLogger.logError(SettingsConfig.class, "save", "Exception: ", e);
            // A ConfigurationException is rethrown unchanged. Any other exception, such as a
            // RuntimeException from a setter, is wrapped in a new ConfigurationException.
            throw e instanceof ConfigurationException ? (ConfigurationException) e : new ConfigurationException(e);
        }

        // This runs only when the save above succeeded. The stack is flattened to one line, as in
        // the constructor.
        if (AdminLogger.isDebugLogged()) {
            AdminLogger.logDebug(SettingsConfig.class, "save", "Saved settings: "
                    + propertiesToString(properties));

            StringWriter sw = new StringWriter();
            new Throwable().printStackTrace(new PrintWriter(sw));
            String trace = sw.toString().replaceAll("\r", " ").replaceAll("\n", " ")
                    .replaceAll("\t", " ");
            AdminLogger.logDebug(SettingsConfig.class, "save", "Settings saved by: " + trace);
        }
    }

    /**
     * Returns null unless the path starts with two backslashes but not four. In that case every
     * backslash is doubled, so \\server\share\dir becomes \\\\server\\share\\dir. A path already
     * doubled starts with four backslashes and returns null, so saving again does not double it a
     * second time.
     */
    private static String getAdjustedUncPath(String path) {
        String uncPath = null;
        if (path != null && path.startsWith("\\\\") && !path.startsWith("\\\\\\\\")) {
            uncPath = path.replace("\\", "\\\\");
        }
        return uncPath;
    }
}
