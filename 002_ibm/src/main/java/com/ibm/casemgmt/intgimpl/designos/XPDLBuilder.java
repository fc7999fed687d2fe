package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.DynamicReferentialContainmentRelationship;
import com.filenet.apiimpl.core.SubSetImpl;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypesType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ContentType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWCompoundStepDefinition;
import filenet.vw.api.VWEventDefinition;
import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWInstructionDefinition;
import filenet.vw.api.VWInvokeInstruction;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParameterDefinition;
import filenet.vw.api.VWReceiveInstruction;
import filenet.vw.api.VWReplyInstruction;
import filenet.vw.api.VWRollbackInstruction;
import filenet.vw.api.VWRouteDefinition;
import filenet.vw.api.VWSimpleInstruction;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWSystemConfiguration;
import filenet.vw.api.VWValidationError;
import filenet.vw.api.VWWFEInstruction;
import filenet.vw.api.VWWebServiceParameterDefinition;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

/**
 * 
 * Class that reads case type definitions (xpdl files) from a Solution Definition 
 * and loads them into a data structure. Prefix changes on XPDL files is then performed in java. 
 * The changed xpdl files are then checked into the Design OS and XPDL Ids replaced in the SDF 
 */
public final class XPDLBuilder {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	private static final String ARROW_LINE = " --> ";
 	private static final String F_CASEFOLDER = "F_CaseFolder";
 	private static final String F_CASETASK = "F_CaseTask";
	private static final String SOLUTION_IDENT = "SolutionIdentifier";
	
	ObjectStoreReference designObjectStore;
	private final SolutionType sol;
	private String[] solPropList;  // List of properties in the Solution sdf
	private VWWorkflowCollectionDefinition globalWFCollection;
	private ArrayList<XpdlFileInfo> xpdlFiles;
	
	/**
	 * The sorted property name list is taken from sol once, here. Property definitions added to
	 * sol later are not used in expression rewrites.
	 */
	public XPDLBuilder(ObjectStoreReference designOS, SolutionType sol) {
		this.designObjectStore = designOS;
		this.sol = sol;
		initSolPropList();
	}
	
	private void initSolPropList() {
		int i = 0;
		solPropList = new String[sol.getProperties().getPropertyDefinition().size()];
		for (CmisPropertyDefinitionType p : sol.getProperties().getPropertyDefinition()) {
			solPropList[i++] = p.getLocalName();
		}
		// Sort in ascending order
		Arrays.sort(solPropList);
	}
	
	/**
	 * Loads in global XPDL file
	 */
	public void loadGlobalWFCollection() {
		// If there is no global collection, or its id is null or empty, globalWFCollection keeps
		// its previous value, which is null if it was never set.
		ContentType globalProcessCollection = sol.getGlobalProcessCollection();
		if (globalProcessCollection != null) {
			String guid = globalProcessCollection.getContentId();
			if ((guid != null) && (!guid.equalsIgnoreCase(""))) {
				// A missing document throws A0267E with the guid.
				Document doc = CEObject.getDocument(designObjectStore, guid);
				if (doc == null)
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0267E.XPDL_MISSING", guid);
				
				ContentElementList elements = doc.get_ContentElements();
				// There is only ever one content element
				ContentTransfer element = (ContentTransfer) elements.get(0);
				InputStream globalXPDLStream = element.accessContentStream();
				try {
					globalWFCollection = VWWorkflowCollectionDefinition.read(globalXPDLStream);
				} catch (VWException e) {
					// The VWException is not attached, and the caller sees only A0087E.
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0087E.UNEXPECTED_ERROR");
				} finally {
					IOUtils.closeQuietly(globalXPDLStream);
				}
			}
		}
	}
	
	/**
	 * Loads in the global XPDL file
	 */
	public void loadGlobalXpdlFiles() {
		loadXpdlFiles(true);
	}
	
	/**
	 * Loads in case type level XPDL files
	 */
	public void loadXpdlFiles() {
		loadXpdlFiles(false);
	}
	
	/**
	 * Loads in any global or case type level XPDL files
	 */
	public void loadXpdlFiles(boolean isGlobalXpdl) {
		CaseMgmtLogger.info(logger, "loadXpdlFiles");

		if (xpdlFiles != null)
			for (XpdlFileInfo previous : xpdlFiles)
				IOUtils.closeQuietly(previous.originalXPDLStream);

		if (isGlobalXpdl)
			buildGlobalXpdlIdArray();
		else 
			buildXpdlIdArray();
		
		// Now get XPDL file for each GUID
		for (XpdlFileInfo xpdlDocRef : xpdlFiles) {
			// Entries without a guid keep null doc and stream fields. Later steps skip them
			// because originalXPDLStream stays null.
			if ((xpdlDocRef.guid == null) || (xpdlDocRef.guid.equals("")))
				continue;
			
			CaseMgmtLogger.info(logger, "Getting guid :" + xpdlDocRef.guid);
			Document doc = CEObject.getDocument(designObjectStore, xpdlDocRef.guid);
			if (doc == null)
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0267E.XPDL_MISSING", xpdlDocRef.guid);
			
			CaseMgmtLogger.info(logger, "Writing guid :" + xpdlDocRef.guid);
			xpdlDocRef.doc = doc;
			ContentElementList elements = doc.get_ContentElements();
			// There is only ever one content element
			ContentTransfer element = (ContentTransfer) elements.get(0);
			// The stream stays open until validate reads it or a later step releases it.
			// updateXpdlFile reads its own copy from doc.
			xpdlDocRef.originalXPDLStream = element.accessContentStream();
			xpdlDocRef.retrievalName = element.get_RetrievalName();
			xpdlDocRef.mimeType = element.get_ContentType();
			xpdlDocRef.title = doc.getProperties().getStringValue("DocumentTitle");
			
			// The containment name is taken from the first container only
			SubSetImpl containers = (SubSetImpl) doc.getProperties().getObjectValue("Containers");
			// If the document has no containers, name stays null.
			for (Iterator<DynamicReferentialContainmentRelationship> it = containers.iterator(); it.hasNext();) {
				DynamicReferentialContainmentRelationship drcr = it.next();
				xpdlDocRef.name = drcr.get_ContainmentName();
				break;                                    		
			}
			// A reserved document counts as checked out. validateOriginalSolution and
			// areFilesCheckedOut read this flag.
			xpdlDocRef.bCheckedOut = doc.get_IsReserved();
		}
	}
	
