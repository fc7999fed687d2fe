package com.ibm.ecm.util.cmis;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.DesktopAccessUtil;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.json.java.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.RepositoryCapabilities;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

/**
 * This class represents a connection to a CMIS repository. It holds the OpenCMIS session, the user id,
 * the repository configuration and the operation contexts used for browsing and queries.
 */
public class CMISConnection extends Connection {

	/*
	 * This is the OpenCMIS Session for the repository
	 */
	private Session session;

	// connection status
	private boolean connected = false;

	// the operation context
	private OperationContext operationContext;
	
	// an operation context for queries to allow optimization
	private OperationContext queryOperationContext;

	//keep a reference to the repository config so we don't have to keep grabbing it
	private RepositoryConfig repositoryConfig;
	
	//used to calculate property subset of interest columns that we want to request from repository
	private Set<String> browseFilter = new HashSet<String>();
	
	/**
	 * This is set once, in the constructor. It stays false when there is no session or the folder
	 * type lookup fails.
	 */
	private boolean folderSearchSupported = false;

    /**
     * Null means not yet determined. The value is filled in lazily by isMultiClassSearchSupported.
     */
    private Boolean multiClassSearchSupported = null;
	
	/**
	 * This is the constructor for a repository specific connection
	 */
	public CMISConnection(String userId, Session openCmisSession, RepositoryConfig repositoryConfig) {

		// repositoryConfig must not be null, because its column lists are read unconditionally
		// below. openCmisSession may be null, and the connection is still marked as connected.
		this.userId = userId;
		this.session = openCmisSession;

		// name of the ecm connection type
		this.type = "cmis"; //$NON-NLS-1$

		this.repositoryConfig = repositoryConfig;
		connected = true;

		//build browse filter
		for(String propId : repositoryConfig.getFolderDefaultColumns()){
	    	
	    	//if we run across {CLASS} from config, treat it as cmis:objectTypeId.
	    	if(propId.equals("{CLASS}")) { //$NON-NLS-1$
	    		browseFilter.add("cmis:objectTypeId"); //$NON-NLS-1$
	    	} else {
	    		browseFilter.add(propId);
	    	}
	    }
		// The magazine columns are merged into the same filter. Because the filter is a Set, a
		// repeated {CLASS} or property adds nothing. For example, folder columns {CLASS},
		// cmis:name and magazine columns {CLASS}, cmis:name yield only cmis:objectTypeId and
		// cmis:name, plus the fixed properties below.
		for(String propId : repositoryConfig.getFolderMagazineDefaultColumns()){
			//if the property already exists in the property filter, don't duplicate the property
			if(!browseFilter.contains(propId)){
				//treat {CLASS} as cmis:objectTypeId
				if(propId.equals("{CLASS}")) { //$NON-NLS-1$
					browseFilter.add("cmis:objectTypeId"); //$NON-NLS-1$
				}
				else {
					browseFilter.add(propId);
				}
			}
		}
		
		//add versioning props to browse filter
		browseFilter.add("cmis:isVersionSeriesCheckedOut");
		// These versioning properties are requested whatever columns are configured.
		browseFilter.add("cmis:isLatestVersion");
		browseFilter.add("cmis:isLatestMajorVersion");
		browseFilter.add("cmis:versionSeriesCheckedOutId");
		
		//make sure we get mime type always so we can determine file type correctly.
		browseFilter.add("cmis:contentStreamMimeType");
		if ( openCmisSession != null) {
			try{
				// getTypeDefinition may throw if the repository has no cmis:folder type; the catch
				// below handles that. A null isQueryable counts as not queryable.
				ObjectType folderType = session.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_FOLDER.value());
				folderSearchSupported = folderType.isQueryable() != null ? folderType.isQueryable().booleanValue() : false;
			}catch(Exception e){
				NonServiceLogger.logDebug(CMISConnection.class, "CMISConnection", "cmis:folder not found: " + e.getMessage()); //$NON-NLS-1$ $NON-NLS-2$
				folderSearchSupported = false;
			}
		}
	}

	/**
	 * This method returns the OperationContext
	 * @return operationContext
	 */
	public OperationContext getOperationContext() {
		// The context is created on first use and needs a non-null session at that point. It
		// includes allowable actions and is reused on later calls until setOperationContext
		// replaces it.
		if ( operationContext == null ) {
			operationContext = getCMISSession().createOperationContext();
			operationContext.setCacheEnabled(true);
			operationContext.setIncludeAllowableActions(true);
		}
		
		return operationContext;
	}

	/**
	 * This method returns the OperationContext that should be used only for queries.
	 * @return operationContext
	 */
	public OperationContext getQueryOperationContext() {
		// This differs from the browse context only in leaving out allowable actions.
		// setOperationContext does not affect it.
		if (queryOperationContext == null) {
			queryOperationContext = getCMISSession().createOperationContext();
			queryOperationContext.setCacheEnabled(true);
			queryOperationContext.setIncludeAllowableActions(false);
		}
		return queryOperationContext;
	}

	/**
	 * This method sets the OperationContext
	 * @param operationContext
	 */
	public void setOperationContext(OperationContext operationContext) {
		this.operationContext = operationContext;
	}

	/**
	 * This method returns the CMISSession object.
	 * @return the CMISSession object.
	 */
	public Session getCMISSession() {
		return session;
	}
	
	public RepositoryConfig getRepositoryConfig() {
	   return repositoryConfig;	
	}
	
	/**
	 * This returns the live set, so changes made by a caller apply to every later use of this
	 * connection.
	 */
	public Set<String> getBrowseFilter() {
		return browseFilter;
	}
	
	/**
	 * This method returns the connected status.
	 * @return true if conncted false otherwise
	 */
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	/**
     * Gets the textSearchType for the repository, either 'cascade' if a full-text / combined query is supported, or null.
     * @return the search type: either cascade or null.
     */
    public String getTextSearchType() {
        // Any full-text capability (BOTHCOMBINED, BOTHSEPARATE or FULLTEXTONLY) gives "cascade".
        // METADATAONLY, NONE, a missing capability or a missing session give null.
        String textSearchType = null;
        if (session != null) {
            RepositoryInfo repositoryInfo = session.getRepositoryInfo();
            RepositoryCapabilities capabilities = repositoryInfo.getCapabilities();
            CapabilityQuery capabilityQuery = capabilities.getQueryCapability();
            if ((capabilityQuery != null) && (capabilityQuery.equals(CapabilityQuery.BOTHCOMBINED) || capabilityQuery.equals(CapabilityQuery.BOTHSEPARATE) || capabilityQuery.equals(CapabilityQuery.FULLTEXTONLY))) {
                textSearchType = SearchTemplate.TextSearchType.cascade.toString();
            }
        }
        return textSearchType;
    }

    /**
     * Checks to see if query against cmis:objectTypeId property is supported (thus allowing search across multiple classes/types).
     */
    public boolean isMultiClassSearchSupported() {
        // The result is computed once and then cached. If there is no session or no document type,
        // it stays null: this call returns false and the next call tries again.
        if (multiClassSearchSupported==null && session != null) {
            ObjectType objType = session.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value());
            if (objType != null) {               
                Map<String, PropertyDefinition<?>> propDefs = objType.getPropertyDefinitions();
                multiClassSearchSupported = (propDefs != null && propDefs.get("cmis:objectTypeId") != null) ? propDefs.get("cmis:objectTypeId").isQueryable().booleanValue() : false; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return multiClassSearchSupported != null ? multiClassSearchSupported.booleanValue() : false;
    }

    @Override
	public void addPermissionsToJSON(JSONObject json, HttpServletRequest request, String repositoryId) {
		// Nothing is added when there is no session. capabilityQuery is added only when the
		// repository reports one.
		if (session != null) {
			RepositoryInfo repositoryInfo = session.getRepositoryInfo();
			RepositoryCapabilities capabilities = repositoryInfo.getCapabilities();
			CapabilityQuery capabilityQuery = capabilities.getQueryCapability();
			json.put("capabilityContentStreamUpdatability", capabilities.getContentStreamUpdatesCapability().value());
			json.put("capabilityMultifiling", capabilities.isMultifilingSupported());
			json.put("capabilityUnfiling", capabilities.isUnfilingSupported());
			json.put("capabilityVersionSpecificFiling", capabilities.isVersionSpecificFilingSupported());
			json.put("capabilityPWCUpdatable", capabilities.isPwcUpdatableSupported());
			json.put("capabilityPWCSearchable", capabilities.isPwcSearchableSupported());
			json.put("capabilityAllVersionsSearchable", capabilities.isAllVersionsSearchableSupported());
			json.put("folderSearchSupported", folderSearchSupported);
			json.put("textSearchType", getTextSearchType());
			json.put("supportsMultiClassSearch", isMultiClassSearchSupported());
			if (capabilityQuery != null) {
				json.put("capabilityQuery", capabilityQuery.value());
			}
			json.put("vendorName", repositoryInfo.getVendorName());
			json.put("productName", repositoryInfo.getProductName());
			json.put("productVersion", repositoryInfo.getProductVersion());
			json.put("cmisVersionSupported", repositoryInfo.getCmisVersionSupported());
		}
	}
	
	/*
	 * Returns true if the user has access to the current desktop
	 */
    @Override
	public boolean hasAccessToDesktop(HttpServletRequest request) {
		final String methodName = "hasAccessToDesktop"; //$NON-NLS-1$

		boolean hasAccess = false;

		// Access is granted outright when desktop access control is disabled. Otherwise it needs a
		// session and a positive DesktopAccessUtil check. With no session, or if the check throws,
		// access is denied.
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		
		if (!desktopConfig.isAccessControlEnabled()) {
			// desktop access control is not enabled, grant access
			hasAccess = true;
		}
		else {
			if (session!=null) {
				Date startTime = new Date();
				String[] groups = null;
				String desktopDisplayName = desktopConfig.getName();
				try {
					// check desktop access list for the user associated with the connection
					hasAccess = DesktopAccessUtil.hasAccessToDesktop(request, this.userId, groups);
				}
				catch (Exception e) {
					// access stays denied
					Logger.logDebug(this, methodName, request, "Desktop \"" + desktopDisplayName + "\" access control check failed for \"" + this.userId + "\": " + e.toString());
				}
				// The elapsed time is measured from startTime, so it covers only the access list
				// check.
				Logger.logPerf(this, methodName, request, startTime, "Desktop \"" + desktopDisplayName + "\" access control check completed for \"" + this.userId + "\"");
				if (hasAccess) {
					Logger.logDebug(this, methodName, request, "Access to the \"" + desktopDisplayName + "\" desktop is granted for user \"" + this.userId + "\"");
				}
				else {
					Logger.logDebug(this, methodName, request, "Access to the \"" + desktopDisplayName + "\" desktop is denied for user \"" + this.userId + "\"");					
				}
			}
		}
		
		return hasAccess;
	}

}
