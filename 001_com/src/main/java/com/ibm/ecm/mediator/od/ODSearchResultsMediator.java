package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * A mediator for OD search results
 */
public class ODSearchResultsMediator extends ResultSetMediator
{
    /**
     * Fixed serialization ID: keep it unchanged so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -8169468043033497440L;

    /** The search results bean */
    public ODSearchResultsBean       searchResultsBean = null;

    /** The OD server */
    public ODServer                  server            = null;

    public String                    folderDescription = null; // used in toJSONObject

    public String                    appGroupName      = null; // used in toJSONObject

    // Holds sort format
    private JSONObject               sortJsonObject    = new JSONObject();
    public ODFolder                  folder            = null;
    public String                    searchMessage     = null;

    public String[]                  autoFindInfo      = null;
    public boolean                   showDocLocation   = false;
    private boolean allow_unknown = true;
    
    public boolean isAllow_unknown() {
		return allow_unknown;
	}

	public void setAllow_unknown(boolean allowUnknown) {
		allow_unknown = allowUnknown;
	}

	/** The column to sort by, defaults no sorting wanted */                   
    public int                       sortIndex         = (-1);

    private HashMap                  columnSizes       = new HashMap();
    private HashMap                  uniqueDates       = new HashMap();

    /** One of ascending (1) or descending (-1), defaults no sorting wanted */
    public int                       sortDirection     = 1;

    /** If the notes column should be shown */
    public boolean                   showNotesIcon     = true;

    /** indicates if all documents should show they have an annotation */
    private boolean                  annotationsByDefault = false;

  /** A map of updated document IDs to their original document IDs */
	private HashMap updatedDocIds = null;

	private int timezoneAdjust = 0;

	public ODSearchResultsMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {

		super(request, messageResources, locale);
	}

	public void setTimezoneAdjust (int timezoneAdjust) {
		this.timezoneAdjust = timezoneAdjust;
	}

	/**
	 * Returns the results bean
	 * 
	 * @return the results bean
	 */
	public ODSearchResultsBean getSearchResultsBean() {

		return searchResultsBean;
	}

	/**
	 * Sets the results bean
	 * 
	 * @param searchResultsBean
	 *            the results bean
	 */
	public void setSearchResultsBean(ODSearchResultsBean searchResultsBean) {

		this.searchResultsBean = searchResultsBean;
	}

	/**
	 * Returns the folder used for the search results
	 * 
	 * @return the folder
	 */
	public ODFolder getFolder() {

		return this.folder;
	}

	/**
	 * Sets the folder used for the search results
	 * 
	 * @param folder
	 *            the folder
	 */
	public void setFolder(ODFolder folder) {

		this.folder = folder;
	}
	
	/**
	 * Sets the AutoFind information
	 * 
	 * @param autoFindInfo
	 */
	public void setAutoFindInfo(String[] autoFindInfo){
		this.autoFindInfo =autoFindInfo;
	}
	
	/**
	 * Gets the AutoFind information as a string array
	 * 
	 * @return autoFindInfo
	 */
	public String[] getAutoFindInfo(){
		return autoFindInfo;
	}

	
	/**
	 *converts String [] autoFindInfo to JSONArray autoFindJsonArray
	 * @return autoFindJsonArray
	 */
	private JSONArray autoFindInfoJSONArray  ( String[] autoFindInfo){
		
		// Copies the array in order. The caller passes null as a JSON null instead of calling
		// this.
		JSONArray autoFind = new JSONArray();
		
		for (int i=0; i<autoFindInfo.length; i++){
			autoFind.add(autoFindInfo[i]);
		}  	
		return autoFind;
	}
	
	public String getSearchMessage() {
		return searchMessage;
	}

	public void setSearchMessage(String searchMessage) {
		this.searchMessage = searchMessage;
	}

	/**
	 * Get the default annotations for results flag.
	 *
	 * @return <code>boolean</code> true if annotations are default.
	 */
	public boolean hasAnnotationsByDefault()
	{
		return annotationsByDefault;
	}

	/**
	 * Set the default annotations for results flag.
	 *
	 * @param annotationsByDefault the flag.
	 */
	public void setAnnotationsByDefault(boolean annotationsByDefault)
	{
		this.annotationsByDefault = annotationsByDefault;
	}
	
	public void setShowDocLocation(boolean value) {
		this.showDocLocation = value;
	}

	public boolean getShowDocLocation() {
		return this.showDocLocation;
	}

