/*
 * Turns a list of CMIS objects into the JSON model of a result grid, on top of ResultSetMediator:
 * rows come from a reused CMISHitMediator, columns from the type definitions' property
 * definitions, and magazine view fields from a configured or default list. Callers supply the
 * hits, connection, type definitions and display options through setters, and the overridden build
 * methods read that shared state. The column list is chosen in this order: query display settings,
 * then the browsing columns, then the repository's default search columns, while a version listing
 * replaces all of them with a fixed set. buildTableColumns stores the sort column position and
 * date formats, which toJSONObject then reports.
 */
package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

public class CMISSearchResultsMediator extends ResultSetMediator {

	private static final long serialVersionUID = 1L;

	// /////////////////////////////
	//
	//   member variables...
	//
	// /////////////////////////////

	private List<String> DisplayedColumnsForBrowsing	= null;
	/**
	 * @return the displayedColumnsForBrowsing
	 */
	public List<String> getDisplayedColumnsForBrowsing() {
		return DisplayedColumnsForBrowsing;
	}
	/**
	 * @param displayedColumnsForBrowsing the displayedColumnsForBrowsing to set
	 */
	public void setDisplayedColumnsForBrowsing(List<String> displayedColumnsForBrowsing) {
		// The list is kept by reference, so a later call of the array overload clears and refills
		// this same list object in place.
		DisplayedColumnsForBrowsing = displayedColumnsForBrowsing;
	}
	/*
	 * replaces the browsing columns with the given array
	 */
	public void setDisplayedColumnsForBrowsing(String[] displayedColumnsForBrowsing) {
		// The existing list is reused rather than replaced, and a null array makes the for-each
		// loop throw NullPointerException.
		if ( this.DisplayedColumnsForBrowsing == null ) this.DisplayedColumnsForBrowsing = new ArrayList<String>();
		DisplayedColumnsForBrowsing.clear();
		for ( String elem: displayedColumnsForBrowsing ) DisplayedColumnsForBrowsing.add(elem);
	}

	@Override
	public void addError(String messageKey, Object... inserts) {
		// decode HTML-encoded inserts before passing them on
		for (int i = 0; i < inserts.length; i++) {
		    // Null inserts are left as they are, and the decoded strings are written back into the
		    // varargs array itself.
		    if (inserts[i] != null) {
		        inserts[i] = EncodingUtil.decodeHTML(inserts[i].toString());
		    }
		}
		super.addError(messageKey, inserts);
	}

	/**
	 * Null means no magazine fields were chosen, so buildMagazineViewColumns first tries the
	 * repository defaults.
	 */
	private List<String> magazineDisplayColumns = null;

	/**
	 * A null array leaves an empty list, and buildMagazineViewColumns treats an empty list like no
	 * list and builds the default fields.
	 */
	public void setMagazineDisplayColumns(String[] displayedColumnsForBrowsing) {
		if ( this.magazineDisplayColumns == null ) this.magazineDisplayColumns = new ArrayList<String>();
		magazineDisplayColumns.clear();
		if(displayedColumnsForBrowsing != null){
			for ( String elem: displayedColumnsForBrowsing ) magazineDisplayColumns.add(elem);
		}
	}

	/**
	 * Matched by index with VersionDisplayColumnWidths, so both lists must keep the same length
	 * and order, six entries each.
	 */
	private static List<String> VersionDisplayColumns				=
			Collections.unmodifiableList(Arrays.asList( new String[] 
					{
					"cmis:name",
					"cmis:versionLabel",
					"cmis:createdBy" ,
					"cmis:lastModifiedBy" ,
					"cmis:lastModificationDate",
					"cmis:contentStreamLength"
		} ));
	private static List<String> VersionDisplayColumnWidths			=
			Collections.unmodifiableList(Arrays.asList( new String[] 
					{
					"18%" ,
					"10%" ,
					"13%" ,
					"13%" ,
					"13%",
					"13%"
		} ));
	/**
	 * This list and the next two are read together by index when building the folders-filed-in
	 * columns, so all three need five entries in the same order.
	 */
	private static List<String> FoldersFiledInDisplayColumns		=
			Collections.unmodifiableList(Arrays.asList( new String[] 
					{
					"cmis:name",
					"cmis:path",
					"containmentName",
					"cmis:createdBy" ,
					"cmis:creationDate",
		} ));
	private static List<String> FoldersFiledInDisplayColumnWidths	=
			Collections.unmodifiableList(Arrays.asList( new String[] 
					{
					"15%" ,
					"25%" ,
					"20%" ,
					"20%" ,
					"20%",
		} ));
	private static List<String> FoldersFiledInDisplayColumnNames	=
			Collections.unmodifiableList(Arrays.asList( new String[] 
					{
			"name",
			"systemp8.PathName.label",
			"search.results.header.containmentName",
			"search.results.header.createdByUser" ,
			"search.results.header.createdTimestamp",
		} ));

