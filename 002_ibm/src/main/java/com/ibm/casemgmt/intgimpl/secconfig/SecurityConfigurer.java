/*
 * Runs the security configuration of a deployed solution from a parsed security manifest and
 * reports the outcome to the solution's activities manager. configure() first creates a temporary
 * log file pair and a DeploymentLogger on top of it. It then builds a SubHandlerContextImpl and a
 * RootSecurityHandler, calls preprocess and then configure on the handler, and checks for early
 * termination. From the errors and warnings that were logged, it picks complete,
 * complete-with-warnings or fail. The inner context reads this object's fields when called and
 * forwards every permission addition to rootHandler, so it only works once configure has assigned
 * that field. Helper loads the manifest document by version series Id, deserializes it with JAXB,
 * and supplies the manifest, Id and version string that the constructor takes.
 */
package com.ibm.casemgmt.intgimpl.secconfig;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.TerminationCallback;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.ConnectionDefinitionCallCache;
import com.ibm.casemgmt.intgimpl.callcache.DeployedCaseTypeCallCache;
import com.ibm.casemgmt.intgimpl.callcache.DeployedSolutionCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentLogger;
import com.ibm.casemgmt.intgimpl.deploy.TemporaryLogFilePairWriter;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;
import com.ibm.xmlns.prod.ecm.acm.sec.SecurityManifestType;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Configure application- and object store security. 
 * </p>
 */
public final class SecurityConfigurer
{
   /**
    * Logger under the shared "com.ibm.casemgmt.api" category; the static nested Helper also uses
    * it to warn when a stream fails to close.
    */
   private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

   private final ObjectStoreReference designOS;
   private final String solutionName;
   private final String connectionDefName;
   /**
    * The manifest object drives RootSecurityHandler and the discretionary-task flag, while the Id
    * and version below are only written to the log; a null Id makes configure fail at its toString
    * call and end in its catch block.
    */
   private SecurityManifestType securityManifestType;
   private Id securityManifestGuid;
   private String securityManifestVersionNumber;
   
   private final ObjectStoreReference targetOS;
   private final SolutionDeploymentFolder.ActivitiesManager solutionActsMgr;
   private final TerminationCallback terminationCallback;

   /**
    * Assigned on each configure call and null before the first one, so
    * getSecurityConfigurationLogger on the context returns null if called earlier.
    */
   private DeploymentLogger activitiesLogger;
   
   /**
    * Assigned in configure before preprocess runs; until then every add method of the context
    * throws A0087E.UNEXPECTED_ERROR.
    */
   private RootSecurityHandler rootHandler;
   
   /**
    * Only stores the arguments; nothing is validated or fetched until configure is called.
    */
   public SecurityConfigurer(ObjectStoreReference designOS, 
                             String solutionName, 
                             String connectionDefName, 
                             SecurityManifestType securityManifestType,
                             Id securityManifestGuid,
                             String securityManifestVersionNumber,
                             ObjectStoreReference targetOS,
                             SolutionDeploymentFolder.ActivitiesManager solutionActivitiesManager,
                             TerminationCallback terminationCallback)
   {
      this.designOS = designOS;
      this.solutionName = solutionName;
      this.connectionDefName = connectionDefName;
      this.securityManifestType = securityManifestType;
      this.securityManifestGuid = securityManifestGuid;
      this.securityManifestVersionNumber = securityManifestVersionNumber;
      this.targetOS = targetOS;
      this.solutionActsMgr = solutionActivitiesManager;
      this.terminationCallback = terminationCallback;
   }