	/**
	 * Updates all XPDL data structure files in memory to the new prefix
	 * 
	 * @param oldPrefix - old Prefix to be replaced
	 * @param newPrefix - new Prefix that is needed
	 * @param reuseProperties - the solution reuses properties from the original Solution
	 * @param preserveIds - the solution retains ids from the original Solution
	 */
	public void updateXpdlFiles(String currentSolutionName, String currentPrefix, String newSolutionName, String newPrefix, boolean reuseProperties, boolean preserveIds) {
		CaseMgmtLogger.info(logger, "updateXpdlFiles");

		for (XpdlFileInfo xpdlDocRef : xpdlFiles) {
			// Only files whose content was loaded are updated. This requires loadXpdlFiles or
			// loadGlobalXpdlFiles to have run first.
			if (xpdlDocRef.originalXPDLStream == null)
				continue;
			
			updateXpdlFile(currentSolutionName, currentPrefix, newSolutionName, newPrefix, xpdlDocRef, reuseProperties, preserveIds);
			IOUtils.closeQuietly(xpdlDocRef.originalXPDLStream);
			
			// When preserving IDs the containment name keeps its prefix.
			if (preserveIds == false) {
				// Rename the containment name
				String newName = SolutionBuilder.replacePrefix(xpdlDocRef.name, currentPrefix, newPrefix);
				if ((newName != null) && (newName.equalsIgnoreCase(xpdlDocRef.name) == false)) {
					xpdlDocRef.name = newName;
				}
			}
		}
	}
	
	/**
	 * Checks in the updated XPDL files
	 */
	public void checkInXpdlFiles(String newSolutionFolderNameFullPath) {
		CaseMgmtLogger.info(logger, "checkInXpdlFiles");
		
		for (XpdlFileInfo xpdlDocRef : xpdlFiles) {
			// Files that were not updated are not checked in, and their newGuid stays null.
			if (xpdlDocRef.newXPDLStream == null)
				continue;
			
			rewind(xpdlDocRef.newXPDLStream);
			Document newXpdlDoc = SolutionBuilder.createDocument(
					designObjectStore,
					newSolutionFolderNameFullPath,
					xpdlDocRef.doc.getClassName(),
					xpdlDocRef.title,
					xpdlDocRef.name,    
					xpdlDocRef.retrievalName,
					xpdlDocRef.mimeType,
					xpdlDocRef.doc.get_MimeType(),
					null,
					xpdlDocRef.newXPDLStream
					);
			// The new version series id is recorded, and the replace methods write it into the
			// SDF.
			xpdlDocRef.newGuid = newXpdlDoc.get_VersionSeries().get_Id().toString();
		}
	}

	/**
	 * After the XPDL files have been checked in, their IDs change, so the SDF needs to be updated
	 * with the new IDs.
	 */
	public void replaceGlobalXpdlIdsInSdf() {
		// buildGlobalXpdlIdArray adds at most one entry, so after loadGlobalXpdlFiles this sets
		// the global process collection once. With no entries the SDF is left unchanged.
		for (XpdlFileInfo xpdlDocRef : xpdlFiles) {
			ContentType ct = new ContentType();
			ct.setContentId(xpdlDocRef.newGuid);
			sol.setGlobalProcessCollection(ct);
		}
	}

	/**
	 * After the XPDL files have been checked in, their IDs change, so the SDF needs to be updated
	 * with the new IDs.
	 */
	public void replaceXpdlIdsInSdf() {
		CaseTypesType cases = sol.getCaseTypes();
		List<CaseTypeType> caseList = cases.getCaseType();
		boolean foundGuid = false;
		
		// For each xpdl docfile, update the corresponding guid in the sdf.
		// This is an N-squared operation.
		for (XpdlFileInfo xpdlDocRef : xpdlFiles) {
			// Entries without a guid were not loaded or checked in, so there is no id to replace.
			if ((xpdlDocRef.guid == null) || (xpdlDocRef.guid.equals("")))
				continue;
			foundGuid = false;
			for (CaseTypeType c : caseList) {
				ContentType processDefinition = c.getProcessDefinition();
				if (processDefinition == null)
					continue;
				String guid = processDefinition.getContentId();
				if (guid != null && guid.equals(xpdlDocRef.guid)) {
					processDefinition.setContentId(xpdlDocRef.newGuid);
					foundGuid = true;
					break;
				}
			}
			if (!foundGuid)
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0246E.XPDL_GUID_NOT_FOUND", xpdlDocRef.guid);
		}
	}
	
	/**
	 * Builds an array list holding the guid of the global xpdl file in the sol file
	 */
	private void buildGlobalXpdlIdArray() {
		// Each build replaces xpdlFiles. Whichever load ran last decides which files
		// updateXpdlFiles, checkInXpdlFiles, the replace methods and validate work on.
		xpdlFiles = new ArrayList<XpdlFileInfo>();
		XpdlFileInfo xpdlDocRef;
		CaseMgmtLogger.info(logger, "buildGlobalXpdlIdArray");

		ContentType globalProcessCollection = sol.getGlobalProcessCollection();
		if (globalProcessCollection != null) {
			String guid = globalProcessCollection.getContentId();
			if ((guid != null) && (!guid.equalsIgnoreCase(""))) {
				xpdlDocRef = new XpdlFileInfo();
				xpdlDocRef.guid = guid;
				xpdlFiles.add(xpdlDocRef);
			}
		}
	}
	
	/**
	 * Builds an array list of the guids for the case type xpdl files in the sol file
	 */
	private void buildXpdlIdArray() {
		// This builds the list that loadXpdlFiles, validateOriginalSolution and areFilesCheckedOut
		// all rely on, replacing any list built for the global file.
		xpdlFiles = new ArrayList<XpdlFileInfo>();
		XpdlFileInfo xpdlDocRef;
		
		CaseMgmtLogger.info(logger, "buildXpdlArray");

		CaseTypesType cases = sol.getCaseTypes();
		List<CaseTypeType> caseList = cases.getCaseType();
		
		// Get GUIDs of all docfile
		for (CaseTypeType c: caseList) {
			// Case types without a process definition get no entry. An entry whose content id is
			// null or empty is kept here but skipped when loading.
			ContentType guid = c.getProcessDefinition();
			if (guid != null) {
				String guidStr = guid.getContentId();
				xpdlDocRef = new XpdlFileInfo();
				xpdlDocRef.guid = guidStr;
				
				// Get the id of the case type to which this doc corresponds
				xpdlDocRef.caseTypeId = c.getId();
				xpdlDocRef.taskTypes = new HashMap<String,String>();
				
				// Create a hash of task Ids keyed by the task name;
				List<TaskType> taskList = c.getTasks().getTask();
				for (TaskType t : taskList)
					xpdlDocRef.taskTypes.put(t.getName(), t.getId());
				
				xpdlFiles.add(xpdlDocRef);
			}
		}
	}
	
