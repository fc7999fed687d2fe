/*
 * Turns a page of workflow queue elements into the table JSON that the base result-set mediator
 * emits. Callers fill the fields through the setters first. buildTableColumns then makes header
 * columns from the work basket columns and clears them. buildTableRows makes one row per element
 * through buildQueueElementJSON, and fills extra per-column attributes only while columns is still
 * set. toJSONObject adds paging, sort and count keys after super.toJSONObject() returns, then
 * drops the element array. The shared continuation object is rewritten for each row, so each row's
 * continuationData reflects that row's element.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.search.p8.P8WorkContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWDataField;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkBasket;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8WorkItemsMediator extends ResultSetMediator {

	private VWSession vwSession = null;
	/**
	 * Rows to render; toJSONObject counts it and then sets it to null, so a later buildTableRows
	 * produces an empty array.
	 */
	private VWQueueElement[] queueElements = null;
	/**
	 * Work basket column definitions; buildTableColumns sets this to null once headers are built,
	 * which also turns off the per-column attribute pass in buildTableRows.
	 */
	private VWWorkBasket.Column[] columns = null;
	private String repositoryId = null;
	private int fetchCount = 0;
	/**
	 * When true, an F_BoundUser column is keyed as F_BoundUserName and the bound user name is
	 * prefixed with the numeric user id.
	 */
	private boolean mergeBoundUser = false;
	/**
	 * When true, each row's queue name gets a "(0)" suffix if it lacks one.
	 */
	private boolean showAllUsers = false;
	private boolean setAddExtendedStepInformation = false;
	/**
	 * Shared between rows: its lastWorkRecord is overwritten for each non-tracker element before
	 * it is serialized, so after rendering it holds the last such element's record.
	 */
	private P8WorkContinuationData queryData = null;
	// date value treated as empty
	public static Long NO_DATE = new Long("-2000000000000");
	// maximum date value, also treated as empty
	public static Long FUTURE_DATE = new Long("2147483647000");

	/**
	 * Both sort values are only echoed into the output JSON; -1 is emitted when no sort index was
	 * set.
	 */
	public int sortIndex = -1;
	public int sortDirection = 1;

	public P8WorkItemsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);

	}

	public void setVWSession(VWSession value) {
		this.vwSession = value;

	}

	public void setQueueElements(VWQueueElement[] value) {
		this.queueElements = value;
	}

	public void setColumns(VWWorkBasket.Column[] value) {
		this.columns = value;
	}

	public void setRepositoryId(String value) {
		this.repositoryId = value;
	}

	public void setFetchCount(int value) {
		this.fetchCount = value;
	}

	/**
	 * Sets the flag read by mergeColumnPropertyName and by the bound-user formatting in
	 * buildQueueElementJSON.
	 */
	public void setMegerBoundUser(boolean value) {
		this.mergeBoundUser = value;
	}

	public void setShowAllUsers(boolean value) {
		this.showAllUsers = value;
	}
	
	public void setAddExtendedStepInformation(boolean value) {
		this.setAddExtendedStepInformation = value;
	}

	public void setQueryData(P8WorkContinuationData value) {
		this.queryData = value;
	}

	public int getSortIndex()
	{
		return sortIndex;
	}

	public void setSortIndex(int sortIndex)
	{
		this.sortIndex = sortIndex;
	}

	public int getSortDirection()
	{
		return sortDirection;
	}

	public void setSortDirection(int sortDirection)
	{
		this.sortDirection = sortDirection;
	}

	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		
		jsonObject.put("pageSize", pageSize);
		jsonObject.put("sortDirection", getSortDirection());
		jsonObject.put("sortIndex", getSortIndex());

		jsonObject.put("showLocation", new Boolean(false));
		jsonObject.put("repositoryId", repositoryId);
		
		jsonObject.put("template_name", null);
		jsonObject.put("template_label", null);
		jsonObject.put("templates", null);

		// The count is taken before the array is released; a second call on the same instance
		// reports 0.
		jsonObject.put("num_results", queueElements != null ? queueElements.length : 0);
		queueElements = null;

		jsonObject.put("fetchCount", fetchCount);
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
		Logger.logExit(this, methodName, request);
		
		return jsonObject;
	}
	
	@Override
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
		// Work items get no magazine-view columns.
		return new JSONArray();
	}

	@Override
	protected JSONObject buildTableColumns() throws Exception {
		String methodName = "buildTableColums";
		Logger.logEntry(this, methodName, request);

		JSONObject jsonCells = null;
		JSONTableView tableView = new JSONTableView();
		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();

		// Both branches start with the state-icon and mime-type icon columns; without work basket
		// columns, a single sortable 25em Subject column keyed F_Subject follows them.
		if (columns != null && columns.length > 0) {

			columnSet.addColumnProperty(ColumnUtil.buildStateColumnProperty(request, "&nbsp;", 
					"multiStateIcon",
					Boolean.valueOf(true), Boolean.valueOf(true),
					Boolean.valueOf(false), Boolean.valueOf(false), false,
					messageResources.getMessage(getLocale(),  "search.results.header.itemStateIcons")),
					true);

			columnSet.addColumnProperty(ColumnUtil.buildColumnProperty("&nbsp;", "17px", "mimeTypeIcon", 
					null, Boolean.valueOf(true), null, 
					messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon")),
					true);

			// assumes 1st column returned is 'subject' and displays in 20em
			String symbolicName = mergeColumnPropertyName(columns[0].getAuthoredName());
			String criteriaName = columns[0].getPrompt();
			// The enclosing branch requires at least one column, so the first column gets 20em
			// here.
			String width = (columns.length == 0 ? "auto" : "20em");
			// The builder takes a "no sort" flag, so the column's sortable flag is inverted.
			Boolean nosort = !columns[0].isSortable();
			columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(criteriaName,
					width, symbolicName, null, nosort));

			// Starts at index 1 because the first column was added above; with a single column the
			// loop does not run and that column keeps 20em.
			for (int i = 1; i < columns.length; i++) {
				VWWorkBasket.Column column = columns[i];
				symbolicName = mergeColumnPropertyName(column.getAuthoredName());
				criteriaName = column.getPrompt();
				if (criteriaName == null) {
					// Use the authored name (symbolic name) if no prompt is provided.
					criteriaName = column.getAuthoredName();
				}

				if (i == (columns.length-1)) {
					// last column goes until end of screen.
					width = "auto";
				}
				else if (symbolicName.equals("F_Subject") && (criteriaName.equals("F_Subject"))) {
					// In case of subject, don't shrink from 20em
					width = "20em";
				}
				else {
					// The width estimate is the prompt length with a floor of 16 characters, times
					// 0.6 em per character; a 30-character prompt gives 18em, and any prompt of 16
					// characters or fewer gives the floor value 16 * 0.6.
					double size = 16.0;
					if (criteriaName != null) {
						size = Math.max(criteriaName.length(), size) * .6;
					}
					// formatSize cuts the value to at most two decimals before "em" is appended.
					width =  formatSize(size) + "em";
				}

				nosort = !column.isSortable();
				columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(criteriaName, 
						width, symbolicName, null, nosort));
			}
			jsonCells = tableView.toJson();
			// Clearing the columns here means buildTableRows adds per-column attributes only if it
			// runs before this method.
			columns = null;
		}
		else {
			columnSet.addColumnProperty(ColumnUtil.buildStateColumnProperty(request, "&nbsp;", 
					"multiStateIcon",
					Boolean.valueOf(true), Boolean.valueOf(true),
					Boolean.valueOf(false), Boolean.valueOf(false), false,
					messageResources.getMessage(getLocale(), "search.results.header.itemStateIcons")),
					true);

			columnSet.addColumnProperty(ColumnUtil.buildColumnProperty("&nbsp;", "17px", "mimeTypeIcon", 
					null, Boolean.valueOf(true), null, 
					messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon")),
					true);

			columnSet.addColumnProperty(ColumnUtil.buildColumnProperty("Subject", "25em", "F_Subject",
					null, Boolean.valueOf(false)));
			jsonCells = tableView.toJson();
		}
		Logger.logExit(this, methodName, request);
		return jsonCells;
	}

	/**
	 * Renames only F_BoundUser, and only when mergeBoundUser is set; F_BoundUserName is the key
	 * that buildQueueElementJSON fills with the merged id-and-name value.
	 */
	private String mergeColumnPropertyName(String symbolicName) {
		String newSymbolicName = symbolicName;
		if (mergeBoundUser && symbolicName.equals("F_BoundUser")) {
			newSymbolicName = "F_BoundUserName";
		}
		return newSymbolicName;
	}

	// truncate to 2 dec.pts.
	private static String formatSize(double val) {
		// Truncates toward zero rather than rounding: 12.349 becomes 1234 and then 12.34.
		// Double.toString always shows a decimal part, so a whole value prints as, for example,
		// "12.0".
		int ix = (int)(val*100);
		double rounded = ix / 100.0;
		return Double.toString(rounded);
	}
	
	@Override
	protected JSONArray buildTableRows() throws Exception {
		String methodName = "buildTableRows";
		Logger.logEntry(this, methodName, request);

		JSONArray jsonRows = new JSONArray();

		// A null element array yields an empty row array.
		if (this.queueElements != null) {
			for (int i = 0; i < this.queueElements.length; i++) {
				VWQueueElement queueElement = this.queueElements[i];
				JSONObject jsonRow = buildQueueElementJSON(request, queueElement, queryData, messageResources, locale, showAllUsers, mergeBoundUser, setAddExtendedStepInformation);
				String queueName = queueElement.getQueueName();
				if (this.queryData != null && queueName.equals("Tracker") == false && queueName.equals("Tracker(0)") == false) {
					// continuation data is added for non-tracker queues
					String lastRecord = P8WorkContinuationData.buildLastRecordString(queueElement);
					this.queryData.lastWorkRecord = lastRecord;
					String continuationData = this.queryData.saveToString();
					jsonRow.put("continuationData", continuationData);
				}
				// Adds an attribute for each work basket column the base row lacks, so the fixed
				// keys set by buildQueueElementJSON keep their values.
				if (this.columns != null) {
					JSONObject jsonAttributest = (JSONObject)jsonRow.get("attributes");
					for (int j = 0; j < this.columns.length; j++) {
						String authName = this.columns[j].getAuthoredName();
						if (!jsonAttributest.containsKey(authName)) {
							JSONArray jsonAttributeInfo = new JSONArray();
							boolean addTimeZoneOffset = false;
							Object fieldValue = queueElement.getFieldValue(authName);
							// A null date or NO_DATE becomes "", as does FUTURE_DATE. Any other
							// date becomes an ISO string and is marked for time zone offsets.
							if (fieldValue instanceof Date) {
								Date dateValue = (Date) fieldValue;
								if (dateValue != null && dateValue.getTime() != NO_DATE.longValue()) {
									if (dateValue.getTime() == FUTURE_DATE.longValue()) {
										jsonAttributeInfo.add("");
									} else {
										jsonAttributeInfo.add(DateUtil.getISODateString(dateValue, true));
										addTimeZoneOffset = true;
									}
								} else {
									jsonAttributeInfo.add("");
								}
							} else  if (fieldValue instanceof Boolean) {
								jsonAttributeInfo.add(((Boolean) fieldValue).booleanValue() ? new Boolean(true) : new Boolean(false));
							} else if (fieldValue instanceof VWGuid) {
								VWGuid vwGuid = (VWGuid) fieldValue;
								String guidValue = vwGuid.toString();
								if (guidValue != null && guidValue.length() > 0) {
									jsonAttributeInfo.add(guidValue);
								} else {
									jsonAttributeInfo.add("");
								}
							} else if (authName.equals("F_StepName") || authName.equals("StepName")) {
								// return step name for localization
								jsonAttributeInfo.add(queueElement.getStepName());
							} else {
								jsonAttributeInfo.add(fieldValue);
							}
							// The attribute array is laid out as value, then data type, then the
							// four nulls and the isSystem object added below, then any time zone
							// offsets.
							String type = P8Workflow.getDataType(columns[j].getType());
							jsonAttributeInfo.add(type);
							// An F_ prefix on the authored name is what marks the field as a
							// system field.
							if (authName.startsWith("F_")) {
								// system property
								addIsSystemFieldToJSon(jsonAttributeInfo, true);
							} else {
								addIsSystemFieldToJSon(jsonAttributeInfo, false);
							}

							if (addTimeZoneOffset) {
								DateUtil.populateTimeZoneOffsetsToHitAttributeJson(jsonAttributeInfo, this.request);
							}

							jsonAttributest.put(authName, jsonAttributeInfo);
						}
					}
				}
				jsonRows.add(jsonRow);
			}
		}

		Logger.logExit(this, methodName, request);
		return jsonRows;
	}

	/**
	 * Builds one row. It sets the top-level keys (id, name, queueName, wobNum, lock state,
	 * mimetype, privileges, continuation data). It also builds an attributes map whose entries,
	 * except Name, follow the value, type, four nulls, {isSystem} layout. The method is static, so
	 * it depends only on its arguments; the only outside state it changes is
	 * queryData.lastWorkRecord.
	 */
	public static JSONObject buildQueueElementJSON(HttpServletRequest request, VWQueueElement queueElement, 
			P8WorkContinuationData queryData, MessageResources messageResources, Locale locale, boolean showAllUsers, boolean mergeBoundUser, boolean setAddExtendedStepInformation) throws Exception {

		JSONObject jsonObject = new JSONObject();

		String workObjectNumber = queueElement.getWorkObjectNumber();
		jsonObject.put("id", workObjectNumber);

		String subject = queueElement.getSubject();
		jsonObject.put("name", subject);

		JSONObject jsonAttributes = new JSONObject();
		{

			// Name carries only the subject value, with no type or isSystem entries.
			JSONArray jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(subject);
			jsonAttributes.put("Name", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			String stepName = queueElement.getStepName();
			jsonAttributeInfo.add(stepName);
			jsonAttributeInfo.add("xs:string");
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_StepName", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(subject);
			jsonAttributeInfo.add("xs:string");
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_Subject", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			int status = queueElement.getStepDeadlineStatus();
			jsonAttributeInfo.add(Integer.valueOf(status));
			jsonAttributeInfo.add("xs:integer");
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_StepDeadlineStatus", jsonAttributeInfo);

			// Deadline status 0, 1 and 2 map to in-process, reminder-sent and overdue messages;
			// any other value is shown as completed.
			jsonAttributeInfo = new JSONArray();
			if (status == 0) {
				jsonAttributeInfo.add(messageResources.getMessage(locale, "process.overdue.inprocess"));
			} else if (status == 1) {
				jsonAttributeInfo.add(messageResources.getMessage(locale, "process.overdue.remindersent"));
			} else if (status == 2) {
				jsonAttributeInfo.add(messageResources.getMessage(locale, "process.overdue.overdue"));
			} else {
				jsonAttributeInfo.add(messageResources.getMessage(locale, "taskManager.status.completed"));
			}
			jsonAttributeInfo.add("xs:string");
			// this is a system property
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_Overdue", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			// A missing F_EnqueueTime yields "", but the type, isSystem object and time zone
			// offsets are still appended.
			VWDataField dataField = queueElement.getDataField("F_EnqueueTime");
			if (dataField != null) {
				Date enqueueTime = ((Date)dataField.getValue());
				jsonAttributeInfo.add(DateUtil.getISODateString(enqueueTime, true));
			} else {
				jsonAttributeInfo.add("");
			}

			jsonAttributeInfo.add("xs:timestamp");
			addIsSystemFieldToJSon(jsonAttributeInfo, true);

			DateUtil.populateTimeZoneOffsetsToHitAttributeJson(jsonAttributeInfo, request);

			jsonAttributes.put("F_EnqueueTime", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			// When all users are shown, the queue name gets a "(0)" suffix if it lacks one.
			String queueName = queueElement.getQueueName();
			if (showAllUsers == true
					&& queueName.endsWith("(0)") == false) {
				queueName += "(0)";
			}
			jsonAttributeInfo.add(queueName);
			jsonAttributeInfo.add("xs:string");
			addIsSystemFieldToJSon(jsonAttributeInfo, false);
			jsonAttributes.put("queueName", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(workObjectNumber);
			jsonAttributeInfo.add("xs:string");
			addIsSystemFieldToJSon(jsonAttributeInfo, false);
			jsonAttributes.put("wobNum", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			// Any positive lock status counts as locked. The same boolean is written to IsReserved
			// as a non-system field, to F_Locked as a system field, and to the top-level locked
			// key.
			int locked = queueElement.getLockedStatus();
			jsonAttributeInfo.add(locked > 0 ? new Boolean(true) : new Boolean(false));
			jsonAttributeInfo.add("xs:boolean");
			addIsSystemFieldToJSon(jsonAttributeInfo, false);
			jsonAttributes.put("IsReserved", jsonAttributeInfo);

			jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(locked > 0 ? new Boolean(true) : new Boolean(false));
			jsonAttributeInfo.add("xs:boolean");
			// this is a system property
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_Locked", jsonAttributeInfo);

			jsonObject.put("locked", locked > 0 ? new Boolean(true) : new Boolean(false));

			jsonAttributeInfo = new JSONArray();
			String lockedUser = queueElement.getLockedUser();
			jsonAttributeInfo.add(lockedUser);
			jsonAttributeInfo.add("xs:string");
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_LockedUser", jsonAttributeInfo);

			jsonObject.put("lockedUser", lockedUser);

			// When mergeBoundUser is set, the bound user name is prefixed by the user id so it can be sorted.
			jsonAttributeInfo = new JSONArray();
			dataField = queueElement.getDataField("F_BoundUser");
			if (dataField != null) {
				VWParticipant boundUserParticipant = queueElement.getBoundUserPx();
				if (boundUserParticipant != null) {
					Long boundUser = boundUserParticipant.getUserId();
					String boundUserName = boundUserParticipant.getParticipantName();
					if (mergeBoundUser == true) {
						// For example, user id 42 with participant name "approver" becomes "42 -
						// approver".
						boundUserName = Long.toString(boundUser.longValue()) + " - " + boundUserName;
					}
					jsonAttributeInfo.add(boundUserName);
				} else {
					jsonAttributeInfo.add("");
				}
			} else {
				jsonAttributeInfo.add("");
			}
			jsonAttributeInfo.add("xs:string");
			addIsSystemFieldToJSon(jsonAttributeInfo, true);
			jsonAttributes.put("F_BoundUserName", jsonAttributeInfo);

			jsonObject.put("name", subject);
			jsonObject.put("template", "");
			// Uses the queue name after the optional "(0)" suffix, which is also what the tracker
			// checks below compare against.
			jsonObject.put("queueName", queueName);
			jsonObject.put("wobNum", workObjectNumber);
			jsonObject.put("F_StepProcId", queueElement.getProcessorId());
			jsonObject.put("workclass_name", queueElement.getWorkClassName());
			jsonObject.put("F_Tag", queueElement.getTag());
			jsonObject.put("isSelected", new Boolean(false));

			// Both the plain and the "(0)"-suffixed tracker queue names get the tracker mimetype;
			// every other queue is a work item.
			if (queueName.equals("Tracker") || queueName.equals("Tracker(0)")) {
				jsonObject.put("mimetype", "application/x-tracker");
			} else {
				jsonObject.put("mimetype", "application/x-workitem");
			}

			// Work order and instruction sheet ids are added only when extended step information
			// is requested and the field has a value.
			if (setAddExtendedStepInformation == true) {
				Integer workOrderId = (Integer) queueElement.getFieldValue("F_WorkOrderId");
				if (workOrderId != null) {
					jsonObject.put("F_WorkOrderId", workOrderId);
				}
				Integer instrSheetId = (Integer) queueElement.getFieldValue("F_InstrSheetId");
				if (instrSheetId != null) {
					jsonObject.put("F_InstrSheetId", instrSheetId);
				}
			}

			//get the user attribute permission
			boolean canReassign = queueElement.getCanReassign();
			jsonObject.put("privCanReassign", canReassign ? new Boolean(true) : new Boolean(false));


			// continuation data is added for non-tracker queues
			if (queryData != null && queueName.equals("Tracker") == false && queueName.equals("Tracker(0)") == false) {
				String lastRecord = P8WorkContinuationData.buildLastRecordString(queueElement);
				queryData.lastWorkRecord = lastRecord;

				String continuationData = queryData.saveToString();
				jsonObject.put("continuationData", continuationData);
			}
		}
		jsonObject.put("attributes", jsonAttributes);
		return jsonObject;
	}

	// Appends four empty slots followed by an object holding the isSystem flag.
	private static void addIsSystemFieldToJSon(JSONArray jsonAttributeInfo, boolean isSystem) {
		jsonAttributeInfo.add(null);
		jsonAttributeInfo.add(null);
		jsonAttributeInfo.add(null);
		jsonAttributeInfo.add(null);
		JSONObject jsonExtra = new JSONObject();
		jsonExtra.put("isSystem", isSystem);
		jsonAttributeInfo.add(jsonExtra);
	}
}
