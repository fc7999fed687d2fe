/*
 * Wraps one Content Engine property description as a case property, holding a current value, an
 * original value, a default value, an optional choice list and an optional external-data overlay.
 * The preprocess methods hand object references to an IdentitiesResolver, and the create methods
 * later ask that same resolver for the resolved references when building default or existing
 * object values. Merging an ExternalProperty can change the current value and the choice list, and
 * it sets attributes that most getters check first, falling back to the CE description and then to
 * a fixed default. The InputProperty and UnmodifiableProperty views delegate to the live instance,
 * and a static block registers the bridge extractor by class name.
 */
package com.ibm.casemgmt.api.properties;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.PropertyState;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.api.constants.DisplayMode;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.IdentitiesResolver;
import com.ibm.casemgmt.intgimpl.PropertyValueHolder;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertyClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtPropertyInstanceBridge;
import com.ibm.casemgmt.intgimpl.externdata.ExternalChoiceList;
import com.ibm.casemgmt.intgimpl.externdata.ExternalProperty;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a single property of a Case and provides access to the property's
 * characteristics as defined by the property description of the Content Engine
 * document class into which the property is inherited.
 */
public final class CaseMgmtProperty {

  private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

  
  /**
   * One shared class bridge that serves every instance; ExtractorImpl.getClassBridge hands it out.
   */
  private static final CaseMgmtPropertyClassBridge classBridgeImpl = new ClassBridgeImpl();

  private static class ClassBridgeImpl implements CaseMgmtPropertyClassBridge {
    // No methods.
  }

  
  private static final BridgeExtractor extractorImpl = new ExtractorImpl();

  static {
    // Runs once, when the class is initialized, so bridge code can look up this extractor by the
    // class's fully qualified name.
    BridgeRegistry.addExtractor(CaseMgmtProperty.class.getName(), extractorImpl);
  }

  private static class ExtractorImpl implements BridgeExtractor {

    public ClassBridge getClassBridge() {
      return classBridgeImpl;
    }

    /**
     * The instance must be a CaseMgmtProperty; any other object fails the cast with
     * ClassCastException.
     */
    public InstanceBridge getInstanceBridge(Object instance) {
      CaseMgmtProperty acmp = (CaseMgmtProperty) instance;
      return acmp.instanceBridgeImpl;
    }

  }

  
  /**
   * Builds a new list in the same order, with each element produced by copy(), so changing a
   * copy's value leaves the source property untouched; an empty input gives an empty list.
   */
  public static List<CaseMgmtProperty> copyList(List<CaseMgmtProperty> propsList) {
    List<CaseMgmtProperty> copyAcmProps = new ArrayList<CaseMgmtProperty>();
    for (Iterator<CaseMgmtProperty> acmPropIt = propsList.iterator(); acmPropIt.hasNext();) {
      CaseMgmtProperty acmProp = acmPropIt.next();
      copyAcmProps.add(acmProp.copy());
    }
    return copyAcmProps;
  }

  /**
   * Keys are symbolic names taken from the property descriptions; if two properties share a name,
   * the later one in the list replaces the earlier, so two entries named "Status" give a map of
   * size one.
   */
  public static Map<String, CaseMgmtProperty> getMap(List<CaseMgmtProperty> props) {
    Map<String, CaseMgmtProperty> propsMap = new HashMap<String, CaseMgmtProperty>();
    for (Iterator<CaseMgmtProperty> it = props.iterator(); it.hasNext();) {
      CaseMgmtProperty prop = it.next();
      propsMap.put(prop.getSymbolicName(), prop);
    }
    return propsMap;
  }

  /*
   * Constructs a list of InputProperty objects from a list of CaseMgmtProperty objects.
   */
  static List<InputProperty> getInputPropertiesList(List<CaseMgmtProperty> acmProps) {
    // Object-typed properties are skipped, so three properties of which one is OBJECT give two
    // entries; each entry is the live input view, not a snapshot.
    List<InputProperty> inputProps = new ArrayList<InputProperty>();
    for (Iterator<CaseMgmtProperty> it = acmProps.iterator(); it.hasNext();) {
      CaseMgmtProperty acmProp = it.next();
      if (acmProp.getPropertyType() != TypeID.OBJECT) {
        inputProps.add(acmProp.getInputProperty());
      }
    }
    return inputProps;
  }