	/**
	 * When set, its column list overrides the browsing columns both in isColumnDisplayed and as
	 * the column order in buildTableColumns.
	 */
	private SearchTemplateBase.ResultsDisplay queryResultsDisplaySettings;
	/**
	 * @return the queryResultsDisplaySettings
	 */
	public SearchTemplateBase.ResultsDisplay getQueryResultsDisplaySettings() {
		return queryResultsDisplaySettings;
	}
	/**
	 * @param queryResultsDisplaySettings the queryResultsDisplaySettings to set
	 */
	public void setQueryResultsDisplaySettings(
			SearchTemplateBase.ResultsDisplay queryResultsDisplaySettings) {
		this.queryResultsDisplaySettings = queryResultsDisplaySettings;
	}
	/**
	 * Null means no results were set, which getSearchResultsSize reports as -1 and toJSONObject
	 * marks by leaving out the result keys.
	 */
	protected List<? extends CmisObject> hits;
	protected CMISConnection connection;
	private Collection<TypeDefinition> typeDefinitions;
	private String folderDescription;

	/**
	 * buildTableColumns fills in the date and time formats, and toJSONObject sends this object
	 * under "sortformats".
	 */
	private JSONObject sortJsonObject = new JSONObject();
	private String serverName;

	private String searchMessage;

	private boolean showDocLocation;
	/*
	 * sortIndex is a column index and must be in
	 * sync with column data as constructed in
	 * the buildTableColums() method
	 */
	private int sortIndex = -1;
	/**
	 * Keyed by column id, holding the largest size passed to putColumnSize; buildTableColumns uses
	 * it as the content size when computing a width.
	 */
	private Hashtable<String, Integer> columnSizes = new Hashtable<String, Integer>();
	/**
	 * Copied entry by entry into the "dates" object of toJSONObject.
	 */
	private HashMap<?,?> uniqueDates = new HashMap<Object, Object>();
	public int sortDirection = 1;
	private boolean showNotesIcon = true;
	private String parentDocID;
	private boolean annotationsByDefault;
	/**
	 * Handed to every hit mediator; getUpdatedDocIds creates an empty map on demand.
	 */
	private HashMap<?,?> updatedDocIds;
	private boolean maxResultsReached;
	/**
	 * buildTableColumns passes the negation of this flag as the last argument of each property
	 * column.
	 */
	private boolean addColumnSorting = true;
	private String nameColumnWidth = "25em";
	private String classColumnWidth = "25em";
	private String versionsNameColumnWidth = "20%";

	private boolean listDocumentVersions;
	private boolean listFoldersFiledIn;

	/**
	 * Both maps are keyed by object id; containmentNames values are cast to String when added to
	 * rows.
	 */
	protected Map<?,?> containmentNames = null;
	protected Map<?,?> fullpathNames = null;

	// /////////////////////////////
	//
	//   constructors...
	//
	// /////////////////////////////

	public CMISSearchResultsMediator( HttpServletRequest request,
			MessageResources messageResources,
			Locale locale)
	{
		super(request, messageResources, locale);
	}

	// /////////////////////////////
	//
	//   getters/setters...
	//
	// /////////////////////////////

	public void setSearchResults( List<? extends CmisObject> searchResults ) {
		hits = searchResults;
	}

	/**
	 * An empty result list returns 0, which is kept apart from -1 for no results set.
	 */
	public int getSearchResultsSize() {
		if ( hits != null ) {
			return hits.size();
		} else {
			return -1;
		}
	}

	public String getParentDocID() {
		return parentDocID;
	}

	public void setParentDocID(String parentDocID) {
		this.parentDocID = parentDocID;
	}

	// document IDs mapped to their containment names
	public void setContainmentNames(Map<?,?> containmentNames) {
		this.containmentNames = containmentNames;
	}

	// document IDs mapped to their full path names
	public void setFullPathNames(Map<?,?> fullpathNames) {
		this.fullpathNames = fullpathNames;
	}

