package com.ibm.casemgmt.intgimpl.audconfig;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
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
import com.ibm.xmlns.prod.ecm.acm.audit.AuditManifestType;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one audit configuration for a solution. It builds the root handler over a fresh context,
 * logs the begin and end, then records exactly one outcome through the activities manager:
 * completed, completed with warnings, or failed.
 */
public final class AuditConfigurer {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private final ObjectStoreReference designOS;
	private final String solutionName;
	private final String connectionDefName;
	private AuditManifestType auditManifestType;
	private Id auditManifestGuid;
	private String auditManifestVersionNumber;
	private final ObjectStoreReference targetOS;
	private final SolutionDeploymentFolder.ActivitiesManager solutionActsMgr;
	private final TerminationCallback terminationCallback;
	private DeploymentLogger activitiesLogger;
	
	// Kept so the root audit handler can be reached from inside the AuditHandlerContext.
	private RootAuditHandler rootHandler;

	/**
	 * Class constructor that takes in parameters for auditing.
	 * 
	 * @param designOS
	 * @param solutionName
	 * @param connectionDefName
	 * @param auditManifestType
	 * @param auditManifestGuid 
	 * @param auditManifestVersionNumber 
	*/
	public AuditConfigurer(ObjectStoreReference designOS, String solutionName,
			String connectionDefName, AuditManifestType auditManifestType,
			Id auditManifestGuid, String auditManifestVersionNumber,
			ObjectStoreReference targetOS, SolutionDeploymentFolder.ActivitiesManager solutionActsMgr,
			TerminationCallback terminationCallback) {
		this.designOS = designOS;
		this.solutionName = solutionName;
		this.connectionDefName = connectionDefName;

		this.auditManifestType = auditManifestType;
		this.auditManifestGuid = auditManifestGuid;
		this.auditManifestVersionNumber = auditManifestVersionNumber;

		this.targetOS = targetOS;
		this.solutionActsMgr = solutionActsMgr;
		this.terminationCallback = terminationCallback;

	}

	/**
	 * Configures audit entities
	 * 
	 * @see TerminationCallback
	 */
	public void configure() {
		// Declared outside the try so the catch and finally can reach it. It stays null if
		// creating the temporary files throws.
		TemporaryLogFilePairWriter tempLogFilePairWriter = null;
		try {
			tempLogFilePairWriter = 
					TemporaryLogFilePairWriter.initializeTemporaryFilesAndFetchInstance();
			// Until this runs, the context's getAuditConfigurationLogger returns null. The catch
			// also uses this field to tell whether logging was set up.
			activitiesLogger = new DeploymentLogger(tempLogFilePairWriter);

			SubHandlerContextImpl subHandlerContext = new SubHandlerContextImpl();
		
			// Must be assigned before any handler calls addToUpdatingBatch, because the context
			// throws A0087E while this is null.
			rootHandler  = new RootAuditHandler(subHandlerContext, 
					auditManifestType);

			// Report what is starting....
			AuditConfigLog.detail(logger,subHandlerContext, 
					"A0697I.CONFIGURE_AUDIT_BEGIN", solutionName);
			AuditConfigLog.detail(logger,subHandlerContext, 
					"A0735I.CONFIGURE_AUDIT_GUID", auditManifestGuid);
			AuditConfigLog.detail(logger,subHandlerContext, 
					"A0736I.CONFIGURE_AUDIT_VERSION_NUMBER", auditManifestVersionNumber);

			// Any throw from preprocess or configure skips the outcome selection below and goes to
			// the catch, which marks the configuration failed.
			rootHandler.preprocess();
			rootHandler.configure();

			// Report that it is completing
			AuditConfigLog.detail(logger,subHandlerContext, 
					"A0698I.CONFIGURE_AUDIT_END", solutionName);

			// Throws if the configuration should terminate early
			checkConfigurationShouldStop();

			// close the log file(s)
			tempLogFilePairWriter.close();
			
			// Any logged error means failure, whether or not there are warnings. Warnings alone
			// mean completion with warnings.
			if (!activitiesLogger.areAnyErrorsLogged() && !activitiesLogger.areAnyWarningsLogged()) {
				solutionActsMgr.completeAuditConfiguration(tempLogFilePairWriter);
			}
			else if (!activitiesLogger.areAnyErrorsLogged() && activitiesLogger.areAnyWarningsLogged()) {
				solutionActsMgr.completeAuditConfigurationWithWarnings(tempLogFilePairWriter);
			}
			else {
				solutionActsMgr.failAuditConfiguration(tempLogFilePairWriter);
			}

		} catch (Throwable t) {
			// Null when creating the writer or the logger failed. In that case the writer is not
			// closed here, and failAuditConfiguration may receive a null writer.
			if (activitiesLogger != null) {
				try {
					activitiesLogger.error(logger, t.getLocalizedMessage(), t);					
					tempLogFilePairWriter.close();
				} catch (Throwable t2) {
					CaseMgmtLogger.warn(logger, t2.getLocalizedMessage(), t2);
				}
			}
			// Each cleanup step has its own try so one failure cannot stop the next. Because
			// Throwable is caught, configure never throws; callers see a failure only through the
			// activities manager.
			try {
				solutionActsMgr.failAuditConfiguration(tempLogFilePairWriter);
			} catch (Throwable t2) {
				CaseMgmtLogger.warn(logger, t2.getLocalizedMessage(), t2);
			}
		} finally {
			// clear runs on every path, including after close, and its failures are only warned.
			if (tempLogFilePairWriter != null) {
				try {
					tempLogFilePairWriter.clear();
				} catch (Throwable t) {
					CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
				}
			}
		}
	}
	
