package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.ChildSearchCriteria;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.text.Collator;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Class for handling JSON transformation of search criteria.
 */

public class CMSearchCriteriaMediator extends BaseMediator{
	/**
	 * Validation flags are only ever set through their setters; toJSONObject reports each one
	 * under a key of the same name.
	 */
	private SearchTemplate searchTemplate = null;
	/**
	 * Looked up by name in getAttribute for criteria outside a child component. When null, those
	 * criteria get no attribute-derived fields.
	 */
	private dkCollection attributes = null;
   	private dkCollection childComponents = null;
	/**
	 * When null, top-level criteria get an empty validValues array instead of a lookup.
	 */
	private dkCollection foreignKeys = null;
	private boolean autoResolved = false;
	private boolean invalidRepository = false;
	private boolean invalidFolder = false;
	private boolean invalidClass = false;
	private boolean invalidFileType = false;  
	private boolean invalidProperty = false;
	private boolean invalidTextSearch = false;   
	private boolean invalidWork = false;
	/**
	 * Defaults to true, so display names include the attribute group unless a caller turns this
	 * off.
	 */
	private boolean includeAttrGroupInAttrDisplayName = true;
	
	/**
	 * Constructor
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public CMSearchCriteriaMediator(HttpServletRequest request, MessageResources resources, Locale locale){
		super(request,resources,locale);
	}
	
	protected CMSearchCriteriaMediator(HttpServletRequest request, BaseMediator baseMediator){
		super(request, baseMediator);
	}
	
	/**
	 * Whether the specified repository is valid in the current user's repository
	 * list or not
	 * 
	 * @return true if the specified repository is invalid
	 */
	
	public boolean isInvalidRepository() {
		return invalidRepository;
	}

	/**
	 * Sets whether the specified repository is valid or not
	 * 
	 * @param invalidRepository
	 *            true if the specified repository is not in the user's repository
	 *            list
	 */
	
	public void setInvalidRepository(boolean invalidRepository) {
		this.invalidRepository = invalidRepository;
	}
	
	/**
	 * Whether the specified folder in the template is valid or not
	 * 
	 * @return true if the folder is invalid
	 */
	
	public boolean isInvalidFolder() {
		return invalidFolder;
	}

	/**
	 * Sets whether the specified folder in the template is valid or not
	 * 
	 * @param invalidFolder
	 *            true if the specified folder in the template is invalid
	 */
	
	public void setInvalidFolder(boolean invalidFolder) {
		this.invalidFolder = invalidFolder;
	}

	/**
	 * Whether the specified class in the template is valid or not
	 * 
	 * @return true if the class is invalid
	 */
	
	public boolean isInvalidClass() {
		return invalidClass;
	}

	/**
	 * Sets whether the specified class in the template is valid or not
	 * 
	 * @param invalidClass
	 *            true if specified class in the template is invalid
	 */
	
	public void setInvalidClass(boolean invalidClass) {
		this.invalidClass = invalidClass;
	}

	/**
	 * Whether the specified file type in the template is valid or not
	 * 
	 * @return true if the file type is invalid
	 */
	
	public boolean isInvalidFileType() {
		return invalidFileType;
	}

	/**
	 * Sets whether the specified file type in the template is valid or not
	 * 
	 * @param invalidFileType
	 *            true if the file type is invalid
	 */
	
	public void setInvalidFileType(boolean invalidFileType) {
		this.invalidFileType = invalidFileType;
	}

	/**
	 * Whether the specified property is a valid in the class
	 * 
	 * @return true if the property is invalid in the class
	 */
	
	public boolean isInvalidProperty() {
		return invalidProperty;
	}

	/**
	 * Sets whether the specified property is a valid in the class
	 * 
	 * @param invalidProperty
	 *            true if the specified property is invalid in the class
	 */
	
	public void setInvalidProperty(boolean invalidProperty) {
		this.invalidProperty = invalidProperty;
	}

	/**
	 * Whether the text search of the template is valid or not
	 * 
	 * @return true if the text search of the template is invalid
	 */
	
	public boolean isInvalidTextSearch() {
		return invalidTextSearch;
	}

	/**
	 * Sets whether the text search of the template is valid or not
	 * 
	 * @param invalidTextSearch
	 *            true if the text search of the template is invalid
	 */
	
