/*
 * Runs LDAP lookups for the "navigator" application with connection settings read from its
 * settings configuration, and decides whether a user belongs to a configured admin group. One
 * LdapContext is cached in static state, together with a snapshot of the settings used to open it.
 * getLdapConnection reopens the context when that snapshot no longer matches the configuration or
 * the connection has aged out. searchData runs a capped search on the context, and searchGroups
 * and isUserIsInAdminGroup build their filters by putting escaped values in place of "{0}" before
 * calling it. connectVerify tests a candidate server and credentials on a context of its own, and
 * encript/decrypt wrap the "ldap" cipher that protects the stored bind password.
 */
package com.ibm.ecm.util;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.crypto.CryptoHelper;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.NonServiceLogger;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

public class LdapUtil {
    /**
     * Shared context for all searches; getLdapConnection opens it, and searchData and
     * isUserIsInAdminGroup store that method's return value back into it.
     */
    static LdapContext dirContext = null;

    /**
     * Snapshot fields, copied from the settings configuration on each reconnect and compared
     * against it by configUpdate; they stay empty until the first connection is made.
     */
    public static String userBaseDN = "";
    public static String ldapUrl = "";

    public static String ldapBindUser = "";
    public static String ldapUserSearchFilter = "";
    public static String ldapUserMembershipSearchFilter = "";
    public static String ldapGroupSearchFilter = "";
    public static String ldapGroupBaseDN = "";
    public static String ldapGroupAttribute = "";

    /**
     * Serves as the JNDI batch size, the page size of the paged-results control, and the most
     * results searchData returns.
     */
    public static int pageSize = 200;

    /**
     * Time in milliseconds when the current context was opened; it stays 0 until the first
     * connect.
     */
    static long connectTime = 0;

    /**
     * Returns the cached context, rebuilding it first when none exists, a watched setting changed
     * or connectionExpired reports true; synchronized so concurrent callers cannot open two
     * contexts at once.
     */
    private static synchronized LdapContext getLdapConnection() throws Exception {
        // The null check short-circuits, so configUpdate and connectionExpired only run once a
        // context exists.
        if (dirContext == null || configUpdate() || connectionExpired()) {
            // need to update dircontext
            // close existing connection
            if (dirContext != null) {
                AdminLogger.logDebug(LdapUtil.class, "getLdapConnection", "close existing connection:");
                // The old context is closed before the snapshot fields are overwritten and a new
                // context replaces it.
                close();
                AdminLogger.logDebug(LdapUtil.class, "getLdapConnection", "close finished.");
            }

            // update data
            AdminLogger.logDebug(LdapUtil.class, "getLdapConnection", "update data from settings config first");

            // Refreshing the snapshot here means later configUpdate calls compare against exactly
            // the values this connection was opened with.
            ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface().getApplicationConfig("navigator");
            SettingsConfig settingsConfig = appConfig.getSettingsConfig();

            ldapUrl = settingsConfig.getLdapUrl();
            userBaseDN = settingsConfig.getLdapUserBaseDn();

            ldapBindUser = settingsConfig.getLdapBindUser();
            ldapUserSearchFilter = settingsConfig.getLdapUserSearchFilter();
            ldapUserMembershipSearchFilter = settingsConfig.getLdapUserMembershipSearchFilter();

            ldapGroupAttribute = settingsConfig.getLdapGroupAttribute();
            ldapGroupBaseDN = settingsConfig.getLdapGroupBaseDn();

            ldapGroupSearchFilter = settingsConfig.getLdapGroupSearchFilter();

            AdminLogger.logDebug(LdapUtil.class, "getLdapConnection", "start to get ldap connect");
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("java.naming.provider.url", ldapUrl);
            env.put("java.naming.security.authentication", "simple");

            // batch size matches the page size
            env.put("java.naming.batchsize", pageSize + "");

            // if need to use bind user to connect
            if(!StringUtils.isEmpty(ldapBindUser)){
                // Principal and credentials are set only when a bind user is configured; otherwise
                // the connection is made without them.
                env.put("java.naming.security.principal", ldapBindUser);

                // The stored password is encrypted and is decrypted only at this point, just
                // before it goes into the environment.
                String ldapPassword = settingsConfig.getLdapPassword();
                String decryptedPwd = decrypt(ldapPassword);
                env.put("java.naming.security.credentials", decryptedPwd);
            }

            AdminLogger.logDebug(LdapUtil.class, "getLdapConnection", "connecting......");

            // Opening the context performs the connect and bind, so an unreachable server or a
            // rejected bind throws here.
            dirContext = new InitialLdapContext(env, null);
            // The paged-results control is marked critical, so a server that cannot page must
            // reject the search instead of ignoring the control.
            Control[] ctls = new Control[] {
                new PagedResultsControl(
                        pageSize,
                        true)
            };

            // As request controls the paging applies to every search made on this context.
            dirContext.setRequestControls(ctls);
            // Starts the age that connectionExpired measures.
            connectTime = System.currentTimeMillis();
            AdminLogger.logDebug(LdapUtil.class, "getLdapConnection", "connect is done!");
        }

        return dirContext;
    }

