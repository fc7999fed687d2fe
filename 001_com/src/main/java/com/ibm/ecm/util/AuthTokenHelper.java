package com.ibm.ecm.util;

import com.filenet.apiimpl.util.ConfigValueLookup;
import com.filenet.apiimpl.util.J2EEUtil;
import com.ibm.ecm.serviceability.Logger;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Determines whether the current user's CE auth token is an OAuth/OIDC token.
 */
public class AuthTokenHelper
{

	/**
	 * Set only when the CE auth token reports that it uses an HTTP auth header.
	 */
	private boolean hasOauthOidcToken = false;
	private String principalName;
	private String basicAuthorizationToken;
	private String selectedOidcProviderName;

	private AuthTokenHelper()
	{
		// intentionally blank
	}

	/**
	 * Return an instance of this class. The instance will be loaded with auth credentials for the currently logged
	 * in user, as far as the CE API supports them.
	 *
	 * @param request used for logging context
	 * @return instance of {@link AuthTokenHelper} where calls to {@link #isSSO()} return true or false
	 */
	public static AuthTokenHelper createInstance(
			final HttpServletRequest request
	)
	{
		final String methodName = "createInstance";
		Logger.logEntry(AuthTokenHelper.class, methodName, request);
		final AuthTokenHelper authTokenHelper = new AuthTokenHelper();

		try
		{
			final J2EEUtil j2eeUtil = J2EEUtil.getInstance();

			// looked up by reflection since older CE API versions lack these methods
			final Method getAuthTokenFromSubject =
					j2eeUtil.getClass().getMethod("getAuthTokenFromSubject");

			// Retrieve authToken if present.
			final Object authTokenClass = getAuthTokenFromSubject.invoke(j2eeUtil);

			// With no token, every field keeps its default and isSSO() returns false.
			if (authTokenClass != null)
			{
				final Method getPrincipalName =
						authTokenClass.getClass().getMethod("getPrincipalName");
				authTokenHelper.principalName = (String) getPrincipalName.invoke(authTokenClass);

				Logger.logDebug(AuthTokenHelper.class, methodName, request,
						"principal name: "
								+ authTokenHelper.principalName);

				final Method usesHttpAuthHeader =
						authTokenClass.getClass().getMethod("usesHttpAuthHeader");
				final Object isOidcToken = usesHttpAuthHeader.invoke(authTokenClass);

				Logger.logDebug(AuthTokenHelper.class, methodName, request,
						"usesHttpAuthHeader: "
								+ isOidcToken);
				// Boolean.TRUE.equals treats a null or non-Boolean result as false.
				if (Boolean.TRUE.equals(isOidcToken))
				{
					authTokenHelper.hasOauthOidcToken = true;

					final Method getHttpAuthHeader =
							authTokenClass.getClass().getMethod("getHttpAuthHeader");
					authTokenHelper.basicAuthorizationToken = (String) getHttpAuthHeader.invoke(authTokenClass);

					Logger.logDebug(AuthTokenHelper.class, methodName, request,
							"basicAuthorizationToken present: "
									+ (authTokenHelper.getBasicAuthorizationToken() != null));

				}
			}
		}
		catch (final Throwable t)
		{
			// No failure propagates, including a method missing from an older CE API. The helper
			// is returned with the fields set before the failure, and logging happens only when
			// debug logging is on.
			if (Logger.isDebugLogged())
			{
				if (t instanceof NoSuchMethodException)
				{
					final String message = "Insufficent CE API version - missing method: ";
					Logger.logWarning(AuthTokenHelper.class, methodName, request, message + t.getMessage());
				}
				else
				{
					Logger.logError(AuthTokenHelper.class, methodName, request,
							"Could not retrieve AuthToken information", t);
				}
			}
		}

		// Now that we have the basic authorization token, lookup the OAuth/OIDC provider
		// based on the configured list of provider names
		if (authTokenHelper.getBasicAuthorizationToken() != null)
		{
			// The provider lookup runs only when an auth header token was obtained.
			try
			{
				final String providerNames =
						ConfigValueLookup.getValue("com.filenet.authentication.providers", null);
				Logger.logDebug(AuthTokenHelper.class, methodName, request,
						"provider names = " + providerNames);
				if (providerNames != null && providerNames.trim().length() > 0)
				{
					// Entries are used exactly as split: "a,b" yields "a" and "b", each compared
					// with cookie names ignoring case.
					final String[] providerNameArray = providerNames.split(",");
					final Cookie[] cookies = request.getCookies();
					// The first cookie whose name matches any configured provider wins; later
					// cookies are not checked.
					for (final Cookie cookie : cookies)
					{
						final String cookieName = cookie.getName();
						Logger.logDebug(AuthTokenHelper.class, methodName, request,
								"cookie name: " + cookieName);
						for (final String providerName : providerNameArray)
						{
							if (providerName.equalsIgnoreCase(cookieName))
							{
								authTokenHelper.selectedOidcProviderName = providerName;
								Logger.logDebug(AuthTokenHelper.class, methodName, request,
										"selectedOidcProviderName: "
												+ authTokenHelper.getSelectedOidcProviderName());
								break;
							}
						}
						// The inner break only leaves the provider loop; this check ends the
						// cookie loop too.
						if (authTokenHelper.getSelectedOidcProviderName() != null)
						{
							break;
						}
					}
				}
			}
			catch (final Throwable t)
			{
				Logger.logError(AuthTokenHelper.class, methodName, request,
						"Unable to determine the selected OAuth/OIDC provider name!", t);
			}
		}

		Logger.logExit(AuthTokenHelper.class, methodName, request);
		return authTokenHelper;
	}

	public boolean isSSO()
	{
		return hasOauthOidcToken;
	}

	public String getPrincipalName()
	{
		return principalName;
	}

	public String getBasicAuthorizationToken()
	{
		return basicAuthorizationToken;
	}

	public String getSelectedOidcProviderName()
	{
		return selectedOidcProviderName;
	}

}