  /*
   * Initiates resolution of an object type default value.
   */
  static void preprocessObjectTypeDefaultValueIdentities(PropertyDescription propDesc,
      IdentitiesResolver resolver) {
    // Only object-typed descriptions have a default object to resolve; for every other type this
    // method does nothing.
    if (propDesc.get_DataType() == TypeID.OBJECT) {
      PropertyEngineObject defaultObjProp = (PropertyEngineObject) CEObject.findRequiredProperty(
          propDesc.getProperties(), "PropertyDefaultObject");
      // Filter null objects.
      if (defaultObjProp.getState() != PropertyState.NO_VALUE) {
        // Registers the reference so the resolver can resolve it before createPropertyHelper calls
        // getPropDescDefaultValue with the same resolver.
        resolver.addObjectReference(defaultObjProp.getObjectReference());
      }
    }
  }

  /*
   * Intiates resolution of an object type existing property value.
   */
  static void preprocessObjectTypeExistingValueIdentities(Property prop, IdentitiesResolver resolver) {
    // A property that is not a PropertyEngineObject is ignored, as is one in the NO_VALUE state,
    // so only real references reach the resolver.
    if (prop instanceof PropertyEngineObject) {
      PropertyEngineObject peo = (PropertyEngineObject) prop;
      if (peo.getState() != PropertyState.NO_VALUE) {
        resolver.addObjectReference(peo.getObjectReference());
      }
    }
  }

  /**
   * Both value holders start from the description's default value, and any engine property is
   * ignored.
   */
  static CaseMgmtProperty createPropertyWithDefaultValue(PropertyDescription propDesc, boolean inherited,
      IdentitiesResolver resolver) {
    return createPropertyHelper(propDesc, inherited, true, null, resolver);
  }

  /**
   * Both holders start from engProp's current value; object references are looked up in the
   * resolver, which the preprocess step should already have fed.
   */
  static CaseMgmtProperty createPropertyWithExistingValue(PropertyDescription propDesc,
      boolean inherited, Property engProp, IdentitiesResolver resolver) {
    return createPropertyHelper(propDesc, inherited, false, engProp, resolver);
  }

  /**
   * Neither default nor engine value is applied, so both holders keep the state createHolder gives
   * them.
   */
  static CaseMgmtProperty createProperty(PropertyDescription propDesc, boolean inherited,
      IdentitiesResolver resolver) {
    return createPropertyHelper(propDesc, inherited, false, null, resolver);
  }

  /**
   * Builds two holders of the same type and cardinality, fills them the same way, and then
   * attaches the optional CE choice list.
   */
  private static CaseMgmtProperty createPropertyHelper(PropertyDescription propDesc, boolean inherited,
      boolean withDefaultValue, Property engProp, IdentitiesResolver resolver) {
    // The current and original holders are separate objects, so later setObjectValue calls change
    // only the current value while the original keeps the loaded one.
    PropertyValueHolder valueHolder = PropertyValueHolder.createHolder(propDesc.get_DataType(),
        propDesc.get_Cardinality(), getRequiresUniqueElements(propDesc));
    PropertyValueHolder originalValueHolder = PropertyValueHolder.createHolder(
        propDesc.get_DataType(), propDesc.get_Cardinality(), getRequiresUniqueElements(propDesc));
    // Computed whichever path is taken, because it is also stored for getDefaultValue.
    Object defaultVal = PropertyValueHolder.getPropDescDefaultValue(propDesc, resolver);
    // The default path takes precedence over engProp; if neither applies, the holders are left
    // unset.
    if (withDefaultValue) {
      valueHolder.setValueFromDefault(defaultVal);
      originalValueHolder.setValueFromDefault(defaultVal);
    } else if (engProp != null) {
      Object curVal = null;
      // Non-object values are copied as the engine returns them; object values are swapped for the
      // resolver's resolved reference, and NO_VALUE becomes null.
      if (propDesc.get_DataType() != TypeID.OBJECT) {
        curVal = engProp.getObjectValue();
      } else {
        PropertyEngineObject peo = (PropertyEngineObject) engProp;
        ObjectReference objRef = null;
        if (peo.getState() != PropertyState.NO_VALUE) {
          objRef = resolver.getResolvedObjectReference(peo.getObjectReference());
        }
        curVal = objRef;
      }
      valueHolder.setObjectValue(curVal);
      originalValueHolder.setObjectValue(curVal);
    }
    // May be null when the description defines no choice list; a later external merge can replace
    // it.
    CaseMgmtChoiceList acmChoiceList = CaseMgmtChoiceList.createOptionalChoiceListFromCE(propDesc);
    CaseMgmtProperty acmProp = new CaseMgmtProperty(propDesc, valueHolder, originalValueHolder,
        acmChoiceList, defaultVal, inherited);
    return acmProp;
  }

  
  /**
   * Each instance has its own bridge, which ExtractorImpl.getInstanceBridge returns after casting.
   */
  private final CaseMgmtPropertyInstanceBridge instanceBridgeImpl = new InstanceBridgeImpl();

