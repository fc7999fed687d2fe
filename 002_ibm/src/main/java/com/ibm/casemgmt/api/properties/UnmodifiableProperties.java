package com.ibm.casemgmt.api.properties;

import com.filenet.api.meta.PropertyDescription;

import java.util.List;

/**
 * Represents a collection of properties of a Case which can not be changed directly.
 */
public interface UnmodifiableProperties {

  /**
   * Searches for the given property among the collection of properties. 
   * If a value is not returned, the item is not included in the collection of properties.
   * 
   * @param propertyName
   *          the symbolic name of the property to retrieve
   * @return  the property value
   */
  public abstract UnmodifiableProperty find(final String propertyName);

  /**
   * Looks up the given property among the collection of properties. 
   * 
   * @param propertyName
   *          the symbolic name of the property to retrieve.
   * @return  the property value
   */
  public abstract UnmodifiableProperty get(final String propertyName);

  /**
   * Gets the property description for the property with the given symbolic name.
   * 
   * @param symbolicName
   *          The symbolic name of a property case type or document class.
   * @return The property description.
   */
  public abstract PropertyDescription getPropertyDescription(final String symbolicName);

  /**
   * Obtains a boolean indicating if the Job definition or Case class definition 
   * supports the named property.
   * 
   * @param propertyName
   *          the symbolic name of the property to check
   * @return true if the property is supported, false if not
   */
  public abstract boolean supportsProperty(final String propertyName);
  
  /**
   * Obtains a boolean indicating if the Job or Case has a value 
   * for the given property.  
   * 
   * @param propertyName
   *          the symbolic name of the property to check
   * @return true if the field is set, false if not
   */
  public abstract boolean isPropertyPresent(final String propertyName);

  
  /**
   * Gets a property value.
   * 
   * @param symbolicName
   *          The symbolic name of a property case type or document class.
   * @return The property value or null.
   */
  public abstract Object getObjectValue(final String symbolicName);

  /**
   * Gets a view of these properties as a List.
   * 
   * @return List of UnmodifiableProperty objects
   */
  public abstract List<UnmodifiableProperty> asList();

  /**
   * Gets the number of properties present.
   * 
   * @return the number of properties
   */
  public abstract int size();
 
}
