package com.ibm.ecm.struts.actions.authentication;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.util.Util;
import com.ibm.websphere.security.WSSecurityHelper;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.webservices.engine.encoding.Base64;
import com.ibm.wsspi.security.auth.callback.WSCallbackHandlerFactory;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A utility class that enables the Navigator application to leverage WebSphere's
 * SSO capabilities via LTPA (Lightweight Third Party Authentication).
 */
public class LTPASSOLogon {

	// LTPA cookie names
	public static String LTPA2_TOKEN = "LtpaToken2";
	public static String LTPA_TOKEN = "LtpaToken";

	/**
	 * Determines if an LTPA token exists in the request.
	 * 
	 * @param request
	 * @return boolean
	 */
	public static boolean doesLTPATokenExist(HttpServletRequest request) {
		// An empty token counts as absent, the same as null.
		String token = getLTPAToken(request);
		return (token != null && !token.isEmpty());
	}

	/**
	 * Retrieves the value of the named cookie from the given cookies.
	 * 
	 * @param request
	 * @param cookies
	 * @param cookieName
	 * @param caseSensitiveCompare
	 * @return the cookie value
	 */
	private static String retrieveCookieValue(HttpServletRequest request, Cookie[] cookies, String cookieName,
			boolean caseSensitiveCompare) {
		// logging attributes
		String methodName = "retrieveCookieValue";

		String cookieValue = null;
		boolean found = false;

		// process all of the cookies until we find a match
		for (int i = 0; i < cookies.length; i++) {
			String name = cookies[i].getName();
			if (caseSensitiveCompare ? name.equals(cookieName) : name.equalsIgnoreCase(cookieName)) {
				cookieValue = cookies[i].getValue();
				found = true;
				Logger.logDebug(LTPASSOLogon.class, methodName, request, " Found cookie " + name);
				break;
			}
		}

		if (!found) {
			Logger.logDebug(LTPASSOLogon.class, methodName, request, " The cookie " + cookieName + " was not found ("
					+ (caseSensitiveCompare ? "case-sensitive" : "case-insensitive") + ")");
		}

		// Null means no cookie matched, while a matching cookie with an empty value returns an
		// empty string.
		return cookieValue;
	}

	/**
	 * Retrieves the LTPA token from the current Subject or from the cookies in the HTTP request.
	 * 
	 * @param request
	 * @return cookie value
	 */
	public static String getLTPAToken(HttpServletRequest request) {
		// logging attributes
		String methodName = "getLTPAToken";
		Logger.logEntry(LTPASSOLogon.class, methodName, request);

		String ltpaToken = null;

		// attempt to get the LTPA token from the current Subject
		ltpaToken = getRunAsSubjectLTPAToken(request);

		// A token from the current authenticated Subject wins. Cookies are read only when there is
		// no such Subject or it carries no credential token.
		if (ltpaToken != null) {
			Logger.logDebug(LTPASSOLogon.class, methodName, request, " Created the LTPA token from the current Subject");
		} else {
			// attempt to get the cookies
			Cookie[] theCookies = request.getCookies();

			String cookie = null;
			// getCookies returns null when the request carries no cookies, and retrieveCookieValue
			// must never get a null array.
			if (theCookies != null && theCookies.length > 0) {
				// see if the cookie exists using case-sensitive comparison
				cookie = LTPA2_TOKEN;
				// Lookup order is LtpaToken2 exact, LtpaToken2 any case, LtpaToken exact, then
				// LtpaToken any case. The exact pass runs first so that a cookie whose name
				// differs only in case, and appears earlier in the array, cannot shadow the exact
				// name.
				ltpaToken = retrieveCookieValue(request, theCookies, cookie, true);

				// if the cookie wasn't found, try again without using case-sensitive comparison
				if (ltpaToken == null) {
					ltpaToken = retrieveCookieValue(request, theCookies, cookie, false);
					// if the cookie wasn't found, try looking for the old LTPA token instead
					if (ltpaToken == null) {
						cookie = LTPA_TOKEN;
						ltpaToken = retrieveCookieValue(request, theCookies, cookie, true);
						if (ltpaToken == null) {
							ltpaToken = retrieveCookieValue(request, theCookies, cookie, false);
						}
					}
				}
			}

			// Here cookie holds the last name tried, so when a token was found it names the cookie
			// that matched, in whichever case it was sent.
			if (ltpaToken != null) {
				Logger.logDebug(LTPASSOLogon.class, methodName, request, " Retrieved the LTPA token value from the " + cookie
						+ " cookie");
			} else {
				Logger.logDebug(LTPASSOLogon.class, methodName, request, " No LTPA token");
			}

		}

		Logger.logExit(LTPASSOLogon.class, methodName, request);

		return ltpaToken;
	}

