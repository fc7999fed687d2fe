/*
 * Turns Content Engine class and property descriptions into the JSON attribute definitions that a
 * search or authoring form reads, plus header information about the class or classes involved.
 * Callers first fill in the mediator's state: class fields or class descriptions, security
 * policies, permission descriptions, current values and the authoring flag. Then they call
 * toJSONObject. That method writes the class header and passes each entry of
 * propertyDescriptionList through createJsonFromPropertyDesc, which gathers type limits, choice
 * lists, operators and, when authoring is on, editing data. The number of class descriptions
 * decides between single-class and multiple-class mode, and that mode changes which limits and
 * valid values are emitted. Because of this, every setter and add call has to come before
 * toJSONObject.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.collection.BinaryList;
import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionBinary;
import com.filenet.api.meta.PropertyDescriptionBoolean;
import com.filenet.api.meta.PropertyDescriptionDateTime;
import com.filenet.api.meta.PropertyDescriptionFloat64;
import com.filenet.api.meta.PropertyDescriptionId;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.security.AccessPermissionDescription;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.search.p8.P8TextSearchUtil;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.P8ChoiceListUtil;
import com.ibm.ecm.util.p8.P8MarkingSetUtil;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator that converts P8 class and property descriptions to JSON attribute definitions.
 */

public class P8AttributesMediator extends P8AttributesBaseMediator {

    /**
     * Permission descriptions for the single class described by the class fields. They are written
     * to the header only when no class descriptions were added and authoring attributes are
     * included.
     */
    private List<AccessPermissionDescription> permissionDescList = null;
    /**
     * Security policy for that same single-class header, under the same two conditions as
     * permissionDescList.
     */
    private P8SecurityPolicy securityPolicy = null;
    /**
     * Values keyed by property symbolic name. In addAuthoringAttributesToJSON they take precedence
     * over the property default. The map stays null until the first addCurrentValue call.
     */
    private Map<String, Object> currentValues = null;
    /**
     * When true, each definition gets readOnly, required, settability and value keys, object-typed
     * defaults are read, and the class header carries permissions and security policies. The
     * default is true.
     */
    private boolean includeAuthoringAttributes = true;
    /**
     * Class descriptions added for a search. When this is null or empty, the header comes from the
     * classId/classDisplayName fields. With more than one entry, the mediator works in
     * multiple-class mode.
     */
    private List<ClassDescription> classDescList = null;
    /**
     * Security policies keyed by class symbolic name. They are looked up per class description in
     * classInfoToJSONMap.
     */
    private Map<String, P8SecurityPolicy> securityPolicies = null;

    /**
     * Overrides the "system" flag of a definition by symbolic name, whatever the property
     * description reports. The four social-summary names are forced to true and FolderName is
     * forced to false.
     */
    static final Map<String, Boolean> treatAsSystemPropertyMap;

    static {
        Map<String, Boolean> map = new HashMap<String, Boolean>() {
            {
                put("ClbRecommendationCount", true);
                put("ClbCommentCount", true);
                put("ClbDownloadCount", true);
                put("ClbTags", true);
                put("FolderName", false);
            }
        };

        // Wrapping the map as unmodifiable stops any later code from changing these overrides at
        // run time.
        treatAsSystemPropertyMap = Collections.unmodifiableMap(map);
    }

    /**
     * Symbolic names of the base class's properties. When the set is non-null, every property not
     * in it is marked subClassAttribute. When it is null, no property is marked.
     */
    Set baseClassPropertyDescriptionNameSet = null;

    public void setBaseClassPropertyDescriptionNameSet(Set propertyDescriptionNameSet) {
        this.baseClassPropertyDescriptionNameSet = propertyDescriptionNameSet;
    }

    public List<AccessPermissionDescription> getPermissionDescList() {
        return permissionDescList;
    }

    public void setPermissionDescList(List<AccessPermissionDescription> permissionDescList) {
        this.permissionDescList = permissionDescList;
    }

    public P8SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(P8SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public void setIncludeAuthoringAttributes(boolean includeAuthoringAttributes) {
        this.includeAuthoringAttributes = includeAuthoringAttributes;
    }

    public boolean getIncludeAuthoringAttributes() {
        return includeAuthoringAttributes;
    }

    /**
     * Adds a current value for an attribute. This is the real current value of the attribute. It is not necessarily the default
     * value of the property.
     * 
     * @param attributeName
     * @param value
     */
    public void addCurrentValue(String attributeName, Object value) {
        if (currentValues == null) {
            currentValues = new HashMap<String, Object>();
        }

        // A repeated name replaces the earlier value. A null value still counts as present, so the
        // definition gets a null "value" instead of the property default.
        currentValues.put(attributeName, value);
    }

    /**
     * These public fields feed the single-class header in addClassJSONInfo. classDescription is
     * read and written through get/setFolderDescription.
     */
    public String classId = null;
    public String classSymbolicName = null;
    public String classDisplayName = null;
    public String classDescription = null;
    public boolean isPseudoClass = false;
    /**
     * A null here means the value was never set. In that case getAllowsInstances returns false and
     * the header leaves out the allowsInstances key.
     */
    public Boolean allowsInstances = null;

    /**
     * Constructs a new P8AttributesMediator instance.
     * 
     * @param request
     *            The servlet request.
     * @param resources
     *            The Struts message resources.
     * @param locale
     *            The locale for the API to use.
     */
    public P8AttributesMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
        // Applies the locale to the current UserContext before this mediator reads any display
        // names or descriptive text through the P8 API.
        super(request, resources, locale);
        UserContext context = UserContext.get();
        context.setLocale(locale);
    }

