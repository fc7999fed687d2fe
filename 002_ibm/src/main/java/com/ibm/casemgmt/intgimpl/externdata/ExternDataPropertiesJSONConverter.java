/*
 * Converts property data in both directions between the JSON used by an external data service and
 * the case management property types. processProperties reads a JSON array of property
 * descriptors. It matches each one by symbolic name against the supplied InputProperty list to get
 * its type, cardinality and uniqueness, then builds an ExternalProperty and copies each optional
 * key that is present, down to a nested choice list. generateJSONProperties and
 * generateJSONClientContext go the other way, turning input properties and a context map into JSON
 * for a request. JSON read errors are wrapped in the A0087E.UNEXPECTED_ERROR exception, while
 * unknown names, display modes or data types raise IllegalArgumentException unwrapped.
 */
package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.constants.TypeID;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.api.constants.DisplayMode;
import com.ibm.casemgmt.intgimpl.PropertyValueHolder;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Helper class that deals with converting the JSON to Java type InputProperty/Values
 *
 */
public class ExternDataPropertiesJSONConverter {

    /**
     * The literal Z suffix is only accurate because convertDateToString sets the formatter's time
     * zone to UTC before formatting.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Output order follows externalProps. Each descriptor must name a property in inputProperties,
     * otherwise getProperty throws IllegalArgumentException, which is not wrapped. A key that is
     * absent leaves that setting of the ExternalProperty untouched.
     */
    public static List<ExternalProperty> processProperties(JSONArray externalProps, List<InputProperty> inputProperties) {
        List<ExternalProperty> externalProperties = new ArrayList<ExternalProperty>();
        try {

            Iterator<JSONObject> externalPropsIt = externalProps.iterator();
            while (externalPropsIt.hasNext()) {
                JSONObject jo = externalPropsIt.next();

                String symbolicName = (String) jo.get("symbolicName");
                InputProperty prop = getProperty(symbolicName, inputProperties);
                // Type, cardinality and uniqueness come from the matching input property, not from
                // the JSON, so the service cannot change them.
                TypeID dataType = prop.getPropertyType();
                Cardinality cardinality = prop.getCardinality();
                Boolean requiresUniqueElements = prop.getRequiresUniqueElements();
                ExternalProperty externalProp = ExternalProperty.createProperty(symbolicName, dataType, cardinality,
                        requiresUniqueElements);

                if (jo.containsKey("value")) {
                    Object jsonAbleValue = jo.get("value");
                    // The JSON value is converted with the property's own data type, so a JSON
                    // array becomes a List and a scalar becomes one converted value. An explicit
                    // JSON null is still applied, as a null value.
                    Object propValue = getPropertyValueFromJSONable(externalProp.getDataType(), jsonAbleValue);
                    externalProp.setObjectValue(propValue);
                }

                if (jo.containsKey("displayMode")) {
                    externalProp.setDisplayMode(getDisplayMode(jo.getString("displayMode")));
                }

                if (jo.containsKey("customValidationError")) {
                    String customValidationError = jo.getString("customValidationError");
                    // An empty string is treated like an absent key, so no custom error is set.
                    if (customValidationError != null && customValidationError.length() > 0) {
                        externalProp.setCustomValidationError(customValidationError);
                    }
                }

                if (jo.containsKey("customInvalidItems")) {
                    JSONArray jaInvalidItems = jo.getJSONArray("customInvalidItems");
                    List<Integer> invalidItems = new ArrayList<Integer>();
                    // An empty array is skipped and setCustomInvalidItems is not called. For
                    // example, [0, 2] becomes a list holding 0 and 2.
                    if (jaInvalidItems.size() > 0) {
                        for (int i = 0; i < jaInvalidItems.size(); i++) {
                            int item = jaInvalidItems.getInt(i);
                            invalidItems.add(item);
                        }
                        externalProp.setCustomInvalidItems(invalidItems);

                    }
                }

                if (jo.containsKey("hidden")) {
                    externalProp.setHidden(jo.getBoolean("hidden"));
                }

                if (jo.containsKey("hasDependentProperties")) {
                    externalProp.setHasDependentProperties(jo.getBoolean("hasDependentProperties"));
                }

                if (jo.containsKey("required")) {
                    externalProp.setRequired(jo.getBoolean("required"));
                }

                // Unlike the value, maxValue and minValue are passed on as raw JSON objects
                // without type conversion. A JSON null for any of the three limits is treated as
                // absent.
                if (jo.containsKey("maxValue") && (jo.get("maxValue") != null)) {
                    externalProp.setMaximumObjectValue(jo.get("maxValue"));
                }
                if (jo.containsKey("minValue") && (jo.get("minValue") != null)) {
                    externalProp.setMinimumObjectValue(jo.get("minValue"));
                }
                if (jo.containsKey("maxLength") && (jo.get("maxLength") != null)) {
                    externalProp.setMaximumLength(jo.getInt("maxLength"));
                }
                if (jo.containsKey("choiceList")) {
                    // The choice list uses the property's data type, which also decides the node
                    // type of any group choices.
                    ExternalChoiceList choicelist = processChoiceList(jo, dataType);
                    externalProp.setChoiceList(choicelist);
                }

                externalProperties.add(externalProp);
            }
        } catch (JSONException e) {
            // The exception is raised from the first failing descriptor, so the properties built
            // up to that point are discarded.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0087E.UNEXPECTED_ERROR", e);
        }

        return externalProperties;
    }