    /**
     * Tests a URL and bind user/password without touching the shared context; success means no
     * exception was thrown.
     */
    public static void connectVerify(String ldapUrlParam, String userParam, String passwordParam) throws NamingException, ConfigurationException, MissingValueException {
        AdminLogger.logDebug(LdapUtil.class, "connectVerify", "start to try ldap connect");
        AdminLogger.logDebug(LdapUtil.class, "connectVerify", "url:" + ldapUrlParam);
        AdminLogger.logDebug(LdapUtil.class, "connectVerify", "userParam:" + userParam);
        AdminLogger.logDebug(LdapUtil.class, "connectVerify", "password is empty?:" + (StringUtils.isEmpty(passwordParam)?"yes":"no" ));

        // if password is not changed, when value "**********" returned
        if("**********".equals(passwordParam)){
            AdminLogger.logDebug(LdapUtil.class, "connectVerify", "password from web page is **********, need to get password from configuration.");
            ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface().getApplicationConfig("navigator");
            SettingsConfig settingsConfig = appConfig.getSettingsConfig();

            // the stored password is only used for the configured server
            if (StringUtils.equals(ldapUrlParam, settingsConfig.getLdapUrl())) {
                String ldapPassword = settingsConfig.getLdapPassword();
                passwordParam = decrypt(ldapPassword);
            }
        }

        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        env.put("java.naming.provider.url", ldapUrlParam);
        env.put("java.naming.security.authentication", "simple");

        // if need to use bind user to connect
        if(!StringUtils.isEmpty(userParam)){
            env.put("java.naming.security.principal", userParam);

            env.put("java.naming.security.credentials", passwordParam);
        }

        AdminLogger.logDebug(LdapUtil.class, "connectVerify", "connecting......");

        // a separate context, so the shared connection is not replaced by a closed one
        LdapContext verifyContext = new InitialLdapContext(env, null);

        // Closed right away because only the success of the connect and bind matters; any failure
        // has already propagated as NamingException.
        verifyContext.close();
    }

