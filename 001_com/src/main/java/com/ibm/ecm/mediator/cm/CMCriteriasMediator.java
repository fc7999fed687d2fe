package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ChildSearchCriteria;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

/**
 * This is the mediator for criteria template. It provides data for frontend to render the item type
 * criteria.
 */
public class CMCriteriasMediator extends BaseMediator {

    private static final long serialVersionUID = 3496039375197416613L;

    /**
     * Transient, so this enumeration is excluded when the mediator is serialized.
     */
    public transient Enumeration attrDefs = null;
    private DKSequentialCollection attrColl = null;

    // child components
    private DKSequentialCollection childComponents = null;

    // foreign keys
    private DKSequentialCollection foreignKeys = null;

    private CMItem item = null; // import item

    private Locale libraryServerLocale = null;

    public String itemTypeName = null;

    public DKComponentTypeDefICM itemType = null; // CM item type

    // template desc
    public String itemTypeDescription = null;

    // the type of form (search or import)
    public String formType = null;

    public Hashtable attrNameValuePairs = null;

    // indicates if the application server has identified versionable attributes
    // or if ICM will provide the identification at search
    public boolean versionDefByApp = false;

    // indicates if the user has saved searches
    public boolean hasSavedSearches = false;

    public MessageResources messageResources = null;

    private boolean showFieldHoverHelp = false;

    // flag used to determine if the title for each attribute will contain the attribute group name;
    // passed to the CMUtil.getDisplayName method
    private boolean includeAttrGroupInAttrDisplayName = true;
    
    public CMCriteriasMediator(HttpServletRequest request, MessageResources messageResources,
            Locale locale) {
        super(request, messageResources, locale);
    }

    protected CMCriteriasMediator(HttpServletRequest request, BaseMediator baseMediator) {
        super(request, baseMediator);
    }

    public Enumeration getAttrDefs() {
        return attrDefs;
    }

    public Hashtable getAttrNameValuePairs() {
        return attrNameValuePairs;
    }

    public void setItem(CMItem item) {
        this.item = item;
    }

    public void setAttrNameValuePairs(Hashtable attrNameValuePairs) {
        this.attrNameValuePairs = attrNameValuePairs;
    }

    public boolean getHasSavedSearches() {
        return hasSavedSearches;
    }

    public void setHasSavedSearches(boolean hasSavedSearches) {
        this.hasSavedSearches = hasSavedSearches;
    }

    public boolean getVersionDefByApp() {
        return versionDefByApp;
    }

    public void setVersionDefByApp(boolean versionDefByApp) {
        this.versionDefByApp = versionDefByApp;
    }