	public String getSearchMessage() {
		return searchMessage;
	}

	public void setSearchMessage(String sm) {
		searchMessage = sm;
	}

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setAddColumnSorting(boolean addColumnSorting) {
		this.addColumnSorting = addColumnSorting;
	}

	public void setNameColumnWidth(String width) {
		nameColumnWidth = width;
	}

	public void setClassColumnWidth(String width) {
		classColumnWidth = width;
	}

	public boolean hasAnnotationsByDefault() {
		return annotationsByDefault;
	}

	public void setAnnotationsByDefault(boolean annotationsByDefault) {
		this.annotationsByDefault = annotationsByDefault;
	}

	public void setShowDocLocation( boolean showDocLocation ) {
		this.showDocLocation = showDocLocation;
	}

	public boolean getShowDocLocation() {
		return showDocLocation;
	}

	public boolean getShowNotesIcon() {
		return showNotesIcon;
	}

	public void setShowNotesIcon( boolean showNotesIcon ) {
		this.showNotesIcon = showNotesIcon;
	}

	public void setClassDescriptions( Collection<TypeDefinition> classDescriptions ) {
		this.typeDefinitions = classDescriptions;
	}
	
	/**
	 * Returns the first element the collection's iterator yields, or null when there are none.
	 */
	public TypeDefinition getTypeDefinition()
	{
		if (typeDefinitions == null || typeDefinitions.size() == 0) {
			return null;
		}
		else {
			return typeDefinitions.iterator().next();
		}
	}

	/**
	 * Null is ignored; otherwise the definition is appended to whatever collection is held, so a
	 * collection from setClassDescriptions must accept add.
	 */
	public void addTypeDefinition(TypeDefinition typeDefinition)
	{
		if ( typeDefinition != null ) {
			if ( typeDefinitions == null ) {
				typeDefinitions = new Vector<TypeDefinition>();
			}
			typeDefinitions.add(typeDefinition);
		}
	}

	/**
	 * Each type definition adds one object with its id, display name and description under the
	 * category key through JSONUtils.accumulate; nothing is added when the definitions or the JSON
	 * object are null.
	 */
	protected void toJSONFromVectorForClassDescriptions(JSONObject json, String category) throws IOException
	{
		String methodName = "toJSONFromVectorForClassDescriptions";
		Logger.logEntry(this, methodName, request);
		if ( (typeDefinitions != null) && (json != null) ) {
			Logger.logDebug(this, methodName, request, "classDescriptions().size(): "+typeDefinitions.size());
			
			for (TypeDefinition typeDef: typeDefinitions) {
				JSONObject jsonCD = new JSONObject();
				jsonCD.put("template_name", typeDef.getId());
				jsonCD.put("template_label",typeDef.getDisplayName());
				jsonCD.put("template_desc",typeDef.getDescription());
				JSONUtils.accumulate(json, category, jsonCD);
			}
		}
		Logger.logExit(this, methodName, request);
	}

	@Override
	public JSONObject toJSONObject() {

		String methodName = "toJSONString";

		// get the base object
		JSONObject json = super.toJSONObject();

		// Any failure below is logged and added as a general error, and the object is still
		// returned with the keys put before the failure.
		try {
			json.put("printersConfigured", "false");
			if (getTypeDefinition() != null) {
				json.put("template_name", getTypeDefinition().getId());
			}
			json.put("repositoryId", getServerName());
			json.put("template_label",getFolderDescription());
			json.put("sortformats", sortJsonObject);

			toJSONFromVectorForClassDescriptions(json, "templates");

			if (getParentDocID() != null) {
				json.put("docid", getParentDocID());
			}

			// The result keys are written only after results were set, so an empty list still
			// reports num_results 0.
			if ( hits != null ) {
				int iNumResults = getSearchResultsSize();
				json.put("num_results", iNumResults);
				json.put("showLocation","false");
				json.put("showNotesIcon","false");
				json.put("pageSize", pageSize);
				// With no results sortIndex is sent as -1, even if buildTableColumns stored a
				// column position such as 3.
				if(iNumResults > 0){
					json.put("sortIndex", getSortIndex());
				}else{
					json.put("sortIndex", -1);
				}
				json.put("sortDirection", getSortDirection());
				JSONObject jsonDates = new JSONObject();
				jsonDates.putAll(uniqueDates);
				json.put("dates", jsonDates);
			}

			// When the limit was not reached the key is left out rather than set to "false".
			if ( maxResultsReached ) {
				json.put("maxResultsReached", "true");
			}
		}
		catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", EncodingUtil.decodeHTML(e.getLocalizedMessage()));
		}