    /*
     * return true if connection property changed, need to reconnect
     */
    private static boolean configUpdate() throws Exception {
        // get config data again
        ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface()
            .getApplicationConfig("navigator");

        // Each snapshot field is compared only when it is not null; a difference in any of the
        // eight watched settings means a reconnect.
        SettingsConfig settingsConfig = appConfig.getSettingsConfig();

        if ((ldapUrl != null && !ldapUrl.equals(settingsConfig.getLdapUrl())) ||
                (userBaseDN != null && !userBaseDN.equals(settingsConfig.getLdapUserBaseDn())) ||
                (ldapBindUser != null && !ldapBindUser.equals(settingsConfig.getLdapBindUser())) ||
                (ldapUserSearchFilter != null && !ldapUserSearchFilter.equals(settingsConfig.getLdapUserSearchFilter())) ||
                (ldapUserMembershipSearchFilter != null && !ldapUserMembershipSearchFilter.equals(settingsConfig.getLdapUserMembershipSearchFilter())) ||
                (ldapGroupAttribute != null && !ldapGroupAttribute.equals(settingsConfig.getLdapGroupAttribute())) ||
                (ldapGroupBaseDN != null && !ldapGroupBaseDN.equals(settingsConfig.getLdapGroupBaseDn())) ||
                (ldapGroupSearchFilter != null && !ldapGroupSearchFilter.equals(settingsConfig.getLdapGroupSearchFilter()))) {
            // The URL difference is not logged here; only the other seven settings are.
            AdminLogger.logDebug(LdapUtil.class, "configUpdate", "ldap data update: (old value - new value)");
                    AdminLogger.logDebug(LdapUtil.class, "configUpdate", "user base dn:" + userBaseDN + " - " +
                            settingsConfig.getLdapUserBaseDn());
                    AdminLogger.logDebug(LdapUtil.class, "configUpdate", "bind user:" + ldapBindUser + " - " +
                            settingsConfig.getLdapBindUser());

                    AdminLogger.logDebug(LdapUtil.class, "configUpdate", "user search filter:" + ldapUserSearchFilter + " - " +
                            settingsConfig.getLdapUserSearchFilter());

                    AdminLogger
                        .logDebug(LdapUtil.class, "configUpdate", "user membership search filter:" + ldapUserMembershipSearchFilter + " - " +
                            settingsConfig.getLdapUserMembershipSearchFilter());

                    AdminLogger.logDebug(LdapUtil.class, "configUpdate", "group attribute:" + ldapGroupAttribute + " - " +
                            settingsConfig.getLdapGroupAttribute());
                    AdminLogger.logDebug(LdapUtil.class, "configUpdate", "group base dn:" + ldapGroupBaseDN + " - " +
                            settingsConfig.getLdapGroupBaseDn());

                    AdminLogger.logDebug(LdapUtil.class, "configUpdate", "group search filter:" + ldapGroupSearchFilter + " - " +
                            settingsConfig.getLdapGroupSearchFilter());

            // Returning true makes getLdapConnection close the current context and reload every
            // field.
            return true;
        }

        AdminLogger.logDebug(LdapUtil.class, "configUpdate", "ldap data not update.");
        return false;
    }

    /*
     * the connection expires once more than one full five-minute period has passed
     */
    private static boolean connectionExpired() {
        // Integer division counts whole five-minute periods: 9 minutes is 540000 ms, giving
        // 540000/1000/60/5 = 1 and no expiry, while 10 minutes gives 2 and expires.
        long currentTime = System.currentTimeMillis();

        // number of elapsed five-minute periods
        long connectedDuration = (currentTime - connectTime) / 1000 / 60 / 5;
        AdminLogger.logDebug(LdapUtil.class,"connectionExpired", "currentTimeMillies:" + currentTime);
        AdminLogger.logDebug(LdapUtil.class,"connectionExpired", "record time:" + connectTime);

        // With connectTime still 0 the result is the number of periods since the epoch, so it is
        // always far above 1.
        if (connectedDuration > 1) {
            AdminLogger.logDebug(LdapUtil.class, "connectionExpired", "connection expired minutes:" + connectedDuration);
            return true;
        } else {
            AdminLogger.logDebug(LdapUtil.class, "connectionExpired", "connection not expired:" + connectedDuration);
        }

        return false;
    }

