/*
 * Holds one externally supplied property value together with its own constraints (choice list,
 * minimum, maximum, maximum length, required, read-only display mode) and checks them against the
 * engine's property description and against candidate values. The package-private factory
 * createProperty builds the value and bound holders, and the package-private setters then fill in
 * the value and the constraints. verifyMergeCapability makes sure these constraints only tighten
 * the engine's. removeValuesViolatingConstraints strips offending values out of a holder.
 * isValueValid and validateValue share createInvalidException to judge a candidate value without
 * changing the property.
 */
package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.security.MarkingSet;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.api.constants.DisplayMode;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.PropertyValueHolder;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every value read and write goes through PropertyValueHolder instances, so data type, cardinality
 * and uniqueness are fixed once the holders are built.
 */
public final class ExternalProperty {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    private final String symbolicName;
    /**
     * Fixes data type, cardinality and unique-element rule for the life of the property;
     * validateOtherHolderType compares other holders against it.
     */
    private final PropertyValueHolder valueHolder;

    /**
     * Both bound holders are null when the data type cannot carry bounds, so every bound getter
     * and setter checks for null first.
     */
    private final PropertyValueHolder maximumValueHolder;
    private final PropertyValueHolder minimumValueHolder;

    /**
     * A non-empty value here makes createInvalidException reject every candidate value, whatever
     * its content.
     */
    private String customValidationError;
    /**
     * Indexes of the values the custom check marked invalid; the setter stores them as a read-only
     * view.
     */
    private List<Integer> customInvalidItems;

    /**
     * The constraint fields below stay null until set, and null means "no constraint": for
     * example, a null required counts as not required in every check.
     */
    private DisplayMode displayMode;
    private Boolean hidden;
    private Boolean required;
    private Integer maxLength;
    private Boolean hasDependentProperties;
    private ExternalChoiceList choiceList;

    /**
     * Keys each property by symbolic name in a HashMap; when two properties share a name, the
     * later one in the list replaces the earlier.
     */
    public static Map<String, ExternalProperty> getMap(List<ExternalProperty> externProps) {
        Map<String, ExternalProperty> externPropsMap = new HashMap<String, ExternalProperty>();
        Iterator<ExternalProperty> externPropsIt = externProps.iterator();
        while (externPropsIt.hasNext()) {
            ExternalProperty externProp = externPropsIt.next();
            externPropsMap.put(externProp.getSymbolicName(), externProp);
        }
        return externPropsMap;
    }

    /**
     * Each element goes through copy(), so the returned properties have their own value holders
     * and editing them leaves the source list unchanged.
     */
    public static List<ExternalProperty> copyList(List<ExternalProperty> externProps) {
        List<ExternalProperty> copyExternProps = new ArrayList<ExternalProperty>();
        for (ExternalProperty externProp : externProps) {
            copyExternProps.add(externProp.copy());
        }
        return copyExternProps;
    }

    /**
     * Package-private factory and the only way to build a property, because the constructor is
     * private.
     */
    static ExternalProperty createProperty(String symbolicName,
            TypeID dataType,
            Cardinality cardinality,
            boolean requiresUniqueElements) {
        PropertyValueHolder holder = PropertyValueHolder.createHolder(dataType,
                                                                      cardinality,
                                                                      requiresUniqueElements);
        PropertyValueHolder maxHolder = null;
        PropertyValueHolder minHolder = null;
        // Bound holders exist only for types that support minimum and maximum values; for any
        // other type the bound setters silently do nothing.
        if (PropertyValueHolder.typeSupportsMaximumAndMinimumValues(dataType)) {
            maxHolder = PropertyValueHolder.createHolderForMaximumOrMinimumValue(dataType);
            minHolder = PropertyValueHolder.createHolderForMaximumOrMinimumValue(dataType);
        }
        return new ExternalProperty(symbolicName, holder, maxHolder, minHolder);
    }