	public void setInvalidTextSearch(boolean invalidTextSearch) {
		this.invalidTextSearch = invalidTextSearch;
	}

	/**
	 * Whether the to-be-deleted search template is in use as a search results
	 * column in some work lists
	 * 
	 * @return true if the search template is referenced in a work list
	 */
	
	public boolean isInvalidWork() {
		return invalidWork;
	}

	/**
	 * Sets whether the to-be-deleted search template is in use as a search
	 * results column in some work lists or not
	 * 
	 * @param invalidWork
	 *            true if the to-be-deleted search template is in use as a
	 *            search results column in some work lists
	 */
	
	public void setInvalidWork(boolean invalidWork) {
		this.invalidWork = invalidWork;
	}
	
	/**
	 * Get the search template
	 * 
	 * @return searchTemplate
	 */
	
	public SearchTemplate getSearchTemplate() {
		return searchTemplate;
	}

	/**
	 * Set the search template
	 * 
	 * @param searchTemplate
	 *            search template
	 */
	
	public void setSearchTemplate(SearchTemplate searchTemplate) {
		this.searchTemplate = searchTemplate;
	}
	
	/**
	 * Get the attributes
	 * 
	 * @return attributes
	 */
	
	public dkCollection getAttributes() {
		return attributes;
	}

	/**
	 * Set the attributes 
	 * 
	 * @param attributes
	 *            attributes
	 */
	