    /**
     * Scope "base" maps to object scope and "one" to one level; any other value, including the ""
     * passed by this class, gives a subtree search. The result holds at most pageSize entries in
     * server order.
     */
    public static synchronized Vector<SearchResult> searchData(String base, String scope, String filter) throws Exception {
        dirContext = getLdapConnection();
        SearchControls sc = new SearchControls();

        if (scope.equals("base")) {
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        } else if (scope.equals("one")) {
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        } else {
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }

        AdminLogger.logDebug(LdapUtil.class, "searchData", "base:" + base);
        AdminLogger.logDebug(LdapUtil.class, "searchData", "scope:" + scope);
        AdminLogger.logDebug(LdapUtil.class, "searchData", "filter:" + filter);

        NamingEnumeration namingEnu = null;
        Vector<SearchResult> result = new Vector<SearchResult>();

        // If the search throws, there is no enumeration and the finally block below is never
        // reached.
        namingEnu = dirContext.search(base, filter, sc);

        AdminLogger.logDebug(LdapUtil.class, "searchData", "search finished");

        try {
            int q = 0;

            while (namingEnu.hasMore()) {
                // The q++ inside this message is the counter the cap below reads, so it must stay
                // even if the log text changes.
                AdminLogger.logDebug(LdapUtil.class, "searchData", "result has more... now is " + (q++));

                SearchResult resultSet = (SearchResult) namingEnu.next();
                String name = resultSet.getName();

                AdminLogger.logDebug(LdapUtil.class, "searchData", "result name:" + name);

                result.add(resultSet);

                // will limited by page size;
                if (q >= pageSize) {
                    break;
                }
            }
        } finally {
            // Closing the enumeration releases the server-side search, also when the result is cut
            // short by the cap.
            namingEnu.close();
        }

        return result;
    }

    public static synchronized Vector<SearchResult> searchGroups(String searchString) throws Exception{
        // Connects only when both the filter and the URL are still empty, which loads the group
        // filter and base before first use.
        if(StringUtils.isEmpty(ldapGroupSearchFilter) && StringUtils.isEmpty(ldapUrl)){
            getLdapConnection();
        }

        // replace the "{0}" tag with the search string
        String ldapSearchFilter = ldapGroupSearchFilter.replace("{0}", escapeFilterValue(searchString));
        // Searches the whole subtree under the configured group base.
        return searchData(ldapGroupBaseDN, "", ldapSearchFilter);

    }

    /**
     * Resolves the user through the user search filter, requires exactly one match, finds that
     * user's groups through the membership filter, and returns true as soon as a group's
     * configured attribute holds a value equal to one of the configured admin groups.
     */
    public static synchronized boolean isUserIsInAdminGroup(String userId) throws Exception {
        if (userId == null){
            return false;
        }

        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "userId:" + userId);

        // Connecting first refreshes the filters and base DNs read below.
        dirContext = getLdapConnection();

        // keep only the part after the last slash
        if(userId.indexOf("/") > -1 && userId.length() > userId.indexOf("/")+1){
            // Keeps the text after the last slash: "realm/sub/jdoe" becomes "jdoe"; a value ending
            // in its only slash, such as "jdoe/", is left unchanged.
            userId = userId.substring(userId.lastIndexOf("/")+1);
        }

