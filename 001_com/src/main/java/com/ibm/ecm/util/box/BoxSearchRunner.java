/*
 * Builds a Box search request URL from a search template, or accepts a ready-made URL, then
 * fetches one page of results and turns each folder, file or web link entry into a Box SDK info
 * object. buildSearchURL adds query parameters for text, the first metadata template filter,
 * object type, ancestor folders, created and updated date ranges, owners, file extensions from
 * configured file type macros and a size range, and ends with the fields list. runSearch adds
 * limit and offset to that URL, records total_count, and stores continuation data when results
 * remain past the page it fetched. getTotalCount and getContinuationData are filled in by
 * runSearch, so they are meaningful only after it has run.
 */
package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxDateFormat;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Runs a Box search from either a search JSON template or a URL
 */
public class BoxSearchRunner {
	
	private HttpServletRequest request;
	private BoxAPIConnection connection;
	private URL searchURL;
	private long totalCount = 0;
	/**
	 * Stays null until a runSearch call finds that total_count is greater than offset plus limit.
	 */
	private BoxContinuationData continuationData;
	
	/**
	 * @param searchTemplate the search JSON template
	 */
	public BoxSearchRunner (HttpServletRequest request, BoxAPIConnection connection, BoxSearchTemplate searchTemplate)
												throws Exception {
		this.request = request;
		this.connection = connection;
		// A null template gives a null URL, which makes runSearch return null instead of querying.
		searchURL = buildSearchURL(searchTemplate);
	}
	
	/**
	 * @param searchURL to the search
	 */
	public BoxSearchRunner (HttpServletRequest request, BoxAPIConnection connection, URL searchURL) {
		this.request = request;
		this.connection = connection;
		// The URL must already contain a query string, because runSearch adds its parameters
		// starting with "&".
		this.searchURL = searchURL;
	}
	
	/**
	 * Run the search
	 * @param limit the maximum number of results to return
	 * @param offset the offset in the list of results.
	 * @return a List of BoxItem.Info objects that matched the search criteria
	 * @throws Exception 
	 */
	public List<BoxItem.Info> runSearch(int limit, int offset) throws Exception {
		final String methodName = "runSearch";
		Logger.logEntry(this, methodName, request, "limit: " + limit + ", offset: " + offset);
		if (searchURL == null) {
			Logger.logExit(this, methodName, request, "No search to run");
			return null;
		}
		
		// For example, limit 50 and offset 0 add "&limit=50&offset=0" to the stored URL; the
		// stored URL itself is never changed, so later pages reuse the same base.
		URL url = new URL(searchURL + "&limit=" + limit + "&offset=" + offset);
		Logger.logDebug(this, methodName, request, "url: " + url);
		BoxAPIRequest boxRequest = new BoxAPIRequest(connection, url, "GET");
		JSONObject jsonObject = BoxUtil.getJsonBodyThenDisconnect(boxRequest, request);
		List<BoxItem.Info> results = new LinkedList<BoxItem.Info>();
		
		if (Logger.isDebugLogged()) {
			Logger.logDebug(this, methodName, request, "jsonObject: " + jsonObject);
		}
		
		// Entries whose type is not a BoxClass constant are skipped, so the list can hold fewer
		// items than limit.
		JSONArray jsonEntries = (JSONArray)jsonObject.get("entries");
		for (int i=0; i<jsonEntries.size(); i++) {
			JSONObject jsonEntry = (JSONObject)jsonEntries.get(i);
			String type = (String)jsonEntry.get("type");
			BoxClass boxClass;
			try {
				// valueOf throws for a null or unrecognised type name, which the catch turns into
				// a skip.
				boxClass = BoxClass.valueOf(type);
			} catch (Exception ex) {
				// unknown type so continue
				Logger.logDebug(this, methodName, request, "Unknown type: " + type);
				continue;
			}
			String id = (String)jsonEntry.get("id");
			if (boxClass == BoxClass.folder) {
				BoxFolder folder = new BoxFolder(connection, id);
				// The raw entry JSON is parsed by the SDK Info inner class, bound to a new item
				// object that shares this connection.
				results.add(folder.new Info(jsonEntry.toString()));
			} else if (boxClass == BoxClass.file) {
				BoxFile file = new BoxFile(connection, id);
				results.add(file.new Info(jsonEntry.toString()));
			} else if (boxClass == BoxClass.web_link) {
				BoxWebLink webLink = new BoxWebLink(connection, id);
				results.add(webLink.new Info(jsonEntry.toString()));
			}
		}

		// The cast unboxes the parsed value as a Long; another numeric type from the parser would
		// throw ClassCastException.
		totalCount = (long)jsonObject.get("total_count");
		Logger.logDebug(this, methodName, request, "totalCount: " + totalCount);
		
		// Worked example: total 120, limit 50, offset 50 gives a next offset of 100, and 120 > 100
		// stores continuation data with offset 100 and the base URL. With offset 100 the next
		// offset is 150, which is not below 120, so nothing is stored.
		offset += limit;
		if (totalCount > offset) {
			continuationData = new BoxContinuationData(offset, searchURL.toString());
			Logger.logDebug(this, methodName, request, "continuationData: " + continuationData);
		}
		Logger.logExit(this, methodName, request);
		return results;
	}
	
