package com.ibm.casemgmt.api.admin;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.cm8.api.CM8Datastore;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.callcache.CM8HostConfigurationCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class models external type (CM/FileNet Item Type) definition in a CM8
 * datastore.
 */
public final class ExternalTypeDefinition {

	// logger
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); //$NON-NLS-1$

	// item type attributes from the CM8 datastore
	private CM8Datastore.ItemTypeAttribs itemAttribs;

	/**
	 * ExternalTypeDefinition constructor
	 */
	private ExternalTypeDefinition(CM8Datastore.ItemTypeAttribs itemAttribs) {
		this.itemAttribs = itemAttribs;
	}

	/**
	 * Fetch the external type definition (CM/FileNet Item Type) for a given object
	 * store using a token
	 *
	 *
	 * @param ceURI
	 *            ECM service URI
	 *
	 * @param desObjStore
	 *            design object store name
	 *
	 * @param connectionDefinition
	 *            Case solution connection definition
	 *
	 * @param externalType
	 *            Item Type name
	 */

	public static ExternalTypeDefinition fetchExternalTypeDefByToken(String ceURI, String desObjStore, String connectionDefinition,
			String externalType) {

		// get auth token
		CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(CaseMgmtContext.get());
		// The LTPA token is taken from the current context only when an authentication context is
		// specified; otherwise null is passed to the datastore.
		String authToken = ctxBridge.isAuthenticationContextSpecified()
				? ctxBridge.getAuthenticationContext().getAuthentication().getLtpaToken2()
				: null;

		// The target store is resolved from the service URI, design store name and connection
		// definition, and that store selects which CM8 host configuration is used.
		ObjectStoreReference osRef = CEObject.getTargetObjectStoreReference(ceURI, desObjStore, connectionDefinition);

		CM8HostConfigurationCallCache cm8HostConfigCache;
		// The cache lookup and verify() run before any connection attempt. Any failure in them is
		// reported as an item type definition failure with category NOT_FOUND.
		try {
			// Get instance of CM8HostConfigurationCallCache from TargetOSCallCache
			TargetObjectStoreCallCache targOSCache = TargetObjectStoreCallCache.getInstance(osRef);
			cm8HostConfigCache = targOSCache.getCM8HostConfigurationCallCache();
			cm8HostConfigCache.verify();
		} catch (Exception e) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0309E.CM8_ITEMTYPE_DEFINITION_FAILURE", //$NON-NLS-1$
					ErrorCategory.NOT_FOUND, new Object[] { e, e.getLocalizedMessage() });
		}

		// Create the CM8 Object and connect to the library.

		logger.info("createDatastore: " + cm8HostConfigCache.getLibraryName() + ", " + cm8HostConfigCache.getHostName() + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ cm8HostConfigCache.getPortNumber() + ", " + cm8HostConfigCache.getSchemaName()); //$NON-NLS-1$

		// Arguments are positional. The four empty strings sit between the second user date and
		// getUserX1, and moving any of them shifts every later value into the wrong parameter.
		CM8Datastore cm8 = CM8Datastore.createDatastoreWithToken(cm8HostConfigCache.getLibraryConnectionName(),
				cm8HostConfigCache.getLibraryName(), cm8HostConfigCache.getHostName(),
				Integer.toString(cm8HostConfigCache.getPortNumber()), cm8HostConfigCache.getSchemaName(), authToken,
				cm8HostConfigCache.getUserName1(), cm8HostConfigCache.getUserAuth1(), cm8HostConfigCache.getUserDate1(),
				cm8HostConfigCache.getUserName2(), cm8HostConfigCache.getUserAuth2(), cm8HostConfigCache.getUserDate2(), "", "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"", cm8HostConfigCache.getUserX1(), cm8HostConfigCache.getUserX2(), cm8HostConfigCache.getDBConnType(), //$NON-NLS-1$
				cm8HostConfigCache.getJDBCDriver(), cm8HostConfigCache.getDBUserName1(), cm8HostConfigCache.getDBUserAuth1(),
				cm8HostConfigCache.getDBUserName2(), cm8HostConfigCache.getDBUserAuth2(), cm8HostConfigCache.getJDBCUrl());

		CM8Datastore.ItemTypeAttribs itemAttribs = null;

		// When the token connection fails, a logon exception listing host, port, library, schema,
		// JDBC driver and URL is thrown, and no disconnect is attempted.
		if (cm8.connectToken()) {

			// disconnect() is called on both the success and the failure path, so no connection is
			// held once this method returns or throws.
			try {
				// Retrieve the item type definition
				itemAttribs = cm8.getItemTypeDefinition(externalType);

				// Disconnect from the Datastore
				cm8.disconnect();

			}

			catch (Exception e) {
				// Disconnect from the Datastore
				cm8.disconnect();

				// The cause is chained, but no message arguments are passed, unlike the verify
				// failure above.
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0309E.CM8_ITEMTYPE_DEFINITION_FAILURE", //$NON-NLS-1$
						e, ErrorCategory.NOT_FOUND, new Object[] {});
			}

			// The attributes are wrapped as returned; a null from the datastore would only surface
			// later in the getters.
			return new ExternalTypeDefinition(itemAttribs);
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
	 * Fetch the external type definition (CM/FileNet Item Type) for a given object
	 * store
	 *
	 * @param ceURI
	 *            ECM service URI
	 *
	 * @param desObjStore
	 *            design object store name
	 *
	 * @param connectionDefinition
	 *            Case solution connection definition
	 *
	 * @param externalType
	 *            Item Type name
	 */

	public static ExternalTypeDefinition fetchExternalTypeDefinition(String ceURI, String desObjStore, String connectionDefinition,
			String externalType, String userId, String userAuth) {

		ObjectStoreReference osRef = CEObject.getTargetObjectStoreReference(ceURI, desObjStore, connectionDefinition);
		CM8HostConfigurationCallCache cm8HostConfigcache;
		try {
			// Get instance of CM8HostConfigurationCallCache from TargetOSCallCache
			TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(osRef);
			cm8HostConfigcache = targetOSCache.getCM8HostConfigurationCallCache();
			cm8HostConfigcache.verify();
		} catch (Exception e) {
			// Unlike the token variant, no ErrorCategory is supplied here and only the localized
			// message is passed as an argument.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0309E.CM8_ITEMTYPE_DEFINITION_FAILURE", //$NON-NLS-1$
					e, new Object[] { e.getLocalizedMessage() });
		}

		// Create the CM8 Object and connect to the library.

		logger.info("createDatastore: " + cm8HostConfigcache.getLibraryName() + ", " + cm8HostConfigcache.getHostName() + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ cm8HostConfigcache.getPortNumber() + ", " + cm8HostConfigcache.getSchemaName()); //$NON-NLS-1$

		// This variant builds the datastore from the supplied user credentials, host and port only;
		// the port is passed as its decimal string.
		CM8Datastore cm8 = CM8Datastore.createDatastore(cm8HostConfigcache.getLibraryConnectionName(),
				cm8HostConfigcache.getLibraryName(), cm8HostConfigcache.getSchemaName(), userId,
				userAuth, null, null, null, null, cm8HostConfigcache.getHostName(),
				Integer.toString(cm8HostConfigcache.getPortNumber()));

		CM8Datastore.ItemTypeAttribs itemAttribs = null;

		if (cm8.connect()) {

			// As in the token variant, the datastore is disconnected before returning or
			// rethrowing.
			try {
				// Retrieve the item type definition
				itemAttribs = cm8.getItemTypeDefinition(externalType);

				// Disconnect from the Datastore
				cm8.disconnect();

			}

			catch (Exception e) {
				// Disconnect from the Datastore
				cm8.disconnect();

				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0309E.CM8_ITEMTYPE_DEFINITION_FAILURE", e, //$NON-NLS-1$
						new Object[] {});
			}

			return new ExternalTypeDefinition(itemAttribs);
		} else {

			// The connection to the library failed. Alert the user to
			// incorrect library credentials.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0523E.CM8_LOGON_FAILURE", //$NON-NLS-1$
					cm8HostConfigcache.getHostName(), cm8HostConfigcache.getPortNumber(),
					cm8HostConfigcache.getLibraryName(), cm8HostConfigcache.getSchemaName(),
					cm8HostConfigcache.getJDBCDriver(), cm8HostConfigcache.getJDBCUrl());

		}

	}

	/**
	 * Returns the symbolic name of the external type
	 *
	 * @return symbolicName
	 */
	public String getSymbolicName() {
		return itemAttribs.getSymbolicName();

	}

	/**
	 * Returns the display name of the external type
	 *
	 * @return displayName
	 */
	public String getDisplayName() {
		return itemAttribs.getDisplayName();

	}

	/**
	 * Returns the description of the external type
	 *
	 * @return description
	 */
	public String getDescription() {
		return itemAttribs.getDescription();

	}

	/**
	 * Returns the baseId of the external type
	 *
	 * @return baseId
	 */
	public String getBaseId() {
		return itemAttribs.getBaseId();

	}

	/**
	 * Returns the creatable flag of the external type
	 *
	 */
	public String getCreatable() {
		// Flag getters pass through the strings returned by the datastore without converting them
		// to booleans.
		return itemAttribs.getCreatable();

	}

	/**
	 * Returns the fileable flag of the external type
	 *
	 */
	public String getFileable() {
		return itemAttribs.getFileable();

	}

	/**
	 * Returns the queryable flag of the external type
	 *
	 */
	public String getQueryable() {
		return itemAttribs.getQueryable();

	}

	/**
	 * Returns the fulltextIndexed flag of the external type
	 *
	 */
	public String getFulltextIndexed() {
		return itemAttribs.getFulltextIndexed();

	}

	/**
	 * Returns the includedInSuperTypeQuery flag of the external type
	 */
	public String getIncludedInSupertypeQuery() {
		return itemAttribs.getIncludedInSupertypeQuery();

	}

	/**
	 * Returns the controllablePolicy flag of the external type
	 */
	public String getControllablePolicy() {
		return itemAttribs.getControllablePolicy();

	}

	/**
	 * Returns the controllableACL flag of the external type
	 */
	public String getControllableACL() {
		return itemAttribs.getControllableACL();

	}

	/**
	 * Returns the versionable flag of the external type
	 */
	public String getVersionable() {
		return itemAttribs.getVersionable();

	}

	/**
	 * Returns the contentStreamAllowed flag of the external type
	 */
	public String getContentStreamAllowed() {
		return itemAttribs.getContentStreamAllowed();

	}

}
