/*
 * Holds, for one case type in one object store, the fetched class description of that case type
 * plus three values derived from it on first use: the case type folder, the solution name taken
 * from that folder's path, and an unmodifiable case configuration. getInstance looks the cache up
 * in the call cache registry of the current CaseMgmtContext. On a miss it fetches the class
 * description, confirms it carries the CmAcmCaseTypeFolder property, maps engine errors to case
 * management errors and registers the new cache. The lazy getters share caseTypeFolder, which is
 * filled either by loadCaseTypeFolder or earlier by augmentCaseTypeFolder when
 * DeployedSolutionCallCache already holds the folder.
 */
package com.ibm.casemgmt.intgimpl.callcache;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DeployedCaseTypeCallCache implements CallCache
{
   private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

   private static final String TYPE_KEY = "deployedcasetype";

   private final ClassDescription caseClassDesc;
   private Folder caseTypeFolder;
   private String solutionName;
   private CaseConfiguration.Unmodifiable unmodCaseConfig;

   public static DeployedCaseTypeCallCache getInstance(ObjectStoreReference targetOS, String caseTypeName)
   {
      CaseMgmtContextInstanceBridge ctxBridge = ApiBridge
         .getCaseMgmtContextInstanceBridge(CaseMgmtContext.get());
      CallCacheRegistry cacheReg = ctxBridge.getCallCacheRegistry();

      DeployedCaseTypeCallCache cache = (DeployedCaseTypeCallCache) cacheReg.getObjectStoreHeldTypeCache(targetOS,
         TYPE_KEY, caseTypeName);

      // If case type already cached, we're done
      if (cache == null)
      {
         // Fetch the case type class description from the object store
         ClassDescription caseClassDesc;
         try
         {
            PropertyFilter pf = new PropertyFilter();
            // These includes bring back, in the one fetch, the class's own property descriptions
            // and symbolic name at level 0. At level 1 they bring properties of referenced
            // objects, among them the default folder's PathName and CmAcmConfiguration, which
            // getSolutionName and getUnmodifiableCaseConfiguration read later.
            pf.addIncludeProperty(new FilterElement(0, null, true, "PropertyDescriptions", null));
            pf.addIncludeProperty(new FilterElement(0, null, true, "SymbolicName", null));
            pf.addIncludeProperty(new FilterElement(1, null, true, "PropertyDefaultObject", null));
            pf.addIncludeProperty(new FilterElement(1, null, true, "PathName", null));
            pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmConfiguration", null));
            pf.addIncludeProperty(new FilterElement(1, null, true, "CmAcmAssociatedTaskClassIdList", null));

            caseClassDesc = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(), caseTypeName, pf);

            // Verifies that the class carries the case type folder property
            PropertyDescriptionList pdlist = caseClassDesc.get_PropertyDescriptions();
            PropertyDescriptionObject caseTypePD = (PropertyDescriptionObject) CEObject.findRequiredPropertyDescription(
               pdlist,
               "CmAcmCaseTypeFolder");
         }
         catch (EngineRuntimeException e)
         {
            // E_BAD_CLASSID means no class with this name exists in the store, so it is reported
            // as an unknown case type.
            if (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID)
            {
               throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                  "A0235E.INVALID_CASETYPENAME",
                  e,
                  ErrorCategory.CASE_TYPE_NOT_FOUND,
                  new Object[] { caseTypeName });
            }
            else if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
            {
               throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                  "A0233E.INVALID_OBJECT_STORE",
                  e,
                  ErrorCategory.OBJECT_STORE_NOT_FOUND,
                  new Object[] { targetOS.getObjectStoreIdentity() });
            }

            // Any other engine error is rethrown unchanged.
            throw e;
         }

         // And now the cache data
         cache = new DeployedCaseTypeCallCache(caseClassDesc);
         // The entry is keyed by the symbolic name read back from the fetched class, not by the
         // caseTypeName argument.
         cacheReg.putObjectStoreHeldTypeCache(targetOS, TYPE_KEY, cache.getName(), cache);
      }

      return cache;
   }

   /**
    * Private constructor, instances of this class can be created only thru getInstance() method.
    * 
    * @param caseClassDesc
    */
   private DeployedCaseTypeCallCache(ClassDescription caseClassDesc)
   {
      super();
      this.caseClassDesc = caseClassDesc;
   }

   /**
    * Reads the SymbolicName that the getInstance filter included in the fetch.
    */
   public String getName()
   {
      return this.caseClassDesc.get_SymbolicName();
   }

   /**
    * Each step drops one trailing path segment. For "/Solutions/Claims/Case Types/Auto" this gives
    * "/Solutions/Claims/Case Types", then "/Solutions/Claims", and the last segment "Claims" is
    * the result. The middle segment is dropped without checking its name. A path with too few
    * separators, such as "/Case Types/Auto", leaves an empty string whose lastIndexOf is -1, so
    * the third check throws. The result is computed once and reused.
    */
   @SuppressWarnings("null")
   public String getSolutionName()
   {
      if (solutionName == null)
      {
         CaseMgmtLogger.trace(logger,
            "DeployedCaseTypeCallCache, caching solution name for case type " + getName());

         loadCaseTypeFolder();

         String pathName = caseTypeFolder.get_PathName();
         int lastSep = pathName.lastIndexOf("/");
         if (lastSep < 0)
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
         String parentPath = pathName.substring(0, lastSep); // removes the case type folder name
         lastSep = parentPath.lastIndexOf("/");
         if (lastSep < 0)
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
         String solutionPath = parentPath.substring(0, lastSep); // removes /Case Types
         lastSep = solutionPath.lastIndexOf("/");
         if (lastSep < 0)
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
         String tempName = solutionPath.substring(lastSep + 1); // last path segment is the solution name
         if (tempName.length() == 0)
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");

         this.solutionName = tempName;

         CaseMgmtLogger.trace(logger, "Solution name = " + solutionName);
      }

      return this.solutionName;
   }

   /**
    * The folder is loaded only once, but every call wraps it in a new FolderReference.
    */
   public FolderReference getCaseTypeFolderReference()
   {
      loadCaseTypeFolder();

      return new FolderReference(this.caseTypeFolder);
   }

   /**
    * Built once from the property collection of the case type folder, then returned on every later
    * call.
    */
   public CaseConfiguration.Unmodifiable getUnmodifiableCaseConfiguration()
   {
      if (unmodCaseConfig == null)
      {
         CaseMgmtLogger.trace(logger, "DeployedCaseTypeCallCache, caching unmodifiable case configuration for case type " + getName());

         loadCaseTypeFolder();
         
         unmodCaseConfig = CaseConfiguration.getUnmodifiableInstance(caseTypeFolder.getProperties());
      }

      return unmodCaseConfig;
   }

   /**
    * Only the first folder supplied is kept; a folder that is already set, whether from an earlier
    * augment or from loadCaseTypeFolder, is never replaced. Once it is set, loadCaseTypeFolder
    * skips reading the property description's default object.
    */
   void augmentCaseTypeFolder(Folder ctfolder)
   {
      if (this.caseTypeFolder == null)
      {
         CaseMgmtLogger.trace(logger, "DeployedCaseTypeCallCache, augmenting case type folder for case type " + getName());

         caseTypeFolder = ctfolder;
      }
      else if (logger.isTraceEnabled())
      {
         CaseMgmtLogger.trace(logger, "DeployedCaseTypeCallCache, case type folder already loaded before augmenting for case type " + getName());
      }
   }

   /**
    * Finds the case type folder as the default object of the CmAcmCaseTypeFolder property
    * description. If that default is null, it throws an unexpected error.
    */
   private void loadCaseTypeFolder()
   {
      if (this.caseTypeFolder == null)
      {
         CaseMgmtLogger.trace(logger, "DeployedCaseTypeCallCache, caching case type folder for case type " + getName());

         PropertyDescriptionList pdlist = caseClassDesc.get_PropertyDescriptions();
         PropertyDescriptionObject caseTypePD = (PropertyDescriptionObject) CEObject.findRequiredPropertyDescription(
            pdlist,
            "CmAcmCaseTypeFolder");
         Folder caseTypeFolder = (Folder) caseTypePD.get_PropertyDefaultObject();
         if (caseTypeFolder == null)
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");

         this.caseTypeFolder = caseTypeFolder;
      }
   }
}
