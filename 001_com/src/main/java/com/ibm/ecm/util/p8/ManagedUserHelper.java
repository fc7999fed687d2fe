package com.ibm.ecm.util.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.AuthTokenHelper;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for the user that is currently logged in. It determines the
 * state of the user's managed user record in CE, whether a missing user may
 * register itself, and allows the user's display name to be set.
 */
public class ManagedUserHelper
{
	// Current state of the user's record
	public enum RecordState
	{
		/**
		 * UNKNOWN stays when there is no auth token, the realm is not handled, or the status
		 * cannot be read.
		 */
		UNKNOWN,
		MISSING,
		PROVISIONAL,
		CONFIRMED
	}

	// Used to distinguish provisional users from regular logged in users (set in factory method).
	RecordState recordState = RecordState.UNKNOWN;
	
	// Whether a missing user is allowed to register itself
	boolean userCanAutoProvision = false;

	// Request context (set in factory method)
	String ceUri;

	// User identity (set in factory method)
	String userId;
	String displayName;

	// CmManagedUser object from CE (only set for users of a managed user realm)
	Object cmManagedUser;

	private ManagedUserHelper()
	{
	}

	/**
	 * Helper factory method for creating helper instances.
	 * 
	 * @param ceConnection CE connection
	 * @param request HTTP servlet request
	 * @return a ManagedUserHelper
	 */
	public static ManagedUserHelper createInstance(Connection ceConnection, HttpServletRequest request) throws P8Exception
	{
		final String methodName = "createInstance";
		Logger.logEntry(ManagedUserHelper.class, methodName, request);

		ManagedUserHelper helper = new ManagedUserHelper();
		// Set before the token check because setDisplayName needs it for self registration.
		helper.ceUri = ceConnection.getURI();

		AuthTokenHelper authTokenHelper = AuthTokenHelper.createInstance(request);
		// Without a token, the helper comes back with a null userId, UNKNOWN state and no
		// auto-provisioning.
		if (authTokenHelper != null)
		{
			// Get the current user

			helper.userId = authTokenHelper.getPrincipalName();

			User user = null;
			try
			{		
				// Retrieve the current user. The filter contains the properties needed for the realm check.
				PropertyFilter pf = new PropertyFilter();
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "DisplayName", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "DistinguishedName", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Email", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "Id", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ShortName", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Realm", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "SymbolicName", null));
				pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "RealmDirectoryType", null));
				// Any Throwable here, not only a missing record, marks the user MISSING.
				user = Factory.User.fetchCurrent(ceConnection, pf);
			}
			catch (Throwable t)
			{
				Logger.logWarning(ManagedUserHelper.class, methodName, request, "Unable to retrieve current user - " + t.getMessage());

				// The user is treated as missing from the directory.

				helper.recordState = RecordState.MISSING;
				
				// Check whether the missing user is allowed to register itself
				ManagedUserRestServiceHelper serviceHelper = ManagedUserRestServiceHelper.createInstance(authTokenHelper, helper.ceUri, request);
				JSONObject response = serviceHelper.getSelfRegistrationRealmInfo();
				String status = (String) response.get("status");
				// Only "Allowed", in any letter case, permits self registration. A missing status
				// denies it.
				helper.userCanAutoProvision = status != null && "Allowed".equalsIgnoreCase(status);
			}
			if (user != null)
			{
				// Use the current user's short name instead of the principal name.

				helper.userId = user.get_ShortName();

				// Use the user's current display name as stored in the P8 repository.

				helper.displayName = user.get_DisplayName();

				// Failures here are only logged. The helper keeps its userId and display name, and
				// cmManagedUser may already be set even if the status read failed.
				try 
				{
					// Check whether the user's realm is a managed user realm and, if so, retrieve the user's
					// CmManagedUser object and its status. Reflection is used since these methods may be missing
					// from the CE API in use.
					
					retrieveRecordState(request, helper, user);
				}
				catch (NoSuchMethodException nsmEx)
				{
					// The CE API does not contain the RealmDirectoryType and/or managed user methods.
					String message = "Insufficent CE API version";
					if (nsmEx.getMessage() != null)
					{
						message = message + " - " + nsmEx.getMessage();
					}

					Throwable cause = nsmEx.getCause();
					if (cause != null )
					{
						message = message + ". Cause: " + cause.getMessage();
					}
					
					Logger.logWarning(ManagedUserHelper.class, methodName, request, message);
				}
				catch (java.lang.Throwable t)
				{
					String message = "Unable to retrieve the user record state";
					if ( t.getMessage() != null)
					{
						message = message + " - " + t.getMessage();
					}
					Throwable cause = t.getCause();
					if (cause != null )
					{
						message = message + ". Cause: " + cause.getMessage();
					}										
					Logger.logWarning(ManagedUserHelper.class, methodName, request, message);					
				}
			}
		}

		Logger.logExit(ManagedUserHelper.class, methodName, request);
		return helper;
	}

	@SuppressSecurityTrace
	private static void retrieveRecordState(HttpServletRequest request, ManagedUserHelper helper, User user)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException
	{
		final String methodName = "retrieveRecordState";
		Logger.logDebug(ManagedUserHelper.class, methodName, request, "Examining the current user's realm");
		
		Method get_RealmDirectoryType;
		Method getValue;					
		Realm realm = user.get_Realm();
		if (realm != null)
		{
			// Get the realm.RealmDirectoryType property and check whether it is "Managed User".

			get_RealmDirectoryType = ((Object) realm).getClass().getMethod("get_RealmDirectoryType");
			Object realmDirectoryType = get_RealmDirectoryType.invoke(realm);
			if (realmDirectoryType != null)
			{
				getValue = realmDirectoryType.getClass().getMethod("getValue");
				// A non-Integer value throws ClassCastException, which the caller logs as a
				// general failure.
				Integer typeValue = (Integer) getValue.invoke(realmDirectoryType);

				Logger.logDebug(ManagedUserHelper.class, methodName, request, "Found directory type " + typeValue + " for realm: " + realm.get_SymbolicName());

				// Other directory types leave the state unchanged.
				if ((typeValue != null) && (typeValue.intValue() == 6))
				{
					// Realm directory type is "Managed User". Retrieve the current user's CmManagedUser object.
					
					// CmManagedUser is a nested class of Factory
					Class<?> cmManagedUserClass = Class.forName("com.filenet.api.core.Factory$CmManagedUser");
					
					Method factoryManagedUser = cmManagedUserClass.getMethod("fetchInstance", User.class, PropertyFilter.class);
					// fetchInstance is looked up as a static method, so the target argument is
					// ignored. A null property filter is passed.
					helper.cmManagedUser = factoryManagedUser.invoke(cmManagedUserClass, user, null);

					if (helper.cmManagedUser != null)
					{
						Method get_ManagedUserStatus = helper.cmManagedUser.getClass().getMethod("get_ManagedUserStatus");
						Object managedUserStatus = get_ManagedUserStatus.invoke(helper.cmManagedUser);
						if (managedUserStatus != null)
						{
							Method getStatusValue = managedUserStatus.getClass().getMethod("getValue");
							Integer statusValue = (Integer) getStatusValue.invoke(managedUserStatus);
							
							Logger.logDebug(ManagedUserHelper.class, methodName, request, "Found managed user status " + statusValue + " for user: " + user.get_ShortName());
							
							if (statusValue != null)
							{
								// Any non-zero status counts as confirmed.
								if (statusValue == 0) // unconfirmed managed user
								{
									helper.recordState = RecordState.PROVISIONAL;
								}
								else
								{
									helper.recordState = RecordState.CONFIRMED;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @return userId value
	 */
	public String getUserId()
	{
		return userId;
	}

	/**
	 * @return displayName value
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * @return true if the current user could not be retrieved from CE
	 */
	public boolean isUserRecordMissing()
	{
		return RecordState.MISSING.equals(recordState);
	}

	/**
	 * @return true if this is a provisional (unconfirmed managed) user
	 */
	public boolean isUserRecordProvisional()
	{
		return RecordState.PROVISIONAL.equals(recordState);
	}

	/**
	 * @return true if the missing user is allowed to register itself
	 */
 	
	public boolean isUserCanAutoProvision()
	{		
		return userCanAutoProvision;
	}
	
	
	/**
	 * Updates the current user's display name. For a managed user the stored record is updated; otherwise,
	 * for SSO users, a managed user record is created through self registration.
	 * 
	 * @param displayName the new user display name
	 * @param request HTTP servlet request
	 * @throws P8Exception
	 */
	
	@SuppressSecurityTrace
	public void setDisplayName(String displayName, HttpServletRequest request) throws P8Exception
	{
		final String methodName = "setDisplayName";
		Logger.logEntry(this, methodName, request);

		// Only set for users of a managed user realm, so non-null means a stored record exists.
		if (cmManagedUser != null)
		{
			try
			{
				Logger.logDebug(this, methodName, request, "Updating managed user's display name to: " + displayName);

				// Update the managed user's display name and save
				
				Method set_DisplayNameMethod = cmManagedUser.getClass().getMethod("set_DisplayName", String.class);
				set_DisplayNameMethod.invoke(cmManagedUser, displayName);
				
				Method saveMethod = cmManagedUser.getClass().getMethod("save", RefreshMode.class);
				saveMethod.invoke(cmManagedUser, RefreshMode.REFRESH);
			}
			catch (Throwable t)
			{
				Logger.logError(this, methodName, request, "Unable to update the managed user's display name.", t);
				
				// If a cause exists, its message replaces the whole text, even when that message
				// is null. For reflective calls, the cause carries the CE error.
				String message = "Insufficent CE API version" + ((t.getMessage() != null) ? (" - " + t.getMessage()) : "");
				Throwable cause = t.getCause();
				if ( cause != null )
				{
					message = cause.getMessage();
				}
				throw new P8Exception(t, message);
			}
		}
		else
		{
			AuthTokenHelper authTokenHelper = AuthTokenHelper.createInstance(request);
			// Non-SSO users without a managed record get no update and no error.
			if ((authTokenHelper != null) && authTokenHelper.isSSO())
			{
				Logger.logDebug(this, methodName, request, "Creating managed user record with display name: " + displayName);

				// Use ManagedUserRestServiceHelper to perform the "self registration" function on behalf of the user.

				ManagedUserRestServiceHelper serviceHelper = ManagedUserRestServiceHelper.createInstance(authTokenHelper, ceUri, request);
				serviceHelper.selfRegisterUser(displayName);
			}
		}

		Logger.logExit(this, methodName, request);
	}
}
