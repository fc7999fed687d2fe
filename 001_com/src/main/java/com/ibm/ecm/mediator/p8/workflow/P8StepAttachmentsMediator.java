/*
 * Builds the result-set JSON that lists a workflow step's attachments. The step element and
 * repository id are set first. toJSONObject fills the header: repository id, result count and
 * fixed paging and sort values. buildTableColumns and buildMagazineViewColumns describe the
 * columns, and buildTableRows emits one row per step parameter, sorted by name. The header count
 * and the rows read the same cached parameter array, fetched from the step element on first use.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWException;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkBasket;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Builds JSON objects from the VWStepElement set. Handles colum and row data.
 * 
 */
public class P8StepAttachmentsMediator extends ResultSetMediator {

	private static final long serialVersionUID = 8983339798910413192L;

	/**
	 * columns drives buildTableColumns: when it is null, a fixed three-column layout is used
	 * instead.
	 */
	private VWStepElement stepElement = null;
	private VWWorkBasket.Column[] columns = null;
	private String repositoryId = null;
	private String parentWobNum = null;

	/**
	 * Cache for getStepParameters, filled on first use and never cleared.
	 */
	private VWParameter[] parameters = null;

	/**
	 * Constructor for P8StepAttachmentsMediator.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public P8StepAttachmentsMediator(final HttpServletRequest request,
			final MessageResources messageResources, final Locale locale) {

		super(request, messageResources, locale);

	}

	public void setStepElement(VWStepElement stepElement) {
		this.stepElement = stepElement;
	}

	/**
	 * @param repositoryId
	 */
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;

	}

	public void setParentWobNum(String parentWobNum) {
		this.parentWobNum = parentWobNum;
	}

	/**
	 * Fetches the parameters once and reuses them on later calls, so the step element must be set
	 * before the first call; setting a new one afterwards does not refresh the cache.
	 */
	private VWParameter[] getStepParameters() throws VWException {

		if (parameters == null) {
			parameters = stepElement.getParameters(32, 3);
		}
		return parameters;
	}

	// Return the JSON Object for the response header
	/**
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";
		Logger.logEntry(this, METHOD_NAME, request);

		JSONObject jsonObject = super.toJSONObject();

		// Template keys are always null, since attachment rows carry no template.
		jsonObject.put("repositoryId", repositoryId);
		jsonObject.put("template_name", null);
		jsonObject.put("template_label", null);
		jsonObject.put("templates", null);

		try {
			// num_results is the number of step parameters, or 0 when none are returned; if
			// fetching throws, the error is logged and the key is left out.
			Object obj = getStepParameters();
			if (obj != null) {
				VWParameter[] parms = (VWParameter[]) obj;
				jsonObject.put("num_results", parms.length);
			} else {
				jsonObject.put("num_results", 0);
			}
		} catch (Exception e) {
			Logger.logError(P8StepAttachmentsMediator.class, METHOD_NAME,
					request, e);
		}

		if (parentWobNum != null) {
			jsonObject.put("docid", parentWobNum);
		}
		// Paging and sort values are fixed strings: page size 200, sort direction 0, and sort
		// index -1.
		jsonObject.put("pageSize", "200");
		jsonObject.put("sortDirection", "0");
		jsonObject.put("sortIndex", "-1");
		jsonObject.put("showLocation", "false");
		Logger.logExit(this, METHOD_NAME, request, "Returning JSON: "
				+ jsonObject.toString());

		return jsonObject;
	}

	/**
	 * @see com.ibm.ecm.mediator.ResultSetMediator#buildMagazineViewColumns(
	 *      com.ibm.json.java.JSONObject)
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
		// Two columns are built: a fixed-width thumbnail and a content cell drawn by the decorator
		// functions named below.
		JSONArray columns = new JSONArray();
		JSONObject column = new JSONObject();
		column.put("field", "thumbnail");
		column.put("name", "");
		column.put("width", "60px");
		column.put("decorator",
				"MagazineViewDecorator.thumbnailDecorator");
		columns.add(column);
		column = new JSONObject();
		column.put("field", "content");
		column.put("name", "");
		column.put("decorator",
				"MagazineViewDecorator.contentCellDecorator");
		column.put("setCellValue",
				"MagazineViewDecorator.contentCellValue");
		column.put("allowEventBubble", true);
		column.put("widgetsInCell", true);
		columns.add(column);

		// column still refers to the content column, and since the array holds that same object,
		// fieldsToDisplay shows up in the returned array though it is put after add.
		JSONArray fieldList = buildDefaultMagazineColumns(
				detailsStructure, "LastModifier", "DateLastModified");
		column.put("fieldsToDisplay", fieldList);
		return columns;
	}

	/**
	 * @see com.ibm.ecm.mediator.ResultSetMediator#buildTableColumns()
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected JSONObject buildTableColumns() throws Exception {

		final String METHOD_NAME = "buildTableColums";
		Logger.logEntry(this, METHOD_NAME, request);

		// Columns information
		JSONObject jsonCells = null;
		String width = null;

		JSONTableView tableView = new JSONTableView();
		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();

		// Layout: two 17px icon columns, then the first basket column at 20em, then the others
		// sized by prompt length.
		if (columns != null) {

			String name;
			String prompt;
			Boolean nosort;

			// Build the columns header line
			columnSet.addColumnProperty(new String[][] {
					{ "name", "&nbsp" }, { "width", "17px" },
					{ "field", "icon" } });

			columnSet.addColumnProperty(new String[][] { { "name", "&nbsp;" },
					{ "width", "17px" }, { "field", "mimeTypeIcon" } });

			// The first column gets a fixed width
			name = columns[0].getName();
			// An empty but non-null column array makes columns[0] throw, and the exception
			// propagates out of this method.
			prompt = columns[0].getPrompt();
			nosort = !columns[0].isSortable();
			columnSet.addColumnProperty(buildColumnProperty(prompt, "20em",
					name, nosort));

			// Now add the remaining columns
			for (int i = 1; i < columns.length; i++) {
				VWWorkBasket.Column col = columns[i];
				name = col.getName();
				prompt = col.getPrompt();
				nosort = !col.isSortable();

				// Width is 0.6em per prompt character with a 16-character minimum: a 10-character
				// prompt gives 0.6 * 16 = 9.6 -> "9.6em", a 30-character one gives "18.0em".
				double dWidth = 16;
				dWidth = Math.max(prompt.length(), dWidth);
				dWidth = .6 * dWidth;

				width = formatSize(dWidth) + "em";

				columnSet.addColumnProperty(buildColumnProperty(prompt, width,
						name, nosort));
			}

			jsonCells = tableView.toJson();
		} // columns !=null
		else {

			String cells = null;
			// Without basket columns, the same two icon columns plus a 25em Name column are parsed
			// from this literal.
			cells = "{\"cells\":[[{\"width\":\"17px\",\"field\":\"icon\",\"name\":\"&nbsp\"},";
			cells += "{\"width\":\"17px\",\"field\":\"mimeTypeIcon\",\"name\":\"&nbsp;\"},";
			cells += "{\"width\":\"25em\",\"field\":\"Name\",\"name\":\"Name\"}]]}";

			jsonCells = new JSONObject();
			jsonCells = JSONObject.parse(cells);
		}

		Logger.logExit(this, METHOD_NAME, request);
		return jsonCells;
	}

	// ////////////////////////////////////////////
	// This function is used for sorting the final
	// items table
	// ////////////////////////////////////////////
	private class AttachmentComparator implements java.util.Comparator {
		@Override
		public int compare(Object object1, Object object2) {

			// Rows are compared by their "name" value, ignoring case, which buildTableRows sets to
			// the displayed attachment name.
			JSONObject row1 = (JSONObject) object1;
			JSONObject row2 = (JSONObject) object2;

			String name1 = (String) row1.get("name");
			String name2 = (String) row2.get("name");
			return name1.compareToIgnoreCase(name2);
		}
	}

	/**
	 * @see com.ibm.ecm.mediator.ResultSetMediator#buildTableRows()
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected JSONArray buildTableRows() throws Exception {

		final String METHOD_NAME = "buildTableRows";
		Logger.logEntry(this, METHOD_NAME, request);

		JSONArray jsonRows = new JSONArray();

		try {
			Object obj = null;
			// The parameter array comes from the same cache as num_results, so the row count
			// matches the header count.
			Hashtable attachmentHash = new Hashtable();

			// Iterate over the element's attachments
			obj = getStepParameters();
			if (obj != null) {
			VWParameter[] paramArray = (VWParameter[]) obj;

			for (int i = 0; i < paramArray.length; i++) {
				obj = paramArray[i];
				VWParameter paramAttachment = (VWParameter) obj;

				JSONObject jsonRow = new JSONObject();
				String attachmentName = paramAttachment.getDescription();
				String attachmentUniqueName = paramAttachment.getAuthoredName();
				// With no description, the row shows the parameter name instead.
				if (attachmentName == null || attachmentName.length() == 0) {
					// Fall back to the parameter name when no description is set
					attachmentName = paramAttachment.getName();
					// Only the DocumentforReview parameter on a step whose tag starts with
					// ICNParallel or ICNSequential gets the localized review label.
					if (attachmentName.equals("DocumentforReview")) {
						String tag = stepElement.getTag();
						if (tag != null && (tag.startsWith("ICNParallel")
								|| tag.startsWith("ICNSequential"))) {
							// Review steps get a localized attachment name
							attachmentName = this.messageResources
									.getMessage(locale,
											"process.attachment.documentForReview");
						}
					}
				}
				jsonRow.put("Name", attachmentName);
				jsonRow.put("authoredName", attachmentUniqueName);
				// The id joins a fixed prefix, the step's work object number and the attachment's
				// authored name, e.g. work object "W1" and attachment "Doc" give
				// "Attachment,W1,Doc".
				String wobNum = "Attachment," + stepElement.getWorkObjectNumber() + "," + attachmentUniqueName;
				jsonRow.put("wobNum", wobNum);
				jsonRow.put("id", wobNum);

				// Each row carries the same localized "process.attachment" text as its mimetype.
				String attach = this.messageResources.getMessage(locale,
						"process.attachment");
				jsonRow.put("mimetype", attach);
				String queueName = stepElement.getQueueName();

				jsonRow.put("queueName", queueName);
				// "name" repeats "Name" because AttachmentComparator sorts on the lowercase key.
				jsonRow.put("name", attachmentName);
				jsonRow.put("template", "");
				if (paramAttachment.isArray()) {
					jsonRow.put("cardinality", "LIST");
				} else {
					jsonRow.put("cardinality", "SINGLE");
				}
				// Mode 1 marks the attachment read-only; mode 3 and every other mode leave it
				// editable.
				Integer mode = paramAttachment.getMode();
				if (mode.equals(1)) {
					jsonRow.put("readOnly", new java.lang.Boolean(true));
				} else if (mode.equals(3)) {
					jsonRow.put("readOnly", new java.lang.Boolean(false));
				} else {
					jsonRow.put("readOnly", new java.lang.Boolean(false));
				}
				jsonRows.add(jsonRow);

			}
			// Sort attachments by name
			Collections.sort(jsonRows, new AttachmentComparator());
			}
		} catch (Exception ex) {
			// If any row fails, the rows built before it are returned in parameter order,
			// unsorted.
			Logger.logError(P8StepAttachmentsMediator.class, METHOD_NAME,
					request, ex);
		}

		Logger.logExit(this, METHOD_NAME, request);
		return jsonRows;
	}

	// ///////////////////////////////////////////
	// Returns the items of the table sorted
	// by key.
	// ///////////////////////////////////////////

	private JSONArray sortItemsTable(Hashtable sortTable) {

		// Returns the table's values ordered by their keys, compared case-insensitively; an empty
		// table yields an empty array.
		JSONArray jsonArray = new JSONArray();

		java.util.Vector v;

		// First sort the hashtable keys
		v = new Vector(sortTable.keySet());
		Collections.sort(v, String.CASE_INSENSITIVE_ORDER);

		// Iterate through the sorted map, one item at a time
		Iterator it = v.iterator();
		JSONObject jsonItem;
		while (it.hasNext()) {
			// Get sortable key value
			String key = (String) it.next();

			jsonItem = (JSONObject) sortTable.get(key);

			jsonArray.add(jsonItem);
		}

		return jsonArray;
	}

	private static String COLUMN_NAME = "name";

	private static String COLUMN_WIDTH = "width";

	private static String COLUMN_FIELD = "field";

	private static String COLUMN_NOSORT = "nosort";

	private static String COLUMN_SORTABLE = "sortable";

	/**
	 * nosort must be non-null because it is unboxed below; "sortable" always holds its negation.
	 */
	@SuppressWarnings("unchecked")
	private Map buildColumnProperty(final String name, final String width,
			final String symbolicName, final Boolean nosort) {
		Map propertyMap = new HashMap();
		propertyMap.put(COLUMN_NAME, name);
		propertyMap.put(COLUMN_WIDTH, width);
		propertyMap.put(COLUMN_FIELD, symbolicName);
		propertyMap.put(COLUMN_NOSORT, nosort);
		propertyMap.put(COLUMN_SORTABLE, new Boolean(!nosort.booleanValue()));
		return propertyMap;
	}

	/**
	 * Truncates toward zero to two decimals rather than rounding: 9.876 -> 987 -> "9.87", and 9.6
	 * -> "9.6".
	 */
	private static String formatSize(final double val) {
		int ix = (int) (val * 100);
		double rounded = ix / 100.0;
		return Double.toString(rounded);
	}

}
