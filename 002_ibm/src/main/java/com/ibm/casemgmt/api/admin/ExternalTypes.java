package com.ibm.casemgmt.api.admin;

import com.ibm.casemgmt.api.CaseMgmtObjectStore;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.cm8.api.CM8Datastore;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.callcache.CM8HostConfigurationCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class models external types (CM/FileNet Item Types) in a CM8 datastore.
 */
public final class ExternalTypes {

	// logger
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); //$NON-NLS-1$

	/**
	 * Fetch all external type (CM/FileNet Item Types) for a given object store
	 * using a token
	 *
	 * @param osRef
	 *            ObjectStore reference
	 * @param connectionDefinition
	 *            Case solution connection definition
	 * @return Map of Item Type names with symbolic name and displayName
	 */
	public static Map<String, String> fetchExternalTypesByToken(ObjectStoreReference osRef, String connectionDefinition) {

		// get auth token
		CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(CaseMgmtContext.get());
		// The token is null when the context has no authentication; the null is then handed to
		// createDatastoreWithToken unchanged.
		String authToken = ctxBridge.isAuthenticationContextSpecified()
				? ctxBridge.getAuthenticationContext().getAuthentication().getLtpaToken2()
				: null;

		TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(osRef);

		// In this variant the integration type is read from a fetchless store instance, while
		// fetchExternalTypes reads it from the call cache.
		CaseMgmtObjectStore os = CaseMgmtObjectStore.getFetchlessInstance(osRef);
		IntegrationType integrationType = os.getIntegrationType();

		// Only CM8 stores have item types. Any other integration type fails, naming the connection
		// definition and the calling operation.
		if (integrationType != IntegrationType.CM8) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0310E.INVALID_INTEGRATION_TYPE", integrationType, //$NON-NLS-1$
					connectionDefinition, "getExternalTypesByToken"); //$NON-NLS-1$
		}

		CM8HostConfigurationCallCache cm8HostConfigCache;
		// Configuration is verified before connecting; any lookup or verify failure is wrapped as
		// A0306E with the original message.
		try {
			// Get instance of CM8HostConfigurationCallCache from TargetOSCallCache
			cm8HostConfigCache = targetOSCache.getCM8HostConfigurationCallCache();
			cm8HostConfigCache.verify();
		} catch (Exception e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0306E.CM8_ITEMTYPE_RETRIEVE_FAILURE", e, //$NON-NLS-1$
					new Object[] { e.getLocalizedMessage() });
		}

		// Create the CM8 Object and connect to the library.

		logger.info("createDatastore: " + cm8HostConfigCache.getLibraryName() + ", " + cm8HostConfigCache.getHostName() + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ cm8HostConfigCache.getPortNumber() + ", " + cm8HostConfigCache.getSchemaName()); //$NON-NLS-1$

		// The arguments are positional and must follow createDatastoreWithToken's parameter order
		// exactly, including the four empty strings.
		CM8Datastore cm8 = CM8Datastore.createDatastoreWithToken(cm8HostConfigCache.getLibraryConnectionName(),
				cm8HostConfigCache.getLibraryName(), cm8HostConfigCache.getHostName(),
				Integer.toString(cm8HostConfigCache.getPortNumber()), cm8HostConfigCache.getSchemaName(), authToken,
				cm8HostConfigCache.getUserName1(), cm8HostConfigCache.getUserAuth1(), cm8HostConfigCache.getUserDate1(),
				cm8HostConfigCache.getUserName2(), cm8HostConfigCache.getUserAuth2(), cm8HostConfigCache.getUserDate2(), "", "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"", cm8HostConfigCache.getUserX1(), cm8HostConfigCache.getUserX2(), cm8HostConfigCache.getDBConnType(), //$NON-NLS-1$
				cm8HostConfigCache.getJDBCDriver(), cm8HostConfigCache.getDBUserName1(), cm8HostConfigCache.getDBUserAuth1(),
				cm8HostConfigCache.getDBUserName2(), cm8HostConfigCache.getDBUserAuth2(), cm8HostConfigCache.getJDBCUrl());

		Map<String, String> mapTypes = null;

		if (cm8.connectToken()) {

			mapTypes = new HashMap<String, String>();

			// The connection is closed on both paths. A retrieval failure is logged with its stack
			// trace and then rethrown as A0306E without message arguments.
			try {
				// Retrieve all item types
				mapTypes = cm8.getAllItemTypes();

				// Disconnect from the Datastore
				cm8.disconnect();

			}

			catch (Exception e) {
				// Disconnect from the Datastore
				cm8.disconnect();

				logger.error(e.getLocalizedMessage(), e);

				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0306E.CM8_ITEMTYPE_RETRIEVE_FAILURE", e, //$NON-NLS-1$
						new Object[] {});
			}

			// The map returned by getAllItemTypes is handed back directly.
			return mapTypes;
		} else {

			// The connection to the library failed. Alert the user to
			// incorrect library credentials.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0523E.CM8_LOGON_FAILURE", //$NON-NLS-1$
					cm8HostConfigCache.getHostName(), cm8HostConfigCache.getPortNumber(), cm8HostConfigCache.getLibraryName(),
					cm8HostConfigCache.getSchemaName(), cm8HostConfigCache.getJDBCDriver(),
					cm8HostConfigCache.getJDBCUrl());

		}

	}

	/**
	 * Fetch all external type (CM/FileNet Item Types) for a given object store
	 * using a user id and password.
	 *
	 * @param ceURI
	 *            ECM service URI
	 *
	 * @param desObjStore
	 *            design object store name
	 *
	 * @param connectionDefinition
	 *            Case solution connection definition
	 * @param userId
	 *            User ID
	 * @param userAuth
	 *            User authentication information
	 * @return Map of Item Type names with symbolic name and displayName
	 */
	public static Map<String, String> fetchExternalTypes(String ceURI, String desObjStore, String connectionDefinition, String userId,
			String userAuth) {

		// The store is resolved from URI, design store name and connection definition before the
		// integration type is checked.
		ObjectStoreReference osRef = CEObject.getTargetObjectStoreReference(ceURI, desObjStore, connectionDefinition);

		TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(osRef);

		// Here the integration type comes from the call cache, not from a store instance.
		IntegrationType integrationType = targetOSCache.getIntegrationType();

		if (integrationType != IntegrationType.CM8) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0310E.INVALID_INTEGRATION_TYPE", integrationType, //$NON-NLS-1$
					connectionDefinition, "getExternalTypes"); //$NON-NLS-1$
		}

		CM8HostConfigurationCallCache cm8HostConfigCache;
		try {
			// Get instance of CM8HostConfigurationCallCache from TargetOSCallCache
			cm8HostConfigCache = targetOSCache.getCM8HostConfigurationCallCache();
			cm8HostConfigCache.verify();
		} catch (Exception e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0306E.CM8_ITEMTYPE_RETRIEVE_FAILURE", e, //$NON-NLS-1$
					new Object[] { e.getLocalizedMessage() });
		}

		// Create the CM8 Object and connect to the library.

		logger.info("createDatastore: " + cm8HostConfigCache.getLibraryName() + ", " + cm8HostConfigCache.getHostName() + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ cm8HostConfigCache.getPortNumber() + ", " + cm8HostConfigCache.getSchemaName()); //$NON-NLS-1$

		CM8Datastore cm8 = CM8Datastore.createDatastore(cm8HostConfigCache.getLibraryConnectionName(),
				cm8HostConfigCache.getLibraryName(), cm8HostConfigCache.getSchemaName(), cm8HostConfigCache.getUserName1(),
				cm8HostConfigCache.getUserAuth1(), cm8HostConfigCache.getUserDate1(), cm8HostConfigCache.getUserName2(),
				cm8HostConfigCache.getUserAuth2(), cm8HostConfigCache.getUserDate2(), cm8HostConfigCache.getHostName(),
				Integer.toString(cm8HostConfigCache.getPortNumber()));

		Map<String, String> mapTypes = null;

		// This variant connects with connect(), whereas the token variant uses connectToken().
		if (cm8.connect()) {

			mapTypes = new HashMap<String, String>();

			try {
				// Retrieve all item types
				mapTypes = cm8.getAllItemTypes();

				// Disconnect from the Datastore
				cm8.disconnect();

			}

			catch (Exception e) {
				// Disconnect from the Datastore
				cm8.disconnect();

				// The failure is logged before wrapping, so the stack trace is kept even if the
				// caller discards the wrapped exception.
				logger.error(e.getLocalizedMessage(), e);

				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0306E.CM8_ITEMTYPE_RETRIEVE_FAILURE", e, //$NON-NLS-1$
						new Object[] {});
			}

			return mapTypes;
		} else {

			// The connection to the library failed. Alert the user to
			// incorrect library credentials.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0523E.CM8_LOGON_FAILURE", //$NON-NLS-1$
					cm8HostConfigCache.getHostName(), cm8HostConfigCache.getPortNumber(), cm8HostConfigCache.getLibraryName(),
					cm8HostConfigCache.getSchemaName(), cm8HostConfigCache.getJDBCDriver(),
					cm8HostConfigCache.getJDBCUrl());

		}

	}
}
