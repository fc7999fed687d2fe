/*
 * Rebuilds the sub-folder tree that the solution definition declares for a case type under the
 * case structure folder. preProcessSDFCaseType captures the case structure element.
 * deployToObjectStore then fetches or creates the structure folder through the Context, deletes
 * its existing sub-folders bottom-up, and recreates the declared child folders depth-first. Child
 * documents are never deployed: a non-empty document list only produces a warning through the
 * deployment logger. A folder that cannot be created aborts with a CaseMgmtException, while a
 * folder that cannot be deleted is logged and left in place.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.collection.FolderSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.CEPathHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseStructureType;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.DocumentWithContentType;
import com.ibm.xmlns.prod.ecm.acm.sdf.FolderReferenceType;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for Case Structure(sub-folder hierarchy) definition.
 */
public final class CaseStructureHandler extends CEDeploymentHandler{

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    private final CaseTypeType sdfCaseType;
    /**
     * Set by preProcessSDFCaseType, which must run first. It stays null when the case type has no
     * case structure, and then deployToObjectStore only empties the existing folder.
     */
    private CaseStructureType caseSubFolderStruct;
    
    public CaseStructureHandler(Context handlerCtx, CaseTypeType ctt){
        super(handlerCtx);
        sdfCaseType = ctt;
    }
    
    public void preProcessSDFCaseType(){
        caseSubFolderStruct = sdfCaseType.getCaseStructure();
        if(caseSubFolderStruct!=null){
            CaseMgmtLogger.trace(logger, "Found case structure type");
        }
    }
    
    public void deployToObjectStore(){
        
        //Performance Counting...
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
        
        Folder caseStructureSubFolder = getCaseStructureHandlerContext().createIfNecessaryAndFetchCaseStructureSubFolder();
        // Runs even without a case structure, so a redeploy without one leaves the folder empty.
        // The result is ignored: folders that survive deletion are found by path in
        // deployContainees and reused rather than created again.
        cleanUpContainees(caseStructureSubFolder);
        if(caseSubFolderStruct != null){
            deployCaseStructure(caseStructureSubFolder);
        }
        
        //Performance Counting...
        String usageType = "CaseStructureHandler.deployToObjectStore()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);  

    }
    
    private Context getCaseStructureHandlerContext(){
        return (Context)handlerCtx;
    }
    