	/**
	 * This method is called to update an XPDL Workflow file.  It runs through the XPDL file looking for case folders and prefixes
	 * that need to have the newPrefix value applied to them. The updated XPDL is stored in the newXPDLStream of xpdlDocRef.
	 * 
	 * @param oldPrefix - PropertyPrefix of current solution
	 * @param newPrefix - PropertyPrefix of new Solution
	 * @param xpdlDocRef - XPDL Workflow input stream data structure for updating
	 * @param reuseProperties - the new solution re-uses the same properties as the original solution
	 * @param preserveIds - the new solution preserves the same IDs as the original solution
	 */
	private void updateXpdlFile(String currentSolutionName, String oldPrefix, String newSolName, String newPrefix, XpdlFileInfo xpdlDocRef, boolean reuseProperties, boolean preserveIds) {
		
		try 
		{
			
			CaseMgmtLogger.info(logger, "updateXpdlFile");
			// Both prefixes must be non-empty. The check runs once for each file, before any
			// content is read.
			validateUpdateXpdlFileParameters(oldPrefix, newPrefix);
			
			VWWorkflowCollectionDefinition wc = null;
			Document doc = xpdlDocRef.doc;

			// Read the document content.
			ContentElementList elements = doc.get_ContentElements();
			// There is only ever one content element
			ContentTransfer element = (ContentTransfer) elements.get(0);
			// The content is read again from the document rather than from originalXPDLStream.
			// updateXpdlFiles closes that stream; validateOriginalSolution loads its own.
			InputStream stream = element.accessContentStream();
			try {
				wc = VWWorkflowCollectionDefinition.read(stream);
			} finally {
				IOUtils.closeQuietly(stream);
			}

			VWWorkflowDefinition [] workflows = wc.getWorkflows();
			if (workflows != null) {
				// Check all of the Workflow definitions for prefix' that might need updating
				for (VWWorkflowDefinition w : workflows) {				
					// This flag is cleared only when the workflow has a name and renaming it with
					// the new prefix gives no change. A workflow with a null name still allows the
					// F_CaseFolder class id to be replaced.
					boolean canReplaceCaseId = true;
					
					String workflowName = w.getName();
					if (workflowName != null)
					{
						CaseMgmtLogger.info(logger, "Workflow name :" + workflowName);
						String newName = SolutionBuilder.replacePrefix(workflowName, oldPrefix, newPrefix);
						if (newName != null && (!newName.equals(workflowName))) {
							CaseMgmtLogger.info(logger, "name " + workflowName + ARROW_LINE + newName);
							w.setName(newName); // Change name of Workflow for return
						}
						else {
							// If the name of the workflow isn't changing, we cannot replace the id.
							canReplaceCaseId = false;
						}
					}

					// Update Event log name if prefix changed.
					if (!preserveIds) {
						String eventLogName = w.getEventLogName();
						if (eventLogName != null) {
							String newEventLogName = SolutionBuilder.replacePrefix(eventLogName, oldPrefix, newPrefix);
							CaseMgmtLogger.info(logger, "eventLog " + eventLogName + ARROW_LINE + newEventLogName);
							// Changes here are applied only when they differ ignoring case, so a
							// rename that changes letter case alone is not written. Other places
							// in this class compare with equals and do apply such changes.
							if ((newEventLogName != null) && (newEventLogName.equalsIgnoreCase(eventLogName) == false)) {
								w.setEventLogName(newEventLogName);
							}
						}
					}

					// Update base work class name if prefix changed
					String baseWorkClassName = w.getBaseWorkClassName();
					if (baseWorkClassName != null) {
						String newBaseWorkClassName = SolutionBuilder.replacePrefix(
								baseWorkClassName, oldPrefix, newPrefix);
						if ((newBaseWorkClassName != null)
								&& (newBaseWorkClassName.equalsIgnoreCase(baseWorkClassName) == false)) {
							CaseMgmtLogger.info(logger, "baseWorkClass " + baseWorkClassName + ARROW_LINE + newBaseWorkClassName);
							w.setBaseWorkClassName(newBaseWorkClassName);
						}
					}

					CaseMgmtLogger.info(logger, "Fields");

					VWFieldDefinition fields[] = w.getFields();
					if (fields != null) {
						for (VWFieldDefinition f : fields) {				
							String oldFieldName = f.getName();
							if (oldFieldName != null) {
								// Field names keep their prefix when properties are reused or IDs
								// are preserved. F_CaseTask and SolutionIdentifier below are still
								// updated under either flag.
								if (reuseProperties == false && preserveIds == false)
								{
									String newFieldName = SolutionBuilder.replacePrefix(oldFieldName, oldPrefix, newPrefix);
									if (newFieldName != null && (!newFieldName.equals(oldFieldName))) {
										CaseMgmtLogger.info(logger, "field " + oldFieldName + ARROW_LINE + newFieldName);
										f.setName(newFieldName);
									}
								}
								
								// F_CaseFolder is an exception in that the class id needs replacing if the prefix has changed.
								if (oldFieldName.equalsIgnoreCase(F_CASEFOLDER) && preserveIds == false && xpdlDocRef.caseTypeId != null && canReplaceCaseId) {
									f.setRequiredClass(new VWGuid(xpdlDocRef.caseTypeId));
								}
								
								// F_CaseTask requires the class of its task type
								if (oldFieldName.equalsIgnoreCase(F_CASETASK) && xpdlDocRef.taskTypes != null) {
									// Look up the task id by the workflow name in the task type hash
									f.setRequiredClass(new VWGuid(xpdlDocRef.taskTypes.get(w.getName())));
								}

								if (oldFieldName.equalsIgnoreCase(SOLUTION_IDENT)) {
									// The value includes the double quotes. For example, newPrefix
									// "XY" and newSolName "Claims" give "XY_Claims" with the
									// quotes as part of the string.
									String newValue = '"' + newPrefix + '_' + newSolName + '"'; 
									f.setValue(newValue,f.getFieldType(), f.isArray()); // Set the new solution identifier
								}
							}
						}
					}

					CaseMgmtLogger.info(logger, "Maps");                    

					VWMapDefinition maps[] = w.getMaps();
					if (maps != null) {
						for (VWMapDefinition map : maps) {
							updateMap(map, oldPrefix, newPrefix, reuseProperties, preserveIds);
						}
					}
					
					// For preserve id scenarios the roster name doesn't need to change.
					if (preserveIds == false && xpdlDocRef.caseTypeId != null) {
						String oldRosterName = w.getRosterName();
						if ( oldRosterName != null) {				
							// We only replace the roster if it is the current solution name.  The user might have attached
							// this workflow to a different roster.
							String cleanupCurrentSolutionName = SolutionBuilder.cleanupSolutionNameForRoster(currentSolutionName);
							// The comparison ignores case, and cleanupSolutionNameForRoster is
							// applied to both the current and the new name, so that both sides go
							// through the same cleanup.
							if (oldRosterName.equalsIgnoreCase(cleanupCurrentSolutionName)) {
								String newRosterName = SolutionBuilder.cleanupSolutionNameForRoster(newSolName);
								if ((newRosterName != null) && (newRosterName.equals(oldRosterName) == false)) {
									CaseMgmtLogger.info(logger, "roster " + oldRosterName + ARROW_LINE + newRosterName);
									w.setRosterName(newRosterName);
								}
							}						
						}			
					}

					String tag = w.getTag();
					if ((tag != null)  && (tag.equalsIgnoreCase("") == false) && (reuseProperties == false) && preserveIds == false) {
						String newTag = SolutionBuilder.replacePrefix(tag, oldPrefix, newPrefix);
						if ((newTag != null) && (newTag.equalsIgnoreCase(tag) == false)) {
							w.setTag(newTag);
						}
					}
				}
			}          

			// The application space name is set to the new solution name even when IDs are
			// preserved.
			wc.setApplicationSpaceName(newSolName);
			
            // The updated collection is serialised to memory. newXPDLStream is what
            // checkInXpdlFiles stores and what validateNewSolution reads.
            OutputStream xpdlStream = new ByteArrayOutputStream();
            wc.write(xpdlStream);
                
            ByteArrayOutputStream byteStream = (ByteArrayOutputStream) xpdlStream;
            xpdlDocRef.newXPDLStream = new ByteArrayInputStream(byteStream.toByteArray());
            
			CaseMgmtLogger.info(logger, "Done");

		} 
		catch (VWException e) {
			// A VWException from reading, editing or writing the workflow is rethrown as A0266E,
			// with the original exception and its message attached.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0266E.XPDL_UPDATE_FAILED", e, e.getLocalizedMessage());
		}		
	}

