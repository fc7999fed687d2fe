/*
 * Resolves Content Manager connections and builds retrieve options for the CM plugin callbacks.
 */
package com.ibm.ecm.extension;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;

import javax.servlet.http.HttpServletRequest;

public class CMPluginServiceUtil {

	/**
	 * The "cm_servers" key selects the connection registry that PluginServiceUtil searches for the
	 * repository id.
	 */
	public static CMConnection getCMConnection(HttpServletRequest request, String repositoryId) {
		return (CMConnection) PluginServiceUtil.getConnection(request, "cm_servers", repositoryId);
	}

	/**
	 * Builds the options from the connection's datastore, so connection must not be null. The
	 * three flags are copied as given; for example, (false, true, true) loads the parts list and
	 * part attributes without base attributes.
	 */
	static DKRetrieveOptionsICM createDKRetrieveOptions(CMConnection connection, boolean baseAttributes,
			boolean partsList, boolean partsAttributes) throws Exception {
		DKRetrieveOptionsICM dkRetrieveOptions;

		dkRetrieveOptions = (DKRetrieveOptionsICM) DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		dkRetrieveOptions.baseAttributes(baseAttributes);
		dkRetrieveOptions.partsList(partsList);
		dkRetrieveOptions.partsAttributes(partsAttributes);
		return dkRetrieveOptions;
	}
}