	/**
	 * @return the total number of objects that could be returned by the search.
	 */
	public long getTotalCount() {
		return totalCount;
	}

	/**
	 * @return continuation data if there are more results
	 */
	public BoxContinuationData getContinuationData() {
		return continuationData;
	}

	/**
	 * Takes the Box search template object and creates the URL
	 */
	URL buildSearchURL(BoxSearchTemplate searchTemplate) throws Exception {
		
		if (searchTemplate == null) {
			return null;
		}
		
		// "search?" is appended straight onto the connection's base URL, and every later parameter
		// starts with "&".
		StringBuilder strBuilder = new StringBuilder(connection.getBaseURL());
		strBuilder.append("search?");
		
		List<SearchTemplate.TextSearchCriterion> textSearchCriteria = searchTemplate.getTextSearchCriteria();
		if (textSearchCriteria != null && !textSearchCriteria.isEmpty()) {
			// Only the first text criterion is used; the query is URL-encoded, while content types
			// are joined with commas as given.
			String query = textSearchCriteria.get(0).getText();
			strBuilder.append("query=").append(EncodingUtil.encodeURL(query));
			String[] contentTypes = textSearchCriteria.get(0).getContentTypes();
			if (contentTypes != null && contentTypes.length > 0) {
				strBuilder.append("&content_types=").append(StringUtils.join(contentTypes, ','));
			}
		}
		
		List<BoxSearchTemplate.MetadataTemplateCriteria> metadataTemplateCriteria = searchTemplate.getMetadataTemplateCriteria();
		if (metadataTemplateCriteria != null && !metadataTemplateCriteria.isEmpty() && 
			metadataTemplateCriteria.get(0).getName() != null) {
			
			BoxSearchTemplate.MetadataTemplateCriteria metadataTemplateCriterion = metadataTemplateCriteria.get(0); 
			
			// The template name carries "templateKey,scope"; a name without a comma throws
			// ArrayIndexOutOfBoundsException on the scope lookup.
			String[] templateKeyAndScope = metadataTemplateCriterion.getName().split(",");
			
			JSONArray jsonMdFilters = new JSONArray();
			JSONObject jsonMdFilter = createJSONObject();
			jsonMdFilter.put("templateKey", templateKeyAndScope[0]);
			jsonMdFilter.put("scope", templateKeyAndScope[1]);
			
			List<SearchCriterion> criteria = metadataTemplateCriterion.getSearchCriteria(); 
			JSONObject jsonFilters = createJSONObject();			
			if (criteria != null) {
				for (SearchCriterion criterion : criteria) {
					String operator = criterion.getOperator();
					String[] values = criterion.getValues();
					
					// Criteria with no operator or an empty first value add no filter.
					if (operator == null || values == null || values.length == 0 || 
						values[0] == null || values[0].isEmpty()) {
						continue;
					}
					
					// Date criteria become a gt/lt object of formatted dates, double criteria a
					// numeric gt/lt object, and any other type matches its first value as a
					// string.
					if (criterion.getDataType().equals("xs:date")) {
						jsonFilters.put(criterion.getName(), getJSONDateRange(request, operator, values));
						continue;
					} 
					if (criterion.getDataType().equals("xs:double")) {
						jsonFilters.put(criterion.getName(), getJSONNumberRange(operator, values));
						continue;
					}
					
					jsonFilters.put(criterion.getName(), values[0]);
				}
			}
			
			// The filters object is sent even when empty, so the template key and scope alone
			// still restrict the search.
			jsonMdFilter.put("filters", jsonFilters); // Add empty json if no metadata specified
			jsonMdFilters.add(jsonMdFilter);
			
			// The "&" goes in only when a query was written, so mdfilters follows "?" directly
			// when there is no text criterion.
			if (textSearchCriteria != null && !textSearchCriteria.isEmpty()) {
				strBuilder.append("&");
			}
			strBuilder.append("mdfilters=").append(EncodingUtil.encodeURL(jsonMdFilters.toString()));
		}
		
		// A null or other object type adds no type filter and requests the open-folder field list.
		String type = null, fields[] = null;
		SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
		
		if (objectType == SearchTemplateBase.ObjectType.folder) {
			type = BoxClass.folder.name();
			fields = BoxPropertyConstants.BOX_FOLDER_INFO_PROPERTIES;
		} else if (objectType == SearchTemplateBase.ObjectType.document) {
			type = BoxClass.file.name();
			fields = BoxPropertyConstants.BOX_FILE_INFO_PROPERTIES;
		} else if (objectType == SearchTemplateBase.ObjectType.web_link) {
			type = BoxClass.web_link.name();
			fields = BoxPropertyConstants.BOX_WEB_LINK_INFO_PROPERTIES;
		} else {
			fields = BoxPropertyConstants.BOX_OPEN_FOLDER_PROPERTIES;
		}
		
		if (type != null) {
			strBuilder.append("&type=").append(type);
		}
		
		List<SearchTemplate.SearchFolder>searchFolders = searchTemplate.getFolders();
		if (searchFolders != null && !searchFolders.isEmpty()) {
			strBuilder.append("&ancestor_folder_ids=");
			for (SearchTemplate.SearchFolder searchFolder : searchFolders) {
				// Each folder id is converted through BoxDocId before joining, and the trailing
				// comma is trimmed after the loop.
				BoxDocId id = new BoxDocId(searchFolder.getId());
				strBuilder.append(id.getBoxId()).append(',');
			}
			// remove the last comma
			strBuilder.deleteCharAt(strBuilder.length() - 1);
		}
		
		List<SearchCriteria> searchCriteria = searchTemplate.getSearchCriteria();
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			// Add owner and date criteria
			for (SearchCriteria criterion : searchCriteria) {
				// Only SearchCriterion instances carry an operator and values; other criteria, and
				// names other than created_at, modified_at and owned_by, are ignored.
				if (!(criterion instanceof SearchCriterion)) {
					continue;
				}

				String operator = ((SearchCriterion) criterion).getOperator();
				String[] values = ((SearchCriterion) criterion).getValues();
				
				if (operator == null || values == null || values.length == 0 || 
					values[0] == null || values[0].isEmpty()) {
					continue;
				}
				
				if (criterion.getName().equals(BoxPropertyConstants.BoxProperty.created_at.name())) {
					// The range is "begin,end", "begin," or ",end", as produced by getDateRange.
					strBuilder.append("&created_at_range=").append(getDateRange(request, operator, values));
					continue;
				}
				if (criterion.getName().equals(BoxPropertyConstants.BoxProperty.modified_at.name())) {
					strBuilder.append("&updated_at_range=").append(getDateRange(request, operator, values));
					continue;
				}
				if (criterion.getName().equals(BoxPropertyConstants.BoxProperty.owned_by.name())) {
					strBuilder.append("&owner_user_ids=").append(StringUtils.join(values, ','));
					continue;
				}
			}
		}
		