	private void validateUpdateXpdlFileParameters(String oldPrefix, String newPrefix) throws CaseMgmtException
	{
		if (oldPrefix == null || oldPrefix.equals(""))
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0247E.ARTIFACT_IS_NULL", "old Prefix");

		if (newPrefix == null || newPrefix.equals(""))
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0247E.ARTIFACT_IS_NULL", "new Prefix");

		return;
	}
	
	private void updateMap(VWMapDefinition map, String oldPrefix, String newPrefix, boolean reuseProperties, boolean preserveIds) throws VWException
	{
		CaseMgmtLogger.info(logger, "updateMap");

		VWMapNode [] steps = map.getSteps();
		// A node is passed to each handler whose type it matches. Nodes of other types are left
		// unchanged.
		for (VWMapNode s : steps) {
			if (s instanceof VWStepDefinition)
				updateStep((VWStepDefinition)s, oldPrefix, newPrefix, reuseProperties, preserveIds);
			
			if (s instanceof VWCompoundStepDefinition)
				updateCompoundStep((VWCompoundStepDefinition)s, oldPrefix, newPrefix, reuseProperties, preserveIds);
		}
	}

	private void updateStep(VWStepDefinition step, String oldPrefix, String newPrefix, boolean reuseProperties, boolean preserveIds) throws VWException
	{
		// Queue names keep their prefix when IDs are preserved. The requested interface below is
		// renamed under either flag.
		if (preserveIds == false) {
			// Replace Queue name if prefix has changed
			String queueName = step.getQueueName();
			if (queueName != null) {
				String newQueueName = SolutionBuilder.replacePrefix(queueName, oldPrefix, newPrefix);
				if (newQueueName != null && (!newQueueName.equals(queueName))) {
					CaseMgmtLogger.info(logger, "queueName " + queueName + ARROW_LINE	+ newQueueName);
					step.setQueueName(newQueueName);
				}
			}
		}
		
		// Update Requested interface if prefix has changed
		String reqInt = step.getRequestedInterface();
		if (reqInt != null) {
			String newReqInt = SolutionBuilder.replacePrefix(reqInt, oldPrefix, newPrefix);
			if (newReqInt != null && (newReqInt.equals(reqInt) == false)) {
				CaseMgmtLogger.info(logger, "requested interface " + reqInt + ARROW_LINE + newReqInt);
				step.setRequestedInterface(newReqInt);
			}
		}

		if (reuseProperties == false && preserveIds == false)
		{
			CaseMgmtLogger.info(logger, "Pre-assignments");
			// Update property names in PreAssignments
			boolean changed = false;
			String[][] preAssignments = step.getPreAssignments();
			if (preAssignments != null) {
				// Each row holds the target property name in column 0 and the assigned expression
				// in column 1. Rows are edited in place and written back only if something
				// changed.
				for (int i = 0; i < preAssignments.length; i++) {
					// Replace target if prefix changed.
					String target = preAssignments[i][0];
					String newTarget = SolutionBuilder.replacePrefix(target, oldPrefix, newPrefix);
					if (newTarget != null && (newTarget.equals(target) == false)) {
						CaseMgmtLogger.info(logger, "postAssignment - target" + target + ARROW_LINE + newTarget);
						preAssignments[i][0] = newTarget;
						changed = true;
					}
					// Replace properties in expressions if necessary
					String expression = preAssignments[i][1];
					String newExpression = updatePropertiesInExpressionOrCondition(expression, oldPrefix, newPrefix);
					if (newExpression != null && (newExpression.equals(expression) == false)) {
						CaseMgmtLogger.info(logger, "postAssignment - expression" + expression + ARROW_LINE + newExpression);
						preAssignments[i][1] = newExpression;
						changed = true;
					}
				}
				if (changed)
					step.setPreAssignments(preAssignments);
			}
		}
		
		if (reuseProperties == false && preserveIds == false)
		{
			CaseMgmtLogger.info(logger, "Post-assignments");
			// Update property names in PostAssignments
			boolean changed = false;
			String[][] postAssignments = step.getPostAssignments();
			if (postAssignments != null) {
				// The same layout applies as for pre-assignments: target in column 0, expression
				// in column 1.
				for (int i = 0; i < postAssignments.length; i++) {
					// Replace target if prefix changed.
					String target = postAssignments[i][0];
					String newTarget = SolutionBuilder.replacePrefix(target, oldPrefix, newPrefix);
					if (newTarget != null && (newTarget.equals(target) == false)) {
						CaseMgmtLogger.info(logger, "postAssignment - target" + target + ARROW_LINE + newTarget);
						postAssignments[i][0] = newTarget;
						changed = true;
					}
					// Replace properties in expressions if necessary
					String expression = postAssignments[i][1];
					String newExpression = updatePropertiesInExpressionOrCondition(expression, oldPrefix, newPrefix);
					if (newExpression != null && (newExpression.equals(expression) == false)) {
						CaseMgmtLogger.info(logger, "postAssignment - expression" + expression + ARROW_LINE + newExpression);
						postAssignments[i][1] = newExpression;
						changed = true;
					}
				}
				if (changed)
					step.setPostAssignments(postAssignments);
			}
		}

		if (reuseProperties == false && preserveIds == false)
		{
			CaseMgmtLogger.info(logger, "Parameters");
			// Update prefixes in parameter definitions
			VWParameterDefinition[] params = step.getParameterDefinitions();
			if (params != null) {
				// Each parameter's name, value and CmAcmSymName binding are renamed.
				for (VWParameterDefinition param : params) {
					updateParameter(param, oldPrefix, newPrefix);
				}
			}
		}

		if (reuseProperties == false && preserveIds == false)
		{
			// Route conditions are only rewritten for solution property names. They are skipped
			// when properties are reused or IDs are preserved.
			VWRouteDefinition[] route = step.getNextRoutes();
			if (route != null) {
				for (int i = 0; i < route.length; i++) {
					String condition = route[i].getCondition();
					if (condition != null) {
						String newCondition = updatePropertiesInExpressionOrCondition(condition, oldPrefix, newPrefix);
						if (newCondition.equalsIgnoreCase(condition) == false)
							route[i].setCondition(newCondition);
					}
				}
			}
		}

		if (reuseProperties == false && preserveIds == false)
		{
			// Deadline and reminder expressions get the same property-name rewrite as route
			// conditions.
			String deadlineExpr = step.getDeadlineExpr();
			if (deadlineExpr != null) {
				String newDeadlineExpr = updatePropertiesInExpressionOrCondition(deadlineExpr, oldPrefix, newPrefix);
				if (newDeadlineExpr.equalsIgnoreCase(deadlineExpr) == false)
					step.setDeadlineExpr(newDeadlineExpr);
			}
			String reminderExpr = step.getReminderExpr();
			if (reminderExpr != null) {
				String newReminderExpr = updatePropertiesInExpressionOrCondition(reminderExpr, oldPrefix, newPrefix);
				if (newReminderExpr.equalsIgnoreCase(reminderExpr) == false)
					step.setReminderExpr(newReminderExpr);
			}
		}
	}

