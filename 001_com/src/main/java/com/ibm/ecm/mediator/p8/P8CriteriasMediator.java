/*
 * Holds the settings of a P8 search template (object stores, folders, classes, property criteria,
 * text search, display options and validity flags) and turns them into one JSON object for the
 * client through toJSONObject. That method starts from the superclass JSON and then appends object
 * stores, folders and classes. Each criterion is then enriched from its property description: data
 * type, cardinality, choice list, marking set, min and max, sorted valid values and allowed
 * operators. It reads the inherited request, locale, objectStore and propertyDescriptionList, so
 * these must be set before it is called. resolveCommonChoiceList and isSearchingAllClasses decide
 * which choice list a criterion gets when several classes are searched.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.BinaryList;
import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionBinary;
import com.filenet.api.meta.PropertyDescriptionBoolean;
import com.filenet.api.meta.PropertyDescriptionDateTime;
import com.filenet.api.meta.PropertyDescriptionFloat64;
import com.filenet.api.meta.PropertyDescriptionId;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionString;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.search.p8.P8SearchDefinition.SearchInObjectStore;
import com.ibm.ecm.search.p8.P8SearchTemplate.CriteriaLayout;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate.Macros;
import com.ibm.ecm.util.SearchTemplate.SearchClass;
import com.ibm.ecm.util.SearchTemplate.SearchFolder;
import com.ibm.ecm.util.SearchTemplate.TextSearchCriterion;
import com.ibm.ecm.util.SearchTemplate.TextSearchType;
import com.ibm.ecm.util.SearchTemplateBase.ObjectType;
import com.ibm.ecm.util.SearchTemplateBase.ResultsDisplay;
import com.ibm.ecm.util.SearchTemplateBase.VersionOption;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.P8ChoiceListUtil;
import com.ibm.ecm.util.p8.P8MarkingSetUtil;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8CriteriasMediator extends P8AttributesBaseMediator {

	private String id;
	private String name;
	private String description;
	private String productName;
	/**
	 * Each entry becomes one search_objectstores element, with the symbolic name sent as "name"
	 * and getName() sent as "displayName".
	 */
	private List<SearchInObjectStore> objectStores;
	private ObjectType objectType;
	private List<SearchFolder> folders;
	private List<SearchClass> classes;
	private VersionOption versionOption;
	/**
	 * When the list is non-empty, the first element is also sent alone as textSearchCriteria; with
	 * two or more, every element, including the first, goes under search_text_criteria.
	 */
	private List<TextSearchCriterion> textSearchCriteria;
	/**
	 * Null is treated like cascade; in cascade mode string criteria also carry a textSearchable
	 * flag, which changes the operators they get.
	 */
	private TextSearchType textSearchType;
	private ResultsDisplay resultsDisplay;
	/**
	 * Boolean rather than boolean so that unset (null) can be told apart: the getter reports
	 * false, and toJSONObject leaves the autoRun key out entirely. showInTree works the same way.
	 */
	private Boolean autoRun;
	private Boolean showInTree;
	private CriteriaLayout textSearchCriteriaLayout;
	private boolean operatorHidden;
	private boolean criteriaRelationshipHidden;
	private boolean autoResolved;
	/**
	 * The invalid* flags are not computed here; they are copied unchanged into the JSON by
	 * toJSONObject.
	 */
	private boolean invalidRepository;
	private boolean invalidFolder;
	private boolean invalidClass;
	private boolean invalidFileType;
	private boolean invalidProperty;
	private boolean invalidTextSearch;
	private boolean propertyTextAnded;
	private Macros macros;
	/**
	 * Switches where a criterion's choice list comes from, and when true stops a criterion from
	 * falling back to a root-class property lookup.
	 */
	private boolean icnSearch;
	/**
	 * Raw list; toJSONObject casts each element to SearchCriterion and overwrites its data type,
	 * display name and cardinality in place.
	 */
	private List criteria;

	public boolean isInvalidRepository() {
		return invalidRepository;
	}

	public void setInvalidRepository(boolean invalidRepository) {
		this.invalidRepository = invalidRepository;
	}

	public boolean isInvalidFolder() {
		return invalidFolder;
	}

	public void setInvalidFolder(boolean invalidFolder) {
		this.invalidFolder = invalidFolder;
	}

	public boolean isInvalidClass() {
		return invalidClass;
	}

	public void setInvalidClass(boolean invalidClass) {
		this.invalidClass = invalidClass;
	}

	public boolean isInvalidFileType() {
		return invalidFileType;
	}

	public void setInvalidFileType(boolean invalidFileType) {
		this.invalidFileType = invalidFileType;
	}

	public boolean isInvalidProperty() {
		return invalidProperty;
	}

	public void setInvalidProperty(boolean invalidProperty) {
		this.invalidProperty = invalidProperty;
	}

	public boolean isInvalidTextSearch() {
		return invalidTextSearch;
	}

	public void setInvalidTextSearch(boolean invalidTextSearch) {
		this.invalidTextSearch = invalidTextSearch;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescrition(String description) {
		this.description = description;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setObjectStores(List<SearchInObjectStore> objectStores) {
		this.objectStores = objectStores;
	}
	
	
	public List<SearchInObjectStore> getObjectStores() {
		return objectStores;
	}

	/**
	 * Public and lazily defaulted, so code reading the field directly may still see null until
	 * getFormType has run once.
	 */
	public String formType = null;
	
	/**
	 * Sent to the client under the key query_view, not under its own name.
	 */
	public boolean hasSavedSearches = false;
	
	/* ************************************
	 * Criteria View and Editor attributes
	 */
	public boolean andSearch = true;

	public boolean isAndSearch() {
		return andSearch;
	}

	public void setAndSearch(boolean andSearch) {
		this.andSearch = andSearch;
	}

	public P8CriteriasMediator(HttpServletRequest request, MessageResources resources, Locale locale){
		super(request, resources, locale);
	}
	
	protected P8CriteriasMediator(HttpServletRequest request, BaseMediator baseMediator){
		super(request, baseMediator);
	}

	public List<SearchFolder> getFolders() {
		return folders;
	}

	public void setFolders(List<SearchFolder> folders) {
		this.folders = folders;
	}

	public List<SearchClass> getClasses() {
		return classes;
	}

	public void setClasses(List<SearchClass> classes) {
		this.classes = classes;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	public List getCriteria() {
		return criteria;
	}
	
	public boolean getHasSavedSearches(){
		return hasSavedSearches;
	}
	
	public void setHasSavedSearches(boolean hasSavedSearches) {
		this.hasSavedSearches = hasSavedSearches;
	}

	public void setCriteria(List criteria) {
		this.criteria = criteria;
	}

	public VersionOption getVersionOption() {
		return versionOption;
	}

	public void setVersionOption(VersionOption versionOption) {
		this.versionOption = versionOption;
	}

	public List<TextSearchCriterion> getTextSearchCriteria() {
		return textSearchCriteria;
	}

	public void setTextSearchCriteria(List<TextSearchCriterion> textSearchCriteria) {
		this.textSearchCriteria = textSearchCriteria;
	}

	public TextSearchType getTextSearchType() {
		return textSearchType;
	}

	public void setTextSearchType(TextSearchType textSearchType) {
		this.textSearchType = textSearchType;
	}
	
	public ResultsDisplay getResultsDisplay() {
		return resultsDisplay;
	}

	public void setResultsDisplay(ResultsDisplay resultsDisplay) {
		this.resultsDisplay = resultsDisplay;
	}

	/**
	 * Stores the default "search" in the field when it is null, so later reads of the public field
	 * also see "search".
	 */
	public String getFormType() {
		if ( formType == null){
			//Default value
			formType = "search" ;
		}
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}
	

	public void setAutoRun(Boolean autoRun) {
		this.autoRun = autoRun;
	}
	
	/**
	 * A null autoRun counts as false.
	 */
	public boolean getAutoRun() {
		return autoRun != null && autoRun.booleanValue();
	}
	
	public void setShowInTree(Boolean showInTree) {
		this.showInTree = showInTree;
	}
	
	public boolean getShowInTree() {
		return showInTree != null && showInTree.booleanValue();
	}

	public CriteriaLayout getTextSearchCriteriaLayout() {
		return textSearchCriteriaLayout;
	}
	
	public void setTextSearchCriteriaLayout(CriteriaLayout textSearchCriteriaLayout) {
		this.textSearchCriteriaLayout = textSearchCriteriaLayout;
	}

	public boolean isOperatorHidden() {
		return operatorHidden;
	}

	public void setOperatorHidden(boolean operatorHidden) {
		this.operatorHidden = operatorHidden;
	}
	
	public boolean isCriteriaRelationshipHidden() {
		return criteriaRelationshipHidden;
	}

	public void setCriteriaRelationshipHidden(boolean criteriaRelationshipHidden) {
		this.criteriaRelationshipHidden = criteriaRelationshipHidden;
	}

	public boolean isAutoResolved() {
		return autoResolved;
	}

	public void setAutoResolved(boolean autoResolved) {
		this.autoResolved = autoResolved;
	}

	public boolean isPropertyTextAnded() {
		return propertyTextAnded;
	}

	public void setPropertyTextAnded(boolean propertyTextAnded) {
		this.propertyTextAnded = propertyTextAnded;
	}
	
	public Macros getMacros() {
		return macros;
	}

	public void setMacros(Macros macros) {
		this.macros = macros;
	}
	
	public boolean isIcnSearch() {
		return icnSearch;
	}

	public void setIcnSearch(boolean icnSearch) {
		this.icnSearch = icnSearch;
	}
	

	/**
	 * Returns the superclass JSON unchanged when no object type is set; otherwise appends this
	 * template's settings and one criterias element per criterion, with operators always set by
	 * one of the branches below.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject(){
		final String METHOD_NAME = "toJSONObject";
		Logger.logEntry(this, METHOD_NAME, request);
		JSONObject jsonObject = super.toJSONObject();
		// The early return also guards the toString call on the object type below.
		if (getObjectType() == null) {
			Logger.logDebug(this, METHOD_NAME, request, "Returning JSON: " + jsonObject.toString());
			return jsonObject;
		}		
		jsonObject.put("id", getId());
		jsonObject.put("name", getName());
		jsonObject.put("description", getDescription());
		jsonObject.put("productName", getProductName());
		if (objectStores != null){
			Iterator<SearchInObjectStore> i = objectStores.iterator();
			while (i.hasNext()){
				SearchInObjectStore os = i.next();
				JSONObject osJSON = new JSONObject();
				osJSON.put("id", os.getId());
				osJSON.put("name", os.getSymbolicName());
				osJSON.put("displayName",os.getName());
				osJSON.put("repositoryId", os.getRepositoryId());
				JSONUtils.accumulate(jsonObject, "search_objectstores", osJSON);
			}
		}
		jsonObject.put("objectType", getObjectType().toString());
		jsonObject.put("andSearch", isAndSearch());
		jsonObject.put("query_view", new Boolean(getHasSavedSearches()));
		jsonObject.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));
		if (folders != null){
			Iterator<SearchFolder> i = folders.iterator();
			while (i.hasNext()){
				SearchFolder folder = i.next();
				JSONObject folderJSON = new JSONObject();
				folderJSON.put("id", folder.getId());
				folderJSON.put("pathName", folder.getPathName());
				folderJSON.put("searchSubfolders", folder.isSearchSubfolders());
				// Each folder's view must be non-null, since toString is called on it.
				folderJSON.put("view", folder.getView().toString());
				folderJSON.put("objectStoreId", folder.getObjectStoreId());
				folderJSON.put("objectStoreName",folder.getObjectStoreName());
				folderJSON.put("itemId", folder.getItemId());
				JSONUtils.accumulate(jsonObject, "search_folders", folderJSON);
			}
		}
		if (classes != null){
			Iterator<SearchClass> i = classes.iterator();
			while (i.hasNext()){
				SearchClass subclass = i.next();
				JSONObject classJSON = new JSONObject();
				// Only while template_name is absent does a class fill the template fields, so
				// normally the first class in the list supplies template_name, template_label and
				// the top-level searchSubclasses.
				if ( jsonObject.get("template_name") == null ){
					jsonObject.put("template_name", subclass.getName());
					jsonObject.put("template_label", subclass.getDisplayName());
					jsonObject.put("searchSubclasses", subclass.isSearchSubclasses());
				}
				classJSON.put("name", subclass.getName());
				classJSON.put("displayName", subclass.getDisplayName());
				classJSON.put("objectType", subclass.getObjectType().toString());
				classJSON.put("searchSubclasses", subclass.isSearchSubclasses());	
				// Each class's object type and edit property must be non-null, since toString is
				// called on them.
				classJSON.put("editProperty", subclass.getEditProperty().toString());
				classJSON.put("itemId", subclass.getItemId());
				JSONUtils.accumulate(jsonObject, "search_classes", classJSON);
			}
		}
		String dataType = null;
		String criteriaFormat = null;
		Iterator criteriaIterator = null;
		if (criteria != null){
			criteriaIterator = criteria.iterator();
		}
		// text search cascading is applied when textSearchType is unset or cascade
		boolean cascade = (textSearchType == null || textSearchType == TextSearchType.cascade);
		// Choice lists for the inherited property description list are loaded once, before any
		// criterion is handled.
		P8ChoiceListUtil.loadChoiceLists(request, propertyDescriptionList, objectStore);
		while (criteriaIterator != null && criteriaIterator.hasNext()){
			
			SearchCriterion loopCriteria = (SearchCriterion) criteriaIterator.next();
			JSONObject jsonCriteria = new JSONObject();
			String symName = loopCriteria.getName();
			PropertyDescription propertyDescription = null;
			// Linear search by symbolic name through the inherited descriptions; the first match
			// wins.
			for ( int i = 0; i < propertyDescriptionList.size() && propertyDescription == null ; i++ ){
				PropertyDescription candidateDescription = (PropertyDescription) propertyDescriptionList.get( i );
				if ( candidateDescription.get_SymbolicName().equals( symName )){
					propertyDescription = candidateDescription;
					break;
				}
			}
			
			// Outside ICN search, a property absent from the list is looked up on the Folder or
			// Document root class, depending on the object type.
			if ( propertyDescription == null && !icnSearch ){
				propertyDescription = getPropertyDescription(symName);
			}
			jsonCriteria.put("name", symName);
			// The format comes from the data type stored on the criterion, read before a found
			// description overwrites it.
			criteriaFormat = getFormat(loopCriteria.getDataType());
			if (criteriaFormat != null){
				jsonCriteria.put("format", criteriaFormat);
			}

			// Keeps the stored data type so the branch without a description can still derive
			// operators from it.
			dataType = loopCriteria.getDataType();
			if (propertyDescription != null){		   		
				// These setters change the SearchCriterion objects held in criteria, so the update
				// persists after this call.
				loopCriteria.setDataType(P8Util.getDataType(propertyDescription));
				String displayName = P8Util.getPropertyDisplayName(request, propertyDescription);
				loopCriteria.setDisplayName(displayName);
				loopCriteria.setCardinality(propertyDescription.get_Cardinality().toString());
				jsonCriteria.put("cardinality", loopCriteria.getCardinality());
				jsonCriteria.put("description", propertyDescription.get_DescriptiveText());
			}else{
				Logger.logDebug(this, METHOD_NAME, request, "No property descripition for: " + symName);
			}
			jsonCriteria.put("dataType", loopCriteria.getDataType());
			jsonCriteria.put("label",loopCriteria.getDisplayName());
			jsonCriteria.put("readOnly", loopCriteria.isReadOnly());
			jsonCriteria.put("hidden", loopCriteria.isHidden());
			jsonCriteria.put("required", loopCriteria.isRequired());
			// Placeholders so the keys always exist; they are replaced only when a property
			// description is found.
			jsonCriteria.put("minValue", "");
			jsonCriteria.put("maxValue", "");
			jsonCriteria.put("maxEntry", "");
			jsonCriteria.put("itemId", loopCriteria.getItemId());
			
			// for advanced search criteria, operators are defined as string list
			List<String> operators = null;
			
			jsonCriteria.put("defaultOperator", loopCriteria.getOperator());
				
			// Social properties can get a localized label; ClbTags is rebranded and gets
			// string-list operators, and count properties get SOCIAL_COUNT_PROPERTY_OPERATORS.
			// Operators set here are not recomputed later.
			if (P8SocialCollaborationProxy.isSocialSummaryProperty(symName)) {
				String socialLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel(symName, request, locale);
				if (socialLabel != null) {
					jsonCriteria.put("label", socialLabel);
				}
				if (symName.equals("ClbTags")) { 
					rebrandTagsProperty(jsonCriteria);
					operators = P8Util.getPropertyOperators("ClbTags", TypeID.STRING, Cardinality.LIST, false, false);
				}
				else if (P8SocialCollaborationProxy.isSocialSummaryCountProperty(symName)){
					operators = SOCIAL_COUNT_PROPERTY_OPERATORS;
				}
			}
			
			putValueArrayInJSONObject(jsonCriteria,"values",loopCriteria.getValues());
			putValueArrayInJSONObject(jsonCriteria,"displayValues",loopCriteria.getDisplayValues());

			// In ICN search the alternate choice list id decides the source: null means the
			// property's own choice list, a non-empty id means that list, and an empty string
			// means no choice list is added.
			if ( icnSearch ){
				if ( propertyDescription != null ){
					String choiceId = getAlternateChoiceList(propertyDescription.get_SymbolicName());
					if ( choiceId == null ){
						P8ChoiceListUtil.addChoiceList(request, propertyDescription, objectStore, jsonCriteria);
					}
					else if (choiceId.length() > 0 ){
						P8ChoiceListUtil.addChoiceList(request, propertyDescription, choiceId, objectStore, jsonCriteria );
					}
				}
			}
			else {
				// Outside ICN search the choice list must be one that the searched classes share;
				// a null result adds nothing.
				ChoiceList cl = resolveCommonChoiceList( loopCriteria.getName() );
				if( cl != null ){
					P8ChoiceListUtil.addChoiceList(request, cl, null, jsonCriteria);
				}
			}
			if ( propertyDescription != null ){
				// An empty array by default, so a description without selections still yields an
				// empty validValues array when that key is written.
				String[] validValues = new String[0];
				P8MarkingSetUtil.addMarkingSet(request, propertyDescription, objectStore, jsonCriteria);
				String maxEntry = "";
				String minValue = "";
				String maxValue = "";
				boolean usesLongColumn = false;
				boolean textSearchable = false;
				
				// format min and max values for date property and gather all valid values for all types of properties
				try{				
					// Each typed branch copies the property's selection list and turns it into
					// strings. Date, float and integer values are sorted ascending and strings
					// case-insensitively, so beta, Alpha, gamma become Alpha, beta, gamma. Binary,
					// id and boolean values keep list order.
					if (propertyDescription instanceof PropertyDescriptionDateTime){
											
						PropertyDescriptionDateTime pdDateTime = (PropertyDescriptionDateTime)propertyDescription;
						Date date = pdDateTime.get_PropertyMinimumDateTime();
						if(date != null) {
							// Dates are formatted through WCDateFormat with the request, so min,
							// max and selections share one format.
							minValue = WCDateFormat.getDateString(request, date.getTime(), false);
						}
						date = pdDateTime.get_PropertyMaximumDateTime();
						if(date != null) {
							maxValue = WCDateFormat.getDateString(request, date.getTime(), false);
						}				
						
						DateTimeList dtList = pdDateTime.get_PropertySelectionsDateTime();
						List<Date> sortedValues = new ArrayList<Date>();
						if (dtList.size() > 0){
							// The array is sized to the selection list and filled from the sorted
							// copy, so index i holds the i-th smallest value.
							validValues = new String[dtList.size()];
							for (int i=0;i< dtList.size();i++){
								sortedValues.add((Date)dtList.get(i));
							}
							Collections.sort(sortedValues);
							for (int i=0;i< sortedValues.size();i++){
								validValues[i] = WCDateFormat.getDateString(request, sortedValues.get(i).getTime(), false);
							}
						}
						
					}else if (propertyDescription instanceof PropertyDescriptionFloat64){
						PropertyDescriptionFloat64 pdFloat64 = (PropertyDescriptionFloat64)propertyDescription;
						if(pdFloat64.get_PropertyMinimumFloat64() != null) {
							minValue = pdFloat64.get_PropertyMinimumFloat64().toString();
						}					
						if(pdFloat64.get_PropertyMaximumFloat64() != null){
							maxValue = pdFloat64.get_PropertyMaximumFloat64().toString();
						}
									
						Float64List fList = pdFloat64.get_PropertySelectionsFloat64();
						List sortedValues = new ArrayList();
						if (fList.size() > 0){
							validValues = new String[fList.size()];
							for (int i=0;i< fList.size();i++){
								sortedValues.add(fList.get(i));
							}
							Collections.sort(sortedValues);
							for (int i=0;i< sortedValues.size();i++){
								validValues[i] = sortedValues.get(i).toString();
							}
						}
						
					}else if (propertyDescription instanceof PropertyDescriptionInteger32){
						PropertyDescriptionInteger32 pdInteger32 = (PropertyDescriptionInteger32)propertyDescription;
						if(pdInteger32.get_PropertyMinimumInteger32() != null) {
							minValue =  pdInteger32.get_PropertyMinimumInteger32().toString();
						}
						if(pdInteger32.get_PropertyMaximumInteger32() != null){
							maxValue = pdInteger32.get_PropertyMaximumInteger32().toString();
						}
						Integer32List iList = pdInteger32.get_PropertySelectionsInteger32();
						List sortedValues = new ArrayList();
						if (iList.size() > 0){
							validValues = new String[iList.size()];					
							for (int i=0;i< iList.size();i++){
								sortedValues.add(iList.get(i));
							}
							Collections.sort(sortedValues);
							for (int i=0;i< sortedValues.size();i++){
								validValues[i] = sortedValues.get(i).toString();
							}
						}
					}else if (propertyDescription instanceof PropertyDescriptionString){
						PropertyDescriptionString pdString = (PropertyDescriptionString)propertyDescription;
						if (pdString.get_MaximumLengthString() != null) {
							maxEntry = pdString.get_MaximumLengthString().toString();
						}
						
						StringList sList = pdString.get_PropertySelectionsString();
						List sortedValues = new ArrayList();
						if (sList.size() > 0){
							validValues = new String[sList.size()];
							for (int i=0;i< sList.size();i++){
								sortedValues.add(sList.get(i).toString());
							}
							Collections.sort(sortedValues, String.CASE_INSENSITIVE_ORDER);
							for (int i=0;i< sortedValues.size();i++){
								validValues[i] = sortedValues.get(i).toString();
							}
							
						}
						
						// add usesLongColumn flag and textSearchable flag for advanced search criteria
						usesLongColumn = pdString.get_UsesLongColumn();
						// usesLongColumn stays false for non-string properties and is passed to
						// the operator lookup below.
						jsonCriteria.put("usesLongColumn", usesLongColumn);
						
						if(cascade) { // only in cascade mode
							textSearchable = pdString.get_IsCBREnabled();
							jsonCriteria.put("textSearchable", textSearchable);
						}
						
					}else if (propertyDescription instanceof PropertyDescriptionBinary){
						PropertyDescriptionBinary pdBinary = (PropertyDescriptionBinary)propertyDescription;
						if (pdBinary.get_MaximumLengthBinary() != null) {
							maxEntry = pdBinary.get_MaximumLengthBinary().toString();
						}
						
						
						BinaryList bList = pdBinary.get_PropertySelectionBinary();
						if (bList.size() > 0){
							validValues = new String[bList.size()];
							for (int i=0;i< bList.size();i++){
								validValues[i] = bList.get(i).toString();
							}
						}
					}else if (propertyDescription instanceof PropertyDescriptionId){
						PropertyDescriptionId pdId = (PropertyDescriptionId)propertyDescription;
						IdList idList = pdId.get_PropertySelectionsId();
						if (idList.size() > 0){
							validValues = new String[idList.size()];
							for (int i=0;i< idList.size();i++){
								validValues[i] = idList.get(i).toString();
							}
						}
					}else if (propertyDescription instanceof PropertyDescriptionBoolean){
						PropertyDescriptionBoolean pdBoolean = (PropertyDescriptionBoolean)propertyDescription;
						BooleanList bList = pdBoolean.get_PropertySelectionsBoolean();
						if (bList.size() > 0){
							validValues = new String[bList.size()];
							for (int i=0;i< bList.size();i++){
								validValues[i] = bList.get(i).toString();
							}
						}
					}
				} catch (Exception e) {
					// Any failure while reading the description is logged and the criterion is
					// still sent, keeping whatever min, max and valid values were set before the
					// failure.
					Logger.logError(this, METHOD_NAME, request, e);
				}
				
				jsonCriteria.put("minValue", minValue);
				jsonCriteria.put("maxValue", maxValue);
				jsonCriteria.put("maxEntry", maxEntry);
				// Valid values are sent when exactly one class is searched, or when the property
				// has no alternate choice list; with two classes and an alternate list the key is
				// left out.
				if ((this.classes != null && this.classes.size() == 1) 
						|| !hasAlternateChoiceList(propertyDescription.get_SymbolicName())){			
					putValueArrayInJSONObject(jsonCriteria,"validValues",validValues);
				}	
				
				if (operators == null) {
					// Operators follow the description's data type and cardinality, plus the
					// long-column and text-searchable flags set above.
					operators = P8Util.getPropertyOperators(symName, propertyDescription.get_DataType(), propertyDescription.get_Cardinality(), usesLongColumn, textSearchable);
				}
			}
			else {
				if (operators == null) {
					// Without a description, operators come from the criterion's original data
					// type string and are treated as single-valued.
					operators = P8Util.getPropertyOperators(symName, P8Util.getTypeId(dataType), Cardinality.SINGLE, false, false);
				}
			}
			
			// for advanced search criteria, operators are returned as string list
			JSONArray operatorArray = new JSONArray();
			operatorArray.addAll(operators);
			jsonCriteria.put("availableOperators", operatorArray);	
			
			JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
		}
		
		// Version option, the property/text AND flag and macros are grouped under moreOptions; the
		// AND flag is always present, the other two only when set.
		JSONObject optionCriteria = new JSONObject();
		VersionOption versionOption = getVersionOption();
		if (versionOption != null){
			optionCriteria.put("versionOption", getVersionOption().toString());
		}
		optionCriteria.put("propertyTextAnded", isPropertyTextAnded());		
		if (macros != null) {
			optionCriteria.put("macros", macros.toJSON());
		}
		
		jsonObject.put("moreOptions", optionCriteria);
		
		if(textSearchCriteria != null && textSearchCriteria.size() > 0) {
			// The first text criterion is always sent alone; the full list is added only when
			// there are two or more.
			jsonObject.put("textSearchCriteria", textSearchCriteria.get(0).toJSON());
			
			if(textSearchCriteria.size() > 1) {
				for(TextSearchCriterion criterion : textSearchCriteria) {
					JSONUtils.accumulate(jsonObject, "search_text_criteria", criterion.toJSON());
				}
			}
		}
		
		// search document text criteria visibility for advanced search flow
		if(textSearchCriteriaLayout != null) {
			jsonObject.put("textCriteriaLayout", textSearchCriteriaLayout.toJSON());
		}
		
		// documents that contain text search
		if(textSearchType != null) {
			jsonObject.put("textSearchType", textSearchType.toString());
		}
		
		if(resultsDisplay != null) {
			jsonObject.put("resultsDisplay", resultsDisplay.toJSON());
		}

		if (autoRun != null) {
			jsonObject.put("autoRun", autoRun.booleanValue());
		}
		
		if (showInTree != null) {
			jsonObject.put("showInTree", showInTree.booleanValue());
		}
		
		// These flags are always written, even when false, unlike the optional keys above.
		jsonObject.put("operatorHidden", operatorHidden);
		jsonObject.put("criteriaRelationshipHidden", criteriaRelationshipHidden);
		jsonObject.put("autoResolved", autoResolved);
		jsonObject.put("invalidRepository",invalidRepository);
		jsonObject.put("invalidClass", invalidClass);
		jsonObject.put("invalidFolder", invalidFolder);
		jsonObject.put("invalidFileType", invalidFileType);
		jsonObject.put("invalidProperty", invalidProperty);
		jsonObject.put("invalidTextSearch", invalidTextSearch);

		Logger.logDebug(this, METHOD_NAME, request, "Returning JSON: " + jsonObject.toString());
		
		return jsonObject;
	}
	
	/**
	 * Returns the choice list every searched class defining the property shares, else the property
	 * template's list when searching all classes or when the classes disagree, else null. Example:
	 * classes A, B and C all define the property and A and B use list X but C has none; at C the
	 * result is cleared and the template fallback runs.
	 */
	private ChoiceList resolveCommonChoiceList( String propertyName ){
		ChoiceList commonChoiceList = null;	
		List<String> classNames = new ArrayList<String>();
		int count = 0;
		boolean choiceListPresent = false;
		PropertyDescription p = null;
		// Collects the classes whose property descriptions include the property; p keeps the
		// description from the last such class.
		if (!isSearchingAllClasses() && classes != null) {
			for( SearchClass searchClass : classes ){
				String className = searchClass.getName();
				ClassDescription classDesc = P8Util.getCachedCD(objectStore, className);
				List<PropertyDescription> pdl = P8Util.getPropertyDescriptions(classDesc, false, false, true, false, true);
				for( PropertyDescription pd : pdl ){
					if( propertyName.equals(pd.get_SymbolicName()) ){
						p = pd;
						classNames.add(className);
						break;
					}
				}
			}
		}
		// A list found only from the second class onward, a different list in a later class, or a
		// class without a list after one that had one, all clear the result and end the walk. If
		// no class has a list, the result stays null and no fallback runs unless all classes are
		// searched.
		for( String className : classNames ){
			ClassDescription classDesc = P8Util.getCachedCD(objectStore, className);
			ChoiceList choiceList = P8ChoiceListUtil.getChoiceList(request, propertyName, objectStore, classDesc);
			if( choiceList != null ){
				if( commonChoiceList == null ){				
					choiceListPresent = true;				
					if( count > 0 ){
						// choice list present in the second class or greater, but not all
						commonChoiceList = null;
						break;
					}
					else{
						commonChoiceList = choiceList;
					}
				}
				else if( choiceList.getObjectReference().getObjectIdentity().equals(commonChoiceList.getObjectReference().getObjectIdentity()) ){
					// two classes have the same choice list
				}
				else{
					// two classes have different choice lists
					commonChoiceList = null;
					break;
				}
			}
			else{
				if( choiceListPresent ){
					// choice list present in previous classes, but not this one
					commonChoiceList = null;
					break;
				}
			}	
			count++;
		}
		// When all classes are searched the walk above finds nothing, so p is null here and the
		// root-class description is fetched.
		if( isSearchingAllClasses() || (choiceListPresent && commonChoiceList == null)){
			// either searching all classes or querying classes with
			// different choice list
			if( p == null ){
				p = getPropertyDescription(propertyName);
			}
			PropertyTemplate propertyTemplate = null;
			try{
				// System-generated or system-owned properties are not given a template, so they
				// end with no choice list. Any exception here, including one from reading p, is
				// logged as a warning and the result stays null.
				propertyTemplate = (p.get_IsSystemGenerated() || p.get_IsSystemOwned()) ? null : P8Util.getPropertyTemplate(objectStore, p.get_Id());
		    }
		    catch(Exception e){
		    	Logger.logWarning(this, "resolveCommonChoiceList", request, "Failed to fetch the property template: " + propertyName);
		    }
			if(propertyTemplate != null){
				commonChoiceList = P8ChoiceListUtil.getChoiceList(request, propertyTemplate, objectStore);
			}
		}
		return commonChoiceList;
	}
	
	/**
	 * True with no classes, or with exactly one class that is the root (Folder for folder
	 * searches, else Document, compared case-insensitively) searched with subclasses; Document
	 * without subclasses gives false.
	 */
	private boolean isSearchingAllClasses(){
		String root = (objectType == ObjectType.folder) ? "Folder" : "Document";
		return classes == null || classes.isEmpty() || 
				(classes.size() == 1 && 
				root.equalsIgnoreCase(classes.get(0).getName()) &&
				classes.get(0).isSearchSubclasses());			
	}
		
	/**
	 * Any object type other than folder, including null, uses the Document class for the lookup.
	 */
	private PropertyDescription getPropertyDescription(String propertyName){
		return P8Util.getPropertyDescription(objectStore, (objectType == ObjectType.folder) ? "Folder" : "Document", propertyName);
	}
}