    protected P8AttributesMediator(HttpServletRequest request, BaseMediator mediator) {
        super(request, mediator);
        UserContext context = UserContext.get();
        // Takes the locale from the given mediator, so the two mediators share one locale.
        context.setLocale(mediator.getLocale());
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassSymbolicName() {
        return classSymbolicName;
    }

    public void setClassSymbolicName(String name) {
        this.classSymbolicName = name;
    }

    public String getClassDisplayName() {
        return classDisplayName;
    }

    public void setClassDisplayName(String name) {
        this.classDisplayName = name;
    }

    public String getFolderDescription() {
        return classDescription;
    }

    public void setFolderDescription(String folderDescription) {
        this.classDescription = folderDescription;
    }

    public boolean isPseudoClass() {
        return isPseudoClass;
    }

    public void setPseudoClass(boolean isPseudoClass) {
        this.isPseudoClass = isPseudoClass;
    }

    public boolean getAllowsInstances() {
        return allowsInstances != null && allowsInstances.booleanValue();
    }

    public void setAllowsInstances(boolean allowsInstances) {
        this.allowsInstances = allowsInstances;
    }

    /**
     * Converts this mediator to a JSON object.
     * 
     * @return A JSON object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject toJSONObject() {
        // The base object comes first, so errors or fields it carries are kept. When there are no
        // property descriptions, the method returns only the base object, without class info or a
        // "criterias" key.
        JSONObject jsonObject = super.toJSONObject();
        if (propertyDescriptionList == null) {
            Logger.logDebug(this, "toJSONObject", request, "propertyDescriptionList: null");
            // A general error is added only when none has been recorded yet, so an earlier, more
            // specific error is not joined by a second one.
            if (getErrors().isEmpty()) {
                addError("error.exception.general", "propertyDescriptionList: null");
            }
            return jsonObject;
        }

        // Class header fields go in before the criteria. In multiple-class mode this also fills
        // the "classes" array.
        addClassJSONInfo(jsonObject);

        jsonObject.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));

        String textSearchType = P8TextSearchUtil.getTextSearchType(request);
        // cascade is true only when the request's text search type is non-empty and names the
        // cascade constant. It is the only thing that enables the per-property textSearchable
        // flag.
        boolean cascade = (textSearchType != null && textSearchType.length() > 0 && SearchTemplate.TextSearchType.valueOf(textSearchType) == SearchTemplate.TextSearchType.cascade);

        boolean isSingleClassMode = !isMultipleClassesMode();

        JSONArray jsonAttributeDefsArray = new JSONArray();

        // Runs once for the whole list, before any per-property addChoiceList call inside
        // createJsonFromPropertyDesc.
        P8ChoiceListUtil.loadChoiceLists(request, propertyDescriptionList, objectStore);

        // process each property descriptions and build array of attribute definitions
        for (int p = 0; p < propertyDescriptionList.size(); p++) {
            PropertyDescription propertyDescription = propertyDescriptionList.get(p);

            // creat JSON object from PropertyDescription
            JSONObject jsonAttributeDef = createJsonFromPropertyDesc(objectStore, propertyDescription, cascade, isSingleClassMode);

            // A null result marks a property that gets no definition, such as a binary property or
            // one of the four excluded document properties. It is skipped, so the array can be
            // shorter than propertyDescriptionList.
            if (jsonAttributeDef != null) {
                jsonAttributeDefsArray.add(jsonAttributeDef);

                // The formatter is attached after the definition is built, because
                // createJsonFromPropertyDesc does not set it for ClbDownloadCount.
                if (jsonAttributeDef.get("name").equals("ClbDownloadCount")) {
                    jsonAttributeDef.put("propertyFormatter", "ecm/widget/DownloadCount");
                }
            }
        }

        // Add the time zone offsets to item types.
        DateUtil.populateTimeZoneOffsetsToItemTypeAttributesJson(jsonAttributeDefsArray, request);

        // The finished definitions appear under "criterias" in the same order as
        // propertyDescriptionList, minus any skipped entries.
        jsonObject.put("criterias", jsonAttributeDefsArray);

        return jsonObject;
    }

    @SuppressWarnings("unchecked")
    public JSONObject createJsonFromPropertyDesc(ObjectStore objectStore, PropertyDescription propertyDescription, boolean cascade, boolean isSingleClassMode) {
        String methodName = "createJsonFromPropertyDesc";

        String symbolicName = propertyDescription.get_SymbolicName();

        Logger.logDebug(P8AttributesMediator.class, methodName, request, "Attribute symbolic name is \"" + symbolicName + "\"");

        // These four properties always return null, so they never show up as criteria or form
        // fields.
        if (propertyDescription.get_SymbolicName().equals("SourceDocument") || propertyDescription.get_SymbolicName().equals("DestinationDocuments")
                || propertyDescription.get_SymbolicName().equals("CompoundDocumentState") || propertyDescription.get_SymbolicName().equals("RecordInformation")) {
            return null;
        }

        JSONObject jsonAttributeDef = new JSONObject();

        if (baseClassPropertyDescriptionNameSet != null && !baseClassPropertyDescriptionNameSet.contains(propertyDescription.get_SymbolicName())) {
            jsonAttributeDef.put("subClassAttribute", new Boolean(true));
        }
        // Every non-null definition has "name", which toJSONObject relies on when it compares
        // names.
        jsonAttributeDef.put("name", symbolicName);

        jsonAttributeDef.put("hidden", new Boolean(((Boolean) propertyDescription.get_IsHidden()).booleanValue()));

        // An entry in treatAsSystemPropertyMap wins over the description. FolderName, for example,
        // is reported as non-system even when get_IsSystemOwned is true.
        if (treatAsSystemPropertyMap.containsKey(symbolicName)) {
            jsonAttributeDef.put("system", treatAsSystemPropertyMap.get(symbolicName));
        } else {
            jsonAttributeDef.put("system", new Boolean(((Boolean) propertyDescription.get_IsSystemOwned()).booleanValue()));
        }

        jsonAttributeDef.put("dataType", P8Util.getDataType(propertyDescription));

        // special handling for label of social summary properties. Use the label
        // value defined in the label defination file
        String pdDisplayName = propertyDescription.get_DisplayName();
        boolean socialSummaryProperty = false;
        if (P8SocialCollaborationProxy.socialSummaryPropertySet.contains(symbolicName)) {
            socialSummaryProperty = true;
            String socialLabel = P8SocialCollaborationProxy.getSocialSummaryPropertyLabel(symbolicName, request, locale);
            if (socialLabel != null) {
                pdDisplayName = socialLabel;
            }
        } else if (propertyDescription.get_IsSystemOwned()) {
            // Default Label Handling
            if (P8Util.isDefaultLabel(propertyDescription.get_SymbolicName())) {
                String messageKey = "systemp8." + propertyDescription.get_SymbolicName() + ".defaultLabel";

                pdDisplayName = MessageUtil.getMessage(getLocale(), messageKey);
            }

            String customLabel = BaseUtil.getCustomLabelValue(request, "sys_" + propertyDescription.get_SymbolicName());
            if (customLabel != null) {
                pdDisplayName = customLabel;
            }
        }

        jsonAttributeDef.put("label", pdDisplayName);

        jsonAttributeDef.put("description", propertyDescription.get_DescriptiveText());
        // searchable may be forced to true further down for ClbTags. That later value, not this
        // one, decides whether operators are written.
        Boolean searchable = new Boolean(propertyDescription.get_IsSearchable().booleanValue());
        jsonAttributeDef.put("searchable", searchable);

        // set y if property is text searchable
        boolean textSearchable = false;
        // textSearchable stays false for non-string types and whenever cascade is off. In both
        // cases the key is not written at all.
        if (cascade && propertyDescription instanceof PropertyDescriptionString) {
            textSearchable = isPropertyTextSearchable(propertyDescription);
            jsonAttributeDef.put("textSearchable", textSearchable);
        }

        // These are the fallbacks that every type branch starts from. maxEntry, minValue and
        // maxValue are null, the default is an empty string, and validValues is an empty array, so
        // a property with no selections yields an empty list.
        Object maxEntry = null;
        Object minValue = null;
        Object maxValue = null;
        Object defaultValue = "";
        Object[] validValues = new Object[0];

        TypeID type = propertyDescription.get_DataType();
        boolean usesLongColumn = false;
        try {
            if (type == TypeID.STRING) {
                PropertyDescriptionString pdString = (PropertyDescriptionString) propertyDescription;
                // The maximum length is reported only in single-class mode, because another
                // class's definition of the same property may allow a different length.
                if (pdString.get_MaximumLengthString() != null && isSingleClassMode)
                {
                    maxEntry = pdString.get_MaximumLengthString();
                }
                if (pdString.get_PropertyDefaultString() != null) {
                    defaultValue = pdString.get_PropertyDefaultString();
                }
                StringList sList = pdString.get_PropertySelectionsString();

                List l1 = new ArrayList();
                // The array is only replaced when selections exist. The strings are sorted
                // case-insensitively first, so ["beta","Alpha","gamma"] becomes
                // ["Alpha","beta","gamma"].
                if (sList.size() > 0) {
                    validValues = new String[sList.size()];
                    for (int i = 0; i < sList.size(); i++) {
                        l1.add(sList.get(i).toString());
                    }
                    java.util.Collections.sort(l1, String.CASE_INSENSITIVE_ORDER);

                    for (int i = 0; i < l1.size(); i++) {
                        validValues[i] = l1.get(i).toString();
                    }
                }

                // usesLongColumn is also passed to P8Util.getPropertyOperators further down, so it
                // can change the operators offered.
                usesLongColumn = pdString.get_UsesLongColumn();
                jsonAttributeDef.put("usesLongColumn", usesLongColumn);

                P8MarkingSetUtil.addMarkingSet(request, propertyDescription, objectStore, jsonAttributeDef);

            } else if (type == TypeID.BOOLEAN) {
                PropertyDescriptionBoolean pdBoolean = (PropertyDescriptionBoolean) propertyDescription;
                if (pdBoolean.get_PropertyDefaultBoolean() != null) {
                    defaultValue = pdBoolean.get_PropertyDefaultBoolean();
                }
                BooleanList bList = pdBoolean.get_PropertySelectionsBoolean();
                if (bList.size() > 0) {
                    validValues = new Object[bList.size()];
                    for (int i = 0; i < bList.size(); i++) {
                        validValues[i] = bList.get(i);
                    }
                }
            } else if (type == TypeID.LONG) {
                PropertyDescriptionInteger32 pdInteger32 = (PropertyDescriptionInteger32) propertyDescription;

                // In multiple-class mode, or when no minimum is defined, the full int range is
                // used. A single-class property with minimum 5 and no maximum therefore gets
                // minValue 5 and maxValue Integer.MAX_VALUE.
                if (pdInteger32.get_PropertyMinimumInteger32() != null && isSingleClassMode) {
                    minValue = pdInteger32.get_PropertyMinimumInteger32();
                } else {
                    minValue = Integer.MIN_VALUE;
                }

                if (pdInteger32.get_PropertyMaximumInteger32() != null && isSingleClassMode) {
                    maxValue = pdInteger32.get_PropertyMaximumInteger32();
                } else {
                    maxValue = Integer.MAX_VALUE;
                }

                if (pdInteger32.get_PropertyDefaultInteger32() != null) {
                    defaultValue = pdInteger32.get_PropertyDefaultInteger32();
                }
                Integer32List iList = pdInteger32.get_PropertySelectionsInteger32();
                List l1 = new ArrayList();
                if (iList.size() > 0) {
                    validValues = new Object[iList.size()];
                    for (int i = 0; i < iList.size(); i++) {
                        l1.add(iList.get(i));
                    }

                    java.util.Collections.sort(l1);

                    for (int i = 0; i < l1.size(); i++) {
                        validValues[i] = l1.get(i);
                    }
                }
            }

            else if (type == TypeID.DOUBLE) {
                PropertyDescriptionFloat64 pdFloat64 = (PropertyDescriptionFloat64) propertyDescription;

                if (pdFloat64.get_PropertyMinimumFloat64() != null && isSingleClassMode) {
                    minValue = pdFloat64.get_PropertyMinimumFloat64();
                } else {
                    // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE would
                    // not work here, because it is the smallest positive value.
                    minValue = (-Double.MAX_VALUE);
                }

                if (pdFloat64.get_PropertyMaximumFloat64() != null && isSingleClassMode) {
                    maxValue = pdFloat64.get_PropertyMaximumFloat64();
                } else {
                    maxValue = Double.MAX_VALUE;
                }

                if (pdFloat64.get_PropertyDefaultFloat64() != null) {
                    defaultValue = pdFloat64.get_PropertyDefaultFloat64();
                }
                Float64List fList = pdFloat64.get_PropertySelectionsFloat64();
                List l1 = new ArrayList();
                if (fList.size() > 0) {
                    validValues = new Object[fList.size()];
                    for (int i = 0; i < fList.size(); i++) {
                        l1.add(fList.get(i));
                    }
                    java.util.Collections.sort(l1);

                    for (int i = 0; i < l1.size(); i++) {
                        validValues[i] = l1.get(i);
                    }
                }
            }

            // date
            else if (type == TypeID.DATE) {
                PropertyDescriptionDateTime pdDateTime = (PropertyDescriptionDateTime) propertyDescription;
                // Date limits and the default are converted to strings with WCDateFormat. Unlike
                // the numeric types, a missing limit, or multiple-class mode, leaves minValue and
                // maxValue null.
                Date date = pdDateTime.get_PropertyMinimumDateTime();
                if (date != null && isSingleClassMode) {
                    minValue = WCDateFormat.getDateString(request, date.getTime(), false);
                }
                date = pdDateTime.get_PropertyMaximumDateTime();
                if (date != null && isSingleClassMode) {
                    maxValue = WCDateFormat.getDateString(request, date.getTime(), false);
                }
                date = pdDateTime.get_PropertyDefaultDateTime();
                if (date != null) {
                    defaultValue = WCDateFormat.getDateString(request, date.getTime(), false);
                }
                DateTimeList dtList = pdDateTime.get_PropertySelectionsDateTime();
                List<Date> l1 = new ArrayList<Date>();
                if (dtList.size() > 0) {
                    validValues = new String[dtList.size()];
                    for (int i = 0; i < dtList.size(); i++) {
                        l1.add((Date) dtList.get(i));
                    }

                    // The Date objects are sorted before formatting, so the selections come out in
                    // chronological order rather than in the text order of the formatted strings.
                    java.util.Collections.sort(l1);

                    for (int i = 0; i < l1.size(); i++) {
                        date = l1.get(i);
                        validValues[i] = WCDateFormat.getDateString(request, date.getTime(), false);
                    }
                }
            } else if (type == TypeID.GUID) {
                // GUID defaults and selections are emitted as the string form of each Id.
                PropertyDescriptionId pdId = (PropertyDescriptionId) propertyDescription;
                if (pdId.get_PropertyDefaultId() != null) {
                    defaultValue = pdId.get_PropertyDefaultId().toString();
                }
                IdList idList = pdId.get_PropertySelectionsId();
                if (idList.size() > 0) {
                    validValues = new String[idList.size()];
                    for (int i = 0; i < idList.size(); i++) {
                        validValues[i] = idList.get(i).toString();
                    }
                }
            } else if (type == TypeID.BINARY) {
                // Because the method returns inside this branch, a binary property skips every
                // step after the type switch and toJSONObject drops it.
                PropertyDescriptionBinary pdBinary = (PropertyDescriptionBinary) propertyDescription;

                if (pdBinary.get_MaximumLengthBinary() != null && isSingleClassMode) {
                    maxEntry = pdBinary.get_MaximumLengthBinary();
                }

                if (pdBinary.get_PropertyDefaultBinary() != null) {
                    defaultValue = pdBinary.get_PropertyDefaultBinary().toString();
                }

                BinaryList bList = pdBinary.get_PropertySelectionBinary();
                if (bList.size() > 0) {
                    validValues = new String[bList.size()];
                    for (int i = 0; i < bList.size(); i++) {
                        validValues[i] = bList.get(i).toString();
                    }
                }

                // we don't add binary attributes to search criteria
                return null;
            } else if (type == TypeID.OBJECT) {
                // object values are only collected when authoring attributes are included
                if (includeAuthoringAttributes) {
                    // The object default and each selection are turned into document ids through
                    // P8Util.getDocId on their object references. When authoring is off, the
                    // fallbacks remain.
                    PropertyDescriptionObject pdObject = (PropertyDescriptionObject) propertyDescription;
                    if (pdObject.get_PropertyDefaultObject() != null) {
                        defaultValue = P8Util.getDocId(pdObject.get_PropertyDefaultObject().getObjectReference());
                    }

                    DependentObjectList objectList = pdObject.get_PropertySelectionsObject();
                    if (objectList.size() > 0) {
                        validValues = new String[objectList.size()];
                        for (int i = 0; i < objectList.size(); i++) {
                            validValues[i] = P8Util.getDocId(((IndependentObject) objectList.get(i)).getObjectReference());
                        }
                    }
                }
            } else {
                // An unrecognized type only logs an error. The definition is still completed with
                // the fallback values.
                Logger.logError(P8AttributesMediator.class, methodName, request, "Unknown data type: " + ((type == null) ? "null" : (Object) type));
            }

        } catch (Exception e) {
            Logger.logError(P8AttributesMediator.class, methodName, request, e);
        }

        // Cardinality goes out as the enum's string form, and it is also an input when operators
        // are chosen below.
        jsonAttributeDef.put("cardinality", propertyDescription.get_Cardinality().toString());

        jsonAttributeDef.put("uniqueValues", propertyDescription.get_RequiresUniqueElements());

        // An alternate choice list is looked up by symbolic name. When its id is null or empty, no
        // choice list is added at all, not even the object store's.
        if (hasAlternateChoiceList(symbolicName)) {
            // Get choicelist from query options
            String clId = getAlternateChoiceList(symbolicName);
            if (clId != null && clId.length() > 0) {
                P8ChoiceListUtil.addChoiceList(request, propertyDescription, clId, objectStore, jsonAttributeDef);
            }

        } else {
            // Get choicelist from object store
            P8ChoiceListUtil.addChoiceList(request, propertyDescription, objectStore, jsonAttributeDef);
        }

        // minValue and maxValue are always written, even when they are null.
        jsonAttributeDef.put("minValue", minValue);
        jsonAttributeDef.put("maxValue", maxValue);

        /*
         * See if the criteria should have a custom format. Currently we support decimals, file size and path.
         */
        String criteriaFormat = getFormat(propertyDescription);
        if (criteriaFormat != null) {
            jsonAttributeDef.put("format", criteriaFormat);
        }

        // for alternate choice list(cascading choicelist) only handle it when in single class mode.
        if ((isSingleClassMode) || !hasAlternateChoiceList(symbolicName)) {
            putValueArrayInJSONObject(jsonAttributeDef, "validValues", validValues);
        }

        jsonAttributeDef.put("maxEntry", maxEntry);
        jsonAttributeDef.put("defaultOperator", "EQUAL");
        jsonAttributeDef.put("orderable", propertyDescription.get_IsOrderable());

        List<String> operators = null;

        // ClbTags is made searchable, rebranded and given the operators of a string LIST property,
        // whatever its own type and cardinality. Social count properties get
        // SOCIAL_COUNT_PROPERTY_OPERATORS. Any other social-summary property falls through to the
        // computed operators.
        if (socialSummaryProperty) {
            if (symbolicName.equals("ClbTags")) {
                searchable = true;
                rebrandTagsProperty(jsonAttributeDef);
                operators = P8Util.getPropertyOperators("ClbTags", TypeID.STRING, Cardinality.LIST, false, false);
            } else if (P8SocialCollaborationProxy.isSocialSummaryCountProperty(symbolicName)) {
                operators = SOCIAL_COUNT_PROPERTY_OPERATORS;
            }
        }

        // availableOperators is written only for searchable properties. Its operators are computed
        // here unless the social branch already picked them.
        if (searchable) {
            JSONArray operatorArray = new JSONArray();

            if (operators == null) {
                operators = P8Util.getPropertyOperators(symbolicName, propertyDescription.get_DataType(), propertyDescription.get_Cardinality(), usesLongColumn, textSearchable);
            }
            operatorArray.addAll(operators);

            jsonAttributeDef.put("availableOperators", operatorArray);
        }

        if (includeAuthoringAttributes) {
            addAuthoringAttributesToJSON(jsonAttributeDef, propertyDescription, defaultValue);
        }

        return jsonAttributeDef;
    }