	private void updateCompoundStep(VWCompoundStepDefinition step, String oldPrefix, String newPrefix, boolean reuseProperties, boolean preserveIds) throws VWException
	{
		// Check all of the Workflow definition's compound steps for instructions with parameters
		// that have prefixes that need updating
		VWInstructionDefinition[] instructions = step.getInstructions();
		if (instructions != null) {
			for (int i = 0; i < instructions.length; i++) {

				VWInstructionDefinition instruction;
				instruction = instructions[i];

				// Instruction parameters and expressions keep their prefix when properties are
				// reused or IDs are preserved. Only the WFE work class name below is renamed
				// regardless.
				if (reuseProperties == false && preserveIds == false)
				{
					if (instruction instanceof VWInvokeInstruction) {
						VWInvokeInstruction invokeInstruction = (VWInvokeInstruction) instruction;
						VWWebServiceParameterDefinition[] incomingParams = invokeInstruction.getInComingParameterDefinitions();
						if (incomingParams != null) {
							for (int j = 0; j < incomingParams.length; j++) {
								VWWebServiceParameterDefinition incomingParam = incomingParams[j];
								String incomingParamValue = incomingParam.getValue();
								String newValue = SolutionBuilder.replacePrefix(incomingParamValue, oldPrefix, newPrefix);
								if ((newValue != null)
										&& (newValue.equalsIgnoreCase(incomingParamValue) == false)) {
									CaseMgmtLogger.info(logger, "incomingParameter " + incomingParamValue
											+ ARROW_LINE + newValue);
									incomingParam.setValue(newValue); // Change the incoming parameter value to the new prefix
								}
							}
						}
						VWWebServiceParameterDefinition[] outgoingParams = invokeInstruction.getOutGoingParameterDefinitions();
						if (outgoingParams != null) {
							for (int j = 0; j < outgoingParams.length; j++) {
								VWWebServiceParameterDefinition outgoingParam = outgoingParams[j];
								String outgoingParamValue = outgoingParam.getValue();
								String newValue = SolutionBuilder.replacePrefix(outgoingParamValue, oldPrefix, newPrefix);
								if ((newValue != null)
										&& (newValue.equalsIgnoreCase(outgoingParamValue) == false)) {
									CaseMgmtLogger.info(logger, "outgoingParameter " + outgoingParamValue
											+ ARROW_LINE + newValue);
									outgoingParam.setValue(newValue); // Change the outgoing parameter value to the new prefix
								}
							}
						}

						// Update: Input Msg Expr and Output Msg Expr as appropriate
						String inputMsgExpr = invokeInstruction.getInputMsgExpr();
						if ((inputMsgExpr != null) && (inputMsgExpr.equalsIgnoreCase("") == false)) {
							String newInputMsgExpr = updatePropertiesInExpressionOrCondition(inputMsgExpr, oldPrefix, newPrefix);
							if (newInputMsgExpr != null && (newInputMsgExpr.equalsIgnoreCase(inputMsgExpr) == false))
								invokeInstruction.setInputMsgExpr(newInputMsgExpr);
						}
						String outputMsgExpr = invokeInstruction.getOutputMsgExpr();
						if ((outputMsgExpr != null) && (outputMsgExpr.equalsIgnoreCase("") == false)) {
							String newOutputMsgExpr = updatePropertiesInExpressionOrCondition(outputMsgExpr, oldPrefix, newPrefix);
							if (newOutputMsgExpr != null && (newOutputMsgExpr.equalsIgnoreCase(outputMsgExpr) == false))
								invokeInstruction.setOutputMsgExpr(newOutputMsgExpr);
						}
					}

					// Update simple instruction
					if (instruction instanceof VWSimpleInstruction) {
						VWSimpleInstruction simpleInstruction = (VWSimpleInstruction) instruction;
						String[] params = simpleInstruction.getParams();
						if (params != null) {
							for (int j = 0; j < params.length; j++) {
								String param = params[j];
								String newParam = updatePropertiesInExpressionOrCondition(param, oldPrefix, newPrefix);
								if ((newParam != null) && (newParam.equalsIgnoreCase(param) == false)) {
									CaseMgmtLogger.info(logger, "VWSimpleInstruction param " + param + ARROW_LINE + newParam);
									params[j] = newParam;
								}
								// A second pass applies replacePrefix to the whole parameter after
								// the property-name rewrite.
								newParam = SolutionBuilder.replacePrefix(newParam, oldPrefix,  newPrefix); 
								if ((newParam != null) && (newParam.equalsIgnoreCase(param) == false)) {
									logger.trace("VWSimpleInstruction param " + param + "-->" + newParam);
									params[j] = newParam;
								}
							}
						}
						// The parameter array is written back even if no entry changed.
						simpleInstruction.setParams(params);
					}

					// Update rollback instruction
					if (instruction instanceof VWRollbackInstruction) {
						VWRollbackInstruction rollbackInstruction = (VWRollbackInstruction) instruction;
						String redoValue = rollbackInstruction.getReDo();
						String newRedoValue = updatePropertiesInExpressionOrCondition(redoValue, oldPrefix, newPrefix);
						if (newRedoValue != null && newRedoValue.equalsIgnoreCase(redoValue) == false) {
							rollbackInstruction.setReDo(newRedoValue);
						}
						String[] params = rollbackInstruction.getParams();
						if (params != null) {
							for (int j = 0; j < params.length; j++) {
								String param = params[j];
								String newParam = updatePropertiesInExpressionOrCondition(param, oldPrefix, newPrefix);
								if ((newParam != null) && (newParam.equalsIgnoreCase(param) == false)) {
									logger.trace("VWSimpleInstruction param " + param + "-->" + newParam);
									params[j] = newParam;
									
								}
							}
							rollbackInstruction.setParams(params);
						}
						
						
					}

					// Update receive instruction
					if (instruction instanceof VWReceiveInstruction) {
						VWReceiveInstruction receiveInstruction = (VWReceiveInstruction) instruction;
						VWWebServiceParameterDefinition[] parameterDefinitions = receiveInstruction
								.getParameterDefinitions();
						if (null != parameterDefinitions) {
							for (int j = 0; j < parameterDefinitions.length; j++) {
								VWWebServiceParameterDefinition parameterDefinition = parameterDefinitions[j];
								String paramValue = parameterDefinition.getValue();
								String newParamValue = updatePropertiesInExpressionOrCondition(paramValue,
										oldPrefix, newPrefix);
								if ((newParamValue != null) && (newParamValue.equalsIgnoreCase(paramValue) == false)) {
									parameterDefinition.setValue(newParamValue);
								}

							}
						}
						String timeoutValue = receiveInstruction.getTimeoutExpr();
						String newTimeOutValue = updatePropertiesInExpressionOrCondition(timeoutValue, oldPrefix,
								newPrefix);
						if ((newTimeOutValue != null) && (newTimeOutValue.equalsIgnoreCase(timeoutValue) == false)) {
							receiveInstruction.setTimeoutExpr(newTimeOutValue);
						}
						String correlationValue = receiveInstruction.getCorrelationValueExpression();
						String newcorrelationValue = updatePropertiesInExpressionOrCondition(correlationValue,
								oldPrefix, newPrefix);
						if ((newcorrelationValue != null)
								&& (newcorrelationValue.equalsIgnoreCase(correlationValue) == false)) {
							receiveInstruction.setCorrelationValueExpression(newcorrelationValue);
						}
					}

					// Update reply instruction
					if (instruction instanceof VWReplyInstruction) {
						VWReplyInstruction replyInstruction = (VWReplyInstruction) instruction;
						VWWebServiceParameterDefinition[] parameterDefinitions = replyInstruction
								.getParameterDefinitions();
						if (parameterDefinitions != null) {
							for (int j = 0; j < parameterDefinitions.length; j++) {
								VWWebServiceParameterDefinition parameterDefinition = parameterDefinitions[j];
								String paramValue = parameterDefinition.getValue();
								String newParamValue = updatePropertiesInExpressionOrCondition(paramValue,
										oldPrefix, newPrefix);
								if ((newParamValue != null) && (newParamValue.equalsIgnoreCase(paramValue) == false)) {
									parameterDefinition.setValue(newParamValue);
								}
							}
						}
					}

				}
				
				// Iterate over WFE events and update their parameter values and assignments
				if (instruction instanceof VWWFEInstruction)
				{
					VWWFEInstruction wfeInstruction = (VWWFEInstruction)instruction;
					VWEventDefinition[] events = wfeInstruction.getEvents();
					if (events != null)
					{
						for(int j=0; j<events.length; j++)
						{
							VWEventDefinition event = events[j];
							if (reuseProperties == false && preserveIds == false)
							{
								String eventValue = (String)event.getValue();
								String newValue;
								newValue = updatePropertiesInExpressionOrCondition(eventValue, oldPrefix, newPrefix);
								if ((newValue!=null) && (newValue.equalsIgnoreCase(eventValue) == false)) {
									CaseMgmtLogger.info(logger, "VWWFEinstruction event value " + eventValue + ARROW_LINE + newValue);
									event.setValue(newValue); // Change the event value to the new prefix
								}
								
								boolean changed = false;
								String[][] assignments = event.getAssignments();
								if (assignments != null) {
									for (int k=0;k<assignments.length;k++) {
										String target = assignments[k][0];
										String newTarget = SolutionBuilder.replacePrefix(target, oldPrefix, newPrefix);
										if (newTarget != null && (newTarget.equals(target) == false)) {
											assignments[k][0] = newTarget;
											changed = true;
										}
										String expression = assignments[k][1];
										String newExpression = updatePropertiesInExpressionOrCondition(expression, oldPrefix, newPrefix);
										if (newExpression != null && (newExpression.equals(expression) == false)) {
											assignments[k][1] = newExpression;
											changed = true;
										}
									}
									if (changed)
										event.setAssignments(assignments);
								}
							}
							// The WFE event work class name is renamed whatever the
							// reuseProperties and preserveIds flags are.
							String workClassNameValue = event.getWorkClassName();
							String newWorkClassNameValue = SolutionBuilder.replacePrefix(workClassNameValue, oldPrefix, newPrefix);
							if ((newWorkClassNameValue != null) && (newWorkClassNameValue.equalsIgnoreCase(workClassNameValue)==false))
								event.setWorkClassName(newWorkClassNameValue);
						}
					}
					if (reuseProperties == false && preserveIds == false)
					{
						// The event number location is treated as a prefixed name rather than an
						// expression.
						String eventNumLoc = wfeInstruction.getEventNumLoc();
						String newEventNumLoc = SolutionBuilder.replacePrefix(eventNumLoc, oldPrefix, newPrefix);
						if (newEventNumLoc != null && (newEventNumLoc.equalsIgnoreCase(eventNumLoc) == false))
							wfeInstruction.setEventNumLoc(newEventNumLoc);
						
						String timeoutValue = wfeInstruction.getTimeOut();
						String newTimeoutValue = updatePropertiesInExpressionOrCondition(timeoutValue, oldPrefix, newPrefix);
						if (newTimeoutValue != null && (newTimeoutValue.equalsIgnoreCase(timeoutValue) == false))
							wfeInstruction.setTimeOut(newTimeoutValue);
					}
				}
			}
		}
		
		// Update the next route
		if (reuseProperties == false && preserveIds == false)
		{
			VWRouteDefinition[] route = step.getNextRoutes();
			if (route != null) {
				for (int i = 0; i < route.length; i++) {
					String condition = route[i].getCondition();
					if (condition != null) {
						String newCondition = updatePropertiesInExpressionOrCondition(condition, oldPrefix, newPrefix);
						if (newCondition.equalsIgnoreCase(condition) == false)
							route[i].setCondition(newCondition);
					}
				}
			}
		}
	}
	
