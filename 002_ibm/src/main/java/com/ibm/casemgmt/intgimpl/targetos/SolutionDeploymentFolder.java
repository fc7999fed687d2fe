package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.admin.AuditConfigurationStatus;
import com.ibm.casemgmt.api.admin.SecurityConfigurationStatus;
import com.ibm.casemgmt.api.constants.SolutionDeploymentStatus;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.CEPathHelper;
import com.ibm.casemgmt.intgimpl.deploy.TemporaryLogFilePairWriter;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The folder of a deployed solution in a target object store
 * ("/IBM Case Manager/Solution Deployments/[solution]"). It holds the solution configuration, the
 * states of the deployment, the security configuration and the audit configuration, the
 * deployment sequence number and, as documents, the logs of the last run of each activity.
 */
public final class SolutionDeploymentFolder
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	/** Parent folder of all deployed solution folders. */
	public static final String SOLUTION_DEPLOYMENTS_PATH = "/IBM Case Manager/Solution Deployments";

	static final String PROP_DEPLOYMENT_STATE = "CmAcmDeploymentState";
	static final String PROP_SECURITY_CONFIGURATION_STATE = "CmAcmSecurityConfigurationState";
	static final String PROP_AUDIT_CONFIGURATION_STATE = "CmAcmAuditConfigurationState";
	static final String PROP_DEPLOYMENT_SEQUENCE_NUMBER = "CmAcmDeploymentSequenceNumber";

	static final String DEPLOYMENT_LOG = "Deployment Log";
	static final String DEPLOYMENT_ERROR_LOG = "Deployment Error Log";
	static final String SECURITY_LOG = "Security Configuration Log";
	static final String SECURITY_ERROR_LOG = "Security Configuration Error Log";
	static final String AUDIT_LOG = "Audit Configuration Log";
	static final String AUDIT_ERROR_LOG = "Audit Configuration Error Log";

	private SolutionDeploymentFolder()
	{
	}

	/**
	 * Names a deployed solution of a target object store.
	 */
	public static final class Reference
	{
		private final ObjectStoreReference objStoreRef;
		private final String solutionName;

		public Reference(ObjectStoreReference objStoreRef, String solutionName)
		{
			this.objStoreRef = objStoreRef;
			this.solutionName = solutionName;
		}

		public ObjectStoreReference getObjectStoreReference()
		{
			return objStoreRef;
		}

		public String getSolutionName()
		{
			return solutionName;
		}
	}

	/**
	 * The states and configuration of a deployed solution, read from its folder.
	 */
	public static final class Status
	{
		private final Folder folder;

		public Status(FolderReference folderRef)
		{
			this.folder = folderRef.fetchCEObject();
		}

		public Id getId()
		{
			return folder.get_Id();
		}

		public String getName()
		{
			return folder.get_FolderName();
		}

		public Date getDateLastModified()
		{
			return folder.getProperties().getDateTimeValue("DateLastModified");
		}

		public int getDeploymentState()
		{
			return intValue(folder, PROP_DEPLOYMENT_STATE, SolutionDeploymentStatus.UNKNOWN.intValue());
		}

		public int getSecurityConfigurationState()
		{
			return intValue(folder, PROP_SECURITY_CONFIGURATION_STATE, SecurityConfigurationStatus.UNKNOWN.intValue());
		}

		public int getAuditConfigurationState()
		{
			return intValue(folder, PROP_AUDIT_CONFIGURATION_STATE, AuditConfigurationStatus.UNKNOWN.intValue());
		}

		public SolutionConfiguration getSolutionConfiguration()
		{
			return new SolutionConfiguration(folder.getProperties());
		}
	}

	/**
	 * Records the progress and outcome of the activities on a deployed solution (deployment,
	 * security configuration, audit configuration) in its folder. Every outcome saves the folder
	 * and checks the activity's temporary log files in as the activity's log documents.
	 */
	public static final class ActivitiesManager
	{
		private final FolderReference folderRef;
		private Folder folder;

		public ActivitiesManager(FolderReference folderRef)
		{
			this.folderRef = folderRef;
			refresh();
		}

		public FolderReference getDeploymentFolderReference()
		{
			return folderRef;
		}

		/**
		 * Re-reads the folder, dropping any unsaved change.
		 */
		public void refresh()
		{
			this.folder = folderRef.fetchCEObject();
		}

		/**
		 * @return a new, modifiable copy of the configuration stored in the folder
		 */
		public SolutionConfiguration getSolutionConfiguration()
		{
			return new SolutionConfiguration(folder.getProperties());
		}

		/**
		 * Stores the configuration in the folder; the deployment stays in progress.
		 */
		public void update(SolutionConfiguration solConfig)
		{
			solConfig.updateEngineObjectProperties(folder.getProperties());
			folder.getProperties().putValue(PROP_DEPLOYMENT_STATE, Integer.valueOf(SolutionDeploymentStatus.INITIATED.intValue()));
			folder.save(RefreshMode.REFRESH);
		}

		public int getDeploymentSequenceNumber()
		{
			return intValue(folder, PROP_DEPLOYMENT_SEQUENCE_NUMBER, 0);
		}

		public void setDeploymentSequenceNumber(int deploymentSequenceNumber)
		{
			folder.getProperties().putValue(PROP_DEPLOYMENT_SEQUENCE_NUMBER, Integer.valueOf(deploymentSequenceNumber));
			folder.save(RefreshMode.REFRESH);
		}

		public void complete(SolutionConfiguration solConfig, TemporaryLogFilePairWriter logWriter)
		{
			finishDeployment(solConfig, logWriter, SolutionDeploymentStatus.COMPLETE);
		}

		public void completeWithWarnings(SolutionConfiguration solConfig, TemporaryLogFilePairWriter logWriter)
		{
			finishDeployment(solConfig, logWriter, SolutionDeploymentStatus.COMPLETE_WITH_WARNINGS);
		}

		/**
		 * Marks the deployment failed; the configuration and the log writer may be null when the
		 * deployment failed before they were set up.
		 */
		public void fail(SolutionConfiguration solConfig, TemporaryLogFilePairWriter logWriter)
		{
			finishDeployment(solConfig, logWriter, SolutionDeploymentStatus.FAILED);
		}

		public void completeSecurityConfiguration(TemporaryLogFilePairWriter logWriter)
		{
			finish(PROP_SECURITY_CONFIGURATION_STATE, SecurityConfigurationStatus.COMPLETE.intValue(), logWriter, SECURITY_LOG, SECURITY_ERROR_LOG);
		}

		public void completeSecurityConfigurationWithWarnings(TemporaryLogFilePairWriter logWriter)
		{
			finish(PROP_SECURITY_CONFIGURATION_STATE, SecurityConfigurationStatus.COMPLETE_WITH_WARNINGS.intValue(), logWriter, SECURITY_LOG, SECURITY_ERROR_LOG);
		}

		public void failSecurityConfiguration(TemporaryLogFilePairWriter logWriter)
		{
			finish(PROP_SECURITY_CONFIGURATION_STATE, SecurityConfigurationStatus.FAILED.intValue(), logWriter, SECURITY_LOG, SECURITY_ERROR_LOG);
		}

		public void completeAuditConfiguration(TemporaryLogFilePairWriter logWriter)
		{
			finish(PROP_AUDIT_CONFIGURATION_STATE, AuditConfigurationStatus.COMPLETE.intValue(), logWriter, AUDIT_LOG, AUDIT_ERROR_LOG);
		}

		public void completeAuditConfigurationWithWarnings(TemporaryLogFilePairWriter logWriter)
		{
			finish(PROP_AUDIT_CONFIGURATION_STATE, AuditConfigurationStatus.COMPLETE_WITH_WARNINGS.intValue(), logWriter, AUDIT_LOG, AUDIT_ERROR_LOG);
		}

		public void failAuditConfiguration(TemporaryLogFilePairWriter logWriter)
		{
			finish(PROP_AUDIT_CONFIGURATION_STATE, AuditConfigurationStatus.FAILED.intValue(), logWriter, AUDIT_LOG, AUDIT_ERROR_LOG);
		}

		/**
		 * Replaces the permissions of the solution folder.
		 */
		public void updateSolutionFolderSecurity(AccessPermissionList apl)
		{
			folder.set_Permissions(apl);
			folder.save(RefreshMode.REFRESH);
		}

		private void finishDeployment(SolutionConfiguration solConfig, TemporaryLogFilePairWriter logWriter,
				SolutionDeploymentStatus status)
		{
			if (solConfig != null)
			{
				solConfig.updateEngineObjectProperties(folder.getProperties());
			}
			finish(PROP_DEPLOYMENT_STATE, status.intValue(), logWriter, DEPLOYMENT_LOG, DEPLOYMENT_ERROR_LOG);
		}

		private void finish(String stateProperty, int state, TemporaryLogFilePairWriter logWriter,
				String detailLogName, String errorLogName)
		{
			CaseMgmtLogger.trace(logger, "Solution folder " + folder.get_PathName() + ": " + stateProperty + " = " + state);
			folder.getProperties().putValue(stateProperty, Integer.valueOf(state));
			folder.save(RefreshMode.REFRESH);
			if (logWriter != null)
			{
				DeploymentLogDocumentPairWriter docWriter = DeploymentLogDocumentPairWriter
						.initializeReservationsAndFetchInstance(folder, detailLogName, errorLogName);
				docWriter.checkinLogs(logWriter.openDetailInputStream(), logWriter.openErrorInputStream());
			}
		}
	}

	/**
	 * @return the deployed solutions of all object stores of the domain whose mashup server URI
	 *         is the given one (ignoring case); all of them when the URI is null or empty
	 */
	public static List<Reference> findDomainSolutions(String ceUri, String mashupServerUri)
	{
		List<Reference> refs = new ArrayList<Reference>();
		DomainReference domainRef = new DomainReference(ceUri);
		Domain domain = domainRef.fetchCEObject();
		Iterator<?> osIt = domain.get_ObjectStores().iterator();
		while (osIt.hasNext())
		{
			ObjectStore os = (ObjectStore) osIt.next();
			ObjectStoreReference osRef = new ObjectStoreReference(domainRef, os.get_Id());
			for (Folder solFolder : solutionFolders(osRef))
			{
				String uri = solFolder.getProperties().getStringValue("CmAcmMashupServerURI");
				if (mashupServerUri == null || mashupServerUri.length() == 0 || mashupServerUri.equalsIgnoreCase(uri))
				{
					refs.add(new Reference(osRef, solFolder.get_FolderName()));
				}
			}
		}
		return refs;
	}

	/**
	 * @return the deployed solutions of the named object stores of the domain
	 */
	public static List<Reference> findDomainSolutions(String ceUri, String[] objectStoreNames)
	{
		List<Reference> refs = new ArrayList<Reference>();
		DomainReference domainRef = new DomainReference(ceUri);
		for (String osName : objectStoreNames)
		{
			ObjectStoreReference osRef = new ObjectStoreReference(domainRef, osName);
			for (Folder solFolder : solutionFolders(osRef))
			{
				refs.add(new Reference(osRef, solFolder.get_FolderName()));
			}
		}
		return refs;
	}

	/**
	 * @return the folder of every deployed solution of the store; none when the store has no
	 *         solution deployments folder
	 */
	private static List<Folder> solutionFolders(ObjectStoreReference osRef)
	{
		List<Folder> folders = new ArrayList<Folder>();
		Folder parent = CEObject.findExistingFolder(osRef, SOLUTION_DEPLOYMENTS_PATH);
		if (parent != null)
		{
			Iterator<?> it = parent.get_SubFolders().iterator();
			while (it.hasNext())
			{
				Folder solFolder = (Folder) it.next();
				if (CEPathHelper.solutionPathName(solFolder.get_FolderName()).equalsIgnoreCase(solFolder.get_PathName()))
				{
					folders.add(solFolder);
				}
			}
		}
		return folders;
	}

	private static int intValue(Folder folder, String property, int defaultValue)
	{
		Integer value = folder.getProperties().isPropertyPresent(property)
				? folder.getProperties().getInteger32Value(property) : null;
		return value == null ? defaultValue : value.intValue();
	}
}
