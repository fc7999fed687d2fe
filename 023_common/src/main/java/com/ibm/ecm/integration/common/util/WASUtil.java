/*
 * Reads request and server security data from WebSphere: the LTPA cookie of a servlet request, a
 * WebSphere variable expanded through the AdminOperations MBean, the caller's user id from the
 * current security subject, and a user name and password stored under a J2C authentication alias.
 * Each static method stands alone, with no shared state beyond the logger and no required call
 * order. getWASVariable and getAuthenticatedUserid log failures at error level and rethrow them.
 * getJ2CAlias instead logs at warn and returns null.
 */
package com.ibm.ecm.integration.common.util;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.wsspi.security.auth.callback.WSMappingCallbackHandlerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class for working with WebSphere.  All of these methods
 * are WebSphere-specific.
 */
public class WASUtil
{
    private static Log logger = LogFactory.getLog(AppServerUtil.class);

    /**
     * Returns the ltpa token from cookie
     */
    public static String getLtpaToken(HttpServletRequest request)
    {
        // The cookie name is matched case-insensitively and the first match wins. The result is
        // null when the request has no cookies or none is named LtpaToken.
        Cookie[] cookies =  request.getCookies();
        String cookievalue = null;
        if ( cookies != null )
        {
            for ( int i = 0; i < cookies.length; i++ )
            {
                if ( cookies[i].getName().equalsIgnoreCase("LtpaToken"))
                {
                    cookievalue = cookies[i].getValue();
                    break;
                }
            }
        }
        return cookievalue;
    }

