/*
 * Reinitializes a Process Engine isolated region for one connection definition and records each
 * stage as an annotation on the reinitialization status document. execute opens a VW session
 * through the connection point from the connection definition cache, then builds a VWAttributeInfo
 * from the working manifest. It retries the region initialization up to five times, then commits
 * the manifest attributes into the region's system configuration. Every failure is logged and
 * surfaced as a CaseMgmtException, and otherwise the method returns true.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.core.Document;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.ConnectionDefinitionCallCache;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemAdministration;
import filenet.vw.api.VWSystemConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Methods to support the reinitialization of an object store from within a domain.
 */
public final class PEReInitialization
{   
	// Setup the log
   private static final Log logger = LogFactory.getLog( "com.ibm.casemgmt.api" );

   
    // PE Lite Multi-migration Web Server and Web App constants
   public static final String PE_LMM_WEBSVR = "F_WebServer.8";
   /**
    * Both constants are field keys in the VWAttributeInfo that execute commits to the region's
    * system configuration.
    */
   public static final String PE_LMM_WEBAPP = "F_WebApp";
   
   
	
	// ===============================================================
	//   This method initializes the specified ConnectionPoint ID
	// ===============================================================
	 public static boolean execute( String ceURI, 
			                          ObjectStoreReference sourceOS,
			                          String connDefName,
			                          Document reinitStatusDoc,
			                          ObjectStoreManifest workingManifest )
   {
      boolean isRegionInitialized = false;
      // Boxed so it can be passed to the status entries through toString.
      Integer numAttempts         = 0;
      try {

        CaseMgmtLogger.trace( logger, "Start PE region reinitialization process" ); 
        CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0500I.REINIT_PE_STARTED", null ) );
         
        // The cached connection definition supplies the connection point, which selects the
        // isolated region the session works on.
        ConnectionDefinitionCallCache cdCallCache = ConnectionDefinitionCallCache.getInstance( sourceOS, connDefName );
         
        CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0502I.REINIT_PE_GET_VWSESSION", null ) );
        VWSession vwSession = 
           CaseMgmtContext.get().getVWSessionCache().getVWSession( ceURI, cdCallCache.getConnectionPoint() );
        
        CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0504I.REINIT_PE_GET_REGION_AND_SYSCONFIG", null ) );
        // The region number is used only in trace output.
        int regNum             = vwSession.getIsolatedRegion();
        VWSystemConfiguration sysConfig = vwSession.fetchSystemConfiguration();
        
        CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0506I.REINIT_PE_GET_SYSCONFIG_OSID_AND_ATTRIBS", null ) );
        VWGuid regionObjStoreId = null;
        // The manifest's object store id is turned into a VWGuid here, before the retry loop, so a
        // bad id fails before any initialization attempt.
        String osId = workingManifest.getOSID();
        regionObjStoreId = new VWGuid( osId );
        
        // Get attributes from manifest and save in a VWAttributeInfo object
        VWAttributeInfo restoredPEAttr = new VWAttributeInfo();
        
        // PE LMM Web Server
        String lmmWebSvr = workingManifest.getPE_LMMWebSvr();
        // A missing web server value is written as an explicit null rather than being left out of
        // the attribute set.
        if( lmmWebSvr != null ){
           // PE Lite MultiMigrations properties are not null.
           restoredPEAttr.setFieldValue( PE_LMM_WEBSVR, lmmWebSvr );
        }
        else{
           // the target region doesn't need to migrate
           restoredPEAttr.setFieldValue( PE_LMM_WEBSVR, null );
        }
        
        // PE LMM Web App.
        Integer lmmWebAppId = null;
        String lmmWebApp =  workingManifest.getPE_LMMWebApp();
        // A missing web app value stays null. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException, which the final catch turns into A0133E.
        if( lmmWebApp != null ){
           // PE Lite MultiMigrations properties are not null.
           lmmWebAppId = Integer.valueOf( lmmWebApp );
        }
        restoredPEAttr.setFieldValue( PE_LMM_WEBAPP, lmmWebAppId );
        
        // Retries until initializeRegion returns without a VWException. With the cap of 5 there
        // are at most four 5-second pauses, so about 20 seconds of waiting before the fifth
        // failure is rethrown.
        do{
           try{
              numAttempts++;

              // The administration object is fetched again on each attempt, not reused from a
              // failed one.
              VWSystemAdministration peSysAdmin = vwSession.fetchSystemAdministration();
              
              CaseMgmtLogger.trace( logger,"Attempt "+ numAttempts +":Initializing region " + regNum + " ..." ); 
              CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0508I.REINIT_PE_ATTEMPT_NUM", numAttempts.toString() ) );
              peSysAdmin.initializeRegion();
              
              isRegionInitialized = true;
              CaseMgmtLogger.trace( logger,"Region reinitialization succeeds on attempt " +   numAttempts );
              CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0510I.REINIT_PE_REGION_INIT_SUCCEEDS", numAttempts.toString() ) );
           }
           catch( VWException vwe ){
              // Only the fifth failure escapes the loop. The rethrown VWException reaches the
              // outer VWException catch and becomes A0133E.
              if( numAttempts == 5 ){
                 CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0512E.REINIT_PE_MAX_RETRIES", numAttempts.toString() ) );
                 throw vwe;
              }
              
              CaseMgmtLogger.trace( logger,"Retry PE reinitialization" );
              CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0511I.REINIT_PE_RETRY", null ) );
              // An InterruptedException from the sleep falls through to the general Exception
              // catch and is wrapped as A0133E.
              Thread.sleep(5000);
           }
        }while( isRegionInitialized == false );
         
        
        try{
         
           // Call setAttributeInfo method only if the objectStoreId is not null. 
           if( regionObjStoreId != null ){
              // set region configuration with object store id
              CaseMgmtLogger.trace( logger,"initRegion: attempt to set region configuration with object store id [ " + regionObjStoreId.toString() + " ]" );
              CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0513I.REINIT_PE_ATTEMPT_SET_OSID", regionObjStoreId.toString() ) );
              // The configuration is fetched again after initializeRegion rather than using the
              // copy read before it, so the manifest attributes are applied to the configuration
              // as it stands after initialization.
              sysConfig = vwSession.fetchSystemConfiguration();
              sysConfig.setAttributeInfo( restoredPEAttr );
              // Nothing is persisted until commit, and a VWException here is reported through the
              // inner catch.
              sysConfig.commit();
              
              // refresh local current SysConfig object.
              sysConfig = vwSession.fetchSystemConfiguration();
              CaseMgmtLogger.trace( logger,"initRegion: set object store id for a region with [ " + regionObjStoreId  + " ]" );
              CEObject.createDocAnnotation( sourceOS, reinitStatusDoc, "Annotation" , ObjectStoreReinitStatus.formatStatusEntry( "A0514I.REINIT_PE_SUCCESS_SET_OSID", regionObjStoreId.toString() ) );
           }
        }
        catch( VWException vwEx ){
         // connDefName is passed as the message argument, so the error names the connection
         // definition that failed.
         CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0133E.PE_REINIT_FAILED", vwEx, new Object[] { connDefName } );
         CaseMgmtLogger.error( logger,e.getLocalizedMessage() );
         throw e;
        }
         
      }
      catch( CaseMgmtException acmEx ){
         // A CaseMgmtException, including the one thrown by the inner catch, is rethrown unchanged
         // so the later catches do not wrap it again.
         CaseMgmtLogger.error( logger,acmEx.getLocalizedMessage() );
         throw acmEx;
      }
      catch( VWException vwEx ){

         CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0133E.PE_REINIT_FAILED", vwEx, new Object[] { connDefName } );
         CaseMgmtLogger.error( logger,e.getLocalizedMessage() );
         throw e;
      }
      catch( Exception ex ){
         // This catch wraps any other exception, such as a number format error or an interruption,
         // under the same A0133E code.
         CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0133E.PE_REINIT_FAILED", ex, new Object[] { connDefName } );
         CaseMgmtLogger.error( logger,e.getLocalizedMessage() );
         throw e;
      }
      // true is returned only when initialization and the configuration commit both finish. Every
      // failure path throws instead.
      return( true );
	}
	 
   
}