	/**
	 * @return if the notes column should be shown
	 */
	public boolean getShowNotesIcon() {

		return this.showNotesIcon;
	}

	/**
	 * @param showNotesIcon
	 *            if the notes column should be shown
	 */
	public void setShowNotesIcon(boolean showNotesIcon) {

		this.showNotesIcon = showNotesIcon;
	}

	/**
	 * @see ResultSetMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {

		final String methodName = "toJSONObject";

		// Builds on the base result JSON. Any exception below is logged and added as an error, and
		// the partly filled object is still returned.
		JSONObject jsonObject = super.toJSONObject();
		try {
			// template_name is required to reproduce the search
			// if the folder object does not exist, it is assumed the
			// caller (e.g. delete all) is not using template_name
			if (getFolder() != null) {
				jsonObject.put("template_name", getFolder().getName());
				jsonObject.put("application_group", getAppGroupName());
			}
			// auto find information
			if(getAutoFindInfo() != null){
				jsonObject.put("AutoFindInfo", autoFindInfoJSONArray(getAutoFindInfo())); 
			}else{
				// AutoFindInfo is always present, set to null when no AutoFind information was
				// set.
				jsonObject.put("AutoFindInfo", null);
			}
			
			jsonObject.put("template_label", getFolderDescription());
			jsonObject.put("sortformats", sortJsonObject);

			int iNumResults = 0;
			// Without a results bean, num_results, the paging and sort settings, and dates are
			// left out entirely.
			if (getSearchResultsBean() != null) {
				iNumResults = getSearchResultsBean().size();

				JSONUtils.put(jsonObject, "num_results", iNumResults);	
				JSONUtils.put(jsonObject, "showLocation", getShowDocLocation());
				JSONUtils.put(jsonObject, "showNotesIcon", getShowNotesIcon());
				JSONUtils.put(jsonObject, "pageSize", pageSize);
				JSONUtils.put(jsonObject, "sortIndex", getSortIndex());
				JSONUtils.put(jsonObject, "sortDirection",
						getSortDirection());
				JSONObject jsonDates = new JSONObject();
				// Copies uniqueDates into the output. Later changes to the map do not affect this
				// JSON object.
				jsonDates.putAll(uniqueDates);
				jsonObject.put("dates", jsonDates);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", e.getMessage());
		}
		return jsonObject;
	}

	/**
	 * Keeps the largest size seen per column. A first value is raised to at least 5. For example,
	 * 3 is stored as 5, a later 4 is ignored and a later 8 replaces it.
	 */
	private void putColumnSize(String index, int size) {
		Integer tempValue = (Integer) columnSizes.get(index);

		if (tempValue != null) {
			int value = tempValue.intValue();
			if (value < size) {
				columnSizes.put(index, new Integer(size));
			}
		} else {
			if (size < 5) {
				size = 5;
			}
			columnSizes.put(index, new Integer(size));
		}
	}
    /**
	 * Return a JSON object from the specified original document ID to the specified
	 * new document ID.
	 *
	 * @param origDocid the original document ID
	 * @param newDocId the new document ID
	 *
	 * @return <code>JSONObject</code> the JSON object.
	 */
	public JSONObject toJSONObject( String origDocid, String newDocId){
		final String methodName = "toJSONObject";

		// Reuses the full result JSON and adds the mapping from the original document ID to the
		// new one. template_name and template_label are written again with the same values.
		JSONObject jsonObject = toJSONObject();

		// template_name is required to reproduce the search
		// if the folder object does not exist, it is assumed the
		// caller (e.g. delete all) is not using template_name
		if ( getFolder() != null )
		{
		  jsonObject.put("template_name", getFolder().getName() );
		}

		jsonObject.put("template_label", getFolderDescription() );

		Logger.logDebug(this, methodName, request, new StringBuffer("search results size: ")
		  .append(getSearchResultsBean() != null ? String.valueOf(getSearchResultsBean().size()) : "0").toString() );

		jsonObject.put("origdocid", origDocid);
		jsonObject.put("docid", newDocId);

		return jsonObject;
	}

	public void fromJSONObject(JSONObject jsonObject) {

		super.fromJSONObject(jsonObject);
	}