        // Escaping stops filter characters in the user id from changing the filter's structure.
        String searchFilter = ldapUserSearchFilter.replace("{0}", escapeFilterValue(userId));

        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "searchFilter:" + searchFilter);
        Vector<SearchResult> users = searchData(userBaseDN, "", searchFilter);
        // No match and several matches both end in false, so an ambiguous id never grants admin
        // rights.
        if(users.size() != 1){
            AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "user searching returns not only 1 user :" + users.size());

            //only 1 user should be returned
            return false;
        }

        SearchResult user = users.get(0);
        // The name is relative to the search base, so the base is appended to form the full DN:
        // "cn=jdoe" under "ou=users,o=org" becomes "cn=jdoe,ou=users,o=org".
        String userEntry = user.getName();
        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "user name:" + userEntry);

        if(!StringUtils.isEmpty(userBaseDN)){
            userEntry = userEntry + "," + userBaseDN;
        }

        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "user entry:" + userEntry);

        // replace the "{0}" tag with the user entry
        String membershipGroupSearchFilter = ldapUserMembershipSearchFilter.replace("{0}", escapeFilterValue(userEntry));

        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "membershipGroupSearchFilter:" + membershipGroupSearchFilter);

        // Each result is a group whose membership filter matched the user's full DN.
        Vector<SearchResult> groups = searchData(ldapGroupBaseDN, "", membershipGroupSearchFilter);

        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "groups found:" + groups.size());

        // The admin group list is read fresh on every call rather than taken from the snapshot.
        ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface().getApplicationConfig("navigator");
        SettingsConfig settingsConfig = appConfig.getSettingsConfig();
        List<String> adminGroupList = settingsConfig.getAdminLdapGroupsList();

        // The comma-joined string is only used for the log message below.
        StringBuilder adminGroupsStr = new StringBuilder("");
        for(int i=0; i<adminGroupList.size(); i++){
            if(i > 0){
                adminGroupsStr.append(",");
            }

            adminGroupsStr.append(adminGroupList.get(i));
        }

        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "adminGroupList:" + adminGroupsStr.toString());
        for(int i=0; i<groups.size(); i++){
            SearchResult group = groups.get(i);

            Attributes attributes = group.getAttributes();
            NamingEnumeration attNamingEnu = attributes.getAll();

            while (attNamingEnu.hasMore()) {
                Attribute attr = (Attribute) attNamingEnu.next();

                String attrType = attr.getID();

                AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "get attribute type:" + attrType);

                // Attribute IDs are matched to the configured group attribute without regard to
                // case.
                if (attrType.equalsIgnoreCase(ldapGroupAttribute)) {
                    AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "find attribute type:" + ldapGroupAttribute);

                    NamingEnumeration values = attr.getAll();
                    // get all values the attribute
                    while (values.hasMore()) {
                        Object oneVal = values.nextElement();

                        AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "get attribute value:" + oneVal);

                        // Values that are not strings are skipped.
                        if (oneVal instanceof String) {
                            for(int j=0; j<adminGroupList.size(); j++){
                                // Each whole value is compared to the admin group names ignoring
                                // case, so "CN=Admins,O=org" matches "cn=admins,o=org", but values
                                // that differ in spacing do not match.
                                if(adminGroupList.get(j).equalsIgnoreCase((String)oneVal)){
                                    AdminLogger.logDebug(LdapUtil.class, "ifUserIsInAdminGroup", "find admin group.");

                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when no group carries a matching value, including when no groups were found.
        return false;
    }

    /*
     * escapes the LDAP filter special characters of a value (RFC 4515)
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Encrypt the data with the ldap cipher
     *
     * @param text
     * @return encrypted data
     */
    @SuppressSecurityTrace
    public static String encript(String text) {
        String encryptedText = null;
        if (text == null)
        {
            return null;
        }
        if (text.isEmpty())
        {
            return text;
        }

        try {
            encryptedText = CryptoHelper.cipher("ldap").encrypt(text);
        } catch (Exception e) {
            NonServiceLogger.logError(JSONWebTokenUtil.class, "encript", "failed to encrypt", e);
        }
        return encryptedText;
    }

    /**
     * Decrypt the data encrypted with the ldap cipher
     *
     * @param text
     * @return decrypted text
     */
    @SuppressSecurityTrace
    public static String decrypt(String text) {
        String decryptedText = null;
        if (text == null)
        {
            return null;
        }
        if (text.isEmpty())
        {
            return text;
        }
        try {
            decryptedText = CryptoHelper.cipher("ldap").decrypt(text);
        } catch (Exception e) {
            NonServiceLogger.logError(JSONWebTokenUtil.class, "decrypt", "failed to decrypt", e);
        }
        return decryptedText;
    }

    /**
     * A failed close is logged and then swallowed; dirContext keeps its old reference, which
     * getLdapConnection replaces right after calling this.
     */
    private static void close() {
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (NamingException e) {
                AdminLogger.logDebug(LdapUtil.class, "close", "ldap close failed. " );

                e.printStackTrace();
            }
        }
    }
}
