/*
 * Resets the development target object store of a connection definition while keeping the settings
 * listed in its manifest. execute drives every step in a fixed order: reserve a status document,
 * capture the manifest and Box connection data, empty the CM8 item types, delete the deployed
 * solution folders, import the dataset, write the captured data back, and re-initialize the
 * process engine region. The status, atos and boxConnections fields are shared state. status is
 * set only by execute, so the private helpers work only when called from it. captureManifest must
 * run before restoreIntegrationData, because it fills boxConnections. The static methods are
 * separate checks that callers can run before starting.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.SolutionDeploymentStatus;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.CM8HostConfigurationCallCache;
import com.ibm.casemgmt.intgimpl.callcache.ConnectionDefinitionCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Re-initializes the development environment of a connection definition: its target object store
 * and the isolated region of its connection point.
 * <p>
 * The settings that must survive (object store id, region web application settings, CM8 and IBM
 * BPM integration data, Box connections) are captured in an {@link ObjectStoreManifest}; the CM8
 * item types of the store are emptied; the deployed solutions are removed; the dataset of the
 * connection definition ("DeployDataset" in its re-initialization folder) is imported; the
 * integration data is written back; and the isolated region is initialized again. Progress goes
 * to the status document "DevEnvReinitStatus" of the re-initialization folder, which stays checked
 * out while the re-initialization runs.
 */