		// return the JSON object to be converted into a JSON string
		return json;
	}

	/**
	 * Keeps the largest size per column: with 12 stored, size 8 leaves 12 and size 20 replaces it.
	 */
	private void putColumnSize(String index, int size) {
		Integer tempValue = columnSizes.get(index);
		if (tempValue != null) {
			int value =  tempValue.intValue();
			if (value < size) {
				columnSizes.put(index, size);
			} // else not needed
		}
		else {
			columnSizes.put(index, size);
		}
	}

	/**
	 * Builds the normal object, writes the template and repository keys again, then adds both ids;
	 * "docid" replaces any parent document id put by toJSONObject().
	 */
	public JSONObject toJSONObject(String origDocid, String newDocid) throws IOException {

		String methodName = "toJSONObject";

		// get the base object
		JSONObject json = toJSONObject();
		if (getTypeDefinition() != null) {
			json.put("template_name", getTypeDefinition().getId());
		}
		json.put("repositoryId", getServerName());
		json.put("template_label",getFolderDescription());

		Logger.logDebug(this, "toJSONObject", request, "search results size: " +
				String.valueOf(hits != null ? getSearchResultsSize() : 0));

		json.put("origdocid", origDocid);
		json.put("docid", newDocid);

		return json;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// Reading from JSON is not supported, so every call throws.
		throw new RuntimeException ("This method is not implemented.");
	}

	/**
	 * The displayColumns check is only the final answer when neither query settings nor browsing
	 * columns are set; otherwise it is replaced, so an id in displayColumns but missing from the
	 * browsing list gives false.
	 */
	private boolean isColumnDisplayed(String symbolicName) {
		boolean flag = false;
		if ( displayColumns != null && displayColumns.length > 0) {
			Set<String> set = new HashSet<String>(Arrays.asList(displayColumns));
			if (set.contains(symbolicName)) flag = true;
		}
		if(queryResultsDisplaySettings != null){
			Set<String> tempColumns = new HashSet<String>(Arrays.asList(queryResultsDisplaySettings.getColumns()));
			flag = tempColumns.contains(symbolicName);
		}else if(DisplayedColumnsForBrowsing != null){
			flag = DisplayedColumnsForBrowsing.contains(symbolicName);
		}
		return flag;
	}

	@Override
	protected JSONArray buildTableRows( ) throws Exception {

		String methodName = "buildTableRows";
		Logger.logEntry(this, methodName, request);

		JSONArray jsonRows = new JSONArray();

		// build rows containing the hits
		if ( hits != null )
		{
			Logger.logDebug(this, methodName, request, "Starting to build json rows from hits");
			Logger.logDebug(this, methodName, request, "hit size: " + getSearchResultsSize());


			// One hit mediator serves every hit, being reset with setHit before each row is built.
			CMISHitMediator hitMediator = new CMISHitMediator(request, messageResources, locale, connection, getUpdatedDocIds(), containmentNames, fullpathNames);
			// pass along the desktop configuration (if any)
			hitMediator.setDesktopConfig(getDesktopConfig());

			for (CmisObject hit : hits)
			{
				hitMediator.setHit(hit);
				JSONObject jsonHit = hitMediator.toJSONObject();
				// Only when listing folders filed in, and only for hits with a known containment
				// name, the row gets a containmentName attribute as a [value, "xs:string"] pair.
				if (listFoldersFiledIn && containmentNames != null &&
						containmentNames.containsKey(hit.getId())) {
					JSONArray jsonContainmentName = new JSONArray();
					jsonContainmentName.add((String) containmentNames.get(hit.getId()));
					jsonContainmentName.add("xs:string");
					// Expects the hit JSON to hold an "attributes" object that can be changed in
					// place.
					JSONObject jsonAttributes = (JSONObject) jsonHit.get("attributes");
					jsonAttributes.put("containmentName", jsonContainmentName);
				} // else not needed
				jsonRows.add(jsonHit);
			}
		}

		Logger.logExit(this, methodName, request);
		return jsonRows;

	}

	@Override
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure){
		// Always two columns, a thumbnail and a content cell; the chosen fields go into the
		// content cell as "fieldsToDisplay".
		JSONArray columns = new JSONArray();

		//Thumbnail column
		JSONObject thumbnail = new JSONObject();
		thumbnail.put("field", "thumbnail");
		thumbnail.put("name", "");
		thumbnail.put("width", "60px");
		thumbnail.put("decorator", "MagazineViewDecorator.thumbnailDecorator");
		thumbnail.put("filterable", false);

		columns.add(thumbnail);

		//Content column
		JSONObject content = new JSONObject();
		content.put("field", "content");
		content.put("name", "");

		//Decorator for the content column
		JSONArray fieldList = null;
		content.put("decorator", "MagazineViewDecorator.contentCellDecorator");
		content.put("setCellValue", "MagazineViewDecorator.contentCellValue");
		content.put("allowEventBubble", true);
		content.put("widgetsInCell", true);
		content.put("filterable", false);

		columns.add(content);

		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		// Repository defaults are used only when no fields were set and the array is meaningful:
		// more than one entry, or a single non-empty one, so {""} is ignored.
		if (repositoryConfig != null && magazineDisplayColumns == null) {
			String[] defaultColumns = repositoryConfig.getSearchMagazineDefaultColumns();
			if (defaultColumns != null && (defaultColumns.length > 1 || (defaultColumns.length == 1 && (defaultColumns[0] != null && defaultColumns[0].length() > 0)))) {
				setMagazineDisplayColumns(defaultColumns);
			} // otherwise no default columns defined
		}

		// A field is kept only if a type definition has a property with that id, taking its
		// display name from the first such definition; unknown ids are dropped, and with no type
		// definitions the list stays empty.
		if(magazineDisplayColumns != null && magazineDisplayColumns.size() > 0){
			fieldList = new JSONArray();
			Iterator<String> it = magazineDisplayColumns.iterator();
			while(it.hasNext()){
				String fieldId = it.next();
				JSONObject theObj = new JSONObject();
				theObj.put("field", fieldId);
				if (typeDefinitions != null) {
					for (TypeDefinition typeDef: typeDefinitions) {
						Map<String, PropertyDefinition<?>> pds_map = typeDef.getPropertyDefinitions();
						PropertyDefinition<?> pd = pds_map.get(fieldId);
						if (pd != null) {
							String displayName = pd.getDisplayName();
							theObj.put("displayName", displayName);
							fieldList.add(theObj);
							break;
						}
					} // end for loop over typeDefinitions
				}
			}
			content.put("fieldsToDisplay", fieldList);
		}else{
			// With no configured fields the base class builds the content fields from the
			// last-modifier and last-modified-date properties.
			fieldList = buildDefaultMagazineColumns(detailsStructure, "cmis:lastModifiedBy", "cmis:lastModificationDate");
			content.put("fieldsToDisplay", fieldList);
		}

		return columns;
	}


	/**
	 * build a JSON object with columns
	 * 
	 * @return json object that contains table columns
	 * @throws Exception
	 */
	@Override
	protected JSONObject buildTableColumns()  throws Exception
	{
		String methodName = "buildTableColums";
		Logger.logEntry(this, methodName, request);
		// Sent through sortJsonObject at the end of this method.
		String dateFormat = "%m/%d/%Y";
		String timeFormat = "hh:mm:ss";

		JSONTableView tableView = new JSONTableView();
		JSONTableView.ColumnSet columnSet = tableView.createColumnSet();

		// first two column are: state icon and mime icon
		columnSet.addColumnProperty(ColumnUtil.buildStateColumnProperty(request,
				"&nbsp;","multiStateIcon", true, false, false, false, false, 
				messageResources.getMessage(getLocale(),
						"search.results.header.itemStateIcons")), true);
		// The mime type icon column is the second fixed column, placed after the state icons and
		// ahead of any property columns.
		columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
				"&nbsp;","17px","mimeTypeIcon",null,true,null,
				messageResources.getMessage(getLocale(),
				"search.results.header.mimeTypeIcon")), true);

		// Stays null for version listings, so the name columns then get no width of their own.
		String nameWidth = null;
		HashMap<String,String> versionColumnWidths = new HashMap<String, String>();

		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		// The repository defaults apply only while no browsing columns have been set, using the
		// same non-empty test as for magazine columns.
		if (repositoryConfig != null && getDisplayedColumnsForBrowsing() == null) {
			String[] defaultColumns = repositoryConfig.getSearchDefaultColumns();
			if (defaultColumns != null && (defaultColumns.length > 1 || (defaultColumns.length == 1 && (defaultColumns[0] != null && defaultColumns[0].length() > 0)))) {
				setDisplayedColumnsForBrowsing(defaultColumns);
			} // otherwise no default columns defined
		}

		// A version listing always uses the six fixed columns and maps each id to its preset
		// width, for example cmis:versionLabel to 10%.
		if ( listDocumentVersions ) {
			setDisplayedColumnsForBrowsing(VersionDisplayColumns);
			// fill the preset column widths array
			for (int index = 0; index < DisplayedColumnsForBrowsing.size(); index++) {
				versionColumnWidths.put(DisplayedColumnsForBrowsing.get(index), VersionDisplayColumnWidths.get(index));
			}
		} else {
			nameWidth = nameColumnWidth;
		}

		String[] columnsSortingInfo = null;
		// This holds the column order unless query display settings replace it below.
		columnsSortingInfo = DisplayedColumnsForBrowsing.toArray(new String[DisplayedColumnsForBrowsing.size()]);

		if (typeDefinitions != null) {
			
			// Property definitions from all types are merged by id, and a later type replaces an
			// earlier one with the same id.
			Map<String, PropertyDefinition<?>> pds_map = new HashMap<String, PropertyDefinition<?>>(typeDefinitions.size()*10);
			for (TypeDefinition typeDef: typeDefinitions) {
				pds_map.putAll(typeDef.getPropertyDefinitions());
			}

			if(queryResultsDisplaySettings != null){
				columnsSortingInfo = queryResultsDisplaySettings.getColumns();
			}
			// Counts the ids in the property branch that produced no column, so the sort index can
			// match the actual column position.
			int skippedColumns = 0;
			for (int i=0; i<columnsSortingInfo.length; i++) {
				String id = columnsSortingInfo[i];
				// CMIS object name is a special column and is always displayed
				if(id.equals("{NAME}")){
					columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
							messageResources.getMessage(getLocale(),
							"name"),
							nameWidth,
							id,
							null,
							!addColumnSorting));
				}else if(id.equals("{CLASS}")){
					// The class column uses its id as the label and the class width, and always
					// passes true instead of the sorting flag.
					columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
							id,
							classColumnWidth,
							id,
							null,
							true));
				}else{
					// A property column is added only when the id passes isColumnDisplayed and a
					// type defines it; {NAME} and {CLASS} skip this test.
					PropertyDefinition<?> pd = pds_map.get(id);
					boolean columnDisplayed = isColumnDisplayed(id);
					if (columnDisplayed && pd != null) {
						String displayName = pd.getDisplayName();
						// The header is the HTML-escaped, trimmed display name.
						String criteriaName = StringEscapeUtils.escapeHtml(displayName).trim();
						boolean isDateTime = pd.getPropertyType().equals(PropertyType.DATETIME);
						String width = null;
						Integer columnSize = columnSizes.get(id);
						
						// Version listings take the preset width; otherwise, or for an id without
						// a preset, the width comes from the name length, the largest recorded
						// size and the date and numeric flags.
						if ( listDocumentVersions ) {
							width = versionColumnWidths.get(id);
						}
						if ( width == null ) {
							width = ColumnUtil.getColumnWidth(
									displayName.length(),
									(columnSize != null) ? columnSize.intValue() : -1,
											isDateTime,
											CMISUtil.isNumericDataType(pd));
						}

						// cmis:name is built like {NAME}, with the localized label and nameWidth,
						// so the width computed above is not used here.
						if(id != null && id.equals("cmis:name")){
							columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
									messageResources.getMessage(getLocale(),
									"name"),
									nameWidth,
									id,
									null,
									!addColumnSorting));
						}else if(CMISUtil.isNumericDataType(pd)){
							// Numeric properties get right-aligned cells.
							columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
									criteriaName,
									width,
									id,
									"text-align:right;",
									!addColumnSorting));
						}else{
							columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
									criteriaName,
									width,
									id,
									null,
									!addColumnSorting));
						}

					} else {
						// For example, with columns cmis:name, an unknown id and
						// cmis:creationDate, and sortByProperty cmis:creationDate, the unknown id
						// raises this to 1 before i=2 gives sortIndex 2+3-1 = 4.
						skippedColumns++;
					} // end if column is displayed and exists
				}

				// set the column sort index
				/*
				 * Include the first three columns
				 */
				if ( sortByProperty != null && sortByProperty.equals(id) ||
						( sortByProperty == null && id.equals("cmis:name") ) ) {
					// The offset of 3 is added to the position i in columnsSortingInfo, less the
					// entries so far that produced no column. When sortByProperty is null, cmis:name is
					// the default sort column. A later match overwrites an earlier one, and with
					// no match sortIndex keeps its previous value (initially -1).
					setSortIndex(i+3-skippedColumns);
				} // end if column is the sort column
			}
		}else if (listFoldersFiledIn) {
			// Used only when no type definitions are set; no sort index is set for this layout.
			for ( int index = 0; index < FoldersFiledInDisplayColumns.size();
					index++ ) {
				String name = FoldersFiledInDisplayColumns.get(index);
				String width = FoldersFiledInDisplayColumnWidths.get(index);
				String displayNameId = FoldersFiledInDisplayColumnNames.get(index);
				Map map = ColumnUtil.buildColumnProperty(
						messageResources.getMessage(getLocale(),
								displayNameId),
						width,
						name,   // propname
						null,
						!addColumnSorting);
				columnSet.addColumnProperty(map);
			}
		} // end if folders filed in


		// Written each time columns are built, ready for the "sortformats" output of toJSONObject.
		sortJsonObject.put("dataFormat", dateFormat); //$NON-NLS-1$
		sortJsonObject.put("timeFormat", timeFormat); //$NON-NLS-1$

		Logger.logExit(this, methodName, request);
		return tableView.toJson();
	}

	/**
	 * Escapes ampersands only, for example "A&B" becomes "A&amp;B", and an existing "&amp;"
	 * becomes "&amp;amp;".
	 */
	private String wrapperText(String str){
		return str.replaceAll("&","&amp;");
	}


	public String getFolderDescription() {
		return folderDescription;
	}
	public void setFolderDescription(String folderDescription) {
		this.folderDescription = folderDescription;
	}

	/**
	 * This connection is passed to the hit mediator that builds each row.
	 */
	public CMISConnection getServer() {
		return connection;
	}

	public void setServer(CMISConnection server) {
		this.connection = server;
	}
	public int getSortDirection() {
		return sortDirection;
	}
	public void setSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;
	}

	public int getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/*
	 * updated doc ids
	 */
	public HashMap<?, ?> getUpdatedDocIds() {
		// Created on demand, so this getter never returns null, even after null was set.
		if(updatedDocIds == null){
			updatedDocIds = new HashMap<Object, Object>();
		}
		return updatedDocIds;
	}
	public void setUpdatedDocIds(HashMap<?, ?> updatedDocIds) {
		this.updatedDocIds = updatedDocIds;
	}

	/*
	 * maxResultsReached
	 */
	public boolean isMaxResultsReached() {
		return maxResultsReached;
	}
	public void setMaxResultsReached(boolean maxResultsReached) {
		this.maxResultsReached = maxResultsReached;
	}

	/*
	 * list document versions
	 */
	public boolean getListDocumentVersions() {
		return listDocumentVersions;
	}
	public void setListDocumentVersions(boolean listDocumentVersions) {
		this.listDocumentVersions = listDocumentVersions;
	}

	/*
	 * list folders filed in
	 */
	public boolean getListFoldersFiledIn() {
		return listFoldersFiledIn;
	}
	/**
	 * Turns on the containmentName row attribute and, when no type definitions are set, the
	 * folders-filed-in column layout.
	 */
	public void setListFoldersFiledInd(boolean listFoldersFiledIn) {
		this.listFoldersFiledIn = listFoldersFiledIn;
	}

	/**
	 * Checked first in isColumnDisplayed, but only decides the result when query settings and
	 * browsing columns are both null.
	 */
	private String[] displayColumns = null;
	public void setDisplayColumns(String displayColumns[]) {
		this.displayColumns = displayColumns;
	}
	public String[] getDisplayColumns() {
		return displayColumns;
	}

	// should be a property or a column symbolic name
	// whose values are sorted
	private String sortByProperty = null;
	/**
	 * Compared with each column id in buildTableColumns; while it is null, cmis:name is taken as
	 * the sort column.
	 */
	public void setSortByProperty(String sortByProperty) {
		this.sortByProperty = sortByProperty;
	}
	public String getSortByProperty() {
		return sortByProperty;
	}
}