	/**
	 * Checks if the configuration should terminate early 
	 */
	private void checkConfigurationShouldStop() {
		// Stops a run by throwing. Inside configure the throw becomes a failed configuration.
		terminationCallback.checkEarlyTermination();
	}
	
	/**
	 * Handler context implementation for class AuditHandlerContext
	 */
	public class SubHandlerContextImpl implements AuditHandlerContext {
		/**
		 * Fetched on first use and reused for the rest of this context's life.
		 */
		private VWSystemConfiguration sysConfig = null;

		/**
		 * Returns the name of solution
		 * 
		 * @return the solution name
		 */
		public String getSolutionName() {
			return solutionName;
		}

		/**
		 * Returns a reference to the source object store
		 * 
		 * @return a reference to the source object store
		 */
		public ObjectStoreReference getSourceObjectStore() {
			return designOS;
		}

		/**
		 * Returns a reference to the target object store
		 * 
		 * @return a reference to the target object store
		 */
		public ObjectStoreReference getTargetObjectStore() {
			return targetOS;
		}

		/**
		 * Checks if the configuration should stop
		 */
		public void checkConfigurationShouldStop() {
			AuditConfigurer.this.checkConfigurationShouldStop();
		}

		/**
		 * Returns the system configuration for the Workplace Engine
		 * 
		 * @return the system configuration of the Workplace Engine
		 */
		public VWSystemConfiguration getVWSystemConfiguration() {
			if (sysConfig == null) {
				VWSession session = getVWSession();
				sysConfig = session.fetchSystemConfiguration();
			}
			return sysConfig;
		}

		/**
		 * Returns the VWSession for the Workplace Engine
		 * 
		 * @return the VWSession for the Workplace Engine
		 */
		public VWSession getVWSession() {
			// The session is keyed by the target object store's connection URI and the connection
			// point taken from the design-side connection definition.
			return CaseMgmtContext.get().getVWSessionCache().getVWSession(
					getTargetObjectStore().getFetchlessCEObject().getConnection()
							.getURI(),
					getUnmodifiableConnectionDefinition().getConnectionPoint());
		}

		/**
		 * Returns the connection definition
		 */
		private ConnectionDefinitionDocument.Unmodifiable getUnmodifiableConnectionDefinition() {
			// Looked up on the design object store, not the target.
			ConnectionDefinitionCallCache cdCacheCall = 
					ConnectionDefinitionCallCache.getInstance(designOS,
							connectionDefName);
			return cdCacheCall.getUnmodifiableConnectionDefinition();
		}

		/**
		 * Adds an object to the root handler's updating batch
		 * 
		 * @param object the object to update
		 */
		public void addToUpdatingBatch(IndependentlyPersistableObject object) {
			// Null only if this is called before configure has created the root handler.
			if (rootHandler == null) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0087E.UNEXPECTED_ERROR");
			}
			rootHandler.addToUpdatingBatch(object);
		}
		
		/**
		 * Returns the prefix of the solution deployed on the target object store
		 * 
		 * @return the solution prefix
		 */
		public String getSolutionPrefix() {
			// Looked up on the target object store by solution name.
			DeployedSolutionCallCache cache = 
					DeployedSolutionCallCache.getInstance(
							getTargetObjectStore(), getSolutionName());
			return cache.getSolutionPrefix();
		}

		/**
		 * Returns the case configuration of a case type
		 * 
		 * @param caseTypeId the Case Type ID
		 * 
		 * @return the case configuration
		 */
		public CaseConfiguration.Unmodifiable getUnmodifiableCaseConfiguration(String caseTypeId) {
			DeployedCaseTypeCallCache cache = DeployedCaseTypeCallCache.getInstance(
					getTargetObjectStore(), caseTypeId);
			return cache.getUnmodifiableCaseConfiguration();
		}

		/**
		 * Returns a list of Case Type IDs for a solution
		 * 
		 * @return the list of Case Type IDs for a solution
		 */
		public List<String> getCaseTypeList() {
			DeployedSolutionCallCache cache = 
					DeployedSolutionCallCache.getInstance(
							getTargetObjectStore(), getSolutionName());
			return cache.getUnmodifiableSolutionConfiguration().getCaseTypeList();
		}