	private void updateParameter(VWParameterDefinition param, String oldPrefix, String newPrefix) throws VWException
	{
		String paramName = param.getName();
		if (paramName != null) {
			String newParamName = SolutionBuilder.replacePrefix(paramName, oldPrefix, newPrefix);
			if (newParamName != null && (!newParamName.equals(paramName))) {
				CaseMgmtLogger.info(logger, "param " + paramName + ARROW_LINE + newParamName);
				param.setName(newParamName);
			}
		}
		String value = param.getValue();
		if (value != null) {
			String newValue = SolutionBuilder.replacePrefix(value, oldPrefix, newPrefix);
			if (newValue != null && (!newValue.equals(value))) {
				CaseMgmtLogger.info(logger, "param value " + value + ARROW_LINE	+ newValue);
				param.setValue(newValue);
			}
		}
		
		// If there is any symbolic name bindings, update it
		VWAttributeInfo attributeInfo = param.getAttributeInfo();
		if (attributeInfo != null)
		{
			// Attribute field holding the symbolic name binding
			final String CMACMSYMNAME = "CmAcmSymName"; 
			String symbolicName = (String)attributeInfo.getFieldValue(CMACMSYMNAME);
			if (symbolicName != null) {
				String updatedSymbolicName = SolutionBuilder.replacePrefix(symbolicName, oldPrefix, newPrefix);
				if ((updatedSymbolicName != null) && (updatedSymbolicName.equalsIgnoreCase(symbolicName) == false))
					attributeInfo.setFieldValue(CMACMSYMNAME, updatedSymbolicName);
			}
		}
	}
	
