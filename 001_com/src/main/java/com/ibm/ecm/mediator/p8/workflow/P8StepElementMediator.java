/*
 * Builds the JSON description of one workflow step from a VWStepElement so a client can render it
 * as a form. The setters load state first, and then toJSONObject reads the step's identity and
 * capabilities. It turns each step parameter into a "criteria" entry and files it in one of three
 * label-keyed tables, which are emitted in sorted order around the comment field. Read-only system
 * fields such as deadline, overdue status, originator and case ids follow. A step element must be
 * set before toJSONObject, and entry template mode "et" also needs the workflow definition; any
 * exception is logged and the partly built object is still returned.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * P8 step element mediator This class produces JSON for the the step object
 * from a VWStepElement
 * 
 */
public class P8StepElementMediator extends BaseMediator {

	/**
	 * When null, toJSONObject adds no step data, only the base object and possibly a security
	 * token.
	 */
	private VWStepElement stepElement = null;
	/**
	 * Only values above zero add "queue_type": 1, 2 and 3 map to named queue kinds, and any other
	 * positive value writes an empty string.
	 */
	private int queueType = -1;
	/**
	 * Only the exact value "et" turns on main-map step loading, the VotingTotal handling and
	 * hiding of VotingTotal integer fields.
	 */
	private String entryTemplateMode = null;
	/**
	 * Loaded lazily on the first attachment that is converted, then reused for the rest of this
	 * mediator's lifetime.
	 */
	private DesktopConfig desktopConfig = null;
	/**
	 * Read only in "et" mode, where getMainMap is called on it; if it is null there, the outer
	 * catch logs the error and the step stops being filled in.
	 */
	private VWWorkflowDefinition workflowDefinition = null;
	/**
	 * Fallback repository id handed to every P8Workflow repository lookup for attachments.
	 */
	private String defaultRepositoryId = null;
	/**
	 * Becomes the "maxEntry" of the F_Comment criteria, which is also the only field given the
	 * validating textarea editor.
	 */
	private int commentMaxLength = 80;

	/**
	 * Creates a new P8StepElementMediator object.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public P8StepElementMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * @param stepElement
	 *            step element object
	 */
	public void setStepElement(VWStepElement stepElement) {
		this.stepElement = stepElement;
	}

