package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

/**
 * ExportSearchResultsMediator Mediator JSON object model
 *
 */
public class ExportSearchResultsMediator extends BaseMediator {

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param resources		The message resources
	 * @param locale		The locale
	 */
	public ExportSearchResultsMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param baseMediator	The base mediator
	 */
	protected ExportSearchResultsMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}
	
	/**
	 * String representation of csv format of the export search results data
	 * 
	 * @param exportColumns The export columns to use
	 * @param exportRows The export rows to use
	 * @return CSV string representation of the export search results data
	 */
	public String toCSVString(String exportColumns, String exportRows) 
	{
		// Builds one quoted CSV line of labels, then one line per row, with cells in the column
		// order of exportColumns. Each row value is looked up by the column's "id". HTML entities
		// are unescaped before quotes are doubled, so a label 12&quot; Pipe becomes "12"" Pipe".
		final String methodName = "toCSVString";
		Logger.logEntry(this, methodName, request);
		
		StringBuffer csvString = new StringBuffer();

		String newLine = System.getProperty("line.separator");
		// Falls back to a bare "\n" when the property has no value.
		if (newLine == null) {
			newLine = "\n";
		}

		try {
			// Convert JSON strings to JSONArray objects
			JSONArray columnJsonArray = (JSONArray) JSONArray.parse(exportColumns);
			// Write column headers to buffer
			Iterator columnIterator = columnJsonArray.iterator();
			while(columnIterator.hasNext()) {
				JSONObject object = (JSONObject) columnIterator.next();
				String columnDisplayName = (String) object.get("label");
				columnDisplayName = StringEscapeUtils.unescapeHtml(columnDisplayName);
				columnDisplayName = columnDisplayName.replaceAll("\"", "\"\"");
				csvString.append("\"").append(columnDisplayName).append("\",");
			}
			// Remove trailing comma of last column name
			csvString.setLength(csvString.length()-1);
			csvString.append(newLine);

			JSONArray rowJsonArray = (JSONArray) JSONArray.parse(exportRows);
			// Write row data to buffer
			Iterator rowIterator = rowJsonArray.iterator();
			while(rowIterator.hasNext()) {
				JSONObject rowJsonObject = (JSONObject) rowIterator.next();  // Current row
				// Build row data
				columnIterator = columnJsonArray.iterator();
				while(columnIterator.hasNext()) {
					JSONObject object = (JSONObject) columnIterator.next();  // Current column
					String columnId = (String) object.get("id");
					// Retrieve value from row using column Id
					Object value = rowJsonObject.get(columnId);
					String valueString = null;
					// A row without a value for the column gets an empty cell.
					// If object is not String, get string representation of object.
					if(value == null) {
						valueString = "";
					} else if(!(value instanceof String)) {
						try {
							valueString = value.toString();
						} catch(Exception e) {
							Logger.logError(this, methodName, request, e);
							// A failed conversion is logged and recorded on the mediator, and the
							// row goes on with the next column.
							addError("error.exception.general", e.getMessage());
						}
					} else {
						valueString = (String) rowJsonObject.get(columnId);
					}
					if(valueString != null) {
						// Unescape HTML and replace double quotes (") with two double quotes
						valueString = StringEscapeUtils.unescapeHtml(valueString);
						valueString = valueString.replaceAll("\"", "\"\"");
					}
					// Build string with double quotes around and comma        
					csvString.append("\"").append(valueString).append("\",");
				}
				// Remove trailing comma of last value
				csvString.setLength(csvString.length()-1);
				csvString.append(newLine);
			}
		} catch (IOException e) {
			// A parse failure is logged and recorded on the mediator. Whatever text was built before
			// it, possibly just the header line, is still returned.
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", e.getMessage());
		}
		
		return csvString.toString();
	}
}