	/**
	 *
	 * Updates a solution's properties base on previous and new prefixes.
	 *
	 * @param stringToUpdate - String to update
	 * @param oldPrefix - oldPrefix of Solution
	 * @param newPrefix - prefix of new Solution
	 * @return the updated string, or null if stringToUpdate is null
	 */
	private String updatePropertiesInExpressionOrCondition(String stringToUpdate, String oldPrefix, String newPrefix) {

	    CaseMgmtLogger.info(logger, "updatePropertiesInExpressionOrCondition stringToUpdate: " + stringToUpdate);

	    // A null input is returned as null. Otherwise the string is returned with every changed
	    // property name applied, or unchanged if no property name occurs in it.
	    if (stringToUpdate != null) {
	        
			// Since the properties are sorted by name we can do a search and replace
	        // Note: a test for OrderProcessing will also detect OrderProcessingFinance.
			// Properties that begin with an already processed property are therefore skipped.
	        
	        ArrayList<String> processedProps = new ArrayList<>();
	    	
			for (String propName : solPropList) {
	            
	            if (stringToUpdate.indexOf(propName) >= 0) {
	                CaseMgmtLogger.info(logger, "processing property: " + propName);
	                
	                boolean skip = false;
	                for (String processedProp : processedProps) {
	                	// Does the string begin with one of the properties already processed
	                	if (propName.startsWith(processedProp)) {
	                		// Then no replacement should be performed
	                		skip = true;
	                		CaseMgmtLogger.info(logger, "skipping property, " + processedProp + " already applied");
	                		break;
	                	}
	                }
	                
	                if (skip == false) {	                
		                String newPropName = SolutionBuilder.replacePrefix(propName, oldPrefix, newPrefix);
		
		                // Replace all occurrences of propName with newPropName
		                if ((newPropName != null) && (newPropName.equalsIgnoreCase(propName) == false)) {
		                    // replaceAll treats propName as a regular expression and newPropName
		                    // as a replacement pattern. The indexOf test above is case-sensitive.
		                    stringToUpdate = stringToUpdate.replaceAll(propName, newPropName);
		                    CaseMgmtLogger.info(logger, "string updated: " + stringToUpdate);
		                    processedProps.add(propName);
		                }
	                }
	            }
	        }
	    }
	    return stringToUpdate;
	}
	
	
	/**
	 * Class that describes an XPDL file in memory, and it's name
	 */
	private static class XpdlFileInfo 
	{
		private String guid;
		private String newGuid;
		private InputStream originalXPDLStream;
		private InputStream newXPDLStream = null;
		