	/**
	 * Build the data for the dojo table.
	 *
	 * @return the table rows
	 * @throws Exception
	 */
	protected JSONArray buildTableRows() throws Exception {

		final String methodName = "buildTableRows";
		Logger.logEntry(this, methodName, request);

		JSONArray jsonRows = new JSONArray();

		if(getFolder() != null && getSearchResultsBean() != null) {

			getSearchResultsBean().reset();
			Logger.logDebug(this, methodName, request, "Starting to build json rows from hits");

			String hitData;
			ODHit tempHit;
			String docId;
			String urlEncodedDocId;
			String mimeType;
			
			// One hit mediator is reused for every hit. Its errors are copied to this mediator and
			// then cleared, so that they are not copied again with the next hit.
			ODHitMediator hitMediator = new ODHitMediator(request, messageResources, locale);
			hitMediator.setDesktopConfig(getDesktopConfig());
			hitMediator.setFolder(folder);

			Logger.logDebug(this, methodName, request, "isAllow_unknown() = "+isAllow_unknown());
			
			@SuppressWarnings("unchecked")
			Vector<ODHit> tempHitList = getSearchResultsBean().getHits();
			
			for(int iHitCounter = 0; iHitCounter < tempHitList.size(); iHitCounter++) {
				
				tempHit = tempHitList.get(iHitCounter);
				hitMediator.setHit(tempHit);
				JSONObject jsonHit = hitMediator.toJSONObject();
				ArrayList hitErrors = hitMediator.getErrors();
				getErrors().addAll(hitErrors);
				hitErrors.clear();
				mimeType = ODUtil.getMimeType(tempHit);
				docId = tempHit.getDocId();
				getFolder().getDisplayOrder();

				//Replace & with &amp;
				try {
					// UTF-8 is a charset every Java platform must support. The fallback uses the
					// platform default encoding.
					urlEncodedDocId = URLEncoder.encode(docId, "UTF-8");
	            } catch (UnsupportedEncodingException e) {
					urlEncodedDocId = URLEncoder.encode(docId);
				}
				// Escapes & as &amp; in the already URL-encoded document ID.
				hitData = wrapperText(urlEncodedDocId);

				// set notes has icon
				jsonHit.put("hasNote", hasAnnotationsByDefault() || tempHit.getNoteStatus() == 1 );

                // getUpdatedDocIds never returns null. The map is keyed by the new document ID, so
                // the row carries the ID it replaced.
                if( getUpdatedDocIds().containsKey( docId ) )
                {
                    String origdocid = (String)getUpdatedDocIds().get( docId );
                    jsonHit.put("origdocid", origdocid );
                }

                jsonHit.put("template", getFolder().getName() );
                jsonHit.put("mimetype", mimeType.trim());
                // A row shows a hold whether the hold is set directly on the hit or implied.
                jsonHit.put("hasHold", tempHit.isOnHold() || tempHit.isImpliedHold());
                jsonHit.put("application_group", tempHit.getApplGrpName());
                jsonRows.add(jsonHit);
			}
		}
		Logger.logExit(this, methodName, request);

		return jsonRows;
	}
 
	
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
		
		JSONArray columns = new JSONArray();
		
		JSONObject thumbnail = new JSONObject();
		thumbnail.put("field", "thumbnail");
		thumbnail.put("name", "");
		thumbnail.put("width", "60px");
		thumbnail.put("decorator", "MagazineViewDecorator.thumbnailDecorator");
		thumbnail.put("filterable", false);

		columns.add(thumbnail);
		
		JSONObject content = new JSONObject();
		content.put("field", "content");
		content.put("name", "");
		content.put("decorator", "MagazineViewDecorator.contentCellDecoratorOD");
		content.put("filterable", false);

