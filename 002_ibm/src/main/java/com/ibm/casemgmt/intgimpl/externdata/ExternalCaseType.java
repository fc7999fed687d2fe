/*
 * Binds a case type to the URI of an external data service and forwards property fetches to it.
 * Each fetch resolves the target object store's symbolic name, passes it with the case details and
 * current properties to a new ExternalDataService, and repackages the returned properties and
 * opaque identifier. getTestDataURI reads an override URI from a system property.
 */
package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;

import java.util.List;

public final class ExternalCaseType {
	// System property naming an external data URI for test purposes
	private static final String SYSTEM_PROPERTY_TEST_EXTERNAL_DATE_URI = "TestExternalDataURI";
	/**
	 * Because this fallback is null, getTestDataURI returns null unless the system property is
	 * set.
	 */
	private static final String TEST_DATA_URI = null;

	/**
	 * Immutable result holder. Its constructor is private, so only ExternalCaseType creates
	 * instances, and the property list is stored as given.
	 */
	public static final class FetchExternalPropertiesData {
		private final List<ExternalProperty> externProps;
		private final String newOpaqueIdentifier;

		private FetchExternalPropertiesData(List<ExternalProperty> externProps, String newOpaqueIdentifier) {
			this.externProps = externProps;
			this.newOpaqueIdentifier = newOpaqueIdentifier;
		}

		public List<ExternalProperty> getExternalProperties() {
			return externProps;
		}

        public String getNewOpaqueIdentifier() {
            return newOpaqueIdentifier;
        }
	}

	private final String uri;

	public static String getTestDataURI() {
		String uri;
		{
			uri = System.getProperty(SYSTEM_PROPERTY_TEST_EXTERNAL_DATE_URI);
			if (uri == null)
				uri = TEST_DATA_URI;
		}
		return uri;
	}

	/**
	 * Rejecting a null URI means every fetch has an endpoint to send to.
	 */
	public ExternalCaseType(String uri) {
	    if (uri == null) {
	        throw new IllegalArgumentException();
	    }
		this.uri = uri;
	}
	
    public FetchExternalPropertiesData fetchExternalProperties(
    		ObjectStoreReference targetOSRef, String caseTypeName,
    		Id caseObjectId, ExternalRequestMode requestMode,
    		List<InputProperty> currentProperties, String currentOpaqueIdentifier) { 
    	
        // A new service object is created on every call, so nothing carries over between fetches.
        ExternalDataService eds = new ExternalDataService(this.uri);

        String connectionPtTargetOsName = getTargetOSName(targetOSRef);
        ExternalDataService.FetchExternalPropertiesData configData = 
        		eds.fetchExternalProperties(connectionPtTargetOsName,
        				caseTypeName, caseObjectId, requestMode, 
        				currentProperties, currentOpaqueIdentifier);
        
        // The service's opaque identifier is exposed here through getNewOpaqueIdentifier.
        return new FetchExternalPropertiesData(
        		configData.getExternalProperties(),
                configData.getOpaqueIdentifer());
        
    }
    
	/**
	 * The name comes from the TargetObjectStoreCallCache instance obtained for this reference.
	 */
	private String getTargetOSName(ObjectStoreReference targetOSRef) {
		
		TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(targetOSRef);
        return targetOSCache.getSymbolicName();
	}

}