  private static class InstanceBridgeImpl implements CaseMgmtPropertyInstanceBridge {
    // No methods.
  }

  
  /**
   * The inner class reads the enclosing property on every call, so the view always shows the
   * current value, including after merges or setObjectValue.
   */
  private final InputProperty inputPropertyImpl = new InputPropertyImpl();

  private class InputPropertyImpl implements InputProperty {

    public String getSymbolicName() {
      return CaseMgmtProperty.this.getSymbolicName();
    }

    public Object getValue() {
      return CaseMgmtProperty.this.getValue();
    }

    public CaseMgmtPropertyState getValueState() {
      return CaseMgmtProperty.this.getValueState();
    }

    public TypeID getPropertyType() {
      return CaseMgmtProperty.this.getPropertyType();
    }

    public Cardinality getCardinality() {
      return CaseMgmtProperty.this.getCardinality();
    }

    public boolean getRequiresUniqueElements() {
      return CaseMgmtProperty.this.getRequiresUniqueElements();
    }

  }

  
  /**
   * A read-only view that, like the input view, delegates each getter to this live instance
   * instead of copying state.
   */
  private final UnmodifiableProperty unmodifiablePropImpl = new UnmodifiablePropertyImpl();

  private class UnmodifiablePropertyImpl implements UnmodifiableProperty {

    public String getSymbolicName() {
      return CaseMgmtProperty.this.getSymbolicName();
    }

    public Object getValue() {
      return CaseMgmtProperty.this.getValue();
    }

    public CaseMgmtPropertyState getValueState() {
      return CaseMgmtProperty.this.getValueState();
    }

    public Object getOriginalValue() {
      return CaseMgmtProperty.this.getOriginalValue();
    }

    public CaseMgmtPropertyState getOriginalValueState() {
      return CaseMgmtProperty.this.getOriginalValueState();
    }

    public String getDisplayName() {
      return CaseMgmtProperty.this.getDisplayName();
    }

    public String getDescription() {
      return CaseMgmtProperty.this.getDescription();
    }

    public TypeID getPropertyType() {
      return CaseMgmtProperty.this.getPropertyType();
    }

    public Cardinality getCardinality() {
      return CaseMgmtProperty.this.getCardinality();
    }

    public boolean getRequiresUniqueElements() {
      return CaseMgmtProperty.this.getRequiresUniqueElements();
    }

    public PropertySettability getSettability() {
      return CaseMgmtProperty.this.getSettability();
    }

    public boolean isRequired() {
      return CaseMgmtProperty.this.isRequired();
    }

    public boolean isQueryable() {
      return CaseMgmtProperty.this.isQueryable();
    }

    public boolean isSelectable() {
      return CaseMgmtProperty.this.isSelectable();
    }

    public boolean isOrderable() {
      return CaseMgmtProperty.this.isOrderable();
    }

    public boolean isHidden() {
      return CaseMgmtProperty.this.isHidden();
    }

    public boolean isInherited() {
      return CaseMgmtProperty.this.isInherited();
    }

    public boolean isSystemOwned() {
      return CaseMgmtProperty.this.isSystemOwned();
    }

    public Object getDefaultValue() {
      return CaseMgmtProperty.this.getDefaultValue();
    }

    public Object getMaximumValue() {
      return CaseMgmtProperty.this.getMaximumValue();
    }

    public Object getMinimumValue() {
      return CaseMgmtProperty.this.getMinimumValue();
    }

    public Integer getMaximumLength() {
      return CaseMgmtProperty.this.getMaximumLength();
    }