	/**
	 * @param queueType
	 *            queue type
	 */
	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}

	/**
	 * @param mode
	 *            Entry template mode
	 */
	public void setMode(String mode) {
		this.entryTemplateMode = mode;
	}

	/**
	 * @param workflowDefinition
	 *            VWWorkflowDefinition object
	 */
	public void setWorkflowDefinition(VWWorkflowDefinition workflowDefinition) {
		this.workflowDefinition = workflowDefinition;
	}

	/**
	 * @param p8RepositoryId
	 *            P8 repository id
	 */
	public void setRepositoryId(String p8RepositoryId) {
		this.defaultRepositoryId = p8RepositoryId;
	}

	/**
	 * @param commentMaxLength
	 *            max length for comments.
	 */
	public void setCommentMaxLength(int commentMaxLength) {
		this.commentMaxLength = commentMaxLength;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		// Every key below is added to the base mediator's object, so whatever the base class put
		// there is kept.
		JSONObject step = super.toJSONObject();

		try {
			if (stepElement != null) {

				step.put("Name", stepElement.getSubject());
				step.put("queueName", stepElement
						.getQueueName());

				if (queueType > 0) {
					String queueTypeStr = "";
					if (queueType == 1)
						queueTypeStr = "processQueue";
					else if (queueType == 2)
						queueTypeStr = "userQueue";
					else if (queueType == 3)
						queueTypeStr = "systemQueue";
					step.put("queue_type",
							queueTypeStr);
				}

				step.put("wobNum", stepElement
						.getWorkObjectNumber());
				step.put("workclass_name", stepElement
						.getWorkClassName());
				step.put("sheet_name", stepElement
						.getCurrentMapName());

				step.put("step_name", stepElement
						.getStepName());
				step.put("step_tag", stepElement.getTag());

				// always false
				step.put("showFieldHoverHelp",
						new Boolean(false));

				// capabilities
				step.put("can_return", new Boolean(stepElement.getCanReturnToSource()));
				step.put("can_reassign", new Boolean(stepElement.getCanReassign()));
				step.put("can_view_history", new Boolean(stepElement.getCanViewHistory()));
				step.put("can_view_status", new Boolean(stepElement.getCanViewStatus()));

				// Step properties
				String mainAttachmentParameterName = null;
				// A failed lookup leaves the name null, so no parameter gets the
				// "initiatingAttachment" marker.
				try {
					mainAttachmentParameterName = (String) stepElement
							.getParameterValue("F_MAINATTACHMENT");
				} catch (Exception e) {
					/* Ignore, just means the property does not exist */
				}

				// The tables are keyed by the display label, so two parameters with the same label
				// keep only the one put last.
				Hashtable<String, JSONObject> criteriaSortTable = new Hashtable<String, JSONObject>();
				Hashtable<String, JSONObject> participantSortTable = new Hashtable<String, JSONObject>();
				Hashtable<String, JSONObject> attachmentSortTable = new Hashtable<String, JSONObject>();
				JSONObject comment = null;

				VWParameter[] params = stepElement.getParameters(767, 3);
				// With no parameters, not only the criteria but also every system field (deadline,
				// originator, case ids) is skipped, because all of them sit inside this block.
				if (params != null) {
					VWMapNode steps[] = null;
					if (entryTemplateMode != null
							&& entryTemplateMode
									.equals("et")) {
						// The main map's steps are needed later to label voting participant lists
						// with the step that follows them.
						VWMapDefinition mainMap = workflowDefinition
								.getMainMap();
						steps = mainMap.getSteps();
					}

					for (int i = 0; i < params.length; i++) {
						JSONObject criteria = new JSONObject();
						VWParameter p = params[i];
						String authName = p.getAuthoredName();
						// EDS_Service goes straight onto the step as a plain value and never
						// becomes a criteria entry or gets a label.
						if (p.getName().equals("EDS_Service")) {
							step.put("EDS_Service", p
									.getValue());
						} else {
							// Only mode 1 yields read-only; mode 3 and every other mode yield
							// editable.
							Integer mode = p.getMode();
							if (mode.equals(new Integer(1)))
								criteria.put("readOnly", new Boolean(true));
							else if (mode.equals(new Integer(3)))
								criteria.put("readOnly", new Boolean(false));
							else
								// Assume that if none of these modes then
								// editable for behaviour
								criteria.put("readOnly", new Boolean(false));

							if (p.isArray())
								criteria.put("cardinality", "LIST");
							else
								criteria.put("cardinality", "SINGLE");

							// F_Comment and F_Trackers are system parameters but are flagged
							// non-system so the client treats them like user fields.
							if (p.isSystemParameter()) {
								if (!authName.equals("F_Comment") && !authName.equals("F_Trackers"))
									criteria.put("system", new Boolean(true));
								else
									criteria.put("system", new Boolean(false));
							} else
								criteria.put("system", new Boolean(false));

							criteria.put("name", authName);

							// get the prompt or description
							String prompt = p.getDescription();
							// The comment field's label comes from the message resources and
							// replaces any description.
							if (authName.equals("F_Comment"))
								prompt = messageResources.getMessage(locale,
										"process.comment");

							if (prompt == null || prompt.length() == 0) {// If no prompt or description then prompt is just the name
								prompt = p.getName();
							}

							// The type code drives the data type, range, required and hidden
							// settings below, so forcing F_Responses to 2 also gives it
							// string-style maxEntry handling.
							int fieldType = p.getFieldType();
							// F_Responses holds the possible step responses
							// and is treated as a string
							if (authName.equals("F_Responses"))
								fieldType = 2;

							criteria.put("dataType", P8Workflow.getDataType(fieldType));

							// set range info
							String minValue = "";
							String maxValue = "";
							String maxEntry = "";
							// Type 1 gets "-2147483648" to "2147483647"; type 8 gets
							// Double.MAX_VALUE with a "-" prefix as its minimum; all other types
							// keep empty strings.
							if (fieldType == 1) {
								minValue = String.valueOf(Integer.MIN_VALUE);
								maxValue = String.valueOf(Integer.MAX_VALUE);
							} else if (fieldType == 8) {
								minValue = "-" + String.valueOf(Double.MAX_VALUE);
								maxValue = String.valueOf(Double.MAX_VALUE);
							} else if (fieldType == 16) {
								// no range is set for dates
							} else if (fieldType == 2) {
								// F_Comment uses the configured comment length
								if (authName.equals("F_Comment")) {
									maxEntry = commentMaxLength + "";
									// Set the new validation simpletextarea
									criteria.put("editorClass", "ecm.widget.ValidationSimpleTextarea");
								} else if (authName.equals("ICN_Instructions"))
									maxEntry = "2147483646";
								else
									maxEntry = Integer.MAX_VALUE + "";
							}
							criteria.put("minValue", minValue);
							criteria.put("maxValue", maxValue);
							criteria.put("maxEntry", maxEntry);

							// set required field
							Boolean requiredField = false;
							// Only type 64 fields other than F_Trackers are marked required; the
							// parameter's own settings are not consulted.
							if (fieldType == 64
									&& !authName.equals("F_Trackers"))
								requiredField = true;
							criteria.put("required",	requiredField);

							// set hidden field
							Boolean showEntry = false;
							// The flag is written as "hidden": every type 32 field, plus type 1
							// fields whose names start with VotingTotal in "et" mode.
							if (fieldType == 32)
								showEntry = true;
							else if (fieldType == 1
									&& entryTemplateMode != null
									&& entryTemplateMode
											.equals("et")
									&& authName.startsWith("VotingTotal"))
								showEntry = true;
							criteria.put("hidden", showEntry);

							// Marks the attachment field whose name equals the F_MAINATTACHMENT
							// value so the client can tell which attachment started the workflow.
							if (fieldType == 32
									&& mainAttachmentParameterName != null
									&& authName.equals(mainAttachmentParameterName)) {
								criteria.put("initiatingAttachment", mainAttachmentParameterName);
							}

							// F_Responses lists the step's responses as valid values (empty string
							// when there are none) and preselects the chosen response, or "" if
							// none is chosen.
							if (authName.equals("F_Responses")) {
								String[] stepResponses = stepElement
										.getStepResponses();
								if (stepResponses == null
										|| stepResponses.length < 1) {
									criteria.put(
											"validValues", "");
								} else {
									putValueArrayInJSONObject(criteria,	"validValues",
										stepResponses);
								}

								// Get the default response
								String response = stepElement
										.getSelectedResponse();
								if (response != null) {
									criteria.put("value",	response);

								} else {
									criteria.put("value",	"");
								}
								criteriaSortTable.put(prompt, criteria);
							} else {
								// Typed arrays go to the general table; participant and attachment
								// arrays go to their own tables so they sort as separate groups.
								Object value = P8Workflow.getValue(p);
								if (value instanceof String[] ||  
									value instanceof Integer[] ||  
									value instanceof Double[] || 
									value instanceof Boolean[]){
									putValueArrayInJSONObject(criteria,	"value",	(Object[]) value);
									criteriaSortTable.put(prompt, criteria);
								} else if (value instanceof VWParticipant[]) {
									// Participant lists in "et" mode may belong to a voting step,
									// which is paired with a VotingTotal parameter and labelled
									// with the following step's name.
									if (entryTemplateMode !=null && entryTemplateMode.equals("et")) {
										// checking for additional criteria required for the entry template when setting up a throttler loop step 
										// ie VotingTotal and the name of the step to be throttled
										if (authName.length()>13) {						
											// Everything after the first 13 characters is taken as
											// the voting number; for a 14-character name ending in
											// "2", this gives "2" and the partner parameter
											// "VotingTotal2".
											String votingNumber = authName.substring(13);
											
											String votingTotalName = "VotingTotal" + votingNumber;

											// Get the name of the step that follows the voting participants
											try {
												int stepIndex = Integer.parseInt(votingNumber);
												// For voting number 2, the step at index 3 of the
												// main map labels this list; a non-numeric suffix,
												// an out-of-range index or a failed cast is
												// swallowed, keeping any label already set.
												VWStepDefinition stepDefinition = (VWStepDefinition) steps[stepIndex+1];
												if (stepDefinition!=null) {
													prompt = stepDefinition.getName();
												}
																									
												// Get the VotingTotal  
												VWParameter votingParameter = stepElement.getParameter(votingTotalName);										
												if (votingParameter != null) {
													criteria.put("votingParameter", votingTotalName);
													Integer votingParameterValue = (Integer)votingParameter.getValue();
													// The VotingTotal value must be an Integer; a null
													// value throws, is swallowed, and leaves
													// "votingParameter" set without "votingNumber".
													criteria.put("votingNumber", votingParameterValue.toString());
												}
											} catch (Exception e) {// Just in case index is not an int
												// Do nothing;
											}
																										
										}					
									}
									addParticipantArrayToJSON(criteria, "value", (VWParticipant[]) value);
									// In "et" mode the key may be the following step's name, so
									// two voting lists before equally named steps would collide.
									participantSortTable.put(prompt, criteria);
								} else if (value instanceof VWAttachment[]) {
									// Attachments are sorted after the comment, so they appear
									// below all other user fields.
									addAttachmentArrayToJSON(criteria, "value", (VWAttachment[]) value);
									attachmentSortTable.put(prompt, criteria);
								} else {// includes java.util.Date and null values
									criteria.put("value",	value);
									// the comment is added separately after the sorted criteria
									if (authName.equals("F_Comment"))
										comment = criteria;
									else
										criteriaSortTable.put(prompt, criteria);
								}

							}
							// The label is set after the criteria is stored, which still works
							// because each table holds this same object.
							criteria.put("label",	prompt);
							criteria = null;
						}

					}

					// Sort criterias - add in order - sorted based on the
					// lower case criteria labels
					sortCriteriaTable(criteriaSortTable, step);
					sortCriteriaTable(participantSortTable, step);

				// we are processing the comment field
				JSONUtils.accumulate(step, "criterias",	comment);

				sortCriteriaTable(attachmentSortTable, step);

				// Add in system fields after using table sort so these are do
				// not get mixed up with the user defined criterias

				// deadline
				Date deadlineDate = stepElement.getDeadline();
				int overdue = stepElement.getOverdue();
				String overdueStatus = null;
				// Overdue 0 means in process and 1 means reminder sent; every other value,
				// including unexpected ones, shows the overdue text.
				if (overdue == 0)
					overdueStatus = messageResources.getMessage(locale,
							"process.overdue.inprocess");
				else if (overdue == 1)
					overdueStatus = messageResources.getMessage(locale,
							"process.overdue.remindersent");
				else
					overdueStatus = messageResources.getMessage(locale,
							"process.overdue.overdue");

				// A real deadline is sent as an ISO timestamp; without one, overdue 2 shows the
				// overdue text and any other value shows the "none set" text.
				if (deadlineDate != null) {
					JSONUtils.accumulate(step, "criterias",
							getSystemFieldJSON("F_Deadline",
									DateUtil.getISODateString(deadlineDate, true),
									"xs:timestamp"));

				} else {
					if (overdue == 2) {
						JSONUtils.accumulate(step, "criterias",
								getSystemFieldJSON(
										"F_Deadline",
										overdueStatus,
										"xs:string"));

					} else {
						String noneSet = messageResources.getMessage(locale,
								"process.overdue.noneset");
						JSONUtils.accumulate(step, "criterias",
								getSystemFieldJSON(
										"F_Deadline", noneSet,
										"xs:string"));
					}
				}

				// Always added, even when the deadline entry already shows the same overdue text.
				JSONUtils.accumulate(step, "criterias", 
						getSystemFieldJSON("F_Overdue", 
								overdueStatus,
								"xs:string"));

				JSONUtils.accumulate(step, "criterias",
						getSystemFieldJSON("F_StepName",
								stepElement.getStepName(),
								"xs:string"));

				JSONUtils.accumulate(step, "criterias",
						getSystemFieldJSON("F_Instructions",
								stepElement.getStepDescription(),
								"xs:string"));

				// Step received date
				Date stepReceivedDate = stepElement.getDateReceived();
				// No received-date entry is added when the date is absent, so clients must not
				// expect it on every step.
				if (stepReceivedDate != null) {
					JSONUtils.accumulate(step, "criterias",
							getSystemFieldJSON("F_StepReceived",
									DateUtil.getISODateString(stepReceivedDate,
											true),
									"xs:timestamp"));
				}

				// Originator
				JSONUtils.accumulate(step, "criterias",
						getSystemFieldJSON("F_Originator",
								stepElement.getOriginator(),
								"xs:string"));

				// Originator display name
				VWParticipant originatorParticipant = stepElement
						.getOriginatorPx();
				// Adds both a display-name field and a hidden structured participant value for the
				// originator.
				if (originatorParticipant != null) {
					addOriginatorParticipantJSON(step, originatorParticipant);
				}

				// Case folder id
				try {
					// A VWException means the property is not available and is ignored; a value of
					// another type fails the cast and reaches the outer catch.
					VWGuid caseFolderId = (VWGuid) stepElement.getProperty("F_CaseFolder");
					if (caseFolderId != null) {
						JSONUtils.accumulate(step, "criterias",
								getSystemFieldJSON("F_CaseFolderId",
										caseFolderId.toString(),
										"xs:guid"));
					}
				} catch (VWException vwe) {
					// Cannot get case folder id
				}

				// Case task id
				try {
					// Handled like the case folder: a missing property is skipped, and a present
					// GUID is sent as text.
					VWGuid caseTaskId = (VWGuid) stepElement.getProperty("F_CaseTask");
					if (caseTaskId != null) {
						JSONUtils.accumulate(step, "criterias",
								getSystemFieldJSON("F_CaseTaskId",
										caseTaskId.toString(),
										"xs:guid"));
					}
				} catch (VWException vwe) {
					// Cannot get case task id
				}

				}
				
			}
			
			// Security token for the loaded step
			if (isSecureServiceEnabled(request)) {
				// The token is added whenever secure service is on, even when no step element was
				// set.
				String token = new SecurityTokenManager().generateToken(request, false);
				if (token!=null)
					step.put("security_token", token);
	
			}
		
		} catch (Exception e) {
			// Errors are logged instead of thrown, so callers get a step holding only the keys
			// added before the failure.
			Logger.logError(P8StepElementMediator.class, methodName, request, e);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: "
				+ step.toString());
		return step;
	}

	/**
	 * Appends two system criteria to the step: a visible display name, and a hidden "xs:user"
	 * field whose value holds the originator's id, names and domain.
	 */
	private void addOriginatorParticipantJSON(JSONObject criteria,
			VWParticipant originatorParticipant) {
		JSONUtils.accumulate(criteria, "criterias",
				getSystemFieldJSON("F_OriginatorDisplayName",
						originatorParticipant.getDisplayName(),
						"xs:string"));

		JSONObject originatorParticipantJSONObject = getSystemFieldJSON(
				"F_OriginatorParticipant", null,
				"xs:user");
		JSONObject participantJSONObject = new JSONObject();
		participantJSONObject.put("id", originatorParticipant.getUserId());
		participantJSONObject.put("name",originatorParticipant.getDistinguishedName());
		participantJSONObject.put("displayName", originatorParticipant.getDisplayName());
		participantJSONObject.put("shortName", originatorParticipant.getParticipantName());
		participantJSONObject.put("domain", originatorParticipant.getDomainName());
		originatorParticipantJSONObject.put("value", participantJSONObject);
		originatorParticipantJSONObject.put("hidden", new Boolean(true));
		JSONUtils.accumulate(criteria, "criterias",	originatorParticipantJSONObject);

	}

	/**
	 * Every system field is read-only, single-valued, optional and visible, and uses its name as
	 * the label; a null value becomes "" so the client always gets a string.
	 */
	private JSONObject getSystemFieldJSON(String name, String value,
			String dataType) {
		JSONObject systemField = new JSONObject();
		systemField.put("readOnly", new Boolean(true));
		systemField.put("cardinality", "SINGLE");
		systemField.put("system", new Boolean(true));
		systemField.put("name", name);
		systemField.put("dataType", dataType);
		systemField.put("required", new Boolean(false));
		systemField.put("hidden", new Boolean(false));
		systemField.put("label", name);
		if (value == null)
			value = "";
		systemField.put("value", value);
		return systemField;
	}

	/**
	 * Adds the participants that have a GUID as a JSON array.
	 * 
	 * @param jsonObject
	 * @param propertyName
	 * @param value
	 */
	private void addParticipantArrayToJSON(JSONObject jsonObject,
			String propertyName, VWParticipant[] value) {
		// Participants with no GUID are dropped; if any exception occurs, it is logged and the
		// property is not written at all, leaving the criteria without a "value".
		try {
			JSONArray array = new JSONArray();
			for (int j = 0; j < value.length; j++) {

				VWParticipant vwParticipant = value[j];
				if (vwParticipant.getGUID()!= null){

					JSONObject participant = new JSONObject();
					participant.put("displayName", vwParticipant.getDisplayName());
					participant.put("name", vwParticipant.getDistinguishedName());
					participant.put("domain", vwParticipant.getDomainName());
					participant.put("shortName", vwParticipant.getParticipantName());
					participant.put("id", vwParticipant.getGUID());
					participant.put("isGroup", new Boolean(vwParticipant.isGroup()));
					array.add(participant);
				}
			}

			jsonObject.put(propertyName, array);

		} catch (Exception e) {
			Logger.logError(P8StepElementMediator.class, "addParticipantArrayToJSON", request, e);
		}
	}

	/**
	 * Adds the attachments that have an id or version as a JSON array.
	 * 
	 * @param jsonObject
	 * @param propertyName
	 * @param value
	 */
	private void addAttachmentArrayToJSON(JSONObject jsonObject,
			String propertyName, VWAttachment[] value) {
		
		String classMethod = "addAttachmentArrayToJSON";
		try {
			JSONArray array = new JSONArray();
			for (int j = 0; j < value.length; j++) {

				VWAttachment attachment = value[j];
				// Null entries, and entries with neither an id nor a version, are skipped with
				// only a debug log.
				if (attachment!= null && (attachment.getId()!= null || attachment.getVersion()!= null)){

					JSONObject attachmentJSONObject = new JSONObject();
	
					// attachment_library_name
					String libName = attachment.getLibraryName();
					attachmentJSONObject.put(
							"attachment_library_name", libName);
	
					// attachment_library_type
					int libType = attachment.getLibraryType();
					attachmentJSONObject.put(
							"attachment_library_type", new Integer(
									libType));
	
					// attachment_repository_id
					if (desktopConfig == null)
						desktopConfig = GlobalConfigHelper.getConfigInterface(
								request).getDesktopConfig(request);
					String repositoryId;
					// How the repository id is found depends on the library type: type 3 by object
					// store name, types 4 and 5 by server name, type 7 by client id, and any other
					// type falls back to server name.
					if (libType == 3) {
						repositoryId = P8Workflow
								.getRepositoryIdFromObjectStoreName(
										desktopConfig, defaultRepositoryId,
										libName);
						attachmentJSONObject
								.put("attachment_repository_id",
										repositoryId);
					} else if (libType == 4
							|| libType == 5){
						repositoryId = P8Workflow
								.getRepositoryIdFromServerName(desktopConfig,
										defaultRepositoryId, libName);
						attachmentJSONObject
								.put("attachment_repository_id",
										repositoryId);
					} else if (libType == 7) {
						repositoryId = P8Workflow.getRepositoryIdFromClientId(
								desktopConfig, defaultRepositoryId,
								libName);
						attachmentJSONObject
								.put("attachment_repository_id",
										repositoryId);
	
					} else {
						// Other attachment types
						repositoryId = P8Workflow
								.getRepositoryIdFromServerName(desktopConfig,
										defaultRepositoryId, libName);
						attachmentJSONObject
								.put("attachment_repository_id",
										repositoryId);
					}
	
					// attachment_name
					attachmentJSONObject.put(
							"attachment_name",
							attachment.getAttachmentName());
	
					// attachment_description
					attachmentJSONObject.put(
							"attachment_description",
							attachment.getAttachmentDescription());
	
					int attType = attachment.getType();
	
					// attachment_version
					String version = attachment.getVersion();
					attachmentJSONObject
							.put("attachment_version", version);
	
					// For library type 3 with attachment type 3, a null or "-1" version sends the
					// id as "attachment_vsid"; any other version is sent as "attachment_id"; every
					// other combination sends the attachment's own id as "attachment_id".
					if (libType == 3) {
						if (attType == 3) {
							// without a real version the attachment is loaded through its version series id
							if (version == null
									|| version.equals("-1")) {
								attachmentJSONObject
										.put("attachment_vsid",
												attachment.getId());
							} else {// the version is the actual id.

								attachmentJSONObject
										.put("attachment_id", version);
							}
						} else {
							attachmentJSONObject.put(
									"attachment_id",
									attachment.getId());
						}
					} else {
						attachmentJSONObject.put(
								"attachment_id",
								attachment.getId());
					}
	
					// attachment_type
					attachmentJSONObject.put(
							"attachment_type",
							new Integer(attType));
					array.add(attachmentJSONObject);

				} else {
					Logger.logDebug(this, classMethod, request, "Attachment item is null, skipping.");
				}

			}
			// Reached only if no entry threw, so a failure part way through leaves the property
			// unset rather than partly filled.
			jsonObject.put(propertyName, array);

		} catch (Exception e) {
			Logger.logError(P8StepElementMediator.class, classMethod, request, e);
		}
	}

	/**
	 * Appends the table's criteria to the target's "criterias" list in case-insensitive label
	 * order; for example, "amount", "Beta" and "city" come out in that order, unlike a plain sort
	 * that puts "Beta" first.
	 */
	private void sortCriteriaTable(
			Hashtable<String, JSONObject> sortTable, JSONObject criteria) {
		// Sort by key
		Vector<String> v = new Vector<String>(sortTable.keySet());
		Collections.sort(v, String.CASE_INSENSITIVE_ORDER);
		// Now get the actual data objects
		Iterator<String> it = v.iterator();
		while (it.hasNext()) {
			String key = it.next();
			JSONObject jsonCriteria = sortTable.get(key);
			JSONUtils.accumulate(criteria, "criterias", jsonCriteria);
		}

	}

}
