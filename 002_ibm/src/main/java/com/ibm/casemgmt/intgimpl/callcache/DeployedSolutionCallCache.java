/*
 * Holds, for one solution name in one object store, the deployed solution folder. getInstance
 * fetches the folder eagerly through initialize before registering the cache in the call cache
 * registry of the current CaseMgmtContext. The getters read that folder's properties, so
 * initialize must have succeeded first. The list of deployed case type names and the unmodifiable
 * solution configuration are built on first use and reused afterwards. While building the name
 * list, getCaseTypeNames also fills DeployedCaseTypeCallCache entries with the case type folders
 * it has just fetched, which saves those caches from loading the folders themselves.
 */
package com.ibm.casemgmt.intgimpl.callcache;

import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.StringList;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEPathHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DeployedSolutionCallCache implements CallCache
{
   private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

   private static final String TYPE_KEY = "deployedsolution";

   private final ObjectStoreReference targetOS;
   private final String solutionName;
   private Folder solutionFolder;
   private List<String> caseTypeNames;
   private SolutionConfiguration.Unmodifiable unmodSolConfig;

   public static DeployedSolutionCallCache getInstance(ObjectStoreReference targetOS, String solutionName)
   {
      CaseMgmtContextInstanceBridge ctxBridge = ApiBridge
         .getCaseMgmtContextInstanceBridge(CaseMgmtContext.get());

      CallCacheRegistry cacheReg = ctxBridge.getCallCacheRegistry();

      DeployedSolutionCallCache cache = (DeployedSolutionCallCache) cacheReg.getObjectStoreHeldTypeCache(targetOS,
         TYPE_KEY, solutionName);

      // If solution already cached, we're done
      if (cache == null)
      {
         // Create and initialize
         cache = new DeployedSolutionCallCache(targetOS, solutionName);
         // initialize runs before put. If the folder fetch throws, nothing is registered, and the
         // next getInstance call tries the fetch again.
         cache.initialize();
         // Keyed by the solutionName argument, so later lookups with the same name find this
         // entry.
         cacheReg.putObjectStoreHeldTypeCache(targetOS, TYPE_KEY, solutionName, cache);
      }

      return cache;
   }

   /**
    * Private constructor, instances of this class can be created only thru getInstance() method.
    * 
    * @param targetOS
    * @param solutionName
    */
   private DeployedSolutionCallCache(ObjectStoreReference targetOS, String solutionName)
   {
      super();
      this.targetOS = targetOS;
      this.solutionName = solutionName;
   }

   private void initialize()
   {
      String pathName = CEPathHelper.solutionPathName(solutionName);
      FolderReference folderRef = new FolderReference(targetOS, pathName);

      Folder solFolder;
      try
      {
         PropertyFilter pf = new PropertyFilter();
         // The level 0 includes cover Id, the stored case type list and the deployment state, read
         // by getFolderId, getCaseTypeNames and getDeploymentState. The level 1 includes cover the
         // remaining values, such as CmAcmSolutionPrefix and CmAcmConfiguration.
         pf.addIncludeProperty(new FilterElement(0, null, true, "Id", null));
         pf.addIncludeProperty(new FilterElement(0, null, true, "CmAcmDeployedCaseTypeIdentifiers", null));
         pf.addIncludeProperty(new FilterElement(0, null, true, "CmAcmDeploymentState", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmMashupServerURI", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "Description", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmDeployedCaseTypeIdentifiers", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmConfiguration", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmSolutionPrefix", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "DateLastModified", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmPEConnectionPoint", null));

         solFolder = folderRef.fetchCEObject(pf);
      }
      catch (EngineRuntimeException e)
      {
         // A missing folder at the solution path is reported as a deployed solution that was not
         // found. Other engine errors are rethrown unchanged.
         if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0026E.DEPLOYED_SOLUTION_NOT_FOUND",
               e,
               ErrorCategory.NOT_FOUND,
               new Object[] { solutionName });
         }

         throw e;
      }

      this.solutionFolder = solFolder;
   }

   public String getName()
   {
      return this.solutionName;
   }

   public Id getFolderId()
   {
      return this.solutionFolder.get_Id();
   }

   /**
    * Reads the deployment state from the properties fetched by initialize.
    */
   public int getDeploymentState()
   {
      return this.solutionFolder.getProperties().getInteger32Value("CmAcmDeploymentState");
   }

   public String getSolutionPrefix()
   {
      return this.solutionFolder.getProperties().getStringValue("CmAcmSolutionPrefix");
   }

   /**
    * Picks the source of the names from the stored CmAcmDeployedCaseTypeIdentifiers list. If the
    * list is empty, every subfolder of the solution's Case Types folder counts as a case type. If
    * its first entry is the "*** EMPTY ***" marker, the result is empty, even if other entries
    * follow. Otherwise each stored name is kept only if its folder can be fetched, so a stored
    * list ["A","B"] where only A's folder exists yields ["A"]. Stored order is kept and a
    * duplicate name is added twice. The unmodifiable result is cached for later calls.
    */
   @SuppressWarnings("null")
   public List<String> getCaseTypeNames()
   {
      if (caseTypeNames == null)
      {
         CaseMgmtLogger.trace(logger, "DeployedSolutionCallCache, caching list of case type names for solution " + getName());

         StringList sl = this.solutionFolder.getProperties().getStringListValue("CmAcmDeployedCaseTypeIdentifiers");

         // Every folder fetch below uses this filter, so each folder passed to
         // augmentCaseTypeFolder already carries the PathName and CmAcmConfiguration that the case
         // type cache reads.
         PropertyFilter pf = new PropertyFilter();
         pf.addIncludeProperty(new FilterElement(1, null, true, "PathName", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmConfiguration", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmAssociatedTaskClassIdList", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "SubFolders", null));
         pf.addIncludeProperty(new FilterElement(1, null, true, "Name", null));

         if (sl.isEmpty())
         {
            // No stored list: take the case types from the subfolders of the solution's Case Types folder
            String caseTypesPath = CEPathHelper.solutionPathName(solutionName) + "/" + "Case Types";
            // This fetch is not guarded, so a missing Case Types folder or any other engine error
            // propagates to the caller.
            Folder parentFolder = Factory.Folder.fetchInstance(targetOS.getFetchlessCEObject(), caseTypesPath, pf);
            FolderSet caseTypeFolders = parentFolder.get_SubFolders();
            Iterator<Folder> folderIt = caseTypeFolders.iterator();
            List<String> tempCaseTypeNames = new ArrayList<String>();
            while (folderIt.hasNext())
            {
               Folder caseTypeFolder = folderIt.next();
               String caseTypeName = caseTypeFolder.get_Name();
               // DeployedCaseTypeCallCache.getInstance fetches the class description if it is not
               // yet cached. It throws if a subfolder name is not a case type class, and that
               // aborts the whole list.
               DeployedCaseTypeCallCache ctcache = DeployedCaseTypeCallCache.getInstance(targetOS, caseTypeName);
               ctcache.augmentCaseTypeFolder(caseTypeFolder); // add the retrieved case type folder to the cache
               tempCaseTypeNames.add(caseTypeName);
            }

            caseTypeNames = Collections.unmodifiableList(tempCaseTypeNames);
         }
         else if (((String) sl.get(0)).compareTo("*** EMPTY ***") == 0)
         { 
            List<String> tempCaseTypeNames = new ArrayList<String>();
            caseTypeNames = Collections.unmodifiableList(tempCaseTypeNames);
         }
         else
         {
            Iterator it = sl.iterator();

            List<String> tempCaseTypeNames = new ArrayList<String>();
            while (it.hasNext())
            {
               String caseTypeName = (String) it.next();
               // Validate that the case type exists
               String caseTypesPath = CEPathHelper.solutionPathName(solutionName) + "/" + "Case Types" +
                  "/" + caseTypeName;
               Folder caseTypeFolder = null;
               try
               {
                  caseTypeFolder = Factory.Folder.fetchInstance(targetOS.getFetchlessCEObject(), caseTypesPath, pf);
               }
               catch (EngineRuntimeException ere)
               {
                  // A not-found error only marks a stale entry, which is then skipped. Any other
                  // error aborts the list.
                  if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
                     throw ere;
               }

               // Add the case type name to the cache, only if the case type folder exists
               if (caseTypeFolder != null)
               {
                  DeployedCaseTypeCallCache ctcache = DeployedCaseTypeCallCache.getInstance(targetOS, caseTypeName);
                  ctcache.augmentCaseTypeFolder(caseTypeFolder); // add the retrieved case type folder to the cache
                  tempCaseTypeNames.add(caseTypeName);
               }
            }

            caseTypeNames = Collections.unmodifiableList(tempCaseTypeNames);
         }
      }

      return caseTypeNames;
   }

   /**
    * Built once from the folder properties fetched by initialize.
    */
   public SolutionConfiguration.Unmodifiable getUnmodifiableSolutionConfiguration()
   {
      if (unmodSolConfig == null)
      {
         CaseMgmtLogger.trace(logger, "DeployedSolutionCallCache, caching unmodifiable solution configuration for solution " + getName());

         unmodSolConfig = SolutionConfiguration.getUnmodifiableInstance(this.solutionFolder.getProperties());
      }

      return unmodSolConfig;
   }

}