		private String title;
		private String name;
		private String retrievalName;
		private String mimeType;
		private Document doc;
		
		private String caseTypeId;  // XPDL Docfiles resolve to a single case type
		private HashMap<String,String> taskTypes; // Hash of task ids, keyed by task name
		private boolean bCheckedOut; // True if xpdl file is currently checked out
		
		private XpdlFileInfo()
		{
			originalXPDLStream = null;
		}
	}
 
	public String validateOriginalSolution(VWSystemConfiguration config, String sdfContent)
	{
		return this.validate(config, sdfContent, true);
	}
	
	public String validateNewSolution(VWSystemConfiguration config, String sdfContent)
	{
		return this.validate(config, sdfContent, false);
	}

	public String validate(VWSystemConfiguration config, String sdfContent, boolean originalSolution)
	{
		// Global workflows are loaded first, so that references to them resolve during validation.
		loadGlobalWFCollection();
		
		// Only validation of the original solution reloads the case type files. New-solution
		// validation uses the existing xpdlFiles and their newXPDLStream, so updateXpdlFiles must
		// have run on the same builder.
		if (originalSolution)
			loadXpdlFiles(); // Load details for each xpdl doc file.
		
		StringBuffer warningMessage = new StringBuffer();
		String checkOutErrorMsg = null;
		
		for (XpdlFileInfo xpdlDocRef : xpdlFiles)
		{
			InputStream xpdlStream;
			VWWorkflowCollectionDefinition  collection;
	
			try {
	
				boolean validated = true;
	
				if (originalSolution)
					xpdlStream = xpdlDocRef.originalXPDLStream; 
				else 
					xpdlStream = xpdlDocRef.newXPDLStream;
				// Entries that were not loaded or not updated have no stream and are skipped.
				if (xpdlStream == null)
					continue;
				if (!originalSolution)
					rewind(xpdlStream);
				
				try {
					collection = VWWorkflowCollectionDefinition.read(xpdlStream);
				} finally {
					if (originalSolution)
						IOUtils.closeQuietly(xpdlStream);
				}
				
				// Registering the global workflows lets references to them from this collection
				// validate.
				if (globalWFCollection != null) 
					collection.registerExternalWorkflowsFromCollection(globalWFCollection);
				
				@SuppressWarnings("unchecked")
				HashMap<String, VWValidationError[]> validation = collection
						.validate(null, config, sdfContent);
				if (originalSolution && xpdlDocRef.bCheckedOut && (validation == null || validation.size() == 0))
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0275E.XPDL_CHECKED_OUT", (xpdlDocRef.name != null ? xpdlDocRef.name : ""));
				if (validation != null && validation.size() > 0) {
					// Remove the collection key as it pollutes the messages
					if (validation.containsKey("~CollectionKey"))
						validation.remove("~CollectionKey");
	
					StringBuffer vError = new StringBuffer();
					String eol = getPlatformEOL();
					for (@SuppressWarnings("rawtypes") Iterator it = validation.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						VWValidationError[] validationError = (VWValidationError[]) entry.getValue();
						if (validationError != null && validationError.length > 0) {
							for (int l = 0; l < validationError.length; l++) {
								// Entries at level 1 fail validation and go into the exception
								// message. All other levels are logged and returned as warnings.
								if (validationError[l].getLevel() == 1) {
									validated = false;
									vError.append(eol + entry.getKey() + ":" + validationError[l].getName()
											+ ":" + validationError[l].getMessage());
								} else {
									CaseMgmtLogger.warn(logger, entry.getKey() + ":" + validationError[l].getName()
											+ ":" + validationError[l].getMessage());
									warningMessage.append(eol + entry.getKey() + ":" + validationError[l].getName()
											+ ":" + validationError[l].getMessage());
								}
							}
						}
					}
					if (originalSolution) {
						if (xpdlDocRef.bCheckedOut) {
							validated = false;
							checkOutErrorMsg = "Messages.XPDLDOC_CHECKED_OUT";
						}
					}
					if (validated == false)
					{
						// A checked-out original file takes precedence over validation errors and
						// reports the file's containment name, or an empty string if it has none.
						if (checkOutErrorMsg != null) throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
								"A0275E.XPDL_CHECKED_OUT", (xpdlDocRef.name != null ? xpdlDocRef.name : ""));
						
						if (true == originalSolution)
							throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
									"A0276E.ORIGINAL_XPDL_VALIDATION_FAILED", vError.toString());
						else
							throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
									"A0277E.NEW_XPDL_VALIDATION_FAILED", vError.toString());
					}
				}
			} catch (VWException e) {
				// The VWException is not attached to the A0087E that is thrown.
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0087E.UNEXPECTED_ERROR");
			}
		}
		// Warnings from all files are joined, each preceded by the platform line ending. If there
		// are none, the result is an empty string.
		return warningMessage.toString();
	}
	
	public boolean areFilesCheckedOut()
	{
		boolean areFilesCheckedOut = false;
		 
		// This replaces xpdlFiles with the case type list and reloads every document.
		loadXpdlFiles(); // Load details for each xpdl doc file.
		for (XpdlFileInfo xpdlDocRef : xpdlFiles)
		{
			if (xpdlDocRef.bCheckedOut) {
				areFilesCheckedOut = true;
				break;
			}
		}
		for (XpdlFileInfo xpdlDocRef : xpdlFiles)
			IOUtils.closeQuietly(xpdlDocRef.originalXPDLStream);
		return areFilesCheckedOut;
	}
	
	private static void rewind(InputStream stream) {
		try {
			stream.reset();
		} catch (IOException e) {
			// The stream is read from its current position
		}
	}

	/**
	 * @return newline characters specific to the platform
	 */
	private String getPlatformEOL()
	{
	    // Detect your OS
	    String osName = System.getProperty("os.name");
	    // A line ending of "\r\n" is used when os.name contains "Win", and "\n" otherwise.
	    if(osName.indexOf("Win")>=0) {
	        
	        // Windows uses CR/LF
	        return "\r\n";
	        
	    } else {
	        
	        // Other platforms use LF
	        return "\n";
	    }
	}

}