    /**
     * Converts the access permissions to a JSONArray
     * 
     * @param permDescList
     * @return
     */
    @SuppressWarnings("unchecked")
    private JSONArray accesPermissionsToJSONArray(List<AccessPermissionDescription> permDescList) {
        JSONArray jsonArrayPermissions = new JSONArray();
        for (AccessPermissionDescription apd : permDescList) {
            JSONObject jsonObjAPD = new JSONObject();

            jsonObjAPD.put("permission_name", apd.get_DisplayName());
            jsonObjAPD.put("permission_type", apd.get_PermissionType().toString());

            jsonArrayPermissions.add(jsonObjAPD);
        }
        return jsonArrayPermissions;
    }

    @SuppressWarnings("unchecked")
    private void addAuthoringAttributesToJSON(JSONObject jsonAttributeDef, PropertyDescription propertyDescription, Object defaultValue) {
        jsonAttributeDef.put("readOnly", propertyDescription.get_IsReadOnly());
        jsonAttributeDef.put("required", propertyDescription.get_IsValueRequired());

        String requiredClassDisplayName = "";
        if (propertyDescription instanceof PropertyDescriptionObject) {
            // The required class is looked up only for object properties that are neither
            // system-owned nor read-only. Every other property gets an empty requiredClass.
            if (!propertyDescription.get_IsSystemOwned() && !propertyDescription.get_IsReadOnly()) {
                // see if required class is searchable
                try {
                    PropertyDescriptionObject poDesc = (PropertyDescriptionObject) propertyDescription;
                    // get_RequiredClass will result in EngineRuntimeException if:
                    // ClassDefinition is not searchable.
                    ClassDescription classDesc = poDesc.get_RequiredClass();
                    if (classDesc != null) {
                        requiredClassDisplayName = classDesc.get_DisplayName();
                    }
                } catch (EngineRuntimeException e) {
                    // only catch ExceptionCode.E_OBJECT_NOT_FOUND
                    if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                        requiredClassDisplayName = MessageUtil.getMessage(request, "systemp8.NonSearchableClass.label");
                    } else {
                        throw e;
                    }
                }
            }
        }
        jsonAttributeDef.put("requiredClass", requiredClassDisplayName);