		SearchTemplate.Macros macros = searchTemplate.getMacros();
		if (macros != null) {
			String[] fileTypes = macros.getFileTypes();
			if (fileTypes != null && fileTypes.length > 0) {
				// Each requested file type is looked up in the configured macros, its MIME types
				// are mapped to extensions, and the LinkedHashSet drops duplicates while keeping
				// first-seen order.
				Map<String, FileTypeConfig> fileTypeConfigMap = getFileTypeConfigMap();
				if (!fileTypeConfigMap.isEmpty()) {
					Set<String> fileExtensions = new LinkedHashSet<String>();
					for (String fileType : fileTypes) {
						if (fileType != null && !fileType.isEmpty()) {
							FileTypeConfig fileTypeConfig = fileTypeConfigMap.get(fileType);
							if (fileTypeConfig != null) {
								String[] mimeTypes = fileTypeConfig.getContentTypes();
								if (mimeTypes != null && mimeTypes.length > 0) {
									for (String mimeType : mimeTypes) {
										String[] extensions = getExtensionsFromMimeType(mimeType);
										if (extensions != null && extensions.length > 0) {
											fileExtensions.addAll(Arrays.asList(extensions));
										}
									}
								}
							}
						}
					}
					if (!fileExtensions.isEmpty()) {
						strBuilder.append("&file_extensions=").append(StringUtils.join(fileExtensions.toArray(new String[fileExtensions.size()]), ','));
					}
				}
			}
			String[] contentSizes = macros.getContentSizes();
			if (contentSizes != null && contentSizes.length > 0 
					&& contentSizes[0] != null && !contentSizes[0].isEmpty()) {
				// Only the first content size is used, appended unencoded exactly as stored.
				strBuilder.append("&size_range=").append(contentSizes[0]);
			}
		}
		
