/*
 * Recreates and uses the CM8 connection settings of an object store during reinitialization.
 * createCM8CustomObject copies values from an ObjectStoreManifest into a new
 * CmAcmCM8IntegrationData object and files it under "/IBM Case Manager". It then makes that object
 * the CmAcmIntegrationData default on the CM8 case subscription class, logging each step through
 * the shared ObjectStoreReinitStatus. getCM8ItemTypesFromProxyClass lists the direct subclasses of
 * CmAcmCM8ProxyDocument, which resetCM8 resets as item types through a CM8Datastore built from the
 * target store's cached host configuration. resetCM8 records failures as annotations on a status
 * document and reports them by returning false.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.cm8.api.CM8Datastore;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.CM8HostConfigurationCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

public final class CM8ReInitialization {
	
	/**
	 * Receives one status code for each step of createCM8CustomObject, before that step runs.
	 */
	private ObjectStoreReinitStatus osriStatus=null;
	private Log logger=null;

	/**
	 * Package-private, so only code in this package constructs it; the log and status are kept
	 * exactly as given.
	 */
	CM8ReInitialization(Log log, ObjectStoreReinitStatus status){
		osriStatus=status;
		logger=log;
	}
	
	
	/**
	 * The steps run in a fixed order, each needing the one before: fetch the class and folder,
	 * create and save the object, file it, then set it as the property default on each
	 * subscription class. No exception is caught here, so a failure leaves whatever was already
	 * saved in place.
	 */
	public void createCM8CustomObject(ObjectStore objStore, ObjectStoreManifest manifest){
		ClassDefinition classCO = null;
		ClassDefinition classDef = null;
		Folder folder = null;
	    
	    //----------------------------------------------------
	    // Fetch the class definition and root folder for the object.
	    //----------------------------------------------------
	    osriStatus.logStatusCode(0,"A0516I.REINIT_RETRIEVE_CM8_SUBSCRIP_CLASSDEF", "CmAcmCM8IntegrationData");
	    // The generic fetchObject returns an untyped object, so the casts rely on the class and
	    // folder names resolving to those types.
	    classCO = (ClassDefinition) objStore.fetchObject("ClassDefinition", "CmAcmCM8IntegrationData", null);
	    osriStatus.logStatusCode(0,"A0517I.REINIT_RETRIEVE_ICM_ROOTFOLDER", "/IBM Case Manager");
	    folder = (Folder)objStore.fetchObject("Folder", "/IBM Case Manager", null);
	
	    //------------------------------------------
	    // Create new instance of the integration data object.
	    //------------------------------------------
	    osriStatus.logStatusCode(0,"A0518I.REINIT_CREATE_CUSTOMOBJECT",null);
	    CustomObject custObj = Factory.CustomObject.createInstance(objStore, classCO.get_Id().toString());
	    
	    // Falls back to the library name, so CmAcmLibraryName always has the form
	    // library:connection; for example, library LIB with no connection name gives "LIB:LIB".
	    String libraryConnectionName = manifest.getLibraryConnectionName();
	    if(libraryConnectionName==null){
	    	libraryConnectionName=manifest.getLibraryName();
	    }
	    // Every manifest value is copied as the manifest returns it, with no conversion or null
	    // checks.
	    custObj.getProperties().putValue("CmAcmSchemaName",              manifest.getSchemaName());
	    custObj.getProperties().putValue("CmAcmHostName",                manifest.getHostName());
	    custObj.getProperties().putValue("CmAcmHostPort",                manifest.getPortNumber());
	    custObj.getProperties().putValue("CmAcmLibraryName",             manifest.getLibraryName()+":"+libraryConnectionName);
	    custObj.getProperties().putValue("CmAcmUserName1",               manifest.getUserName1());
	    custObj.getProperties().putValue("CmAcmUserName2",               manifest.getUserName2());
	    custObj.getProperties().putValue("CmAcmUserPassword1",           manifest.getUserPassword1());
	    custObj.getProperties().putValue("CmAcmUserPassword2",           manifest.getUserPassword2());
	    custObj.getProperties().putValue("CmAcmUserPasswordDateTime1",   manifest.getUserPasswordDateTime1());
	    custObj.getProperties().putValue("CmAcmUserPasswordDateTime2",   manifest.getUserPasswordDateTime2());
	    custObj.getProperties().putValue("CmAcmX1",                      manifest.getUserX1());
	    custObj.getProperties().putValue("CmAcmX2",                      manifest.getUserX2());
	    custObj.getProperties().putValue("CmAcmDBConnectionType",        manifest.getDBConnType());
		custObj.getProperties().putValue("CmAcmJDBCDriver",              manifest.getJDBCDriver());
		custObj.getProperties().putValue("CmAcmJDBCURL",                 manifest.getJDBCURL());
		custObj.getProperties().putValue("CmAcmDBUserName1",             manifest.getDBUserName1());
		custObj.getProperties().putValue("CmAcmDBUserName2",             manifest.getDBUserName2());
		custObj.getProperties().putValue("CmAcmDBUserPassword1",         manifest.getDBUserPassword1());
		custObj.getProperties().putValue("CmAcmDBUserPassword2",         manifest.getDBUserPassword2());
	    
	    osriStatus.logStatusCode(0,"A0519I.REINIT_SAVE_CUSTOMOBJECT",null);
	    // The object is saved before filing so that the containment relationship refers to a
	    // stored object.
	    custObj.save(RefreshMode.REFRESH);
	    
	    //--------------------------------------
	    // File the custom object in the folder.
	    //--------------------------------------
	    osriStatus.logStatusCode(0,"A0520I.REINIT_FILE_CUSTOMOBJECT",null);
	    // Every object is filed under the fixed name CmAcmCM8IntegrationData, and NOT_AUTO_UNIQUE
	    // means that name is never altered to make it unique.
	    ReferentialContainmentRelationship rcr = 
	        folder.file(custObj,
	            AutoUniqueName.NOT_AUTO_UNIQUE, "CmAcmCM8IntegrationData", 
	            DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
	    rcr.save(RefreshMode.REFRESH);
	
	    // Each class named here is updated by the same loop, so adding a subscription class only
	    // needs a new entry.
	    String [] classNames = { "CmAcmCreateCM8CaseSubscription"};
	    
	    //------------------------------------------------------
	    // Update the class definition of the subscription.
	    //------------------------------------------------------
	    osriStatus.logStatusCode(0,"A0521I.REINIT_UPDATE_CM8_SUBSCRIP_OVP", null);
	    for(int i=0;i<classNames.length;i++)
	    { 
	    	CaseMgmtLogger.trace(logger, "Class Def: "+classNames[i]);
	        classDef = Factory.ClassDefinition.fetchInstance(objStore, 
	                classNames[i], null); 
	
	        //-------------------------------------------
	        // Fetch property definitions for the class.
	        //-------------------------------------------
	        PropertyDefinitionList pdl = classDef.get_PropertyDefinitions(); 
	        Iterator<PropertyDefinition> iter = pdl.iterator();  
	          
	        // Unlike the loop in BoxConnInfo, this scan does not stop at a match; it sets every
	        // property definition whose symbolic name matches.
	        while(iter.hasNext())  
	        {  
	            PropertyDefinition pd = iter.next(); 
	            String symName = pd.get_SymbolicName();      
	            if(symName.compareTo("CmAcmIntegrationData") == 0) 
	            {   
	                //----------------------------------------------------
	                // Store link between integration data and class def.
	                //----------------------------------------------------
	            	pd.getProperties().get("PropertyDefaultObject").
	                setObjectValue(custObj);
	            } 
	        } 
	          
	        // Saved even when no property matched, in which case nothing about it changes.
	        classDef.save(RefreshMode.REFRESH); 
	    } 		
	}
	/**
	 * Returns the symbolic names of the immediate subclasses only; deeper subclasses are not
	 * included. With no subclasses it returns null rather than an empty array, and resetCM8 treats
	 * null as nothing to reset.
	 */
	public String [] getCM8ItemTypesFromProxyClass(ObjectStore atos){
		List<String> listItemTypes = new ArrayList<String>();
		ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(atos, "CmAcmCM8ProxyDocument", null);
		ClassDefinitionSet  classDefSet = classDef.get_ImmediateSubclassDefinitions();
		Iterator<ClassDefinition> iter = classDefSet.iterator();
        while(iter.hasNext()) { 
            ClassDefinition cd = iter.next();
            listItemTypes.add(cd.get_SymbolicName());
        } 	
        String[] itemTypes = null;
        if(!listItemTypes.isEmpty()){
        	itemTypes = listItemTypes.toArray(new String[0]);
        }
        return itemTypes;
	}
	/**
	 * Returns true when there is nothing to reset or every item type was reset. Otherwise it adds
	 * an annotation to statusDoc in ados and returns false, so callers must check the result
	 * rather than expect an exception for these failures.
	 */
	public boolean resetCM8(ObjectStoreReference atos, String [] itemTypes, ObjectStoreReference ados, Document statusDoc) throws Exception{
		CaseMgmtLogger.info(logger, "resetCM8, Item Types: "+Arrays.toString(itemTypes));
		// A null array succeeds without connecting, but an empty non-null array still connects and
		// calls the reset.
		if(itemTypes==null){
			return true;
		}
		CaseMgmtLogger.info(logger, "resetCM8, number of Item Types: "+itemTypes.length);
		// All connection values come from the cache for the target object store, not from a
		// manifest.
		TargetObjectStoreCallCache targOSCache = TargetObjectStoreCallCache.getInstance(atos);
		CM8HostConfigurationCallCache cm8HostConfigCache = targOSCache.getCM8HostConfigurationCallCache();

		// The port is passed as text, and four of the arguments are passed as empty strings.
		CM8Datastore cm8ds=CM8Datastore.createDatastore(
				cm8HostConfigCache.getLibraryConnectionName(),
				cm8HostConfigCache.getLibraryName(),
				cm8HostConfigCache.getSchemaName(),
				cm8HostConfigCache.getUserName1(),
				cm8HostConfigCache.getUserAuth1(),
				cm8HostConfigCache.getUserDate1(),
				cm8HostConfigCache.getUserName2(),
				cm8HostConfigCache.getUserAuth2(),
				cm8HostConfigCache.getUserDate2(),
				cm8HostConfigCache.getHostName(),
				Integer.toString(cm8HostConfigCache.getPortNumber()),
				"",
				"",
				"",
				"",
				cm8HostConfigCache.getUserX1(),
				cm8HostConfigCache.getUserX2(),
				cm8HostConfigCache.getDBConnType(),
				cm8HostConfigCache.getJDBCDriver(),
				cm8HostConfigCache.getDBUserName1(),
				cm8HostConfigCache.getDBUserAuth1(),
				cm8HostConfigCache.getDBUserName2(),
				cm8HostConfigCache.getDBUserAuth2(),
				cm8HostConfigCache.getJDBCUrl()
		);
		if(cm8ds.connect()){

			// The datastore reports how many item types it processed; any count below the number
			// requested counts as a failure.
			int numItemTypes = cm8ds.resetCM8(itemTypes);
			CaseMgmtLogger.info(logger, "resetCM8, number of Item Types processed: "+numItemTypes);
			// For example, 5 item types with 3 processed adds an annotation and returns false. The
			// exception is created only for its localized message, which is logged, and it is
			// never thrown.
			if(numItemTypes<itemTypes.length){
				CEObject.createDocAnnotation(ados, statusDoc, "Annotation", ObjectStoreReinitStatus.formatStatusEntry("A0529E.CM8_RESET_ERROR", cm8HostConfigCache.getHostName()));
    			CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0529E.CM8_RESET_ERROR");
    			CaseMgmtLogger.error(logger, e.getLocalizedMessage());
				return false;
			}
			
		} else {
			// Builds the logon failure message from the host, port, library, schema, driver and
			// URL, and only logs it.
			CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0523E.CM8_LOGON_FAILURE", 
							  cm8HostConfigCache.getHostName(), 
							  Integer.valueOf(cm8HostConfigCache.getPortNumber()), 
							  cm8HostConfigCache.getLibraryName(),
							  cm8HostConfigCache.getSchemaName(),
							  cm8HostConfigCache.getJDBCDriver(),
							  cm8HostConfigCache.getJDBCUrl());
			CaseMgmtLogger.error(logger, e.getLocalizedMessage());
			// Formats the same message in the current user context's locale for the annotation
			// text, prefixed with the reset error key.
			String mssg = Message.getMessageFromKey("A0523E.CM8_LOGON_FAILURE", UserContext.get().getLocale(), 
					  new Object[] { cm8HostConfigCache.getHostName(), 
                      Integer.valueOf(cm8HostConfigCache.getPortNumber()), 
                      cm8HostConfigCache.getLibraryName(),
                      cm8HostConfigCache.getSchemaName(),
                      cm8HostConfigCache.getJDBCDriver(),
                      cm8HostConfigCache.getJDBCUrl()});
			CEObject.createDocAnnotation(ados, statusDoc, "Annotation", "A0529E.CM8_RESET_ERROR: "+mssg);

			return false;

		}
		
		// Reached only when the connection succeeded and every item type was processed.
		return true;
	}
}