        // The settability code is mapped to a string: 3 becomes readOnly, 1 onlyBeforeCheckin, 2
        // onlyOnCreate, and any other value readWrite.
        int settability = propertyDescription.get_Settability().getValue();
        if (settability == 3) {
            jsonAttributeDef.put("settability", "readOnly");
        } else if (settability == 1) {
            jsonAttributeDef.put("settability", "onlyBeforeCheckin");
        } else if (settability == 2) {
            jsonAttributeDef.put("settability", "onlyOnCreate");
        } else {
            jsonAttributeDef.put("settability", "readWrite");
        }

        // fixedValue and ascending are always written as false here.
        jsonAttributeDef.put("fixedValue", new Boolean(false));
        jsonAttributeDef.put("ascending", new Boolean(false));

        // Use the current value / property value from the object if we have it. The defaultValue is often
        // not the current value of an existing object's attributes.
        if (currentValues != null && currentValues.containsKey(propertyDescription.get_SymbolicName())) {
            Object value = currentValues.get(propertyDescription.get_SymbolicName());
            if (value != null && (value.getClass().isArray())) {
                putValueArrayInJSONObject(jsonAttributeDef, "value", (Object[]) value);
            } else {
                jsonAttributeDef.put("value", value);
            }
        } else if (defaultValue != null && defaultValue.getClass().isArray()) {
            putValueArrayInJSONObject(jsonAttributeDef, "value", (Object[]) defaultValue);
        } else {
            jsonAttributeDef.put("value", defaultValue);
        }
    }

    private static String buildQueryCriteria(HttpServletRequest request, String criteriaName, String queryOperator, String[] valuesArray) {
        String methodName = "buildQueryCriteria";
        Logger.logEntry(P8AttributesMediator.class, methodName, request);

        String criteriaStatement = "";

        if (valuesArray.length > 0) {
            Logger.logInfo(P8AttributesMediator.class, methodName, request, "criteriaName = " + criteriaName + " queryOperator= " + queryOperator + " valuesArray[0]="
                    + valuesArray[0]);
        } else {
            Logger.logInfo(P8AttributesMediator.class, methodName, request, "criteriaName = " + criteriaName + " queryOperator= " + queryOperator + " valuesArray[0]=");
        }

        if (criteriaName != null && criteriaName.length() > 0) {
            if (valuesArray.length > 0 && valuesArray[0].length() > 0) {
                if (queryOperator.equals("IN") || queryOperator.equals("NOTIN")) {
                    criteriaStatement = criteriaName + " " + queryOperator + " (";
                    String[] valueSet = valuesArray[0].split(",");
                    for (int i = 0; i < valueSet.length; i++) {
                        criteriaStatement += "'" + valueSet[i].trim() + "',";
                    }
                    criteriaStatement = criteriaStatement.subSequence(0, criteriaStatement.length() - 1) + ")";

                } else if (queryOperator.equals("BETWEEN") || queryOperator.equals("NOTBETWEEN")) {
                    criteriaStatement = criteriaName + " " + queryOperator + " ('" + valuesArray[0] + "','" + valuesArray[1] + "')";

                } else {
                    criteriaStatement = criteriaName + " " + queryOperator + " " + "'" + valuesArray[0] + "'";
                }
            } else {
                // search criteria attribute value is empty
                // check if the operator is "IS NULL"/"IS NOT NULL"
                if (queryOperator.equals("NULL") || queryOperator.equals("NOTNULL")) {
                    criteriaStatement = criteriaName + " " + queryOperator;
                }
            }
        }

        Logger.logInfo(P8AttributesMediator.class, methodName, request, "criteriaStatement = " + criteriaStatement);

        Logger.logExit(P8AttributesMediator.class, methodName, request);

        return criteriaStatement;
    }

    private static String replaceWildCardChars(String value, String operator) {
        // For some operator backend requires % or _
        if (operator.equalsIgnoreCase("LIKE") || operator.equalsIgnoreCase("NOTLIKE")) {
            value = value.replace('*', '%');
            value = value.replace('?', '_');
        }
        return value;
    }

    /**
     * Returns operator compatible with the Search API.
     * 
     * @param operator
     * @param resource
     * @param locale
     * @return searchOperator in API format
     */
    private static String getOperatorFromDisplayValue(String operator, MessageResources resource, Locale locale) {
        String op = null;

        if (operator.equalsIgnoreCase("EQUAL")) {
            op = "=";
        } else if (operator.equalsIgnoreCase("NOTEQUAL")) {
            op = "!=";
        } else if (operator.equalsIgnoreCase("LIKE")) {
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
        } else if (operator.equalsIgnoreCase("IN")) {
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

        return op;
    }

    /**
     * Get a custom format for a property description.
     * 
     * @param criteria
     *            The property description.
     * @return The criteria format
     */
    @Override
    public String getFormat(PropertyDescription criteria) {
        String methodName = "getFormat";
        Logger.logEntry(P8AttributesMediator.class, methodName, request);
        String type = P8Util.getDataType(criteria);

        String returnFormat = null;
        if (type.equals("xs:timestamp") || type.equals("xs:date") || type.equals("xs:time")) {
            // date and time types get no custom format
        } else if (type.equals("xs:decimal")) {
            returnFormat = "";
        } else if (criteria.get_SymbolicName().equals("ContentSize")) {
            returnFormat = "fileSize";
        } else if (criteria.get_SymbolicName().equals("PathName")) {
            returnFormat = "path";
        }
        Logger.logDebug(this, methodName, request, "returned Format [" + criteria.get_Name() + "]: " + returnFormat);
        Logger.logExit(this, methodName, request);
        return returnFormat;
    }

    /**
     * To pass in the list of class descriptions for searching.
     * 
     * @param classDescription
     */
    public void addClassDescription(ClassDescription classDescription) {
        if (classDescList == null) {
            classDescList = new ArrayList<ClassDescription>();
        }
        classDescList.add(classDescription);
    }

    /**
     * Adds the security policy for a class.
     */
    public void addSecurityPolicy(String className, P8SecurityPolicy secPol) {
        if (securityPolicies == null) {
            securityPolicies = new HashMap<String, P8SecurityPolicy>();
        }
        securityPolicies.put(className, secPol);
    }

    /**
     * Adds class information for displaying in the search page header
     * 
     * @param jsonObject
     */
    @SuppressWarnings("unchecked")
    private void addClassJSONInfo(JSONObject jsonObject) {
        if (classDescList == null || classDescList.size() == 0) {
            jsonObject.put("template_name", getClassId());
            jsonObject.put("template_label", getClassDisplayName());
            jsonObject.put("template_desc", getFolderDescription());
            if (allowsInstances != null) {
                jsonObject.put("allowsInstances", allowsInstances);
            }
            if (includeAuthoringAttributes) {
                if (permissionDescList != null && permissionDescList.size() > 0) {
                    jsonObject.put("permissions_desc", accesPermissionsToJSONArray(permissionDescList));
                }
                if (securityPolicy != null) {
                    jsonObject.put("parm_securitypolicy", securityPolicy.toJSONObject());
                }
            }
        } else {
            // put single class attributes at root level. duplicate equivalent info into classes array.
            jsonObject.putAll(classInfoToJSONMap(classDescList.get(0)));
            for (int i = 0; i < classDescList.size(); i++) {
                JSONObject jsonEntity = new JSONObject();
                jsonEntity.putAll(classInfoToJSONMap(classDescList.get(i)));
                JSONUtils.accumulate(jsonObject, "classes", jsonEntity);
            }
        }
    }

    /**
     * Returns a name-value map of class desc properties
     * 
     * @param classDesc
     *            The class description.
     * @return name-value properties.
     */
    private Map<String, Object> classInfoToJSONMap(ClassDescription classDesc) {
        Map<String, Object> properties = new HashMap<String, Object>();
        String className = classDesc.get_SymbolicName();
        properties.put("template_name", className);
        properties.put("template_label", classDesc.get_DisplayName());
        properties.put("template_desc", classDesc.get_DescriptiveText());

        properties.put("allowsInstances", P8Util.classAllowsInstances(objectStore, classDesc));

        properties.put("parentClassId", classDesc.get_SuperclassDescription().get_SymbolicName());

        boolean forDocuments;

        // Document and Folder are decided by name. Any other class counts as a document class only
        // if it is described as a Document. A Document subclass gets notForFolders true and
        // forFoldersOnly false, and any class not described as a Document gets the reverse.
        if (className.compareTo("Document") == 0)
            forDocuments = true;
        else if (className.compareTo("Folder") == 0)
            forDocuments = false;
        else
            forDocuments = classDesc.describedIsOfClass("Document");

        properties.put("notForFolders", forDocuments);
        properties.put("forFoldersOnly", !forDocuments);

        if (includeAuthoringAttributes) {
            // add permissions of class
            List<AccessPermissionDescription> permDescs = P8Util.getPermissionsDescriptions(classDesc);
            // Under authoring, permissions_desc is always written per class, as an empty array
            // when the class has no permission descriptions.
            properties.put("permissions_desc", accesPermissionsToJSONArray(permDescs));

            // add security policy.
            if (securityPolicies != null) {
                P8SecurityPolicy secPol = securityPolicies.get(classDesc.get_SymbolicName());

                if (secPol != null) {
                    properties.put("parm_securitypolicy", secPol.toJSONObject());
                }
            }
        }

        return properties;
    }

    /**
     * Returns true if the search supports more than one class.
     * 
     * @return true only if results generated from more than one class
     */
    private boolean isMultipleClassesMode() {
        // classDescList is NULL if not specified returns false if one or less class.
        return (classDescList != null && classDescList.size() > 1);
    }

    /**
     * Uses the property's CBR-enabled flag. In multiple-class mode, a property without that flag
     * still counts as text searchable when its name is in textSearchableProps. The cast requires a
     * string property description, which createJsonFromPropertyDesc makes sure of before calling.
     */
    protected boolean isPropertyTextSearchable(PropertyDescription prop) {
        boolean textSearchable = ((PropertyDescriptionString) prop).get_IsCBREnabled();
        if (!textSearchable && isMultipleClassesMode() && textSearchableProps != null) {
            String propName = prop.get_SymbolicName();
            return textSearchableProps.contains(propName);
        }
        return textSearchable;
    }
}