    /**
     * Linear, case-insensitive search where the first match wins. If nothing matches, it throws
     * IllegalArgumentException with the requested name as its message.
     */
    private static InputProperty getProperty(String symbolicName, List<InputProperty> inputProperties) {
        Iterator<InputProperty> it = inputProperties.iterator();
        InputProperty prop;
        while (it.hasNext()) {
            prop = it.next();
            if (prop.getSymbolicName().equalsIgnoreCase(symbolicName)) {
                return prop;
            }

        }
        throw new IllegalArgumentException(symbolicName);
    }

    /**
     * Expects a choiceList object holding displayName and a choices array. Any JSONException
     * raised while reading them is wrapped like the other read errors.
     */
    private static ExternalChoiceList processChoiceList(JSONObject jo, TypeID dataType) {
        try {
            JSONObject joChoicelist = jo.getJSONObject("choiceList");
            String displayName = joChoicelist.getString("displayName");
            JSONArray jaChoices = joChoicelist.getJSONArray("choices");
            List<ExternalChoice> choices = processChoices(jaChoices, dataType);

            return ExternalChoiceList.createChoiceList(displayName, dataType, choices);
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0087E.UNEXPECTED_ERROR", e);
        }
    }

    /**
     * Builds choices recursively. Each label is displayName when present, otherwise choiceName. An
     * entry with a value becomes a leaf, and an entry with choices becomes a group. An entry with
     * neither key, or with a value that is neither a String nor a Number, leaves choice null and
     * is dropped without error.
     */
    private static List<ExternalChoice> processChoices(JSONArray jaChoices, TypeID dataType) {
        try {
            Iterator<?> it = jaChoices.iterator();
            List<ExternalChoice> choices = new ArrayList<ExternalChoice>();
            while (it.hasNext()) {
                // Each array element is cast to JSONObject, so a non-object element raises
                // ClassCastException.
                JSONObject joChoice = (JSONObject) it.next();
                String choicename;
                if (joChoice.containsKey("displayName"))
                    choicename = joChoice.getString("displayName");
                else
                    choicename = joChoice.getString("choiceName");
                ExternalChoice choice = null;
                if (joChoice.containsKey("value")) {
                    Object value = joChoice.get("value");
                    // A Number is truncated by intValue, so a value of 2.7 becomes the integer
                    // choice 2.
                    if (value instanceof String)
                        choice = ExternalChoice.createSingleStringChoice(choicename, (String) value);
                    else if (value instanceof Number)
                        choice = ExternalChoice.createSingleIntegerChoice(choicename,
                                ((Number) value).intValue());
                } else if (joChoice.containsKey("choices")) {
                    Object groupOfChoices = joChoice.get("choices");
                    // Nested choices recurse with the same data type. getChoiceType allows groups
                    // only for LONG and STRING properties.
                    choice = ExternalChoice.createGroupChoice(choicename, getChoiceType(dataType),
                            processChoices((JSONArray) groupOfChoices, dataType));
                }
                if (choice != null)
                    choices.add(choice);
            }
            return choices;
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0087E.UNEXPECTED_ERROR", e);
        }
    }

    /**
     * Any data type other than LONG or STRING throws, so group choices on other types fail the
     * whole conversion.
     */
    private static ChoiceType getChoiceType(TypeID dataType) {
        if (dataType == TypeID.LONG)
            return ChoiceType.MIDNODE_INTEGER;
        else if (dataType == TypeID.STRING)
            return ChoiceType.MIDNODE_STRING;
        else
            throw new IllegalArgumentException();
    }