public final class ObjectStoreReInit
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private static final String STATUS_DOC_NAME = "DevEnvReinitStatus";
	private static final String DATASET_DOC_NAME = "DeployDataset";

	private final Domain domain;
	/**
	 * ados is used only to create the status document when it does not exist yet.
	 */
	private final ObjectStore ados;
	/**
	 * This field is not final because a null store passed to the constructor is resolved later,
	 * inside execute.
	 */
	private ObjectStore atos;
	private final Folder reinitFolder;

	/**
	 * Set at the start of execute and read by every logging helper. Calling a helper before
	 * execute has run fails on a null status.
	 */
	private ObjectStoreReinitStatus status;

	public ObjectStoreReInit(Domain domain, ObjectStore ados, ObjectStore atos, Folder reinitFolder)
	{
		this.domain = domain;
		this.ados = ados;
		this.atos = atos;
		this.reinitFolder = reinitFolder;
	}

	/**
	 * @return false while another re-initialization of this connection definition is running
	 */
	public static boolean canReinit(ObjectStoreReference designOS, Folder reinitFolder, String connectionDefinition)
	{
		// Builds a fresh status object for the design store and connection definition, and asks it
		// whether a run is recorded as in progress.
		return !new ObjectStoreReinitStatus(designOS, connectionDefinition).isReinitInProgress();
	}

	/**
	 * @return the target object store reached through the connection point of the connection
	 *         definition
	 */
	public static ObjectStore getDevEnvObjectStore(ObjectStoreReference designOS, String connectionDefinition)
	{
		ConnectionDefinitionCallCache cdCache = ConnectionDefinitionCallCache.getInstance(designOS, connectionDefinition);
		ObjectStoreReference targetOS = cdCache.getTargetObjectStoreReference();
		if (targetOS == null)
		{
			// Thrown when the connection definition has no target store reference.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0188E.REGION_NOT_ASSOCIATED_WITH_TARGETOS");
		}
		return targetOS.fetchCEObject();
	}

	/**
	 * @return true when the user may change and delete in the target object store and write to
	 *         the re-initialization folder
	 */
	public static boolean verifyReinitPermissions(Domain domain, ObjectStore atos, Folder reinitFolder)
	{
		// Both rights must be present on the store. For example, if the store grants WRITE but not
		// DELETE, (access & needed) equals only the WRITE bit, which is not equal to needed, so
		// the check fails. The folder needs only the WRITE bit. A null access value on either
		// object also gives false.
		int needed = AccessRight.WRITE.getValue() | AccessRight.DELETE.getValue();
		Integer osAccess = atos.getAccessAllowed();
		Integer folderAccess = reinitFolder.getAccessAllowed();
		return osAccess != null && (osAccess.intValue() & needed) == needed
				&& folderAccess != null && (folderAccess.intValue() & AccessRight.WRITE.getValue()) != 0;
	}

	/**
	 * @return true when a solution deployment to the store is in progress
	 */
	public static boolean isSolutionDeploymentActive(ObjectStoreReference atos)
	{
		// With no solution deployments folder there can be no active deployment.
		Folder deployments = CEObject.findExistingFolder(atos, SolutionDeploymentFolder.SOLUTION_DEPLOYMENTS_PATH);
		if (deployments == null)
			return false;
		Iterator<?> it = deployments.get_SubFolders().iterator();
		while (it.hasNext())
		{
			Folder solFolder = (Folder) it.next();
			// Checks that the property is present before reading it, so folders without a
			// deployment state are skipped. Only the INITIATED state counts, and the loop returns
			// at the first folder in that state.
			if (solFolder.getProperties().isPropertyPresent("CmAcmDeploymentState"))
			{
				Integer state = solFolder.getProperties().getInteger32Value("CmAcmDeploymentState");
				if (state != null && state.intValue() == SolutionDeploymentStatus.INITIATED.intValue())
					return true;
			}
		}
		return false;
	}

	/**
	 * Runs the re-initialization; failures are recorded in the status document, not thrown.
	 */
	public void execute(Locale userLocale, String ceUri, ObjectStoreReference designOS, String connectionDefinition)
	{
		// The status object must exist before the try, because the catch block logs through it.
		status = new ObjectStoreReinitStatus(designOS, connectionDefinition);
		// Reservation happens outside the try. A failure here propagates to the caller and no
		// status is saved.
		Document statusDoc = reserveStatusDocument(designOS);
		status.setStatusDoc(statusDoc);
		try
		{
			status.logStatusCode(ObjectStoreReinitStatus.LOG_LEVEL_INFO, "A0430I.REINIT_STARTED", connectionDefinition);

			ObjectStoreManifest manifest = new ObjectStoreManifest();
			// A null atos means there is no existing target store. In that case capture, CM8 reset
			// and solution removal are all skipped.
			ObjectStoreReference atosRef = atos == null ? null : new ObjectStoreReference(atos);
			if (atosRef != null)
			{
				// Capture must come before resetCM8 and removeSolutionDeployments, because those
				// steps delete data the manifest reads.
				captureManifest(manifest, atosRef, ceUri, designOS, connectionDefinition);
				resetCM8(atosRef, designOS, statusDoc);
				removeSolutionDeployments(atosRef);
			}

			importDataset(designOS, statusDoc);

			// With no earlier store, the manifest holds no CM8 or BPM data and boxConnections is
			// empty, so the restore step writes only what is resolved here. The target store is
			// looked up through the connection definition after the import, and its id becomes
			// OSID.
			if (atosRef == null)
			{
				atos = getDevEnvObjectStore(designOS, connectionDefinition);
				atosRef = new ObjectStoreReference(atos);
				manifest.put(ObjectStoreManifest.OSID, atos.get_Id().toString());
			}
			restoreIntegrationData(manifest, atosRef);

			// Receives the manifest, which carries OSID and, when captured, the web server and web
			// application values.
			PEReInitialization.execute(ceUri, designOS, connectionDefinition, statusDoc, manifest);

			status.logStatusCode(ObjectStoreReinitStatus.LOG_LEVEL_INFO, "A0440I.REINIT_SUCCEEDED", connectionDefinition);
		}
		catch (Throwable t)
		{
			CaseMgmtLogger.error(logger, CaseMgmtException.getEffectiveExceptionMessage(t), t);
			status.logStatusCode(ObjectStoreReinitStatus.LOG_LEVEL_ERROR, "A0441I.REINIT_FAILED",
					CaseMgmtException.getEffectiveExceptionMessage(t));
		}
		finally
		{
			// Saving the status has its own try, so a failure while saving is only logged as a
			// warning and does not replace the outcome already recorded.
			try
			{
				status.saveStatusDoc();
			}
			catch (Throwable t)
			{
				CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
			}
		}
	}

	/**
	 * Checks out the status document (created when missing) and returns its reservation, which
	 * collects the status entries of this run.
	 */
	private Document reserveStatusDocument(ObjectStoreReference designOS)
	{
		Document doc = CEObject.getDocument(designOS, reinitFolder, STATUS_DOC_NAME);
		if (doc == null)
		{
			doc = CEObject.createDocument(ados, reinitFolder, "Document", STATUS_DOC_NAME);
		}
		// A reservation left by an unfinished run would block the new checkout. It is deleted and
		// the document is refreshed so that the checkout sees the current state.
		if (Boolean.TRUE.equals(doc.get_IsReserved()))
		{
			// a reservation left by an earlier run that did not finish
			Document oldReservation = (Document) doc.get_Reservation();
			oldReservation.delete();
			oldReservation.save(RefreshMode.NO_REFRESH);
			doc.refresh();
		}
		// The exclusive checkout copies the class and properties of the current version into the
		// new reservation.
		doc.checkout(ReservationType.EXCLUSIVE, null, doc.getClassName(), doc.getProperties());
		doc.save(RefreshMode.REFRESH);
		Document reservation = (Document) doc.get_Reservation();
		// Clearing the content elements removes entries left from earlier runs, so the status
		// document holds only this run's entries.
		ContentElementList cel = reservation.get_ContentElements();
		cel.clear();
		reservation.set_ContentElements(cel);
		reservation.save(RefreshMode.REFRESH);
		return reservation;
	}

	private void captureManifest(ObjectStoreManifest manifest, ObjectStoreReference atosRef, String ceUri,
			ObjectStoreReference designOS, String connectionDefinition)
	{
		// Called only when atosRef is non-null, so atos is set here.
		status.logStatusCode(ObjectStoreReinitStatus.LOG_LEVEL_INFO, "A0431I.REINIT_CAPTURE_MANIFEST", atos.get_SymbolicName());
		manifest.put(ObjectStoreManifest.OSID, atos.get_Id().toString());

		String connectionPoint = ConnectionDefinitionCallCache.getInstance(designOS, connectionDefinition).getConnectionPoint();
		// The session is looked up by the content engine URI together with the connection point of
		// the connection definition.
		VWSession session = CaseMgmtContext.get().getVWSessionCache().getVWSession(ceUri, connectionPoint);
		VWAttributeInfo attrs = session.fetchSystemConfiguration().getAttributeInfo();
		// When no attribute info is returned, the two PE_ keys are never put and their getters
		// return null.
		if (attrs != null)
		{
			Object webSvr = attrs.getFieldValue(PEReInitialization.PE_LMM_WEBSVR);
			Object webApp = attrs.getFieldValue(PEReInitialization.PE_LMM_WEBAPP);
			manifest.put(ObjectStoreManifest.PE_LMMWEBSVR, webSvr == null ? null : webSvr.toString());
			manifest.put(ObjectStoreManifest.PE_LMMWEBAPP, webApp == null ? null : webApp.toString());
		}

		if (TargetObjectStoreCallCache.getInstance(atosRef).getIntegrationType() == IntegrationType.CM8)
		{
			CM8HostConfigurationCallCache cm8 = TargetObjectStoreCallCache.getInstance(atosRef).getCM8HostConfigurationCallCache();
			manifest.put(ObjectStoreManifest.CM8LIBRARYNAME, cm8.getLibraryName());
			manifest.put(ObjectStoreManifest.CM8LIBRARYCONNECTIONNAME, cm8.getLibraryConnectionName());
			manifest.put(ObjectStoreManifest.CM8SCHEMANAME, cm8.getSchemaName());
			manifest.put(ObjectStoreManifest.CM8HOSTNAME, cm8.getHostName());
			// The port is stored as text, the only type the getPortNumber getter in the manifest
			// accepts.
			manifest.put(ObjectStoreManifest.CM8PORTNUMBER, Integer.toString(cm8.getPortNumber()));
			manifest.put(ObjectStoreManifest.CM8USERNAME1, cm8.getUserName1());
			manifest.put(ObjectStoreManifest.CM8USERNAME2, cm8.getUserName2());
			manifest.put(ObjectStoreManifest.CM8USERPASSWORD1, cm8.getUserAuth1());
			manifest.put(ObjectStoreManifest.CM8USERPASSWORD2, cm8.getUserAuth2());
			manifest.put(ObjectStoreManifest.CM8USERPASSWORDDATETIME1, cm8.getUserDate1());
			manifest.put(ObjectStoreManifest.CM8USERPASSWORDDATETIME2, cm8.getUserDate2());
			manifest.put(ObjectStoreManifest.CM8USERX1, cm8.getUserX1());
			manifest.put(ObjectStoreManifest.CM8USERX2, cm8.getUserX2());
			manifest.put(ObjectStoreManifest.CM8DBCONNTYPE, cm8.getDBConnType());
			manifest.put(ObjectStoreManifest.CM8JDBCDRIVER, cm8.getJDBCDriver());
			manifest.put(ObjectStoreManifest.CM8JDBCURL, cm8.getJDBCUrl());
			manifest.put(ObjectStoreManifest.CM8DBUSERNAME1, cm8.getDBUserName1());
			manifest.put(ObjectStoreManifest.CM8DBUSERNAME2, cm8.getDBUserName2());
			manifest.put(ObjectStoreManifest.CM8DBUSERPASSWORD1, cm8.getDBUserAuth1());
			manifest.put(ObjectStoreManifest.CM8DBUSERPASSWORD2, cm8.getDBUserAuth2());
		}

		if (IBMBPMHostHelper.isIBMBPMCustomObjectExist(atos))
		{
			IBMBPMHostHelper bpm = IBMBPMHostHelper.createExternalHostHelper();
			try
			{
				bpm.getSubscriptionProps(atos);
			}
			catch (CaseMgmtException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0532E.REINIT_ONEBPM_INTEGRATION_DATA_ERROR", e, new Object[0]);
			}
			manifest.put(ObjectStoreManifest.BPMHOSTNAME, bpm.hostName);
			manifest.put(ObjectStoreManifest.BPMPORTNUMBER, bpm.portNum);
			manifest.put(ObjectStoreManifest.BPMCALLBACKHOSTNAME, bpm.callbackHostName);
			manifest.put(ObjectStoreManifest.BPMCALLBACKPORTNUMBER, bpm.callbackPortNum);
			manifest.put(ObjectStoreManifest.BPMUSERNAME1, bpm.userName1);
			manifest.put(ObjectStoreManifest.BPMUSERNAME2, bpm.userName2);
			manifest.put(ObjectStoreManifest.BPMUSERPASSWORD1, bpm.userAuth1);
			manifest.put(ObjectStoreManifest.BPMUSERPASSWORD2, bpm.userAuth2);
			manifest.put(ObjectStoreManifest.BPMUSERPASSWORDDATETIME1, bpm.userDate1);
			manifest.put(ObjectStoreManifest.BPMUSERPASSWORDDATETIME2, bpm.userDate2);
			manifest.put(ObjectStoreManifest.BPMUSERX1, bpm.userX1);
			manifest.put(ObjectStoreManifest.BPMUSERX2, bpm.userX2);
			manifest.put(ObjectStoreManifest.BPMUSESECUREDPROTOCOL, Boolean.valueOf(bpm.useSecuredProtocol));
		}

		// Cleared first so that running execute again on the same instance does not restore the
		// same connections twice.
		boxConnections.clear();
		for (CustomObject co : BoxConnInfo.retrieveBoxIntegrationDataList(atos))
		{
			boxConnections.add(BoxConnInfo.createFromCustomObject(co));
		}
	}

	private final List<BoxConnInfo> boxConnections = new ArrayList<BoxConnInfo>();

	/**
	 * Empties the CM8 item types behind the proxy document classes of a CM8 store.
	 */
	private void resetCM8(ObjectStoreReference atosRef, ObjectStoreReference designOS, Document statusDoc) throws Exception
	{
		if (TargetObjectStoreCallCache.getInstance(atosRef).getIntegrationType() != IntegrationType.CM8)
			return;
		CM8ReInitialization cm8Reinit = new CM8ReInitialization(logger, status);
		String[] itemTypes = cm8Reinit.getCM8ItemTypesFromProxyClass(atos);
		// A false result becomes an exception, which execute records as a failed run.
		if (!cm8Reinit.resetCM8(atosRef, itemTypes, designOS, statusDoc))
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0529E.CM8_RESET_ERROR");
		}
	}

	/**
	 * Deletes the folder of every deployed solution, with all its content.
	 */
	private void removeSolutionDeployments(ObjectStoreReference atosRef)
	{
		Folder deployments = CEObject.findExistingFolder(atosRef, SolutionDeploymentFolder.SOLUTION_DEPLOYMENTS_PATH);
		if (deployments == null)
			return;
		// The subfolders are collected into a list first, so that deletion does not happen while
		// the fetched collection is still being iterated.
		List<Folder> solutionFolders = new ArrayList<Folder>();
		Iterator<?> it = deployments.get_SubFolders().iterator();
		while (it.hasNext())
			solutionFolders.add((Folder) it.next());
		for (Folder solFolder : solutionFolders)
		{
			status.logStatusCode(ObjectStoreReinitStatus.LOG_LEVEL_INFO, "A0432I.REINIT_REMOVE_SOLUTION", solFolder.get_FolderName());
			deleteFolderTree(solFolder);
			// markProgress runs after each solution, so a long removal keeps updating the folder.
			markProgress();
		}
	}

	private void deleteFolderTree(Folder folder)
	{
		// Deletes depth-first: child folders, then the documents and custom objects filed in this
		// folder, then the folder itself. For a tree A/B/C, C is deleted before B, and B before A.
		List<Folder> subFolders = new ArrayList<Folder>();
		Iterator<?> it = folder.get_SubFolders().iterator();
		while (it.hasNext())
			subFolders.add((Folder) it.next());
		for (Folder sub : subFolders)
			deleteFolderTree(sub);

		List<IndependentObject> containees = new ArrayList<IndependentObject>();
		Iterator<?> rcrIt = folder.get_Containees().iterator();
		while (rcrIt.hasNext())
		{
			ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) rcrIt.next();
			// The heads of the containment relationships are collected before any of them is
			// deleted.
			containees.add(rcr.get_Head());
		}
		for (IndependentObject head : containees)
		{
			if (head instanceof Document)
			{
				Document doc = (Document) head;
				// Deleting the version series removes every version of the document, not only the
				// filed one. Heads that are neither documents nor custom objects are left in
				// place.
				doc.get_VersionSeries().delete();
				doc.get_VersionSeries().save(RefreshMode.NO_REFRESH);
			}
			else if (head instanceof CustomObject)
			{
				((CustomObject) head).delete();
				((CustomObject) head).save(RefreshMode.NO_REFRESH);
			}
		}
		folder.delete();
		folder.save(RefreshMode.NO_REFRESH);
	}

	private void importDataset(ObjectStoreReference designOS, Document statusDoc) throws Exception
	{
		Document dataset = CEObject.getDocument(designOS, reinitFolder, DATASET_DOC_NAME);
		if (dataset == null)
		{
			// A missing dataset is only a warning. The run continues with the remaining steps.
			status.logStatusCode(ObjectStoreReinitStatus.LOG_LEVEL_WARN, "A0433W.REINIT_NO_DATASET", reinitFolder.get_PathName());
			return;
		}
		new ImportDataset().importDataset(designOS, dataset, statusDoc);
		markProgress();
	}

	/**
	 * Writes the captured CM8 and IBM BPM integration data and Box connections back to the store.
	 */
	private void restoreIntegrationData(ObjectStoreManifest manifest, ObjectStoreReference atosRef) throws Exception
	{
		// Each group is written back only when at least one of its values was captured as
		// non-null.
		if (manifest.hasGroup("CM8"))
		{
			new CM8ReInitialization(logger, status).createCM8CustomObject(atos, manifest);
			markProgress();
		}
		if (manifest.hasGroup("BPM"))
		{
			new OneBPMReInitialization(atos, logger, status).createIBMBPMCustomObject(atos, manifest);
			markProgress();
		}
		// Creates one custom object for each Box connection collected by captureManifest.
		for (BoxConnInfo box : boxConnections)
		{
			box.createBoxCustomObject(atos);
			markProgress();
		}
	}

	/**
	 * Saves the re-initialization folder, so that its modification date shows the run is alive.
	 */
	private void markProgress()
	{
		// Puts back the folder's own name, which leaves the name unchanged but gives the save a
		// property change to write.
		reinitFolder.getProperties().putValue("FolderName", reinitFolder.get_FolderName());
		reinitFolder.save(RefreshMode.REFRESH);
	}
}