    public void setAttrDefs(Enumeration criterias) {
        this.attrDefs = criterias;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public void setItemTypeName(String folderName) {
        this.itemTypeName = folderName;
    }

    public String getItemTypeDescription() {
        return itemTypeDescription;
    }

    public void setItemTypeDescription(String itemTypeDescription) {
        this.itemTypeDescription = itemTypeDescription;
    }

    public String getFormType() {
        // A null form type is stored as "search" on first read, so later reads and the JSON output
        // agree.
        if (formType == null) {
            this.formType = "search";
        }
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public DKSequentialCollection getAttrColl() {
        return attrColl;
    }

    public void setAttrColl(DKSequentialCollection attrColl) {
        this.attrColl = attrColl;
    }

    public boolean getIncludeAttrGroupInAttrDisplayName() {
        return this.includeAttrGroupInAttrDisplayName;
    }

    public void setIncludeAttrGroupInAttrDisplayName(boolean includeAttrGroupInAttrDisplayName) {
        this.includeAttrGroupInAttrDisplayName = includeAttrGroupInAttrDisplayName;
    }

    /**
     * Serialize mediator to JSONObject
     * 
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() {
        final String methodName = "toJSONObject";
        Logger.logEntry(this, methodName, request);

        JSONObject jsonObject = super.toJSONObject();

        try {
            // template_label and template_desc both carry the item type description.
            jsonObject.put("template_name", getItemTypeName());
            jsonObject.put("template_label", getItemTypeDescription());
            jsonObject.put("template_desc", getItemTypeDescription());
            JSONUtils.put(jsonObject, "parm_version_def_by_app", getVersionDefByApp());
            JSONUtils.put(jsonObject, "showFieldHoverHelp", getShowFieldHoverHelp());

            // When errors already exist, only the header fields above are returned. Attributes and
            // child components are skipped.
            if (getErrors().size() > 0) {
                Logger.logExit(this, methodName, request);
                return jsonObject;
            }

            // System properties are added only for an import form with an item set. getFormType
            // treats a null form type as "search".
            if (getFormType().equals("import") && item != null) {
                // add item properties into the results
                setPropertiesInfo(jsonObject, item);
            }

            // populate the attributes and their values

            jsonObject = convertAttrCollectionToJSON(jsonObject, getAttrColl(), null);

            // populate CM child components and their attributes

            Logger.logDebug(this, methodName, request, "\nSub Entities of '" + getItemTypeName() + "':");

            // setChildComponents must have been called first. Otherwise the failure here is caught
            // below and reported as a general error.
            dkIterator iter = getChildComponents().createIterator();
            while (iter.more()) {
                DKComponentTypeDefICM compType = (DKComponentTypeDefICM) iter.next();

                Logger.logDebug(this, methodName, request, "     - " + compType.getName() + ":  "
                        + compType.getDescription());

                JSONObject childComp = new JSONObject();
                childComp.put("template_name", compType.getName());
                childComp.put("template_label", compType.getDescription());
                childComp.put("template_desc", compType.getDescription());

                JSONUtils.put(childComp, "parm_minCardinality", compType.getCardinalityMin());
                JSONUtils.put(childComp, "parm_maxCardinality", compType.getCardinalityMax());

                DKSequentialCollection childCompAttrColl = (DKSequentialCollection) compType.listAllAttributes();
                // Child attributes are collected under the child's own "criterias" key, with names
                // prefixed by the child component name.
                convertAttrCollectionToJSON(childComp, childCompAttrColl, compType.getName());

                // add child component json to jsonobject
                JSONUtils.accumulate(jsonObject, "parm_childcomponents", childComp);

            }

        } catch (DKException e) {
            Logger.logError(this, methodName, request, e);
            addError("error.exception.general", CMUtil.getUserFriendlyDkErrorMessage(e,
                    getMessageResources()));
        } catch (Throwable t) {
            Logger.logError(this, methodName, request, t);
            addError("error.exception.general", t.getLocalizedMessage());
        }

        Logger.logExit(this, methodName, request);
        return jsonObject;
    }

    /**
     * Convert the collection of attribute definitions to json equivalents
     * 
     * @param jsonObject , contains the entity that holds the attribute definitions
     * @param attributeCollection , contains the collection of attribute collections
     * @param childCompName , indicates the name of the child component, if the entity is a child component, if
     *            missing, the entity is considered CM document or folder
     * @throws DKException
     * @throws Exception
     */
    public JSONObject convertAttrCollectionToJSON(JSONObject jsonObject,
            DKSequentialCollection attributeCollection, String childCompName) throws DKException,
            Exception {
        final String methodName = "convertAttrCollectionToJSON";
        Logger.logEntry(this, methodName, request);

        // Each call appends to the "criterias" key of the given jsonObject and returns that same
        // object.
        dkIterator iter = attributeCollection.createIterator();
        while (iter.more()) {
            DKAttrDefICM attr = (DKAttrDefICM) iter.next();
            JSONObject jsonCriteria = createJsonFromAttrDef(attr, childCompName, jsonObject);
            if (jsonCriteria != null) {
                JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria);
            }

            attr = null;
        }

        // populate the time zone offsets to the json
        DateUtil.populateTimeZoneOffsetsToItemAttributesJson(
                (com.ibm.json.java.JSONArray) jsonObject.get("criterias"), this.request);

        Logger.logExit(this, methodName, request);

        return jsonObject;
    }

    /**
     * Creates JSON object from an attribute definition.
     * 
     * @param attr , The Attribute Defintion whose contents are being converted
     * @param childCompName , The name of the child component name if this attribute definition belongs to one
     * @return attribute in JSON format, null otherwise
     */
    public JSONObject createJsonFromAttrDef(DKAttrDefICM attr, String childCompName,
            JSONObject jsonObject) {
        final String methodName = "createJsonFromAttrDef";

        // Only add the attribute if it is one of the supported types...
        if ((attr.getType() == 4
                || attr.getType() == 3
                || attr.getType() == 10
                || attr.getType() == 5
                || attr.getType() == 6
                || attr.getType() == 7
                || attr.getType() == 9
                || attr.getType() == 8
                || attr.getType() == 2
                || attr.getType() == 1)
                && attr.isQueryable()) {
            JSONObject jsonCriteria = new JSONObject();

            String attrName = attr.getName();
            // for child components use this name format: childCompName/attrName
            if (childCompName != null) {
                attrName = childCompName + "/" + attrName;
            }
            jsonCriteria.put("name", attrName);
            Logger.logDebug(this, methodName, request, "attrName: " + attrName);

            String type = CMUtil.getCriteriaType(attr);
            Logger.logDebug(this, methodName, request, "type: " + type);
            jsonCriteria.put("dataType", type);
            jsonCriteria.put("textSearchable", Boolean.valueOf(attr.isTextSearchable()));
            // Only non-search forms report the real required and readOnly flags. For "search" and
            // "searchFolder" required is always false and readOnly is not written.
            if (!getFormType().equals("search") && !getFormType().equals("searchFolder")) {
                JSONUtils.put(jsonCriteria, "required", !attr.isNullable());
                JSONUtils.put(jsonCriteria, "readOnly", !attr.isWriteable());
            } else {
                JSONUtils.put(jsonCriteria, "required", false);
            }

            Logger.logDebug(this, methodName, request, "is required: " + !attr.isNullable());
            JSONUtils.put(jsonCriteria, "fixedValue", false);
            JSONUtils.put(jsonCriteria, "ascending", false);
            String attrDisplayName = CMUtil.getDisplayName(attr, this.includeAttrGroupInAttrDisplayName);
            // label is HTML-escaped and label2 is the raw display name. For example, "A&B" gives
            // label "A&amp;B" and label2 "A&B".
            String encodedName = StringEscapeUtils.escapeHtml(attrDisplayName);
            Logger.logDebug(this, methodName, request, "label: " + encodedName);
            jsonCriteria.put("label", encodedName);
            jsonCriteria.put("label2", attrDisplayName);
            Logger.logDebug(this, methodName, request, "label2: " + attrDisplayName);

            String format = CMUtil.getFormat(attr, request);
            if (format != null) {
                jsonCriteria.put("format", format);
            }

            jsonCriteria.put("minValue", CMUtil.getMin(attr));
            Logger.logDebug(this, methodName, request, "attr.getMin(): " + CMUtil.getMin(attr));
            jsonCriteria.put("maxValue", CMUtil.getMax(attr));
            Logger.logDebug(this, methodName, request, "attr.getMax(): " + CMUtil.getMax(attr));
            int maxEntrySize = attr.getSize();
            // Worked example: a type 6 attribute of size 10 gets maxEntry 12. A resulting size of
            // 0 means no maxEntry key is written at all.
            if (attr.getType() == 6) {
                maxEntrySize++;
                maxEntrySize++; // two extra characters for this type
            }
            if (maxEntrySize != 0) {
                JSONUtils.put(jsonCriteria, "maxEntry", maxEntrySize);
                Logger.logDebug(this, methodName, request, "attr.getSize(): " + maxEntrySize);
            }
            int minEntrySize = 0;
            // minEntry is the attribute scale only for type 1. Every other type gets 0.
            if (attr.getType() == 1) {
                minEntrySize = attr.getScale();
            }
            JSONUtils.put(jsonCriteria, "minEntry", minEntrySize);
            Logger.logDebug(this, methodName, request, "minEntry = attr.getScale(): " + minEntrySize);

            Object[] validValues = CMUtil.getValidValues(request, attr, this.getForeignKeys(),
                    jsonObject);
            putValueArrayInJSONObject(jsonCriteria, "validValues", validValues);
            // hasDependentAttributes is true exactly when at least one valid value was found.
            JSONUtils.put(jsonCriteria, "hasDependentAttributes", (validValues.length > 0));

            Logger.logDebug(this, methodName, request, "this.getLocale(): " + getLocale());

            // With no name/value pairs set, the attribute's default value becomes the criterion
            // value.
            if (attrNameValuePairs == null) {
                String[] value = { attr.getDefaultValue() };

                Logger.logDebug(this, methodName, request, "Adding default values : " + value.length);

                jsonCriteria.put("values", attr.getDefaultValue());
            } else {
                if (childCompName != null) {
                    // need to fully qualify attribute names for child component attributes
                    Logger.logDebug(this, methodName, request, "Adding Attribute Values - attribName: "
                            + childCompName + "@$" + attr.getName());

                    // Child component values are looked up under childCompName + "@$" + attrName,
                    // not the "/" form used for the criterion name. The stored value must be an
                    // Object[]. Its rows go under validValues, as in the other child component lists.
                    Object[] childCompAttrValues = (Object[]) attrNameValuePairs.get(childCompName
                            + "@$" + attr.getName());
                    putValueArrayInJSONObject(jsonCriteria, "validValues", childCompAttrValues);
                } else {
                    Logger.logDebug(this, methodName, request, "Adding Attribute Values - attribName: "
                            + attr.getName() + " Value: " + attrNameValuePairs.get(attr.getName()));

                    // Top-level values are looked up by the plain attribute name. The stored value
                    // must be a String, or the cast fails.
                    jsonCriteria.put("values", (String) attrNameValuePairs.get(attr.getName()));
                }
            }

            JSONArray operatorArray = new JSONArray();
            // The operators offered depend on the criteria type and on whether the attribute is
            // nullable and text searchable.
            List<String> operators = CMUtil.getPropertyOperators(type, attr.isNullable(),
                    attr.isTextSearchable());
            operatorArray.addAll(operators);
            jsonCriteria.put("availableOperators", operatorArray);
            return jsonCriteria;

        }
        return null;
    }

    /**
     * Returns the internal operator constant that is used in to query the search engine
     * 
     * @param request
     * @param operator , the display operator coming from the front end
     * @return the internal operator, null if the operator is missing or is not one of the operators
     *         we support
     */
    public static String getOperatorFromDisplayValue(HttpServletRequest request, String operator) {
        final String methodName = "getOperatorFromDisplayValue";
        if ((operator == null) || operator.isEmpty()) {
            Logger.logDebug(CMCriteriasMediator.class, methodName, request, "op: null or empty");
            return null;
        }

        String op = null;

        // Matching ignores case. LIKE, STARTSWITH and ENDSWITH all map to LIKE, and their values
        // are shaped by replaceWildCardChars. IN and INANY both map to IN. An unrecognised
        // operator yields null.
        if (operator.equalsIgnoreCase("EQUAL")) {
            op = "=";
        } else if (operator.equalsIgnoreCase("NOTEQUAL")) {
            op = "!=";
        } else if (operator.equalsIgnoreCase("LIKE") || operator.equalsIgnoreCase("STARTSWITH")
                || operator.equalsIgnoreCase("ENDSWITH")) {
            op = "LIKE";
        } else if (operator.equalsIgnoreCase("NOTLIKE")) {
            op = "NOT LIKE";
        } else if (operator.equalsIgnoreCase("NOTIN")) {
            op = "NOT IN";
        } else if (operator.equalsIgnoreCase("NULL")) {
            op = "IS NULL";
        } else if (operator.equalsIgnoreCase("NOTNULL")) {
            op = "IS NOT NULL";
        } else if (operator.equalsIgnoreCase("CONTAINS")) {
            op = "contains-text-basic";
        } else if (operator.equalsIgnoreCase("IN") || operator.equalsIgnoreCase("INANY")) {
            op = "IN";
        } else if (operator.equalsIgnoreCase("LESS")) {
            op = "<";
        } else if (operator.equalsIgnoreCase("LESSOREQUAL")) {
            op = "<=";
        } else if (operator.equalsIgnoreCase("GREATEROREQUAL")) {
            op = ">=";
        } else if (operator.equalsIgnoreCase("GREATER")) {
            op = ">";
        } else if (operator.equalsIgnoreCase("BETWEEN")) {
            op = "BETWEEN";
        } else if (operator.equalsIgnoreCase("NOTBETWEEN")) {
            op = "NOT BETWEEN";
        }

        Logger.logDebug(CMCriteriasMediator.class, methodName, request, "op: " + op);
        return op;

    }

    /**
     * Builds the query criteria from the criteria of the given search template. Child component
     * criteria are named childCompName/criterionName.
     */
    public static ArrayList<CMQueryService.QueryCriterion> getQueryCriteria(
            HttpServletRequest request, SearchTemplate searchTemplate, CMQueryService queryService,
            MessageResources resources, Locale locale, boolean searchTimestampAsText) throws Exception {
        final String methodName = "getQueryCriteria";
        Logger.logEntry(CMCriteriasMediator.class, methodName, request);

        List<SearchCriteria> criteria = searchTemplate.getSearchCriteria();
        ArrayList<CMQueryService.QueryCriterion> retCrit = new ArrayList<CMQueryService.QueryCriterion>();

        Iterator<SearchCriteria> iterator = criteria.iterator();
        while (iterator.hasNext()) {
            SearchCriteria criteriaEntry = iterator.next(); 
            
            // Plain criteria are converted as they are. Child criteria are flattened into the same
            // list under childName/criterionName. Entries of any other kind are ignored.
            if(criteriaEntry instanceof SearchCriterion){
                SearchCriterion criterion = (SearchCriterion) criteriaEntry;        
		        retCrit.add(createQueryCriterion(request, queryService,criterion,
		                resources, locale, searchTimestampAsText));
            }
            else if(criteriaEntry instanceof ChildSearchCriteria){
            	ChildSearchCriteria childCritieraEntry = (ChildSearchCriteria)criteriaEntry;
            	List<SearchCriterion> childSearchCriteria = childCritieraEntry.getSearchCriteria();
            	for(SearchCriterion childCriterion:childSearchCriteria){
            		String criterionName = childCriterion.getName();
            		// The child criterion is renamed in place on the template itself, so after
            		// this call its name carries the childCompName/ prefix wherever the template
            		// is used.
            		childCriterion.setName(childCritieraEntry.getName()+"/"+criterionName);
            		retCrit.add(createQueryCriterion(request, queryService,childCriterion,
			                resources, locale, searchTimestampAsText));
            	}
            	
            }
            
        }

        Logger.logExit(CMCriteriasMediator.class, methodName, request);
        return retCrit;
    }

    /**
     * creates the QueryCriterion object based on the given Search Criterion.
     * 
     * @param request HTTP servlet request
     * @param queryService CMQueryService used to create the query criterion
     * @param criterion SearchCriterion
     * @param resources Message resources where error message come from
     * @param locale if no locale in request, then use this locale
     * @param searchTimestampAsText if true, timestamp values are passed through unconverted
     * @return QueryCriterion
     */

    private static CMQueryService.QueryCriterion createQueryCriterion(HttpServletRequest request,
            CMQueryService queryService, SearchCriterion criterion, MessageResources resources,
            Locale locale, boolean searchTimestampAsText) throws Exception {
        final String methodName = "createQueryCriterion";
        Logger.logEntry(CMCriteriasMediator.class, methodName, request);

        String[] values = null;
        String criteriaName = criterion.getName();
        Logger.logDebug(CMCriteriasMediator.class, methodName, request, "criteriaName : "
                + criteriaName);

        String displayOperator = criterion.getOperator();// gets displayValues for operators sent from front end
        String queryOperator = getOperatorFromDisplayValue(request, displayOperator);
        Logger.logDebug(CMCriteriasMediator.class, methodName, request, "displayOperator : "
                + displayOperator);
        Logger.logDebug(CMCriteriasMediator.class, methodName, request, "queryOperator : "
                + queryOperator);

        try {
            // checks if the operator provided is a null value operator
            if (!(displayOperator.equals("NULL") || displayOperator.equals("NOTNULL"))) {
                // gets values that need for query to send to middle tier
                values = criterion.getValues();
                for (int j = 0; j < values.length; j++) {
                    // Wildcard shaping runs before any date conversion. Empty values skip both the
                    // shaping and the date conversion and pass through unchanged.
                    String value = replaceWildCardChars(values[j], displayOperator);

                    // if it is a date field then convert it to format expected by ICM
                    if ((value != null) && (value.length() > 0)
                            && (criterion.getDataType().equals("xs:date") || criterion.getDataType()
                                    .equals("xs:time"))) {
                        value = DateUtil.getXQueryDateString(DateUtil.parseISODate(value, false));

                    }
                    // if it is a timestamp field that is not searched as text, then convert it to format
                    // expected by ICM
                    else if ((value != null) && (value.length() > 0)
                            && criterion.getDataType().equals("xs:timestamp")) {
                        // With searchTimestampAsText set, timestamp values keep the text the user
                        // entered. Otherwise they are parsed with the request and rewritten as an
                        // XQuery date string.
                        if (!searchTimestampAsText) {
                            value = DateUtil.getXQueryDateString(DateUtil.parseISODate(value, request));
                        }
                    }
                    // for null value operators there is no value specified
                    else if (displayOperator.equals("NULL") || displayOperator.equals("NOTNULL")) {
                        value = queryOperator;
                        values[j] = new String();
                    }

                    values[j] = value;
                    Logger.logDebug(CMCriteriasMediator.class, methodName, request, "value[" + j
                            + "] = " + value);
                }
            } else {// for null value need queryOperator as value
                values = new String[] { queryOperator };
                Logger.logDebug(CMCriteriasMediator.class, methodName, request, "value[" + 0 + "] = "
                        + queryOperator);
            }
        } catch (Exception e) {
            Logger.logError(CMCriteriasMediator.class, methodName, request, e);
            throw e;
        }

        Logger.logExit(CMCriteriasMediator.class, methodName, request);

        return queryService.new QueryCriterion(criteriaName, queryOperator, values);
    }

    /**
     * Replace and prepare drop in values for OOTB String field searches into something host API will
     * accept.
     * <OL>
     * <LI>Wildcards * and ? need to be changed to % and _ respectively
     * <LI>By default LIKE '%xxx%' for users who don't specify a wild card.
     * </OL>
     * 
     * @param value The value supplied in the Search criterion
     * @param displayOperator The display operator value
     * @return The new value updated with infered %
     */
    private static String replaceWildCardChars(String value, String displayOperator) {
        final boolean isStartsWith = displayOperator.equalsIgnoreCase("STARTSWITH");
        final boolean isEndsWith = displayOperator.equalsIgnoreCase("ENDSWITH");

        // Empty values and operators other than LIKE, NOTLIKE, STARTSWITH and ENDSWITH are
        // returned unchanged.
        if ((value.length() > 0)
                && (displayOperator.equalsIgnoreCase("LIKE")
                        || displayOperator.equalsIgnoreCase("NOTLIKE") || isStartsWith || isEndsWith)) {
            // Change whatever wildcards we have over.
            value = value.replace('*', '%');
            value = value.replace('?', '_');

            // Leave existing %'s in place, but for STARTSWITH and ENDSWITH
            // add a '%' at the other end
            if (isStartsWith) {
                value += "%";
            } else if (isEndsWith) {
                value = "%" + value;
            } else {
                value = "%" + value + "%";
            }
        }
        return value;
    }

    private void setPropertiesInfo(JSONObject jsonObject, CMItem item) {
        final String methodName = "setPropertiesInfo";

        // Properties are appended in this fixed order. If one fails, the ones before it stay in
        // "systemProperties" and the rest are skipped.
        try {
            JSONObject json;

            json = CMUtil.getJSONSystemAttrDef(request,
                    CMSearchConstants.SystemAttribute.createdTimestamp, true);
            json.put("values", "" + DateUtil.getISODateString(item.getCreateTimestamp(), true));
            JSONUtils.accumulate(jsonObject, "systemProperties", json);

            json = CMUtil.getJSONSystemAttrDef(request,
                    CMSearchConstants.SystemAttribute.createdBy, true);
            json.put("values", item.getCreateUserid());
            JSONUtils.accumulate(jsonObject, "systemProperties", json);

            json = CMUtil.getJSONSystemAttrDef(request,
                    CMSearchConstants.SystemAttribute.modifiedTimestamp, true);
            json.put("values", "" + DateUtil.getISODateString(item.getLastChangedTimestamp(), true));
            JSONUtils.accumulate(jsonObject, "systemProperties", json);

            json = CMUtil.getJSONSystemAttrDef(request,
                    CMSearchConstants.SystemAttribute.modifiedBy, true);
            json.put("values", item.getLastChangedUserid());
            JSONUtils.accumulate(jsonObject, "systemProperties", json);

            json = CMUtil.getJSONSystemAttrDef(request,
                    CMSearchConstants.SystemAttribute.icn_sys_version, true);
            json.put("values", item.getVersion());
            JSONUtils.accumulate(jsonObject, "systemProperties", json);

            json = CMUtil.getJSONSystemAttrDef(request,
                    CMSearchConstants.SystemAttribute.itemID, true);
            json.put("values", item.getPidString());
            JSONUtils.accumulate(jsonObject, "systemProperties", json);

        } catch (Exception e) {
            Logger.logDebug(this, methodName, request,
                    "createTimestamp = " + item.getCreateTimestamp());
            Logger.logDebug(this, methodName, request,
                    "lastChangedTimestamp = " + item.getLastChangedTimestamp());
            Logger.logError(this, methodName, request, e);
        }
    }

    public Locale getLibraryServerLocale() {
        return libraryServerLocale;
    }

    public void setLibraryServerLocale(Locale libraryServerLocale) {
        this.libraryServerLocale = libraryServerLocale;
    }

    public DKComponentTypeDefICM getItemType() {
        return itemType;
    }

    public void setItemType(DKComponentTypeDefICM itemType) {
        this.itemType = itemType;
    }

    public boolean getShowFieldHoverHelp() {
        return showFieldHoverHelp;
    }

    public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
        this.showFieldHoverHelp = showFieldHoverHelp;
    }

    public DKSequentialCollection getChildComponents() {
        return childComponents;
    }

    /**
     * @param childComponents the childComponents to set
     */
    public void setChildComponents(DKSequentialCollection childComponents) {
        // The stored collection is the result of filtering out private child components, not the
        // collection passed in.
        this.childComponents = CMBaseUtil.filterPrivateChildComponents(childComponents);
    }

    /**
     * @return the foreignKeys
     */
    public DKSequentialCollection getForeignKeys() {
        return foreignKeys;
    }

    /**
     * @param foreignKeys the foreignKeys to set
     */
    public void setForeignKeys(DKSequentialCollection foreignKeys) {
        this.foreignKeys = foreignKeys;
    }
}