    /**
     * A null input gives null. A JSON array gives a List built item by item, and anything else is
     * converted as one value through a single-cardinality PropertyValueHolder. The generic type of
     * each list only labels it: the holder decides what objects are stored. Array values for types
     * outside the six listed throw IllegalArgumentException.
     */
    private static Object getPropertyValueFromJSONable(TypeID typeId, Object jsonAbleValue) {
        Object rtnValue = null;
        if (jsonAbleValue != null) {
            PropertyValueHolder singleValHolder = PropertyValueHolder.createHolder(typeId, Cardinality.SINGLE,
                    false);
            if (jsonAbleValue instanceof JSONArray) {
                List multiVals;
                if (typeId == TypeID.BOOLEAN) {
                    multiVals = new ArrayList<Boolean>();
                } else if (typeId == TypeID.DATE) {
                    multiVals = new ArrayList<Date>();
                } else if (typeId == TypeID.DOUBLE) {
                    multiVals = new ArrayList<Double>();
                } else if (typeId == TypeID.GUID) {
                    multiVals = new ArrayList<Id>();
                } else if (typeId == TypeID.LONG) {
                    multiVals = new ArrayList<Integer>();
                } else if (typeId == TypeID.STRING) {
                    multiVals = new ArrayList<String>();
                } else {
                    throw new IllegalArgumentException();
                }
                JSONArray jsonArray = (JSONArray) jsonAbleValue;
                Iterator<?> itemsIt = jsonArray.iterator();
                while (itemsIt.hasNext()) {
                    Object item = itemsIt.next();
                    // One holder is reused for every item; reading getValue right after each set
                    // captures that item before the next one overwrites it.
                    singleValHolder.setObjectValue(item);
                    multiVals.add(singleValHolder.getValue());
                }
                rtnValue = multiVals;
            } else {
                singleValHolder.setObjectValue(jsonAbleValue);
                rtnValue = singleValHolder.getValue();
            }
        }
        return rtnValue;
    }

    /**
     * Copies every map entry into a new JSONObject with the value passed as is, so the values must
     * be types the JSON library accepts.
     */
    public static JSONObject generateJSONClientContext(Map<String, Object> clientCtxMap) {
        try {
            JSONObject joCtx = new JSONObject();
            Iterator<Map.Entry<String, Object>> it = clientCtxMap.entrySet().iterator();
            Map.Entry<String, Object> entry;
            while (it.hasNext()) {
                entry = it.next();
                joCtx.put(entry.getKey(), entry.getValue());
            }
            return joCtx;
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0087E.UNEXPECTED_ERROR", e);
        }
    }

    /**
     * OrderedJSONObject keeps symbolicName ahead of value. The value key is left out only when the
     * state is UNSPECIFIED, so a property whose value is set to null is still sent, as "value":
     * null.
     */
    public static JSONArray generateJSONProperties(List<InputProperty> list) {
        try {
            Iterator<InputProperty> it = list.iterator();
            JSONArray jaProps = new JSONArray();
            while (it.hasNext()) {
                OrderedJSONObject joProp = new OrderedJSONObject();
                InputProperty prop = it.next();
                joProp.put("symbolicName", prop.getSymbolicName());
                if (prop.getValueState() != CaseMgmtPropertyState.UNSPECIFIED) {
                    joProp.put("value", getJSONableFromPropertyValue(prop.getPropertyType(), prop.getValue()));
                }
                jaProps.add(joProp);
            }
            return jaProps;
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0087E.UNEXPECTED_ERROR", e);
        }
    }

    /**
     * Only readonly and readwrite are accepted, in any letter case. Every other string throws
     * IllegalArgumentException.
     */
    private static DisplayMode getDisplayMode(String mode) {
        if (mode.equalsIgnoreCase("readonly"))
            return DisplayMode.READ_ONLY;
        else if (mode.equalsIgnoreCase("readwrite"))
            return DisplayMode.READ_WRITE;
        else
            throw new IllegalArgumentException();
    }

    /**
     * Lists and object arrays are converted element by element through recursion. A Date on a DATE
     * property becomes a UTC string. Values that are still unconverted after that fall through to
     * the block below.
     */
    private static Object getJSONableFromPropertyValue(TypeID typeId, Object value) {
        Object rtnValue = null;
        if (value != null) {
            if ((value instanceof List<?>) || value.getClass().isArray()) {
                List<?> values;
                if (value.getClass().isArray()) {
                    values = Arrays.asList((Object[]) value);
                } else {
                    values = (List<?>) value;
                }
                JSONArray jsonValues = new JSONArray();
                Iterator<?> valuesIt = values.iterator();
                while (valuesIt.hasNext()) {
                    Object itemValue = valuesIt.next();
                    jsonValues.add(getJSONableFromPropertyValue(typeId, itemValue));
                }
                rtnValue = jsonValues;
            } else if ((typeId == TypeID.DATE) && (value instanceof Date)) {
                rtnValue = convertDateToString((Date) value);
            }
        }
        // This covers a null value and any non-collection that is not a DATE property's Date.
        // String, Boolean and Number stay as they are for JSON, and other objects, such as an Id,
        // are sent as their toString text.
        if (rtnValue == null) {
            if ((value == null) || (value instanceof String) || (value instanceof Boolean)
                    || (value instanceof Number)) {
                rtnValue = value;
            } else {
                rtnValue = value.toString();
            }
        }
        return rtnValue;
    }

    /**
     * A null date yields an empty string. A new formatter is made on each call because
     * SimpleDateFormat instances are not thread-safe.
     */
    private static String convertDateToString(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        dateFormatter.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return dateFormatter.format(date);
    }
}
