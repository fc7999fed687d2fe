/*
 * Looks up a repository's OnDemand connection through PluginServiceUtil under the "od_servers" key
 * and casts it.
 */
package com.ibm.ecm.extension;

import com.ibm.ecm.util.od.ODConnection;

import javax.servlet.http.HttpServletRequest;

public class ODPluginServiceUtil {


	public static ODConnection getODServer(HttpServletRequest request, String repositoryId) {		
		return (ODConnection) PluginServiceUtil.getConnection(request, "od_servers", repositoryId);		
    }	

}