    public CaseMgmtChoiceList getChoiceList() {
      return CaseMgmtProperty.this.getChoiceList();
    }

  }

  
  private final PropertyDescription cePropDesc;
  private final PropertyValueHolder valueHolder;
  private final PropertyValueHolder originalValueHolder;
  private final Object defaultValue;
  private final boolean inherited;
  private CaseMgmtChoiceList acmChoiceList; // Can start as a CE-type, but may be become an external type.
  /**
   * Null until a merge; while set, its non-null attributes override those from the CE description.
   */
  private ExternalProperty externalProperty;
  /**
   * Set to true by setObjectValue or by a merge that applies a value, and carried over by copy.
   */
  private boolean dirty;

  
  /**
   * Private, so instances come only from the create methods or copy; a new instance starts with
   * dirty false and no external property.
   */
  private CaseMgmtProperty(PropertyDescription propDesc, PropertyValueHolder valueHolder,
      PropertyValueHolder originalValueHolder, CaseMgmtChoiceList acmChoiceList,
      Object defaultValue, boolean inherited) {
    this.cePropDesc = propDesc;
    this.valueHolder = valueHolder;
    this.originalValueHolder = originalValueHolder;
    this.acmChoiceList = acmChoiceList;
    this.defaultValue = defaultValue;
    this.inherited = inherited;
  }

  /*
   * Merges an external property description, but keeps any changed value.
   */
  void mergeExternalPropertyKeepDirtyValue(ExternalProperty externProp) {
    // Keeps a value the caller has already changed, so the external value is applied only when the
    // property is not dirty.
    mergeExternalPropertyHelper(externProp, true);
  }

  void mergeExternalProperty(ExternalProperty externProp) {
    mergeExternalPropertyHelper(externProp, false);
  }

  /**
   * Applies the external choice list, then the value, then stores the external property; the
   * choice list is assigned last so the check above still sees the previous list.
   */
  private void mergeExternalPropertyHelper(ExternalProperty externProp, boolean keepDirtyValue) {
    // Runs before any state changes, so a description that cannot be merged fails without leaving
    // a partial merge.
    externProp.verifyMergeCapability(cePropDesc);

    ExternalChoiceList externChoiceList = externProp.getChoiceList();
    CaseMgmtChoiceList localACMChoiceList = null;
    if (externChoiceList != null) {
      // This check stops an external choice list from replacing one that came from the CE
      // description.
      if (acmChoiceList != null && !acmChoiceList.isExternalChoiceList()) {
        // Should never occur, but checking nevertheless.
        throw new IllegalStateException();
      }
      localACMChoiceList = CaseMgmtChoiceList.createChoiceListFromExtern(externChoiceList);
    }

    // An UNSPECIFIED external value never changes the property; otherwise, with keepDirtyValue
    // true and dirty true the value is skipped, and in every other case it is written and the
    // property marked dirty.
    if (externProp.getValueState() != CaseMgmtPropertyState.UNSPECIFIED) {
      if (!keepDirtyValue || !dirty) {
        // Value is being set.
        Object externVal = externProp.getValue();
        this.valueHolder.setObjectValue(externVal);
        
        this.dirty = true;
      }
    }

    // Stored even when the value was skipped, so the attribute overrides take effect either way.
    this.externalProperty = externProp; // Do after potentially using.

    // A CE-sourced list is kept; a missing or external list is replaced, so merging an external
    // property without a choice list drops an earlier external list (localACMChoiceList stays
    // null).
    if (acmChoiceList == null || acmChoiceList.isExternalChoiceList()) {
      this.acmChoiceList = localACMChoiceList; // Do after potentially using.
    }
  }

  InputProperty getInputProperty() {
    return inputPropertyImpl;
  }

  UnmodifiableProperty getUnmodifiableProperty() {
    return unmodifiablePropImpl;
  }

  public String getSymbolicName() {
    return cePropDesc.get_SymbolicName();
  }

  /**
   * Returns null for UNSPECIFIED instead of the holder's content, so callers must check
   * getValueState to tell "unspecified" apart from a real null value.
   */
  public Object getValue() {
    Object value;
    if (valueHolder.getState() != CaseMgmtPropertyState.UNSPECIFIED) {
      value = valueHolder.getValue();
    } else {
      value = null;
    }
    return value;
  }

  public CaseMgmtPropertyState getValueState() {
    return valueHolder.getState();
  }

  /**
   * Sets the property value.
   * 
   * @param value the value to set.
   */
  public void setObjectValue(Object value) {
    // Marks the property dirty even if the new value equals the old one; the original value is not
    // touched.
    valueHolder.setObjectValue(value);
    this.dirty = true;
  }
  
