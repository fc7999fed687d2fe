package com.ibm.casemgmt.api.properties;

import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.ExternalDataModificationsClassBridge;

/**
 * Captures information pertaining to attribute data that was extracted from the
 * integration code external data provider.
 */
public final class ExternalDataModifications {

  /**
   * The constructor is package-private, so this bridge's createInstance lets code holding the
   * bridge build instances.
   */
  private static final ExternalDataModificationsClassBridge classBridgeImpl = new ClassBridgeImpl();

  private static class ClassBridgeImpl implements ExternalDataModificationsClassBridge {

    public ExternalDataModifications createInstance(boolean displayModeModified,
        boolean requiredModified, boolean hiddenModified, boolean maximumValueModified,
        boolean minimumValueModified, boolean maximumLengthModified, boolean choiceListModified,
        boolean valueModified) {
      return new ExternalDataModifications(displayModeModified, requiredModified, hiddenModified,
          maximumValueModified, minimumValueModified, maximumLengthModified, choiceListModified,
          valueModified);
    }

  }

  private static final BridgeExtractor extractorImpl = new ExtractorImpl();

  static {
    // Registers under the fully qualified class name when this class is initialized.
    BridgeRegistry.addExtractor(ExternalDataModifications.class.getName(), extractorImpl);
  }

  private static class ExtractorImpl implements BridgeExtractor {

    public ClassBridge getClassBridge() {
      return classBridgeImpl;
    }

    public InstanceBridge getInstanceBridge(Object instance) {
      return null; // This class has no instance-specific bridge methods.
    }

  }

  /**
   * All eight flags are final and set only in the constructor, so instances never change. Each one
   * is true when the external data supplied that attribute.
   */
  private final boolean displayModeModified;
  private final boolean requiredModified;
  private final boolean hiddenModified;
  private final boolean maximumValueModified;
  private final boolean minimumValueModified;
  private final boolean maximumLengthModified;
  private final boolean choiceListModified;
  private final boolean valueModified;

  /**
   * The arguments are eight positional booleans. Their order must match createInstance and
   * CaseMgmtProperty.getExternalDataModifications, because a swap compiles without error.
   */
  ExternalDataModifications(boolean displayModeModified, boolean requiredModified,
      boolean hiddenModified, boolean maximumValueModified, boolean minimumValueModified,
      boolean maximumLengthModified, boolean choiceListModified, boolean valueModified) {
    this.displayModeModified = displayModeModified;
    this.requiredModified = requiredModified;
    this.hiddenModified = hiddenModified;
    this.maximumValueModified = maximumValueModified;
    this.minimumValueModified = minimumValueModified;
    this.maximumLengthModified = maximumLengthModified;
    this.choiceListModified = choiceListModified;
    this.valueModified = valueModified;
  }

  /**
   * @return true if the display mode is being modified
   */
  public boolean isDisplayModeModified() {
    return displayModeModified;
  }

  /**
   * @return true if the required property is being modified
   */
  public boolean isRequiredModified() {
    return requiredModified;
  }

  /**
   * @return true if the hidden property is being modified
   */
  public boolean isHiddenModified() {
    return hiddenModified;
  }

  /**
   * @return true if the maximum value is being modified
   */
  public boolean isMaximumValueModified() {
    return maximumValueModified;
  }

  /**
   * @return true if the minimum value is being modified
   */
  public boolean isMinimumValueModified() {
    return minimumValueModified;
  }

  /**
   * @return true if the maximum length is being modified
   */
  public boolean isMaximumLengthModified() {
    return maximumLengthModified;
  }

  /**
   * @return true if the choice list is being modified
   */
  public boolean isChoiceListModified() {
    return choiceListModified;
  }

  /**
   * @return true if the pending value is being modified
   */
  public boolean isValueModified() {
    return valueModified;
  }

}
