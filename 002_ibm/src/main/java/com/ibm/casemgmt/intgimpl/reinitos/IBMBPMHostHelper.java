/*
 * Reads IBM BPM connection settings from a custom object that is the default value of the
 * CmAcmIntegrationData property on the CmAcmTaskWorkflowLaunchSubscription class definition of a
 * given object store. Instances come only from the static factory. A caller can first use the
 * static existence check, then call getSubscriptionProps, which fills all the public fields in one
 * pass, and only after that read the fields or the two getUserX accessors. Lookup failures are
 * logged and treated as absence, so the existence check returns false instead of throwing.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.ibm.casemgmt.intgimpl.ExternalHostHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IBMBPMHostHelper 
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	// IBM BPM user credentials and host settings, read from the subscription's integration data custom object
    public String hostName = "";
    public String portNum = "";
    public String callbackHostName = "";
    public String callbackPortNum = "";
    public String userName1 = "";
    public String userAuth1= "";
    public String userDate1= "";
    public String userName2 = "";
    public String userAuth2= "";
    public String userDate2= "";
    /**
     * Both arrays stay null until getSubscriptionProps runs; the getUserX accessors pass them
     * unchanged to ExternalHostHelper, so calling those first hands it null.
     */
    public byte[] userX1 = null;
    public byte[] userX2 = null;
    public boolean useSecuredProtocol = false;

    /**
     * Private so that instances are made only through createExternalHostHelper.
     */
    private IBMBPMHostHelper()
    {
    }
    
    public static IBMBPMHostHelper createExternalHostHelper() {
        return new IBMBPMHostHelper();
    }

    public static boolean isIBMBPMCustomObjectExist(ObjectStore objStore)
	{
		return (getIBMBPMCustomExist(objStore) != null);
	}		
	
	/**
	 * Scans every property definition of the subscription class and takes the default object of
	 * the one named CmAcmIntegrationData. If no definition has that name the result is null, and
	 * if several did, the last one seen would win. Any exception, whether from the fetch or the
	 * cast, is logged and turned into null.
	 */
	private static CustomObject getIBMBPMCustomExist(ObjectStore objStore)
	{
        CustomObject integrationData = null;
		try
		{
		    ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(objStore, "CmAcmTaskWorkflowLaunchSubscription", null);
		    
		    PropertyDefinitionList pdl = classDef.get_PropertyDefinitions();
		    Iterator<PropertyDefinition> iter = pdl.iterator();
		    
		    while (iter.hasNext()) 
		    {
		        PropertyDefinition pd = iter.next();
		        String symName = pd.get_SymbolicName();
		        if (symName.compareTo("CmAcmIntegrationData") == 0)
		        {		        			        
		            integrationData = (CustomObject)pd.getProperties().get("PropertyDefaultObject").getEngineObjectValue();
		        }
		    }
		}
		catch (Exception e)
		{
		    CaseMgmtLogger.error(logger, "getIBMBPMCustomExist: failed to read the integration data object", e);
		    return null;
		}

		return (integrationData);
	}

    public void getSubscriptionProps(ObjectStore objStore) throws Exception 
	{
	    CustomObject integrationData = getIBMBPMCustomExist(objStore);
	    if(integrationData == null )
	    {
	        String error = "getSubscriptionProps: Subscription's Integration Data Object is null";
	        CaseMgmtLogger.trace(logger, error);
	        // Unlike the boolean existence check, which quietly reports absence, a missing object
	        // is an error here.
	        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0532E.REINIT_ONEBPM_INTEGRATION_DATA_ERROR");
	    }
	    
	    // Refreshed first so that the properties read below are the current stored values.
	    integrationData.refresh();
	    userName1 = integrationData.getProperties().getStringValue("CmAcmUserName1"); 
	    userAuth1 = integrationData.getProperties().getStringValue("CmAcmUserPassword1");
	    userDate1 = integrationData.getProperties().getStringValue("CmAcmUserPasswordDateTime1");
	    userX1 = integrationData.getProperties().getBinaryValue("CmAcmX1");
	    
	    userName2 = integrationData.getProperties().getStringValue("CmAcmUserName2");
	    userAuth2 = integrationData.getProperties().getStringValue("CmAcmUserPassword2");
	    userDate2 = integrationData.getProperties().getStringValue("CmAcmUserPasswordDateTime2");
	    userX2 = integrationData.getProperties().getBinaryValue("CmAcmX2");   	    

	    hostName = integrationData.getProperties().getStringValue("CmAcmHostName");
	    portNum = integrationData.getProperties().getStringValue("CmAcmHostPort");
	    callbackHostName = integrationData.getProperties().getStringValue("CmAcmCallbackHostName");
	    callbackPortNum = integrationData.getProperties().getStringValue("CmAcmCallbackHostPort");
	    
	    useSecuredProtocol = integrationData.getProperties().getBooleanValue ("CmAcmUseSecuredProtocol");	    
	}
	
	public String getUserX1()
	{
	    return ExternalHostHelper.asciiKeyByteArray(userX1);		    	    
	}
	
	public String getUserX2()
	{	    
	    return ExternalHostHelper.asciiKeyByteArray(userX2);
	}	


}