  /**
   * Returns a custom validation error message.
   * 
   * @return The error message or null.
   */
  public String getCustomValidationError() {
    // Without a merged external property there is no custom validation, so the result is null.
    String msg = null;
    if (externalProperty != null) {
      msg = externalProperty.getCustomValidationError();
    }
    return msg;
  }
  
  /**
   * Returns a list of invalid indices.
   * 
   * @return The list of invalid indices, null if none are in use, or an empty list if there are no invalid indices.
   */
  public List<Integer> getCustomInvalidItems() {
    List<Integer> invalidItems = null;
    if (externalProperty != null) {
      invalidItems = externalProperty.getCustomInvalidItems();
    }
    return invalidItems;
  }
  
  /**
   * Unlike getValue, this does not filter by state and returns whatever the original holder holds.
   */
  public Object getOriginalValue() {
    return originalValueHolder.getValue();
  }

  public CaseMgmtPropertyState getOriginalValueState() {
    return originalValueHolder.getState();
  }

  /**
   * Affects only the original holder; the current value and the dirty flag stay as they are.
   */
  public void unspecifyOriginalValue() {
    originalValueHolder.unspecifyValue();
  }

  /**
   * Sets the originalValue of a property.  This method is primarily intended as a utility 
   * for those who process change events and are interested in simulating an original 
   * value of a property if one is not actually available.
   * 
   * @param value
   *          the value of a property
   */
  public void setObjectOriginalValue(Object value) {
    // Does not mark the property dirty, since only the original holder changes.
    originalValueHolder.setObjectValue(value);
  }
  
  public String getDisplayName() {
    return cePropDesc.get_DisplayName();
  }

  public DisplayMode getDisplayMode() {
    // An external display mode wins when it is non-null; every other case yields READ_WRITE.
    DisplayMode displayMode = null;
    if (externalProperty != null) {
      displayMode = externalProperty.getDisplayMode();
    }
    if (displayMode == null) {
      displayMode = DisplayMode.READ_WRITE; // Apparent default.
    }
    return displayMode;
  }

  public String getDescription() {
    return cePropDesc.get_DescriptiveText();
  }

  public TypeID getPropertyType() {
    return cePropDesc.get_DataType();
  }

  public Cardinality getCardinality() {
    return cePropDesc.get_Cardinality();
  }

  public boolean getRequiresUniqueElements() {
    return getRequiresUniqueElements(cePropDesc);
  }

  /**
   * Static so createPropertyHelper can use it before an instance exists; a null flag on the
   * description counts as false.
   */
  private static boolean getRequiresUniqueElements(PropertyDescription cePropDesc) {
    boolean requires = false;
    Boolean boolRequires = cePropDesc.get_RequiresUniqueElements();
    if (boolRequires != null) {
      requires = boolRequires.booleanValue();
    }
    return requires;
  }

  public PropertySettability getSettability() {
    return cePropDesc.get_Settability();
  }

  /**
   * Checks three sources in order: external flag, then CE flag, then false; for example an
   * external FALSE overrides a CE TRUE, while an external null defers to the CE value.
   */
  public boolean isRequired() {
    Boolean bRequired = null;
    if (externalProperty != null) {
      bRequired = externalProperty.getRequired();
    }
    if (bRequired == null) {
      bRequired = cePropDesc.get_IsValueRequired();
    }
    if (bRequired == null) {
      bRequired = Boolean.FALSE; // Apparent default.
    }
    return bRequired.booleanValue();
  }

  public boolean isQueryable() {
    return cePropDesc.get_IsSearchable().booleanValue();
  }

  public boolean isSelectable() {
    return cePropDesc.get_IsSelectable().booleanValue();
  }

  public boolean isOrderable() {
    return cePropDesc.get_IsOrderable().booleanValue();
  }

  /**
   * Uses the same order as isRequired: the external hidden flag, then the description's flag, then
   * false.
   */
  public boolean isHidden() {
    Boolean bHidden = null;
    if (externalProperty != null) {
      bHidden = externalProperty.getHidden();
    }
    if (bHidden == null) {
      bHidden = cePropDesc.get_IsHidden();
    }
    if (bHidden == null) {
      bHidden = Boolean.FALSE; // Apparent default.
    }
    return bHidden.booleanValue();
  }

  public boolean isInherited() {
    return inherited;
  }

