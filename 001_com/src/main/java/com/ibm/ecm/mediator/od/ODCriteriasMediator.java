package com.ibm.ecm.mediator.od;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.od.ODCriteriaBean;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODApplicationGroup;
import com.ibm.edms.od.ODApplicationGroupField;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;

/**
 * Builds JSON for a folder's criteria and reads criteria values back from JSON into ODCriteriaBean
 * entries. The criteria are held as Enumerations, so each can be walked only once, and
 * toJSONObject consumes criterias.
 */
public class ODCriteriasMediator extends BaseMediator {  
 	private WCDateFormat wcDateFormat = WCDateFormat.getDefaultDateFormats(request);
 	public transient Enumeration criterias = null;
 	public transient ODServer server = null;
 	public transient Enumeration displayCriterias = null;
 	public String folderName = null;
 	public String folderDescription = null;
 	public String formType = null;
 	public boolean hasSavedSearches = false;
 	public boolean showFieldHoverHelp = false;
	private Map<String, Object> currentValues = null;
 	
	public ODCriteriasMediator(HttpServletRequest request, MessageResources messages, Locale locale)
	{
		super(request, messages, locale);
	}

	protected ODCriteriasMediator(HttpServletRequest request, BaseMediator mediator)
	{
		super(request, mediator);
	}

 	public boolean getHasSavedSearches(){return hasSavedSearches; }
 	public void setHasSavedSearches(boolean newValue){hasSavedSearches = newValue;}

 	public Enumeration getCriterias(){return criterias; }
 	public void setCriterias(Enumeration newValue){criterias = newValue;}

 	public ODServer getServer() {
        return server;
    }
 	public void setServer(ODServer server){this.server = server;}

 	public Enumeration getDisplayCriterias(){return displayCriterias; }
 	public void setDisplayCriterias(Enumeration newValue){displayCriterias = newValue;}

 	public String getFolderName(){return folderName; }
 	public void setFolderName(String newValue){folderName = newValue;}
 	
 	public String getFolderDescription(){return folderDescription; }
 	public void setFolderDescription(String newValue){folderDescription = newValue;}
 	
 	/**
 	 * A null formType reads as "search" only through this getter. createJsonCriteria and
 	 * toJSONObject read the field directly, so there an unset formType is neither "search" nor
 	 * "odImport".
 	 */
 	public String getFormType(){
 		if(formType == null){
 			formType = "search";
 		}
 		return formType; 
 	}
 	public void setFormType(String newValue){formType = newValue;}

 	/**
 	 * Values stored here take precedence over the criterion's own search values in
 	 * createJsonCriteria, even when the value is null. Keys are criterion names, and a repeated
 	 * name replaces the earlier value. Arrays become "values"; anything else becomes "value".
 	 */
 	public void addCurrentValue(String attributeName, Object value) {
 		if(currentValues == null) {
 			currentValues = new HashMap<String, Object>();
 		}
 		currentValues.put(attributeName, value);
 	}
 	
	/**
	 * Appends one object per criterion under criteriasKey. A null or empty enumeration adds
	 * nothing, so the key may then be absent. The enumeration is exhausted afterwards.
	 */
	private void criteriaToJSONObject(JSONObject jsonObject, String criteriasKey, Enumeration enumODCriterias, boolean forSearch)
	{
		JSONObject jsonCriteria;
		ODCriteria loopCriteria;

		while(enumODCriterias != null && enumODCriterias.hasMoreElements())
		{
			loopCriteria = (ODCriteria)enumODCriterias.nextElement();
			
			//create a JSONObject to describe the loop criteria
			jsonCriteria = createJsonCriteria(loopCriteria, forSearch);		

			JSONUtils.accumulate(jsonObject, criteriasKey, jsonCriteria);		
			jsonCriteria = null;		
		}		
	}
	
