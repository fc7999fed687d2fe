/*
 * Looks up a repository's connection through PluginServiceUtil under the "CMIS_servers" key and
 * casts it to CMISConnection.
 */
package com.ibm.ecm.extension;

import com.ibm.ecm.util.cmis.CMISConnection;

import javax.servlet.http.HttpServletRequest;

public class CMISPluginServiceUtil {

	public static CMISConnection getCMISConnection(HttpServletRequest request, String repositoryId) {
		return (CMISConnection) PluginServiceUtil.getConnection(request, "CMIS_servers", repositoryId);
	}
}