   /**
    * Runs one configuration pass and catches every Throwable from the main path: the error goes to
    * the activities log when a logger exists, failSecurityConfiguration is then called, and the
    * temporary log files are cleared at the end on every path.
    */
   public void configure()
   {
      TemporaryLogFilePairWriter tempLogFilePairWriter = null;
      try
      {
         // The writer is created first because the DeploymentLogger is built on it, and the
         // finally block clears it only if this assignment succeeded.
         tempLogFilePairWriter = TemporaryLogFilePairWriter.initializeTemporaryFilesAndFetchInstance();
         activitiesLogger = new DeploymentLogger(tempLogFilePairWriter);
   
         // The context is an inner instance, so it sees the rootHandler assigned on the next line
         // as soon as that assignment has run.
         SubHandlerContextImpl subHandlerContext = new SubHandlerContextImpl();
         
         this.rootHandler = new RootSecurityHandler(subHandlerContext, this.securityManifestType);
         
         SecurityLog.detail(logger, subHandlerContext, 
            "A0668I.CONFIGURE_SECURITY_BEGIN", this.solutionName);

         SecurityLog.detail(logger, subHandlerContext, 
            "A0733I.CONFIGURE_SECURITY_GUID", this.securityManifestGuid.toString());
 
         SecurityLog.detail(logger, subHandlerContext, 
            "A0734I.CONFIGURE_SECURITY_VERSION_NUMBER", this.securityManifestVersionNumber);
 
         // preprocess is always called before configure on the same root handler, and both run
         // only after the begin, Id and version messages are logged.
         this.rootHandler.preprocess();
         
         this.rootHandler.configure();
         
         SecurityLog.detail(logger, subHandlerContext, 
            "A0669I.CONFIGURE_SECURITY_END", this.solutionName);

         // If the termination callback throws here, control passes to the catch block and the pass
         // is reported as failed, not completed.
         this.checkConfigurationShouldStop();

         // The writer is closed before it is handed to any outcome method, so each outcome method
         // receives it only after all log output for this pass has been written.
         tempLogFilePairWriter.close();
         // Outcome rule: with no errors and no warnings the pass is completed; with warnings but
         // no errors, for example 0 errors and 2 warnings, it is completed with warnings; with any
         // error it fails, whether or not there were warnings.
         if ( !activitiesLogger.areAnyErrorsLogged() && !activitiesLogger.areAnyWarningsLogged())
         {
            this.solutionActsMgr.completeSecurityConfiguration(tempLogFilePairWriter);
         }
         else if ( !activitiesLogger.areAnyErrorsLogged() && activitiesLogger.areAnyWarningsLogged())
         {
            this.solutionActsMgr.completeSecurityConfigurationWithWarnings(tempLogFilePairWriter);
         }
         else
         {
            this.solutionActsMgr.failSecurityConfiguration(tempLogFilePairWriter);
         }
      }
      catch (Throwable t)
      {
         // A null logger means the failure happened while creating the writer or the logger, so
         // nothing can be written to the activities log.
         if (null != this.activitiesLogger)
         {
            try
            {
               this.activitiesLogger.error(logger, t.getLocalizedMessage(), t);
               // The close is in the same guarded block, so a failure to log or to close only
               // produces a warning and does not stop the failure report below.
               tempLogFilePairWriter.close();
            }
            catch (Throwable t2) { CaseMgmtLogger.warn(logger, t2.getLocalizedMessage(), t2); }
         }
         
         try
         {
            // Failure is reported even when nothing could be logged; if the writer could not be
            // created, the value passed here is null.
            this.solutionActsMgr.failSecurityConfiguration(tempLogFilePairWriter);
         }
         catch (Throwable t2) { CaseMgmtLogger.warn(logger,t2.getLocalizedMessage(), t2); }
      }
      finally
      {
         // Always clear logging activities temporary files
         if (null != tempLogFilePairWriter)
         {
            try
            {
               // A failure to clear is only warned about, so it cannot replace the outcome that
               // was already reported.
               tempLogFilePairWriter.clear();
            }
            catch (Throwable t) { CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t); }
         }
      }
   }
   
   /**
    * Shared by configure and by the context, so handlers can run the same termination check
    * between their own steps.
    */
   private void checkConfigurationShouldStop()
   {
      this.terminationCallback.checkEarlyTermination();
   }

   /**
    * Context handed to the security handlers: its getters read the outer fields, its lookups go
    * through call caches keyed by object store and solution or case type name, and its add methods
    * forward to rootHandler after a null check.
    */
   public class SubHandlerContextImpl implements SecurityHandlerContext
   {
      /**
       * Cached per context instance; it stays null until the first call to
       * getVWSystemConfiguration.
       */
      private VWSystemConfiguration sysConfig = null;
      
      @Override
      public String getSolutionName()
      {
         return SecurityConfigurer.this.solutionName;
      }

      @Override
      public ObjectStoreReference getSourceObjectStore()
      {
         return SecurityConfigurer.this.designOS;
      }

      @Override
      public ObjectStoreReference getTargetObjectStore()
      {
         return SecurityConfigurer.this.targetOS;
      }

      @Override
      public DeploymentLogger getSecurityConfigurationLogger()
      {
         return SecurityConfigurer.this.activitiesLogger;
      }

      @Override
      public void checkConfigurationShouldStop()
      {
         SecurityConfigurer.this.checkConfigurationShouldStop();
      }

      @Override
      public VWSystemConfiguration getVWSystemConfiguration()
      {
         // Only the first call fetches the configuration through a session; later calls return the
         // cached object without opening a session.
         if (null == this.sysConfig)
         {
            VWSession session = this.getVWSession();
            this.sysConfig = session.fetchSystemConfiguration();
         }
         return this.sysConfig;
      }

      @Override
      public VWSession getVWSession()
      {
         // The session is chosen by the connection URI of the target object store plus the
         // connection point from the connection definition named connectionDefName in the design
         // object store.
         return CaseMgmtContext.get().getVWSessionCache().getVWSession(
                  this.getTargetObjectStore().getFetchlessCEObject().getConnection().getURI(), 
                  this.getUnmodifiableConnectionDefinition().getConnectionPoint());
      }
      
      private ConnectionDefinitionDocument.Unmodifiable getUnmodifiableConnectionDefinition()
      {
         // The connection definition is read from the design (source) object store, not the target
         // one.
         ConnectionDefinitionCallCache cdCacheCall = 
            ConnectionDefinitionCallCache.getInstance(SecurityConfigurer.this.designOS, SecurityConfigurer.this.connectionDefName);
         return cdCacheCall.getUnmodifiableConnectionDefinition();
      }

      @Override
      public void addToUpdatingBatch(IndependentlyPersistableObject object)
      {
         // The same guard appears in every add method: a call made before configure has created
         // the root handler throws A0087E.UNEXPECTED_ERROR.
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToUpdatingBatch(object);
      }

      @Override
      public String getSolutionPrefix()
      {
         // Prefix, roster name and case type list all come from the solution as deployed in the
         // target object store.
         DeployedSolutionCallCache cache = DeployedSolutionCallCache.getInstance(this.getTargetObjectStore(), this.getSolutionName());
         return cache.getSolutionPrefix();
      }

      @Override
      public String getRosterName()
      {
         DeployedSolutionCallCache cache = DeployedSolutionCallCache.getInstance(this.getTargetObjectStore(), this.getSolutionName());
         return cache.getUnmodifiableSolutionConfiguration().getRosterName();
      }

      @Override
      public CaseConfiguration.Unmodifiable getUnmodifiableCaseConfiguration(String caseTypeName)
      {
         // Looked up by case type name in the target object store; the name is passed through
         // unchanged.
         DeployedCaseTypeCallCache cache = DeployedCaseTypeCallCache.getInstance(this.getTargetObjectStore(), caseTypeName);
         return cache.getUnmodifiableCaseConfiguration();
      }

      @Override
      public void addToCaseTypeFolderPermissionMap(String caseTypeName, AccessPermission ap)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }

         SecurityConfigurer.this.rootHandler.addToCaseTypeFolderPermissionMap(caseTypeName, ap);
      }

      @Override
      public void addToCaseTypeClassDefinitionPermissionMap(String caseTypeName, AccessPermission ap)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }

         SecurityConfigurer.this.rootHandler.addToCaseTypeClassDefinitionPermissionMap(caseTypeName, ap);
      }

      @Override
      public List<String> getCaseTypeList()
      {
         DeployedSolutionCallCache cache = DeployedSolutionCallCache.getInstance(this.getTargetObjectStore(), this.getSolutionName());
         return cache.getUnmodifiableSolutionConfiguration().getCaseTypeList();
      }

      @Override
      public void updateSolutionFolderSecurity(AccessPermissionList apl)
      {
         // Unlike the add methods, this has no rootHandler guard and goes straight to the
         // activities manager with a complete permission list.
         SecurityConfigurer.this.solutionActsMgr.updateSolutionFolderSecurity(apl);
      }

      @Override
      public void addToSolutionFolderPermissionList(AccessPermission ap)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToSolutionFolderPermissionList(ap);
      }

      @Override
      public boolean isApplyAllDiscretionaryTasks()
      {
         // An attribute missing from the manifest gives null here and is treated as false; only an
         // explicit true gives true.
         return SecurityConfigurer.this.securityManifestType.isApplyAllDiscretionaryTasks() != null? SecurityConfigurer.this.securityManifestType.isApplyAllDiscretionaryTasks().booleanValue() : false; 
      }

      @Override
      public void addToCaseTypeDynamicTaskPermissionMap(String caseTypeName, AccessPermission ap)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToCaseTypeDynamicTaskPermissionMap(caseTypeName, ap);
      }

      @Override
      public void addToCaseTypeDiscretionaryTasksPermissionMap(
         String caseTypeName, AccessPermission ap)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToCaseTypeDiscretionaryTasksPermissionMap(caseTypeName, ap);
      }

      @Override
      public void addToCaseTypeTasksPermissionMap(String caseTypeName,
         AccessPermission ap)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToCaseTypeTasksPermissionMap(caseTypeName,  ap);
      }

      @Override
      public void addToRosterCreateSecurityPxList(String granteeName)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToRosterCreateSecurityPxList(granteeName);
      }

      @Override
      public void addToRosterReadSecurityPxList(String granteeName)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToRosterReadSecurityPxList(granteeName);
      }

      @Override
      public void addToApplicationSpaceWriteSecurityPxList(String granteeName)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToApplicationSpaceWriteSecurityPxList(granteeName);
      }

      @Override
      public void addToRoleWorkQueueQuerySecurityPxList(String role,
         String granteeName)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToRoleWorkQueueQuerySecurityPxList(role, granteeName);
      }

      @Override
      public void addToRoleWorkQueueProcessSecurityPxList(String role,
         String granteeName)
      {
         if (null == SecurityConfigurer.this.rootHandler)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0087E.UNEXPECTED_ERROR");
         }
         
         SecurityConfigurer.this.rootHandler.addToRoleWorkQueueProcessSecurityPxList(role, granteeName);
      }
   }
      
   /**
    * <p>
    * Security configurer helper
    * </p>
    */
   public static class Helper
   {
      /**
       * All four derived fields are assigned by init during construction, so a constructed Helper
       * has every value assigned, and any failure makes the constructor throw instead.
       */
      private final ObjectStoreReference sourceOS;
      private final Id securityCfgVSID;
      private Document securityCfgDoc = null;
      private SecurityManifestType securityManifestType = null;
      private Id securityManifestGuid = null;
      private String securityManifestVersionNumber = null;
      
      /**
       * Fetching and parsing run eagerly in the constructor, so errors surface as
       * CaseMgmtExceptions from new Helper(...).
       */
      public Helper(ObjectStoreReference sourceOS, Id securityCfgVSID)
      {
         this.sourceOS = sourceOS;
         this.securityCfgVSID = securityCfgVSID;
         
         init();
      }
      
      private void init()
      {
         try
         {
            // Any fetch failure is wrapped in A0651E, with the version series Id as the message
            // argument and the original exception as the cause.
            this.securityCfgDoc = CEObject.fetchVSDocument(this.sourceOS, this.securityCfgVSID);
         }
         catch(Exception e)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().
               createException("A0651E.FETCH_SECURITY_MANIFEST_DOC_FAILED", e, new Object[]{securityCfgVSID});
         }
         
         InputStream contentStream = null;
         ContentElementList docContentList = this.securityCfgDoc.get_ContentElements();
         // Only the first content element is read and any further ones are ignored; an empty list
         // leaves contentStream null and leads to A0652E below.
         Iterator iter = docContentList.iterator();
         if (iter.hasNext())
         {
            Object obj = iter.next();
            // A first element that is not a ContentTransfer has no stream to read and is rejected
            // with A0063E.
            if (!(obj instanceof ContentTransfer))
            {
               throw ApiBridge.getCaseMgmtExceptionClassBridge()
               .createException("A0063E.INVALID_CONTENT_ELEMENT", this.securityCfgVSID, this.sourceOS);
            }
            ContentTransfer ct = (ContentTransfer)obj;
            contentStream = ct.accessContentStream();
         }

         if (null == contentStream)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
            .createException("A0652E.EMPTY_SECURITY_MANIFEST_DOC", this.securityCfgVSID, this.sourceOS);
         }

         JAXBSingleton js = JAXBSingleton.getSingleton();
         try
         {
            // Any deserialized object that is not a SecurityManifestType, such as another JAXB
            // root type, is rejected with A0653E.
            Object o = js.deserializeStream(contentStream);
            if (!(o instanceof SecurityManifestType))
            {
               throw ApiBridge.getCaseMgmtExceptionClassBridge()
               .createException("A0653E.INVALID_SECURITY_MANIFEST_DOC", this.securityCfgVSID, this.sourceOS);
            }
            
            this.securityManifestType = (SecurityManifestType)o;

            // The Id is taken from the fetched document itself, not from the version series Id
            // passed to the constructor.
            this.securityManifestGuid = this.securityCfgDoc.get_Id();
            Integer major = this.securityCfgDoc.get_ReleasedVersion().get_MajorVersionNumber();
            Integer minor = this.securityCfgDoc.get_ReleasedVersion().get_MinorVersionNumber();
            // Built from the released version's numbers, for example major 2 and minor 1 give
            // "2.1".
            this.securityManifestVersionNumber = major.toString() + "." + minor.toString();
         }
         catch (CaseMgmtException acme)
         {
            throw acme;
         }
         catch (Exception ex)
         {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
               .createException("A0653E.INVALID_SECURITY_MANIFEST_DOC", ex, new Object[]{this.securityCfgVSID, this.sourceOS});
         }
         finally
         {
            try
            {
               // contentStream cannot be null here because the null case threw before this try; a
               // failure to close is only warned about.
               contentStream.close();
            }
            catch (Exception closeEx) { CaseMgmtLogger.warn(logger, closeEx.getLocalizedMessage(), closeEx); }
         }
      }

      /**
       * Getters return the values computed once by init and never refetch.
       */
      public Document getSecurityCfgDoc()
      {
         return this.securityCfgDoc;
      }

      public SecurityManifestType getSecurityManifestType()
      {
         return this.securityManifestType;
      }

      public Id getSecurityManifestGuid()
      {
         return this.securityManifestGuid;
      }

      public String getSecurityManifestVersionNumber()
      {
         return this.securityManifestVersionNumber;
      }
   }
}