	    /**
	     * Returns the activity run logger
	     *
	     * @return  the activity logger
	     */

		public DeploymentLogger getAuditConfigurationLogger() {
			return activitiesLogger;
		}
		
	}

	
	/**
	 * Audit Manifest Document Helper Class
	 *
	 * Fetches the solution's Audit Manifest document and deserializes it
	 * so that the AuditConfigurer can work with it.
	 *
	 */
	public static class Helper {
		/**
		 * All fetching and parsing happens in the constructor, so a bad manifest makes the
		 * constructor throw and no half-built Helper is returned.
		 */
		private final ObjectStoreReference sourceOS;
	    private final Id auditCfgVSID;
	    private Document auditCfgDoc = null;
	    private AuditManifestType auditManifestType = null;
		private Id auditManifestGuid = null;
		private String auditManifestVersionNumber = null;
		
		/*
		* @param sourceOS  Where the Audit Manifest document is located
		* @param auditCfgVSID  The document's id
		*/
		public Helper(ObjectStoreReference sourceOS, Id auditCfgVSID) {
			this.sourceOS = sourceOS;
			this.auditCfgVSID = auditCfgVSID;
			init();
		}

		/*
		 * Initializes the helper class
		 */
		private void init() {

			// Any fetch failure is rethrown as A0707E with the version series id.
			try {
				auditCfgDoc  = CEObject.fetchVSDocument(sourceOS, auditCfgVSID);
			} catch (Exception e) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0707E.FETCH_AUDIT_MANIFEST_DOC_FAILED", e,
						new Object[] { auditCfgVSID });
			}

			//build the contentStream to deserialize the XML
			InputStream contentStream = null;
			ContentElementList docContentList = auditCfgDoc.get_ContentElements();

			@SuppressWarnings("unchecked")
			Iterator<ContentTransfer> iter = docContentList.iterator();
			// Only the first content element is read; any further elements are ignored. A first
			// element that is not a ContentTransfer gives A0063E.
			if (iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof ContentTransfer) {
					ContentTransfer ct = (ContentTransfer) obj;
					contentStream = ct.accessContentStream();
				}
				else {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0063E.INVALID_CONTENT_ELEMENT", 
							new Object[] { auditCfgVSID, sourceOS });	
				}
			}

			// Null here when the document has no content elements.
			if (contentStream == null) { //empty documents shouldn't be allowed
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0708E.EMPTY_AUDIT_MANIFEST_DOC", 
						new Object[] { auditCfgVSID, sourceOS });
			}

			//turn the XML into an AuditManifesttype all in one shot
			JAXBSingleton js = JAXBSingleton.getSingleton();
			try {
				Object o = js.deserializeStream(contentStream);
				if (o instanceof AuditManifestType) {
					auditManifestType = (AuditManifestType) o;
				}
				else {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0709E.INVALID_AUDIT_MANIFEST_DOC",
							new Object[] { auditCfgVSID, sourceOS });
				}

				//get the doc's ID
				auditManifestGuid = auditCfgDoc.get_Id();
				//now the doc's released version
				Integer major = auditCfgDoc.get_ReleasedVersion()
						.get_MajorVersionNumber();
				Integer minor = auditCfgDoc.get_ReleasedVersion()
						.get_MinorVersionNumber();
				// For example, a released version with major 2 and minor 0 gives "2.0".
				auditManifestVersionNumber = major.toString() + "." + 
						minor.toString();
				} catch (CaseMgmtException acme) {
					throw acme;
				} catch (Exception ex) {
					// Any other exception in the block, including one from reading the released
					// version, becomes A0709E.
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0709E.INVALID_AUDIT_MANIFEST_DOC", ex, 
							new Object[] { auditCfgVSID, sourceOS });
				}
			}

			/**
			 * Returns the Audit Configuration Manifest Document
			 * 
			 * @return the Audit Configuration Manifest Document
			 */
			public Document getAuditCfgDoc() {
				return auditCfgDoc;
			}

			/**
			 * Returns the Audit Configuration Manifest Schema object
			 * 
			 * @return  the Audit Configuration Manifest Schema object
			 */
			public AuditManifestType getAuditManifestType() {
				return auditManifestType;
			}

			/**
			 * Returns the Audit Manifest Document's ID
			 * 
			 * @return the Audit Manifest Document's ID
			 */
			public Id getAuditManifestGuid() {
				return auditManifestGuid;
			}

			/**
			 * Returns the Audit Manifest Document's Version Number
			 * 
			 * @return the Audit Manifest Document's Version Number
			 */
			public String getAuditManifestVersionNumber() {
				return auditManifestVersionNumber;
			}
		}

	
}