    private void deployCaseStructure(Folder caseStructureSubFolder){
        List<FolderReferenceType> cFlist = caseSubFolderStruct.getChildFolder();
        if ( cFlist!= null)
        {
            // PathName is read by deployContainees to build each child's path, and FolderName by
            // the trace message after a create.
            caseStructureSubFolder.fetchProperties(new String[]{"SubFolders", "PathName", "FolderName"});
            deployContainees(caseStructureSubFolder, cFlist);
            
            // Documents at the top level are checked only when a child folder list exists.
            List<DocumentWithContentType> docList = caseSubFolderStruct.getChildDocument();//not support now
            if(docList!=null){
            	if(!docList.isEmpty()){
            		// The message names the runtime class of the list, not the documents it holds.
            		CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0031E.UNSUPPORTED_SDF_ELEMENT",
                            docList.getClass().getName());
                    handlerCtx.getDeploymentLogger().warn(logger, acme.getLocalizedMessage(), acme);
            		
            	}
            }
        }

    }
    
    /**
     * Depth-first: each child is looked up by the path built from the parent's path name and its
     * own name, created and saved if missing, and then used as the parent for its own children.
     * Saving with RefreshMode.REFRESH reloads the new folder's properties, so its path name is
     * available at the next level.
     */
    private void deployContainees(Folder parent, List<FolderReferenceType> children){
        Iterator<FolderReferenceType> folderListIter = children.iterator();
        Folder childCEFolder;
        ObjectStoreReference targetOS = handlerCtx.getTargetObjectStore();
        // create any folders that do not exist yet
        while (folderListIter.hasNext())
        {
            FolderReferenceType childFolder = folderListIter.next();
            String folderName = childFolder.getName();
            childCEFolder = CEObject.findExistingFolder(targetOS, CEPathHelper.caseSSFPathName( parent.get_PathName(),folderName));
            if(childCEFolder==null){                    
                DepLog.detail(logger, handlerCtx, "A0041I.DEPLOY_SUBFOLDER_STRUCT",folderName);
                childCEFolder = parent.createSubFolder(folderName);
                try{
                    childCEFolder.save(RefreshMode.REFRESH);
                } catch(EngineRuntimeException e) {
                	CaseMgmtException acme = null;
                	// Check the exception code for e.  If it is "E_NOT_UNIQUE" then we will throw a 
                	// different CaseMgmtException than the generic "Error creating folder" exception. 
                	if ( e.getExceptionCode()==ExceptionCode.E_NOT_UNIQUE ) {
                		acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException (
                			  "A0253E.ERROR_CREATE_EXISTING_FOLDER", folderName);              
                	} else {
                        acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException (
                                "A0254E.ERROR_CREATING_FOLDER", e, new Object[]{folderName, e.getLocalizedMessage()});
                	}
                	throw acme;
                }
                CaseMgmtLogger.trace(logger, "Created "+folderName+"sub folder under parent: "+parent.get_FolderName());
            }
            // then check for any sub-sub folders.
            List<FolderReferenceType> subFolderList = childFolder.getChildFolder();
            // Recursion uses either the found folder or the newly saved one, so existing branches
            // still receive any missing descendants.
            if (subFolderList != null)
            {
                deployContainees(childCEFolder, subFolderList);
            }
            
            // Documents under a child folder are likewise only warned about, and the loop
            // continues with the next sibling.
            List<DocumentWithContentType> docList = childFolder.getChildDocument();//not support now
            if(docList!=null){
            	if(!docList.isEmpty()){
            		CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0031E.UNSUPPORTED_SDF_ELEMENT",
                            docList.getClass().getName());
                    handlerCtx.getDeploymentLogger().warn(logger, acme.getLocalizedMessage(), acme);
            	}
            }
            
        }
    }
    
    /**
     * Post-order delete. Each sub-folder is emptied recursively and deleted only if its whole
     * subtree is gone. The method returns true only if every sub-folder at every depth was
     * deleted, and a folder with no sub-folders returns true. For example, with A holding B and C
     * where C's delete fails, C is logged and kept, so A is kept and false is returned upward.
     */
    private boolean cleanUpContainees (Folder parent)
    {
    	boolean bDeleted = true;
        FolderSet subFldrs = parent.get_SubFolders(); 
        if ( subFldrs!=null ) {
            Iterator iter = subFldrs.iterator();         
            while ( iter.hasNext() ) {
               Folder aFolder = (Folder) iter.next();
               if ( cleanUpContainees(aFolder) ) { 
                   try 
             	   {
             	      DepLog.detail(logger, handlerCtx, "A0190I.DELETE_SUBFOLDER_STRUCT", aFolder.get_FolderName());
             	      aFolder.delete();
                      // Each delete is saved on its own, so deletions that succeed stay committed
                      // even when a later sibling fails.
                      aFolder.save(RefreshMode.REFRESH);
             	   } catch ( EngineRuntimeException ex) {
                      DepLog.err(logger, handlerCtx, "A0558E.CASE_STRUCTURE_FOLDER_DELETE_ERROR", aFolder.get_FolderName(), ex.getLocalizedMessage());
	                  // A failure is logged, and the loop continues with the remaining siblings.
	                  bDeleted = false;
                   }
                } else {
               	   // A descendant survived, so this folder is kept to avoid deleting a non-empty
               	   // folder.
               	   bDeleted = false;
                }  
            }
         }
         return bDeleted;
     }        
    
    
    /**
     * Context that supplies the case structure folder in addition to the base deployment context.
     */
    public interface Context extends CaseDeploymentHandlerContext{

        /**
         * Returns the case structure sub folder, creating it first if it does not exist.
         */
        public Folder createIfNecessaryAndFetchCaseStructureSubFolder();
        
    	
    }
    
}