    /**
     * Returns a WebSphere variable value
     * @param variableName The name of the WebSphere variable
     * @return The value of the variable
     */
    public static String getWASVariable(String variableName) throws Throwable
    {
        // The empty string is returned when no AdminOperations MBean is found or the invoke result
        // is null, so a caller receives "" rather than null in those cases.
        String variableValue = "";
        try
        {
            AdminService adminService = AdminServiceFactory.getAdminService();
            // The pattern matches any MBean in the WebSphere domain whose type key is
            // AdminOperations. If several match, only the first one the result set's iterator
            // yields is used.
            ObjectName queryName = new javax.management.ObjectName("WebSphere:*,type=AdminOperations");
            Set objs =  adminService.queryNames(queryName,null);

            if (!objs.isEmpty())
            {
                ObjectName thisObj = (ObjectName) objs.iterator().next();

                String opName = "expandVariable";
                String[] signature = new String[]{"java.lang.String"};
                // The name is wrapped in variable syntax for expandVariable; for example, a
                // variableName of X is sent as ${X}.
                String[] params = new String[]{"${"+variableName+"}"};

                Object retVal = adminService.invoke(thisObj, opName, params, signature);
                if (retVal != null)
                {
                    variableValue = (String) retVal;
                }
            }
            return variableValue;
        }
        catch(MalformedObjectNameException e)
        {
            // Every catch block here logs the message and class at error level and rethrows the
            // same exception unchanged. The specific catches therefore behave exactly like the
            // final Throwable catch.
            if (logger.isErrorEnabled())
            {
                logger.error("ERROR '" + e.getMessage() + "' (" + e.getClass().getName() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            throw e;
        }
        catch(InstanceNotFoundException e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error("ERROR '" + e.getMessage() + "' (" + e.getClass().getName() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            throw e;
        }
        catch(MBeanException e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error("ERROR '" + e.getMessage() + "' (" + e.getClass().getName() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            throw e;
        }
        catch(ReflectionException e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error("ERROR '" + e.getMessage() + "' (" + e.getClass().getName() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            throw e;
        }
        catch(Throwable e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error("ERROR '" + e.getMessage() + "' (" + e.getClass().getName() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            throw e;
        }
    }

    /**
     * @return the name of the authenticated user, or null if user is unauthenticated
     * @throws Throwable.
     */
    public static String getAuthenticatedUserid() throws Throwable
    {
        // The result stays null when there is no caller subject, no WSCredential, an
        // unauthenticated credential, or a security name without a usable slash.
        String userid = null;
        try
        {
            // Determine the authenticated identity of the calling context.
            // A failure to obtain the caller subject is ignorable and is
            // only logged at TRACE level.
            Subject subject = null;
            try
            {
                subject = WSSubject.getCallerSubject();
            }
            catch (WSSecurityException wsse)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("Ignorable Error '" + wsse.getMessage() + "' (" + wsse.getClass().getName() + ")", wsse); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }

            if (subject != null)
            {
                // only the first public WSCredential is examined
                Iterator credentials = subject.getPublicCredentials(com.ibm.websphere.security.cred.WSCredential.class).iterator();
                if (credentials.hasNext())
                {
                    WSCredential wsCredential = (WSCredential)credentials.next();
                    if (!wsCredential.isUnauthenticated())
                    {
                        String secName = wsCredential.getRealmSecurityName();

                        // Only the text after the last slash is kept. For example, realm/jdoe
                        // gives jdoe, while a name with no slash or ending in a slash, such as
                        // realm/, leaves userid null.
                        int idx = secName.lastIndexOf("/"); //$NON-NLS-1$
                        if (idx >= 0 && !secName.endsWith("/")) //$NON-NLS-1$
                            userid = secName.substring(idx + 1);
                    }
                }
            }

            return userid;
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
            {
                logger.error("ERROR '" + e.getMessage() + "' (" + e.getClass().getName() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            throw e;
        }
    }

    /**
     * Get user id/password from WAS j2c authentication data.
     * @param j2cAliasName the authentication alias name
     * @return user id/password as a J2CAlias, or null if no authentication data
     */
    public static J2CAlias getJ2CAlias(String j2cAliasName)
    {
        J2CAlias j2cAlias = null;
        try
        {
            // A null or empty alias name skips the login entirely and returns null.
            if (j2cAliasName != null && !j2cAliasName.isEmpty())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Loading J2C authentication alias "+ j2cAliasName);
                }
                Map map = new HashMap();
                // The alias name is handed to the mapping callback handler under this key. The
                // handler then supplies it to the DefaultPrincipalMapping login configuration used
                // below.
                map.put("com.ibm.mapping.authDataAlias", j2cAliasName);
                CallbackHandler callbackHandler = WSMappingCallbackHandlerFactory.getInstance()
                    .getCallbackHandler(map, null);
                LoginContext loginContext = new LoginContext("DefaultPrincipalMapping", callbackHandler);
                loginContext.login();
                Subject subject = loginContext.getSubject();
                Set credentials = subject.getPrivateCredentials();
                if (!credentials.isEmpty())
                {
                    // Only the first private credential is read, and it is cast to
                    // PasswordCredential. Any other type throws ClassCastException, which the
                    // catch below turns into a null result.
                    PasswordCredential passwordCredential = (PasswordCredential) credentials.iterator().next();
                    String user = passwordCredential.getUserName();
                    // The char[] password is copied into a String for J2CAlias.
                    String password = new String(passwordCredential.getPassword());
                    j2cAlias = new J2CAlias(user, password);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Loaded J2C authentication alias "+ j2cAliasName+", username = "+user);
                    }
                }
                else if (logger.isDebugEnabled())
                {
                    logger.debug("J2C authentication alias "+ j2cAliasName+" does not have a credential.");
                }
                // Logout is reached only when every step above it completed without throwing.
                loginContext.logout();
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Empty J2C alias name");
                }
            }
        }
        catch (Exception ex)
        {
            // Any Exception from the lookup or login is logged at warn and yields null, so a
            // caller cannot tell a failure from a missing alias.
            if (logger.isWarnEnabled())
            {
                logger.warn("Error in Loading J2C authentication alias "+ j2cAliasName);
                logger.warn(ex);
            }
            j2cAlias = null;
        }
        return j2cAlias;
    }

}