	/**
	 * Get username without realm from subject.
	 * 
	 * @param request
	 * @param subject
	 * @return user name
	 */
	public static String getUserName(HttpServletRequest request, Subject subject) {
		// logging attributes
		String methodName = "getUserName";

		String userName = "";

		if (subject != null) {
			// Get name
			try {
				// Only the first public WSCredential is used. If the set holds several, which one
				// comes first depends on the set's iteration order.
				Set<WSCredential> pubs = subject.getPublicCredentials(WSCredential.class);
				if (pubs.size() > 0) {
					WSCredential wsc = pubs.iterator().next();
					if (wsc != null) {
						userName = wsc.getSecurityName();
						Logger.logDebug(LTPASSOLogon.class, methodName, request, " subject public credential security name ="
								+ userName);
					}
				}
			} catch (Throwable t) {
				Logger.logDebug(LTPASSOLogon.class, methodName, request, t.getMessage());
			}

			// couldn't find name from public credentials so try from the principal list
			if (userName == null || userName.isEmpty()) {
				Set<Principal> principals = subject.getPrincipals();
				if (principals.size() > 0) {
					Principal principal = principals.iterator().next();
					if (principal != null) {
						userName = principal.getName();
						Logger.logDebug(LTPASSOLogon.class, methodName, request, " subject principal user name =" + userName);
					}
				}
			}

			// Extract the short user name
			userName = Util.getUserNameFromPrincipalName(userName);
		}

		// Returns an empty string when subject is null.
		Logger.logDebug(LTPASSOLogon.class, methodName, request, " user name =" + userName);
		return userName;
	}

	/**
	 * Get full user name including realm from subject.
	 * 
	 * @param request
	 * @param subject
	 * @return user name
	 */
	public static String getFullUserName(HttpServletRequest request, Subject subject) {
		// logging attributes
		String methodName = "getFullUserName";

		// Unlike getUserName, the realm-qualified name is returned without extracting the short
		// user name.
		String userName = "";

		if (subject != null) {
			// Get name
			try {
				Set<WSCredential> pubs = subject.getPublicCredentials(WSCredential.class);
				if (pubs.size() > 0) {
					WSCredential wsc = pubs.iterator().next();
					if (wsc != null) {
						userName = wsc.getRealmSecurityName();
						Logger.logDebug(LTPASSOLogon.class, methodName, request,
								" subject public credential realm security name =" + userName);
					}
				}
			} catch (Throwable t) {
				Logger.logDebug(LTPASSOLogon.class, methodName, request, t.getMessage());
			}

			// couldn't find name from public credentials so try from the principal list
			if (userName == null || userName.isEmpty()) {
				Set<Principal> principals = subject.getPrincipals();
				if (principals.size() > 0) {
					Principal principal = principals.iterator().next();
					if (principal != null) {
						userName = principal.getName();
						Logger.logDebug(LTPASSOLogon.class, methodName, request, " subject principal user name =" + userName);
					}
				}
			}
		}

		Logger.logDebug(LTPASSOLogon.class, methodName, request, " user name =" + userName);
		return userName;
	}