		// Always appended last, so every built URL has a query string that runSearch can extend
		// with "&".
		strBuilder.append("&fields=").append(StringUtils.join(fields, ','));
		return new URL(strBuilder.toString());
	}
	
	/**
	 * Returns a JSON object with "gt" and/or "lt" Box-formatted dates, or an empty object when the
	 * operator or first date is missing. EQUAL and BETWEEN set both bounds, LESS uses the begin
	 * date as "lt", LESSOREQUAL the end date as "lt", GREATER the end date as "gt", GREATEROREQUAL
	 * the begin date as "gt"; any other operator leaves the object empty.
	 */
	private JSONObject getJSONDateRange(HttpServletRequest request,
			String operator, String[] dates) throws ParseException {
		JSONObject jsonObj = createJSONObject();
		
		if (operator == null || dates == null || dates.length == 0 || 
			dates[0] == null || dates[0].isEmpty()) {
			return jsonObj;
		}

		Calendar cal = WCDateFormat.parseW3CDate(dates[0], null, request);
		String beginDate, endDate;

		// BETWEEN with no usable second date falls through to the single-date window and so acts
		// like EQUAL.
		if (operator.equals("BETWEEN") && dates.length > 1 && 
			dates[1] != null && !dates[1].isEmpty()) {
			// Create dates range
			beginDate = BoxDateFormat.format(cal.getTime());
			cal = WCDateFormat.parseW3CDate(dates[1], null, request);
			// The end bound is 24 hours after the second date, so the last day of the range is
			// included whole.
			endDate = getDateRangeStrings(request, cal)[1];
		} else {
			// Create a 24 hour range starting at the given date
			String[] temp = getDateRangeStrings(request, cal);
			beginDate = temp[0];
			endDate = temp[1];
		}

		if (operator.equals("EQUAL") || operator.equals("BETWEEN")) {
			jsonObj.put("gt", beginDate);
			jsonObj.put("lt", endDate);
		} else if (operator.equals("LESS")) {
			jsonObj.put("lt", beginDate);
		} else if (operator.equals("LESSOREQUAL")) {
			jsonObj.put("lt", endDate);
		} else if (operator.equals("GREATER")) {
			jsonObj.put("gt", endDate);
		} else if (operator.equals("GREATEROREQUAL")) {
			jsonObj.put("gt", beginDate);
		}
		return jsonObj;
	}
	
	/**
	 * Turns the gt/lt object into Box's "from,to" text form; with neither bound the result is an
	 * empty string.
	 */
	private String getDateRange(HttpServletRequest request,
			String operator, String[] dates) throws ParseException {
		JSONObject jsonObj = getJSONDateRange(request, operator, dates);
		String gt = (String) jsonObj.get("gt");
		String lt = (String) jsonObj.get("lt");
		String range = "";
		
		if (gt != null) {
			range = gt + ",";
		}
		if (lt != null) {
			// With only "lt" the result is ",lt"; with both it is "gt,lt"; with only "gt" the
			// earlier step has already left "gt,".
			range += gt != null ? lt : ("," + lt);
		}
		
		return range;
	}
	
	/**
	 * Returns the given instant and the instant 24 hours later, corrected by one hour across a
	 * daylight saving change so the end falls at the same wall-clock time. Adding 24 hours to a
	 * midnight start when daylight saving begins lands at 01:00, and the -1 hour brings it back to
	 * midnight; when it ends the sum lands at 23:00 and +1 hour gives midnight. The passed
	 * calendar is advanced in place.
	 */
	private static String[] getDateRangeStrings (HttpServletRequest request, Calendar cal) throws ParseException {
		String beginDate, endDate;
		
		beginDate = BoxDateFormat.format(cal.getTime());
		boolean wasDst = (cal.get(Calendar.DST_OFFSET) != 0);

		int hour = 24;
		cal.add(Calendar.HOUR, hour);

        boolean isDst = (cal.get(Calendar.DST_OFFSET) != 0);
        // daylight savings time has ended
        if (wasDst && !isDst) {
        	cal.add(Calendar.HOUR, 1);
        }
        // daylight savings time has kicked in
		if (!wasDst && isDst) {
			cal.add(Calendar.HOUR, -1);
		}
		endDate = BoxDateFormat.format(cal.getTime());
		return new String[] {beginDate, endDate};
	}

	/**
	 * Builds a "gt"/"lt" object of Double values; EQUAL sets both bounds to the same number, and
	 * LESS, GREATER, unknown operators or BETWEEN without a second value leave it empty.
	 * Non-numeric text throws NumberFormatException.
	 */
	private JSONObject getJSONNumberRange(String operator, String[] numbers) throws NumberFormatException {
		JSONObject jsonObj = createJSONObject();
		
		if (operator == null || numbers == null || numbers.length == 0 || 
			numbers[0] == null || numbers[0].isEmpty()) {
			return jsonObj;
		}

		Double num = Double.parseDouble(numbers[0]);

		if (operator.equals("EQUAL")) {
			jsonObj.put("gt", num);
			jsonObj.put("lt", num);
		} else if (operator.equals("LESSOREQUAL")) {
			jsonObj.put("lt", num);
		} else if (operator.equals("GREATEROREQUAL")) {
			jsonObj.put("gt", num);
		} else if (operator.equals("BETWEEN") && numbers.length > 1 && 
				   numbers[1] != null && !numbers[1].isEmpty()) {
			jsonObj.put("gt", num);
			jsonObj.put("lt", Double.parseDouble(numbers[1]));
		}
		return jsonObj;
	}
	
	Map<String, FileTypeConfig> getFileTypeConfigMap() throws Exception {
		// The "application" request parameter chooses whose settings are read, falling back to
		// "navigator" when absent or empty.
		String appName = request.getParameter("application");
		if (appName == null || appName.isEmpty()) {
			appName = "navigator";
		}
		
		return GlobalConfigHelper.getConfigInterface(request).
								getSettingsConfig(appName).
								getMacrosMap(appName, FileTypeConfig.class);
	}
	
	String[] getExtensionsFromMimeType(String mimeType) {
		return MimeTypeUtil.getExtensionsFromMimeType(mimeType);
	}
	
	JSONObject createJSONObject() {	
		return new JSONObject();
	}
}
