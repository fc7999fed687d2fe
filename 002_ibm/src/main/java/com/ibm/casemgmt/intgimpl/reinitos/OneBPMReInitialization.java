package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Iterator;

import org.apache.commons.logging.Log;

/**
 * Methods to support the reinitialization of an object store from within a domain
 */
public final class OneBPMReInitialization
{
   
	/**
	 * Written by every step of createIBMBPMCustomObject, so it must be set before that method
	 * runs.
	 */
	private ObjectStoreReinitStatus osriStatus = null;
	private Log logger = null;

    /**
     * Constructor
     *
     * @param objectStore
     *    The FNCEObjectStore instance for the target object store.
     * @param log
     *    The log object to write trace information to
     * @param status
     *    Reinitialization status instance used to write current status to target object store
     */
    OneBPMReInitialization( ObjectStore objectStore, Log log, ObjectStoreReinitStatus status )
    {
    	osriStatus = status;
        logger = log;
    }

/**
 * This is straightforward; all the CmAcmOneBPMIntegrationData values are taken directly from the manifest.
 * There are three things that make this a bit tricky, but not too bad.
 * First, although there are two user ids, same user authentication information, and the X value for OneBPM, only one is actually used.
 * Both values are restored from the manifest.
 * Second, the CmAcmOneBPMIntegrationData custom object file itself must be filed in a folder,
 * so put this into the /IBM Case Manager folder.
 * It is not used functionally, but must be in some folder, so this is sort of arbitrary.
 * Third, the CmAcmTaskWorkflowLaunchSubscription class definition must be updated to reset the default CO.
 */
    public void createIBMBPMCustomObject(ObjectStore objStore, ObjectStoreManifest manifest) {
    	
    	// Create the CO.
        ClassDefinition classCO = (ClassDefinition) objStore.fetchObject( "ClassDefinition", "CmAcmOneBPMIntegrationData", null );
        // The new object takes the id of the class definition fetched just above, so
        // CmAcmOneBPMIntegrationData must already be defined in objStore.
        CustomObject custObj = Factory.CustomObject.createInstance( objStore, classCO.get_Id().toString() );
        
        // Set the default values for BPM Integration.
        custObj.getProperties().putValue( "CmAcmHostName", manifest.getIBMBPMHostName() );
        // Each property is copied from the manifest as is; the passwords and X values get no
        // checking or conversion.
        custObj.getProperties().putValue( "CmAcmHostPort", manifest.getIBMBPMPortNumber() );
        custObj.getProperties().putValue( "CmAcmCallbackHostName", manifest.getIBMBPMCallbackHostName() );
        custObj.getProperties().putValue( "CmAcmCallbackHostPort", manifest.getIBMBPMCallbackPortNumber() );
        custObj.getProperties().putValue( "CmAcmUserName1", manifest.getIBMBPMUserName1() );
        custObj.getProperties().putValue( "CmAcmUserName2", manifest.getIBMBPMUserName2() );
        custObj.getProperties().putValue( "CmAcmUserPassword1", manifest.getIBMBPMUserPassword1() );
        custObj.getProperties().putValue( "CmAcmUserPassword2", manifest.getIBMBPMUserPassword2() );
        custObj.getProperties().putValue( "CmAcmUserPasswordDateTime1", manifest.getIBMBPMUserPasswordDateTime1() );
        custObj.getProperties().putValue( "CmAcmUserPasswordDateTime2", manifest.getIBMBPMUserPasswordDateTime2() );
        custObj.getProperties().putValue( "CmAcmX1", manifest.getIBMBPMUserX1() );
        custObj.getProperties().putValue( "CmAcmX2", manifest.getIBMBPMUserX2() );
        custObj.getProperties().putValue( "CmAcmUseSecuredProtocol", manifest.getIBMBPMUseSecuredProtocol() );
        
        // Save the customObject.
        custObj.save( RefreshMode.REFRESH );
        
        // Get the ICM root folder and log
        osriStatus.logStatusCode( 0, "A0517I.REINIT_RETRIEVE_ICM_ROOTFOLDER", "/IBM Case Manager" );
        Folder folder = (Folder) objStore.fetchObject( "Folder", "/IBM Case Manager", null );
        
        // File the CustomObject
        osriStatus.logStatusCode( 0, "A0520I.REINIT_FILE_CUSTOMOBJECT", null );
        // NOT_AUTO_UNIQUE with a fixed name means filing fails, not renames, when the folder
        // already holds an item with this name. The object also does not take its security from
        // the folder.
        ReferentialContainmentRelationship rcr = folder.file( custObj, AutoUniqueName.NOT_AUTO_UNIQUE, "CmAcmOneBPMIntegrationData", DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE );
        rcr.save( RefreshMode.REFRESH );       
        
        // Now re-point the CmAcmTaskWorkflowLaunchSubscription class def for IBM BPM.  
        //   The property symbolic name is CmAcmIntegrationData - go and find it and reset it's DefaultObject property.
        String[] classNames = new String[] {"CmAcmTaskWorkflowLaunchSubscription"};
        // The array holds one class name; adding names here re-points the same property default on
        // each class listed.
        for( int i = 0; i < classNames.length; i++ ) {
            CaseMgmtLogger.trace( logger, "Class Def: " + classNames[i] );
            ClassDefinition classDef = Factory.ClassDefinition.fetchInstance( objStore, classNames[i], null );
            PropertyDefinitionList pdl = classDef.get_PropertyDefinitions();
            Iterator<PropertyDefinition> iter = pdl.iterator();
            while( iter.hasNext() ) {
                PropertyDefinition pd = iter.next();
                String symName = pd.get_SymbolicName();
                // The match is exact and case sensitive. Every matching definition is updated; if
                // none matches, the class is still saved with nothing changed.
                if( symName.compareTo( "CmAcmIntegrationData" ) == 0 ) {
                    pd.getProperties().get("PropertyDefaultObject").setObjectValue( custObj );
                }
            }
            // Saved once per class, after all of its property definitions have been visited.
            classDef.save( RefreshMode.REFRESH );
        }
    }

   
}