		columns.add(content);
		
		
		return columns;
	}
	/**
	 * Build JSON that defines the data columns for the dojo table.
	 *
	 * @return the column data
	 * @throws Exception
	 */
	protected JSONObject buildTableColumns() throws Exception {

		final String methodName = "buildTableColums";
		Logger.logEntry(this, methodName, request);

		JSONTableView table;
		JSONTableView.ColumnSet columnSet;
		String[] criteriaDisplayOrdered;
		ODCriteria tempCriteria = null;

		OdSortRules odSortRules = new OdSortRules();

		String dateFormat = "%m/%d/%Y";
		String timeFormat = "hh:mm:ss";

		Logger.logDebug(this, methodName, request, "Starting to build columns from criteria");

		table = new JSONTableView();
		columnSet = table.createColumnSet();

		Logger.logDebug(this, methodName, request, "Starting to build columns from criteria");

		// create state column for OD case
		if ( !getShowDocLocation() ) {
			columnSet.addColumnProperty(
					ColumnUtil.buildStateColumnProperty(
							request,
							"&nbsp;", "multiStateIcon", Boolean.valueOf(true),
							Boolean.valueOf(false), Boolean.valueOf(false),
							Boolean.valueOf(false), false, messageResources
									.getMessage(getLocale(),
											"search.results.header.itemStateIcons")),
					true);

			columnSet.addColumnProperty(ColumnUtil.buildColumnProperty(
							"&nbsp;", "17px", "mimeTypeIcon", null,
							Boolean.valueOf(true), null, messageResources.getMessage(
									getLocale(),
									"search.results.header.mimeTypeIcon")),
					true);
		}

        else {

			columnSet.addColumnProperty(
					ColumnUtil
							.buildStateColumnProperty(
									request,
									"&nbsp;", "multiStateIcon",
									Boolean.valueOf(true),
									Boolean.valueOf(false),
									Boolean.valueOf(false),
									Boolean.valueOf(false), false,
									messageResources
											.getMessage(
													getLocale(),
													"search.results.header.itemStateIcons")),
					true);

			columnSet.addColumnProperty(
					ColumnUtil.buildColumnProperty(
									"&nbsp;", "17px",
									"mimeTypeIcon", null,
									Boolean.valueOf(true), null,
									messageResources
											.getMessage(
													getLocale(),
													"search.results.header.mimeTypeIcon")),
					true);
		}
  
		criteriaDisplayOrdered = getFolder() == null ? new String[0] : getFolder().getDisplayOrder();

		for (int iCriteriaCounter = 0; iCriteriaCounter < criteriaDisplayOrdered.length; iCriteriaCounter++) {
			tempCriteria = getFolder().getCriteria(criteriaDisplayOrdered[iCriteriaCounter]);
			
			Logger.logDebug(this, methodName, request, new StringBuffer("Processing criteria - ")
			  .append(criteriaDisplayOrdered[iCriteriaCounter]).toString());

			String criteriaName = criteriaDisplayOrdered[iCriteriaCounter].trim();
			// The column field, the sort format key and the column size lookup all use the
			// untrimmed name with dots replaced by underscores, e.g. "Doc.Date" becomes
			// "Doc_Date". The header uses the trimmed name.
			String encodedName = criteriaDisplayOrdered[iCriteriaCounter].replace('.','_');

			Logger.logDebug(this, methodName, request, "criteria name - " + criteriaName );

			String type = ODUtil.getCriteriaType(tempCriteria, "");
			boolean isDateTime = type.equals("xs:date") || type.equals("xs:time")
					|| type.equals("xs:timestamp");
			boolean isNumeric = type.equals("xs:decimal")
					|| type.equals("xs:double") || type.equals("xs:integer")
					|| type.equals("xs:short") || type.equals("xs:long");

			Integer columnSize = (Integer) columnSizes.get(encodedName);
			// The width comes from the header length and the widest recorded value. -1 is passed
			// when no size was recorded for this column.
			String width = ColumnUtil.getColumnWidth(criteriaName.length(),
					columnSize != null ? columnSize.intValue() : -1, isDateTime,
					isNumeric);

			if (type != null
					&& (type.equals("xs:decimal") || type.equals("xs:double")
							|| type.equals("xs:integer")
							|| type.equals("xs:short") || type.equals("xs:long"))) {
				columnSet.addColumnProperty(new String[][] {
						{ "name", criteriaName }, { "width", width },
						{ "field", encodedName }, { "styles", "text-align:right;" } });
			} else {
				columnSet.addColumnProperty(new String[][] {
						{ "name", criteriaName }, { "width", width },
						{ "field", encodedName } });
			}

			// One dateFormat and one timeFormat are shared by all columns, so the last date or
			// time criteria in display order sets the value sent as "dataFormat" and "timeFormat".
			if (type.equals("xs:date")) {
				dateFormat = tempCriteria.getDisplayFmt();
				sortJsonObject.put(encodedName, "dateSort");
			} else if (type.equals("xs:time") || type.equals("xs:timestamp")) {
				sortJsonObject.put(encodedName, "timeSort");
				timeFormat = tempCriteria.getDisplayFmt();

				// remove fractions of seconds from the display format
				timeFormat = timeFormat.replaceAll(".%F", "");
				timeFormat = timeFormat.replaceAll("%F", "");
			} else {
				if (type != null
						&& (type.equals("xs:decimal") || type.equals("xs:double")
								|| type.equals("xs:integer")
								|| type.equals("xs:short") || type.equals("xs:long"))) {
					sortJsonObject.put(encodedName, "numberSort");
				}  
				else {
					sortJsonObject.put(encodedName, "stringSort");
				}
			}

			if (iCriteriaCounter + 1 == criteriaDisplayOrdered.length) {
			}

			if (odSortRules.getFirstSortCriteriaName() != null
					&& tempCriteria.getName().equals(odSortRules.getFirstSortCriteriaName())) {	
				// The state and MIME-type icon columns are always added ahead of the criteria
				// columns, so a criteria's sort index is its display position plus 3. For example,
				// the third displayed criteria (index 2) gives sortIndex 5.
				sortIndex = iCriteriaCounter+3; // sort column number found by finding position of sort criteria in the display criteria array.
				if (!odSortRules.isFirstSortCriteriaAscending())
				{					
					// Only descending is written here; ascending relies on sortDirection still
					// holding its initial value of 1.
					sortDirection = -1; //descending
				}
			}
		}

		// No displayed criteria matched the folder's primary sort criteria, so direction 0 marks
		// the results as unsorted. sortIndex and sortDirection are fields and keep their values
		// from any earlier call.
		if (sortIndex < 0) {
			sortDirection = 0;
		}

		sortJsonObject.put("dataFormat", dateFormat);
		sortJsonObject.put("timeFormat", timeFormat);
		Logger.logDebug(this, methodName, request, "SortCrit Name='"+odSortRules.getFirstSortCriteriaName() +"' ["+getSortIndex()+"], Direction="
								+getSortDirection());

		Logger.logDebug(this, methodName, request, "Finished  building columns from criteria");
		Logger.logExit(this, methodName, request);

		return table.toJson();
	}
	

	
	/**
	 * Inner class: it reads the folder of the enclosing mediator, if one is set, when
	 * constructed.
	 */
	public class OdSortRules {	

		private String firstSortCriteriaName = null;
		private boolean firstSortCriteriaAscending = true; //ascending by default

        public OdSortRules() {
            @SuppressWarnings("unchecked")
            ArrayList folderSortCriteria = ODSearchResultsMediator.this.getFolder() == null ? null : ODSearchResultsMediator.this.getFolder().getFolderSortOrder();
            ODCriteria firstSortCritera = null;

            /* retrieve the sort rules from the folder. */
            if ( folderSortCriteria != null && !folderSortCriteria.isEmpty() )
            {
                for (int count = 0; count<folderSortCriteria.size(); count++)
                {
                    // sort order 1 marks the primary sort criteria
                    if (((ODCriteria)folderSortCriteria.get(count)).getSortOrder() == 1){
                        firstSortCritera  = (ODCriteria)folderSortCriteria.get(count);
	                    if (firstSortCritera != null) {

	                        this.setFirstSortCriteriaName(firstSortCritera.getName());
	                        this.setFirstSortCriteriaAscending(firstSortCritera.getAscending());
	                        // Stops at the first criteria with sort order 1. If none has it, the
	                        // name stays null and the direction stays ascending.
	                        break;
	                    }
                    }                                    
	            }
            }                        
        }

		public void setFirstSortCriteriaName(String _firstSortCriteriaName){
			this.firstSortCriteriaName = _firstSortCriteriaName;
		}
	
		public boolean isFirstSortCriteriaAscending(){
			return firstSortCriteriaAscending;
		}
	
		public void setFirstSortCriteriaAscending(boolean firstSortCriteiaAscending){
			this.firstSortCriteriaAscending = firstSortCriteiaAscending;
		}
	
		public String getFirstSortCriteriaName(){
			return this.firstSortCriteriaName;
		}
	}

    /**
     * For time criteria, only "%T" is mapped (to "hh:mm:ss"); any other time format yields an
     * empty string. Date and all other types return the OD format unchanged.
     */
    private String getDisplayFormat(ODCriteria criteria){
    	char type = criteria.getType();
    	String odFormat = criteria.getDisplayFmt();
    	String displayFormat = "";
    	switch(type){
            case 'T':
        		if (odFormat.equals("%T")){ 
        			displayFormat = "hh:mm:ss";
        		}
 			break;
            case 'D': 
 			    displayFormat = odFormat;
 			break;

    	    default:
   			   displayFormat = odFormat;
    	}
    	return displayFormat;
    }

	/**
	 * Creates csv file as a string
	 *
	 * @return string of search results in csv format
	 */
	public String toCSVString() {
		final String methodName = "toCSV";
		String csvDelim = ",";
		StringBuffer csvString = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		// Falls back to "\n" when the property is not set.
		if (newLine == null) {
			newLine = "\n";
		}
		if (getFolder() != null && getSearchResultsBean() != null) {

			Logger.logDebug(this, methodName, request, "SearchResults size=" + getSearchResultsBean().size());

			// get the criteria that are to be displayed
			String[] criteriaDisplayOrdered = getFolder().getDisplayOrder();

			// write out header line with names of all the displayed crits
			for (int iCriteriaCounter = 0; iCriteriaCounter < criteriaDisplayOrdered.length; iCriteriaCounter++) {
				Logger.logDebug(this, methodName, request, new StringBuffer("Processing criteria - ")
				  .append(criteriaDisplayOrdered[iCriteriaCounter]).toString());

				String encodedName = criteriaDisplayOrdered[iCriteriaCounter];
				encodedName = encodedName.replaceAll("\"", "\"\"");
				Logger.logDebug(this, methodName, request, new StringBuffer("Encoded criteria name - ")
				  .append(encodedName).toString());

				csvString.append("\"").append(encodedName).append("\"");

				if (iCriteriaCounter + 1 < criteriaDisplayOrdered.length) {
					csvString.append(csvDelim);
				}
			}
			csvString.append(newLine);

			// Rewinds the bean so the enumeration starts at the first hit.
			getSearchResultsBean().reset();

			// get each row in the document result set
         ODHit tempHit = null;
         
			while (getSearchResultsBean().hasMoreElements()) {
				tempHit = (ODHit) getSearchResultsBean().nextElement();

				for (int iCriteriaCounter = 0; iCriteriaCounter < criteriaDisplayOrdered.length; iCriteriaCounter++) {
					String value = tempHit
							.getDisplayValue(criteriaDisplayOrdered[iCriteriaCounter]);

					//Escape double quotes
					value = value.replaceAll("\"", "\"\"");

					csvString.append("\"").append(value).append("\"");

					// is there another after this criteria?
					if ((iCriteriaCounter + 1) < criteriaDisplayOrdered.length) {
						csvString.append(csvDelim);
					}   
				}

				//  write the newline(already got its character)
				Logger.logDebug(this, methodName, request, " appending new line char " + newLine);
				csvString.append(newLine);
			}
		
		}
		return csvString.toString();
	}

  /**
   * Replaces reserved url characters in order to pass them as a text
   * ('&' is replaced with '&amp;').
   * 
   * This method assumes  url has already been URL encoded before doing this.
   *
   * @param url - A URL string.
   * @return A URL string with reserved characters replaced.
   */

  private String wrapperText( String url)
      {   
         // Replace reserved chars for text (& with &amp;)    
         
         String wrappedText = url.replaceAll("&", "&amp;");

              return wrappedText;
      }

	/**
	 * Returns the description for the search template
	 *
	 * @return The search template description
	 */
	public String getFolderDescription() {

		return folderDescription;
	}

	/**
	 * Sets the description for the search template
	 *
	 * @param folderDescription The search template description
	 */
	public void setFolderDescription(String folderDescription) {

		this.folderDescription = folderDescription;
	}

	/**
   	* Returns the application group name for the search template
   	* 
   	* @return The application group name
   	*/
	public String getAppGroupName() {

		return appGroupName;
	}
  
	/**
   	* Sets the application group name
   	* 
   	* @param appGroupName The application group name
   	*/
	public void setAppGroupName(String appGroupName) {

		this.appGroupName = appGroupName;
	}

	/**
	 * Returns the OD server used for the search results
	 *
	 * @return The server
	 */
	public ODServer getServer() {

		return server;
	}

	/**
	 * Sets the OD server used for the search results
	 *
	 * @param server The server
	 */
	public void setServer(ODServer server) {

		this.server = server;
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
        
	/**
	 * Created lazily, so callers never get null.
	 */
	public HashMap getUpdatedDocIds() {

		if( updatedDocIds == null )
		{
			updatedDocIds = new HashMap(1);
		}
		return updatedDocIds;
	}

	public void setUpdatedDocIds( HashMap updatedDocIds ) {
		this.updatedDocIds = updatedDocIds;
	}
}