	public void setAttributes(dkCollection attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Get the child component definitions
	 * 
	 * @return child component definitions
	 */
	
	public dkCollection getChildComponents() {
		return childComponents;
	}

	/**
	 * Set the child component definitions
	 * 
	 * @param childComponents
	 *            child component definitions
	 */
	
	public void setChildComponents(dkCollection childComponents) {
		// Stores the filtered collection, not the argument, so getChildComponents can return fewer
		// entries than were passed in. A child criterion naming a filtered-out component gets no
		// attribute definition, and its group keeps its raw name as label.
		this.childComponents = CMBaseUtil.filterPrivateChildComponents(childComponents);
	}

	/**
	 * Get the foreign keys
	 * 
	 * @return foreign keys
	 */
	
	public dkCollection getForeignKeys() {
		return foreignKeys;
	}

	/**
	 * Set the foreign keys
	 * 
	 * @param foreignKeys
	 *            foreign keys
	 */
	
	public void setForeignKeys(dkCollection foreignKeys) {
		this.foreignKeys = foreignKeys;
	}
	
	/**
	 * Set whether the folder path, class or repository parameters from the template
	 * were auto-resolved or not
	 * 
	 * @param autoResolved
	 *            true if the folder path, class or repository parameters from the template were
	 *            auto-resolved
	 */
	
	public void setAutoResolved(boolean autoResolved) {
		this.autoResolved = autoResolved;
	}

	/**
	 * True if the folder path, class or repository parameters from the template
	 * were auto-resolved
	 * 
	 * @return true if the folder path, class or repository parameters from the template are
	 *         auto-resolved
	 */
	
	public boolean isAutoResolved() {
		return autoResolved;
	}
	
	/**
	 * Get whether or not to include the attribute group in the attribute display name
	 * 
	 * @return includeAttrGroupInAttrDisplayName
	 * 				true to include to attribute group in the attribute display name,
	 * 				false otherwise
	 */
	
	public boolean getIncludeAttrGroupInAttrDisplayName() {
		return includeAttrGroupInAttrDisplayName;
	}

	/**
	 * Set whether or not to include the attribute group in the attribute display name
	 * 
	 * @param includeAttrGroupInAttrDisplayName
	 * 					true to include the attribute group in the attribute display name,
	 * 					false otherwise)
	 */
	
	public void setIncludeAttrGroupInAttrDisplayName(boolean includeAttrGroupInAttrDisplayName) {
		this.includeAttrGroupInAttrDisplayName = includeAttrGroupInAttrDisplayName;
	}	
	
	/**
	 * Overrides the toJSONObject method so all the Java entities will be
	 * converted to JSONObject format.
	 * 
	 * @return JSONObject including all Java entities
	 */
	
	@Override
	public JSONObject toJSONObject(){
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		// Starts from the base mediator's JSON, so base keys survive unless a key below overwrites
		// them.
		JSONObject json = super.toJSONObject();
		
		// Every read below dereferences searchTemplate, so it must be set first. Any exception,
		// including one from a null template, is logged and recorded as a general error, and the
		// partly built JSON is still returned.
		try {
			json.put("template_name",searchTemplate.getFirstClassName());
			json.put("template_label",searchTemplate.getFirstClassDisplayName());
			json.put("objectType",searchTemplate.getObjectType()!=null?searchTemplate.getObjectType().toString():null);
			json.put("andSearch", searchTemplate.isAndSearch());
			json.put("autoRun", searchTemplate.isAutoRun());
			json.put("showInTree", searchTemplate.isShowInTree());
			json.put("showInTree", searchTemplate.isShowInTree());
			json.put("autoResolved",isAutoResolved());
			json.put("invalidRepository", invalidRepository);
			json.put("invalidClass", invalidClass);
			json.put("invalidFolder", invalidFolder);
			json.put("invalidFileType", invalidFileType);
			json.put("invalidProperty", invalidProperty);
			json.put("invalidTextSearch", invalidTextSearch);
			json.put("invalidWork", invalidWork);
			
			List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
			// search_classes is only added inside the loop, so a null or empty class list leaves
			// the key absent. The same holds for search_folders and criterias below.
			if(classes != null){
				Iterator<SearchTemplate.SearchClass> i = classes.iterator();
				while ( i.hasNext() ){
					SearchTemplate.SearchClass searchClass = i.next();
					JSONObject classJSON = new JSONObject();
					classJSON.put("name", searchClass.getName());
					classJSON.put("displayName", searchClass.getDisplayName());
					JSONUtils.accumulate(json, "search_classes",classJSON);
				}
			}
			
			List<SearchTemplate.SearchFolder> folders = searchTemplate.getFolders();
			if(folders != null){
				Iterator<SearchTemplate.SearchFolder> i = folders.iterator();
				while ( i.hasNext() ){
					SearchTemplate.SearchFolder folder = i.next();
					JSONObject folderJSON = new JSONObject();
					folderJSON.put("id",folder.getId());
					folderJSON.put("pathName", folder.getPathName());
					folderJSON.put("searchSubfolders",folder.isSearchSubfolders());
					folderJSON.put("view",folder.getView().toString());
					folderJSON.put("repositoryId", folder.getObjectStoreId());
					JSONUtils.accumulate(json, "search_folders",folderJSON);					
				}
			}
			
			//Add the criterias to the JSON ojbect.
			
			List<SearchCriteria> criteria = searchTemplate.getSearchCriteria();
			if(criteria != null){
				Iterator<SearchCriteria> i = criteria.iterator();
				while(i.hasNext()){
					SearchCriteria criteriaEntry = i.next();
					// Criteria keep template order. An entry that is neither a SearchCriterion nor
					// a ChildSearchCriteria is dropped without notice.
					if(criteriaEntry instanceof SearchCriterion){
						JSONObject criterionJSON = createSearchCriterionJSONObj((SearchCriterion)criteriaEntry, null);
						JSONUtils.accumulate(json,"criterias",criterionJSON);
					}else if(criteriaEntry instanceof ChildSearchCriteria){
						ChildSearchCriteria child = (ChildSearchCriteria)criteriaEntry;
						JSONObject childJSON = new JSONObject();
						childJSON.put("template_name", child.getName());
						// Falls back to the component name when no child component definition
						// matches.
						childJSON.put("template_label", getChildComponentDisplayName(child.getName()));
						List<SearchCriterion> childCriterionList = child.getSearchCriteria();
						JSONArray childCriteriaJSON = new JSONArray();
						for(SearchCriterion childCriterion : childCriterionList){
							// Passing the child name makes getAttribute search the child component
							// definitions. It also forces an empty validValues list for these
							// criteria.
							JSONObject criterionJSON= createSearchCriterionJSONObj(childCriterion,child.getName());
							childCriteriaJSON.add(criterionJSON);
						}
						childJSON.put("criterias",childCriteriaJSON);
						// Child groups share the criterias key with plain criteria; a group is
						// told apart by its own template_name and nested criterias array.
						JSONUtils.accumulate(json,"criterias",childJSON);
					}
				}
			}	
						
			//Add the text criteria to the JSON object.
			
			SearchTemplate.TextSearchCriterion textSearchCriteria = searchTemplate.getFirstTextSearchCriterion();
			if(textSearchCriteria != null){
				json.put("textSearchCriteria", textSearchCriteria.toJSON());
			}
			
			//Add the more options criteria to the JSON object.
			
			JSONObject optionCriteria = new JSONObject();
			SearchTemplateBase.VersionOption verOption = searchTemplate.getVersionOption();
			if(verOption != null){
				optionCriteria.put("versionOption",verOption.toString());
			}
			
			optionCriteria.put("propertyTextAnded", searchTemplate.isPropertyTextAnded());
			
			SearchTemplate.Macros macros = searchTemplate.getMacros();
			if(macros != null){
				optionCriteria.put("macros",macros.toJSON());
			}
			
			json.put("moreOptions", optionCriteria);	
			
			//Add the other search properties to the JSON object
			
			SearchTemplateBase.ResultsDisplay resultsDisplay = searchTemplate.getResultsDisplay();
			if(resultsDisplay != null){
				json.put("resultsDisplay",resultsDisplay.toJSON());
			}			
		}
		catch( Exception e )
		{
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", e.getLocalizedMessage());
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " + json.toString());
		Logger.logExit(this, methodName, request);
		return json;		
	}
	
	/**
	 * Create JSONObject for a search criterion
	 * 
	 * @param criterion
	 *            search criterion
	 * @param childComponentName
	 *            child component name, or null for no child component
	 * @return the created JSONObject representing a search criterion
	 */
	
	private JSONObject createSearchCriterionJSONObj(SearchCriterion criterion, String childComponentName){
		// get criterion name
		String name = criterion.getName();
		// get attribute definition for criterion
		DKAttrDefICM attrib = getAttribute(name, childComponentName);
		// create search criterion
		JSONObject criterionJSON = new JSONObject();
		// add criterion name
		criterionJSON.put("name",name);
		// add criterion label
		criterionJSON.put("label",getAttributeDisplayName(name, attrib));
		// add data type
		criterionJSON.put("dataType",criterion.getDataType());
		// add readOnly flag
		criterionJSON.put("readOnly",criterion.isReadOnly());
		// add hidden flag
		criterionJSON.put("hidden",criterion.isHidden());
		// add required flag
		criterionJSON.put("required",criterion.isRequired());
		// Without an attribute definition only name, label, flags, operator and values are
		// written, plus system attribute fields for system properties.
		if(attrib != null){
			// if there is an attribute definition, add these additional properties
			// add maximum entries
			int size = attrib.getSize();
			// Example: a type 6 attribute of size 10 reports maxEntry 12.
			if(attrib.getType() == 6){
				// attribute type 6 allows 2 extra characters
				size = size+2;
			}			
			// A size of 0 omits maxEntry entirely rather than sending 0.
			if(size != 0){
				criterionJSON.put("maxEntry",size);
			}
			// add minimal value
			criterionJSON.put("minValue",CMUtil.getMin(attrib));
			// add maximal value
			criterionJSON.put("maxValue",CMUtil.getMax(attrib));
			// add nullable flag
			criterionJSON.put("nullable",attrib.isNullable());
			// add textSearchable flag
			criterionJSON.put("textSearchable",attrib.isTextSearchable());			
			// gets valid values for this attribute
			Object[] validValues = (childComponentName == null && foreignKeys != null)?CMUtil.getValidValues(request, attrib, getForeignKeys(), null):new Object[0];
			// Sorted with the request locale's Collator, so order follows the user's language.
			// Collator.compare casts both arguments to String, so every valid value must be a
			// String or sorting throws ClassCastException.
			Arrays.sort(validValues, Collator.getInstance(request.getLocale()));
			putValueArrayInJSONObject(criterionJSON, "validValues", validValues);
			// Called even when foreignKeys is null.
			criterionJSON.put("hasDependentAttributes",CMUtil.isForeignKeyAttr(request, attrib, foreignKeys));
			JSONArray operatorArray = new JSONArray();
			// The data type comes from the stored criterion, but nullable and text-searchable come
			// from the live attribute definition.
			List<String> operators = CMUtil.getPropertyOperators(criterion.getDataType(), attrib.isNullable(), attrib.isTextSearchable());
			operatorArray.addAll(operators);
			// add available operators for this search criterion
			criterionJSON.put("availableOperators", operatorArray);
		}else if(CMUtil.isSystemProperty(name)){
			// if there is no associated attribute definition, but this is a system
			// property, then add these system properties to json
			criterionJSON.putAll(CMUtil.getJSONSystemAttrDef(request,CMSearchConstants.SystemAttribute.valueOf(name),false));
		}
		// add default operators for this search criterion
		criterionJSON.put("defaultOperator", criterion.getOperator());
		// add values for this search criterion
		putValueArrayInJSONObject(criterionJSON, "values", criterion.getValues());
		// add display values for this search criterion
		putValueArrayInJSONObject(criterionJSON, "displayValues", criterion.getDisplayValues());
		// return search criterion
		return criterionJSON;
	}
	
	/**
	 * Get the attribute definition for the given name.
	 * 
	 * @param name attribute name
	 * @param childComponentName child component name, or null to retrieve a
	 *            regular attribute
	 * @return attribute definition or null if not found
	 */
	
	public DKAttrDefICM getAttribute(String name, String childComponentName){
		// Returns the first definition whose name matches. Entries whose iteration throws
		// DKUsageError are skipped rather than failing the lookup.
		DKAttrDefICM attrib = null;
		
		// get attributes
		dkCollection attributes = this.attributes;
		// check for child component
		if (childComponentName != null) {
			// look up the attribute in the child component
			if (childComponents != null) {
				dkIterator i= childComponents.createIterator();
				while( i.more() )
				{
					DKComponentTypeDefICM componentType;
					try {
						componentType = (DKComponentTypeDefICM)i.next();
					} catch (DKUsageError e) {
						continue;
					}
					
					// The first component with a matching name decides the result. If getAttr
					// fails there, null is returned without checking later components.
					if (childComponentName.equals(componentType.getName())) {
						try {
							return (DKAttrDefICM)componentType.getAttr(name);
						} catch (Exception e) {
							return null;
						}

					}
				}
			}
		} else {
			if(this.attributes != null){
				dkIterator i= attributes.createIterator();
				while( i.more() )
				{
					try {
						attrib = (DKAttrDefICM)i.next();
					} catch (DKUsageError e) {
						continue;
					}
					
					// name may be null here; equals then returns false and the search continues.
					if( attrib.getName().equals(name ) )
					{
						return attrib;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the attribute display name 
	 * 
	 * @param name attribute name
	 * @param attrib attribute definition
	 * @return displayName attribute display name
	 */
	
	private String getAttributeDisplayName(String name, DKAttrDefICM attrib){
		
		String displayName;
		// The system property check runs first, so a system name gets its system label even when
		// an attribute definition exists.
		if (CMUtil.isSystemProperty(name)) {
			// compute display name for system attribute
			CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(name);
			// A custom label configured for the system attribute takes precedence over the
			// localized message.
			displayName = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
			if (null == displayName) {
				displayName = MessageUtil.getMessage(getLocale(), sa.getMessageKey());
			}
		} else {
			// compute display name for regular attribute
			displayName = attrib!=null ? CMUtil.getDisplayName(attrib, includeAttrGroupInAttrDisplayName) : name;
		}
		
		return displayName;
		
	}
	
	
	/**
	 * Get the display name for a child component.
	 * 
	 * @param name
	 *            child component name
	 * @return the child component display name
	 */
	
	private String getChildComponentDisplayName(String name) {

		// Defaults to the raw name when childComponents is null or no component matches.
		String displayName = name;

		if (childComponents != null) {
		
			dkIterator i = childComponents.createIterator();
			
			while (i.more()) {

				DKComponentTypeDefICM componentType;
				
				try {
					componentType = (DKComponentTypeDefICM) i.next();
				} 
				catch (DKUsageError e) {
					continue;
				}
				
				if (componentType.getName().equals(name)) {
					// The component description serves as its display name; the first matching
					// component wins.
					displayName = componentType.getDescription();
					break;
				}
			}
		}
		
		return displayName;
	}

}
