package com.ibm.casemgmt.api.properties;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.TypeID;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;

/**
 * Interface for classes that provide access to properties without allowing
 * them to be modified.
 */
public interface UnmodifiableProperty
{
    /**
     * Returns the symbolic name of the property.
     * 
     * @return the symbolic name of the property
     */
    public String getSymbolicName();

    /**
     * Gets the current property value. If the property is an array type
     * (Properties.IsMultiValued), the return value is a java array. For example,
     * for a string array the function would cast the return value to
     * (String[])getValue(). The following table shows Java classes corresponding
     * to each FileNet property type:
     * <table border="1">
     * <tr>
     * <th>Property type</th>
     * <th>Java Object</th>
     * 
     * <tr>
     * <td>BINARY</td>
     * <td>com.filenet.api.util. {@link com.filenet.api.util.EncodedBinary}</td>
     * <tr>
     * <td>BOOLEAN</td>
     * <td>java.lang.Boolean</td>
     * 
     * <tr>
     * <td>DATE</td>
     * <td>java.util.Date</td>
     * <tr>
     * <td>DOCUMENT</td>
     * <td>com.filenet.api.core. {@link com.filenet.api.core.Document}</td>
     * 
     * <tr>
     * <td>FLOAT</td>
     * <td>java.lang.Float <i>-AND-</i> java.lang.Double</td>
     * <tr>
     * <td>FOLDER</td>
     * <td>com.filenet.api.core. {@link com.filenet.api.core.Folder}</td>
     * 
     * <tr>
     * <td>LONG</td>
     * <td>java.lang.Integer <i>-AND-</i> java.lang.Long</td>
     * <tr>
     * <td>OBJECT</td>
     * <td>com.filenet.api.core. {@link com.filenet.api.core.EngineObject}</td>
     * 
     * <tr>
     * <td>STRING</td>
     * <td>java.lang.String</td>
     * 
     * <tr>
     * <td>Collection</td>
     * <td>any class that implements java.util.Collection</td>
     * </table>
     * 
     * @return The current value of the property.
     */
    public Object getValue();

    /**
     * Returns the current value state of the property.
     * 
     * @return The current value state of the property.
     */
    public CaseMgmtPropertyState getValueState();

    /**
     * Returns the property's original value. This value is valid only if the
     * property value state is {@link CaseMgmtPropertyState#MODIFIED MODIFIED} .
     * 
     * @return The original property value.
     */
    public Object getOriginalValue();

    /**
     * Returns the state of the original value of the property.
     * 
     * @return The state of the original value of the property.
     */
    public CaseMgmtPropertyState getOriginalValueState();

    /**
     * Returns the display name for the property.
     * 
     * @return The display name for the property.
     */
    public String getDisplayName();

    /**
     * Returns the description of the property.
     * 
     * @return The description of the property.
     */
    public String getDescription();

    /**
     * Returns the property type.
     * 
     * @return The property type.
     */
    public TypeID getPropertyType();

    /**
     * Returns the cardinality of the property.
     * 
     * @return The cardinality of the property.
     */
    public Cardinality getCardinality();

    /**
     * Returns true if the property's values (if it is a multi-value property)
     * are unique. The returned value is valid only when the cardinality is
     * {@link Cardinality#LIST} .
     * 
     * @return Indicates whether the property's values are unique.
     */
    public boolean getRequiresUniqueElements();

    /**
     * Returns the settability of the property.
     * 
     * @return The settability of the property.
     */
    public PropertySettability getSettability();

    /**
     * Returns true if the value of the property is required.
     * 
     * @return Indicates whether the value of the property is required.
     */
    public boolean isRequired();

    /**
     * Returns true if the property is queryable.
     * 
     * @return Indicates whether the property is queryable.
     */
    public boolean isQueryable();

    /**
     * Returns true if the property is returned with a query for the class.
     * 
     * @return Indicates whether the property is returned with a query for the
     *         class.
     */
    public boolean isSelectable();

    /**
     * Returns true if the property can be used to sort search results.
     * 
     * @return Indicates whether the property can be used to sort search results.
     */
    public boolean isOrderable();

    /**
     * Returns true if the property is hidden. Clients use the value of this
     * property to decide whether the value of the parameter is displayed in a
     * GUI.
     * 
     * @return Indicates whether the property is hidden.
     */
    public boolean isHidden();

    /**
     * Returns true if the property was inherited from superclass.
     * 
     * @return Indicates whether the property was inherited from superclass.
     */
    public boolean isInherited();

    /**
     * Returns true if the property is a system-owned property.
     * 
     * @return Indicates whether the property is a system-owned property.
     */
    public boolean isSystemOwned();

    /**
     * Returns the default value of the property.
     * 
     * @return The default value of the property.
     */
    public Object getDefaultValue();

    /**
     * Returns the maximum value of the property.
     * 
     * @return The maximum value of the property.
     */
    public Object getMaximumValue();

    /**
     * Returns the minimum value of the property.
     * 
     * @return The minimum value of the property.
     */
    public Object getMinimumValue();

    /**
     * Returns the maximum length of the property.
     * 
     * @return The maximum length of the property.
     */
    public Integer getMaximumLength();

    /**
     * Returns the choice list of the property.
     * 
     * @return The choice list of the property.
     */
    public CaseMgmtChoiceList getChoiceList();

}
