/*
 * Static predicates classify the repository behind an OpenCMIS session by looking for a fixed
 * marker in its repository info's vendor name or product name, so callers can branch on
 * repository-specific behaviour. Each call reads the repository info again, and a null vendor or
 * product name would throw a NullPointerException. version returns the CMIS version the repository
 * reports.
 */
package com.ibm.ecm.util.cmis;

import org.apache.chemistry.opencmis.client.api.Session;

/**
 * This class centralizes code that is repository specific.
 *
 */
public class CMISProviderSpecific {
	
	public static final int SHAREPOINT_2013_TEXT_SEARCH_MAX_MAX_ITEMS = 100;

	public static boolean isCloudoku(Session session) {
		// Case-sensitive substring search: the marker may appear anywhere within the name.
		return (session.getRepositoryInfo().getVendorName().indexOf("Cloudoku")!=-1);
	}
	
	public static boolean isCMOD(Session session) {
		return (session.getRepositoryInfo().getProductName().indexOf("Content Manager OnDemand")!=-1);
	}
	
	public static boolean isChemistry(Session session) {
		return (session.getRepositoryInfo().getVendorName().indexOf("Apache Chemistry")!=-1);
	}
	
	public static boolean isNuxeo(Session session) {
		// Unlike the substring checks, this one needs the whole vendor name to match, ignoring
		// case.
		return (session.getRepositoryInfo().getVendorName().equalsIgnoreCase("Nuxeo"));
	}
	
	public static boolean isCM(Session session) {
		return (session.getRepositoryInfo().getProductName().indexOf("IBM Content Manager V8")!=-1);
	}
	
	public static boolean isSharePoint2013(Session session) {
		return (session.getRepositoryInfo().getProductName().indexOf("Office SharePoint Server")!=-1);
	}
	
	public static boolean isAlfresco(Session session) {
		return (session.getRepositoryInfo().getProductName().indexOf("Alfresco")!=-1);
	}
	

	public static String version(Session session) {
		return (session.getRepositoryInfo().getCmisVersionSupported());
	}

}