  public boolean isSystemOwned() {
    return cePropDesc.get_IsSystemOwned().booleanValue();
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  /**
   * Types that PropertyValueHolder says have no range always give null; otherwise a non-null
   * external maximum wins over the description's.
   */
  public Object getMaximumValue() {
    Object maxVal = null;
    TypeID dataType = cePropDesc.get_DataType();
    if (PropertyValueHolder.typeSupportsMaximumAndMinimumValues(dataType)) {
      if (externalProperty != null) {
        maxVal = externalProperty.getMaximumValue();
      }
      if (maxVal == null) {
        maxVal = PropertyValueHolder.getPropDescMaximumValue(cePropDesc);
      }
    }
    return maxVal;
  }

  /**
   * Same rules as getMaximumValue, applied to the lower bound.
   */
  public Object getMinimumValue() {
    Object minVal = null;
    TypeID dataType = cePropDesc.get_DataType();
    if (PropertyValueHolder.typeSupportsMaximumAndMinimumValues(dataType)) {
      if (externalProperty != null) {
        minVal = externalProperty.getMinimumValue();
      }
      if (minVal == null) {
        minVal = PropertyValueHolder.getPropDescMinimumValue(cePropDesc);
      }
    }
    return minVal;
  }

  public Integer getMaximumLength() {
    Integer maxLen = null;
    TypeID dataType = cePropDesc.get_DataType();
    // Only STRING properties have a length limit; the cast assumes STRING descriptions are
    // PropertyDescriptionString instances.
    if (dataType == TypeID.STRING) {
      if (externalProperty != null) {
        maxLen = externalProperty.getMaximumLength();
      }
      if (maxLen == null) {
        PropertyDescriptionString strDesc = (PropertyDescriptionString) cePropDesc;
        maxLen = strDesc.get_MaximumLengthString();
      }
    }
    return maxLen;
  }

  /**
   * Only an external property can report dependents; without one, or with a null flag, the answer
   * is false.
   */
  public boolean hasDependentProperties() {
    boolean hasDeps = false;
    if (externalProperty != null) {
      Boolean bHasDeps = externalProperty.getHasDependentProperties();
      if (bHasDeps != null) {
        hasDeps = bHasDeps.booleanValue();
      }
    }
    return hasDeps;
  }

  public CaseMgmtChoiceList getChoiceList() {
    return acmChoiceList;
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * The holders and the external property are copied, while the description, choice list and
   * default value are shared; the new instance gets its own views bound to itself.
   */
  public CaseMgmtProperty copy() {
    PropertyValueHolder copyHolder = valueHolder.copy();
    PropertyValueHolder copyOriginalValueHolder = originalValueHolder.copy();
    CaseMgmtProperty copyProperty = new CaseMgmtProperty(cePropDesc, copyHolder,
        copyOriginalValueHolder, acmChoiceList, defaultValue, inherited);
    copyProperty.dirty = this.dirty;
    if (externalProperty != null) {
      copyProperty.externalProperty = externalProperty.copy();
    }
    return copyProperty;
  }

  void processProperty(Properties engprops) {
    // Only the current holder receives the engine property; the original holder keeps what it had.
    valueHolder.processEngineProperty(getSymbolicName(), engprops);
  }

  public ExternalDataModifications getExternalDataModifications() {
    // Stays null when no external property was merged; each flag records whether the external side
    // supplied a non-null override.
    ExternalDataModifications mods = null;
    if (externalProperty != null) {
      boolean maximumValueModified = false;
      boolean minimumValueModified = false;
      // Minimum and maximum overrides count only for types that support a range, so an external
      // maximum on a string property is not reported.
      if (PropertyValueHolder.typeSupportsMaximumAndMinimumValues(cePropDesc.get_DataType())) {
        maximumValueModified = (externalProperty.getMaximumValue() != null);
        minimumValueModified = (externalProperty.getMinimumValue() != null);
      }
      boolean maximumLengthModified = false;
      if (cePropDesc.get_DataType() == TypeID.STRING) {
        maximumLengthModified = (externalProperty.getMaximumLength() != null);
      }
      // valueModified reflects the external value state, not whether the merge actually wrote the
      // value, which keepDirtyValue can prevent.
      mods = new ExternalDataModifications(externalProperty.getDisplayMode() != null,
          externalProperty.getRequired() != null, externalProperty.getHidden() != null,
          maximumValueModified, minimumValueModified, maximumLengthModified,
          acmChoiceList != null && acmChoiceList.isExternalChoiceList(),
          externalProperty.getValueState() != CaseMgmtPropertyState.UNSPECIFIED);
    }
    return mods;
  }

}