	/**
	 * Display the fields in a JAAS Subject.
	 * 
	 * @param subject to dump
	 * @param request HTTP Servlet request, may be null
	 */
	public static void dumpSubject(Subject subject, HttpServletRequest request) {
		// check first whether we need to run this method
		if (Logger.getLogLevel() < 4)
			return;

		// logging attributes
		String methodName = "dumpSubject";

		if (subject != null) {
			Set<Principal> principals = subject.getPrincipals();
			if (principals.size() > 0) {
				Principal principal = principals.iterator().next();
				if (principal != null) {
					Logger.logDebug(LTPASSOLogon.class, methodName, request, "First principal = " + principal);

					String principalName = principal.getName();
					Logger.logDebug(LTPASSOLogon.class, methodName, request, "      name = " + principalName);
					Logger.logDebug(LTPASSOLogon.class, methodName, request, "      user = "
							+ Util.getUserNameFromPrincipalName(principalName));
				}
			}

			Set<WSCredential> pubs;
			// Public and private credentials are read in separate try blocks, so a failure in one
			// still lets the other be logged.
			try {
				pubs = subject.getPublicCredentials(WSCredential.class);
				if (pubs != null && !pubs.isEmpty()) {
					WSCredential wsc = pubs.iterator().next();
					if (wsc != null) {
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "First public credential = " + wsc);
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      AccessId = " + wsc.getAccessId());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      Expiration = "
								+ wsc.getExpiration());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      OID = " + wsc.getOID());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      PrimaryGroupId = "
								+ wsc.getPrimaryGroupId());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      RealmName = " + wsc.getRealmName());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      RealmSecurityName = "
								+ wsc.getRealmSecurityName());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      RealmUniqueSecurityName = "
								+ wsc.getRealmUniqueSecurityName());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      SecurityName = "
								+ wsc.getSecurityName());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      UniqueSecurityName = "
								+ wsc.getUniqueSecurityName());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      BasicAuth = " + wsc.isBasicAuth());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      Current = " + wsc.isCurrent());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      Destroyed = " + wsc.isDestroyed());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      Forwardable = " + wsc.isForwardable());
						Logger.logDebug(LTPASSOLogon.class, methodName, request,
								"      Unauthenticated = " + wsc.isUnauthenticated());
					}
				}
			} catch (Throwable e) {
				Logger.logError(LTPASSOLogon.class, methodName, request, e);
			}

			try {
				pubs = subject.getPrivateCredentials(WSCredential.class);
				if (pubs != null && !pubs.isEmpty()) {
					WSCredential wsc = pubs.iterator().next();
					if (wsc != null) {
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "First private credential = " + wsc);
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      securityRealmName= "
								+ wsc.getRealmSecurityName());
						Logger.logDebug(LTPASSOLogon.class, methodName, request, "      user = " + wsc.getSecurityName());
					}
				}
			} catch (Throwable e) {
				Logger.logError(LTPASSOLogon.class, methodName, request, e);
			}
		}
	}

	/**
	 * Get the WebSphere security realm from the subject.
	 * 
	 * @param subject JAAS Subject
	 * @param request HTTP Servlet request, may be null
	 * @return String name of the realm the Subject was created in
	 */
	public static String getRealmName(Subject subject, HttpServletRequest request) {
		// logging attributes
		String methodName = "getSecurityRealm";

		// Empty realm names are turned into null below, so callers only need to check for null.
		String securityRealm = null;

		if (subject != null) {
			Set<WSCredential> pubs;
			try {
				pubs = subject.getPublicCredentials(WSCredential.class);
				if (pubs != null && !pubs.isEmpty()) {
					WSCredential wsc = pubs.iterator().next();
					if (wsc != null) {
						securityRealm = wsc.getRealmName();
						Logger.logDebug(LTPASSOLogon.class, methodName, request,
								"First public credential security realm name= " + securityRealm);
					}
				}
			} catch (Throwable e) {
				Logger.logError(LTPASSOLogon.class, methodName, request, e);
			}

			// couldn't find realm from public credentials so try from the private credentials list
			if (securityRealm == null || securityRealm.isEmpty()) {
				// Private credentials are consulted only when the public ones gave no realm or an
				// empty one.
				try {
					pubs = subject.getPrivateCredentials(WSCredential.class);
					if (pubs != null && !pubs.isEmpty()) {
						WSCredential wsc = pubs.iterator().next();
						if (wsc != null) {
							securityRealm = wsc.getRealmName();
							Logger.logDebug(LTPASSOLogon.class, methodName, request,
									"First private credential security realm name= " + securityRealm);
						}
					}
				} catch (Throwable e) {
					Logger.logError(LTPASSOLogon.class, methodName, request, e);
				}
			}
		}
		// filter out empty string realms
		if (securityRealm != null && securityRealm.isEmpty())
			securityRealm = null;

		return securityRealm;
	}

	/**
	 * Get the WebSphere caller Subject, or the runAs Subject if there is no caller Subject.
	 * 
	 * @return WebSphere Subject, or null if it is not authenticated
	 * @throws Exception
	 */
	public static Subject getCurrentSubject() throws Exception {
		// logging attributes
		String methodName = "getCurrentSubject";

		// The caller Subject is preferred, and the runAs Subject is consulted only when there is
		// no caller Subject.
		Subject subject = WSSubject.getCallerSubject();
		NonServiceLogger.logDebug(LTPASSOLogon.class, methodName, "WebSphere getCallerSubject() " + (subject != null ? subject : "Subject: null") );
		
		if (subject == null) {
			subject = WSSubject.getRunAsSubject();
			NonServiceLogger.logDebug(LTPASSOLogon.class, methodName, "WebSphere runAsSubject() " + (subject != null ? subject : "Subject: null") );
		}
		
		if (subject != null) {
			// The application server will create a default subject with unauthenticated credential in some situations.
			// Need to check the credential before use.
			Set<WSCredential> pubs = subject.getPublicCredentials(WSCredential.class);

			if (pubs != null && !pubs.isEmpty()) {
				WSCredential wsc = pubs.iterator().next();

				// Only the first public credential is checked. The sentinel name matches in any
				// case.
				if (wsc == null || wsc.getSecurityName() == null || wsc.getSecurityName().equalsIgnoreCase("UNAUTHENTICATED") ) {
					// no security name or is unauthenticated, consider the Subject invalid
					subject = null;
					NonServiceLogger.logDebug(LTPASSOLogon.class, methodName, "The WebSphere Subject is not authenticated");	
				}
			} else {
				// no public credentials, consider the Subject invalid
				subject = null;
				NonServiceLogger.logDebug(LTPASSOLogon.class, methodName, "The WebSphere Subject credentials list is empty");				
			}
		}
		
		// Null covers no Subject, no public credentials and an unauthenticated credential.
		// Exceptions from WSSubject propagate to the caller.
		return subject;
	}

	/**
	 * Get the LTPA Token from the current subject.
	 * 
	 * @param request HTTP request, may be null
	 * @return base64 encoded LTPA token
	 */
	public static String getRunAsSubjectLTPAToken(HttpServletRequest request) {
		// logging attributes
		String methodName = "getRunAsSubjectLTPAToken";

		try {

			// getCurrentSubject returns only Subjects with a non-empty public credential set whose
			// first entry has a security name. That keeps the iterator and user below from hitting
			// an empty set or null on this path.
			Subject subject = getCurrentSubject();
			if (subject == null)
				return null;
			Set<WSCredential> pubs = subject.getPublicCredentials(WSCredential.class);
			WSCredential wsc = pubs.iterator().next();

			String user = wsc.getSecurityName(); // obtain requester

			if (user.equalsIgnoreCase("UNAUTHENTICATED")) // do not consider unauthenticated credential as it's a default
				return null;

			// The raw token bytes may be absent even for an authenticated credential. In that case
			// null is returned and getLTPAToken falls back to cookies.
			byte[] ltpaToken = wsc.getCredentialToken();
			if (ltpaToken == null)
				return null;

			// encoding the LTPA token
			String ltpaTokenStr = Base64.encode(ltpaToken);

			// Encoded to the same base64 text form as the cookie value, so callers treat both
			// sources alike and acceptLTPACookie can decode either.
			return ltpaTokenStr;
		} catch (Throwable e) {
			// Any failure, including from WSSubject, yields null rather than an exception.
			Logger.logDebug(LTPASSOLogon.class, methodName, request, e.getMessage());
			return null;
		}
	}

	/**
	 * Remove the LTPA token cookie.
	 * 
	 * @param request HTTP request
	 * @param response HTTP response
	 */
	public static void removeLTPACookie(HttpServletRequest request, HttpServletResponse response) {
		// Delegates entirely to WebSphere, which revokes its own SSO cookies on the response.
		WSSecurityHelper.revokeSSOCookies(request, response);
	}

	/**
	 * Do a JAAS login using the passed credentials and return the subject it creates.
	 * 
	 * @param userid
	 * @param realmName
	 * @param password
	 * @param request
	 * @param response
	 * @return subject JAAS subject
	 * @throws Exception
	 */
	public static Subject doJAASLogin(String userid, String realmName, String password, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// logging attributes
		String methodName = "doJAASLogin";

		// A null or empty password returns null without attempting a login or throwing.
		if (password == null || password.isEmpty())
			return null;

		CallbackHandler cbh = WSCallbackHandlerFactory.getInstance().getCallbackHandler(userid, realmName, password,
				request, response, null);

		LoginContext lc = new LoginContext(ContainerLogonAction.NAVIGATOR_STANZA, cbh);
		// A failed login throws out of this method, so the runAs Subject is set only after a
		// successful login.
		lc.login();
		Subject subject = lc.getSubject();
		WSSubject.setRunAsSubject(subject);

		Logger.logDebug(LTPASSOLogon.class, methodName, request, " LTPA token creation subject=" + subject);
		return subject;

	}

	/**
	 * Dump HTTP headers to the log file as INFO messages
	 * 
	 * @param request HTTP Servlet Request
	 */
	public static void dumpHeaders(HttpServletRequest request) {
		// logging attributes
		String methodName = "dumpHeaders";

		Enumeration e = request.getHeaderNames();
		while (e.hasMoreElements()) {
			String headerName = (String) e.nextElement();
			if (headerName != null && headerName.length() > 0) {
				String headerVal = request.getHeader(headerName);
				// do not write cookies or credentials to the log
				if (headerName.equalsIgnoreCase("Cookie") || headerName.equalsIgnoreCase("Authorization")) {
					headerVal = "********";
				}
				// Every header is logged at INFO on each call, whatever the debug level.
				Logger.logInfo(LTPASSOLogon.class, methodName, request, " headerName: " + headerName + "  = "
						+ headerVal);
			}
		}
	}

	/**
	 * Set the caller Subject by creating a JAAS Subject with the LTPA from the cookies.
	 * 
	 * @param request HTTP Servlet Request
	 * @return JAAS Subject
	 * @throws Exception
	 */
	public static Subject acceptLTPACookie(HttpServletRequest request) throws Exception {
		// logging attributes
		String methodName = "acceptLTPACookie";

		// dump headers
		dumpHeaders(request);

		Subject subject = null;

		// Get LTPA token from cookies and create a Subject
		// If subject already created, no need to create subject constructed with LTPA token
		String ltpaTokenStr = LTPASSOLogon.getLTPAToken(request);

		// The token may come from the current Subject rather than a cookie, since getLTPAToken
		// tries the Subject first.
		if (ltpaTokenStr != null && !ltpaTokenStr.isEmpty()) {
			Logger.logDebug(LTPASSOLogon.class, methodName, request, " LTPA token exists");

			try {
				// An existing caller Subject is returned as is, and the token is not used to build
				// a new one.
				subject = WSSubject.getCallerSubject();

				if (subject == null) {
					// decode the LTPA token
					byte[] ltpaToken = Base64.decode(ltpaTokenStr);

					CallbackHandler h = WSCallbackHandlerFactory.getInstance().getCallbackHandler(ltpaToken);
					LoginContext lc = new LoginContext("WSLogin", h);
					lc.login();
					subject = lc.getSubject();
					// Setting the runAs Subject lets later getCurrentSubject calls find it when
					// there is no caller Subject.
					if (subject != null) {
						WSSubject.setRunAsSubject(subject);
					}
				}

				// Dumping only happens at level 4 or above, the same threshold dumpSubject checks
				// itself.
				if (subject != null && Logger.getLogLevel() >= 4) {
					// WebSphere authentication to Content Navigator seemed to work
					LTPASSOLogon.dumpSubject(subject, request); // dump subject if in verbose mode
					String user = LTPASSOLogon.getUserName(request, subject);
					Logger.logDebug(LTPASSOLogon.class, methodName, request, "LTPA authenticated user " + user
							+ " and a valid subject found. Using the LTPA token subject for authentication.");
				}
			} catch (Throwable e) {
				// On failure the Subject assigned so far is returned: null if the login itself
				// threw, non-null if only a later step failed.
				Logger.logDebug(LTPASSOLogon.class, methodName, request, e.getMessage());
			}

		} else {
			Logger.logDebug(LTPASSOLogon.class, methodName, request, " LTPA token does not exist");
		}

		return subject;
	}
}