	/**
	 * forSearch picks the default format over the display format. The form type "odImport" forces
	 * readOnly false and required true, and it adds an application_group list parallel to the
	 * criterion's group names.
	 */
	public JSONObject createJsonCriteria(ODCriteria loopCriteria, boolean forSearch) {
		String methodName = "createJsonCriteria";
		boolean forImport = (this.formType != null && this.formType.equals("odImport"));
		
		JSONObject jsonCriteria = new JSONObject();
		
		String name = loopCriteria.getName();
		jsonCriteria.put("name", name);

		String criteriaFormat = forSearch ? loopCriteria.getDefaultFmt() : loopCriteria.getDisplayFmt();
		String dataType = ODUtil.getCriteriaType(loopCriteria, criteriaFormat);
		jsonCriteria.put("dataType", dataType);
		
		// Only date, time and timestamp formats are turned into SimpleDateFormat patterns. Other
		// types send the raw format.
		if(dataType != null && (dataType.equalsIgnoreCase("xs:date") || dataType.equalsIgnoreCase("xs:time") || dataType.equalsIgnoreCase("xs:timestamp"))) {
			criteriaFormat = ODUtil.getSimpleDateFormat(criteriaFormat);
		}
		jsonCriteria.put("format", criteriaFormat);
		
		boolean readOnly = false;
		
		if (forImport){
	  		String[] appGroupNames = loopCriteria.getApplicationGroupNames();
	  		// There is one slot per application group name, and an empty string marks a group that
	  		// is left out. A null name stores "" and ends the scan, so later slots stay null.
	  		String appGrpList[] = new String[ appGroupNames.length ];
	  		for (int i = 0; i< appGroupNames.length; i++){
		  		String appGroupName = appGroupNames[i];
		  		if (appGroupName == null){
		  			appGrpList[i] = "";
		  			break;
		  		}
		  		String[] mappedAppGrpField = loopCriteria.getDBFieldNames(appGroupName);
		  		ODApplicationGroup appGrpObject = null;

				// An ODException from the lookup is logged, and the group gets an empty entry.
				try {
					appGrpObject = getServer().getApplicationGroup(appGroupName);
				} catch (ODException e) {
					Logger.logError(this, methodName, this.request, e);
					appGrpList[i] = "";
					continue;
				}
		  		
				/**
				 * Add the application group to the application group list only if
				 * none of the mapped fields has one of the excluded field mask bits set
				 * and the criteria type is not G, T, H or W;
				 * otherwise leave an empty entry for the application group
				 */
				if (mappedAppGrpField != null){			
					// The group name is kept only if every mapped field passes both checks. The
					// type check depends only on the criterion, so it gives the same result for
					// every field. An empty field array leaves the slot null.
					for (int j = 0; j<mappedAppGrpField.length; j++){
						ODApplicationGroupField oApplicationGroupField = appGrpObject.getField( mappedAppGrpField[j]);					
						long fieldMask = oApplicationGroupField.getFieldMask();
						if (
								((fieldMask & 0x1000) != 0) ||
								((fieldMask & 0x2000) != 0) ||
								((fieldMask & 0x8) != 0) ||
								((fieldMask & 0x10000) != 0) ||
								((fieldMask & 0x20000) != 0) ||
								((fieldMask & 0x40000) != 0) ) {
							appGrpList[i] = ""; 
							break;
						}
						char fieldType = loopCriteria.getType();
						if (fieldType == 'G' || fieldType == 'T' || fieldType == 'H' || fieldType == 'W'){
							appGrpList[i] = ""; 
							break;
						}
						appGrpList[i] = appGroupName;
					}
				}else{
					appGrpList[i] = ""; 
				}
		  		
	  		}
	  		putValueArrayInJSONObject(jsonCriteria, "application_group", appGrpList);

			JSONUtils.put(jsonCriteria, "readOnly", false);
			JSONUtils.put(jsonCriteria, "required", true);
		} else {
			JSONUtils.put(jsonCriteria, "readOnly", readOnly);
			JSONUtils.put(jsonCriteria, "required", loopCriteria.isRequired());
		}
		JSONUtils.put(jsonCriteria, "fixedValue", loopCriteria.isDefaultValueFixed());
		
		JSONUtils.put(jsonCriteria, "ascending", loopCriteria.getAscending());
		
		jsonCriteria.put("label", name);
		jsonCriteria.put("label2", name);
		
		String description = loopCriteria.getDescription();
		jsonCriteria.put("description", description);

		// Equal min and max, compared ignoring case, take their range from ODUtil.getMin/getMax
		// instead of converting the stored strings.
		if (loopCriteria.getMaxSearchValue() != null && loopCriteria.getMinSearchValue() != null && loopCriteria.getMaxSearchValue().equalsIgnoreCase(loopCriteria.getMinSearchValue())) {
			jsonCriteria.put("minValue", ODUtil.getMin(loopCriteria));
			jsonCriteria.put("maxValue", ODUtil.getMax(loopCriteria));
		}
		else {
			if(loopCriteria.getMinSearchValue() != null || loopCriteria.getMaxSearchValue() != null) {
				Logger.logDebug(ODUtil.class, methodName, this.request, "start min/max - criteria: " + name);
			}
			jsonCriteria.put("minValue", loopCriteria.getMinSearchValue() == null ? null : ODUtil.getJSONValueForODWEKString(this.request, loopCriteria.getMinSearchValue(), loopCriteria, false));
			jsonCriteria.put("maxValue", loopCriteria.getMaxSearchValue() == null ? null : ODUtil.getJSONValueForODWEKString(this.request, loopCriteria.getMaxSearchValue(), loopCriteria, false));
			if(loopCriteria.getMinSearchValue() != null || loopCriteria.getMaxSearchValue() != null) {
				Logger.logDebug(ODUtil.class, methodName, this.request, "end min/max - criteria: " + name);
			}
		}

		JSONUtils.put(jsonCriteria, "maxEntry", loopCriteria.getMaxEntryChars());
		
		String[] stringValues = ODUtil.getValidValues(loopCriteria, getMessageResources(), locale);
		Object[] values = new Object[stringValues.length];
		for(int i =0; i < values.length; i++) {
			Logger.logDebug(ODUtil.class, methodName, this.request, "process value[" + i + "] - criteria: " + name);
			values[i] =	ODUtil.getJSONValueForODWEKString(this.request, stringValues[i], loopCriteria, false);
		}
		putValueArrayInJSONObject(jsonCriteria, "validValues", values);
		
		jsonCriteria.put("defaultOperator", ODUtil.getSelectedOperator(loopCriteria));
		
		putValueArrayInJSONObject(jsonCriteria, "availableOperators", ODUtil.getDefinedOperators(loopCriteria, getMessageResources(), getLocale()));

		// Presence of the key decides this branch, not a non-null value.
		if(currentValues != null && currentValues.containsKey(name)) {
			Object value = currentValues.get(name);
			if(value != null && value.getClass().isArray()) {
				putValueArrayInJSONObject(jsonCriteria, "values", (Object[])value);
			}
			else {
				jsonCriteria.put("value", value);
			}
		}
		else {
			stringValues = loopCriteria.getSearchValues();
			values = new Object[stringValues.length];
			boolean isInOperator = loopCriteria.getOperator() == 64 || loopCriteria.getOperator() == 128; // IN / NOTIN operators
			if (isInOperator && stringValues.length == 2 && (stringValues[0] == null || stringValues[0].isEmpty()) && (stringValues[1] == null || stringValues[1].isEmpty()) ){
				// special case - if operator is IN/NOTIN and both values are null or empty,
				// only one empty value is put in the JSON 'values'
				values = new String[] {""};
			} else {
				// For IN/NOTIN each stored value may hold several entries joined by the configured
				// delimiter. They are split and flattened, null or empty strings are dropped, and
				// StringUtils.split also drops empty tokens: with delimiter ',' the values
				// {"a,,b", "", "c"} become {"a", "b", "c"}.
				if (isInOperator) {
					char delimiter = getInOperatorDelimiter(this.request);
					Logger.logDebug(this, methodName, this.request, "delimiter: " + delimiter);
					List<String> valueList = new LinkedList<String>();
					
					for (int i=0; i<stringValues.length; i++){
						if (stringValues[i]!= null && !stringValues[i].isEmpty()){
							valueList.addAll(Arrays.asList(StringUtils.split(stringValues[i], delimiter)));
						}
					}
					stringValues = valueList.toArray(new String[valueList.size()]);
					// The values array is resized to the flattened count before conversion, so its
					// length can differ from getSearchValues().
					values = new Object[stringValues.length];
				}
				for(int i =0; i < stringValues.length; i++) {
					values[i] =	ODUtil.getJSONValueForODWEKString(this.request, stringValues[i], loopCriteria, false);
				}
			}
			putValueArrayInJSONObject(jsonCriteria, "values", values);
		}
		return jsonCriteria;
	}
	
