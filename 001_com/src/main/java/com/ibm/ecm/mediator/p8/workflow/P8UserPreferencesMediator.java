/*
 * Builds user preference JSON from a user info object and a workflow session: name, email, a list
 * of locale choices with the selected one, the proxy user, and ten notification booleans, each one
 * bit of a flag integer. Preferences are produced only when user info is set and no mode is given.
 * The security token is added regardless of that. The session must be set whenever preferences are
 * built.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWUserInfo;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8UserPreferencesMediator extends BaseMediator {

	private VWSession vwSession = null;
	private VWUserInfo userInfo = null;
	private String mode = null;

	public P8UserPreferencesMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	public void setVWSession (VWSession vwSession) {
		this.vwSession = vwSession;
	}

	public void setUserInfo (VWUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setMode (String mode) {
		this.mode = mode;
	}

	/*
	 * @return JSONAware object
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject () {
		String methodName = "toJSONObject";

		// start with the super object
		JSONObject jsonObject = super.toJSONObject();

		try {
			// Any non-null mode suppresses the preferences block entirely.
			if ((userInfo != null) && (mode == null)) {
				// content
				JSONObject jsonPreferences = new JSONObject();

				jsonPreferences.put("name", userInfo.getName());
				jsonPreferences.put("emailAddress", userInfo.getEMailAddress());

				Locale preferredLocale = userInfo.getPreferredLocale();
				Locale[] supportedLocales = vwSession.fetchAvailableLocales();

				// With no supported locales, the server locale becomes both the only choice and
				// the selected one. Without a server locale, only renderPreferredLocale "false" is
				// written and no locale lists.
				if ((supportedLocales == null) || (supportedLocales.length <= 0)) {
					Locale serverLocale = vwSession.fetchServerLocale();

					if (serverLocale == null) {
						jsonPreferences.put("renderPreferredLocale", "false");
					}
					else {
						JSONArray jsonLocales = new JSONArray();
						jsonLocales.add(serverLocale.getDisplayName());

						jsonPreferences.put("selectedLocale", serverLocale.getDisplayName());
						jsonPreferences.put("preferredLocales", jsonLocales);
					}
				}
				else { // supporteLocales not null and have values
					JSONArray jsonLocales = new JSONArray();
					// The first list entry is the localized server-default label, not a locale,
					// and the supported locales follow in session order. For example, two
					// supported locales give three entries.
					String useServerDefault = messageResources.getMessage(locale, "process.user.info.server.locale");
					jsonLocales.add(useServerDefault);

					boolean found = false;

					for (int i = 0; i < supportedLocales.length; i++) {
						Locale supportedLocale = supportedLocales[i];

						jsonLocales.add(supportedLocale.getDisplayName());

						// only look for match if we're not already found and the
						// preferred locale has a value
						if (!found) {
							if ((preferredLocale != null) && preferredLocale.equals(supportedLocale)) {
								jsonPreferences.put("selectedLocale", preferredLocale.getDisplayName());
								found = true;
							}
						}
					}

					jsonPreferences.put("preferredLocales", jsonLocales);
				}

				// The proxy keys are left out when the user has no proxy.
				VWParticipant participant = userInfo.getProxyUserNamePx();
				if (participant != null) {
					jsonPreferences.put("proxyUserDisplayName", participant.getDisplayName());
					jsonPreferences.put("proxyUserShortName", participant.getParticipantName());
				}

				// Each preference below tests one bit. For example, flags 5 sets stepNewAssignment
				// (1) and stepReminders (4) and leaves stepExpiredDeadline (2) false.
				int flags = userInfo.getNotificationFlags();
				jsonPreferences.put("stepNewAssignment",
						getNotificationFlag(flags, 1));
				jsonPreferences.put("stepExpiredDeadline",
						getNotificationFlag(flags, 2));
				jsonPreferences.put("stepReminders",
						getNotificationFlag(flags, 4));
				jsonPreferences.put("stepMilestoneReached",
						getNotificationFlag(flags, 512));
				jsonPreferences.put("trackerNewAssignment",
						getNotificationFlag(flags, 32));
				jsonPreferences.put("trackerDeadlineReminders",
						getNotificationFlag(flags, 64));
				jsonPreferences.put("trackerDeadlineExpired",
						getNotificationFlag(flags, 16));
				jsonPreferences.put("trackerException",
						getNotificationFlag(flags, 8));
				jsonPreferences.put("trackerExpiredDeadline",
						getNotificationFlag(flags, 128));
				jsonPreferences.put("trackerMilestoneReached",
						getNotificationFlag(flags, 256));

				jsonObject.put("preferences", jsonPreferences);
			}

			if (isSecureServiceEnabled(request)) {
				String securityToken = (new SecurityTokenManager()).generateToken(request, false);
				if (securityToken != null)
					jsonObject.put("security_token", securityToken);
			}
		}
		catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

		return jsonObject;
	}

	/**
	 * Uses a bitwise AND, so a multi-bit mask would return true if any of its bits is set. For
	 * example, flags 5 with flag 4 gives 4, which is true, and with flag 2 gives 0, which is
	 * false.
	 */
	public boolean getNotificationFlag (int flags, int flag) {
		// return true if the flag is on; otherwise false
		return (flags & flag) != 0;
	}
}