    /**
     * Takes the holders as given, without copying; createProperty and copy always pass holders
     * that are freshly built.
     */
    private ExternalProperty(String symbolicName, PropertyValueHolder holder,
            PropertyValueHolder maximumHolder,
            PropertyValueHolder minimumHolder) {
        this.symbolicName = symbolicName;
        this.valueHolder = holder;
        this.maximumValueHolder = maximumHolder;
        this.minimumValueHolder = minimumHolder;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public TypeID getDataType() {
        return valueHolder.getDataType();
    }

    public Cardinality getCardinality() {
        return valueHolder.getCardinality();
    }

    public boolean getRequiresUniqueElements() {
        return valueHolder.getRequiresUniqueElements();
    }

    public Object getValue() {
        return valueHolder.getValue();
    }

    public Boolean getBooleanValue() {
        return valueHolder.getBooleanValue();
    }

    public Integer getIntegerValue() {
    	return valueHolder.getIntegerValue();
    }

    public String getStringValue() {
        return valueHolder.getStringValue();
    }

    public Date getDateTimeValue() {
        return valueHolder.getDateTimeValue();
    }

    public Double getDoubleValue() {
        return valueHolder.getDoubleValue();
    }

    public List<String> getStringListValue() {
        return valueHolder.getStringListValue();
    }

    public List<Integer> getIntegerListValue() {
        return valueHolder.getIntegerListValue();
    }

    public List<Boolean> getBooleanListValue() {
        return valueHolder.getBooleanListValue();
    }

    public List<Date> getDateTimeListValue() {
        return valueHolder.getDateTimeListValue();
    }

    public List<Double> getDoubleListValue() {
        return valueHolder.getDoubleListValue();
    }

    /**
     * Reports the holder's state, for example UNSPECIFIED while no value has been set.
     */
    public CaseMgmtPropertyState getValueState() {
        return valueHolder.getState();
    }

    /**
     * The value setters are package-private, so code outside this package can only read values.
     */
    void setObjectValue(Object value) {
        valueHolder.setObjectValue(value);
    }

    void setValue(String value) {
        valueHolder.setValue(value);
    }

    void setValue(Integer value) {
    	valueHolder.setValue(value);
    }

    void setValue(Boolean value) {
        valueHolder.setValue(value);
    }

    void setValue(Date value) {
        valueHolder.setValue(value);
    }

    void setValue(Double value) {
        valueHolder.setValue(value);
    }

    void setStringListValue(List<String> values) {
        valueHolder.setStringListValue(values);
    }

    void setIntegerListValue(List<Integer> values) {
    	valueHolder.setIntegerListValue(values);
    }

    void setBooleanListValue(List<Boolean> values) {
        valueHolder.setBooleanListValue(values);
    }

    void setDateTimeListValue(List<Date> values) {
        valueHolder.setDateTimeListValue(values);
    }

    void setDoubleListValue(List<Double> values) {
        valueHolder.setDoubleListValue(values);
    }

    public String getCustomValidationError() {
        return customValidationError;
    }

    void setCustomValidationError(String customValidationError) {
        this.customValidationError = customValidationError;
    }

    /**
     * Returns the view built by setCustomInvalidItems, or null if it was never set.
     */
    public List<Integer> getCustomInvalidItems() {
        return this.customInvalidItems;
    }

    /**
     * Collections.unmodifiableList throws NullPointerException on null and gives only a view, so
     * later changes to the caller's list still show through.
     */
    void setCustomInvalidItems(List<Integer> invalidItems) {
        customInvalidItems = Collections.unmodifiableList(invalidItems);
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }

    /**
     * Returns Boolean so that null can mean "never set"; the setters take primitives, so once a
     * value is set it is never null again.
     */
    public Boolean getHidden() {
        return hidden;
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getRequired() {
        return required;
    }

    void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Returns null either when the type has no bound holder or when the holder has no value; the
     * typed getters below follow the same rule.
     */
    public Object getMaximumValue() {
        Object val = null;
        if (maximumValueHolder != null) {
            val = maximumValueHolder.getValue();
        }
        return val;
    }

    public Integer getMaximumIntegerValue() {
    	Integer intVal = null;
        if (maximumValueHolder != null) {
            intVal = maximumValueHolder.getIntegerValue();
        }
        return intVal;
    }

    public Double getMaximumDoubleValue() {
        Double dblVal = null;
        if (maximumValueHolder != null) {
            dblVal = maximumValueHolder.getDoubleValue();
        }
        return dblVal;
    }

    public  Date getMaximumDateTimeValue() {
        Date dateVal = null;
        if (maximumValueHolder != null) {
            dateVal = maximumValueHolder.getDateTimeValue();
        }
        return dateVal;
    }

    /**
     * Silently ignored for types without bound support, because the holder is then null.
     */
    void setMaximumObjectValue(Object maxValue) {
        if (maximumValueHolder != null) {
            maximumValueHolder.setObjectValue(maxValue);
        }
    }

    void setMaximumValue(Integer maxValue) {
        if (maximumValueHolder != null) {
            maximumValueHolder.setValue(maxValue);
        }
    }

    void setMaximumValue(Double maxValue) {
        if (maximumValueHolder != null) {
            maximumValueHolder.setValue(maxValue);
        }
    }

    void setMaximumValue(Date maxValue) {
        if (maximumValueHolder != null) {
            maximumValueHolder.setValue(maxValue);
        }
    }

    public Object getMinimumValue() {
        Object val = null;
        if (minimumValueHolder != null) {
            val = minimumValueHolder.getValue();
        }
        return val;
    }

    public Integer getMinimumIntegerValue() {
        Integer intVal = null;
        if (minimumValueHolder != null) {
            intVal = minimumValueHolder.getIntegerValue();
        }
        return intVal;
    }

    public Double getMinimumDoubleValue() {
        Double dblVal = null;
        if (minimumValueHolder != null) {
            dblVal = minimumValueHolder.getDoubleValue();
        }
        return dblVal;
    }

    public  Date getMinimumDateTimeValue() {
        Date dateVal = null;
        if (minimumValueHolder != null) {
            dateVal = minimumValueHolder.getDateTimeValue();
        }
        return dateVal;
    }

    void setMinimumObjectValue(Object minValue) {
        if (minimumValueHolder != null) {
            minimumValueHolder.setObjectValue(minValue);
        }
    }

    void setMinimumValue(Integer minValue) {
        if (minimumValueHolder != null) {
            minimumValueHolder.setValue(minValue);
        }
    }

    void setMinimumValue(Double minValue) {
        if (minimumValueHolder != null) {
            minimumValueHolder.setValue(minValue);
        }
    }

    void setMinimumValue(Date minValue) {
        if (minimumValueHolder != null) {
            minimumValueHolder.setValue(minValue);
        }
    }

    /**
     * Null means no length limit; checkConstraintsSingleValue and createInvalidException skip the
     * length test in that case.
     */
    public Integer getMaximumLength() {
        return this.maxLength;
    }

    /**
     * Only string properties take a length limit; for any other data type this throws before the
     * field changes.
     */
    void setMaximumLength(int maxLength) {
        if (this.getDataType() != TypeID.STRING) {
            throw new UnsupportedOperationException();
        }
        this.maxLength = maxLength;
    }

    public Boolean getHasDependentProperties() {
        return hasDependentProperties;
    }

    void setHasDependentProperties(boolean hasDependents) {
        this.hasDependentProperties = hasDependents;
    }

    public ExternalChoiceList getChoiceList() {
        return choiceList;
    }

    void setChoiceList(ExternalChoiceList choiceList) {
        this.choiceList = choiceList;
    }

    /**
     * Value and bound holders are copied, so a change to the copy's value does not reach this
     * property.
     */
    public ExternalProperty copy() {
        PropertyValueHolder valueHolderCopy = this.valueHolder.copy();
        PropertyValueHolder maximumValueHolderCopy = null;
        if (this.maximumValueHolder != null) {
            maximumValueHolderCopy = this.maximumValueHolder.copy();
        }
        PropertyValueHolder minimumValueHolderCopy = null;
        if (this.minimumValueHolder != null) {
            minimumValueHolderCopy = this.minimumValueHolder.copy();
        }
        ExternalProperty copyProperty = new ExternalProperty(this.symbolicName,
                valueHolderCopy,
                maximumValueHolderCopy,
                minimumValueHolderCopy);
        copyProperty.displayMode = this.displayMode;
        copyProperty.hidden = this.hidden;
        copyProperty.required = this.required;
        copyProperty.maxLength = this.maxLength;
        copyProperty.hasDependentProperties = this.hasDependentProperties;
        // The choice list is shared by reference with the original, not copied.
        copyProperty.choiceList = this.choiceList;

        return copyProperty;
    }

    /**
     * Checks that the external constraints are no looser than the engine's property description,
     * and throws the first rule broken: choice list override, maximum, minimum, minimum above
     * maximum, length, then required.
     */
    public void verifyMergeCapability(PropertyDescription propDesc) {
        // An external choice list may not replace an engine choice list, nor a marking set on a
        // string property.
        if (this.getChoiceList() != null) {
            MarkingSet markSet = null;
            // Marking sets are looked up only for string data types; a lookup failure is logged at
            // trace level and treated as "no marking set".
            if (propDesc.get_DataType() == TypeID.STRING) {
                try {
                    markSet = (MarkingSet)propDesc.getProperties().getObjectValue("MarkingSet");
                }
                catch (EngineRuntimeException e) {
                    logger.trace("Exception received retrieving marking set from property description", e);
                }
            }
            if (propDesc.get_ChoiceList() != null || markSet != null) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0465E.EXTERN_DATA_ATTEMPT_OVERRIDE_CHOICE_LIST");
            }
        }
        // The bound checks run on this property's data type, and each side is compared only when
        // both the external bound and the engine bound are present.
        if (PropertyValueHolder.typeSupportsMaximumAndMinimumValues(this.getDataType())) {
            Object externMaxVal = this.getMaximumValue();
            PropertyValueHolder externMaxValHolder = null;
            // Puts the external value in a fresh bound holder of this type so that it compares
            // with the engine value under the same type rules.
            if (externMaxVal != null) {
                externMaxValHolder = PropertyValueHolder.createHolderForMaximumOrMinimumValue(this.getDataType());
                externMaxValHolder.setObjectValue(externMaxVal);
                Object ceMaxVal = PropertyValueHolder.getPropDescMaximumValue(propDesc);
                if (ceMaxVal != null) {
                    // The engine's maximum goes into a copy of the external holder, so both sides
                    // share the same holder type before compare is called.
                    PropertyValueHolder ceMaxValHolder = externMaxValHolder.copy();
                    ceMaxValHolder.setObjectValue(ceMaxVal);
                    // With the usual comparison sign, an external maximum of 200 against an engine
                    // maximum of 100 gives a positive result and the merge is refused, because it
                    // would widen the range.
                    int compareVal = externMaxValHolder.compare(ceMaxValHolder);
                    if (compareVal > 0) {
                        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0466E.EXTERN_DATA_ATTEMPT_RELAX_MAX_CONSTRAINT",
                                this.getSymbolicName(),
                                externMaxValHolder.getValue(),
                                ceMaxVal);
                    }
                }
            }
            Object externMinVal = this.getMinimumValue();
            PropertyValueHolder externMinValHolder = null;
            if (externMinVal != null) {
                externMinValHolder = PropertyValueHolder.createHolderForMaximumOrMinimumValue(this.getDataType());
                externMinValHolder.setObjectValue(externMinVal);
                Object ceMinVal = PropertyValueHolder.getPropDescMinimumValue(propDesc);
                if (ceMinVal != null) {
                    PropertyValueHolder ceMinValHolder = externMinValHolder.copy();
                    ceMinValHolder.setObjectValue(ceMinVal);
                    // Operands are in the opposite order to the maximum check: an engine minimum
                    // of 10 with an external minimum of 5 gives a positive result and the merge is
                    // refused.
                    int compareVal = ceMinValHolder.compare(externMinValHolder);
                    if (compareVal > 0) {
                        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0467E.EXTERN_DATA_ATTEMPT_RELAX_MIN_CONSTRAINT",
                                this.getSymbolicName(),
                                externMinValHolder.getValue(),
                                ceMinVal);
                    }
                }
            }
            // Checked only when both external bounds are set; for example a minimum of 50 with a
            // maximum of 20 is rejected.
            if (externMaxValHolder != null && externMinValHolder != null) {
                int compareVal = externMinValHolder.compare(externMaxValHolder);
                if (compareVal > 0) {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0468E.EXTERN_DATA_ATTEMPT_INVALID_MIN_MAX",
                            this.getSymbolicName(),
                            externMinValHolder.getValue(),
                            externMaxValHolder.getValue());
                }
            }
        }
        // The length check uses this property's data type to decide, and then casts the engine
        // description to its string form.
        if (this.getDataType() == TypeID.STRING) {
            Integer externMaxLen = this.getMaximumLength();
            if (externMaxLen != null) {
                PropertyDescriptionString propDescStr = (PropertyDescriptionString)propDesc;
                Integer ceMaxLen = propDescStr.get_MaximumLengthString();
                // For example, an engine limit of 64 with an external limit of 100 is rejected;
                // with no engine limit any positive external limit passes.
                if (ceMaxLen != null && externMaxLen.compareTo(ceMaxLen) > 0) {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0469E.EXTERN_DATA_ATTEMPT_INVALID_MAX_LEN",
                            this.getSymbolicName(),
                            externMaxLen,
                            ceMaxLen);
                }
                else if (externMaxLen <= 0) {
                    // A zero or negative external limit is rejected even when the engine has no
                    // limit, in which case null goes in the message.
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0469E.EXTERN_DATA_ATTEMPT_INVALID_MAX_LEN",
                            this.getSymbolicName(),
                            externMaxLen,
                            ceMaxLen);
                }
            }
        }
        // Only turning a required engine property into a non-required one is refused; adding a
        // requirement, or leaving either side unset, passes.
        Boolean externReq = this.getRequired();
        if (externReq != null) {
            Boolean ceReq = propDesc.get_IsValueRequired();
            if (ceReq != null) {
                if (ceReq && externReq == false) {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0470E.EXTERN_DATA_ATTEMPT_RELAX_REQUIRED",
                            this.getSymbolicName());
                }
            }
        }

    }

    /**
     * Checks the holder's values against this property's constraints and drops the ones that break
     * them, writing the result back into the holder; it returns the violation found, or null if
     * none.
     */
    ConstraintViolationType removeValuesViolatingConstraints(PropertyValueHolder holder,
            List<Integer> collectMultiValuesWithViolations) {
        // The holder must match this property's type, cardinality and uniqueness, or an
        // unexpected-error exception is thrown before anything is changed.
        this.validateOtherHolderType(holder);

        ConstraintViolationType currentValuesViolation = null;
        // A single value that breaks any constraint is unspecified as a whole, not corrected.
        if (this.valueHolder.getCardinality() == Cardinality.SINGLE) {
            currentValuesViolation = this.checkConstraintsSingleValue(holder);
            if (currentValuesViolation != null) {
                holder.unspecifyValue();
            }
        }
        else {
            // Multi-valued
            PropertyValueHolder singleItemHolder = PropertyValueHolder.createHolder(this.valueHolder.getDataType(),
                    Cardinality.SINGLE,
                    false);
            // Items are removed from the list returned by getValue, and the list is then written
            // back with setObjectValue.
            List<?> itemsList = (List<?>)holder.getValue();
            if (itemsList.size() > 0) {
                // index moves only past kept items, while origIndex counts every item, so the
                // indexes collected refer to the caller's original list positions.
                int origIndex = 0;
                int index = 0;
                while (index < itemsList.size()) {
                    Object item = itemsList.get(index);
                    singleItemHolder.setObjectValue(item);
                    ConstraintViolationType itemViolation = this.checkConstraintsSingleValue(singleItemHolder);
                    if (itemViolation != null) {
                        // Removing shifts the next item into this slot, so index stays put; for
                        // example, for [a, b, c] with only b bad, b is removed at index 1, c is
                        // then read at index 1, and the collected indexes are [1].
                        itemsList.remove(index);
                        if (currentValuesViolation == null) {
                            currentValuesViolation = itemViolation;
                        }
                        // If the first bad item broke the choice list and a later one broke the
                        // maximum, the result becomes VARYING_VIOLATIONS_MULTI_VALUES, and it
                        // stays so for the rest of the loop.
                        if (currentValuesViolation != itemViolation) {
                            currentValuesViolation = ConstraintViolationType.VARYING_VIOLATIONS_MULTI_VALUES;
                        }
                        // The collector is optional; pass null when the positions are not needed.
                        if (collectMultiValuesWithViolations != null) {
                            collectMultiValuesWithViolations.add(origIndex);
                        }
                    }
                    else {
                        ++index;
                    }
                    ++origIndex;
                }
                // The holder is rewritten only when something was removed; if every item was
                // removed it is unspecified rather than left as an empty list.
                if (currentValuesViolation != null) {
                    if (itemsList.size() == 0) {
                        holder.unspecifyValue();
                    }
                    else {
                        holder.setObjectValue(itemsList);
                    }
                }
            }
            else if (required != null && required) {
                // An empty list on a required property counts as missing, so it is reported as
                // REQUIRED_VALUE and the holder is unspecified.
                currentValuesViolation = ConstraintViolationType.REQUIRED_VALUE;
                holder.unspecifyValue();
            }
        }
        return currentValuesViolation;
    }

    /**
     * Tests one value against the constraints in a fixed order (choice list, minimum, maximum,
     * length) and returns only the first one broken.
     */
    private ConstraintViolationType checkConstraintsSingleValue(PropertyValueHolder singleValueHolder) {
        ConstraintViolationType violationType = null;
        // A null value skips the range and list tests entirely; it can only fail the required
        // rule.
        if (singleValueHolder.getValue() != null) {
            if (this.choiceList != null) {
                Object singleValue = singleValueHolder.getValue();
                boolean valid = this.choiceList.isValueValid(singleValue);
                if (!valid) {
                    violationType = ConstraintViolationType.CHOICE_LIST;
                }
            }
            // Bounds held in an UNSPECIFIED holder are treated as absent.
            if (violationType == null) {
                if (minimumValueHolder != null && minimumValueHolder.getState() != CaseMgmtPropertyState.UNSPECIFIED) {
                    boolean valid = singleValueHolder.meetsMinimumValueConstraint(minimumValueHolder);
                    if (!valid) {
                        violationType = ConstraintViolationType.MINIMUM_VALUE;
                    }
                }
            }
            if (violationType == null) {
                if (maximumValueHolder != null && maximumValueHolder.getState() != CaseMgmtPropertyState.UNSPECIFIED) {
                    boolean valid = singleValueHolder.meetsMaximumValueConstraint(maximumValueHolder);
                    if (!valid) {
                        violationType = ConstraintViolationType.MAXIMUM_VALUE;
                    }
                }
            }
            if (violationType == null) {
                if (maxLength != null) {
                    boolean valid = singleValueHolder.meetsMaximumLengthConstraint(maxLength);
                    if (!valid) {
                        violationType = ConstraintViolationType.MAXIMUM_LENGTH;
                    }
                }
            }
        }
        else if (required != null && required) {
            // A null value on a property with required unset or false passes with no violation.
            violationType = ConstraintViolationType.REQUIRED_VALUE;
        }
        return violationType;
    }

    /**
     * Compares type, cardinality and uniqueness, so a holder built for another property cannot be
     * checked against these constraints.
     */
    private void validateOtherHolderType(PropertyValueHolder otherHolder) {
        if (this.valueHolder.getDataType() != otherHolder.getDataType() ||
            this.valueHolder.getCardinality() != otherHolder.getCardinality() ||
            this.valueHolder.getRequiresUniqueElements() != otherHolder.getRequiresUniqueElements()) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
    }

    /**
     * Runs the same checks as validateValue but returns a boolean instead of throwing.
     */
    public boolean isValueValid(Object value) {
        return this.createInvalidException(value) == null;
    }

    /**
     * Throws the first failure that createInvalidException finds; the property's own value is not
     * changed.
     */
    public void validateValue(Object value) throws CaseMgmtException {
        CaseMgmtException failure = this.createInvalidException(value);
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Builds a scratch holder shaped like this property, loads the candidate value into it and
     * runs the checks in order; the first failure found is returned and later checks are skipped.
     */
    private CaseMgmtException createInvalidException(Object value) {
        PropertyValueHolder holder = PropertyValueHolder.createHolder(this.valueHolder.getDataType(),
                this.valueHolder.getCardinality(),
                this.valueHolder.getRequiresUniqueElements());
        // Going through the holder converts the candidate the same way a real set would, so the
        // checks see the value as it would be stored.
        holder.setObjectValue(value);
        Object valueToCheck = holder.getValue();
        CaseMgmtException failure = null;
        // A null value or an empty list both count as missing when the property is required.
        if (required != null && required) {
            boolean valueExists = false;
            if (valueToCheck != null) {
                if (valueToCheck instanceof List) {
                    List<?> list = (List)valueToCheck;
                    valueExists = list.size() > 0;
                }
                else {
                    valueExists = true;
                }
            }
            if (!valueExists) {
                failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0490E.EXTERN_PROPERTY_CONSTRAINT_VIOLATION_REQUIRED",
                        this.getSymbolicName());
            }
        }
        if (failure == null) {
            // A read-only property accepts only its current value; while the current value is
            // unspecified any value passes this check.
            if (displayMode == DisplayMode.READ_ONLY &&
                valueHolder.getState() != CaseMgmtPropertyState.UNSPECIFIED &&
                !valueHolder.equals(holder)) {
                failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0471E.EXTERN_PROPERTY_CONSTRAINT_VIOLATION_READONLY_VALUE",
                        this.getSymbolicName());
            }
        }
        // Constraints on content run only for a non-null value, so an absent value on a
        // non-required property passes them all.
        if (failure == null && valueToCheck != null) {
            if (choiceList != null) {
                if (!choiceList.isValueValid(valueToCheck)) {
                    failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0472E.EXTERN_PROPERTY_CONSTRAINT_VIOLATION_CHOICELIST",
                            this.getSymbolicName());
                }
            }
            // Minimum and maximum failures share one message key, so the caller cannot tell which
            // bound was broken.
            if (failure == null && minimumValueHolder != null && minimumValueHolder.getState() != CaseMgmtPropertyState.UNSPECIFIED) {
                if(!holder.meetsMinimumValueConstraint(minimumValueHolder)) {
                    failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0473E.EXTERN_PROPERTY_CONSTRAINT_VIOLATION_MIN_OR_MAX",
                            this.getSymbolicName());
                }
            }
            if (failure == null && maximumValueHolder != null && maximumValueHolder.getState() != CaseMgmtPropertyState.UNSPECIFIED) {
                if(!holder.meetsMaximumValueConstraint(maximumValueHolder)) {
                    failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0473E.EXTERN_PROPERTY_CONSTRAINT_VIOLATION_MIN_OR_MAX",
                            this.getSymbolicName());
                }
            }
            if (failure == null && maxLength != null) {
                if(!holder.meetsMaximumLengthConstraint(maxLength)) {
                    failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0474E.EXTERN_PROPERTY_CONSTRAINT_VIOLATION_MAX_LEN",
                            this.getSymbolicName());
                }
            }
        }
        // Applied last and does not depend on the candidate value: any non-empty custom error set
        // earlier makes every candidate fail.
        if (failure == null && customValidationError != null && !customValidationError.equalsIgnoreCase("")) {
            failure = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0739E.EXTERN_PROPERTY_CONSTRAINT_CUSTOM_VALIDATION",
                    this.getSymbolicName(),
                    customValidationError);
        }

        // Returns null when every check passes; the exception is created here but thrown only by
        // validateValue.
        return failure;
    }


}