	/**
	 * Retrieve the IN operator delimiter from the repository config, falling back to the settings config.
	 * A space is returned if no single-character delimiter is configured.
	 */
	public static char getInOperatorDelimiter(HttpServletRequest request) {	
		String delimiter = null;

		// Any exception, including an unparsable customProperties, is logged and ends in the space
		// default.
		try {
			// check repository config
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);
			delimiter = getInOperatorDelimiter(repositoryConfig.getCustomProperties());
			// A repository setting wins. The settings config is consulted only when the repository
			// has no entry.
			if (delimiter == null){
				// check settings config
				ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
				SettingsConfig settingConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
				delimiter = getInOperatorDelimiter(settingConfig.getCustomProperties());
			}
			
		} catch (Exception e) {
			Logger.logError(com.ibm.ecm.mediator.od.ODCriteriasMediator.class, "getInOperatorDelimiter", request, e);
		}
		
		// An empty or multi-character value, such as "||", falls back to a space.
		return (delimiter != null && delimiter.length() == 1) ? delimiter.charAt(0) : ' '; 
	}
	
	/**
	 * reads the 'IN_OPERATOR_DELIMITER' prop from the value of the customProperties field 
	 * of either a settings or repository config
	 * 
	 * @param customProperties - the config's 'customProperties' field JSON string
	 * @return the delimiter, or null if not set
	 * @throws IOException
	 */
	public static String getInOperatorDelimiter(String customProperties) throws IOException{
			// customProperties must be a JSON array of objects with "name" and "value". The first
			// IN_OPERATOR_DELIMITER entry wins, and a non-string value is returned through
			// toString: [{"name":"IN_OPERATOR_DELIMITER","value":";"}] yields ";".
			Object delimiter = null;
			
			if (customProperties != null && !customProperties.isEmpty()){
				JSONArray jsonArray = (JSONArray) JSONArray.parse(customProperties);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);
					if("IN_OPERATOR_DELIMITER".equals(jsonObj.get("name"))) {
						delimiter = jsonObj.get("value");
						break;
					}
				}
			}
			
			return (delimiter != null) ? delimiter.toString() : null;
	}
	
	@Override
	public JSONObject toJSONObject(){
		String methodName = "toJSONObject";
		
		JSONObject jsonObject = super.toJSONObject();
		
		//add items to toJSONObject
		jsonObject.put("template_name", getFolderName());
		jsonObject.put("template_label", getFolderName());
		jsonObject.put("template_desc", getFolderDescription());

		JSONUtils.put(jsonObject, "query_view", getHasSavedSearches());
		JSONUtils.put(jsonObject, "showFieldHoverHelp", getShowFieldHoverHelp());

		// forSearch needs formType to be exactly "search". Otherwise display formats are used and
		// displayCriterias gets no timezone conversion.
		boolean forSearch = (this.formType != null && this.formType.equals("search"));
		criteriaToJSONObject(jsonObject, "criterias", getCriterias(), forSearch);
		criteriaToJSONObject(jsonObject, "displayCriterias", getDisplayCriterias(), forSearch);

		// Convert date types for index fields to timezone difference attribute.
		DateUtil.populateTimeZoneOffsetsToItemTypeAttributesJson((JSONArray) jsonObject.get("criterias"), this.request, true);
		if(forSearch){
			DateUtil.populateTimeZoneOffsetsToItemTypeAttributesJson((JSONArray) jsonObject.get("displayCriterias"), this.request, true);			
		}
		
		
		Logger.logDebug(this, "toJSONObject", this.request, "Returning JSON: " + jsonObject.toString());
		
		return jsonObject;
	}
	
	
	/**
	 * Create a Vector of ODCriteriaBean objects from a JSONObject and set them as the criterias
	 * Note: this method does not look at 'selected' flag in the criteria, all criterias will be added
	 * @param jsonObject - JSON object when '{...}' would convert into a JSONObject 
	 * @param folder - ODFolder object that these criteria are for
	 * @param language - language used for the date format symbols
	 * @throws Exception 
	 */
	public void fromJSONObject(JSONObject jsonObject, ODFolder folder, String language) throws Exception {
		
		// Every criterion name must exist in the folder, since its default format decides the data
		// type. "value" takes precedence over "values", and with neither present the bean gets
		// null values. Empty strings and non-date types pass through unchanged.
		super.fromJSONObject(jsonObject);
		
		setFolderName((String) jsonObject.get("template_name"));
		
		DateFormatSymbols symbols = ODUtil.getDateFormatSymbols(language);

		JSONArray criteriasJsonArray = (JSONArray)jsonObject.get("criterias");

		JSONObject criteria = null;
		ODCriteriaBean criteriaHolder = null;		

		Vector criterias = new Vector(criteriasJsonArray.size());		
		
		for(int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray.size() ; iCriteriaCounter++){			
			criteria = (JSONObject)criteriasJsonArray.get(iCriteriaCounter);
					
			criteriaHolder = new ODCriteriaBean();

			//use 'id' if present, otherwise fall back to 'name'
			String criteriaName = (String)criteria.get("id");
			if(criteriaName == null){
				criteriaName = (String)criteria.get("name");
			}
			criteriaHolder.setCriteriaName(criteriaName);
			
			//determine which type of value to deal with
			ODCriteria tempODCriteria = folder.getCriteria(criteriaName);
			
			String dataType = ODUtil.getCriteriaType(tempODCriteria, tempODCriteria.getDefaultFmt());
			//read the operator;
			int currentOperator = ODUtil.getOperand((String)criteria.get("operator"));
			criteriaHolder.setOperator(currentOperator);
							
			JSONArray valuesJsonArray;
			if(criteria.get("value") != null){
				Object value = criteria.get("value");
				valuesJsonArray = new JSONArray();
				valuesJsonArray.add(value);
			}else{
				valuesJsonArray = (JSONArray)criteria.get("values");				
			}						
			// A null here is stored on the bean as is.
			String[] tempValuesArray = null;			
			if(valuesJsonArray != null){
				tempValuesArray = new String[valuesJsonArray.size()];			
				for(int iValuesCounter = 0; iValuesCounter < valuesJsonArray.size(); iValuesCounter++){
					String value = valuesJsonArray.get(iValuesCounter).toString();
					if(dataType.equalsIgnoreCase("xs:date") && value.length() > 0){
						//user entered a date, need to convert from ISO to native format
						String dataFormat = tempODCriteria.getDefaultFmt();
						//if the default is null, assume short which is MM/DD/YY
						
						if(dataFormat == null){
							dataFormat = "MM/dd/yy";
						}
						Date date = DateUtil.parseISODate(value, false);
						tempValuesArray[iValuesCounter] = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
					}
					else if(dataType.equalsIgnoreCase("xs:time") && value.length() > 0){
						//user entered a time, need to convert from ISO to native format
						String dataFormat = tempODCriteria.getDefaultFmt();
						//if the default is null, assume HH.mm.ss
						
						if(dataFormat == null){
							dataFormat = "HH.mm.ss";
						}
						Date date = DateUtil.parseISODate(value, false);
						tempValuesArray[iValuesCounter] = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
					}
					else if(dataType.equalsIgnoreCase("xs:timestamp") && value.length() > 0){
						//user entered a date, need to convert from ISO to native format
						String dataFormat = tempODCriteria.getDefaultFmt();
						//if the default is null, assume short which is MM/DD/YY
						
						if(dataFormat == null){
							dataFormat = "MM/dd/yy";
						}
						
						Date date;
						// Zulu-qualified fields are parsed using the request, other fields without it
						if(tempODCriteria.getFieldQualifier() == 'Z'){
							date = DateUtil.parseISODate(value, this.request);
						}else{
							date = DateUtil.parseISODate(value, false);
						}
						tempValuesArray[iValuesCounter] = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
					}
					else{
						tempValuesArray[iValuesCounter] = value;						
					}					
				}				
			}
			
			criteriaHolder.setValues(tempValuesArray);
			
			criterias.add(criteriaHolder);
		}
		
		this.setCriterias(criterias.elements());
	}
	/**
	 * "name", "searchCriteria" and, per criterion, "dataType", "selectedOperator" and "values"
	 * must all be present. The data type comes from the JSON rather than the folder.
	 */
	public void fromSearchTemplateJSONObject(JSONObject jsonObject, ODFolder folder, String language) throws IOException {
		
		super.fromJSONObject(jsonObject);
		String methodName = "fromSearchTemplateJSONObject";
		
		setFolderName(jsonObject.get("name").toString());
		DateFormatSymbols symbols = ODUtil.getDateFormatSymbols(language);

		Logger.logDebug(this, methodName, this.request, "folder: " + folder.getName());

		JSONArray criteriasJsonArray = (JSONArray)jsonObject.get("searchCriteria");

		JSONObject criteria = null;
		ODCriteriaBean criteriaHolder = null;		

		Vector<ODCriteriaBean> criterias = new Vector<ODCriteriaBean>(criteriasJsonArray.size());		
		
		for(int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray.size() ; iCriteriaCounter++){			
			criteria = (JSONObject)criteriasJsonArray.get(iCriteriaCounter);
					
			criteriaHolder = new ODCriteriaBean();

			//use 'id' if present, otherwise fall back to 'name'
			String criteriaName = (String)criteria.get("id");
			if(criteriaName == null){
				criteriaName = criteria.get("name").toString();
			}
			criteriaHolder.setCriteriaName(criteriaName);
			
			//determine which type of value to deal with
			ODCriteria tempODCriteria = folder.getCriteria(criteriaName);
			Logger.logDebug(this, methodName, this.request, "criteria: " + criteriaName);

			String dataType = criteria.get("dataType").toString();
			//read the operator;
			int currentOperator = ODUtil.getOperand(criteria.get("selectedOperator").toString());
			criteriaHolder.setOperator(currentOperator);
							
			JSONArray valuesJsonArray = (JSONArray)criteria.get("values");						
			String[] tempValuesArray = new String[valuesJsonArray.size()];			
			for(int iValuesCounter = 0; iValuesCounter < valuesJsonArray.size(); iValuesCounter++){
				String value = valuesJsonArray.get(iValuesCounter).toString();
				try{
					boolean processDate = false;
					if(dataType.equalsIgnoreCase("xs:date") || dataType.equalsIgnoreCase("xs:time") || dataType.equalsIgnoreCase("xs:timestamp")){
						// Date-typed values are reformatted only when ODUtil.canGetDate accepts
						// them; other values pass through unchanged.
						processDate = ODUtil.canGetDate(this.request, value, tempODCriteria.getDefaultFmt(), dataType.equalsIgnoreCase("xs:timestamp"));
					}
					if(processDate){
						Logger.logDebug(this, methodName, this.request, "criteriaName: " + criteriaName);
						//user entered a date, need to convert from ISO to native format
						tempValuesArray[iValuesCounter] = formatDate(tempODCriteria, dataType, value,
								symbols);
					}else{
						tempValuesArray[iValuesCounter] = value;						
					}					
				}catch(Exception e){
					Logger.logError(this, methodName, this.request, e);
					throw new IOException(e);
				}
			}				
			
			criteriaHolder.setValues(tempValuesArray);
			
			criterias.add(criteriaHolder);
		}
		
		this.setCriterias(criterias.elements());
	}
	/**
	 * Returns null for an empty value or for a data type other than date, time or timestamp.
	 * Callers store that null as the criterion value.
	 */
	String formatDate(ODCriteria tempODCriteria, String dataType, String value, DateFormatSymbols symbols) throws Exception {
		String methodName = "formatDate";
		String formattedDate = null;
		if(dataType.equalsIgnoreCase("xs:date") && value.length() > 0){
			//user entered a date, need to convert from ISO to native format
			String dataFormat = tempODCriteria.getDefaultFmt();
			//if the default is null, assume short which is MM/DD/YY
			
			if(dataFormat == null){
				dataFormat = "MM/dd/yy";
			}
			try{
				Logger.logDebug(this, methodName, this.request, "format: " + dataFormat + ", value: " + value);
				Date date = DateUtil.parseISODate(value, false);
				formattedDate = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
			} catch(Exception e){
				// The fallback is chosen by the raw default format, so a null default format also
				// takes it. The value is then read as MM/dd/yy, rewritten as yyyy-MM-dd and
				// formatted again. A ParseException from this second attempt propagates. When the
				// default is exactly MM/dd/yy, the first failure leaves the result null.
				if(!"MM/dd/yy".equals(tempODCriteria.getDefaultFmt())){
					// try reverting back to MM/dd/yy and reformating to match ISO format and then trying again... 
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
					Logger.logDebug(this, methodName, this.request, "try format: MM/dd/yy, value: " + value);
					Date tempDate = sdf.parse(value);
					sdf.applyPattern("yyyy-MM-dd");
					String newDateString = sdf.format(tempDate);
					Logger.logDebug(this, methodName, this.request, "reformat: yyyy-MM-dd, value now: " + newDateString);
					Date date = DateUtil.parseISODate(newDateString, false);
					formattedDate = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
				}
			}
		}
		else if(dataType.equalsIgnoreCase("xs:time") && value.length() > 0){
			//user entered a time, need to convert from ISO to native format
			String dataFormat = tempODCriteria.getDefaultFmt();
			//if the default is null, assume HH.mm.ss
			
			if(dataFormat == null){
				dataFormat = "HH.mm.ss";
			}
			Date date = DateUtil.parseISODate(value, false);
			formattedDate = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
		}
		else if(dataType.equalsIgnoreCase("xs:timestamp") && value.length() > 0){
			//user entered a date, need to convert from ISO to native format
			String dataFormat = tempODCriteria.getDefaultFmt();
			Logger.logDebug(this, methodName, this.request, "getDefaultFmt(): " + dataFormat);

			//if the default is null, assume short which is MM/DD/YY
			
			if(dataFormat == null){
				dataFormat = "MM/dd/yy";
			}
			Date date = null;
			try{
				// The "%H" test looks at the raw default format before pattern conversion. The
				// defaulted "MM/dd/yy" never contains it, so the request-aware parse needs both a
				// 'Z' qualifier and a time-bearing format.
				boolean formatContainsTime = (dataFormat.indexOf("%H") > -1);
				if(tempODCriteria.getFieldQualifier() == 'Z' && formatContainsTime){
					date = DateUtil.parseISODate(value, this.request);
				}else{
					date = DateUtil.parseISODate(value, false);
				}
				formattedDate = new SimpleDateFormat(ODUtil.getSimpleDateFormat(dataFormat), symbols).format(date);
			}catch (IllegalArgumentException e){
				// if value is not an iso date, then skip formatting and leave value as is
				formattedDate = value;
				Logger.logDebug(this, methodName, this.request, "not-a-date value: " + value);
			}
		}
		Logger.logDebug(this, methodName, this.request, "formatted value: " + formattedDate);
		return formattedDate;
	}

	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}
}
